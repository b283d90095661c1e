/*
 * Checks the key that SecretSymmetricalKey derives from a PBMParameter against a digest chain
 * computed by the SUN provider's MessageDigest, so the IAIK digests are held against the JDK ones
 * for both MD5 and SHA-1.
 */
package pl.pelritec.pki.cryptomanager;

import static org.junit.Assert.assertArrayEquals;

import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.provider.IAIK;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

import pl.pelritec.cmp.PBMParameter;

public class SecretSymmetricalKeyTest {

    /** The key is the one-way function (MD5 or SHA from provider IAIK) applied 3 times to secret || salt. */
    @Test
    public void md5AndShaFromIaikProvider() throws Exception {
        IAIK.addAsProvider();
        byte[] secret = "secret".getBytes(), salt = "salt".getBytes();
        // Each row gives the JDK digest name, the MAC algorithm OID for the parameter, and the key
        // length in bytes. The length equals the digest length, so copyOf keeps the whole digest.
        String[][] cases = { { "MD5", "1.3.6.1.5.5.8.1.1", "16" }, { "SHA-1", "1.3.6.1.5.5.8.1.2", "20" } };
        for (String[] c : cases) {
            byte[] expected = "secretsalt".getBytes();
            MessageDigest jdk = MessageDigest.getInstance(c[0], "SUN");
            // Three rounds, to match INTEGER(3) in the parameter. For MD5 this gives
            // MD5(MD5(MD5("secretsalt"))).
            for (int i = 0; i < 3; i++) {
                expected = jdk.digest(expected);
            }
            AlgorithmID owf = c[0].equals("MD5") ? AlgorithmID.md5 : AlgorithmID.sha1;
            PBMParameter p = new PBMParameter(new OCTET_STRING(salt), owf, new INTEGER(3),
                    new AlgorithmID(new ObjectID(c[1])));
            byte[] key = new SecretSymmetricalKey(secret, p).getSecretSymmetricalKey().getEncoded();
            // The digest name is the assertion message, so a failure shows which row broke.
            assertArrayEquals(c[0], Arrays.copyOf(expected, Integer.parseInt(c[2])), key);
        }
    }
}
