package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * The RecipientInfo CHOICE, as defined in RFC3852 section 6.2.
 * <p>
 * The Cryptographic Message Syntax defines how to exchange data in a secure and flexible way. This
 * class implements the RecipientInfo CHOICE.
 * <p>
 * Version numbers and allowed CMSVersion values:
 * 
 * <pre>
 * 
 *  KeyTransRecipientInfo ::= SEQUENCE {
 *    version CMSVersion,  -- always set to 0 or 2
 *    ...
 *  KeyAgreeRecipientInfo ::= SEQUENCE {
 *    version CMSVersion,  -- always set to 3
 *    ...
 *  KEKRecipientInfo ::= SEQUENCE {
 *    version CMSVersion,  -- always set to 4
 *    ...
 *  PasswordRecipientInfo ::= SEQUENCE {
 *    version CMSVersion,   -- Always set to 0
 *    ...
 *  CMSVersion ::= INTEGER { v0(0), v1(1), v2(2), v3(3), v4(4), v5(5) }
 * 
 * </pre>
 * 
 * Mapping of types: <br>
 * KEY_TRANSPORT_RECIPIENT_INFO = KeyTransRecipientInfo = 0 (or 2) <br>
 * KEY_AGREE_RECIPIENT_INFO = KeyAgreeRecipientInfo = 3 <br>
 * KEK_RECIPIENT_INFO = KEKRecipientInfo = 4 <br>
 * PASSWORD_RECIPIENT_INFO = PasswordRecipientInfo = 0 <br>
 * OTHER_RECIPIENT_INFO = -1 <br>
 * No control about the allowed version is done here, this has to be done by the caller.
 * <p>
 * This class is used to parse and encode arbitrary RecipientInfos, i.e., the concrete RecipientInfo
 * is determined from the input data.
 */
public abstract class RecipientInfo
    implements ASN1Type
{

  /**
   * Subclasses set version_ and keyEncryptionAlgorithm_ themselves; this constructor leaves them
   * at their defaults, 0 and null.
   */
  protected RecipientInfo()
  {
  }

  /**
   * Parse the given ASN.1 structure as a RecipientInfo.
   * 
   * @param asn1 The DerCoder encoding of the RecipientInfo ASN.1 structure.
   * @exception CMSParsingException If the ASN.1 structure does not represent a valid RecipientInfo.
   */
  public static RecipientInfo parseRecipientInfo(ASN1Object asn1)
    throws CMSParsingException
  {
    // A null SecurityProvider is passed through unchanged to the concrete RecipientInfo.
    return RecipientInfo.parseRecipientInfo(asn1, null);
  }

  /**
   * Parse the given ASN.1 structure as a RecipientInfo.
   * 
   * @param asn1 The DerCoder encoding of the RecipientInfo ASN.1 structure.
   * @param securityProvider A name-to-security-provider mapping. May be null.
   * @exception CMSParsingException If the ASN.1 structure does not represent a valid RecipientInfo.
   */
  public static RecipientInfo parseRecipientInfo(ASN1Object asn1, SecurityProvider securityProvider)
    throws CMSParsingException
  {
    RecipientInfo recipientInfo;
    try {
      // An untagged SEQUENCE can only be a KeyTransRecipientInfo; every other alternative arrives
      // as a context-specific tag.
      if (asn1.isA(ASN.SEQUENCE)) {
        // this is a KeyTransRecipientInfo
        recipientInfo = new KeyTransRecipientInfo(asn1);
        // KeyTransRecipientInfo gets its provider after construction, while the tagged
        // alternatives take it in their constructors; OtherRecipientInfo is given none.
        recipientInfo.setSecurityProvider(securityProvider);
      } else { // a CON_SPEC
        // Anything that is neither a SEQUENCE nor a CON_SPEC fails this cast; the
        // ClassCastException is caught below and reported as a CMSParsingException.
        CON_SPEC tag = (CON_SPEC)asn1;
        // The tag number is read before forceImplicitlyTagged changes the object.
        int type = tag.getAsnType().getTag();
        // Must run before getValue: the alternatives are implicitly tagged, so their content is
        // only seen as a SEQUENCE after this call.
        tag.forceImplicitlyTagged(ASN.SEQUENCE);
        // These tag numbers must stay in step with the CON_SPEC tags written by
        // createRecipientInfos: [1] key agree, [2] KEK, [3] password, [4] other.
        switch (type) {
          case 1 :
            recipientInfo = new KeyAgreeRecipientInfo((ASN1Object)tag.getValue(), securityProvider);
            break;
          case 2 :
            recipientInfo = new KEKRecipientInfo((ASN1Object)tag.getValue(), securityProvider);
            break;
          case 3 :
            recipientInfo = new PasswordRecipientInfo((ASN1Object)tag.getValue(), securityProvider);
            break;
          case 4 :
            recipientInfo = new OtherRecipientInfo((ASN1Object)tag.getValue());
            break;
          default :
            // This exception is itself caught below, so its message ends up prefixed with "Error
            // parsing recipient info: ".
            throw new CMSParsingException("Invalid RecipientInfo tag: " + type);
        }
      }
    } catch (Exception e) {
      // Every failure, including a null argument or an unexpected runtime exception, leaves as
      // CMSParsingException; only the message is kept, not the cause.
      throw new CMSParsingException("Error parsing recipient info: " + e.getMessage());
    }
    return recipientInfo;
  }

  /**
   * Parse the given input stream as a RecipientInfo.
   * 
   * @param input The DER encoding of the RecipientInfo ASN.1 object.
   * @exception CMSParsingException If the given input does not represent a valid RecipientInfo.
   * @exception IOException If an I/O error occurs on the given input stream.
   */
  public static RecipientInfo parseRecipientInfo(InputStream input)
    throws CMSParsingException,
      IOException
  {
    return parseRecipientInfo(input, null);
  }

  /**
   * Parse the given input stream as a RecipientInfo.
   * 
   * @param input The DER encoding of the RecipientInfo ASN.1 object.
   * @param securityProvider A name-to-security-provider mapping. May be null.
   * @exception CMSParsingException If the given input does not represent a valid RecipientInfo.
   * @exception IOException If an I/O error occurs on the given input stream.
   */
  public static RecipientInfo parseRecipientInfo(InputStream input, SecurityProvider securityProvider)
    throws CMSParsingException,
      IOException
  {
    // An existing DerInputStream is used as is, so reading continues at its current position;
    // parseRecipientInfos relies on this when it passes the SET's sub-stream.
    DerInputStream derInput = (input instanceof DerInputStream) ? (DerInputStream)input
        : new DerInputStream(input);
    try {
      // Reads exactly one DER object; an IOException from the stream is not wrapped and
      // propagates.
      return parseRecipientInfo(DerCoder.decode(derInput), securityProvider);
    } catch (CodingException e) {
      throw new CMSParsingException("Error parsing recipient infos: " + e.getMessage());
    }
  }

  /**
   * Parse the given input stream as a RecipientInfos SET.
   * 
   * @param input The DerInputStream containing the DER encoding of a RecipientInfos SET.
   * @exception CMSParsingException If the given input does not represent valid RecipientInfos.
   * @exception IOException If an I/O error occurs on the given input stream.
   */
  public static RecipientInfo[] parseRecipientInfos(InputStream input)
    throws CMSParsingException,
      IOException
  {
    return parseRecipientInfos(input, null);
  }

  /**
   * Parse the given input stream as a RecipientInfos SET.
   * 
   * @param input The DerInputStream containing the DER encoding of a RecipientInfos SET.
   * @param securityProvider A name-to-security-provider mapping. May be null.
   * @exception CMSParsingException If the given input does not represent valid RecipientInfos.
   * @exception IOException If an I/O error occurs on the given input stream.
   */
  public static RecipientInfo[] parseRecipientInfos(InputStream input, SecurityProvider securityProvider)
    throws CMSParsingException,
      IOException
  {
    DerInputStream derInput = (input instanceof DerInputStream) ? (DerInputStream)input
        : new DerInputStream(input);
    // The returned sub-stream covers only the SET's content, so nextTag() returning -1 marks the
    // end of the SET, not of the whole input.
    DerInputStream set = derInput.readSet();
    Vector ris = new Vector();
    // An empty SET yields an empty array; entries keep their encoded order.
    while (set.nextTag() > -1)
      ris.addElement(parseRecipientInfo(set, securityProvider));
    RecipientInfo[] recipientInfos = new RecipientInfo[ris.size()];
    ris.copyInto(recipientInfos);
    return recipientInfos;
  }

  /**
   * Decodes the given ASN.1 RecipientInfo structure.
   * 
   * @param asn1 The DerCoder encoding of the RecipientInfo structure as an ASN1 object.
   * @exception CodingException If the given ASN.1 structure does not represent a valid RecipientInfo
   */
  public abstract void decode(ASN1Object asn1)
    throws CodingException;

  /**
   * Decrypt the content-encryption key.
   * 
   * @param privateKey the key to decrypt the content-encryption key with.
   * @exception InvalidKeyException If this RecipientInfo cannot be decrypted with the given key.
   * @return the decrypted key.
   * @exception CMSException If the content-encryption key cannot be decrypted for any other reason.
   */
  public SecretKey decryptKey(Key privateKey)
    throws InvalidKeyException,
      CMSException
  {
    // "RAW" is the default algorithm name for the returned key, and no recipient identifier is
    // given.
    return decryptKey(privateKey, null, "RAW");
  }

  /**
   * Decrypt the content-encryption key.
   * 
   * @param privateKey the key to decrypt the content-encryption key with.
   * @param recipientKeyIdentifier The identifier of the recipient who is meant to decrypt the key. May
   *            be null.
   * @exception InvalidKeyException If this RecipientInfo cannot be decrypted with the given key.
   * @return the decrypted key.
   * @exception CMSException If the content-encryption key cannot be decrypted for any other reason.
   */
  public SecretKey decryptKey(Key privateKey, KeyIdentifier recipientKeyIdentifier)
    throws InvalidKeyException,
      CMSException
  {
    return decryptKey(privateKey, recipientKeyIdentifier, "RAW");
  }

  /**
   * Decrypt the content-encryption key.
   * 
   * @param privateKey the key to decrypt the content-encryption key with.
   * @param recipientKeyIdentifier The identifier of the recipient who is meant to decrypt the key. May
   *            be null.
   * @param keyAlgorithm the algorithm name for the decrypted key ("RAW" by default).
   * @exception InvalidKeyException If this RecipientInfo cannot be decrypted with the given key.
   * @return the decrypted key.
   * @exception CMSException If the content-encryption key cannot be decrypted for any other reason.
   */
  public abstract SecretKey decryptKey(Key privateKey,
                                       KeyIdentifier recipientKeyIdentifier,
                                       String keyAlgorithm)
    throws InvalidKeyException,
      CMSException;

  /**
   * Decrypt the content-encryption key.
   * 
   * @param privateKey the key to decrypt the content-encryption key with.
   * @param keyAlgorithm the algorithm name for the decrypted key.
   * @exception InvalidKeyException If this RecipientInfo cannot be decrypted with the given key.
   * @return the decrypted key.
   * @exception CMSException If the content-encryption key cannot be decrypted for any other reason.
   */
  public SecretKey decryptKey(Key privateKey, String keyAlgorithm)
    throws InvalidKeyException,
      CMSException
  {
    return decryptKey(privateKey, null, keyAlgorithm);
  }

  /**
   * Encrypt the given content-encryption key.
   * 
   * @param contentEncryptionKey the SecretKey the content is encrypted with.
   * @exception CMSException If the content-encryption key cannot be encrypted.
   */
  public abstract void encryptKey(SecretKey contentEncryptionKey)
    throws CMSException;

  /**
   * Get the encrypted version of the key from this RecipientInfo.
   * 
   * @param recipientKeyIdentifier The identifier of the recipient who is meant to decrypt the key. May
   *            be null.
   * @exception CMSException If something goes wrong with this RecipientInfo or with no encrypted key
   *              being set.
   * @return The encrypted key.
   */
  public abstract byte[] getEncryptedKey(KeyIdentifier recipientKeyIdentifier)
    throws CMSException;

  /**
   * Get the algorithm used to encrypt the key.
   * 
   * @return The AlgorithmID for the algorithm used to encrypt the key.
   */
  public AlgorithmID getKeyEncryptionAlgorithm()
  {
    return keyEncryptionAlgorithm_;
  }

  /**
   * Get the recipient key identifiers for which this RecipientInfo was created.
   * 
   * @return The KeyIdentifiers of the recipients, for which this RecipientInfo was created.
   */
  public abstract KeyIdentifier[] getRecipientIdentifiers();

  /**
   * Get the type of this RecipientInfo. This shall be one of
   * KEY_TRANSPORT_RECIPIENT_INFO,KEY_AGREE_RECIPIENT_INFO, KEK_RECIPIENT_INFO,
   * PASSWORD_RECIPIENT_INFO, or OTHER_RECIPIENT_INFO.
   * 
   * @return the type of this RecipientInfo, derived from its version
   */
  public int getRecipientInfoType()
  {
    // The type is derived from the version, not stored. Version 0 is shared by
    // KeyTransRecipientInfo and PasswordRecipientInfo, so it needs the instanceof test. A version
    // not listed here is returned unchanged as the type.
    int type = version_;
    switch (version_) {
      case -1 :
        type = OTHER_RECIPIENT_INFO;
        break;
      case 0 :
        type = (this instanceof KeyTransRecipientInfo) ? KEY_TRANSPORT_RECIPIENT_INFO
            : PASSWORD_RECIPIENT_INFO;
        break;
      case 3 :
        type = KEY_AGREE_RECIPIENT_INFO;
        break;
      case 4 :
        type = KEK_RECIPIENT_INFO;
        break;
      case 2 :
        type = KEY_TRANSPORT_RECIPIENT_INFO;
        break;
    }
    return type;
  }

  /**
   * Get the SecurityProvider which is used for cryptographic operations.
   * 
   * @return The SecurityProvider that is used for cryptographic operations.
   */
  public SecurityProvider getSecurityProvider()
  {
    return securityProvider_;
  }

  /**
   * Get the version for this RecipientInfo.
   * 
   * @return The version of this RecipientInfo.
   */
  public int getVersion()
  {
    return version_;
  }

  /**
   * Check if this RecipientInfo is the one for the given X.509 Certificate.
   * 
   * @param certificate The certificate.
   * @return The CertificateIdentifier used for this check or null if the RecipientInfo was not created
   *         for using this certificate.
   */
  public abstract CertificateIdentifier isRecipientInfoFor(X509Certificate certificate);

  /**
   * Check if this RecipientInfo is for the given KeyIdentifier.
   * 
   * @param keyIdentifier The KeyIdentifier to check.
   * @return True if this RecipientInfo was created for the given KeyIdentifier, else false.
   */
  public abstract boolean isRecipientInfoFor(KeyIdentifier keyIdentifier);

  /**
   * Set the SecurityProvider which shall be used for cryptographic operations.
   * 
   * @param securityProvider The SecurityProvider that shall be used for cryptographic operations.
   */
  public void setSecurityProvider(SecurityProvider securityProvider)
  {
    securityProvider_ = securityProvider;
  }

  /**
   * Create a SET of RecipientInfos.
   * 
   * @param recipientInfos A Vector of RecipientInfo objects.
   * @exception CMSException If an error occurs.
   */
  public static SET createRecipientInfos(Vector recipientInfos)
    throws CMSException
  {
    // Components follow the Vector's order; an empty Vector gives an empty SET.
    SET ris = new SET();
    int version;
    try {
      for (Enumeration enumeration = recipientInfos.elements(); enumeration.hasMoreElements();) {
        Object o = enumeration.nextElement();
        // This CMSException is not caught by the CodingException handler below and propagates as
        // is.
        if (!(o instanceof RecipientInfo))
          throw new CMSException("Only can add RecipientInfos to a SET OF RecipientInfos!");
        RecipientInfo ri = (RecipientInfo)o;
        // The tagging is chosen from the version, the same mapping getRecipientInfoType uses.
        // Version 2 is always key transport.
        switch (version = ri.getVersion()) {
          case 0 :
            // Version 0 is ambiguous: a KeyTransRecipientInfo is written as a bare SEQUENCE, a
            // PasswordRecipientInfo as [3].
            if (ri instanceof KeyTransRecipientInfo) // KeyTransRecipientInfo
              ris.addComponent(ri.toASN1Object());
            else // password
              ris.addComponent(new CON_SPEC(3, ri.toASN1Object(), true));
            break;
          case 2 : // KeyTransRecipientInfo
            ris.addComponent(ri.toASN1Object());
            break;
          case 3 : // KeyAgreeRecipientInfo
            // The true flag marks the tag as implicit, which parseRecipientInfo undoes with
            // forceImplicitlyTagged.
            ris.addComponent(new CON_SPEC(1, ri.toASN1Object(), true));
            break;
          case 4 : // KEKRecipientInfo
            ris.addComponent(new CON_SPEC(2, ri.toASN1Object(), true));
            break;
          case -1 : // OtherRecipientInfo
            ris.addComponent(new CON_SPEC(4, ri.toASN1Object(), true));
            break;
          default :
            // Versions 1, 5 and any other value are rejected, so only 0, 2, 3, 4 or -1 can be
            // encoded.
            throw new CMSException("Invalid RecipientInfo version: " + version);
        }
      } // for all RecipientInfos
    } catch (CodingException e) {
      // Only the message of the coding failure is kept.
      throw new CMSException("Error creating recipientInfo ASN1Object: " + e.getMessage());
    }
    return ris;
  }

  /**
   * Return the DER encoding of this RecipientInfo as an ASN1 object.
   * 
   * @return The DER encoding of this RecipientInfo as an ASN1 object.
   * @exception CodingException If the coding of this object fails.
   */
  public abstract ASN1Object toASN1Object()
    throws CodingException;

  /**
   * Return a string representation of this object.
   * 
   * @return A string representation of this object.
   */
  public abstract String toString();

  // CONSTANTS
  /**
   * Constants defined for the types of RecipientInfos.
   */
  public static int KEY_TRANSPORT_RECIPIENT_INFO = 0;

  /**
   * The type codes 1 to 4 equal the CON_SPEC tag numbers of the tagged alternatives;
   * KEY_TRANSPORT_RECIPIENT_INFO is 0 because that alternative is untagged.
   */
  public static int KEY_AGREE_RECIPIENT_INFO = 1;

  public static int KEK_RECIPIENT_INFO = 2;

  public static int PASSWORD_RECIPIENT_INFO = 3;

  public static int OTHER_RECIPIENT_INFO = 4;

  /**
   * The version number of this RecipientInfo.
   */
  protected int version_;

  /**
   * The security provider used for cryptographic operations.
   */
  protected SecurityProvider securityProvider_;

  /**
   * The encryption algorithm to use for encrypting the key.
   */
  protected AlgorithmID keyEncryptionAlgorithm_;

  private static boolean debugMode = DebugCMS.getDebugMode() && RecipientInfo.debugMode;
}
