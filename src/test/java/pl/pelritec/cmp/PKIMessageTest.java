/*
 * Tests for CMP messages, each built, protected or encrypted, then DER-encoded and parsed again
 * before it is checked. Verification or decryption must succeed with the right secret or key and
 * fail with a wrong one. A shared helper builds a minimal confirmation message whose header names
 * the protection algorithm, so only the protection code varies between tests. The tests need the
 * IAIK provider registered once before any of them runs, and they take keys and certificates from
 * TestPki fixtures by name.
 */
package pl.pelritec.cmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.security.provider.IAIK;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.TestPki;
import pl.pelritec.crmf.CrmfTest;
import pl.pelritec.crmf.EncryptedValue;

public class PKIMessageTest {

    @BeforeClass
    public static void provider() {
        IAIK.addAsProvider();
    }

    private static PKIMessage pkiconf(AlgorithmID protectionAlg) throws Exception {
        PKIHeader header = new PKIHeader(PKIHeader.PVNO_2, new GeneralName(GeneralName.rfc822Name, "ee@example.org"),
                new GeneralName(GeneralName.rfc822Name, "ca@example.org"));
        // The algorithm goes into the header before any protection is computed, since in RFC 4210
        // the protected part covers the header.
        header.setProtectionAlg(protectionAlg);
        header.setFreeText(new PKIFreeText(new String[] { "confirm" }));
        // The body is context tag 19 holding NULL, the pkiconf choice of RFC 4210 PKIBody.
        return new PKIMessage(header, new PKIBody(new CON_SPEC(19, new NULL())));
    }

    @Test
    public void passwordBasedMacProtection() throws Exception {
        // The MAC parameters come from IAKMessage.buildPasswordBaseMac(500), decoded into an
        // AlgorithmID for the header.
        PKIMessage msg = pkiconf(new AlgorithmID(DerCoder.decode(IAKMessage.buildPasswordBaseMac(500))));
        msg.setProtection("secret".getBytes());

        // Verification runs on a message parsed from the encoding, not on the object that computed
        // the MAC.
        PKIMessage parsed = new PKIMessage(msg.getEncoded());
        parsed.verify("secret".getBytes());
        // The single free-text string survives the round trip and prints in brackets.
        assertEquals("[confirm]", parsed.getHeader().getFreeText().toString());
        try {
            // A wrong secret must throw ProtectionException; if verify returns normally, the test
            // reaches fail.
            parsed.verify("wrong".getBytes());
            fail("a wrong secret verified");
        } catch (ProtectionException expected) {
        }
    }

    @Test
    public void signatureProtection() throws Exception {
        TestPki ee = TestPki.get("cmp-ee");
        PKIMessage msg = pkiconf(AlgorithmID.sha256WithRSAEncryption);
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(ee.key);
        // The signature is computed outside the message over getProtectionPart, then attached, so
        // the JCA algorithm here must agree with the sha256WithRSAEncryption named in the header.
        sig.update(msg.getProtectionPart());
        msg.setProtection(new BIT_STRING(sig.sign()));

        PKIMessage parsed = new PKIMessage(msg.getEncoded());
        parsed.verify(ee.cert.getPublicKey());
        try {
            // The CA's key did not make the signature, so verifying with it must throw.
            parsed.verify(TestPki.get("ca").cert.getPublicKey());
            fail("verified with another key");
        } catch (ProtectionException expected) {
        }
    }

    @Test
    public void encryptedCertificateDecrypted() throws Exception {
        TestPki ee = TestPki.get("cmp-ee");
        EncryptedValue ev = new EncryptedValue();
        // The certificate's DER is encrypted to the end entity's own public key, so only ee.key
        // can recover it.
        ev.setEncryptedValue(new BIT_STRING(ee.cert.getEncoded()), ee.cert.getPublicKey());
        CertResponse response = new CertResponse(new INTEGER(1), new PKIStatusInfo(PKIStatusInfo.ACCEPTED));
        response.setCertifiedKeyPair(new CertifiedKeyPair(new CertOrEncCert(CertOrEncCert.ENCRYPTED_CERT, ev.toASN1Object())));

        CertResponse parsed = new CertResponse(DerCoder.decode(DerCoder.encode(response.toASN1Object())));
        // The decrypted certificate must equal the fixture certificate after the response's
        // encode/decode round trip.
        assertEquals(ee.cert, parsed.getDecryptedCertificate(ee.key));
    }

    /** A certificate and its private key, both encrypted under DH-agreed keys, decrypt into the key pair. */
    @Test
    public void encryptedKeyPairDecryptedWithDiffieHellman() throws Exception {
        TestPki ee = TestPki.get("cmp-ee");
        KeyPair[] pairs = CrmfTest.diffieHellmanKeyPairs();
        KeyPair ca = pairs[0], client = pairs[1];
        CertResponse response = new CertResponse(new INTEGER(1), new PKIStatusInfo(PKIStatusInfo.ACCEPTED));
        // The sender uses the client's public key and the CA's private key, and the receiver below
        // uses the opposite halves. Diffie-Hellman gives both sides the same secret from these
        // halves.
        response.setEncryptedCertifiedKeyPair(ee.cert, ee.key, new AlgorithmID(new ObjectID("2.16.840.1.101.3.4.1.1", "AES")),
                client.getPublic(), ca.getPrivate());

        CertResponse parsed = new CertResponse(DerCoder.decode(DerCoder.encode(response.toASN1Object())));
        KeyPair pair = parsed.getDecryptedCertifiedKeyPair(ca.getPublic(), client.getPrivate());
        // Encodings are compared because the decrypted keys need not be objects of the same class
        // as the fixture keys.
        assertArrayEquals(ee.cert.getPublicKey().getEncoded(), pair.getPublic().getEncoded());
        assertArrayEquals(ee.key.getEncoded(), pair.getPrivate().getEncoded());
    }

    @Test
    public void iakMessageProtectAndVerify() throws Exception {
        TestPki ca = TestPki.get("ca");
        IAKMessage iak = new IAKMessage(100, new Name(ca.cert.getSubjectX500Principal().getEncoded()), "ref-1",
                IAKMessage.NO_IR);
        iak.addCACert(ca.cert, IAKMessage.CER_SIG, "1.2.3.4");
        iak.protect("pass".getBytes());

        IAKMessage parsed = new IAKMessage(iak.getEncoded());
        // IAKMessage.verify reports a wrong password by returning false, unlike PKIMessage.verify,
        // which throws.
        assertTrue(parsed.verify("pass".getBytes()));
        assertFalse(parsed.verify("other".getBytes()));
        assertEquals("ref-1", parsed.getRefValue());
        // The CA certificate added before protection comes back as the first entry of the first
        // caPubs row.
        assertEquals(ca.cert, ((CMPCertificate) parsed.getCaPubsArray()[0][0]).getX509v3PKCert());
    }

    /** certConf hashes the certificate with the hash of its signature (RFC 4210 5.3.18). */
    @Test
    public void certConfirmHashOfSha256Certificate() throws Exception {
        TestPki ee = TestPki.get("cmp-ee");
        CertStatus status = new CertStatus();
        status.setCertHash(ee.cert);
        status.setCertReqId(1);

        CertStatus parsed = new CertStatus(DerCoder.decode(DerCoder.encode(status.toASN1Object())));
        // The expected digest is computed here independently, as SHA-256 over the certificate's
        // DER.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(ee.cert.getEncoded()),
                (byte[]) parsed.getCertHash().getValue());
        assertTrue(parsed.verifyCertHash(ee.cert));
    }
}
