package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.util.Date;

/**
 * This class represents the KEKIdentifier of CMS.
 */
public class KEKIdentifier implements KeyIdentifier {

/* Sequence
 *   OctetString keyIdentifier,
 *   GeneralizedTime OPTIONAL,
 *   OtherKeyAttribute OPTIONAL
 */

/** The date attribute of this KEKIdentifier. */
private java.util.Date date;

/** The OtherKeyAttribute of this KEKIdentifier. */
private OtherKeyAttribute otherKeyAttribute;

/** The keyIdentifier of this KEKIdentifier. */
private byte[] keyIdentifier;

/** Creates an empty KEKIdentifier. */
public KEKIdentifier() {
}

/**
 * Creates and decodes a KEKIdentifier.
 *
 * @param obj the ASN.1 representation of the KEKIdentifier.
 * @exception  CodingException  Thrown if this Object (or any sub-Object contained) is not ASN-1 encoded.
 */
public KEKIdentifier(ASN1Object obj) throws CodingException {
  decode(obj);
}

/**
 * Creates a <code>KEKIdentifier</code> identifying the key by its identifier only.
 * The other fields in the KEKIdentifier are left empty.
 *
 * @param keyIdentifier the keyIdentifier identifying the key to be used for key encryption algorithm.
 */
public KEKIdentifier(byte[] keyIdentifier) {
  // The key identifier is the only mandatory field. Date and other attribute may stay null.
  if (keyIdentifier == null) throw new IllegalArgumentException("Cannot create a KEKIdentifier with no key identifier");
  this.keyIdentifier = keyIdentifier;
}

/**
 * Decodes the BER encoded data.
 *
 * @param obj the ASN.1 representation of the KEKIdentifier.
 * @exception  CodingException  Thrown if this Object (or any sub-Object contained) is not ASN-1 encoded.
 */
public void decode(ASN1Object obj) throws CodingException {
  int countComp = obj.countComponents();
  // Component 0 is always the keyIdentifier octet string. At most two optional components may
  // follow, which gives the limit of 3 below.
  keyIdentifier = (byte[])obj.getComponentAt(0).getValue();
  if (keyIdentifier == null) throw new CodingException("Invalid KEKIdentifier. Missing key identifier!");

  if (countComp <= 3) {

    for (int i = 1; i < countComp; i++) {
      if (obj.getComponentAt(i).isA(ASN.GeneralizedTime)) {
        // The date is recognised only as a GeneralizedTime in position 1. A GeneralizedTime found
        // in position 2 is rejected rather than taken as the other attribute.
        if (i != 1) {
          throw new CodingException("Invalid KEKIdentifier. Date is not second component!");
        }

        date = (new ChoiceOfTime(obj.getComponentAt(i))).getDate();
      }
      else {
        // set other key attribute
        otherKeyAttribute = new OtherKeyAttribute(obj.getComponentAt(i));
      }
    }
  }
  else {
    throw new CodingException("Cannot create KEKIdentifier. Invalid number of components: " + countComp);
  }
}

/**
 * Returns true if this KEKIdentifier is equal to the given object.
 *
 * @param obj the other object
 * @return true if this KEKIdentifier is equal to the given object
 */
public boolean equals(Object obj) {
  if (this == obj) return true;

  if (obj instanceof KEKIdentifier) {
    KEKIdentifier other = (KEKIdentifier) obj;

    // All three fields must match. The has* methods treat two absent (null) dates or attributes as
    // equal, and one absent against one present as unequal.
    return (this.hasKeyIdentifier(other.getKeyIdentifier()) &&
            this.hasDate(other.getDate()) &&
            this.hasOtherKeyAttribute(other.getOtherKeyAttribute()));
  }
  
  return false;
}

/**
 * Returns the date of this KEKIdentifier, <code>null</code> if no date is set.
 *
 * @return the date of this KEKIdentifier.
 */
public Date getDate() {
  return date;
}

/**
 * Returns the key identifier type to which this class corresponds.
 * 
 * @return int the type of the object, that identifies the used key
 * when encrypting the CEK (3).
 */
public int getKeyIdType() {
  return 3;
}

/**
 * Returns the name of the key identifier type to which this class corresponds.
 * 
 * @return String the name of the type of the object, that identifies the used key
 * when encrypting the CEK (KEKIdentifier).
 */
public String getKeyIdTypeName() {
  return "KEKIdentifier";
}

/**
 * Returns the key identifier of this KEKIdentifier.
 *
 * @return the key identifier of this KEKIdentifier
 */
public byte[] getKeyIdentifier() {
  return keyIdentifier;
}

/**
 * Returns the OtherKeyAttribute of this KEKIdentifier.
 *
 * @return the OtherKeyAttribute of this KEKIdentifier or <code>null</code> if not set
 */
public OtherKeyAttribute getOtherKeyAttribute() {
  return otherKeyAttribute;
}

/**
 * Returns true if this KEKIdentifier has the given date.
 *
 * @param date the date to check for.
 * @return true if both dates are equal
 */
public boolean hasDate(Date date) {
  // Two nulls count as the same date; exactly one null never matches.
  if (this.date != null && date != null) return this.date.equals(date);
  else return (this.date == null && date == null);
}

/**
 * Returns true if the keyIdentifier of this KEKIdentifier is
 * equal to the given keyIdentifier.
 *
 * @param data the keyIdentifier to check for.
 * @return true if both keyIdentifiers are equal.
 */
public boolean hasKeyIdentifier(byte[] data) {
  return CryptoUtils.equalsBlock(keyIdentifier, data);
}

/**
 * Returns true if this KEKIdentifier has the given OtherKeyAttribute.
 *
 * @param other the OtherKeyAttribute to check for.
 * @return true if both OtherKeyAttribute are equal
 */
public boolean hasOtherKeyAttribute(OtherKeyAttribute other) {
  if (this.otherKeyAttribute != null && other != null) {
    return this.otherKeyAttribute.equals(other);
  }
  else {
    return (this.otherKeyAttribute == null && other == null);
  }
}

/**
 * Returns the hashCode of this KEKIdentifier.
 *
 * @return the hashCode of this KEKIdentifier
 */
public int hashCode() {
  // Only the key identifier is hashed. Objects equal under equals() share the key identifier and
  // so the hash, even when date or other attribute are set.
  return Util.calculateHashCode(keyIdentifier);
}

/**
 * Sets the date of this KEKIdentifier.
 *
 * @param date the date of this KEKIdentifier
 */
public void setDate(Date date) {
  this.date = date;
}

/**
 * Sets the OtherKeyAttribute of this KEKIdentifier.
 *
 * @param other the OtherKeyAttribute of this KEKIdentifier
 */
public void setOtherKeyAttribute(OtherKeyAttribute other) {
  this.otherKeyAttribute = other;
}

/**
 * Returns the ASN.1 representation of this KEKIdentifier.
 *
 * @return an ASN.1 representation of this KEKIdentifier
 */
public ASN1Object toASN1Object() {
  ConstructedType obj = new SEQUENCE();

  // Written first, matching decode(), which always reads component 0 as the key identifier.
  obj.addComponent(new OCTET_STRING(keyIdentifier));

  if (date != null) {
    ChoiceOfTime choiceOfTime = new ChoiceOfTime(date);
    // Forces GeneralizedTime, because decode() only recognises that tag as the date. A date
    // written as another time type would be read back as an OtherKeyAttribute.
    choiceOfTime.setEncodingType(ASN.GeneralizedTime);
    obj.addComponent(choiceOfTime.toASN1Object());
  }

  if (otherKeyAttribute != null) obj.addComponent(otherKeyAttribute.toASN1Object());

  return obj;
}

/**
 * Returns a human readable form of this KEKIdentifier.
 *
 * @return a human readable form of this KEKIdentifier
 */
public String toString() {
  StringBuffer buffer = new StringBuffer();

  buffer.append("keyIdentifier: " + Util.toString(keyIdentifier));

  if (date != null) buffer.append("\ndate: " + date.toString());

  if (otherKeyAttribute != null) buffer.append("\nother: " + otherKeyAttribute.toString());

  return buffer.toString();
}

}
