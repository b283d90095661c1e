/*
 * Parameter spec for a key generator. PKCS11Spec holds the token manager and session flags, and
 * this class adds the secret key template. PKCS11KeyDerivationSpec extends it with a base key.
 */
package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Tells a key generator which token to use and the template of the key to generate.
 */
public class PKCS11KeyGenerationSpec extends PKCS11Spec implements AlgorithmParameterSpec {

  protected SecretKey keyTemplate_;

  public PKCS11KeyGenerationSpec(TokenManager tokenManager, SecretKey keyTemplate,
      boolean useROSession, boolean useUserSession) {
    super(tokenManager, useROSession, useUserSession);
    // The template is stored as given, without a copy or null check.
    keyTemplate_ = keyTemplate;
  }

  public SecretKey getKeyTemplate() {
    return keyTemplate_;
  }
}
