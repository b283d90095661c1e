/*
 * Checks SHA against published SHA-1 test vectors. One instance is reused for three messages,
 * which relies on digest() resetting the state after each result. The last vector also mixes
 * single-byte and array updates and finishes a clone alongside the original.
 */
package iaik.security.digest;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

public class SHATest {

    /**
     * Pads to 40 hex digits, the 20 bytes of a SHA-1 digest. BigInteger drops leading zero bytes,
     * so a digest starting with 0x00 would otherwise print as few as 38 digits.
     */
    private static String hex(byte[] b) {
        return String.format("%040x", new BigInteger(1, b));
    }

    @Test
    public void standardValues() throws Exception {
        SHA sha = new SHA();
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(sha.digest("abc".getBytes())));
        byte[] a = new byte[1000];
        Arrays.fill(a, (byte) 'a');
        // 1000 updates of 1000 bytes give the one-million 'a' vector.
        for (int i = 0; i < 1000; i++) {
            sha.update(a);
        }
        assertEquals("34aa973cd4c4daa4f61eeb2bdbad27316534016f", hex(sha.digest()));

        // 56 bytes: the padding spills into a second block; fed byte by byte, and through a clone
        byte[] m = "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq".getBytes();
        for (int i = 0; i < 20; i++) {
            sha.update(m[i]);
        }
        // The clone has to carry the 20 bytes already fed without sharing them with the original,
        // or the two digests below would differ.
        SHA copy = (SHA) sha.clone();
        sha.update(m, 20, m.length - 20);
        copy.update(m, 20, m.length - 20);
        assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1", hex(sha.digest()));
        assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1", hex(copy.digest()));
    }
}
