package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.SignerInfo;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.EquivalentLabels;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.ReceiptRequest;

/**
 * This class represents an <code>ESSLayer</code> containing
 * a signed <code>SignedContent</code>.
 */
public class SignedESSLayer extends ESSLayer {

  /**
   * The <code>SignerInfo</code> objects containing
   * ReceiptRequest information -- if any.
   */
  private SignerInfo[] signerInfosWithReceiptRequest;

  /**
   * The <code>SignerInfo</code> objects containing
   * MLExpansionHistory information -- if any.
   */
  private SignerInfo[] signerInfosWithMLExpansionHistory;

  /**
   * The verification results for this layer -- if any.
   */
  private SignerInfoVerificationResult[] verificationResults;

  /**
   * The information contained in the Receipt request -- if any.
   */
  private ReceiptRequest receiptRequest;

  /**
   * The ML expansion history information -- if any.
   */
  private MLExpansionHistory mlExpansionHistory;

  /**
   * True, if this is the outermost layer of the message.
   */
  private boolean outerLayer;

  /**
   * Creates a new <code>SignedESSLayer</code>.
   * @param signedContent The <code>SignedContent</code> object
   *                      representing this layer.
   */
  public SignedESSLayer(final SignedContent signedContent) {
    super(signedContent, 0);
  } // SignedESSLayer


  /**
   * Sets the information held in the ML expansion history.
   * @param signerInfosWithMLExpansionHistory The
   *            <code>SignerInfo</code> objects containing
   *            the ML expansion history info.
   * @param mlExpansionHistory The parsed <code>MLExpansionHistory</code> object.
   */
  void setMLExpansionInfo(final SignerInfo[] signerInfosWithMLExpansionHistory,
                          final MLExpansionHistory mlExpansionHistory) {
    // The SignerInfos and the parsed history are set together and kept as the given references.
    this.signerInfosWithMLExpansionHistory = signerInfosWithMLExpansionHistory;
    this.mlExpansionHistory = mlExpansionHistory;
  } // setMLExpansionInfo


  /**
   * Sets the receiptRequest information.
   * @param signerInfosWithReceiptRequest The
   *            <code>SignerInfo</code> objects containing
   *            the requested receiptRequest.
   * @param receiptRequest The parsed <code>ReceiptRequest</code> object.
   */
  void setReceiptRequestInfo(final SignerInfo[] signerInfosWithReceiptRequest,
                             final ReceiptRequest receiptRequest) {
    // The SignerInfos and the parsed request are set together and kept as the given references.
    this.signerInfosWithReceiptRequest = signerInfosWithReceiptRequest;
    this.receiptRequest = receiptRequest;
  } // setReceiptRequestInfo


  /**
   * Sets the verification results.
   * @param verificationResults The
   *            <code>SignerInfoVerificationResult</code> objects containing
   *            the verification results for the signer infos of this layer.
   */
  void setVerificationResults(final SignerInfoVerificationResult[] verificationResults) {
    this.verificationResults = verificationResults;
  } // setVerificationResults


  /**
   * Returns true, if all signatures of this layer are valid.
   *
   * @returns true, if all signatures of this layer are valid.
   */
  public boolean allSignaturesValid() {
    // If no results were set, the method returns false. An empty results array yields true, since
    // the loop finds nothing to reject.
    if (verificationResults != null) {
      for (int i = 0; i < verificationResults.length; i++) {
        // status 1 marks a valid signature
        if (verificationResults[i].getVerificationStatus() != 1) {
          // Any status other than 1 counts as not valid.
          return false;
        } // if
      } // for
      return true;
    } // if
    return false;
  } // allSignaturesValid


  /**
   * Returns the security label of this signed layer, if
   * a security label is found.
   *
   * @return The security label of this signed layer, if
   *         a security label is found.
   * @exception ESSException If parsing the ESS security
   *                         label fails.
   * @throws CodingException If the contained ESS security label
   *                         ASN.1 encoding is invalid.
   */
  public ESSSecurityLabel getESSSecurityLabel()
                                        throws ESSException,
                                               CodingException {
    return ESSUtil.getESSSecurityLabel((SignedContent)content_);
  } // getESSSecurityLabel


