/*
 * Tests enveloped XML signing of a SOAP message against the key pair SignUtilTest makes, once from
 * a string and once on a DOM node signed in place. Each case checks that the signed message passes
 * and that changing one element's text after signing fails. The string case also checks that an
 * unsigned message fails. The Chinese name checks that non-ASCII content survives signing.
 */
package com.zalvavel.infmgr.common.sign;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class XmlSignUtilTest {
    static final String SOAP = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soap:Body><getUser><id>7</id><name>张三</name></getUser></soap:Body></soap:Envelope>";
    static PublicKey publicKey;

    @BeforeAll
    static void keys() throws Exception {
        // Calls the other class's setup directly because its @BeforeAll runs only for that class;
        // this makes a fresh pair and overwrites SignUtilTest's static keys.
        SignUtilTest.keys();
        publicKey = RSAUtils.getPublicKey(SignUtilTest.publicKey);
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // XML signature processing on DOM needs namespace-aware parsing, so the soap prefix and
        // signature elements resolve to their namespaces.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes()));
    }

    @Test
    void soapMessageSignsAndChecks() throws Exception {
        String signed = SignUtil.signSoap(SOAP, SignUtilTest.privateKey);

        // The URIs show an RSA-SHA1 signature, a SHA-1 digest, the enveloped-signature transform
        // and inclusive canonicalization.
        assertTrue(signed.contains("<name>张三</name>") && signed.contains("xmldsig#rsa-sha1") && signed.contains("xmldsig#enveloped-signature")
                && signed.contains("xmldsig#sha1") && signed.contains("REC-xml-c14n-20010315"));
        assertTrue(XmlSignUtil.checkSign(signed, publicKey));
        assertFalse(XmlSignUtil.checkSign(signed.replace("<id>7</id>", "<id>8</id>"), publicKey));
        assertFalse(XmlSignUtil.checkSign(SOAP, publicKey));
    }

    @Test
    void nodeSignsInPlace() throws Exception {
        Document doc = parse(SOAP);
        // The envelope has no whitespace before Body, so the first child is soap:Body; signing it
        // in place makes doc itself carry the signature.
        SignUtil.signSoap(doc.getDocumentElement().getFirstChild(), SignUtilTest.privateKey);
        assertTrue(XmlSignUtil.checkSign(doc, publicKey));

        Document other = parse(SOAP);
        // Signs through XmlSignUtil's lower-level calls with a PrivateKey object and checks the
        // returned text.
        String text = XmlSignUtil.sign(other.getDocumentElement(), RSAUtils.getPrivateKey(SignUtilTest.privateKey),
                XmlSignUtil.getSignedInfo(XmlSignUtil.getTransformReference()));
        assertTrue(XmlSignUtil.checkSign(text, publicKey));
        // Editing the DOM after signing must make the in-memory document fail its check.
        other.getElementsByTagName("id").item(0).setTextContent("8");
        assertFalse(XmlSignUtil.checkSign(other, publicKey));
    }
}
