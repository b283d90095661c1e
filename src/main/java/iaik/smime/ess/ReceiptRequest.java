package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.smime.ess.utils.ESSUtil;
import iaik.utils.CryptoUtils;

/**
 * Represents an ESS receipt request.
 */
public class ReceiptRequest extends ESSAttributeValue {
  
  private static boolean debug = DebugCMS.getDebugMode() && ReceiptRequest.debug;

  /**
   * {@link iaik.asn1.ObjectID} for the ReceiptRequest Attribute.
   */
  public static final ObjectID oid = ObjectID.receiptRequest;

  private ContentIdentifier signedContentIdentifier;
  private ReceiptsFrom receiptsFrom;
  /** 
   * List of entities that should receive the receipt. 
   */
  private GeneralNames[] receiptsTo;
 
  /**
   * The max. number of GeneralNames in receiptsTo (value: 16).
   */
  public static final int UP_RECEIPTS_TO = 16;
  
  /**
   * Creates an empty ReceiptRequest.
   */
  public ReceiptRequest(){
    
  }
  
  /**
   * Parses a DER encoded ReceiptRequest.
   * 
   * @param asnObject the DER encoded ASN.1 object
   * @throws CodingException if decoding fails
   */
  public ReceiptRequest(ASN1Object asnObject) throws CodingException{
    this();
    // decode performs all checks, so a decoded request meets the same limits as one built from
    // arguments.
    decode(asnObject);
  }
  
  /**
   * Creates a ReceiptRequest from the given arguments.
   * 
   * @param signedContentIdentifier the content identifier contained in the AuthenticatedAttributes
   * of the signed receipt
   * @param receiptsFrom an enumerated type data value indicating the policy to be used by the
   * receipt originator when issuing receipts.
   * @param receiptsTo the list of entities to which the signed receipt is to be forwarded
   * @throws IllegalArgumentException if signedContentIdentifier, or receiptsFrom is null
   * or receiptsTo is null, empty or has more entries than UP_RECEIPTS_TO
   * @see #ReceiptRequest(ContentIdentifier, ReceiptsFrom, String[])
   */  
  public ReceiptRequest(ContentIdentifier signedContentIdentifier, ReceiptsFrom receiptsFrom,
                        GeneralNames[] receiptsTo){
    this();
    
    if (signedContentIdentifier==null){
      throw new IllegalArgumentException("Cannot create ReceiptRequest. Missing signed content identifier!");
    }
    
    if (receiptsFrom == null){
      throw new IllegalArgumentException("Cannot create ReceiptRequest. Missing reciptsFrom!");
    }
    
    // receiptsTo must have 1 to UP_RECEIPTS_TO (16) entries; 0 or 17 entries throw.
    if (receiptsTo == null || receiptsTo.length==0){
      throw new IllegalArgumentException("Cannot create ReceiptRequest. Empty reciptsTo list!");
    }
    
    if (receiptsTo.length > UP_RECEIPTS_TO){
      throw new IllegalArgumentException("Cannot create ReceiptRequest. Too many entries in reciptsTo list!");      
    }
    
    this.signedContentIdentifier = signedContentIdentifier;
    this.receiptsFrom = receiptsFrom;
    // The caller's array is stored as is; later changes to it change this request.
    this.receiptsTo = receiptsTo;
  }
  
  /**
   * Creates a ReceiptRequest from the given arguments. For each given entity email address in 
   * receiptsTo a separate GeneralNames entry is created.
   * 
   * @param signedContentIdentifier the content identifier contained in the AuthenticatedAttributes
   * of the signed receipt
   * @param receiptsFrom an enumerated type data value indicating the policy to be used by the
   * receipt originator when issuing receipts.
   * @param receiptsTo the list of entities to which the signed receipt is to be forwarded
   * @throws IllegalArgumentException if signedContentIdentifier, or receiptsFrom is null
   * or receiptsTo is null, empty, has more entries than UP_RECEIPTS_TO or contains an
   * entry without "@"
   * @see #ReceiptRequest(ContentIdentifier, ReceiptsFrom, GeneralNames[])
   */  
  public ReceiptRequest(ContentIdentifier signedContentIdentifier, ReceiptsFrom receiptsFrom,
                        String[] receiptsTo){
    this();
    
    if (signedContentIdentifier==null){
      throw new IllegalArgumentException("Cannot create ReceiptRequest. Missing signed content identifier!");
    }
    
    if (receiptsFrom == null){
      throw new IllegalArgumentException("Cannot create ReceiptRequest. Missing reciptsFrom!");
    }
    
    if (receiptsTo == null || receiptsTo.length==0){
      throw new IllegalArgumentException("Cannot create ReceiptRequest. Empty reciptsTo list!");
    }
    
    if (receiptsTo.length > UP_RECEIPTS_TO){
      throw new IllegalArgumentException("Cannot create ReceiptRequest. Too many entries in reciptsTo list!");      
    }
    
    this.signedContentIdentifier = signedContentIdentifier;
    this.receiptsFrom = receiptsFrom;

    // One GeneralNames with a single rfc822Name is created per address, so three addresses give
    // three entries.
    this.receiptsTo = new GeneralNames[receiptsTo.length];
    for (int i=0; i<receiptsTo.length; i++){
      // Only the presence of "@" is checked. A null entry raises a NullPointerException here.
      if (receiptsTo[i].indexOf("@") == -1){
        throw new IllegalArgumentException("Invalid rfc822 email address: " + receiptsTo[i]);
      }
      
      GeneralNames generalName;
      generalName = new GeneralNames(new GeneralName(GeneralName.rfc822Name, ESSUtil.parseAddress(receiptsTo[i])));
      
      this.receiptsTo[i] = generalName;
    }
  }
  