  /**
   * Returns the equivalent labels of this signed layer, if
   * there are equivalent labels found.
   *
   * @return The equivalent labels of this signed layer, if
   *         there are equivalent labels found.
   * @exception ESSException If parsing the ESS equivalent labels
   *                         fails.
   * @throws CodingException If the contained ESS equivalent labels
   *                         ASN.1 encoding is invalid.
   */
  public EquivalentLabels getEquivalentLabels()
                                        throws ESSException,
                                               CodingException {
    return ESSUtil.getEquivalentLabels((SignedContent)content_);
  } // getEquivalentLabels


  /**
   * Returns the MLExpansionHistory for this layer -- if any.
   *
   * @return The MLExpansionHistory for this layer or <code>null</code>.
   */
  public MLExpansionHistory getMLExpansionHistory() {
    return mlExpansionHistory;
  } // getMLExpansionHistory


  /**
   * Returns the ReceiptRequest for this layer -- if any.
   *
   * @return The ReceiptRequest for this layer or <code>null</code>.
   */
  public ReceiptRequest getReceiptRequest() {
    return receiptRequest;
  } // getReceiptRequest


  /**
   * Returns the verification results for the specified SignerInfo.
   *
   * @param signerIdentifier A <code>CertificateIdentifier</code>
   *           representing the SignerInfo to get the verification
   *           results for.
   *
   * @return The verification results for the specified SignerInfo.
   */
  public SignerInfoVerificationResult getSignerInfoVerificationResults(
                                                    final CertificateIdentifier signerIdentifier) {
    // The first result whose signer identifier equals the given one is returned. If no results
    // were set or none match, the result is null.
    if (verificationResults != null) {
      for (int i = 0; i < verificationResults.length; i++) {
        SignerInfoVerificationResult result = verificationResults[i];
        CertificateIdentifier identifier = result.getSignerID();
        if (identifier.equals(signerIdentifier)) {
          return result;
        } // if
      } // for
    } // if

    return null;
  } // getSignerInfoVerificationResults


  /**
   * Returns the verification results for the signer infos of this layer.
   *
   * @return The verification results for the signer infos of this layer.
   */
  public SignerInfoVerificationResult[] getSignerInfoVerificationResults() {
    // The empty array is created on every call where no results were set. Otherwise the internal
    // array itself is returned.
    return (verificationResults == null)
             ? new SignerInfoVerificationResult[0]
             : verificationResults;
  } // getSignerInfoVerificationResults


  /**
   * Returns the SignerInfos containing MLExpansionInfo for this layer.
   *
   * @return The SignerInfos containing MLExpansionInfo for this layer.
   */
  public SignerInfo[] getSignerInfosWithMLExpansionHistory() {
    // Null is replaced by an empty array that is kept, so this getter never returns null. A later
    // call to the setter may store null again.
    if (signerInfosWithMLExpansionHistory == null) {
      signerInfosWithMLExpansionHistory = new SignerInfo[0];
    } // if
    return signerInfosWithMLExpansionHistory;
  } // getSignerInfosWithMLExpansionHistory


  /**
   * Returns the SignerInfos containing ReceiptRequest for this layer.
   *
   * @return The SignerInfos containing ReceiptRequest for this layer.
   */
  public SignerInfo[] getSignerInfosWithReceiptRequest() {
    // Null is replaced by an empty array that is kept, so this getter never returns null. A later
    // call to the setter may store null again.
    if (signerInfosWithReceiptRequest == null) {
      signerInfosWithReceiptRequest = new SignerInfo[0];
    } // if
    return signerInfosWithReceiptRequest;
  } // getSignerInfosWithReceiptRequest


  /**
   * Returns <code>true</code>, if this layer is the outer layer.
   *
   * @return <code>true</code>, if this layer is the outer layer.
   */
  public boolean isOuterLayer() {
    // This is false until setIsOuterLayer is called.
    return outerLayer;
  } // isOuterLayer


  /**
   * Sets the isOuterLayer flag to the specified value.
   *
   * @param isOuterLayer The new value for the isOuterLayer flag.
   */
  public void setIsOuterLayer(final boolean isOuterLayer) {
    this.outerLayer = isOuterLayer;
  } // setIsOuterLayer

} // SignedESSLayer
