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
import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.security.provider.IAIK;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.interfaces.DHPublicKey;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.TestPki;

public class CrmfTest {

    @BeforeClass
    public static void provider() {
        IAIK.addAsProvider();
    }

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
        pop.setSignatureOnCertRequest(request(1, ee), ee.key);

        POPOSigningKey parsed = new POPOSigningKey(DerCoder.decode(DerCoder.encode(pop.toASN1Object())));
        CertRequest received = new CertRequest(DerCoder.decode(DerCoder.encode(request(1, ee).toASN1Object())));
        assertArrayEquals(ee.cert.getPublicKey().getEncoded(), received.getCertTemplate().getPublicKey().getEncoded());
        assertTrue(parsed.validSignatureOnCertRequest(received, received.getCertTemplate().getPublicKey()));
        assertFalse(parsed.validSignatureOnCertRequest(request(2, ee), ee.cert));
    }

    @Test
    public void encryptedValueWithDiffieHellman() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH", "SunJCE");
        kpg.initialize(2048);
        KeyPair ca = kpg.generateKeyPair();
        kpg.initialize(((DHPublicKey) ca.getPublic()).getParams());
        KeyPair ee = kpg.generateKeyPair();
        byte[] secret = "private key bytes".getBytes();

        EncryptedValue ev = new EncryptedValue();
        // aes128-ECB under its JCA name, which EncryptedValue passes to Cipher.getInstance
        AlgorithmID aes = new AlgorithmID(new ObjectID("2.16.840.1.101.3.4.1.1", "AES"));
        ev.setEncryptedValue(new BIT_STRING(secret), aes, ee.getPublic(), ca.getPrivate());
        EncryptedValue received = new EncryptedValue(DerCoder.decode(DerCoder.encode(ev.toASN1Object())));
        assertArrayEquals(secret, (byte[]) received.getDecryptedValue(ca.getPublic(), ee.getPrivate()).getValue());
    }

    @Test
    public void archiveOptionsEnvelopeKey() throws Exception {
        TestPki ee = TestPki.get("crmf-ee");
        PKIArchiveOptions options = new PKIArchiveOptions();
        options.envelopeKey(new PrivateKeyInfo(ee.key.getEncoded()), ee.cert);

        PKIArchiveOptions received = new PKIArchiveOptions(DerCoder.decode(DerCoder.encode(options.toASN1Object())));
        assertEquals(PKIArchiveOptions.ENCRYPTED_PRIV_KEY, received.getTag());
        assertArrayEquals(ee.key.getEncoded(), received.deEnvelopeKey(ee.key).getEncoded());
    }
}
