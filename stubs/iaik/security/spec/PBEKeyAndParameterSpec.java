/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.spec;

import javax.crypto.spec.PBEParameterSpec;

/** Input of a password based key derivation: password bytes, salt, iteration count, key length. */
public class PBEKeyAndParameterSpec extends PBEParameterSpec {
  private final byte[] password;
  private final int derivedKeyLength;

  /**
   * @param derivedKeyLength the length of the key to derive, in bytes.
   */
  public PBEKeyAndParameterSpec(byte[] password, byte[] salt, int iterationCount, int derivedKeyLength) {
    super(salt, iterationCount);
    this.password = password.clone();
    this.derivedKeyLength = derivedKeyLength;
  }

  public byte[] getPassword() {
    return password.clone();
  }

  public int getDerivedKeyLength() {
    return derivedKeyLength;
  }
}
