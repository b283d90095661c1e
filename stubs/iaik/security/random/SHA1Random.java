/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.random;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;

/** A random generator built on SHA-1. */
public class SHA1Random extends SecRandom {
  private static final long serialVersionUID = 1L;

  public SHA1Random() {
    super(new DigestRandomGenerator(new SHA1Digest()));
  }
}
