/*
 * Key generation spec that adds the token secret key to derive from. The token manager, template
 * and session flags go to PKCS11KeyGenerationSpec.
 */
package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * A key generation spec that also names the token key the new key is derived from.
 */
public class PKCS11KeyDerivationSpec extends PKCS11KeyGenerationSpec {

  protected SecretKey baseKey_;

  public PKCS11KeyDerivationSpec(TokenManager tokenManager, SecretKey baseKey,
      SecretKey keyTemplate, boolean useROSession, boolean useUserSession) {
    super(tokenManager, keyTemplate, useROSession, useUserSession);
    // Stored as given; null is not checked here.
    baseKey_ = baseKey;
  }

  public SecretKey getBaseKey() {
    return baseKey_;
  }
}
