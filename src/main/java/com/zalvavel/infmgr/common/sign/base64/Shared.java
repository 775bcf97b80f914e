/*
 * Package-shared 64-character Base64 alphabet and '=' padding character.
 */
package com.zalvavel.infmgr.common.sign.base64;

class Shared
{
    static String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    static char pad       = '=';
}
