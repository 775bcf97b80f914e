/*
 * Decodes Base64 text by shifting six bits per character into an accumulator and writing a byte
 * whenever eight bits are ready; whitespace is skipped and the first pad character ends the input.
 */
package com.zalvavel.infmgr.common.sign.base64;

import java.io.ByteArrayOutputStream;

/**
 * Base64解码（标准字母表，带填充，忽略空白）
 */
public class Decoder
{
    public static byte[] decode(String text)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
        int n = 0;
        int bits = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == Shared.pad) break;
            if (Character.isWhitespace(c)) continue;

            int v = Shared.chars.indexOf(c);
            if (v < 0) throw new IllegalArgumentException("Illegal base64 character: " + c);

            // Old bits fall off the top of the int, which is harmless because only the lowest bits
            // + 8 are read. Four characters give 24 bits and three bytes; a final group of three
            // gives 18 bits, two bytes and 2 dropped bits.
            n = n << 6 | v;
            bits += 6;
            if (bits >= 8)
            {
                bits -= 8;
                out.write(n >> bits & 0xff);
            }
        }
        return out.toByteArray();
    }
}
