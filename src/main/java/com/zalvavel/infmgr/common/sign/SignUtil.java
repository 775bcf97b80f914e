/*
 * Produces and checks RSA signatures over request parameters, raw bodies and SOAP messages.
 * Parameter maps are flattened by sortFormData into one key-sorted string, strings become UTF-8
 * bytes, and appendTime adds an inf_timestamp suffix before RSAUtils signs or verifies. Signer and
 * verifier must therefore pass the same parameters and the same timestamp. SOAP signing takes a
 * DOM node or parses a message, builds an enveloped RSA-SHA1 SignedInfo through XmlSignUtil, and
 * inserts the Signature element into the document.
 */
package com.zalvavel.infmgr.common.sign;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SignUtil {
    /**
     * Key name written in front of the timestamp in the suffix that appendTime adds to every
     * signed or verified payload.
     */
    public static final String TIMESTAMP_HEAD = "inf_timestamp";// 接口调用时间戳

    /********************SOAP签名所需********************/
    private static final XMLSignatureFactory XML_SIGNATURE_FACTORY = XMLSignatureFactory.getInstance("DOM");
    private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();
    /********************SOAP签名所需********************/


    /**
     *  参数签名
     *
     * @param formData   参数
     * @param privateKey 私钥密钥
     * @param inf_timestamp 接口调用时间
     * @return 签名
     */
    public static String signFormData(Map formData, String privateKey, long inf_timestamp) {

        // Checked failures are rethrown as RuntimeException here, while validateFormData lets them
        // propagate.
        try {
            return sign(sortFormData(formData), privateKey, inf_timestamp);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     *  验证参数签名
     *
     * @param formData 参数
     * @param publicKey 公钥密钥
     * @param sign   签名
     * @param inf_timestamp 接口调用时间
     * @return
     * @throws Exception
     */
    public static boolean validateFormData(Map formData, String publicKey, String sign, long inf_timestamp) throws Exception {

        // The map is flattened the same way as in signFormData, so equal keys and values give the
        // same string whatever the map's iteration order.
        return validate(sortFormData(formData), publicKey, sign,inf_timestamp);
    }

    /**
     * body签名
     *
     * @param body
     * @param privateKey
     * @param inf_timestamp 接口调用时间
     * @return
     */
    public static String sign(String body, String privateKey, long inf_timestamp) {

        try {
            // A null body counts as zero bytes, so the signature then covers only the timestamp
            // suffix.
            return sign(body == null ? new byte[] {} : body.getBytes("UTF-8"), privateKey, inf_timestamp);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * body签名验证
     *
     * @param body
     * @param publicKey
     * @param sign
     * @param inf_timestamp 接口调用时间
     * @return
     * @throws Exception
     */
    public static boolean validate(String body, String publicKey, String sign, long inf_timestamp) throws Exception {

        return validate(body == null ? new byte[] {} : body.getBytes("UTF-8"), publicKey, sign, inf_timestamp);
    }

    /**
     *  body签名计算
     *
     * @param data
     * @param privateKey
     * @param inf_timestamp 接口调用时间
     * @return
     */
    public static String sign(byte[] data, String privateKey, long inf_timestamp) {
        try {
            // Because the timestamp is inside the signed bytes, verification fails unless the
            // verifier passes the same inf_timestamp.
            return RSAUtils.sign(appendTime(data, inf_timestamp), privateKey); //签名
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     *  body签名核验
     *
     * @param data
     * @param publicKey
     * @param sign
     * @param inf_timestamp 接口调用时间
     * @return
     * @throws Exception
     */
    public static boolean validate(byte[] data, String publicKey, String sign, long inf_timestamp) throws Exception {
        return RSAUtils.verify(appendTime(data, inf_timestamp), publicKey, sign); //验签
    }

    /**
     * 时间追加
     *
     * @param data
     * @param inf_timestamp
     * @return
     */
    private static byte[] appendTime(byte[] data, long inf_timestamp){

        // The suffix is joined with no separator: data "a=1" with timestamp 123 becomes the bytes
        // of "a=1inf_timestamp=123".
        String suffix = TIMESTAMP_HEAD + "=" + String.valueOf(inf_timestamp);

        byte[] suffixBytes = suffix.getBytes();
        byte[] encData = new byte[data.length + suffix.length()];

        System.arraycopy(data, 0, encData, 0, data.length);
        System.arraycopy(suffixBytes, 0, encData, data.length, suffixBytes.length);

        return encData;
    }


    /**
     * 解析参数，封装成string
     *
     * @param data
     * @return
     */
    private static String sortFormData(Map data) {

        // Keys are sorted in natural order and cast to String, and each value must be a String[].
        // For example, {b:["2"], a:["1","3"]} gives "a=1&a=3&b=2", and an empty map gives "".
        List sorted = new ArrayList(data.size());
        sorted.addAll(data.keySet());
        Collections.sort(sorted);

        StringBuffer builder = new StringBuffer();
        for (int i = 0; i < sorted.size(); i++) {
            String key = (String) sorted.get(i);
            String[] value = (String[]) data.get(key);
            // Each array element adds its own key=value pair, so an empty array adds nothing for
            // that key, and values are appended without any encoding.
            for (int j = 0; j < value.length; j++) {
                // An '&' is written only between pairs, never at the start or end.
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(key).append('=').append(value[j]);
            }
        }
        return builder.toString();
    }

    /********************SOAP签名所需********************/

    /**
     * SOAP BODY 内容签名
     *
     * @param document
     * @param strPrivateKey
     * @throws Exception
     */
    public static void signSoap(Node document, String strPrivateKey) throws Exception {

        //初始化基础设置，Santuario规范所需初始化
        Init.init();

        // The key text is decoded by RSAUtils. A malformed key throws before the document is
        // touched.
        PrivateKey privateKey = RSAUtils.getPrivateKey(strPrivateKey);//私钥

        //签名、enveloped、sha1、c14n、rsa
        SignedInfo si = XmlSignUtil.getSignedInfo(XmlSignUtil.getTransformReference());

        // The Signature element is added inside the given node, which is changed in place. The
        // string returned by XmlSignUtil.sign is ignored.
        XmlSignUtil.sign(document, privateKey, si);//签名
    }


    /**
     *  SOAP签名
     *
     * @param soapMessage
     * @param strPrivateKey
     * @return
     * @throws Exception
     */
    public static String signSoap(String soapMessage, String strPrivateKey)
            throws Exception {

        //初始化基础设置，Santuario规范所需初始化
        Init.init();

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed so the xmldsig elements are created and found by
        // namespace. Disallowing DOCTYPE makes parsing throw on any message that declares one.
        dbFactory.setNamespaceAware(true);
        // 禁止DOCTYPE，防止外部实体注入
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(new ByteArrayInputStream(soapMessage.getBytes("UTF-8")));

        PrivateKey privateKey = RSAUtils.getPrivateKey(strPrivateKey);//私钥

        //签名、enveloped、sha1、c14n、rsa
        SignedInfo si = XmlSignUtil.getSignedInfo(XmlSignUtil.getTransformReference());

        // Signing at the root element places the Signature as the root's last child, and the
        // empty-URI reference makes it cover the whole document.
        XmlSignUtil.sign(doc.getDocumentElement(), privateKey, si);//签名

        //输出文档内容
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Writes the whole document, including the new Signature element, and decodes the bytes as
        // UTF-8.
        XMLUtils.outputDOM(doc, outputStream);
        return new String(outputStream.toByteArray(), "UTF-8");
    }
    /********************SOAP签名*******************/

}
