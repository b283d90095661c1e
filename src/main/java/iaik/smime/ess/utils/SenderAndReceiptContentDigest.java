package iaik.smime.ess.utils;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.cms.Utils;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.MsgSigDigest;
import iaik.smime.ess.Receipt;
import iaik.smime.ess.ReceiptContent;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Utility class for reaching the digest values needed to create and validate
 * a Signed Receipt.
 */
public class SenderAndReceiptContentDigest {

  /**
   * Debug flag.
   */
  private static boolean debug = DebugCMS.getDebugMode() && SenderAndReceiptContentDigest.debug;

  /**
   * We store a few digest values temporarily between the creation and later
   * verification of a Signes Receipt.
   * The Receipt object is used as a key to find the matching entry for that
   * very same Receipt.
   */
  protected static Hashtable digestStore_ = new Hashtable(10);

  /**
   * The Receipt object for the signed Receipt.
   */
  protected Receipt receipt_;

  /**
   * The digest value of the sender's signed attributes.
   * Compared with the MsgSigDigest attribute value.
   */
  protected byte[] senderMessageDigest_;

  /**
   * The digest value of the Receipt object sent along with the signed Receipt.
   * Compared with the MessageDigest attribute value.
   */
  protected byte[] receiptContentDigest_;


  /**
   * Constructor takes a ASN.1 object to decode.
   *
   * @param objectToDecode The ASN.1 objct to be decoded
   * @exception CodingException If decoding fails.
   */
  public SenderAndReceiptContentDigest(final ASN1Object objectToDecode) throws CodingException {
    // The object must be a SEQUENCE of Receipt, sender digest and receipt content digest, in the
    // order decode(ASN1Object) reads them.
    decode(objectToDecode);
  } // SenderAndReceiptContentDigest


  /**
   * Constructs a <code>SenderAndReceiptContentDigest</code> from the
   * specified sender's <code>SignerInfo</code>.
   *
   * @param senderInfo The <code>SignerInfo</code> of the message the
   *                   signed Receipt is requested for.
   * @exception ESSException If we fail to create a new
   *                         <code>SenderAndReceiptContentDigest</code>.
   */
  public SenderAndReceiptContentDigest(final SignerInfo senderInfo) throws ESSException {
    // A null provider makes the main constructor fall back to the default SecurityProvider, and
    // the signed attributes are encoded with the BER flag set to true.
    this(senderInfo, null, true);
  } // SenderAndReceiptContentDigest


  /**
   * Constructs a <code>SenderAndReceiptContentDigest</code> from the
   * specified sender's <code>SignerInfo</code>.
   *
   * @param senderInfo The <code>SignerInfo</code> of the message the
   *                   signed Receipt is requested for.
   * @param provider The security provider to be used when calculating
   *                  digest values.
   * @param encodeWithBER The flag passed to <code>ASN.createSetOf</code>
   *                      when building the SET OF the sender's signed
   *                      attributes.
   * @exception ESSException If we fail to create a new
   *                         <code>SenderAndReceiptContentDigest</code>.
   */
  public SenderAndReceiptContentDigest(final SignerInfo senderInfo,
                                       SecurityProvider provider,
                                       boolean encodeWithBER)
                                                              throws ESSException {
    // A null provider is allowed and means the default SecurityProvider.
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    } // if

    // The Receipt built from the sender's SignerInfo becomes the key under which this object is
    // later stored and looked up.
    receipt_ = new Receipt(senderInfo);

    Attribute[] signedAttributes = senderInfo.getSignedAttributes();
    // The sender message digest is computed over the signed attributes, so without them there is
    // nothing to hash and construction fails.
    if (signedAttributes == null) {
      throw new ESSException("Cannot calculate message signature "
                             +  "digest value. "
                             + "Missing signed attributes in originator SignerInfo!");
    } // if
    try {
      // The signed attributes are encoded as a SET OF, and that encoding is what gets hashed. A
      // receipt signer computing its MsgSigDigest over a different encoding of the same attributes
      // would produce a mismatch in validateSignerInfo.
      byte[] attributesEncoded = DerCoder.encode(ASN.createSetOf(signedAttributes,
                                                                 encodeWithBER));
      // Both digests use the digest algorithm of the sender's SignerInfo.
      senderMessageDigest_ = provider.getHash(senderInfo.getDigestAlgorithm(),
                                              attributesEncoded);
    }
    catch (CodingException ce) {
      throw new ESSException("Cannot calculate sender message signarture digest value; "
                             + "error encoding attributes "
                             + ce.toString());
    }
    catch (NoSuchAlgorithmException nsae) {
      throw new ESSException("Cannot calculate sender message signarture digest value; "
                             + "hash algorithm not available: "
                             + nsae.toString());
    }

