/*
 * SHA-256 engine on the token: passes the name "SHA-256", the digest length of 32 bytes and
 * CKM_SHA256 to PKCS11Hash.
 */
package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * The SHA-256 message digest, computed by the token.
 */
public class Sha256Hash extends PKCS11Hash {

  public Sha256Hash() {
    super("SHA-256", 32, Mechanism.get(PKCS11Constants.CKM_SHA256));
  }
}
