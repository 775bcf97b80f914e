/*
 * Runs the signing helpers end to end as a caller would: it makes a 2048-bit RSA key pair and
 * turns both keys into Base64 text with the library's own Encoder. It then signs and checks form
 * parameters, a JSON body and a SOAP envelope. Form and body signatures take a millisecond
 * timestamp that must be passed again when checking. The SOAP check rebuilds a PublicKey object
 * from the Base64 text. Results are only printed, not asserted.
 */
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.zalvavel.infmgr.common.sign.RSAUtils;
import com.zalvavel.infmgr.common.sign.SignUtil;
import com.zalvavel.infmgr.common.sign.XmlSignUtil;
import com.zalvavel.infmgr.common.sign.base64.Encoder;

/**
 * A caller of the library: makes a key pair, then signs and checks form parameters,
 * a request body and a SOAP message, and prints what came back.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // getEncoded gives PKCS#8 bytes for an RSA private key and X.509 bytes for the public key,
        // the two forms RSAUtils parses back.
        String privateKey = Encoder.encode(pair.getPrivate().getEncoded());
        String publicKey = Encoder.encode(pair.getPublic().getEncoded());
        // The validate calls must receive this same value; the third form check passes time + 1,
        // which the tests expect to fail.
        long time = System.currentTimeMillis();

        Map<String, String[]> form = new LinkedHashMap<>();
        form.put("name", new String[] {"zhang"});
        // A key may carry several values; the tests show each value becoming its own key=value
        // pair in the signed text.
        form.put("id", new String[] {"7", "8"});
        String formSign = SignUtil.signFormData(form, privateKey, time);
        System.out.println("form sign: " + formSign);
        System.out.println("form valid: " + SignUtil.validateFormData(form, publicKey, formSign, time));
        System.out.println("form valid at another time: " + SignUtil.validateFormData(form, publicKey, formSign, time + 1));

        String body = "{\"id\":7}";
        String bodySign = SignUtil.sign(body, privateKey, time);
        System.out.println("body sign: " + bodySign);
        System.out.println("body valid: " + SignUtil.validate(body, publicKey, bodySign, time));

        String soap = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><getUser><id>7</id></getUser></soap:Body></soap:Envelope>";
        String signedSoap = SignUtil.signSoap(soap, privateKey);
        System.out.println("signed soap: " + signedSoap);
        System.out.println("soap valid: " + XmlSignUtil.checkSign(signedSoap, RSAUtils.getPublicKey(publicKey)));
        // Changing the id text after signing should print false, as XmlSignUtilTest asserts for
        // the same replacement.
        System.out.println("changed soap valid: "
                + XmlSignUtil.checkSign(signedSoap.replace("<id>7</id>", "<id>8</id>"), RSAUtils.getPublicKey(publicKey)));
    }
}
