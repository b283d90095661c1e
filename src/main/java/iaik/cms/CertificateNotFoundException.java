/*
 * A CMSSignatureException subtype built from an optional reason and signer ID; it never sets a
 * wrapped exception, so getWrappedException returns null.
 */
package iaik.cms;

public class CertificateNotFoundException extends CMSSignatureException {

  public CertificateNotFoundException() {
    super();
  }

  public CertificateNotFoundException(String reason) {
    super(reason);
  }

  public CertificateNotFoundException(String reason, CertificateIdentifier id) { 
    super(reason, id);
  }

}
