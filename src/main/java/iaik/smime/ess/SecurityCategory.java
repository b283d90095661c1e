package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * <P>The SecurityCategory field of the SecurityLabel ASN.1 object as defined
 * in [ESS] is used to contain a list of any security categories that apply
 * to the protected resource. Each SecurityCategory is a name/value pair,
 * where the name is an object identifier (OID) and the value is the
 * ASN.1-encoded value for the security category. Information on the syntax
 * and semantics of the category value is thus expected to be encoded with
 * the associated object identifier (OID).
 * The SecurityCategory ASN.1 structure is described in [ESS] section 3.8.3
 * as follows:
 *
 * <PRE>
 *    SecurityCategory ::= SEQUENCE {
 *        type [0] IMPLICIT OBJECT IDENTIFIER,
 *        value [1] EXPLICIT ANY DEFINED BY type }
 * </PRE>
 *
 * <P>The type is an object identifier (OID) that identifies the format and
 * semantics of the value objects. The value can take any format defined by the
 * type.
 *
 * <P>[ESS]
 * @see UnknownSecurityCategory
 *
 */
public abstract class SecurityCategory implements ASN1Type {

  /**
   * Decodes the value from the given ASN.1 structure according to its type.
   * Implemented by concrete subclasses.
   * @param asn1 an ASN1Object holding the ASN.1 encoding of the value to decode.
   * @throws CodingException if an illegal ASN.1 structure was detected while parsing the given
   * structure.
   */
  public abstract void decode(ASN1Object asn1) throws CodingException;

  /**
   * Indicates if the given object is also a SecurityCategory object and if they
   * contain the same values.
   * @return boolean <code>true</code> if and only if the given
   * object is a SecurityCategory object and the contained type is equal to this
   * SecurityCategory's type.
   */
  public boolean equals(Object obj) {
    // Only the type OIDs are compared here; UnknownSecurityCategory adds a comparison of the
    // encoded values on top.
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SecurityCategory)) {
      return false;
    }

    // getType must return non-null on this side, otherwise this throws NullPointerException.
    return this.getType().equals(((SecurityCategory) obj).getType());
  }

  /**
   * Returns the name of the security category's type.
   * @return the name of the security category's type.
   */
  public String getName() {
    // Delegates to the type OID, so it carries the same non-null requirement as equals.
    return getType().getName();
  }

  /**
   * Returns the type of this security category.
   * @return the type of this security category.
   */
  public abstract ObjectID getType();

  /**
   * Returns a hash code value for the object.
   */
  public int hashCode() {
    // Derived from the type alone, so objects that are equal here, or in a subclass that narrows
    // equality, share a hash code.
    return getType().hashCode();
  }

  /**
   * Return the ASN.1 representation of this SecurityCategory.
   * @return ASN.1 representation of this SecurityCategory.
   * @exception CodingException if encoding fails.
   */
  public abstract ASN1Object toASN1Object() throws CodingException;

  /**
   * Returns a String representation of this SecurityCategory.
   * May contain linebreaks!
   */
  public abstract String toString();

}
