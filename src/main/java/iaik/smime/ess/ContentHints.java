package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Attribute;

/**
 * This class represents the value of the ContentHint Attribute
 * (oid id-aa-contentHint) defined in RFC 2634. <br>
 * Keywords: RFC2634, Enhanced %Security Services for S/MIME,
 * Section 3.4
 */
public class ContentHints extends ESSAttributeValue {

  //////////////////////////////////////////////////////////////////////
  // attributes
  //

  /**
   * Object id of the ContentHint attribute.
   */
  public final static ObjectID oid = ObjectID.contentHint;

  /**
   * debugMode
   */
  private static boolean debugMode = DebugCMS.getDebugMode()
      && ContentHints.debugMode;

  // static initialization block
  // - register this attribute with the Attribute registry
  static {
    // Registers this class for the contentHint OID when the class loads, so Attribute can map that
    // OID to ContentHints. The Class object is cached in contentHintsClass after the first lookup.
    Attribute.register(oid, (ContentHints.contentHintsClass != null) ? ContentHints.contentHintsClass
        : (contentHintsClass = loadClass("iaik.smime.ess.ContentHints")));
  }
  static Class contentHintsClass;

  /**
   * Content description.
   */
  private UTF8String contentDescription;

  /**
   * Content type.
   */
  private ObjectID contentType;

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
    // Turns the checked ClassNotFoundException into an Error, so that it can be thrown from the
    // static initializer.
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
   * Constructs an empty ContentHints object.
   */
  public ContentHints() {
  }

  /**
   * Constructor generating a contenthints object from its ASN.1 encoding. <br>
   * Decodes the contenthints from the given ASN.1 structure.
   * 
   * @param asn1Object
   *          the ASN.1 object representing the contenthints attribute as
   *          defined in RFC 2634 Section 3.4.
   * @exception CodingException
   *              if <code>asn1Object</code> does not represent a contenthints
   */
  public ContentHints(ASN1Object asn1Object) throws CodingException {
    this();
    decode(asn1Object);
  }

  /**
   * Constructs a new content hints object with the given content type (which
   * identifies the type of sensitive content).
   * 
   * @param contentType
   *          the object id of the hinted content type.
   */
  public ContentHints(ObjectID contentType) {
    this();
    if (contentType == null) {
      throw new IllegalArgumentException(
          "Cannot create ContentHints. Missing content type!");
    }
    this.contentType = contentType;
  }

  //////////////////////////////////////////////////////////////////////
  // methods of ASN1Type implementation
  //

  /**
   * Decodes an ASN1Object into this ContentHints object.
   * 
   * @param asn1Object
   *          the ASN.1 object representing the contentHints.
   * @exception CodingException
   *              if this object cannot be decoded.
   */
  public void decode(ASN1Object asn1Object) throws CodingException {
    // SEQUENCE {
    // contentDescription UTF8String (SIZE (1..MAX)) OPTIONAL,
    // contentType ContentType }
    int numOfComponents = asn1Object.countComponents();
    int index = 0;
    // Only the optional contentDescription can make a second component. With one component, index
    // stays 0 and that component is read as contentType.
    if (numOfComponents == 2) {
      contentDescription = (UTF8String) (asn1Object.getComponentAt(index++));
    }
    // contentType is always the last component, at index 1 when a description is present and at 0
    // when it is not.
    contentType = (ObjectID) (asn1Object.getComponentAt(index));
  } // decode

  //////////////////////////////////////////////////////////////////////
  // methods of Attribute implementation
  //

  /**
   * Returns the ASN.1 encoding of the contentHints, representing a
   * ContentHints object.
   * 
   * @return The ASN.1 encoding of the contentHints.
   */
  public ASN1Object toASN1Object() {
    // SEQUENCE {
    // contentDescription UTF8String (SIZE (1..MAX)) OPTIONAL,
    // contentType ContentType }
    ConstructedType result = new SEQUENCE();

    // A null description is left out, so the SEQUENCE then holds only contentType. The description
    // must come first because decode reads it by position.
    if (contentDescription != null) {
      result.addComponent(contentDescription);
    }

    // contentType has to be set before encoding, either by the ObjectID constructor or by decode.
    // The no-arg constructor leaves it null.
    result.addComponent(contentType);

    return result;
  }

  //////////////////////////////////////////////////////////////////////
  // methods of Object implementation
  //

  /**
   * Checks whether this object is equal to the given one. This object is equal
   * to the given one if and only if the given object is a ContentHints object
   * and if both objects have the same content type (and the same content
   * description).
   * 
   * @param o
   *          an object to be compared with this one
   * @return true if and only if both objects have the same content type and
   *         content description.
   */
  public boolean equals(Object o) {
    boolean result;

    if (this == o) {
      result = true;

    } else if ((!(o instanceof ContentHints))) {
      result = false;

    } else {
      ContentHints other = (ContentHints) o;

      // Two null descriptions count as equal. A description on only one side makes the objects
      // unequal.
      if (contentDescription != null && other.contentDescription != null) {
        if (!contentDescription.equals(other.contentDescription)) {
          result = false;
          return result;
        }
      } else {
        if (!(contentDescription == null && other.contentDescription == null)) {
          result = false;
          return result;
        }
      }

      // contentType is compared only after the descriptions have matched.
      result = contentType.equals(other.contentType);
    }

    return result;
  } // equals

  /**
   * Returns a hash code value for this object.
   * 
   * @return A hash code value for this object.
   */
  public int hashCode() {
    // Only contentType feeds the hash. This stays consistent with equals, because equal objects
    // always share a contentType.
    return contentType.hashCode();
  } // hashCode

  //////////////////////////////////////////////////////////////////////
  // methods of AttributeValue implementation
  //

  public ObjectID getAttributeType() {
    return oid;
  } // getAttributeType

  //////////////////////////////////////////////////////////////////////
  // methods for accessing the content hints
  //

  /**
   * Returns the content description.
   * 
   * @return the content description.
   */
  public String getContentDescription() {
    // Returns null when no description was set or decoded.
    return (contentDescription == null) ? null : (String) contentDescription
        .getValue();
  } // getContentDescription

  /**
   * Get the content type.
   * 
   * @return the content type.
   */
  public ObjectID getContentType() {
    return contentType;
  }

  /**
   * Sets the content description.
   * 
   * @param contentDescription
   *          the new content description.
   */
  public void setContentDescription(String contentDescription) {
    // Passing null clears the description, so it is dropped from the encoding.
    if (contentDescription != null) {
      this.contentDescription = new UTF8String(contentDescription);
    } else {
      this.contentDescription = null;
    }
  } // setContentDescription

  //////////////////////////////////////////////////////////////////////
  // other methods
  //

  /**
   * Returns a string representation of this attribute.
   * 
   * @return A string representation of this attribute.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();

    if (contentDescription != null) {
      result.append("contentDescription: ");
      result.append(contentDescription.getValue());
      result.append("\n");
    }

    result.append("contentType: ").append(contentType.getName());

    return result.toString();
  } // toString

}
