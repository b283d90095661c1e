/*
 * Key spec that pairs an ordinary KeySpec with a token manager, session flags and an optional
 * template, telling a key factory to create the key on that token.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.KeySpec;

/**
 * Wraps a key spec to have the key created on the token of the given token manager. The
 * template, if not null, is merged into the key object created.
 */
public class PKCS11KeySpec extends PKCS11Spec implements KeySpec {

  protected KeySpec keySpec_;

  protected iaik.pkcs.pkcs11.objects.Object keyTemplate_;

  public PKCS11KeySpec(KeySpec keySpec, TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.Object keyTemplate, boolean useROSession, boolean useUserSession) {
    super(tokenManager, useROSession, useUserSession);
    keySpec_ = keySpec;
    // Both references are kept as given, and the getters return the same objects, so later changes
    // to the template show through.
    keyTemplate_ = keyTemplate;
  }

  public KeySpec getKeySpec() {
    return keySpec_;
  }

  public iaik.pkcs.pkcs11.objects.Object getKeyTemplate() {
    return keyTemplate_;
  }
}
