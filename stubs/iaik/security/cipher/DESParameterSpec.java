/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.cipher;

import javax.crypto.spec.IvParameterSpec;

/** CBC parameters of DES and triple DES: the IV. */
public class DESParameterSpec extends IvParameterSpec {
  /** The only caller passes null for the first two arguments; only the IV is used. */
  public DESParameterSpec(Object unused1, Object unused2, byte[] iv) {
    super(iv);
  }
}
