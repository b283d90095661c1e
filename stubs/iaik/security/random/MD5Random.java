/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.random;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;

/** A random generator built on MD5. */
public class MD5Random extends SecRandom {
  private static final long serialVersionUID = 1L;

  public MD5Random() {
    super(new DigestRandomGenerator(new MD5Digest()));
  }
}
