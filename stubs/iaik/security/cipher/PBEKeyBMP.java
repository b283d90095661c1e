/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.cipher;

import org.bouncycastle.crypto.PBEParametersGenerator;

/** A password for PKCS#12 password based encryption: big endian UTF-16 with two zero bytes. */
public class PBEKeyBMP extends PBEKey {
  private static final long serialVersionUID = 1L;

  public PBEKeyBMP(char[] password) {
    super(PBEParametersGenerator.PKCS12PasswordToBytes(password));
  }
}
