package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.Content;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Represents an ESS receipt (Receipt ASN.1 structure).
 * This implements the <code>Content</code> interface and is also used by the
 * convenience class <code>iaik.smime.ess.ReceiptContent</code> to represent the content of the enclosed SignedData.
 */
public class Receipt implements Content{
 
  /**
   * Receipt.debug is read while it is still being initialised, so it holds its default false at
   * that point.
   */
  private static boolean debug = DebugCMS.getDebugMode() && Receipt.debug;

  /**
   * {@link iaik.asn1.ObjectID} for a receipt.
   */
  public static final ObjectID oid = ObjectID.receipt;
  
  private int version;
  private ObjectID receiptContentType;
  private ContentIdentifier signedContentIdentifier;
  private byte[] originatorSignatureValue;

  /**
   * Creates an new receipt which can be filled with contents via the decode method.
   */
  public Receipt() {
    // The content, stream and SignerInfo constructors start here. decode replaces this value with
    // the version read from the encoding.
    this.version = 1;
  }
  
  /**
   * Parse the given ASN.1 encoded Receipt.
   * 
   * @param asn ASN.1 object
   * @exception CMSParsingException
   * @see #decode(InputStream)
   */  
  public Receipt (ASN1Object asn) throws CMSParsingException {
    this();  
    decode(asn);      
  }
  

  /**
   * Create a receipt for the given data.
   * 
   * @param receiptContentType the object id of the original content type
   * @param signedContentIdentifier the content identifier of the original signed content
   * @param originatorSignatureValue the signature value of the original signer info
   */
  public Receipt(ObjectID receiptContentType, 
                 ContentIdentifier signedContentIdentifier,
                 byte[] originatorSignatureValue) {
    this();  
  
    if (receiptContentType == null){
      throw new IllegalArgumentException("Cannot create Receipt. Missing content type!");      
    }
    
    if (signedContentIdentifier == null){
      throw new IllegalArgumentException("Cannot create Receipt. Missing signed content identifier!");      
    }
    
    if (signedContentIdentifier == null){
      throw new IllegalArgumentException("Cannot create Receipt. Missing originator signature value!");      
    }
    
    this.receiptContentType = receiptContentType;
    this.signedContentIdentifier = signedContentIdentifier;
    // The signature array is stored as given, so later changes to the caller's array show up in
    // this receipt.
    this.originatorSignatureValue = originatorSignatureValue;
  }
  
  /**
   * Creates a receipt from the given SignerInfo of a message with the attributes
   * require for a signed receipt. The required attributes include the ReceiptRequest
   * and the content type.
   * 
   * @param originalSignerInfo
   * @throws ESSException the signature value or the content type or the ReceiptRequest 
   * attribute is missing.
   */
  public Receipt(SignerInfo originalSignerInfo) throws ESSException {
    this();
    
    Attribute ctAttribute = originalSignerInfo.getSignedAttribute(ObjectID.contentType);
    if (ctAttribute == null){
      throw new ESSException("Cannot create Receipt. SignerInfo does not contain contentType attribute!");
    }
    
    // Only the first value of the contentType attribute is used. A value that is not an ObjectID
    // raises a ClassCastException here.
    receiptContentType = (ObjectID)ctAttribute.getValue()[0];
    
    try{
      AttributeValue sigAttributeValue = originalSignerInfo.getSignedAttributeValue(ReceiptRequest.oid);
      if (sigAttributeValue == null){
        throw new ESSException("Cannot create Receipt. SignerInfo does not contain ReceiptRequest attribute!");
      }
      
      // An attribute value parsed as UnknownAttributeValue is decoded again into a ReceiptRequest
      // from its ASN.1 form, so the cast below holds.
      if (sigAttributeValue instanceof UnknownAttributeValue){
        sigAttributeValue = new ReceiptRequest(sigAttributeValue.toASN1Object()); 
      }
                        
      ReceiptRequest receiptRequest = (ReceiptRequest)sigAttributeValue;
      
      // The receipt takes the identifier from the request. It must match, so the originator can
      // relate the receipt to its message.
      signedContentIdentifier = receiptRequest.getSignedContentIdentifier();
    }
    catch(CMSException ex){
      throw new ESSException("Cannot create Receipt. Error reading ReceiptRequest attribute from SignerInfo: " + ex.toString());
    }
    catch(CodingException ex){
      throw new ESSException("Cannot create Receipt. Error reading ReceiptRequest attribute from SignerInfo: " + ex.toString());
    }
    
    if (originalSignerInfo.getSignatureValue() == null){
      throw new ESSException("Cannot create Receipt. No signature value in SignerInfo!");
    }
    
    // A copy is stored, so the receipt does not share the array returned by the SignerInfo.
    this.originatorSignatureValue = (byte[])originalSignerInfo.getSignatureValue().clone();
  }
  
