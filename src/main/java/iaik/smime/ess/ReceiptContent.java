package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;
import iaik.cms.CMSException;
import iaik.cms.ContentInfo;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.Utils;
import iaik.smime.CryptoContent;
import iaik.smime.SMimeParameters;
import iaik.smime.SMimeUtil;
import iaik.utils.InternalErrorException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

/**
 * Represents the content of a signed ESS receipt.
 * This class implements the CryptoContent interface.
 */
public class ReceiptContent implements CryptoContent {
  private static final String SMIME_TYPE_SIGNED_RECEIPT = "signed-receipt";
  private static boolean debug = DebugCMS.getDebugMode() && ReceiptContent.debug;

  private boolean valid = true;
  private DataSource dataSource;
  private ContentType contentType;
  private SignedData signedData;
  private SecurityProvider securityProvider;

  // the receipt used for signing
  private Receipt receipt;
  
  private MsgSigDigest msgSigDigest;

  /**
   * Creates an empty ReceiptContent.
   */
  ReceiptContent() {
    // The subtype follows the global setting: "pkcs7-mime" if new content types are enabled,
    // otherwise "x-pkcs7-mime". The smime-type parameter marks the part as a signed receipt.
    contentType = new ContentType("application", SMimeParameters.getNewContentTypes() ? "pkcs7-mime"
        : "x-pkcs7-mime", null);
    contentType.setParameter("smime-type", SMIME_TYPE_SIGNED_RECEIPT);
  }

  /**
   * Creates a ReceiptContent for the given SignerInfo.
   * The SignerInfo is used to copy the values required for creating the receipt
   * to this receipt instance.
   * 
   * @param originalSignerInfo the signer info of the message for which the receipt
   * has to be generated.
   * @throws ESSException if the receipt cannot be created
   */
  public ReceiptContent(SignerInfo originalSignerInfo) throws ESSException {
    this(originalSignerInfo, null);
  }
  
  /**
   * Creates a ReceiptContent for the given SignerInfo.
   * The SignerInfo is used to copy the values required for creating the receipt
   * to this receipt instance.
   * 
   * @param originalSignerInfo the signer info of the message for which the receipt
   * has to be generated.
   * @param securityProvider provider for the hash operation
   * @throws ESSException if the receipt cannot be created
   */
  public ReceiptContent(SignerInfo originalSignerInfo, SecurityProvider securityProvider) throws ESSException {
    this();
    this.securityProvider = securityProvider; 
    
    // The Receipt constructor throws ESSException if the original SignerInfo lacks the content
    // type, the ReceiptRequest or a signature value.
    receipt = new Receipt(originalSignerInfo);
    byte[] receiptOctets = DerCoder.encode(receipt.toASN1Object());
    // The DER receipt octets become the encapsulated content, typed with Receipt.oid.
    signedData = new SignedData(receiptOctets, Receipt.oid, 1);
    
    try{
      // If no provider is given, the default provider computes the hash. The field itself stays
      // null.
      SecurityProvider hashProvider = securityProvider;
      if (hashProvider == null){
        hashProvider = SecurityProvider.getSecurityProvider();
      }
          
      Attribute[] originalSignedAttributes = originalSignerInfo.getSignedAttributes();
      
      // The digest covers the original signed attributes, so a SignerInfo without any cannot yield
      // a MsgSigDigest.
      if (originalSignedAttributes == null || originalSignedAttributes.length==0){
        throw new ESSException("Cannot create signed receipt. Missing signed attributes in original SignerInfo!");
      }
      
      // The attributes are encoded again as a DER SET OF and hashed with the original signer's
      // digest algorithm. The result becomes the MsgSigDigest value.
      ASN1Object asnSignedAttributes = ASN.createSetOf(originalSignedAttributes);
      byte[] encodedAttributes = DerCoder.encode(asnSignedAttributes);
      
      byte[] hash = hashProvider.getHash(originalSignerInfo.getDigestAlgorithm(), encodedAttributes);
      this.msgSigDigest = new MsgSigDigest(hash);
    }
    catch(Exception ex){
      throw new ESSException("Error processing receipt: " + ex.toString());
    }
    
  }
  
  /**
   * Creates a ReceiptContent for the given receipt. This must be only used to
   * create a SignedData/ReceiptContent for a newly generated receipt.
   * 
   * @param receipt the receipt to be enclosed
   */
  public ReceiptContent(Receipt receipt) {
    // This constructor leaves msgSigDigest null. Signing then works only if the supplied signed
    // attributes already contain MsgSigDigest; default attributes throw.
    this();
    this.receipt = receipt;
  
    byte[] receiptOctets = DerCoder.encode(this.receipt.toASN1Object());
    signedData = new SignedData(receiptOctets, Receipt.oid, 1);
  }
  
