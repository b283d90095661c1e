/*
 * Round-trip tests of EncryptedValue encrypted to an RSA public key with its default algorithms.
 * The value is encoded to DER, parsed into a new object, and decrypted with the private key. The
 * provider is added inside each test instead of once per class.
 */
package pl.pelritec.crmf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import iaik.asn1.BIT_STRING;
import iaik.asn1.DerCoder;
import iaik.security.provider.IAIK;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;

public class EncryptedValueTest {

    /** 3DES/CBC with a 3DES key from provider IAIK, the key under RSA/ECB/PKCS1Padding. */
    @Test
    public void tripleDesUnderRsa() throws Exception {
        IAIK.addAsProvider();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        // The second pair is only used to show that a foreign private key cannot decrypt.
        KeyPair pair = kpg.generateKeyPair(), other = kpg.generateKeyPair();
        // The data is 21 bytes, which is not a whole number of 8-byte 3DES blocks.
        byte[] data = "twenty-one bytes data".getBytes();

        EncryptedValue ev = new EncryptedValue();
        ev.setEncryptedValue(new BIT_STRING(data), pair.getPublic());
        EncryptedValue read = new EncryptedValue(DerCoder.decode(DerCoder.encode(ev.toASN1Object())));
        assertArrayEquals(data, (byte[]) read.getDecryptedValue(pair.getPrivate()).getValue());
        try {
            // Decrypting the wrapped key with another RSA private key must throw.
            read.getDecryptedValue(other.getPrivate());
            fail("decrypted with another RSA key");
        } catch (Exception expected) { // BadPaddingException, or DataLengthException from BouncyCastle
        }
    }

    /** Each value keeps its own IV when several are encrypted before any is sent. */
    @Test
    public void twoValuesEncryptedInTurn() throws Exception {
        IAIK.addAsProvider();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair pair = kpg.generateKeyPair();
        byte[] first = "the certificate bytes".getBytes(), second = "the private key bytes".getBytes();

        EncryptedValue ev1 = new EncryptedValue(), ev2 = new EncryptedValue();
        ev1.setEncryptedValue(new BIT_STRING(first), pair.getPublic());
        // ev2 is encrypted after ev1 but before ev1 is encoded, so ev1 is read back only after a
        // second encryption has run.
        ev2.setEncryptedValue(new BIT_STRING(second), pair.getPublic());
        EncryptedValue read = new EncryptedValue(DerCoder.decode(DerCoder.encode(ev1.toASN1Object())));
        assertArrayEquals(first, (byte[]) read.getDecryptedValue(pair.getPrivate()).getValue());
    }
}
