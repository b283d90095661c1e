/*
 * Base RuntimeException of the provider's exceptions; its only constructor takes a message.
 */
package iaik.pkcs.pkcs11.provider;

/**
 * Unchecked exception for errors of this provider, thrown also from JCA engine methods that
 * declare no suitable checked exception.
 */
public class IAIKPkcs11Exception extends RuntimeException {

  public IAIKPkcs11Exception(String message) {
    super(message);
  }
}
