package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.SecurityProvider;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.PublicKey;
import java.util.Date;

/**
 * This class represents the value of the ContentIdentifier Attribute
 * (oid id-aa-contentIdentifier) defined in RFC 2634. <br>
 * Keywords: RFC2634, Enhanced %Security Services for S/MIME,
 * Section 3.1.
 */
public class ContentIdentifier extends ESSAttributeValue {

  /**
   * debugMode
   */
  private static boolean debugMode = DebugCMS.getDebugMode()
      && ContentIdentifier.debugMode;

  /**
   * Object id of the ContentIdentifier attribute.
   */
  public final static ObjectID oid = ObjectID.contentIdentifier;

  // static initialization block
  // - register this attribute with the Attribute registry
  static {
    // Registers this class for the contentIdentifier OID when the class loads, so Attribute can
    // map that OID to ContentIdentifier.
    Attribute.register(oid, (ContentIdentifier.contentIdentifierClass != null) ? ContentIdentifier.contentIdentifierClass
        : (contentIdentifierClass = loadClass("iaik.smime.ess.ContentIdentifier")));
  }
  static Class contentIdentifierClass;

  /**
   * The identifier. Must not be null!
   */
  private byte[] identifier;

  //////////////////////////////////////////////////////////////////////
  // private methods
  //

  /**
   * A replacement for <code>Class.forName</code>.
   * 
   * @param className the class name.
   * @return Class
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  } // loadClass

  /**
   * This method computes an identifier for the content. 
   * It concatenates the given DER encoded creator name (or key), the
   * generalized time (now, if not given) and a nonce (randomly generated,
   * if not given) and returns the concatenation.
   */
  private static byte[] computeIdentifier(byte[] derName, Date date,
      byte[] nonce, SecurityProvider securityProvider) {
    // if not set take the actual time
    Date concatDate = (date == null) ? new Date() : date;
    // if not set generate it here
    byte[] concatNonce = nonce;
    // A nonce is generated only when the caller passes none. It is 16 bytes drawn from the
    // provider's SecureRandom.
    if (concatNonce == null) {
      // A null provider falls back to the default SecurityProvider.
      if (securityProvider == null) {
        securityProvider = SecurityProvider.getSecurityProvider();
      }
      concatNonce = new byte[16];
      securityProvider.getSecureRandom().nextBytes(concatNonce);
    }

    // The time is forced to GeneralizedTime instead of whichever choice ChoiceOfTime would pick
    // for the date.
    ChoiceOfTime choiceOfTime = new ChoiceOfTime(concatDate);
    // use generalized time
    choiceOfTime.setEncodingType(ASN.GeneralizedTime);
    byte[] derTime = DerCoder.encode(choiceOfTime.toASN1Object());

    // get the concatenation
    byte[] tmp = new byte[derName.length + derTime.length + concatNonce.length];
    // Layout is creator bytes, then DER time, then nonce, with no separators or length prefixes.
    // For example, a 40-byte name, a 17-byte time and the 16-byte default nonce give 73 bytes: the
    // time starts at offset 40 and the nonce at offset 57.
    System.arraycopy(derName, 0, tmp, 0, derName.length);
    System.arraycopy(derTime, 0, tmp, derName.length, derTime.length);
    System.arraycopy(concatNonce, 0, tmp, derName.length + derTime.length,
        concatNonce.length);
    // The parts cannot be split apart again, so the result can only be compared as a whole.
    return tmp;
  } // computeIdentifier

  //////////////////////////////////////////////////////////////////////
  // constructors
  //

  /**
   * Creates a new empty content identifier object.
   */
  public ContentIdentifier() {
  }

  /**
   * Generates a content identifier object from the given ASN.1 object. 
   * Decodes the content identifier from the given ASN.1 structure.
   * @param asn1Object
   *          the ASN.1 object representing the identifier as defined in RFC
   *          2634 Section 3.1.
   */
  public ContentIdentifier(ASN1Object asn1Object) {
    this();
    decode(asn1Object);
  }

