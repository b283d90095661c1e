/*
 * Signals an invalid signature value, optionally with a message and the identifier of the signer's
 * certificate.
 */
package iaik.cms;

/**
 * Thrown if a signature value is invalid.
 */
public class InvalidSignatureValueException extends CMSSignatureException {

  /**
   * Passes no message to the superclass constructor.
   */
  public InvalidSignatureValueException() {
  }

  public InvalidSignatureValueException(String message) {
    super(message);
  }

  public InvalidSignatureValueException(String message, CertificateIdentifier signerCertificateIdentifier) {
    super(message, signerCertificateIdentifier);
  }
}