  /**
   * Read a DER encoded Receipt from the specified input stream.
   *
   * @param inputStream the input data.
   * @exception IOException an I/O error occurred.
   * @exception CMSParsingException if this object could not be parsed successfully.
   * @see iaik.cms.ContentInfo
   */  
  public Receipt (InputStream inputStream) 
    throws CMSParsingException, IOException {
    // This constructor does not call this(); decode sets the version from the encoding instead.
    decode(inputStream);  
  }
  
  /**
   * Parse the given ASN.1 encoded Receipt.
   * 
   * @param asn ASN.1 object
   * @exception CMSParsingException
   * @see #decode(InputStream)
   */
  public void decode(ASN1Object asn) throws CMSParsingException{
    try{
      // Components are read by position: version INTEGER, content type, content identifier,
      // signature OCTET STRING. A component of another type raises a ClassCastException, which is
      // not turned into CMSParsingException.
      this.version = ((BigInteger)asn.getComponentAt(0).getValue()).intValue();
      this.receiptContentType = (ObjectID)asn.getComponentAt(1);
      this.signedContentIdentifier = new ContentIdentifier(asn.getComponentAt(2));
      this.originatorSignatureValue = (byte[])asn.getComponentAt(3).getValue();
    }
    catch (CodingException ex){      
      throw new CMSParsingException("Error parsing ASN.1 Receipt: " + ex.toString());
    }    
  } 

  /**
   * Parse the given DER encoded Receipt.
   * 
   * @param inputStream input with the der encoded receipt
   * @exception CMSParsingException
   * @exception IOException
   * @see #decode(ASN1Object)
   */  
  public void decode(InputStream inputStream) throws CMSParsingException, IOException{
    try{
      ASN1Object asn = DerCoder.decode(inputStream);
      
      decode(asn);
    }
    catch(CodingException ex){
      throw new CMSParsingException("Error decoding Receipt: " + ex.toString());
    }
    
  }  
  
  /**
   * Compares this Receipt with the given Object.
   * 
   * @param other any object
   * @return true if the given object is equal to this Receipt.
   */  
  public boolean equals(Object other) {
 
    if (this == other){
      return true;
    }
    
    if (other instanceof Receipt){
      Receipt otherReceipt = (Receipt)other;
      
      // A null field equals only a null field. Signature bytes are compared by content, not by
      // reference.
      return (this.version == otherReceipt.version &&
              ((this.receiptContentType==null && otherReceipt.receiptContentType==null) ||
               (this.receiptContentType!=null && otherReceipt.receiptContentType!=null && 
                this.receiptContentType.equals(otherReceipt.receiptContentType))) &&
              ((this.signedContentIdentifier==null && otherReceipt.signedContentIdentifier==null) ||
                (this.signedContentIdentifier!=null && otherReceipt.signedContentIdentifier!=null && 
                 this.signedContentIdentifier.equals(otherReceipt.signedContentIdentifier))) &&
              ((this.originatorSignatureValue==null && otherReceipt.originatorSignatureValue==null) ||
               (this.originatorSignatureValue!=null && otherReceipt.originatorSignatureValue!=null && 
                CryptoUtils.equalsBlock(this.originatorSignatureValue, otherReceipt.originatorSignatureValue))));
    }
    
    return false;
  }

