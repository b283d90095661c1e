/*
 * SHA-512 engine on the token: passes the name "SHA-512", the digest length of 64 bytes and
 * CKM_SHA512 to PKCS11Hash.
 */
package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * The SHA-512 message digest, computed by the token.
 */
public class Sha512Hash extends PKCS11Hash {

  public Sha512Hash() {
    super("SHA-512", 64, Mechanism.get(PKCS11Constants.CKM_SHA512));
  }
}