  /**
   * Generates a new identifier from its identifying general names
   * concatenated with the current time and a random nonce.
   * @param names
   *          the identifying GeneralNames for subject (content creator).
   * @throws CodingException
   *           if the general names cannot be encoded.
   */
  public ContentIdentifier(GeneralNames names) throws CodingException {
    // A null provider means computeIdentifier uses the default provider for the nonce.
    this(names, (SecurityProvider) null);
  }

  /**
   * Generates a new identifier from its identifying general names
   * concatenated with the current time and a random nonce.
   * @param names
   *          the identifying GeneralNames for subject (content creator).
   * @param securityProvider
   *          The security provider to be used for generating a nonce.
   * @throws CodingException
   *           if the general names cannot be encoded.
   */
  public ContentIdentifier(GeneralNames names,
                           SecurityProvider securityProvider) 
    throws CodingException 
  {
    this();
    // The DER encoding of the GeneralNames serves as the creator part of the identifier.
    byte[] derCreatorName = DerCoder.encode(names.toASN1Object());
    identifier = ContentIdentifier.computeIdentifier(derCreatorName,
        (Date) null, (byte[]) null, securityProvider);
  }

  /**
   * Generates a new identifier from its identifying general names
   * concatenated with the given time and the given nonce.
   * @param creatorName
   *          the identifying GeneralNames for subject (content creator).
   * @param date
   *          the time of content creation. If not set it is set to the
   *          current (generation) time.
   * @param nonce
   *          a random nonce. If not set it is generated here.
   * @throws CodingException
   *           if the general names cannot be encoded.
   */
  public ContentIdentifier(GeneralNames creatorName, Date date, byte[] nonce)
      throws CodingException {
    this();
    byte[] derCreatorName = DerCoder.encode(creatorName.toASN1Object());
    identifier = ContentIdentifier.computeIdentifier(derCreatorName, date,
        nonce, (SecurityProvider) null);
  } // ContentIdentifier

  /**
   * Generates a new identifier from its identifying ASN.1 name
   * concatenated with the current time and a random nonce.
   * @param creatorName
   *          the identifying name for subject (content creator).
   * @throws CodingException
   *           if the name cannot be encoded.
   */
  public ContentIdentifier(Name creatorName) throws CodingException {
    // Null date and nonce mean the current time and a fresh random nonce.
    this(creatorName, (Date) null, (byte[]) null);
  }

  /**
   * Generates a new identifier from its identifying ASN.1 name
   * concatenated with the current time and a random nonce.
   * @param creatorName
   *          the identifying name for subject (content creator).
   * @param securityProvider
   *          The security provider to be used for generating a nonce.
   * @throws CodingException
   *           if the name cannot be encoded.
   */
  public ContentIdentifier(Name creatorName, SecurityProvider securityProvider) 
    throws CodingException 
  {
    this();
    byte[] derCreatorName = DerCoder.encode(creatorName.toASN1Object());
    identifier = ContentIdentifier.computeIdentifier(derCreatorName,
        (Date) null, (byte[]) null, securityProvider);
  }

  /**
   * Generates a new identifier from its identifying ASN.1 name concatenated
   * with the given time and the given nonce.
   * @param creatorName
   *          the identifying name for subject (content creator).
   * @param date
   *          the time of content creation. If not set it is set to
   *          the current (generation) time.
   * @param nonce
   *          a random nonce. If not set it is generated here.
   * @throws CodingException
   *           if the name cannot be encoded.
   */
  public ContentIdentifier(Name creatorName, Date date, byte[] nonce)
      throws CodingException {
    this();
    byte[] derCreatorName = DerCoder.encode(creatorName.toASN1Object());
    identifier = ContentIdentifier.computeIdentifier(derCreatorName, date,
        nonce, (SecurityProvider) null);
  } // ContentIdentifier

  /**
   * Generates a new identifier from the encoded public key
   * concatenated with the current time and a random nonce.
   * @param key the key.
   */
  public ContentIdentifier(PublicKey key) {
    this(key, (Date) null, (byte[]) null);
  }

  /**
   * Generates a new identifier from the encoded public key
   * concatenated with the current time and a random nonce.
   * @param key the key.
   * @param securityProvider
   *          The security provider to be used for generating a nonce.
   */
  public ContentIdentifier(PublicKey key, SecurityProvider securityProvider) {
    this();
    // The key's encoded form serves as the creator part in place of a DER name.
    byte[] derKey = key.getEncoded();
    identifier = ContentIdentifier.computeIdentifier(derKey, (Date) null,
        (byte[]) null, securityProvider);
  }

