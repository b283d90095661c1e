package iaik.smime.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.IssuerAndSerialNumber;

/**
 * Microsoft Outlook encryption certificate preference attribute. Thereby a
 * sender may specify the prefered certificate he would like to encrypt with.
 * That means that this attribute must b protected by integrity (e.g. a signed
 * attribute) in order not be be able to being manipulated.
 * <p>
 * OID of this attribute: 1.3.6.1.4.1.311.16.4
 * 
 */
public class MSOEEncryptionKeyPreference extends AttributeValue {

  /**
   * OID of this attribute.
   */
  public final static ObjectID oid = new ObjectID("1.3.6.1.4.1.311.16.4",
      "MSOE Encryption CertID");

  /**
   * DebugMode of this class.
   */
  private static boolean debugMode = DebugCMS.getDebugMode()
      && MSOEEncryptionKeyPreference.debugMode;

  // static constructor block
  static {
    // attributeClass has no initializer, so the value assigned in this block is not reset when the
    // later static fields are set up.
    if (MSOEEncryptionKeyPreference.attributeClass == null) {
      MSOEEncryptionKeyPreference.attributeClass = MSOEEncryptionKeyPreference
          .loadClass("iaik.smime.attributes.MSOEEncryptionKeyPreference");
    }
    // Registers this class under oid, so Attribute can create instances of it when it parses
    // attributes of this type.
    Attribute.register(MSOEEncryptionKeyPreference.oid,
        MSOEEncryptionKeyPreference.attributeClass);
  }

  /**
   * AttributeClass used for registration at Attribute.
   */
  static Class attributeClass;

  /** holds the ecnryption cert id as issuer and serial number */
  private IssuerAndSerialNumber encryptionCertID;

  /**
   * Load a class dynamically.
   * 
   * @param className the name of the class to be loaded
   * @return the class being loaded
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      // Class.forName throws a checked exception, which a static initializer cannot throw;
      // rethrowing it as NoClassDefFoundError makes class loading fail instead.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  public MSOEEncryptionKeyPreference() {
    super();
  }

  public MSOEEncryptionKeyPreference(ASN1Object preference)
      throws CodingException {
    this();
    decode(preference);
  }

  public MSOEEncryptionKeyPreference(IssuerAndSerialNumber signingCertID) {
    this();
    // Null is rejected here because equals and hashCode call methods on encryptionCertID.
    if (signingCertID == null) {
      throw new IllegalArgumentException(
          "Cannot create MSOEEncryptionKeyPreference. Missing issuerAndSerialNumber!");
    }
    this.encryptionCertID = signingCertID;
  }

  public void decode(ASN1Object preference) throws CodingException {
    // The value is read as a plain IssuerAndSerialNumber, with no context-specific tag around it.
    this.encryptionCertID = new IssuerAndSerialNumber(preference);
  }

  public boolean equals(Object obj) {
    boolean retval = false;

    if (this == obj) {
      retval = true;
    } else if (obj instanceof MSOEEncryptionKeyPreference) {
      MSOEEncryptionKeyPreference other = (MSOEEncryptionKeyPreference) obj;

      retval = encryptionCertID.equals(other.encryptionCertID);
    }

    return retval;
  }

  public ObjectID getAttributeType() {
    return oid;
  }

  public IssuerAndSerialNumber getEncryptionCertID() {
    return encryptionCertID;
  }

  public int hashCode() {
    // Equal instances share the oid and have equal identifiers, so their hash codes agree.
    return oid.hashCode() + encryptionCertID.hashCode();
  }

  public ASN1Object toASN1Object() throws CodingException {
    return encryptionCertID.toASN1Object();
  }

  public String toString() {
    StringBuffer toStringBuf = new StringBuffer();
    toStringBuf.append(encryptionCertID);

    return toStringBuf.toString();
  }
}
