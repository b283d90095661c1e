/*
 * Parameter spec for a key agreement of the provider. PKCS11Spec holds the token manager and
 * session flags, and this class adds the template of the agreed key, where null means the default.
 */
package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Tells a key agreement which token to use and which template the agreed key gets; a null
 * template selects the default template.
 */
public class PKCS11KeyAgreementSpec extends PKCS11Spec implements AlgorithmParameterSpec {

  protected Key keyTemplate_;

  public PKCS11KeyAgreementSpec(TokenManager tokenManager, Key keyTemplate, boolean useROSession,
      boolean useUserSession) {
    super(tokenManager, useROSession, useUserSession);
    // The template reference is stored as given, without a copy.
    keyTemplate_ = keyTemplate;
  }

  public Key getKeyTemplate() {
    return keyTemplate_;
  }
}