  /**
   * Load the named class.
   * 
   * @param name Name of the class.
   * @return The class specified by the given name.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException ex) {
      // A missing class becomes NoClassDefFoundError, an unchecked Error, so callers need no catch
      // clause.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
  
  /**
   * This static code register this class as an attribute object for
   * the above OID.
   */
  static {
    ObjectID objectId = ObjectID.receiptRequest;

    Class clazz;
    // Static initialisers run in textual order. receiptRequestClass is declared below without an
    // initialiser, so it keeps the value set here; adding "= null" there would reset it after this
    // block.
    if (ReceiptRequest.receiptRequestClass == null) {
      ReceiptRequest.receiptRequestClass = clazz = loadClass("iaik.smime.ess.ReceiptRequest");
    }
    else {
      clazz = ReceiptRequest.receiptRequestClass;
    }
    // This ties the receiptRequest OID to this class in Attribute.
    Attribute.register(objectId, clazz);
  }
  static Class generalNamesClass;
  // field for storing the Class object for reflection
  static Class receiptRequestClass;
  
  /**
   * Parse the given ASN.1 encoded ReceiptRequest.
   * 
   * @param asnObject the DER encoded ASN.1 object
   * @throws CodingException if decoding fails
   */
  public void decode(ASN1Object asnObject) throws CodingException{
 
    ASN asnType = asnObject.getAsnType();
    // Only a SEQUENCE with exactly three components is accepted.
    if (!asnType.equals(ASN.SEQUENCE)){
      throw new CodingException("Invalid ReceiptRequest encoding: " + 
                                asnType + ". Expected SEQUENCE!");
    } 
    
    if (asnObject.countComponents() != 3){
      throw new CodingException("Invalid ReceiptRequest encoding. Invalid number of components: " + 
                                asnObject.countComponents());
    }
    
    this.signedContentIdentifier = new ContentIdentifier(asnObject.getComponentAt(0));
    if (this.signedContentIdentifier == null){
      throw new CodingException("Missing signed content identifier!");
    }
    
    this.receiptsFrom = new ReceiptsFrom(asnObject.getComponentAt(1));
    if (this.receiptsFrom == null){
      throw new CodingException("Missing receiptsFrom!");
    }

    ASN1Object generalNames = asnObject.getComponentAt(2);
    
    Class clazz;
    // The GeneralNames class is loaded by name on first decode and cached for later calls.
    if (generalNamesClass == null) {
      generalNamesClass = clazz = loadClass("iaik.asn1.structures.GeneralNames");
    }
    else {
      clazz = generalNamesClass;
    }
    this.receiptsTo = (GeneralNames[])ASN.parseSequenceOf(generalNames, clazz);
    
    // These are the same 1 to 16 bounds as in the constructors, so any decoded request can be
    // encoded again by toASN1Object.
    if (this.receiptsTo == null || this.receiptsTo.length==0){
      throw new CodingException("Empty reciptsTo list!");
    }
    
    if (this.receiptsTo.length > UP_RECEIPTS_TO){
      throw new CodingException("Too many entries in reciptsTo list!");      
    }
      
  }
  