  /**
   * {@inheritDoc}
   */  
  public int getBlockSize() {    
    // Always -1. setBlockSize ignores its argument, so this value never changes.
    return -1;
  }

  /**
   * {@inheritDoc}
   */  
  public ObjectID getContentType() { 
    return oid;
  }
 
  /**
   * Get the DER encoded Receipt.
   * 
   * @return the DER encoded receipt
   * @exception CMSException
   */  
  public byte[] getEncoded() throws CMSException{
    return DerCoder.encode(toASN1Object());
  }
  
  /**
   * Get the originator signature value. This is the SignatureValue
   * from the original SignerInfo, which the orginator receives a 
   * receipt for. 
   *
   * @return the octets of the signature value
   */  
  public byte[] getOriginatorSignatureValue() {
    return this.originatorSignatureValue;
  }
 
  /**
   * Get the original content type.
   * 
   * @return the object identifier of the original content type
   */  
  public ObjectID getReceiptContentType() {
    return receiptContentType;
  }
  
  /**
   * {@inheritDoc}
   */
  public SecurityProvider getSecurityProvider() {
    return null;
  }
      
  /**
   * Get the SignedContentIdentifier, which is a copy of the content identifier
   * contained in the ReceiptRequest attribute of the original SignerInfo.
   * 
   * @return the content identifier of the signed content
   * @see iaik.smime.ess.ReceiptRequest
   */
  public ContentIdentifier getSignedContentIdentifier() {
    return this.signedContentIdentifier;
  }
  
  /**
   * Get the version.
   * 
   * @return the version 
   */  
  public int getVersion() {
    return this.version;
  }
  
  /**
   * Computes a hash code for this Receipt.
   * This method is provided to ensure that equal Receipt object will have the same
   * hash code.
   * 
   * @return an hash code value for this object.
   */ 
  public int hashCode() {
    // Only the content identifier is hashed. This is consistent with equals, because equal
    // receipts have equal identifiers.
    return signedContentIdentifier.hashCode();
  }

  
  /**
   * {@inheritDoc}
   */  
  public void setBlockSize(int blockSize){
    //ignore
  }
  
  /**
   * {@inheritDoc}
   */ 
  public void setSecurityProvider(SecurityProvider securityProvider){
    //ignore
  }

  
  /**
   * {@inheritDoc}
   * 
   */  
  public ASN1Object toASN1Object() {
    // The component order must match the positions read in decode(ASN1Object), or a written
    // receipt cannot be read back.
    ConstructedType receipt = new SEQUENCE();  
    receipt.addComponent(new INTEGER(this.version));  
    receipt.addComponent(receiptContentType);
    receipt.addComponent(signedContentIdentifier.toASN1Object());
    receipt.addComponent(new OCTET_STRING(originatorSignatureValue));
    
    return receipt;
  }
  
  
  /**
   * {@inheritDoc}
   */
  public String toString(){

    StringBuffer sb = new StringBuffer();
    
    sb.append("version: ").append(version).append("\n");
    sb.append("contentType: ").append(receiptContentType.getName()).append("\n");
    sb.append("signedContentIdentifier: ").append(signedContentIdentifier).append("\n");
    sb.append("originatorSignatureValue: ").append(Util.toString(originatorSignatureValue));
    
    return sb.toString();
  }
  
  
  /**
   * {@inheritDoc}
   */  
  public String toString(boolean verbose){
    // The verbose flag has no effect here; both forms give the same text.
    return toString();
  }

  
  /**
   * {@inheritDoc}
   */  
  public void writeTo(OutputStream o) throws IOException {
    DerCoder.encodeTo(toASN1Object(), o);
  }


}
