package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.util.Date;

/**
 * Implements the RecipientKeyIdentifier of the Cryptographic Message Syntax.
 * 
 * <pre>
 * RecipientKeyIdentifier ::= SEQUENCE {
 *   subjectKeyIdentifier SubjectKeyIdentifier,
 *   date               GeneralizedTime OPTIONAL,
 *   other              OtherKeyAttribute OPTIONAL }
 * </pre>
 * 
 */
public class RecipientKeyIdentifier implements CertificateIdentifier
{

  /** Creates new RecipientKeyIdentifier */
  public RecipientKeyIdentifier()
  {
  }

  /**
   * Create a RecipientKeyIdentifier from the given DER encoding.
   * 
   * @param asn1 The DER encoding as an ASN.1 object.
   * @exception CodingException If the DER encoding does not correctly represent a RecipientKeyIdentifier
   */
  public RecipientKeyIdentifier(ASN1Object asn1)
    throws CodingException
  {
    decode(asn1);
  }

  /**
   * Create a RecipientKeyIdentifier with the give SubjectKeyIdentifier.
   * 
   * @param subjectKeyIdentifier The SubjectKeyIdentifier.
   */
  public RecipientKeyIdentifier(SubjectKeyID subjectKeyIdentifier)
  {
    // A SubjectKeyIdentifier is mandatory; hashCode, toString and toASN1Object dereference it. The
    // no-arg constructor leaves it null, so such an object must be decoded before use.
    if (subjectKeyIdentifier == null)
      throw new IllegalArgumentException("Cannot create a RecipientKeyIdentifier with no SubjectKeyIdentifier");
    subjectKeyIdentifier_ = subjectKeyIdentifier;
  }

  /**
   * Create a RecipientKeyIdentifier from the given X509Certificate.
   * 
   * @param certificate The X509Certificate.
   * @exception X509ExtensionException If the given certificate has no valid
   *              SubjectKeyIdentifier-Extension.
   */
  public RecipientKeyIdentifier(X509Certificate certificate)
    throws X509ExtensionException
  {
    // The SubjectKeyID constructor throws if the certificate lacks a usable SubjectKeyIdentifier
    // extension.
    subjectKeyIdentifier_ = new SubjectKeyID(certificate);
  }

  /**
   * Create a RecipientKeyIdentifier from a DER coded ASN1 object.
   * 
   * @param asn1 The DER encoded RecipientKeyIdentifier.
   * @exception CodingException If the given ASN.1 object does not code a valid RecipientKeyIdentifier.
   */
  public void decode(ASN1Object asn1)
    throws CodingException
  {
    // Component 0 is read before the count is checked, so an empty SEQUENCE fails inside
    // getComponentAt rather than with the count message.
    int count = asn1.countComponents();
    subjectKeyIdentifier_ = new SubjectKeyID(asn1.getComponentAt(0));
    if (subjectKeyIdentifier_ == null)
      throw new CodingException("Invalid RecipientKeyIdentifier. Missing SubjectKeyIdentifier!");
    else if (count > 3)
      throw new CodingException("Cannot create RecipientKeyIdentifier. Invalid number of components: "
          + count);
    // decode does not clear date_ or otherKeyAttribute_; decoding into a used object keeps the
    // previous value of an absent optional field.
    for (int i = 1; i < count; i++) {
      ASN1Object component = asn1.getComponentAt(i);
      // The date is recognised only by its GeneralizedTime type and only at index 1. Any other
      // component is taken as an OtherKeyAttribute, and a later one replaces an earlier one.
      if (component.isA(ASN.GeneralizedTime)) {
        if (i != 1)
          throw new CodingException("Invalid RecipientKeyIdentifier. Date is not second component!");
        date_ = (new ChoiceOfTime(asn1.getComponentAt(i))).getDate();
      } else
        otherKeyAttribute_ = new OtherKeyAttribute(asn1.getComponentAt(i));
    } // for (i)
  }

  /**
   * Checks if the given Object is equal in value with this <code>CertificateIdentifier</code>, i.e. if
   * the two describe the same certificate.
   * 
   * @param other The object which is to be tested for equality.
   * @return true if the given object is equal to this one, otherwise false.
   */
  public boolean equals(Object other)
  {
    if (this == other)
      return true;
    if (!(other instanceof RecipientKeyIdentifier))
      return false;
    RecipientKeyIdentifier ri = (RecipientKeyIdentifier)other;
    // All three fields must match; a null field only equals another null field.
    return (this.hasSubjectKeyIdentifier(ri.getSubjectKeyIdentifier())
        && this.hasDate(ri.getDate()) && this.hasOtherKeyAttribute(ri.getOtherKeyAttribute()));
  }

  /**
   * Get the date.
   * 
   * @return The date.
   */
  public java.util.Date getDate()
  {
    return date_;
  }

  /**
   * Return the type of this CertificateIdentifier.
   * 
   * @return The type of the CertificateIdentifier.
   */
  public int getKeyIdType()
  {
    return 2;
  }

  /**
   * Return the short name of this CertificateIdentifier type.
   * 
   * @return The short name of this CertificateIdentifier type.
   */
  public String getKeyIdTypeName()
  {
    return "RecipientKeyIdentifier";
  }

  /**
   * Get the OtherKeyAttribute.
   * 
   * @return The OtherKeyAttribute.
   */
  public OtherKeyAttribute getOtherKeyAttribute()
  {
    return otherKeyAttribute_;
  }

  /**
   * Get the SubjectKeyIdentifier.
   * 
   * @return The SubjectKeyIdentifier.
   */
  public SubjectKeyID getSubjectKeyIdentifier()
  {
    return subjectKeyIdentifier_;
  }

