package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.utils.CryptoUtils;

/**
 * <P>This class represents a security category of an unknown type. Since the OID
 * identifying the format of the value is unknown, it simply holds the value stored
 * as an ASN1Object.
 *
 * <P>[ESS]
 * @see SecurityCategory
 *
 *
 */
public class UnknownSecurityCategory extends SecurityCategory {

  // the ASN.1 value of this attribute value
  private ASN1Object asn1Object;
  /**
   * Taken as given from the constructor; equals and hashCode in SecurityCategory need it to be
   * non-null.
   */
  private ObjectID objectType;

  /**
   * Creates a new security category of the given type.
   * @param type Its type is the OID, identifying format and sematics of the encoded value.
   */
  public UnknownSecurityCategory(ObjectID type) {
    // The value stays null until decode is called, and toASN1Object returns null until then.
    this.objectType = type;
  }

  /**
   * Sets the ASN1Object hold by this UnknownSecurityCategory.
   * @param  asn1Object the value represented by this unknown security category.
   */
  public void decode(ASN1Object asn1Object) {
    // Stores the object as given without parsing it, so this never throws CodingException.
    this.asn1Object = asn1Object;
  }

  /**
   * Indicates if the given Object equals this UnkownSecurityCategory. This is fulfilled if the
   * given object is also a SecurityCategory object, both have the same security
   * category types and the same DER encoded values.
   * @param obj The object to test against equality.
   * @return boolean <code>true</code> if the given Object equals this UnknownSecurityCategory.
   */
  public boolean equals(Object obj) {
    // super.equals checks the class and type; only when the types match are the DER encodings of
    // the values compared.
    boolean result = super.equals(obj);
    if (result) {
      // comparing ASN1Values by there DER-encoding
      result = false;
      try {
        // The other side may be any SecurityCategory subclass, and its toASN1Object encoding is
        // compared with the stored value. A CodingException from either side counts as unequal.
        result = CryptoUtils.equalsBlock(DerCoder.encode(this.asn1Object),
                              DerCoder.encode(((SecurityCategory) obj).toASN1Object()));
      }
      catch (CodingException ex) {
        // do not throw the coding exception
        // simply consider the blocks to be different
      }
    }
    return result;
  }

  /**
   * Returns the type of this unknown security category.
   * @return the type of this unknown security category.
   */
  public ObjectID getType() {
    return this.objectType;
  }

  /**
   * Returns this UnknownSecurityCategory hold as an ASN1Object.
   * @return this UnknownSecurityCategory as an ASN1Object.
   */
  public ASN1Object toASN1Object() {
    return this.asn1Object;
  }

  /**
   * Returns a nice formatted String representation of this security category.
   * May contain linebreaks!
   */
  public String toString() {
    StringBuffer text = new StringBuffer();
    text.append("Unknown SecurityCategory:\n");
    // Requires decode to have set a value.
    text.append(this.asn1Object.toString() + "\n");
    return text.toString();
  }

}