  /**
   * Computes a hash code for this ReceiptRequest.
   * This method is provided to ensure that equal ReceiptRequest object will have the same
   * hash code.
   * 
   * @return an hash code value for this object.
   */  
  public int hashCode() {
    // Only the identifier is hashed. Equal requests have matching encodings and hence equal
    // identifiers.
    return this.signedContentIdentifier.hashCode();
  }

  
  /**
   * Compares this ReceiptRequest with the given Object.
   * 
   * @param other any object
   * @return true if the given object is equal to this ReceiptRequest.
   */
  public boolean equals(Object other) {
    
    if (this == other){
      return true;
    }
    
    if (other instanceof ReceiptRequest){
      ReceiptRequest otherRequest = (ReceiptRequest)other;
      
      try{
        // Equality compares the complete DER encodings. A request that cannot be encoded, such as
        // one from the no-argument constructor, equals only itself.
        return CryptoUtils.equalsBlock(DerCoder.encode(this.toASN1Object()), DerCoder.encode(otherRequest.toASN1Object()));
      } catch (CodingException ex){
        //ignore
      }
    }
    
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public ObjectID getAttributeType() {    
    return oid;
  }

  /**
   * Get the receiptsFrom.
   * @return Returns the receiptsFrom.
   */
  public ReceiptsFrom getReceiptsFrom() {
    return this.receiptsFrom;
  }

  /**
   * @return Returns the receiptsTo.
   */
  public GeneralNames[] getReceiptsTo() {
    return this.receiptsTo;
  }

  /**
   * Helper method to get for each GeneralNames entry the rfc822 address.
   * 
   * @return the rfc822 addresses of the receiptsTo entries 
   */  
  public String[] getReceiptsToAddresses() {
    return ESSUtil.getMailAddresses(this.receiptsTo);
  }
  
  /**
   * @return Returns the signedContentIdentifier.
   */
  public ContentIdentifier getSignedContentIdentifier() {
    return this.signedContentIdentifier;
  }

  /**
   * Creates an ASN.1 object for encoding.
   * 
   * <pre>
   *    ReceiptRequest ::= SEQUENCE {
   *       signedContentIdentifier ContentIdentifier,  
   *       receiptsFrom  ReceiptsFrom, 
   *       receiptsTo    ReceiptsTo }
   *           
   *    ReceiptsFrom ::= CHOICE {
   *       receiptList   [0] IMPLICIT SEQUENCE OF GeneralNames,
   *       allOrFirstTier [1] IMPLICIT INTEGER  { 
   *                    -- allReceipts  (0),
   *                    -- firstTierRecipients  (1) }
   *          ( 0 .. 1 )
   *    }    
   * </pre>
   * 
   * @return the DER encodeable ASN.1 object of the ReceiptRequest.
   * @throws CodingException if the encoding fails
   */
  public ASN1Object toASN1Object() throws CodingException{
    // The constructor limits are checked again because the no-argument constructor leaves every
    // field null.
    if (this.signedContentIdentifier == null){
      throw new CodingException("Missing signed content identifier!");
    }
    
    if (this.receiptsFrom == null){
      throw new CodingException("Missing receiptsFrom!");
    }
    
    if (this.receiptsTo == null || this.receiptsTo.length==0){
      throw new CodingException("Empty reciptsTo list!");
    }
    
    if (this.receiptsTo.length > UP_RECEIPTS_TO){
      throw new CodingException("Too many entries in reciptsTo list!");      
    }
    
    ConstructedType receiptRequest = new SEQUENCE();  
    receiptRequest.addComponent(this.signedContentIdentifier.toASN1Object());
    receiptRequest.addComponent(this.receiptsFrom.toASN1Object());
    // The order must match the positions 0, 1 and 2 read in decode.
    receiptRequest.addComponent(ASN.createSequenceOf(this.receiptsTo));
    
    return receiptRequest;
  }
    
  /**
   * String representation of the ReceiptRequest in short format.
   * 
   * @return the short string
   */    
  public String toString(){
    return toString(false);
  }
  
  /**
   * String representation of the ReceiptRequest.
   * 
   * @param verbose whether to print in verbose mode
   * @return the string
   */    
  public String toString(boolean verbose){
    StringBuffer sb = new StringBuffer();
          
    sb.append("signedContentIdentifier: ").append(this.signedContentIdentifier).append("\n");
    sb.append(this.receiptsFrom.toString(verbose)).append("\n");
    if (this.receiptsTo != null && this.receiptsTo.length>0){
      int numToEntitites = this.receiptsTo.length;
      // For example, 1 entry gives "1 user" and 3 give "3 users". The entries are listed, numbered
      // from 1, only in verbose mode.
      sb.append("Receipts should be sent to ").append(numToEntitites).append(numToEntitites==1 ? " user" : " users");
      if (verbose){
        sb.append(":");
        for (int i=0; i<numToEntitites; i++){
          sb.append("\nUser No ").append(i+1).append(": ").append(this.receiptsTo[i]);
        }
      }
    }
    else{
      sb.append("Empty receiptsTo list");
    }
    
    return sb.toString();
  }
}
