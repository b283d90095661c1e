package iaik.cms.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

/**
 * This class implements the CMS attribute messageDigest. It holds a single
 * message digest value.
 *
 *	<pre>
 *	<p>
 *  MessageDigest ::= OCTET STRING
 * </pre>
 *
 */

public class CMSMessageDigest extends AttributeValue {

  /**
   * Debug flag for additional debug output.
   */
  private static boolean debugMode =DebugCMS.getDebugMode() && CMSMessageDigest.debugMode;


  /**
   * The ObjectID of the CMS messageDigest attribute.
   */
  public final static ObjectID oid = ObjectID.messageDigest;

  // we need this to make the class known to Attribute
  static Class messageDigestClass;

  // register this attribute class for the messageDigest object identifier
  static {
    // The null check skips the class lookup if the field is already set. This block runs once,
    // when this class is initialized.
    if (messageDigestClass == null) {
      messageDigestClass = classForName("iaik.cms.attributes.CMSMessageDigest");
    }
    // Maps the messageDigest object identifier to this class in Attribute. The mapping exists only
    // after this class has been loaded.
    Attribute.register(ObjectID.messageDigest, messageDigestClass);
  }


  /**
   * Holds the value of the messageDigest.
   */
  private byte[] digest;


  /**
   * Empty constructor.
   */
  public CMSMessageDigest() {}


  /**
   * Constructor that decodes the message digest from the given DER encoding.
   *
   * @param input The DER encoding of the message digest.
   */
  public CMSMessageDigest(ASN1Object input) {
    this();
    decode(input);
  }


  /**
   * Constructor that sets the given value as message digest value.
   *
   * @param digest The message digest attribute value.
   */
  public CMSMessageDigest(byte[] digest) {
    this();
    // The caller's array is kept by reference, so later changes to it change this attribute.
    this.digest = digest;
  }


  /**
   * Loads the class with the given name.
   *
   * @param className The class name string.
   * @return The named class.
   */
  static Class classForName (String className) {
    // Wraps the checked ClassNotFoundException in an unchecked Error so the static initializer can
    // call this.
    try {
      return Class.forName (className);
    } catch (java.lang.ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


  /**
   * Decodes a given OctetString to initialize the message digest.
   *
   * @param encodedDigest The encoded message digest.
   */
  public void decode(ASN1Object encodedDigest) {
    // The input's value must be a byte array, as for an OCTET STRING, otherwise the cast throws
    // ClassCastException. The array is stored without copying.
    this.digest = (byte[]) encodedDigest.getValue();
  }


  /**
   *  Check whether this attribute and given object are equal.
   *  True is returned if other is a CMSMessageDigest object and its value
   *  equals the value of this attribute.
   *
   * @param obj the object to check for equality.
   * @return true if obj is equal to this object, false otherwise.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // simple instance test
    if (!(obj instanceof CMSMessageDigest)) {
      return false;
    }
    CMSMessageDigest other = (CMSMessageDigest) obj;
    // Null digests on both sides are equal; a null and a non-null digest are not.
    if ((digest != null) && (other.digest != null)) {
      return CryptoUtils.equalsBlock(digest, other.digest);
    }
    else if ((digest == null) && (other.digest == null)) {
      return true;
    }
    return false;
  }



  /**
   * Get the attribute type object identifier of this CMSMessageDigest attribute.
   *
   * @return The attribute type object identifier of this CMSMessageDigest attribute.
   */
  public ObjectID getAttributeType() {
    return oid;
  }


  /**
   * Get the message digest value.
   *
   * @return The message digest value.
   */
  public byte[] getDigest() {
    // Returns the internal array itself, not a copy.
    return digest;
  }


  /**
   * Returns the hash code of the messageDigest value.
   *
   * @return The hash code of the messageDigest value.
   */
  public int hashCode() {
    return Util.calculateHashCode(digest);
  }


  /**
   * Dump the message digest value to an ASN.1 object.
   *
   * @return The message digest value as an ASN1Object object.
   */
  public ASN1Object toASN1Object() {
    return new OCTET_STRING(digest);
  }


  /**
   * Get a string version of this attribute. This is just a hex dump of the
   * message digest value.
   *
   * @return the string presentation.
   */
  public String toString() {
    return Util.toString(digest) + "";
  }

}
