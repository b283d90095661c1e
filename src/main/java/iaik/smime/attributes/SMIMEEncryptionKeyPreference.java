package iaik.smime.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.RecipientKeyIdentifier;
import iaik.cms.SubjectKeyID;

/**
 * SMIMEEncryptionKeyPreference attribute. This attribute specifies the
 * identifier of the certificate preferred for encryption, given as issuer and
 * serial number, recipient key identifier or subject key identifier.
 */
public class SMIMEEncryptionKeyPreference extends AttributeValue {

  /**
   * DebugMode of this class.
   */
  private static boolean debugMode = DebugCMS.getDebugMode()
      && SMIMEEncryptionKeyPreference.debugMode;

  public static final ObjectID oid = ObjectID.encrypKeyPref;

  // static constructor block
  static {
    // attributeClass has no initializer, so the class assigned here is kept after the remaining
    // static fields are initialized.
    if (SMIMEEncryptionKeyPreference.attributeClass == null) {
      SMIMEEncryptionKeyPreference.attributeClass = SMIMEEncryptionKeyPreference
          .loadClass("iaik.smime.attributes.SMIMEEncryptionKeyPreference");
    }
    // Registered under the same OID that getAttributeType returns, so parsed attributes of this
    // type become instances of this class.
    Attribute.register(ObjectID.encrypKeyPref,
        SMIMEEncryptionKeyPreference.attributeClass);
  }

  /**
   * AttributeClass used for registration at Attribute.
   */
  static Class attributeClass;

  /** holds the encryption cert id as a subject key id, rec key id, or  issuer and serial number */
  private CertificateIdentifier encryptionCertID;

  /**
   * Load a class dynamically.
   * 
   * @param className
   *            the name of the class to be loaded
   * @return the class being loaded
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
  public SMIMEEncryptionKeyPreference() {
    super();
  }

  /**
   * constructor used for decoding of this attributes
   *
   * @param preference the DER encoded asn.1 object containing the data of this attibute
   * @exception CodingException if DER encoding is violated
   */
  public SMIMEEncryptionKeyPreference(ASN1Object preference) throws CodingException {
    this();
    decode(preference);
  }

  /**
   * constructor with encryption certificate identifier as object.
   * 
   * @param encryptionCertID the certificate identifier of the recipient to encrypt for
   * @exception IllegalArgumentException if the encryption cert identifier is missing
   */
  public SMIMEEncryptionKeyPreference(CertificateIdentifier encryptionCertID) {
    this();
    // Null is rejected here because equals and hashCode call methods on the identifier.
    if (encryptionCertID == null) {
      throw new IllegalArgumentException(
          "Cannot create SMIMEEncryptionKeyPreference. Missing certificate identifier!");
    }
    this.encryptionCertID = encryptionCertID;
  }

  /**
   * decode
   * 
   * @param preference
   *            ASN1Object containing the data of this attribute
   * @exception CodingException
   *                if the object is not context specific or has an unknown tag
   */
  public void decode(ASN1Object preference) throws CodingException {
    // The identifier takes one of three forms, told apart only by its tag: [0]
    // IssuerAndSerialNumber, [1] RecipientKeyIdentifier, [2] SubjectKeyID.
    if (!preference.isA(ASN.CON_SPEC)) {
      throw new CodingException(
          "Invalid ASN.1 SMIMEEncryptionKeyPreference. Expected context specific.");
    }
    CON_SPEC conSpec = (CON_SPEC) preference;

    switch (conSpec.getAsnType().getTag()) {
      case 0:
        // Implicit tagging hides the universal type, so the content must be read as a SEQUENCE
        // before it can be parsed.
        conSpec.forceImplicitlyTagged(ASN.SEQUENCE);
        encryptionCertID = new IssuerAndSerialNumber((ASN1Object) conSpec.getValue());
        break;
      case 1:
        conSpec.forceImplicitlyTagged(ASN.SEQUENCE);
        encryptionCertID = new RecipientKeyIdentifier((ASN1Object) conSpec.getValue());
        break;
      case 2:
        // The subject key identifier is carried as an OCTET STRING under tag [2].
        conSpec.forceImplicitlyTagged(ASN.OCTET_STRING);
        encryptionCertID = new SubjectKeyID((ASN1Object) conSpec.getValue());
        break;
      // Any other tag fails decoding rather than being skipped.
      default:
        throw new CodingException(
            "Invalid recipient id for "
                + "SMIMEEncryptionKeyPreference attribute: "
                + conSpec.getAsnType().getTag());
    }
  }

  /**
   * Compare this SMIMEEncryptionKeyPreference with the given Object.
   * 
   * @param obj
   *            Object to be compared with this SMIMEEncryptionKeyPreference
   * @return true if the given object is equal to this SMIMEEncryptionKeyPreference object
   */
  public boolean equals(Object obj) {
    boolean retval = false;

    if (this == obj) {
      retval = true;
    } else if (obj instanceof SMIMEEncryptionKeyPreference) {
      SMIMEEncryptionKeyPreference other = (SMIMEEncryptionKeyPreference) obj;

      retval = encryptionCertID.equals(other.encryptionCertID);
    }

    return retval;
  }

  /**
   * getAttributeType
   * 
   * @return a ObjectID identifying the type of this attribute
   */
  public ObjectID getAttributeType() {
    return SMIMEEncryptionKeyPreference.oid;
  }

  public CertificateIdentifier getEncryptionCertID() {
    return encryptionCertID;
  }

  /**
   * hashCode
   * 
   * @return the hashcode for the current object
   */
  public int hashCode() {
    return SMIMEEncryptionKeyPreference.oid.hashCode()
        + encryptionCertID.hashCode();
  }

  /**
   * toASN1Object
   * 
   * @return a ASN1Object encoding this attribute
   * @exception CodingException
   *                if the encryption cert id is missing or of unknown type
   */
  public ASN1Object toASN1Object() throws CodingException {
    // Checked here because the empty constructor leaves the identifier unset.
    if (encryptionCertID == null) {
      throw new CodingException(
          "Cannot encode SMIMEEncryptionKeyPreference with missing encryption cert id!");
    }

    int conSpecTag = 0;

    // key id type 1 is tagged [2], key id type 2 is tagged [1]
    switch (encryptionCertID.getKeyIdType()) {
      // These tags must match the ones read in decode, so that an encoded value decodes back into
      // the same identifier class.
      case 0:
        conSpecTag = 0;
        break;
      case 1:
        conSpecTag = 2;
        break;
      case 2:
        conSpecTag = 1;
        break;
      default:
        throw new CodingException(
            "Invalid recipient id for "
                + "SMIMEEncryptionKeyPreference attribute: "
                + encryptionCertID.getKeyIdType());
    }

    // Wraps the identifier's own encoding in the chosen tag; for example, key id type 1 is written
    // under [2]. Decode reads every tag as implicitly tagged.
    return new CON_SPEC(conSpecTag, encryptionCertID.toASN1Object(), true);
  }

  /**
   * toString
   * 
   * @return a String giving content information of this attribute
   */
  public String toString() {
    StringBuffer toStringBuf = new StringBuffer();
    toStringBuf.append(encryptionCertID);

    return toStringBuf.toString();
  }
}