  /**
   * Generates a new identifier from the encoded public key
   * concatenated with the given time and the given nonce.
   * 
   * @param key
   *          the key.
   * @param date
   *          the time of content creation. If not set it is set to the actual
   *          time.
   * @param nonce
   *          a random nonce. If not set it is generated here.
   */
  public ContentIdentifier(PublicKey key, Date date, byte[] nonce) {
    this();
    byte[] derKey = key.getEncoded();
    identifier = ContentIdentifier.computeIdentifier(derKey, date, nonce,
        (SecurityProvider) null);
  }

  /**
   * Generates a content identifier from a given byte array.
   * 
   * @param idBytes
   *          the identifier bytes.
   */
  public ContentIdentifier(byte[] idBytes) {
    this();
    if (idBytes == null) {
      throw new IllegalArgumentException(
          "Cannot create ContentIdentifier. Missing identifier value!");
    }
    // The array is stored as given, not copied, so later changes by the caller show up in the
    // identifier.
    this.identifier = idBytes;
  }

  //////////////////////////////////////////////////////////////////////
  // methods of ASN1Type implementation
  //

  /**
   * Returns the ASN.1 encoding of this ContentIdentifier, representing a
   * contentIdentifier.
   * @return The ASN.1 encoding of this ContentIdentifier.
   */
  public ASN1Object toASN1Object() {
    // OCTET_STRING contentIdentifierValue
    if (identifier == null) {
      // identifier is null only for an object built with the no-arg constructor that has not been
      // decoded.
      throw new NullPointerException("Identifier must not be null!");
    }
    return new OCTET_STRING(identifier);
  } // toASN1Object

  //////////////////////////////////////////////////////////////////////
  // methods of Attribute implementation
  //

  /**
   * Decodes an ASN1Object into this contentIdentifier object.
   * @param asn1Object
   *          the ASN.1 object representing the contentIdentifier.
   */
  public void decode(ASN1Object asn1Object) {
    // The identifier is the value of the OCTET STRING, stored without copying.
    this.identifier = (byte[]) (asn1Object.getValue());
  }

  //////////////////////////////////////////////////////////////////////
  // methods of Object implementation
  //

  /**
   * Checks whether this object is equal to the given one. This object is equal
   * to the given one if and only if the given object is a contentIdentifier
   * object and if both objects have the same identifier octets.
   * @param o
   *          an object to be compared with this one
   * @return true if and only if both objects have the same identifier octets.
   */
  public boolean equals(Object o) {
    boolean result = true;
    if (this == o) {
      result = true;
    } else if (o instanceof ContentIdentifier) {
      ContentIdentifier other = (ContentIdentifier) o;
      // Byte-wise comparison. Two null identifiers count as equal, and a null on only one side
      // makes the objects unequal.
      if (identifier != null && other.identifier != null) {
        result = CryptoUtils.equalsBlock(identifier, other.identifier);
      } else if (identifier == null && other.identifier == null) {
        result = true;
      } else {
        result = false;
      }
    } else {
      result = false;
    }
    return result;
  } // equals

  /**
   * Returns a hash code value for this object.
   * 
   * @return A hash code value for this object.
   */
  public int hashCode() {
    // The hash comes from the identifier bytes, which matches the byte-wise equals.
    return Util.calculateHashCode(identifier);
  }

  //////////////////////////////////////////////////////////////////////
  // methods of AttributeValue implementation
  //

  public ObjectID getAttributeType() {
    return oid;
  } // getAttributeType

  //////////////////////////////////////////////////////////////////////
  // methods for accessing the content identifier
  //

  /**
   * Returns the identifier.
   * @return the identifier octets.
   */
  public byte[] get() {
    // Returns the internal array, not a copy.
    return identifier;
  }

  //////////////////////////////////////////////////////////////////////
  // other methods
  //

  /**
   * Returns a string representation of this content identifier.
   * @return A string representation of this content identifier.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append(Util.toString(identifier));
    return result.toString();
  } // toString

}
