package iaik.smime.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.utils.CryptoUtils;

/**
 * Signature Time stamp attribute (TimeStampToken).
 * <p>
 * OID of this attribute: 1.2.840.113549.1.9.16.2.14
 */
public class SignatureTimeStampToken extends AttributeValue {

  /**
   * OID of this attribute.
   */
  public final static ObjectID oid = new ObjectID(
      "1.2.840.113549.1.9.16.2.14", "timeStampToken");

  /**
   * DebugMode of this class.
   */
  private static boolean debugMode = DebugCMS.getDebugMode()
      && SignatureTimeStampToken.debugMode;

  // static constructor block
  static {
    // attributeClass has no initializer, so the value set here is not cleared when later static
    // fields are set up.
    if (SignatureTimeStampToken.attributeClass == null) {
      SignatureTimeStampToken.attributeClass = SignatureTimeStampToken
          .loadClass("iaik.smime.attributes.SignatureTimeStampToken");
    }
    // Registers this class under oid, so Attribute can create it when parsing time stamp token
    // attributes.
    Attribute.register(SignatureTimeStampToken.oid,
        SignatureTimeStampToken.attributeClass);
  }

  /**
   * AttributeClass used for registration at Attribute.
   */
  static Class attributeClass;

  /** the TimeStampToken ASN1Object */
  private ASN1Object timeStampToken;

  /**
   * Load a class dynamically.
   * 
   * @param className
   *            the name of the class to be loaded
   * @return the class object based on the class name
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * empty constructor
   */
  public SignatureTimeStampToken() {
    super();
  }

  /**
   * Constructor used for decoding of this attributes.
   * 
   * @param asn
   *            ASN1Object containing the data of this attibute
   */
  public SignatureTimeStampToken(ASN1Object asn) {
    this();
    // Decode only stores the object, so this constructor declares no CodingException and accepts
    // any ASN.1 object, including null.
    decode(asn);
  }

  /**
   * decode, trivial in this case.
   * 
   * @param asn
   *            ASN1Object containing the data of this attribute.
   */
  public void decode(ASN1Object asn) {
    // The token is kept unparsed, and toASN1Object returns this same object.
    this.timeStampToken = asn;
  }

  /**
   * Compare this SignatureTimeStampToken with the given Object.
   * 
   * @param obj
   *            the object to be compared with this SignatureTimeStampToken
   * @return true if the given object is equal to this SignatureTimeStampToken
   *         object
   */
  public boolean equals(Object obj) {
    boolean result = true;

    if (this == obj) {
      return result;
    } else if (!(obj instanceof SignatureTimeStampToken)) {
      result = false;
    } else {
      SignatureTimeStampToken otherTimeStampToken = (SignatureTimeStampToken) obj;
      // Two instances without a token are equal, and an instance with a token never equals one
      // without.
      if ((timeStampToken == null)
          || (otherTimeStampToken.timeStampToken == null)) {
        if ((timeStampToken != null)
            || (otherTimeStampToken.timeStampToken != null)) {
          result = false;
        }
      } else {
        // Tokens are compared by their DER encodings, so two distinct objects that encode to the
        // same bytes are equal.
        result = CryptoUtils.equalsBlock(DerCoder.encode(timeStampToken),
            DerCoder.encode(otherTimeStampToken.timeStampToken));
      }
    }

    return result;
  }

  /**
   * getAttributeType
   * 
   * @return a ObjectID identifying the type of this attribute
  **/
  public ObjectID getAttributeType() {
    return SignatureTimeStampToken.oid;
  }

  /**
   * hashCode
   * 
   * @return hasCode retrieved for this ojbect
   */
  public int hashCode() {
    // Only the oid is hashed, so all instances share one hash code, which stays consistent with
    // equals whatever the token holds.
    return SignatureTimeStampToken.oid.hashCode();
  }

  /**
   * toASN1Object
   * 
   * @return a ASN1Object encoding this attribute
   */
  public ASN1Object toASN1Object() {
    // Encoding without a token fails with NullPointerException, not with CodingException.
    if (timeStampToken == null) {
      throw new NullPointerException("Missing time stamp token!");
    }
    return timeStampToken;
  }

  /**
   * toString
   * 
   * @return a String giving content information of this attribute
   */
  public String toString() {
    StringBuffer toStringBuf = new StringBuffer();
    toStringBuf.append(timeStampToken);
    return toStringBuf.toString();
  }
}
