/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.random;

import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.prng.RandomGenerator;

/** The ANSI X9.17 random generator with triple DES, keyed from the system random source. */
public class AnsiRandom extends SecRandom {
  private static final long serialVersionUID = 1L;

  public AnsiRandom() {
    super(new X917());
  }

  private static final class X917 implements RandomGenerator {
    private final DESedeEngine engine = new DESedeEngine();
    private final byte[] v = new byte[8];

    X917() {
      byte[] key = new byte[24];
      new SecureRandom().nextBytes(key);
      engine.init(true, new KeyParameter(key));
    }

    public synchronized void addSeedMaterial(byte[] seed) {
      for (int i = 0; i < seed.length; i++) {
        v[i % 8] ^= seed[i];
      }
    }

    public void addSeedMaterial(long seed) {
      addSeedMaterial(longToBytes(seed));
    }

    public void nextBytes(byte[] bytes) {
      nextBytes(bytes, 0, bytes.length);
    }

    public synchronized void nextBytes(byte[] bytes, int start, int len) {
      byte[] i = new byte[8], r = new byte[8];
      while (len > 0) {
        // I = E(DT), R = E(I xor V), V = E(R xor I)
        engine.processBlock(longToBytes(System.nanoTime()), 0, i, 0);
        xor(v, i);
        engine.processBlock(v, 0, r, 0);
        System.arraycopy(r, 0, v, 0, 8);
        xor(v, i);
        engine.processBlock(v, 0, v, 0);
        int n = Math.min(8, len);
        System.arraycopy(r, 0, bytes, start, n);
        start += n;
        len -= n;
      }
    }

    private static void xor(byte[] a, byte[] b) {
      for (int k = 0; k < 8; k++) {
        a[k] ^= b[k];
      }
    }

    private static byte[] longToBytes(long l) {
      byte[] b = new byte[8];
      for (int k = 7; k >= 0; k--, l >>>= 8) {
        b[k] = (byte) l;
      }
      return b;
    }
  }
}
