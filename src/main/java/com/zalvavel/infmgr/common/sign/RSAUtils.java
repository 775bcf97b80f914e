/*
 * Turns Base64 key text into JDK key objects and makes or checks SHA1withRSA signatures over raw
 * bytes, with the signature carried as Base64 text. Both sign and verify rebuild the key from its
 * text and take a fresh Signature instance on each call, so the class holds no state beyond its
 * two constants.
 */
package com.zalvavel.infmgr.common.sign;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import com.zalvavel.infmgr.common.sign.base64.Decoder;
import com.zalvavel.infmgr.common.sign.base64.Encoder;

/**
 * RSA密钥与签名工具，密钥与签名均为Base64文本
 *
 */
public class RSAUtils {
    private static final String KEY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";// 与XML签名一致，RSA-SHA1

    /**
     * 私钥（PKCS#8）
     *
     * @param privateKey Base64私钥
     * @return
     * @throws Exception
     */
    public static PrivateKey getPrivateKey(String privateKey) throws Exception {
        // The decoded bytes must be a PKCS#8 DER key; bytes of any other form make generatePrivate
        // throw InvalidKeySpecException.
        return KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(Decoder.decode(privateKey)));
    }

    /**
     * 公钥（X.509）
     *
     * @param publicKey Base64公钥
     * @return
     * @throws Exception
     */
    public static PublicKey getPublicKey(String publicKey) throws Exception {
        return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(Decoder.decode(publicKey)));
    }

    /**
     * 签名
     *
     * @param data
     * @param privateKey Base64私钥
     * @return Base64签名
     * @throws Exception
     */
    public static String sign(byte[] data, String privateKey) throws Exception {
        // Signature objects keep state between calls and are not thread-safe, so a new one per
        // call keeps concurrent callers apart.
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(getPrivateKey(privateKey));
        signature.update(data);
        return Encoder.encode(signature.sign());
    }

    /**
     * 验签
     *
     * @param data
     * @param publicKey Base64公钥
     * @param sign      Base64签名
     * @return
     * @throws Exception
     */
    public static boolean verify(byte[] data, String publicKey, String sign) throws Exception {
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initVerify(getPublicKey(publicKey));
        signature.update(data);
        // A character outside the Base64 alphabet makes Decoder throw IllegalArgumentException
        // first; decoded bytes of the wrong length may make verify throw SignatureException rather
        // than return false.
        return signature.verify(Decoder.decode(sign));
    }
}
