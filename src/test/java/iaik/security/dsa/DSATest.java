/*
 * Signs a message with DSA using a 1024-bit key pair from the JDK's SUN provider, then verifies it
 * both with DSA and with the JDK's SHA1withDSA. A one-bit change in the message must then make
 * verification fail. The same DSA object switches between signing and verifying through initSign
 * and initVerify.
 */
package iaik.security.dsa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;

public class DSATest {

    @Test
    public void signAndVerify() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA", "SUN");
        kpg.initialize(1024);
        KeyPair pair = kpg.generateKeyPair();
        byte[] message = "message to sign".getBytes();

        DSA dsa = new DSA();
        dsa.initSign(pair.getPrivate());
        dsa.update(message);
        byte[] signature = dsa.sign();
        dsa.initVerify(pair.getPublic());
        dsa.update(message);
        assertTrue(dsa.verify(signature));

        // the JDK agrees, and a changed message fails
        Signature jdk = Signature.getInstance("SHA1withDSA", "SUN");
        jdk.initVerify(pair.getPublic());
        jdk.update(message);
        // The JDK accepting these bytes shows that DSA hashes with SHA-1 and encodes the signature
        // in the form the SUN provider reads.
        assertTrue(jdk.verify(signature));
        // Flips the lowest bit of the first byte.
        message[0] ^= 1;
        dsa.initVerify(pair.getPublic());
        dsa.update(message);
        assertFalse(dsa.verify(signature));
    }
}
