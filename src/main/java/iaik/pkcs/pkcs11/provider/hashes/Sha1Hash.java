/*
 * SHA-1 engine on the token: passes the name "SHA-1", the digest length of 20 bytes and CKM_SHA_1
 * to PKCS11Hash.
 */
package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * The SHA-1 message digest, computed by the token.
 */
public class Sha1Hash extends PKCS11Hash {

  public Sha1Hash() {
    super("SHA-1", 20, Mechanism.get(PKCS11Constants.CKM_SHA_1));
  }
}
