package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

/**
 * This class represents the value of the ContentReference Attribute
 * (oid id-aa-contentReference) defined in RFC 2634. <br>
 * Keywords: RFC2634, Enhanced %Security Services for S/MIME,
 * Section 3.2
 */
public class ContentReference extends ESSAttributeValue {

  /**
   * debugMode
   */
  private static boolean debugMode = DebugCMS.getDebugMode()
      && ContentReference.debugMode;
  /**
   * Object id of the ContentReference attribute.
   */
  public final static ObjectID oid = ObjectID.contentReference;

  // static initialization block
  // - register this attribute with the Attribute registry
  static {
    // Registers this class for the contentReference OID when the class loads, so Attribute can map
    // that OID to ContentReference.
    Attribute.register(oid, (ContentReference.contentReferenceClass != null) ? ContentReference.contentReferenceClass
        : (contentReferenceClass = loadClass("iaik.smime.ess.ContentReference")));
  }
  static Class contentReferenceClass;

  /**
   * The content type.
   */
  private ObjectID contentType;

  /**
   * The content identifier.
   */
  private ContentIdentifier signedContentIdentifier;

  /**
   * The signature value.
   */
  private byte[] originatorSignatureValue;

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

  //////////////////////////////////////////////////////////////////////
  // constructors
  //

  /**
   * Creates an empty contentReference object.
   */
  public ContentReference() {
  }

  /**
   * Generates a content reference object from the given ASN.1 object.
   * @param asn1Object
   *          the ASN.1 object representing the content reference as defined in
   *          RFC 2634 Section 3.2.
   * @exception CodingException
   *              if asn1Object does not represent a content reference
   */
  public ContentReference(ASN1Object asn1Object) throws CodingException {
    this();
    decode(asn1Object);
  }

  /**
   * Creates a new ContentReference with the given values.
   * 
   * @param contentType
   *          the object id of the content type.
   * @param signedContentIdentifier
   *          the content identifier.
   * @param originatorSignatureValue
   *          the signature value.
   */
  public ContentReference(ObjectID contentType,
                          ContentIdentifier signedContentIdentifier,
                          byte[] originatorSignatureValue)
  {
    this();
    // contentType and signedContentIdentifier are required. The constructor throws
    // IllegalArgumentException if either is null.
    if (contentType == null) {
      throw new IllegalArgumentException(
          "Cannot create ContentReference. Missing content type!");
    }

    if (signedContentIdentifier == null) {
      throw new IllegalArgumentException(
          "Cannot create ContentReference. Missing signed content identifier!");
    }

    if (signedContentIdentifier == null) {
      throw new IllegalArgumentException(
          "Cannot create ContentReference. Missing originator signature value!");
    }

    this.contentType = contentType;
    this.signedContentIdentifier = signedContentIdentifier;
    // The signature bytes are stored as given, not copied.
    this.originatorSignatureValue = originatorSignatureValue;
  }

  //////////////////////////////////////////////////////////////////////
  // methods of ASN1Type implementation
  //

  /**
   * Decodes an ASN1Object into this contentReference object.
   * 
   * @param asn1Object
   *          the ASN.1 object representing the contentReference.
   * @exception CodingException
   *              if asn1Object represents no valid contentReference.
   */
  public void decode(ASN1Object asn1Object) throws CodingException {
    // SEQUENCE {
    // contentType ContentType,
    // signedContentIdentifier ContentIdentifier,
    // originatorSignatureValue OCTET STRING }
    this.contentType = (ObjectID) (asn1Object.getComponentAt(0));
    // Components are read by fixed position 0, 1 and 2, which must match the order written by
    // toASN1Object. Component 1 is an OCTET STRING that ContentIdentifier decodes.
    this.signedContentIdentifier = new ContentIdentifier(asn1Object
        .getComponentAt(1));
    // Component 2 supplies the raw signature octets.
    this.originatorSignatureValue = (byte[]) (asn1Object.getComponentAt(2)
        .getValue());
  }

  //////////////////////////////////////////////////////////////////////
  // methods of Attribute implementation
  //

