package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Hashtable;

import javax.crypto.SecretKey;

/**
 * OtherRecipientInfo enables extensible support for recipient key management
 * and transport techniques which are not otherwise covered by the CMS
 * RecipientInfo types.
 * OtherRecipientInfo type is a SEQUENCE that associates an ObjectID with a
 * corresponding protocol syntax; together they identify the layout
 * of the recipient information and the semantics.
 * 
 */
public class OtherRecipientInfo extends RecipientInfo {

  /**
   * Cached Class object for OtherRecipientInfoValue, loaded on the first register call and reused
   * afterwards.
   */
  static Class valueClass;
  
  /**
   * Maps a type ObjectID to the registered OtherRecipientInfoValue class. It is read and written
   * only through the synchronized static create and register methods.
   */
  private static Hashtable implementations = new Hashtable(5);

  ObjectID type;

  OtherRecipientInfoValue value;

  /**
   * Construct an OtherRecipientInfo
   * 
   */
  public OtherRecipientInfo() {
    // This recipient info type never writes the version; toASN1Object encodes only the type and
    // the value. Until a value is supplied through the value constructor or decode, value is null
    // and every delegating method throws NullPointerException.
    this.version_ = -1;
  }

  /**
   * Create an OtherRecipientInfo from this ASN.1 encoded data.
   * 
   * @param value - the ASN.1 encoded data.
   * @exception CodingException 
   */
  public OtherRecipientInfo(ASN1Object value) throws CodingException {
    this();
    decode(value);
  }

  /**
   * Construct an OtherRecipientInfo using an OtherRecipientInfoValue
   * implementation
   * 
   * @param orivalue The OtherRecipientInfoValue implementation.
   */
  public OtherRecipientInfo(OtherRecipientInfoValue orivalue) {
    this();
    if (orivalue == null)
      throw new NullPointerException(
          "Cannot create OtherRecipientInfo from null value!");
    // The type, key encryption algorithm and provider are read from the value once, here. A value
    // should have them set before it is wrapped.
    value = orivalue;
    type = value.getType();
    if (type == null)
      throw new NullPointerException(
          "Cannot create OtherRecipientInfo. Missing type ID!");
    keyEncryptionAlgorithm_ = value.getKeyEncryptionAlgorithm();
    securityProvider_ = value.getSecurityProvider();
  }

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      // A missing class is reported as an error, not a checked exception, because register cannot
      // work without it.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Create an OtherRecipientInfoValue for the given type ID.
   * 
   * @param otherRecipientType The type ID.
   * @exception InstantiationException If creation of an
   *  OtherRecipientInfoValue instance is not possible.
   */
  public synchronized static OtherRecipientInfoValue create(
      ObjectID otherRecipientType) throws InstantiationException {
    // An unregistered type fails with InstantiationException, and decode answers that by using a
    // generic value.
    Class cls = (Class) implementations.get(otherRecipientType);
    if (cls == null)
      throw new InstantiationException("No known implementation for "
          + otherRecipientType.getName());
    try {
      // The registered class needs an accessible no-argument constructor. InstantiationException
      // from newInstance passes through unchanged; IllegalAccessException is rewrapped.
      return (OtherRecipientInfoValue) cls.newInstance();
    } catch (IllegalAccessException ex) {
      throw new InstantiationException("Error when trying to create a " + cls
          + "instance for " + otherRecipientType + ": " + ex.getMessage());
    }
  }

  /**
   * Register a new class extending OtherRecipientInfoValue.
   * 
   * @param otherRecipientType The type ID.
   * @param otherRecipientClass The OtherRecipientInfoValue class.
   * @exception IllegalArgumentException The class does not extend OtherRecipientInfoValue.
   */
  public synchronized static void register(ObjectID otherRecipientType,
      Class otherRecipientClass) throws IllegalArgumentException {
    Class v;
    if (valueClass != null) {
      v = valueClass;
    } else {
      v = classForName("iaik.cms.OtherRecipientInfoValue");
      valueClass = v;
    }
    // Registering the same type again replaces the earlier class.
    if (v.isAssignableFrom(otherRecipientClass))
      implementations.put(otherRecipientType, otherRecipientClass);
    else
      throw new IllegalArgumentException(
          "Only classes extended from OtherRecipientInfoValue can be registered!");
  }

