/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.cipher;

import javax.crypto.spec.IvParameterSpec;

/** CAST-128 CBC parameters: the key length in bits and the IV. */
public class CAST128ParameterSpec extends IvParameterSpec {
  private final int keyLength;

  public CAST128ParameterSpec(int keyLength, byte[] iv) {
    super(iv);
    this.keyLength = keyLength;
  }

  public int getKeyLength() {
    return keyLength;
  }
}