  /**
   * Returns the ASN.1 encoding of the contentReference, representing a
   * ContentReference object.
   * 
   * @return The ASN.1 encoding of the contentReference.
   */
  public ASN1Object toASN1Object() {
    // SEQUENCE {
    // contentType ContentType,
    // signedContentIdentifier ContentIdentifier,
    // originatorSignatureValue OCTET STRING }
    ConstructedType result = new SEQUENCE();
    // The order is contentType, identifier, then signature, because decode reads the components by
    // position.
    result.addComponent(contentType);
    result.addComponent(signedContentIdentifier.toASN1Object());
    result.addComponent(new OCTET_STRING(originatorSignatureValue));
    return result;
  }

  //////////////////////////////////////////////////////////////////////
  // methods of Object implementation
  //

  /**
   * Checks whether this object is equal to the given one. This object is equal
   * to the given one if and only if the given object is a contentReference
   * object and if both objects have the equal contentTypes,
   * signedContentIdentifiers and originatorSignatureValues.
   * 
   * @param o
   *          an object to be compared with this one
   * @return true if and only if both objects have the equal contentTypes,
   *         signedContentIdentifiers and originatorSignatureValues
   */
  public boolean equals(Object o) {
    boolean result = true;
    if (this == o) {
      result = true;
    } else if ((o instanceof ContentReference) == false) {
      result = false;
    } else {
      ContentReference other = (ContentReference) o;
      // Each field is compared null-safely. Two nulls count as equal, and a null on only one side
      // makes the objects unequal.
      if (contentType != null && other.contentType != null) {
        if (!contentType.equals(other.contentType)) {
          result = false;
          return result;
        }
      } else {
        if (!(contentType == null && other.contentType == null)) {
          result = false;
          return result;
        }
      }
      if (signedContentIdentifier != null
          && other.signedContentIdentifier != null) {
        if (!signedContentIdentifier.equals(other.signedContentIdentifier)) {
          result = false;
          return result;
        }
      } else {
        if (!(signedContentIdentifier == null && other.signedContentIdentifier == null)) {
          result = false;
          return result;
        }
      }

      if (originatorSignatureValue != null
          && other.originatorSignatureValue != null) {
        // Signature values are compared byte-wise.
        result = CryptoUtils.equalsBlock(originatorSignatureValue,
            other.originatorSignatureValue);
      } else if (originatorSignatureValue == null
          && other.originatorSignatureValue == null) {
        result = true;
      } else {
        result = false;
      }
    }
    return result;
  } // equals

  /**
   * Returns a hash code value for this object.
   * @return A hash code value for this object.
   */
  public int hashCode() {
    // Only the identifier feeds the hash. Equal references always have equal identifiers, so this
    // stays consistent with equals.
    return signedContentIdentifier.hashCode();
  } // hashCode

  //////////////////////////////////////////////////////////////////////
  // methods of AttributeValue implementation
  //

  /**
   * Returns the object ID identifying this attribute's semantics.
   * @return the object ID identifying this attribute's semantics.
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  //////////////////////////////////////////////////////////////////////
  // methods for accessing the content reference
  //

  /**
   * Returns the content type.
   * 
   * @return the content type.
   */
  public ObjectID getContentType() {
    return contentType;
  } // getContentType

  /**
   * Returns the signature value.
   * 
   * @return the signature value.
   */
  public byte[] getOriginatorSignatureValue() {
    // Returns the internal array, not a copy.
    return originatorSignatureValue;
  } // getOriginatorSignatureValue

  /**
   * Returns the content identifier.
   * 
   * @return the content identifier.
   */
  public ContentIdentifier getSignedContentIdentifier() {
    return signedContentIdentifier;
  } // getSignedContentIdentifier

  //////////////////////////////////////////////////////////////////////
  // other methods
  //

  /**
   * Returns a string representation of this contentReference.
   * 
   * @return A string representation of this contentReference.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append("contentType: ").append(contentType.getName())
        .append("\n");
    // Appends the identifier's own toString output.
    result.append("signedContentIdentifier: ").append(
        signedContentIdentifier)
        .append("\n");
    result.append("originatorSignatureValue: ").append(
        Util.toString(originatorSignatureValue));
    return result.toString();
  } // toString

}