  /**
   * Creates a ReceiptContent for the given MIME data source.
   * 
   * @param dataSource the data source
   * @throws IOException
   */
  public ReceiptContent(DataSource dataSource) throws IOException {
    this();

    try {
      // The data source is kept so writeTo can copy the original bytes unchanged until a setter
      // clears it.
      this.dataSource = dataSource;
      contentType = new ContentType(dataSource.getContentType());
      String smimeType = contentType.getParameter("smime-type");
      // The smime-type parameter is checked first; a missing or different value fails even if the
      // MIME type matches.
      if (smimeType == null || !smimeType.equalsIgnoreCase(SMIME_TYPE_SIGNED_RECEIPT)) {
        throw new IOException("Invalid smime type for signed receipt: " + smimeType);
      }
      
      // match ignores parameters, and either subtype is accepted whatever the global content type
      // setting is.
      if (!contentType.match("application/x-pkcs7-mime") && !contentType.match("application/pkcs7-mime")) {
        throw new IOException("Unknown mime type: " + contentType.toString());
      }
      
      signedData = new SignedData(dataSource.getInputStream());
      InputStream receiptInput = signedData.getInputStream();
      // The receipt is parsed from the encapsulated content stream, then the rest of that stream
      // is read to its end.
      receipt = new Receipt(receiptInput);
      
      //read bytes until stream is empty
      while(receiptInput.read() != -1) {}
      
    }
    catch (MessagingException e) {
      throw new IOException("Error reading message content: " + e.getMessage());
    }
    catch (CMSException e) {
      throw new IOException("Error parsing content: " + e.getMessage());
    }
  }
  
  /**
   * Create the attributes to be used for signing this content.
   * 
   * @param certificate optional certificate whose issuer and serial number is
   * passed on for the standard attributes
   * @param includeOptionalAttributes add optional attributes
   * @throws ESSException
   */
  private Attribute[] createAttributes(X509Certificate certificate, 
                                       boolean includeOptionalAttributes) throws ESSException{
    // A signed receipt needs MsgSigDigest, and only the SignerInfo constructor computes it.
    if (this.msgSigDigest == null){
      throw new ESSException("Cannot create attributes for signed receipt. MsgSigDigest attribute required!");      
    }
    
    try {
      // A null certificate passes null issuer and serial number to the standard attributes.
      IssuerAndSerialNumber issuerAndSerialNumber = (certificate == null ? null : new IssuerAndSerialNumber(certificate));
      Attributes signedAttributes = SMimeUtil.makeStandardAttributes(issuerAndSerialNumber, 
          includeOptionalAttributes, ObjectID.receipt);
      
      signedAttributes.addAttribute(new Attribute(this.msgSigDigest));
      
      return signedAttributes.toArray();
    }
    catch (Exception e) {
      throw new ESSException("Error adding attributes: " + e.getMessage());
    }
  }
  
  /**
   * Adds the MsgSigDigest attribute, if missing in the given attribute set.
   * This MsgSigDigest attribute is assumed to be created from the original signer info.
   * 
   * @param signedAttributes the attributes of the signer info
   * @return the set of signed attributes including MsgSigDigest attribute
   * @throws ESSException
   */
  private Attribute[] addMsgSigDigest(Attribute[] signedAttributes) throws ESSException{
    // The work is done on a new Attributes set. An existing MsgSigDigest in the input is kept;
    // this object's own one is added only if none is present.
    Attributes newAttributes = new Attributes();
    
    if (signedAttributes != null){
      newAttributes.addAttributes(signedAttributes);
    }
    
    //if attribute is missing
    if (newAttributes.getAttribute(MsgSigDigest.oid) == null){
      
      // Without a computed digest, the caller's attributes must already carry MsgSigDigest.
      if (this.msgSigDigest == null){
        throw new ESSException("Cannot create attributes for signed receipt. MsgSigDigest attribute required!");      
      }
      
      try{
        newAttributes.addAttribute(new Attribute(this.msgSigDigest), true);
      }
      catch(CodingException ex){
        throw new ESSException("Cannot encode MsgSigDigest attribute: " + ex.getMessage());
      }
    }
    
    return newAttributes.toArray();
  }
  
  
  /**
   * Get the certificate revocation lists from this signed data 
   * 
   * @return Returns the CRLs.
   */
  public X509CRL[] getCRLs() {
    // Returns an empty array, not null, when there is no SignedData.
    return signedData == null ? new X509CRL[0] : signedData.getCRLs();
  }

