package iaik.cms;

import java.security.SignatureException;

public class CMSSignatureException extends SignatureException {

  protected Exception wrappedException_;

  protected CertificateIdentifier signerID_;

  public CMSSignatureException() {
    super();
  }

  /** 
   * Create an <tt>CMSSignatureException</tt> constructed by the given Exception.
   * @param exc The wrapped exception thrown signature generation/
   */
  public CMSSignatureException(Exception exc) {
    super(exc.toString());
    wrappedException_ = exc;
  }

  /** 
   * Create an <tt>CMSSignatureException</tt> constructed by the given Exception.
   * @param exc The wrapped exception thrown signature generation/
   * @param id  The signer ID.
   */
  public CMSSignatureException(Exception exc, CertificateIdentifier id) {
    super(exc.toString());
    signerID_ = id;
    wrappedException_ = exc;
  }

  /** 
   * Create an <tt>CMSSignatureException</tt> constructed by the given String.
   * @param reason A String describing the exception.
   */
  public CMSSignatureException(String reason) {
    super(reason);
  }

  /** 
   * Create an <tt>CMSSignatureException</tt> constructed by the given String.
   * @param reason A String describing the exception.
   */
  public CMSSignatureException(String reason, CertificateIdentifier id) {
    super(reason);
    signerID_ = id;
  }

  /** 
   * Create an <tt>CMSSignatureException</tt> constructed by the given String and an exception.
   * @param reason  A String describing the exception.
   * @param exc     The wrapped exception thrown signature generation.
   * @param signerID The signer ID. 
   */
  public CMSSignatureException(String reason, Exception exc, CertificateIdentifier signerID) {
    super(reason);
    signerID_ = signerID; 
    wrappedException_ = exc;
  }

  public CertificateIdentifier getSignerID() {
    return signerID_;
  }

  public Exception getWrappedException() {
    return wrappedException_;
  }


}
