/*
 * SHA-384 engine on the token: passes the name "SHA-384", the digest length of 48 bytes and
 * CKM_SHA384 to PKCS11Hash.
 */
package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * The SHA-384 message digest, computed by the token.
 */
public class Sha384Hash extends PKCS11Hash {

  public Sha384Hash() {
    super("SHA-384", 48, Mechanism.get(PKCS11Constants.CKM_SHA384));
  }
}
