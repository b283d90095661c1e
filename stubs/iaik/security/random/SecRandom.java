/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.random;

import java.security.SecureRandom;
import java.security.SecureRandomSpi;

import org.bouncycastle.crypto.prng.RandomGenerator;

/** Base of the random generators of this package: a SecureRandom over a BouncyCastle generator. */
public class SecRandom extends SecureRandom {
  private static final long serialVersionUID = 1L;
  private static SecureRandom defaultRandom;

  SecRandom(RandomGenerator generator) {
    super(new Spi(generator), null);
  }

  /** Returns the shared default random generator, a SHA1Random. */
  public static synchronized SecureRandom getDefault() {
    if (defaultRandom == null) {
      defaultRandom = new SHA1Random();
    }
    return defaultRandom;
  }

  private static final class Spi extends SecureRandomSpi {
    private static final long serialVersionUID = 1L;
    private final RandomGenerator generator;

    Spi(RandomGenerator generator) {
      this.generator = generator;
      generator.addSeedMaterial(engineGenerateSeed(32));
    }

    protected void engineSetSeed(byte[] seed) {
      generator.addSeedMaterial(seed);
    }

    protected void engineNextBytes(byte[] bytes) {
      generator.nextBytes(bytes);
    }

    protected byte[] engineGenerateSeed(int numBytes) {
      byte[] seed = new byte[numBytes];
      new SecureRandom().nextBytes(seed);
      return seed;
    }
  }
}