  /**
   * Get the certificates from this signed data 
   * 
   * @return Returns the certificates.
   */
  public Certificate[] getCertificates() {
    return signedData == null ? new Certificate[0] : signedData.getCertificates();
  }

  /**
   * {@inheritDoc}
   */
  public Object getContent() {
    return this.receipt;
  }

  /**
   * {@inheritDoc}
   */
  public String getContentType() {
    return this.contentType.toString();
  }
  
  /**
   * Get the signed receipt.
   * 
   * @return the receipt containing the signed content
   */  
  public Receipt getReceipt() {
    return this.receipt;
  }

  /**
   * {@inheritDoc}
   */
  public String getSMimeType() {
    return SMIME_TYPE_SIGNED_RECEIPT;
  }

  /**
   * Get the SignerInfos from this signed data 
   * 
   * @return the signer infos
   */
  public SignerInfo[] getSignerInfos() {
    return signedData.getSignerInfos();
  }
  
  /**
   * Set the certificate revocation lists to this signed data. 
   * 
   * @param crls The CRLs to set.
   */
  public void setCRLs(X509CRL[] crls) {
    signedData.setCRLs(crls);
    // Clearing the data source makes writeTo encode the SignedData again, so the change appears in
    // the output.
    this.dataSource = null;
  }
  
  /**
   * Set the certificates to this signed data. 
   * 
   * @param certs The Certificates to set.
   */
  public void setCertificates(Certificate[] certs) {
    signedData.setCertificates(certs);
    this.dataSource = null;
  }
  
  /**
   * {@inheritDoc}
   */
  public void setHeaders(Part part) {
    try {
      // The receipt is sent as an attachment named smime.p7m with base64 transfer encoding.
      part.setDisposition(Part.ATTACHMENT);
      part.setFileName("smime.p7m");
      // use base64 as content transfer encoding
      part.addHeader("Content-Transfer-Encoding", "base64");
    }
    catch (MessagingException ex) {
      throw new InternalErrorException(ex);
    }
  }
  
  /**
   * Add a (signed) signer info created from the original message to this MIME data.
   * 
   * @param signerInfo the SignerInfo containing signed attributes copied from
   * the original SignerInfo. 
   * @throws ESSException the original SignerInfo does not contain a MsgSigDigest
   * attribute
   * @throws NoSuchAlgorithmException
   */
  public void setSigner(SignerInfo signerInfo) throws ESSException, NoSuchAlgorithmException {

    if (signerInfo == null) {
      throw new NullPointerException("Cannot set null signer!");
    }

    Attribute[] signedAttributes = signerInfo.getSignedAttributes();
    // Missing or empty attributes are replaced by defaults without issuer and serial number or
    // optional attributes. Otherwise MsgSigDigest is added only if it is missing.
    if (signedAttributes == null || signedAttributes.length == 0){
      //create default set of attributes
      signedAttributes = this.createAttributes(null, false);
    }
    else{
      //add missing MsgSigDigest attribute
      signedAttributes = this.addMsgSigDigest(signedAttributes);
    }
    
    // The resulting set replaces the attributes the SignerInfo carried before.
    signerInfo.setSignedAttributes(signedAttributes);
    
    signedData.addSignerInfo(signerInfo);
    this.dataSource = null;
  }
  
  /**
   * Add a signer info created from the given parameters to this MIME data.
   * 
   * @param signer the signing key
   * @param cert the signer certificate
   * @param digestAlgorithm the digest algorithm used to create the message digest attribute
   * (defaults to SHA1)
   * @param signatureAlgorithm the signature algorithm (defaults to RSA)
   * @param smimeCapabilitiesCert optional certificate used when creating the standard attributes
   * @throws ESSException
   * @throws NoSuchAlgorithmException
   */
  public void setSigner(PrivateKey signer, X509Certificate cert, 
                        AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, 
                        X509Certificate smimeCapabilitiesCert,
                        boolean addSigningTime) 
    throws ESSException, NoSuchAlgorithmException {
    
    // addSigningTime is passed as includeOptionalAttributes. The set already holds MsgSigDigest,
    // so the overload below keeps it and does not add another.
    setSigner(signer, cert, digestAlgorithm, signatureAlgorithm, this.createAttributes(smimeCapabilitiesCert, addSigningTime));
  }