  /**
   * Checks if this RecipientKeyIdentifier has the given date value. Two RecipientKeyIdentifiers have an
   * equal date, if either both dates are null, or if the given date and the date value of this
   * RecipientKeyIdentifier are not null and contain an equal Date.
   * 
   * @param date The date to check.
   * @return true, if this RecipientKeyIdentifier has the same date value as the given one, otherwise
   *         false.
   */
  public boolean hasDate(Date date)
  {
    return ((date_ == null) || (date == null)) ? ((date_ == null) && (date == null)) : date_.equals(date);
  }

  /**
   * Checks if this RecipientKeyIdentifier has the given OtherKeyAttribute value. Two
   * RecipientKeyIdentifiers have an equal OtherKeyAttribute, if either both objects are null, or if the
   * given OtherKeyAttribute and the OtherKeyAttribute of this RecipientKeyIdentifier are not
   * <code>null</code> and their <code>equals</code> methods return <code>true</code>.
   * 
   * @param otherKeyAttribute The OtherKeyAttribute to check.
   * @return true, if this RecipientKeyIdentifier has the same OtherKeyAttribute value as the given one,
   *         otherwise false.
   */
  public boolean hasOtherKeyAttribute(OtherKeyAttribute otherKeyAttribute)
  {
    return ((otherKeyAttribute_ == null) || (otherKeyAttribute == null)) ? (otherKeyAttribute_ == null)
        && (otherKeyAttribute == null) : otherKeyAttribute_.equals(otherKeyAttribute);
  }

  /**
   * Checks if this RecipientKeyIdentifier has the given SubjectKeyIdentifier value. Two
   * RecipientKeyIdentifiers have an equal SubjectKeyIdentifier, if either both objects are null, or if
   * the given SubjectKeyIdentifier and the SubjectKeyIdentifier of this RecipientKeyIdentifier are not
   * <code>null</code> and their <code>equals</code> methods return <code>true</code>.
   * 
   * @param subjectKeyIdentifier The SubjectKeyIdentifier to check.
   * @return true, if this RecipientKeyIdentifier has the same SubjectKeyIdentifier value as the given
   *         one, otherwise false.
   */
  public boolean hasSubjectKeyIdentifier(SubjectKeyID subjectKeyIdentifier)
  {
    return ((subjectKeyIdentifier_ == null) || (subjectKeyIdentifier == null)) ? (subjectKeyIdentifier_ == null)
        && (subjectKeyIdentifier == null) : subjectKeyIdentifier_.equals(subjectKeyIdentifier);
  }

  /**
   * Gets the hash code for this CertificateIdentifier, which is based on the contained
   * SubjectKeyIdentifier.
   * 
   * @return The hash code for this CertificateIdentifier.
   */
  public int hashCode()
  {
    // Uses only the SubjectKeyIdentifier, which stays consistent with equals because equal objects
    // always share it. Throws NullPointerException when none is set.
    return subjectKeyIdentifier_.hashCode();
  }

  /**
   * Checks if this CertificateIdentifier identifies the given X.509 Certificate. Since a
   * RecipientKeyIdentifier does not contain information about the issuer name and serial number, this
   * will only be the case if the SubjectKeyIdentifier matches the SubjectKeyIdentifier of the given
   * certificate.
   * 
   * @param cert The certificate which is to be checked for identification.
   * @return true if this CertificateIdentifier identifies the given X.509 Certificate, otherwise false.
   */
  public boolean identifiesCert(X509Certificate cert)
  {
    boolean result;
    try {
      // Date and OtherKeyAttribute are ignored here. A certificate without a SubjectKeyIdentifier
      // extension gives false instead of an exception.
      result = subjectKeyIdentifier_.equals(new SubjectKeyID(cert));
    } catch (X509ExtensionException e) {
      result = false;
    }
    return result;
  }

  /**
   * Set the date.
   * 
   * @param date The date.
   */
  public void setDate(Date date)
  {
    date_ = date;
  }

  /**
   * Set the OtherKeyAttribute.
   * 
   * @param otherKeyAttribute The otherKeyAttribute.
   */
  public void setOtherKeyAttribute(OtherKeyAttribute otherKeyAttribute)
  {
    otherKeyAttribute_ = otherKeyAttribute;
  }

  /**
   * Returns the DER encoded RecipientKeyIdentifier as an ASN.1 object.
   * 
   * @return The coded object.
   */
  public ASN1Object toASN1Object()
  {
    ConstructedType o = new SEQUENCE();
    // The order SubjectKeyIdentifier, date, other is what decode expects; the date must come right
    // after the SubjectKeyIdentifier.
    o.addComponent(subjectKeyIdentifier_.toASN1Object());
    if (date_ != null) {
      ChoiceOfTime cot = new ChoiceOfTime(date_);
      // Forced to GeneralizedTime because decode only recognises the date in that form; any other
      // time encoding would be read back as an OtherKeyAttribute.
      cot.setEncodingType(ASN.GeneralizedTime);
      o.addComponent(cot.toASN1Object());
    }
    if (otherKeyAttribute_ != null)
      o.addComponent(otherKeyAttribute_.toASN1Object());
    return o;
  }

  /**
   * Returns the string-representation of this object.
   * 
   * @return The string-representation of this object.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("subjectKeyIdentifier: " + subjectKeyIdentifier_.toString());
    if (date_ != null)
      sb.append("\ndate: " + date_.toString());
    if (otherKeyAttribute_ != null)
      sb.append("\nother: " + otherKeyAttribute_.toString());
    return sb.toString();
  }

  // package-private members
  SubjectKeyID subjectKeyIdentifier_;

  Date date_;

  OtherKeyAttribute otherKeyAttribute_;

}
