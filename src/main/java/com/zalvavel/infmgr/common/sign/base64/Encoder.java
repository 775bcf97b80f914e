/*
 * Encodes bytes as Base64 by packing each run of up to three bytes into a 24-bit int and emitting
 * four 6-bit alphabet indexes, with pad characters where the last run is short.
 */
package com.zalvavel.infmgr.common.sign.base64;

/**
 * Base64编码（标准字母表，带填充）
 */
public class Encoder
{
    public static String encode(byte[] data)
    {
        StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3)
        {
            int n = (data[i] & 0xff) << 16;
            // Missing bytes stay zero: one trailing byte yields two characters and two pads, and
            // two trailing bytes yield three characters and one pad.
            if (i + 1 < data.length) n |= (data[i + 1] & 0xff) << 8;
            if (i + 2 < data.length) n |= data[i + 2] & 0xff;

            sb.append(Shared.chars.charAt(n >> 18 & 63));
            sb.append(Shared.chars.charAt(n >> 12 & 63));
            sb.append(i + 1 < data.length ? Shared.chars.charAt(n >> 6 & 63) : Shared.pad);
            sb.append(i + 2 < data.length ? Shared.chars.charAt(n & 63) : Shared.pad);
        }
        return sb.toString();
    }
}