    try {
      // This digest covers the DER encoding of the Receipt. validateSignerInfo compares it with
      // the MessageDigest attribute of the receipt's SignerInfo.
      receiptContentDigest_ = provider.getHash(senderInfo.getDigestAlgorithm(),
                                               DerCoder.encode(receipt_.toASN1Object()));
    }
    catch (NoSuchAlgorithmException nsae) {
      throw new ESSException("Cannot calculate receipt content digest value: "
                             + nsae.toString());
    }
  } // SenderAndReceiptContentDigest


  /**
   * Constructor that takes a <code>Receipt</code> object and the
   * two digest values representing this Receipt request.
   *
   * @param receipt The <code>Receipt</code> object requested in
   *                the message related to this Receipt.
   * @param senderMessageDigest The digest value of the sender's
   *                            signed attributes. Compared with the
   *                            MsgSigDigest attribute value in the
   *                            SignerInfo for this Signed Receipt message.
   * @param receiptContentDigest The digest value of the 'Receipt'
   *                             object requested in the sender's
   *                             message. Compared with the MessageDigest
   *                             attribute value in the SignerInfo
   *                             for this Signed Receipt message.
   */
  public SenderAndReceiptContentDigest(final Receipt receipt,
                                      final byte[] senderMessageDigest,
                                      final byte[] receiptContentDigest) {
    // All three values are required. The arrays are kept as given, so later changes to them by the
    // caller show up in this object.
    if (receipt == null) {
      throw new IllegalArgumentException("Cannot create SenderAndReceiptContentDigest. "
                                    +  "Missing receipt!");
    } // if
    if (senderMessageDigest == null) {
      throw new IllegalArgumentException("Cannot create SenderAndReceiptContentDigest. "
                                       + "Missing sender message digest!");
    } // if
    if (receiptContentDigest == null) {
      throw new IllegalArgumentException("Cannot create SenderAndReceiptContentDigest. "
                                       + "Missing receipt content digest!");
    } // if

    receipt_             = receipt;
    senderMessageDigest_ = senderMessageDigest;
    receiptContentDigest_ = receiptContentDigest;
  } // SenderAndReceiptContentDigest


  /**
   * Constructor that takes an InputStream to read the encoded ASN.1
   * representation from.
   *
   * @param inputStream The <code>InputStream</code> we use to decode
   * this object.
   * @exception IOException If the stream cannot be read.
   */
  public SenderAndReceiptContentDigest(final InputStream inputStream) throws IOException {
    // The stream must hold one encoded entry, as written by writeTo. It is not the whole store
    // written by writeDigestStore.
    decode(inputStream);
  } // SenderAndReceiptContentDigest


  /**
   * Compares the MsgSigDigest attribute value and the MessageDigest
   * attribute value of the Signed Receipt with the corrseponding
   * values of this object.
   *
   * @param receipt The <code>SignerInfo</code> of the Signed Receipt
   *                message.
   * @exception ESSException Thrown in case ov an error occures.
   */
  private void validateSignerInfo(final SignerInfo receipt)
                                                 throws ESSException, CMSException {
    // MsgSigDigest attribute -- sender digest value
    MsgSigDigest msgSigDigest = (MsgSigDigest)receipt.getSignedAttributeValue(MsgSigDigest.oid);
    if (msgSigDigest == null) {
      throw new ESSException("Validation Error: No MsgSigDigest attribute in Receipt SignerInfo!");
    } // if
    // MsgSigDigest is checked before MessageDigest, so a mismatch here is reported even if the
    // MessageDigest attribute would also fail.
    if (!CryptoUtils.equalsBlock(senderMessageDigest_, msgSigDigest.getDigest())) {
      throw new ESSException("Validation Error: "
                             + "MsgSigDigest value does not match to sender signature digest value!");
    } // if

    // MessageDigest attribute -- receipt content digest value
    CMSMessageDigest cmsMessageDigest
      = (CMSMessageDigest) receipt.getSignedAttributeValue(CMSMessageDigest.oid);
    if (cmsMessageDigest == null) {
      throw new ESSException("Validation Error: No MessageDigest attribute in Receipt SignerInfo!");
    } // if
    if (!CryptoUtils.equalsBlock(receiptContentDigest_, cmsMessageDigest.getDigest())) {
      throw new ESSException("Validation Error: "
                             + "MessageDigest attribute value does not match to receipt content digest value!");
    } // if
  } // validateSignerInfo


  /**
   * Compares the attribute values of the first SignerInfo of the
   * ReceiptContent object with the corrseponding values of this object.
   *
   * @param receiptContent The <code>ReceiptContent</code> object.
   * @exception ESSException Thrown in case ov an error occures.
   */
  private void checkReceiptContent(final ReceiptContent receiptContent)
                                                 throws ESSException, CMSException {
    SignerInfo[] signerInfos = receiptContent.getSignerInfos();
    // Only the first SignerInfo of the ReceiptContent is compared. Any further SignerInfos are not
    // examined.
    validateSignerInfo(signerInfos[0]);
  } // checkReceiptContent


  /**
   * Clears all digest stored for Signed Receipt messages.
   */
  public static void clearDigestStore() {
    digestStore_.clear();
  } // clearDigestStore


  /**
   * Returns an <code>Enumeration</code> object containing all
   * <code>SenderAndReceiptContentDigest</code> objects stored
   * for validating incoming Signed Receipts.
   *
   * @returns An <code>Enumeration</code> object containing all
   *          stored <code>SenderAndReceiptContentDigest</code> objects.
   */
  public static Enumeration getAllEntries() {
    return digestStore_.elements();
  } // getAllEntries


  /**
   * Gets the stored digest values for the specified
   * <code>Receipt</code>.
   * Returns <code>null</code>, if there are no digest values stored
   * for validating that specified <code>Receipt</code>.
   *
   * @param receipt The <code>Receipt</code>.
   * @returns The stored digest values for the specified <code>Receipt</code>.
   */
  public static SenderAndReceiptContentDigest getEntry(final Receipt receipt) {
    return (SenderAndReceiptContentDigest)digestStore_.get(receipt);
  } // getEntry


  /**
   * Initializes the store for Signed Receipt digest values
   * from a given stream.
   *
   * @param istream The input stream to read the Signed Receipt
   *                digest values from.
   * @exception IOException In case of an IO- or decoding error.
   */
  public static void initDigestStore(final InputStream istream) throws IOException {
    // Loading replaces the whole store. If decoding fails partway, the store keeps only the
    // entries read before the failure.
    digestStore_.clear();
    DerInputStream derInputStream
                          = (istream instanceof DerInputStream)
                               ?(DerInputStream)istream
                               :new DerInputStream(istream);
    // The stream must start with the outer SEQUENCE written by writeDigestStore, holding one
    // encoded entry after another.
    DerInputStream seqStream = derInputStream.readSequence();

    while(seqStream.nextTag() > -1) {
      // An entry whose Receipt equals one already read replaces it, because storeEntry uses
      // Hashtable.put.
      storeEntry(new SenderAndReceiptContentDigest(seqStream));
    } // while
    // with provider versions 3.16 and later read the end-of-contents octets
    if (Utils.getIaikProviderVersion() >= 3.16) {
      // This consumes the two zero octets that writeDigestStore writes to close the
      // indefinite-length SEQUENCE.
      seqStream.readEOC();
    } // if
  } // initDigestStore


  /**
   * Removes the stored digest values for the specified
   * <code>Receipt</code>.
   * Returns <code>null</code>, if there are no digest values stored
   * for validating that specified <code>Receipt</code>.
   *
   * @param receipt The <code>Receipt</code>.
   * @returns The stored digest values for the specified <code>Receipt</code>.
   */
  public static SenderAndReceiptContentDigest removeEntry(final Receipt receipt) {
    return (SenderAndReceiptContentDigest)digestStore_.remove(receipt);
  } // removeEntry
  

  /**
   * Removes the stored digest values for the specified
   * <code>SenderAndReceiptContentDigest</code>.
   *
   * @param samd The <code>SenderAndReceiptContentDigest</code>
   *             to remove.
   * @returns The removed <code>SenderAndReceiptContentDigest</code>.
   */
  public static SenderAndReceiptContentDigest removeEntry(final SenderAndReceiptContentDigest samd) {
    // The given object need not be the stored instance. Whatever entry is stored under an equal
    // Receipt is removed.
    return removeEntry(samd.getReceipt());
  } // removeEntry


  /**
   * Stores the digest values, using their <code>Receipt</code>
   * as the key.
   *
   * @param samd The <code>SenderAndReceiptContentDigest</code>
   *             to store.
   * @returns The entry previously stored for the same <code>Receipt</code>,
   *          or <code>null</code> if there was none.
   */
  public static SenderAndReceiptContentDigest storeEntry(final SenderAndReceiptContentDigest samd) {
    // Lookup depends on the Receipt's equals and hashCode. Storing a second entry for an equal
    // Receipt replaces the first one and returns it.
    return (SenderAndReceiptContentDigest)digestStore_.put(samd.getReceipt(), samd);
  } // storeEntry


  /**
   * Check, if the incoming ReceiptContent object matches some ReceiptContent
   * object previously created with one of our SignedReceiptRequest objects.
   *
   * @param receiptContent The <code>ReceiptContent</code> object to validate.
   * @return The matching <code>SenderAndReceiptContentDigest</code> object on success.
   * @exception ESSException Thrown in case of failure.
   * @exception CMSException Thrown in case of fatal errors.
   */
  public static SenderAndReceiptContentDigest validateReceiptContent(
                                                               final ReceiptContent receiptContent)
                                                               throws ESSException, CMSException {
    // The entry is found through the Receipt carried in the ReceiptContent. It stays in the store
    // after successful validation, so callers must call removeEntry if they want it gone.
    SenderAndReceiptContentDigest requestInfo
                                           = getEntry(receiptContent.getReceipt());
    if (requestInfo == null) {
      throw new ESSException("Cannot validate ReceiptContent: "
                             + "No digest values kept for this Signed Receipt!");
    } // if
    // No separate Receipt comparison is needed here, because the entry was found using this
    // Receipt as the key. validate() does that comparison explicitly instead.
    requestInfo.checkReceiptContent(receiptContent);

    return requestInfo;
  } // validateReceiptContent


  /**
   * Writes the stored information into a stream. This can for example
   * be used, in order to write the information into a file, in order
   * to make a later validation possible.
   *
   * @param ostream The output stream the data are written to.
   */
  public static void writeDigestStore(final OutputStream ostream) throws IOException {
    // SEQUENCE tag with indefinite length
    ostream.write('0');
    // 0x80 as the length octet means indefinite length. The SEQUENCE must therefore be closed by
    // the two zero octets written at the end.
    ostream.write((byte)0x80);

    // An empty store is written as just the four bytes 0x30 0x80 0x00 0x00, and initDigestStore
    // reads that back as an empty store.
    if (!digestStore_.isEmpty()) {
      Enumeration allDigestStores = getAllEntries();
      while (allDigestStores.hasMoreElements()) {
        SenderAndReceiptContentDigest digestInfo
                                           = (SenderAndReceiptContentDigest)allDigestStores.nextElement();
        // Each entry is DER-encoded on its own with a definite length, inside the
        // indefinite-length outer SEQUENCE.
        ostream.write(DerCoder.encode(digestInfo.toASN1Object()));
      } // while
    } // if

    // end-of-contents octets
    ostream.write(0);
    ostream.write(0);
  } // writeDigestStore

  ////////////////////////////////////////////////////////////////////////
  //                      Public Instance Methods                       //
  ////////////////////////////////////////////////////////////////////////

  /**
   * Decode this object from an ASN.1  object.
   *
   * @param objectToDecode The ASN.1 objct to be decoded
   * @exception CodingException If decoding fails.
   */
  public void decode(final ASN1Object objectToDecode)
                                                    throws CodingException {
    try {
      // The component order Receipt, sender digest, receipt content digest must match the order
      // used in toASN1Object.
      receipt_             = new Receipt(objectToDecode.getComponentAt(0));
      senderMessageDigest_ = (byte[])objectToDecode.getComponentAt(1).getValue();
      receiptContentDigest_ = (byte[])objectToDecode.getComponentAt(2).getValue();
    } // try
    catch (CMSParsingException pe) {
      // Receipt parsing errors are rethrown as CodingException, and the stream variant further
      // wraps them as IOException.
      throw new CodingException(pe.toString());
    } // catch
  } // decode


  /**
   * Decode this object from an InputStream.
   *
   * @param inputStream The input stream used for decoding.
   * @exception IOException If decoding fails.
   */
  public void decode(final InputStream inputStream) throws IOException {
    try {
      ASN1Object encodedObject = DerCoder.decode(inputStream);
      decode(encodedObject);
    } // try
    catch (CodingException ce) {
      // Any decoding failure on the stream surfaces to the caller as IOException.
      throw new IOException("Error decoding SenderAndReceiptContentDigest: "
                            + ce.toString());
    } // catch
  } // decode


  /**
   * Gets the <code>Receipt</code> object identifying the Signed Receipt.
   *
   * @returns The <code>Receipt</code> object requested in the
   *          sender's message this Receipt is requested for.
   */
  public Receipt getReceipt() {
    return receipt_;
  } // getReceipt
                   

  /**
   * Gets the digest value of the <code>Receipt</code> object sent
   * along with the signed Receipt.
   *
   * @returns The digest value of the <code>Receipt</code> object
   *          requested in the sender's message.
   */
  public byte[] getReceiptContentDigest() {
    // The internal array is returned directly, not a copy.
    return receiptContentDigest_;
  } // getReceiptContentDigest
                   

  /**
   * Gets the digest value of the sender's signed attributes.
   *
   * @returns The digest value of the sender's signed attributes
   *          of the message this Receipt is requested for.
   */
  public byte[] getSenderMessageDigest() {
    // The internal array is returned directly, not a copy.
    return senderMessageDigest_;
  } // getSenderMessageDigest


  /**
   * Return the ASN.1 representation of the structure
   *
   * @return The ASN.1 representation of the structure.
   */
  public ASN1Object toASN1Object() {
    ConstructedType sequence = new SEQUENCE();
    // The component order defines the stored format, which decode(ASN1Object) reads back by index
    // 0, 1 and 2.
    sequence.addComponent(receipt_.toASN1Object());
    sequence.addComponent(new OCTET_STRING(senderMessageDigest_));
    sequence.addComponent(new OCTET_STRING(receiptContentDigest_));
    return sequence;
  } // toASN1Object


  /**
   * The toString() method.
   *
   * @return a String representation of this object.
   */
  public String toString() {
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append("Receipt: " + receipt_ + "\n");
    stringBuffer.append("senderMessageDigest: "
                        + Util.toString(senderMessageDigest_) + "\n");
    stringBuffer.append("receiptContentDigest: "
                        + Util.toString(receiptContentDigest_));
    return stringBuffer.toString();
  } // toString


  /**
   * Compares the <code>Receipt</code> and the sender signarture digest value
   * and the contents of the ReceiptContent object
   * with the corrseponding values of this object.
   *
   * @param receiptContent The <code>ReceiptContent</code> object.
   * @exception ESSException Thrown in case ov an error occures.
   */
  public void validate(final ReceiptContent receiptContent)
                                                 throws ESSException, CMSException {
    // The Receipt must be checked here because this entry was not looked up by the
    // ReceiptContent's Receipt, unlike in validateReceiptContent.
    if (!receipt_.equals(receiptContent.getReceipt())) {
      throw new ESSException("Validation error: Receipts do not match!");
    } // if

    checkReceiptContent(receiptContent);
  } // validate
 

  /**
   * Writes this object as a DER-encoded ASN.1 sequence into the
   * specified <code>OutputStream</code>.
   *
   * @param outputStream The <code>OutputStream</code> for the encoded
   *                     object.
   * @exception IOException If writing fails.
   * @exception CMSException If something goes wrong in other cases.
   */
  public void writeTo(final OutputStream outputStream) throws IOException, CMSException {
    // This writes a single entry without the outer SEQUENCE, so its output cannot be read by
    // initDigestStore.
    DerCoder.encodeTo(this.toASN1Object(), outputStream);
  } // writeTo

} // SenderAndReceiptContentDigest
