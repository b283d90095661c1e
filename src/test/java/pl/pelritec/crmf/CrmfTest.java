/*
 * Tests for CRMF structures: a proof-of-possession signature on a certificate request,
 * EncryptedValue under Diffie-Hellman agreed keys, and private-key escrow in PKIArchiveOptions.
 * Each structure is written with DerCoder and read back before it is checked, so the decoded form
 * is what gets verified. diffieHellmanKeyPairs is public and the CMP tests reuse it. The IAIK
 * provider is registered before any test runs.
 */
package pl.pelritec.crmf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.asn1.BIT_STRING;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.security.provider.IAIK;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

import javax.crypto.interfaces.DHPublicKey;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.TestPki;
import pl.pelritec.pki.cryptomanager.KeyPairProducer;
import pl.pelritec.pki.cryptomanager.PKCS12Service;

public class CrmfTest {

    private static final byte[] DATA = "signed with an escrowed key".getBytes();

    @BeforeClass
    public static void provider() {
        IAIK.addAsProvider();
    }

    /**
     * Builds a request whose template carries the fixture certificate's subject and public key.
     * Each call builds a fresh request, so two calls with the same id give equal contents.
     */
    private static CertRequest request(int id, TestPki ee) throws Exception {
        CertTemplate template = new CertTemplate();
        template.setSubject(new Name(ee.cert.getSubjectX500Principal().getEncoded()));
        template.setPublicKey(ee.cert.getPublicKey());
        return new CertRequest(id, template);
    }

    @Test
    public void proofOfPossessionSignature() throws Exception {
        TestPki ee = TestPki.get("crmf-ee");
        POPOSigningKey pop = new POPOSigningKey();
        // Signs request 1 with the end entity's private key.
        pop.setSignatureOnCertRequest(request(1, ee), ee.key);

        POPOSigningKey parsed = new POPOSigningKey(DerCoder.decode(DerCoder.encode(pop.toASN1Object())));
        // The verifier gets a separately built and reparsed request 1, so the check depends on the
        // request's encoding, not on the signed object.
        CertRequest received = new CertRequest(DerCoder.decode(DerCoder.encode(request(1, ee).toASN1Object())));
        assertArrayEquals(ee.cert.getPublicKey().getEncoded(), received.getCertTemplate().getPublicKey().getEncoded());
        assertTrue(parsed.validSignatureOnCertRequest(received, received.getCertTemplate().getPublicKey()));
        // Request 2 differs from the signed request only in its id, so the signature must not
        // validate, here through the overload that takes a certificate.
        assertFalse(parsed.validSignatureOnCertRequest(request(2, ee), ee.cert));
    }

    @Test
    public void encryptedValueWithDiffieHellman() throws Exception {
        // aes128-ECB under its JCA name, which EncryptedValue passes to Cipher.getInstance
        assertDiffieHellmanEncryptedValueDecrypts(new AlgorithmID(new ObjectID("2.16.840.1.101.3.4.1.1", "AES")));
    }

    /** A chaining mode: the IV the cipher chose travels in the algorithm parameters. */
    @Test
    public void encryptedValueWithDiffieHellmanCbc() throws Exception {
        // camellia128-cbc under its JCA name
        assertDiffieHellmanEncryptedValueDecrypts(
                new AlgorithmID(new ObjectID("1.2.392.200011.61.1.1.1.2", "Camellia/CBC/NoPadding")));
    }

    /** A value encrypted under DH-agreed keys with symmAlg, written and read back, decrypts. */
    static void assertDiffieHellmanEncryptedValueDecrypts(AlgorithmID symmAlg) throws Exception {
        KeyPair[] pairs = diffieHellmanKeyPairs();
        KeyPair ca = pairs[0], ee = pairs[1];
        byte[] secret = "private key bytes".getBytes();

        EncryptedValue ev = new EncryptedValue();
        // Encrypts with the end entity's public key and the CA's private key. Decryption below
        // uses the CA's public key and the end entity's private key; Diffie-Hellman gives the same
        // agreed secret either way.
        ev.setEncryptedValue(new BIT_STRING(secret), symmAlg, ee.getPublic(), ca.getPrivate());
        EncryptedValue received = new EncryptedValue(DerCoder.decode(DerCoder.encode(ev.toASN1Object())));
        assertArrayEquals(secret, (byte[]) received.getDecryptedValue(ca.getPublic(), ee.getPrivate()).getValue());
    }

    /** Two DH key pairs of the same 2048-bit group, from the JDK: the CA's and the end entity's. */
    public static KeyPair[] diffieHellmanKeyPairs() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH", "SunJCE");
        kpg.initialize(2048);
        KeyPair ca = kpg.generateKeyPair();
        // The second pair reuses the first pair's group parameters, because agreement needs both
        // keys in one group. A fresh initialize(2048) call could pick a different group.
        kpg.initialize(((DHPublicKey) ca.getPublic()).getParams());
        return new KeyPair[] { ca, kpg.generateKeyPair() };
    }

    /** Keys made by KeyPairProducer and read by PKCS12Service are escrowed, and still sign. */
    @Test
    public void archiveOptionsEnvelopeKey() throws Exception {
        TestPki ee = TestPki.get("crmf-ee");
        KeyPairProducer producer = new KeyPairProducer(2048, "RSA");
        producer.generate();
        // The fixture PKCS#12 file opens with the password "secret".
        PrivateKey fromP12 = new PKCS12Service(ee.p12, "secret".toCharArray()).getPrivateKey();
        // Both a freshly generated key and one read from PKCS#12 must survive escrow.
        for (PrivateKey key : new PrivateKey[] { producer.getPrivateKey(), fromP12 }) {
            PKIArchiveOptions options = new PKIArchiveOptions();
            options.envelopeKey(key, ee.cert);

            PKIArchiveOptions received = new PKIArchiveOptions(DerCoder.decode(DerCoder.encode(options.toASN1Object())));
            assertEquals(PKIArchiveOptions.ENCRYPTED_PRIV_KEY, received.getTag());
            // The recipient's private key de-envelopes the escrowed key, and its encoding must
            // match the original byte for byte.
            assertArrayEquals(key.getEncoded(), received.deEnvelopeKey(ee.key).getEncoded());
        }
        // The second pair joins the certificate's public key with the private key read from the
        // file, so a passing verify shows the two belong together.
        KeyPair[] pairs = { producer.getKeyPair(), new KeyPair(ee.cert.getPublicKey(), fromP12) };
        for (KeyPair pair : pairs) {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(pair.getPrivate());
            signature.update(DATA);
            byte[] value = signature.sign();
            // The same Signature object is re-initialised for verifying, which resets its state
            // before DATA is fed in again.
            signature.initVerify(pair.getPublic());
            signature.update(DATA);
            assertTrue(signature.verify(value));
        }
    }
}
