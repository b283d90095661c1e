package iaik.cms.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;

/**
 * This class defines the CMS attribute contentType.<br>
 * It holds an ObjectID identifying the content type.
 *
 *	<pre>
 *	<p>
 *  ContentType ::= OBJECT IDENTIFIER
 * </pre>
 *
 */

public class CMSContentType extends AttributeValue  {

  /**
   * Debug flag for additional debug output.
   */
  private static boolean debugMode =DebugCMS.getDebugMode() && CMSContentType.debugMode;

  /**
   * The ObjectID of the CMS contentType attribute.
   */
  public static final ObjectID oid = ObjectID.contentType;

  // we need this to make the class known to Attribute
  static Class contentTypeClass;

  // register this attribute class for the contentType object identifier
  static {
    // The null check skips the class lookup if the field is already set. This block runs once,
    // when this class is initialized.
    if (contentTypeClass == null) {
      contentTypeClass = classForName("iaik.cms.attributes.CMSContentType");
    }
    // Maps the contentType object identifier to this class in Attribute. The mapping exists only
    // after this class has been loaded.
    Attribute.register(ObjectID.contentType, contentTypeClass);
  }


  /**
   * Contains the object ID of the CMS content-type.
   */
  private ObjectID contentType;


  /**
   * Constructor that creates an empty attribute.
   */
  public CMSContentType() {}


  /**
   * Constructor that decodes the content-type from the given DER encoded
   * content type.
   *
   * @param input The DER encoded content-type.
   */
  public CMSContentType(ASN1Object input) {
    this();
    decode(input);
  }


  /**
   * Constructor that sets the given object identifier representing the CMS
   * content-type.
   *
   * @param contentType The CMS content-type.
   */
  public CMSContentType(ObjectID contentType) {
    this();
    this.contentType = contentType;
  }


  /**
   * Loads the class with the given name.
   *
   * @param className The class name string.
   * @return The named class.
   */
  static Class classForName (String className) {
    // Wraps the checked ClassNotFoundException in NoClassDefFoundError, an unchecked Error,
    // because the static initializer that calls this may not throw checked exceptions.
    try {
      return Class.forName (className);
    } catch (java.lang.ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


  /**
   * Initializes this CMSContentType attribute with the CMS content-type
   * from the given DER encoded value.<br>
   *
   * @param input  the DER encoded contentType.
   */
  public void decode(ASN1Object input) {
    // The input must itself be an ObjectID, otherwise the cast throws ClassCastException. A null
    // input leaves the content type unset.
    contentType = (ObjectID) input;
  }


  /**
   * Check this attribute against another for equality.
   * This attribute and the other are equal, if the content types are equal.
   *
   * @param obj the other attribute to test for equality.
   * @return true, if this and the other attribute are equal, otherwise false.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof CMSContentType)) {
      return false;
    }

    CMSContentType other = (CMSContentType) obj;
    // Two attributes without a content type count as equal; one with and one without do not.
    // hashCode returns 0 for the unset case to stay consistent with this.
    if ((contentType != null) && (other.contentType != null)) {
      return contentType.equals(other.contentType);
    }
    else if ((contentType == null) && (other.contentType == null)) {
      return true;
    }
    return false;
  }


  /**
   * Get the content type.
   *
   * @return The content type represented as a ObjectID.
   */
  public ObjectID get() {
    return contentType;
  }


  /**
   * Get the attribute type object identifier of this CMSContentType attribute.
   *
   * @return The attribute type object identifier of this CMSContentType attribute.
   */
  public ObjectID getAttributeType() {
    return oid;
  }


  /**
   * Returns the hash code of the contentType object id.
   *
   * @return The hash code of the contentType object id.
   */
  public int hashCode() {
    return contentType == null ? 0 : contentType.hashCode();
  }


  /**
   * Dump the CMS content-type to an ASN.1 object.
   *
   * @return The CMS content-type as an ASN1Object object.
   * @exception CodingException  if the content type is not set.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // An unset content type cannot be encoded, so this throws instead of returning null.
    if(contentType == null) {
      throw new CodingException("Missing content type oid!");
    }
    // The stored ObjectID instance is returned as is, not a copy.
    return contentType;
  }


  /**
   * Get a string version of this attribute. This is just a short representation
   * of the content type.
   *
   * @return the string presentation.
   */
  public String toString() {
    // String concatenation yields the text null when no content type is set.
    return this.contentType + "";
  }

}
