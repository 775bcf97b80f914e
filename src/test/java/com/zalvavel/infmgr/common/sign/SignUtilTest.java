/*
 * Unit tests for the timestamped signing helpers and RSAUtils, run against one 1024-bit key pair
 * made before all tests and kept in static fields. The keys are Base64 text from the JDK encoder,
 * so the tests also show that the library's Decoder accepts standard output. XmlSignUtilTest calls
 * keys() and reads these fields, so they cannot be made private.
 */
package com.zalvavel.infmgr.common.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SignUtilTest {
    static String privateKey;
    static String publicKey;
    /**
     * Fixed so the expected signed text below can spell the timestamp out.
     */
    static final long TIME = 1700000000000L;

    @BeforeAll
    static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        privateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
        publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
    }

    @Test
    void formDataSignsAndValidates() throws Exception {
        // HashMap iteration order is not sorted, so this passes only because the form signing
        // orders the keys itself, as the verify line below shows.
        Map<String, String[]> form = new HashMap<>();
        form.put("b", new String[] {"2"});
        form.put("a", new String[] {"1", "3"});
        String sign = SignUtil.signFormData(form, privateKey, TIME);

        assertTrue(SignUtil.validateFormData(form, publicKey, sign, TIME));
        // A timestamp one millisecond off must fail, since the time is part of the signed text.
        assertFalse(SignUtil.validateFormData(form, publicKey, sign, TIME + 1));
        form.put("b", new String[] {"4"});
        assertFalse(SignUtil.validateFormData(form, publicKey, sign, TIME));
        // sorted keys, one pair per value, then the timestamp
        assertTrue(RSAUtils.verify("a=1&a=3&b=2inf_timestamp=1700000000000".getBytes(), publicKey, sign));
    }

    @Test
    void bodySignsAndValidates() throws Exception {
        String body = "{\"name\":\"张三\"}";
        String sign = SignUtil.sign(body, privateKey, TIME);

        assertTrue(SignUtil.validate(body, publicKey, sign, TIME));
        // RSA PKCS#1 v1.5 signatures are deterministic, so an equal result shows the string
        // overload signs the body's UTF-8 bytes, which matters for the Chinese characters.
        assertEquals(sign, SignUtil.sign(body.getBytes(StandardCharsets.UTF_8), privateKey, TIME));
        assertFalse(SignUtil.validate(body + " ", publicKey, sign, TIME));
        // A null body must sign the same bytes as an empty one.
        assertTrue(SignUtil.validate("", publicKey, SignUtil.sign((String) null, privateKey, TIME), TIME));
    }

    @Test
    void badKeyThrows() {
        // Key text that is not a valid PKCS#8 key must surface as an unchecked exception.
        assertThrows(RuntimeException.class, () -> SignUtil.sign("body", "bm90IGEga2V5", TIME));
    }

    @Test
    void rsaSignAndVerify() throws Exception {
        byte[] data = "data".getBytes();
        String sign = RSAUtils.sign(data, privateKey);

        assertTrue(RSAUtils.verify(data, publicKey, sign));
        assertFalse(RSAUtils.verify("date".getBytes(), publicKey, sign));
    }
}
