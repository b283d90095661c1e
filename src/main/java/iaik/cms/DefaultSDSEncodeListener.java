package iaik.cms;

import iaik.x509.X509CRL;

import java.security.SignatureException;
import java.security.cert.Certificate;

/** 
 * The default SDSEncodeListener. It can be used to add 
 * certificate(s) and crl(s) and signature(s) to an SDS that 
 * is generated. 
 * The signatures are automatically verified.
 * 
 */
public class DefaultSDSEncodeListener extends SDSEncodeListener
{

  /**
   * The certificates to add.
   */
  protected Certificate[] certificates_;

  /**
   * The crls to add.
   */
  protected X509CRL[] crls_;

  /**
   * The signer info to add.
   */
  protected SignerInfo[] signerInfos_;


  /**
   * Called after the signature is computed.
   * Automatically verifies all signatures added.
   *
   * @param signedData The corresponding signed data.
   * @exception CMSException If the signature verification fails.
   * @see iaik.cms.SDSEncodeListener#afterComputeSignature
   */
  protected void afterComputeSignature(SignedDataStream signedData)
    throws CMSException
  {
    SignerInfo[] signerInfos = signedData.getSignerInfos();
    for (int i = 0; i < signerInfos.length; i++) {
      try {
        signedData.verify(i);
      }
      catch (SignatureException ex) {
        throw new CMSException("Signature ERROR from signer: " +
          signedData.getCertificate(signerInfos[i].getSignerIdentifier()).getSubjectDN() +
          ex.getMessage());
      }
    }
  }


  /**
   * Called before the signature is computed.
   * Adds the certificates_ crls_ and the signerinfos_ if set.
   *
   * @param signedData The corresponding signed data.
   * @exception CMSException If the adding to signed data fails.
   * @see iaik.cms.SDSEncodeListener#beforeComputeSignature
   */
  protected void beforeComputeSignature(SignedDataStream signedData)
    throws CMSException
  {
    signedData.addCertificates(certificates_);
    signedData.addCRLs(crls_);

    try {
      if (signerInfos_ != null) {
        for (int i = 0; i < signerInfos_.length; i++) {
          signedData.addSignerInfo(signerInfos_[i]);
        }
      }
    }
    catch (Exception ex) {
      throw new CMSException("Error adding signer info: " + ex.toString());
    }
  }


  /**
   * Get the certificates added by this SDSEncodeListener.
   *
   * @return The certificate(s) to include in the generated SDS
   * object. May be null..
   */
  public Certificate[] getCertificates()
  {
    return certificates_;
  }

  /**
   * Get the CRLs that will be added to the signed data.
   *
   * @return The CRL(s) to include in the generated SDS object.
   * May be null..
   */
  public X509CRL[] getCrls()
  {
    return crls_;
  }


  /**
   * Get the signer info objects that will be added to the signed data.
   *
   * @return The signer infos to be checked by this SDSEncodeListener.
   */
  public SignerInfo[] getSignerInfos()
  {
    return signerInfos_;
  }

  /**
   * Set the certificates that will be added to the signed data.
   *
   * @param value The certificate(s) to include in the generated SDS object.
   * May be null.
   */
  public void setCertificates(Certificate[] value)
  {
    certificates_ = value;
  }

  /**
   * Set the CRLs that will be added to the signed data.
   *
   * @param value The CRL(s) to include in the generated SDS object.
   * May be null.
   */
  public void setCrls(X509CRL[] value)
  {
    crls_ = value;
  }


  /**
   * Set the signer info objects to be checked by this SDSEncodeListener.
   *
   * @param value The signer infos to be checked by this SDSEncodeListener.
   */
  public void setSignerInfos(SignerInfo[] value)
  {
    signerInfos_ = value;
  }
}
