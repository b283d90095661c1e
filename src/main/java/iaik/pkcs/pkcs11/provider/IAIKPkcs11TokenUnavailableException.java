/*
 * Unchecked subclass of IAIKPkcs11Exception for a token that is missing or cannot be reached.
 */
package iaik.pkcs.pkcs11.provider;

/**
 * Thrown if the token of the slot is not present or cannot be reached.
 */
public class IAIKPkcs11TokenUnavailableException extends IAIKPkcs11Exception {

  public IAIKPkcs11TokenUnavailableException(String message) {
    super(message);
  }
}
