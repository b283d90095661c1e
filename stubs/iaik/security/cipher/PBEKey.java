/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.cipher;

import org.bouncycastle.crypto.PBEParametersGenerator;

/** A password for password based encryption (PKCS#5), encoded as UTF-8 bytes. */
public class PBEKey implements javax.crypto.SecretKey {
  private static final long serialVersionUID = 1L;
  private final byte[] encoded;

  public PBEKey(char[] password) {
    this(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password));
  }

  PBEKey(byte[] encoded) {
    this.encoded = encoded;
  }

  public String getAlgorithm() {
    return "PBE";
  }

  public String getFormat() {
    return "RAW";
  }

  public byte[] getEncoded() {
    return encoded.clone();
  }
}
