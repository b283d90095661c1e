package iaik.cms;

/**
 * Thrown if the content hash does not match the MessageDigest attribute value.
 */
public class InvalidContentHashException extends CMSSignatureException {

  /**
   * The default message states that the content hash and the MessageDigest attribute differ.
   */
  public InvalidContentHashException() {
    super("Content hash does not match to MessageDigest attribute value!");
  }

  public InvalidContentHashException(String message) {
    super(message);
  }

  /**
   * Passes the signer certificate identifier on with the message.
   */
  public InvalidContentHashException(String message, CertificateIdentifier signerCertificateIdentifier) {
    super(message, signerCertificateIdentifier);
  }

}
