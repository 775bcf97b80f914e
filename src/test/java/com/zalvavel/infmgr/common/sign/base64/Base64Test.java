/*
 * Checks the library's Base64 Encoder and Decoder against the JDK encoder for every prefix of five
 * bytes, covering empty input, both padding cases and bytes with the high bit set. It also checks
 * that line-wrapped text decodes.
 */
package com.zalvavel.infmgr.common.sign.base64;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class Base64Test {
    @Test
    void agreesWithStandardBase64() {
        byte[] data = {(byte) 0xfb, (byte) 0xff, 0x00, 0x10, 0x7f};
        for (int length = 0; length <= data.length; length++) {
            byte[] part = java.util.Arrays.copyOf(data, length);
            String text = Base64.getEncoder().encodeToString(part);
            assertEquals(text, Encoder.encode(part));
            assertArrayEquals(part, Decoder.decode(text));
        }
        // A 100-byte input gives 136 characters of MIME output, more than one 76-character line,
        // so the decoder must skip the CRLF breaks.
        byte[] key = new byte[100];
        key[99] = 1;
        // line breaks, as openssl and MIME tools write them
        assertArrayEquals(key, Decoder.decode(Base64.getMimeEncoder().encodeToString(key)));
    }
}