  /**
   * Decode the ASN.1 encoded data.
   * 
   * @param asn1 The ASN1Object representing this object.
   * @exception CodingException 
   */
  public void decode(ASN1Object asn1) throws CodingException {
    if (!asn1.isA(ASN.SEQUENCE))
      throw new CodingException(
          "Cannot parse OtherRecipientInfo. Invalid ASN.1 type ("
              + asn1.getAsnType() + "). Expected SEQUENCE!");
    // The layout is exactly SEQUENCE { type ObjectID, value }, the same two parts toASN1Object
    // writes.
    if (asn1.countComponents() != 2)
      throw new CodingException(
          "Cannot parse OtherRecipientInfo. Invalid number of components ("
              + asn1.countComponents() + "). Expected 2!");
    type = (ObjectID) asn1.getComponentAt(0);
    if (type == null)
      throw new CodingException(
          "Cannot create OtherRecipientInfo. Missing type ID!");
    try {
      value = create(type);
      value.decode(asn1.getComponentAt(1));
    } catch (InstantiationException ex) {
      // An unknown type still decodes, so a message with foreign recipient infos stays readable. A
      // CodingException from the value's own decode is not caught and propagates.
      value = new UnknownOtherRecipientInfoValue(type);
      value.decode(asn1.getComponentAt(1));
    }
  }

  /**
   * Decrypt the CEK.
   * 
   * @param privateKey The key material used for decryption.
   * @param rid The recipient key identifier of
   *  this RecipientInfo  or the recipient certificate's key identifier.
   * @param ceKeyAlgorithm The content-encryption algorithm.
   * @return The decrypted CEK.
   * @exception InvalidKeyException The decryption key is not valid.
   * @exception CMSException 
   */
  public SecretKey decryptKey(Key privateKey, KeyIdentifier rid,
      String ceKeyAlgorithm) throws InvalidKeyException, CMSException {
    return value.decryptKey(privateKey, rid, ceKeyAlgorithm);
  }

  /**
   * Encrypts the content-encryption key by means of the wrapped
   * OtherRecipientInfoValue.
   * 
   * @param cek The already generated content-encryption key.
   */
  public void encryptKey(SecretKey cek) throws CMSException {
    value.encryptKey(cek);
  }

  public byte[] getEncryptedKey(KeyIdentifier recipientID)
      throws CMSException {
    return value.getEncryptedKey(recipientID);
  }

  public KeyIdentifier[] getRecipientIdentifiers() {
    return value.getRecipientIdentifiers();
  }

  public CertificateIdentifier isRecipientInfoFor(X509Certificate cert) {
    return value.isRecipientInfoFor(cert);
  }

  public boolean isRecipientInfoFor(KeyIdentifier rid) {
    return value.isRecipientInfoFor(rid);
  }

  public void setSecurityProvider(SecurityProvider securityProvider) {
    // The provider is set on both this object and the value so that both use the same one.
    this.securityProvider_ = securityProvider;
    value.setSecurityProvider(securityProvider);
  }

  public ASN1Object toASN1Object() throws CodingException {
    ConstructedType cType = new SEQUENCE();

    cType.addComponent(this.type);
    cType.addComponent(value.toASN1Object());

    return cType;
  }

  public java.lang.String toString() {
    StringBuffer sbuff = new StringBuffer();
    sbuff.append("oriType: " + this.type.getName() + "\n");
    sbuff.append(value);
    return sbuff.toString();
  }

}
