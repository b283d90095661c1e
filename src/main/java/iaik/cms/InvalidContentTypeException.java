package iaik.cms;

/**
 * Thrown if the ContentType attribute does not match the eContentType of the EncapsulatedContentInfo.
 */
public class InvalidContentTypeException extends CMSSignatureException {

  public InvalidContentTypeException() {
    // The default message states that the ContentType attribute and the eContentType differ.
    super("ContentType attribute does not match to eContentType of EncapsulatedContentInfo!");
  }

  public InvalidContentTypeException(String message) {
    super(message);
  }

  /**
   * Passes the signer certificate identifier on with the message.
   */
  public InvalidContentTypeException(String message, CertificateIdentifier signerCertificateIdentifier) {
    super(message, signerCertificateIdentifier);
  }

}
