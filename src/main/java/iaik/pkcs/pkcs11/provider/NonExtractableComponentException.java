/*
 * Checked exception extending InvalidKeySpecException, so code that declares that type can throw
 * it for unreadable key components.
 */
package iaik.pkcs.pkcs11.provider;

import java.security.spec.InvalidKeySpecException;

/**
 * Thrown if a key component cannot be read from the token, because the attribute is sensitive
 * or missing.
 */
public class NonExtractableComponentException extends InvalidKeySpecException {

  public NonExtractableComponentException(String message) {
    super(message);
  }
}
