/*
 * Builds, applies and checks enveloped XML signatures with the standard javax.xml.crypto DOM API.
 * getTransformReference and getSignedInfo describe what gets signed: the whole document through an
 * empty URI, minus the Signature element, digested with SHA-1, canonicalized inclusively and
 * signed with RSA-SHA1. sign uses that description to add a Signature element to a node. checkSign
 * parses text when needed, finds the first xmldsig Signature element and validates it against a
 * public key. Both factories are static instances shared by every call.
 */
package com.zalvavel.infmgr.common.sign;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * xml签名工具
 *
 */
public class XmlSignUtil {

    private static final XMLSignatureFactory XML_SIGNATURE_FACTORY = XMLSignatureFactory.getInstance("DOM");
    private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();

    /**
     * 获取签名参考引用 XML标准中，标准信息中必须包含签名参考引用
     *
     * @return
     * @throws Exception
     */
    public static Reference getTransformReference() throws Exception {

        DigestMethod digestMethod = XML_SIGNATURE_FACTORY.newDigestMethod(DigestMethod.SHA1, null);//签名摘要算法

        // 签名转换方法，由http://www.w3.org/2000/09/xmldsig#enveloped-signature获取
        List<Transform> transforms = Collections.singletonList(
                XML_SIGNATURE_FACTORY.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));

        // 最后生成签名引用
        Reference ref = XML_SIGNATURE_FACTORY.newReference("", digestMethod, transforms, null, null);
        return ref;
    }

    /**
     * 根据签名参考引用生成签名信息
     *
     * @param ref 签名参考引用
     * @return
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     */
    public static SignedInfo getSignedInfo(Reference ref) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {

        //CanonicalizationMethod.EXCLUSIVE  只处理命名空间直接相关（自己内部的namespace相关）的元素，其他的忽略。　用来处理XML数字签名的格式
        //CanonicalizationMethod.INCLUSIVE  会处理文档的namespace信息，而不仅仅是直接相关的。　用来处理一般的XML格式
        CanonicalizationMethod canonicalizationMethod = XML_SIGNATURE_FACTORY.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null);

        //签名参数，设置为RSA-SHA1算法
        SignatureMethod signatureMethod = XML_SIGNATURE_FACTORY.newSignatureMethod(SignatureMethod.RSA_SHA1, null);

        //构建签名信息
        SignedInfo signedInfo = XML_SIGNATURE_FACTORY.newSignedInfo(canonicalizationMethod, signatureMethod, Collections.singletonList(ref));
        // This SignedInfo holds exactly one reference. It is the block that, after inclusive
        // canonicalization, the RSA-SHA1 signature value actually covers.
        return signedInfo;

    }

    /**
     * 对XML节点签名
     *
     * @param document 需要签名的节点
     * @param privateKey 私钥
     * @param si       签名信息
     * @return
     * @throws MarshalException
     * @throws XMLSignatureException
     * @throws TransformerException
     */
    public static String sign(Node document, PrivateKey privateKey, SignedInfo si) throws MarshalException, XMLSignatureException, TransformerException {

        //包含私钥与签名节点的上下文
        DOMSignContext dsc = new DOMSignContext(privateKey, document);

        //构建签名
        XMLSignature signature = XML_SIGNATURE_FACTORY.newXMLSignature(si, null);

        //执行签名生成
        signature.sign(dsc);

        // By this point signature.sign has appended the Signature element as the last child of the
        // given node. That node is serialized with a default identity transformer and returned as
        // text.
        StringWriter strWriter = new StringWriter();
        TRANSFORMER_FACTORY.newTransformer().transform(new DOMSource(document), new StreamResult(strWriter));
        return strWriter.toString();

    }

    /**
     * Parses with namespace awareness and refuses DOCTYPE declarations, so such messages throw
     * instead of returning false. It then delegates to the Document overload.
     */
    public static boolean checkSign(String message, PublicKey publicKey) throws XMLSignatureException, MarshalException, ParserConfigurationException, IOException, SAXException {

        Init.init();

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setNamespaceAware(true);
        // 禁止DOCTYPE，防止外部实体注入
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(new InputSource(new StringReader(message)));

        return checkSign(doc, publicKey);
    }

    /**
     * Returns false when no Signature element exists. Otherwise only the first one in document
     * order is validated, and a malformed signature structure raises an exception rather than
     * returning false.
     */
    public static boolean checkSign(Document document, PublicKey publicKey) throws XMLSignatureException, MarshalException {

        Init.init();

        // This lookup by namespace finds elements only in a namespace-aware DOM, which the String
        // overload ensures.
        NodeList list = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
        if (list.getLength() == 0) {
            return false;
        }

        // The Signature element is the context node, and its empty-URI reference resolves to the
        // whole owning document.
        DOMValidateContext valContext = new DOMValidateContext(publicKey, list.item(0));
        valContext.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);// 安全校验模式禁用rsa-sha1，本工具签名即用rsa-sha1

        XMLSignature signature = XML_SIGNATURE_FACTORY.unmarshalXMLSignature(valContext);
        // Checks the signature value over SignedInfo and the digest of each reference, and returns
        // false on any mismatch.
        return signature.validate(valContext);
    }
}
