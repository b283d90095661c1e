/*
 * MD5 engine on the token: passes the name "MD5", the digest length of 16 bytes and CKM_MD5 to
 * PKCS11Hash.
 */
package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * The MD5 message digest, computed by the token.
 */
public class Md5Hash extends PKCS11Hash {

  public Md5Hash() {
    super("MD5", 16, Mechanism.get(PKCS11Constants.CKM_MD5));
  }
}
