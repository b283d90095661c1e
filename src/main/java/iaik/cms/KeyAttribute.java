package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * Base type for key attributes. Each subclass names itself through getKeyAttributeID, from which
 * getName derives, and must provide its own encoding, decoding, equality and hash code.
 */
public abstract class KeyAttribute
{
  public abstract ObjectID getKeyAttributeID();

  /**
   * Gets the name of this KeyAttribute as string representation of the underlying objectID.
   * @return the name.
   */
  public String getName() {
    return getKeyAttributeID().getName();
  }

  /**
   * Gets the ASN.1 representation of this object.
   *
   * @return A ASN1Object holding the ASN.1 representation of this KeyAttribute.
   */
  public abstract ASN1Object toASN1Object();

  /**
   * Tests for equality.
   *
   * @param obj The object to be tested for equality.
   * @return true if obj is equal to this object, otherwise false.
   */
  public abstract boolean equals(Object obj);

  /**
   * Gets a hash code for this object.
   *
   * @return A hash code value.
   */
  public abstract int hashCode();

  /**
   * Decode the given ASN1Object into the corresponding KeyAttribute.
   *
   * @param asn A ASN1Object holding the ASN.1 representation of this
   * KeyAttribute.
   */
  public abstract void decode(ASN1Object asn)
    throws CodingException;

  /**
   * Gets a human readable representation of this KeyAttribute.
   *
   * @return A human readable representation of this KeyAttribute.
   */
  public abstract String toString();
}
