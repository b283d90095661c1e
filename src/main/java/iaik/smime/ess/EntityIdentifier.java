package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SubjectKeyID;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

/**
 * This class represents a EntityIdentifier as defined in RFC 2634, which is used in MLData.
 */
public class EntityIdentifier implements CertificateIdentifier {

  private static boolean debug = DebugCMS.getDebugMode() && EntityIdentifier.debug;

  /**
   * The <code>iaik.cms.CertificateIdentifier</code> object identifying the entity.
   */
  private CertificateIdentifier certificateIdentifier;


  /**
   * Creates a EntityIdentifier object from the given encoded EntityIdentifier object.
   * @param entityIdentifier The entity identifier this object shall be initialized from.
   * @exception CodingException If the given entityIdentifier could not be decoded.
   */
  public EntityIdentifier(ASN1Object entityIdentifier) throws CodingException {
    // The identifier kind is decided by decode from the ASN.1 type.
    decode(entityIdentifier);
  }


  /**
   * Creates a EntityIdentifier object from the given <code>iaik.cms.CertificateIdentifier</code>. The keyID
   * type of the given CertificateIdentifier <i>must</i> be either 0 (IssuerAndSerialNumber) or 1 (SubjectKeyIdentifier).
   * @param certIdentifier The certificate identifier this object shall be initialized from.
   * @exception IllegalArgumentException If the key identifier type of the given certificate identifier is
   * neither <code>CertificateIdentifier.ISSUER_AND_SERIALNUMBER</code> nor <code>CertificateIdentifier.SUBJECT_KEY_IDENTIFIER</code>.
   */
  public EntityIdentifier(CertificateIdentifier certIdentifier) {
    // Only the two kinds that decode can read back are accepted, so encoding and decoding stay
    // symmetric.
    if ((certIdentifier.getKeyIdType() !=
        CertificateIdentifier.ISSUER_AND_SERIALNUMBER) &&
        (certIdentifier.getKeyIdType() !=
        CertificateIdentifier.SUBJECT_KEY_IDENTIFIER))
    {
      throw new IllegalArgumentException(
        "Only IssuerAndSerialNumber or SubjectKeyIdentifier are allowed!"
      );
    }
    else {
      // The given identifier is kept by reference.
      this.certificateIdentifier = certIdentifier;
    }
  }


  /**
   * Decodes the value part of the given encoded EntityIdentifier object into this.
   * @param entityIdentifier The objects value part, which shall be decoded into this object.
   * @exception CodingException If the given ASN.1 object could not be decoded.
   */
  public void decode(ASN1Object entityIdentifier)
      throws CodingException
  {
    // The CHOICE is resolved by tag. A SEQUENCE is an IssuerAndSerialNumber, and anything else is
    // treated as a SubjectKeyID.
    if (entityIdentifier.isA(ASN.SEQUENCE)) {
      this.certificateIdentifier = new IssuerAndSerialNumber(entityIdentifier);
      if (this.certificateIdentifier == null) {
        throw new CodingException("Missing IssuerAndSerialNumber!");
      }
    }
    else {
      this.certificateIdentifier = new SubjectKeyID(entityIdentifier);
      if (certificateIdentifier == null) {
        throw new CodingException("Missing SubjectKeyIdentifier!");
      }
    }
  }


  /**
   * Compares this EntityIdentifier object with the given object for equality.
   * @param obj The object to compare with.
   * @return If the given obj is a EntityIdentifier object and has the same certIdentifier value,
   * true is returned; otherwise false.
   */
  public boolean equals(Object obj) {
    boolean equals = false;
    if (this == obj) {
      equals = true;
    }
    else if (obj instanceof EntityIdentifier) {
      EntityIdentifier other = (EntityIdentifier) obj;
      // Identifiers of different kinds are never equal, and their own equals is consulted only
      // when the kinds match.
      if (getKeyIdType() == other.getKeyIdType()) {
        equals = this.certificateIdentifier.equals(other.getCertificateIdentifier());
      }
    }
    return equals;
  }


  /**
   * Returns the certificate identifier of this EntityIdentifier.
   * @return The certificate identifier of this EntityIdentifier.
   */
  public CertificateIdentifier getCertificateIdentifier() {
    return this.certificateIdentifier;
  }


  /**
   * Returns the identifier type for this EntityIdentifier.
   * @return 0 for <code>iaik.cms.IssuerAndSerialNumber</code> or 1 for <code>iaik.cms.SubjectKeyID</code>.
   * @see iaik.cms.CertificateIdentifier#getKeyIdType()
   * @see iaik.cms.IssuerAndSerialNumber
   * @see iaik.cms.SubjectKeyID
   */
  public int getKeyIdType() {
    return this.certificateIdentifier.getKeyIdType();
  }


  /**
   * Returns a printable form of the identifier type associated with this EntityIdentifier.
   * @return The key id type name of the contained certificate identifier.
   * @see iaik.cms.CertificateIdentifier#getKeyIdTypeName()
   * @see iaik.cms.IssuerAndSerialNumber
   * @see iaik.cms.SubjectKeyID
   */
  public String getKeyIdTypeName() {
    return this.certificateIdentifier.getKeyIdTypeName();
  }


  /**
   * Get the hash code of this certificate identifier.
   * See <code>java.lang.Object.hashCode()</code> for the general contract of this method.
   * @return The hash code value for this certIdentifier object.
   */
  public int hashCode() {
    // Delegating keeps hashCode consistent with equals, which requires equal wrapped identifiers.
    return this.certificateIdentifier.hashCode();
  }


  /**
   * Does this identifier identify the given certificate?
   * @param certificate The X.509 certificate to check.
   * @return true if this identifier holds a IssuerAndSerialNumber that identifies the given certificate
   * or a SubjectKeyID with the given key id; otherwise false.
   * @see iaik.cms.CertificateIdentifier#identifiesCert(iaik.x509.X509Certificate)
   */
  public boolean identifiesCert(X509Certificate certificate) {
    return this.certificateIdentifier.identifiesCert(certificate);
  }


  /**
   * This method is used as support for MLData, see {@link iaik.smime.ess.MLData MLData} for
   * details.
   * Each entity within a security mail list and any mail lists within
   * the mail list has a corresponding EntityIdentifier value. This is the way to identify
   * the mail list or recipient.
   * @param mlData The mlData containing the identifier this EntityIdentifier shall be tested against.
   * @return True if the given MLData has a MailListIdentifier which equals
   * this EntityIdentifier's value; otherwise false.
   * @see iaik.smime.ess.MLData#getMailListIdentifier()
   * @see iaik.smime.ess.MLData
   */
  public boolean isMailListIdentifierFor(MLData mlData) {
    // A null or non-EntityIdentifier mail list identifier yields false through equals.
    return equals(mlData.getMailListIdentifier());
  }

  /**
   * Return the ASN.1 encoded representation of this EntityIdentifier object.
   * @return The ASN.1 encoded representation of this EntityIdentifier.
   */
  public ASN1Object toASN1Object() {
    try {
      // The wrapped identifier is encoded bare, without an extra wrapper, so decode tells the
      // kinds apart only by its ASN.1 type.
      return this.certificateIdentifier.toASN1Object();
    }
    catch (CodingException ex) {
      // this should not happen...
      throw new InternalErrorException(
        new StringBuffer("Error encoding certificate identifier: ")
          .append(ex.getMessage()).toString(), ex);
    }
  }

  /**
   * Returns a description of this EntityIdentifier as a String.
   * @return A description of this EntityIdentifier as a String.
   */
  public String toString() {
    return this.certificateIdentifier.toString();
  }

}