  /**
   * Add a signer info created from the given parameters to this MIME data.
   * 
   * @param signer the signing key
   * @param cert the signer certificate
   * @param digestAlgorithm the digest algorithm used to create the message digest attribute
   * (defaults to SHA1)
   * @param signatureAlgorithm the signature algorithm (defaults to RSA)
   * @param signedAttributes list of signed attributes to be added. Additionally the MsgSigDigest
   * attribute is added, if missing
   * @throws ESSException
   * @throws NoSuchAlgorithmException
   */
  public void setSigner(PrivateKey signer, X509Certificate cert, 
                        AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, 
                        Attribute[] signedAttributes) 
    throws ESSException, NoSuchAlgorithmException {

    if (signer == null) {
      throw new NullPointerException("Cannot sign receipt with null private key!");
    }

    // Non-empty attributes keep the caller's values plus MsgSigDigest; null or empty attributes
    // get the default set.
    if (signedAttributes != null && signedAttributes.length>0){
      signedAttributes = this.addMsgSigDigest(signedAttributes);
    }
    else{
      signedAttributes = this.createAttributes(null, false);
    }
    
    IssuerAndSerialNumber sid = new IssuerAndSerialNumber(cert);    
    
    // Defaults are cloned, so the SignerInfo gets its own instances rather than the shared
    // constants.
    digestAlgorithm = (digestAlgorithm == null ? (AlgorithmID)AlgorithmID.sha1.clone() : digestAlgorithm);
    signatureAlgorithm = (signatureAlgorithm == null ? (AlgorithmID)AlgorithmID.rsaEncryption.clone() : signatureAlgorithm);
    
    SignerInfo signerInfo = new SignerInfo(sid, digestAlgorithm, signatureAlgorithm, signer);
    signerInfo.setSignedAttributes(signedAttributes); 
    signedData.addSignerInfo(signerInfo);
    this.dataSource = null;
  }
  
  /**
   * Verifies the signature of a SignerInfo in this SignedData using the given 
   * certificate to get the public key for checking the signature.
   *
   * @param signingCert the certificate to get the public key for checking the signature
   * @exception SignatureException if the signature cannot be verified
   * @return the SignerInfo belonging to the given certificate.
   * @see #verify(java.security.PublicKey)
   * @see SignedData#verify(X509Certificate)
   */
  public SignerInfo verify(X509Certificate signingCert)
      throws SignatureException {
    return signedData.verify(signingCert);
  }
  
  /**
   * Verifies the signature of the first SignerInfo of this SignedData.
   *
   * @exception SignatureException if the signature cannot be verified
   *
   * @return the certificate that verified this signer info.
   * @see #verify(int)
   */
  public X509Certificate verify() throws SignatureException {
    return verify(0);
  }
  
  /**
   * Verifies the signature of the i.th SignerInfo of this SignedData.
   *
   * @param index The index of the SignerInfo to be verified.
   * @exception SignatureException if the signature cannot be verified
   *
   * @return the certificate that verified the signature.
   * @see #verify()
   * @see SignedData#verify(int)
   */
  public X509Certificate verify(int index) throws SignatureException {
    return signedData.verify(index);
  }

  /**
   * Verifies the first SignerInfo of this SignedData using the given public key for checking
   * the signature.
   * 
   * @param verificationKey the verifier for checking the signature
   * @exception SignatureException if the signature cannot be verified
   * @see #verify(PublicKey, int)
   */
  public void verify(PublicKey verificationKey) throws SignatureException {
    verify(verificationKey, 0);
  }
  
  /**
   * Verifies the signature of the i.th SignerInfo using the given public key for checking
   * the signature.
   * 
   * @param verificationKey the verifier for checking the signature
   * @param index The index of the SignerInfo to be verified.
   * @exception SignatureException if the signature cannot be verified
   * @see SignedData#verify(PublicKey, int)
   */
  public void verify(PublicKey verificationKey, int index) throws SignatureException {
    signedData.verify(verificationKey, index);
  }
  
  /**
   * {@inheritDoc}
   */
  public void writeTo(OutputStream outputStream) throws MessagingException, IOException {

    // A data source that has not been changed since it was read is copied byte for byte. Otherwise
    // the SignedData is wrapped in a ContentInfo and encoded.
    if (this.dataSource != null) {
      InputStream inputStream = this.dataSource.getInputStream();
      if (inputStream != null) {
        try {
          // The stream is closed in finally, and a failure to close is ignored so it cannot hide
          // the result of the copy.
          Utils.copyStream(inputStream, outputStream, null);
        }
        finally {
          if (inputStream != null) {
            try {
              inputStream.close();
            }
            catch (IOException ioe) {
              //ignore
            }
          }
        }
      }
    }
    else {
      try {
        if (signedData == null){
          throw new NullPointerException("Cannot write null SignedData!");
        }
        
        ContentInfo content = new ContentInfo(signedData);
        content.writeTo(outputStream);
      }
      catch (Exception ex) {
        // Every failure, including the null check above, reaches the caller as an IOException with
        // the cause's text.
        throw new IOException("Error writing SignedData: " + ex.toString());
      }
    }
  }

}
