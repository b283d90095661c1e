package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;
import iaik.cms.attributes.CMSContentType;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Locale;
import java.util.Vector;

/**
 * The SignerInfo type of the CMS SignedData structure.
 */

public class SignerInfo implements ASN1Type {

  private static boolean debug = DebugCMS.getDebugMode()
      && SignerInfo.debug;

  private int version;

  private CertificateIdentifier signerIdentifier;

  private AlgorithmID digestAlgorithm;

  private Attribute[] signedAttributes;

  private AlgorithmID signatureAlgorithm;

  private byte[] signatureValue;

  private Attribute[] unsignedAttributes;

  /**
   * The security provider instance to use.
   */
  private SecurityProvider securityProvider;

  private PrivateKey privateKey;

  /**
   * The source from which the content digest is obtained.
   */
  private ContentSource content;

  private boolean signatureSet;

  private boolean signatureFixed;

  // ================== public methods ===========================

  /**
   * Creates a new, empty SignerInfo.
   */
  public SignerInfo () {
    this.reset();
    // Starts at version 1 with SHA-1 and rsaEncryption. The signer identifier and private key stay
    // null until decode or other code supplies them.
    this.digestAlgorithm = (AlgorithmID) AlgorithmID.sha1.clone();
    this.signatureAlgorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
  }

  /**
   * Creates an SignerInfo from its ASN.1 encoding.
   * 
   * @param asn1Object
   *          the ASN.1 encoding of a SignerInfo
   * @throws CodingException
   *           if the given data does not represent a valid SignerInfo.
   */
  public SignerInfo (ASN1Object asn1Object) throws CodingException {
    this.reset();
    this.decode(asn1Object);
  }

  /**
   * Creates a SignerInfo with default signature algorithm.
   * 
   * @param signerId
   *          the signer's cert identifier
   * @param digestAlgorithm
   *          the digest algorithm
   * @param key
   *          the private key to sign the data
   */
  public SignerInfo (CertificateIdentifier signerId, AlgorithmID digestAlgorithm,
      PrivateKey key) {
    // Passing null for the signature algorithm makes the three-argument form derive it from the
    // key type.
    this(signerId, digestAlgorithm, null, key);
  }

  /**
   * Creates a SignerInfo with the given signature algorithm.
   * 
   * @param signerId
   *          the signer's cert identifier
   * @param digestAlgorithm
   *          the digest algorithm
   * @param signatureAlgorithm
   *          the signature Algorithm to be used.
   * @param key
   *          the private key to sign the data
   */
  public SignerInfo (CertificateIdentifier signerId, AlgorithmID digestAlgorithm,
      AlgorithmID signatureAlgorithm, PrivateKey key) {

    // Checked first because getKeyIdType is called on it right after.
    if (signerId == null) {
      throw new IllegalArgumentException("Signer ID must not be null!");
    }
    this.reset();
    int keyIdType = signerId.getKeyIdType();
    // CMS ties the SignerInfo version to the sid choice. A subject key identifier (key id type 1)
    // gives version 3, and issuer and serial number (type 0) keeps version 1. Any other type is
    // rejected.
    switch (keyIdType) {
      case 1:
        // subject key identifier
        this.version = 3;
        break;
      case 0:
        // issuer and serial number: keep version 1
        break;
      default:
        throw new IllegalArgumentException("Invalid signerIdentifier! "
            + "Expected SubjectKeyIdentifier or IssuerAndSerialNumber!");
    }
    this.signerIdentifier = signerId;
    // A null algorithm is derived from the key. With a null key this gives rsaEncryption and
    // SHA-1.
    this.signatureAlgorithm = (signatureAlgorithm == null) ? defaultSignatureAlgorithm(key)
        : signatureAlgorithm;
    this.digestAlgorithm = (digestAlgorithm == null) ? defaultDigestAlgorithm(key)
        : digestAlgorithm;
    this.privateKey = key;
  }

  /**
   * Returns the default signature algorithm for the given private key.
   * 
   * @param key
   *          the private key for which the matching signature algorithm has to be returned (may be <code>null</code>)
   * @return the default signature algorithm
   */
  private static final AlgorithmID defaultSignatureAlgorithm (PrivateKey key) {
    AlgorithmID algorithm;
    // A null key is allowed and yields rsaEncryption. Matching on the key's algorithm name ignores
    // case, and any name other than RSA, DSA or ECDSA also falls back to rsaEncryption.
    if (key == null) {
      algorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
    } else {
      String keyAlgorithm = key.getAlgorithm();
      if (keyAlgorithm.equalsIgnoreCase("RSA")) {
        algorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
      } else if (keyAlgorithm.equalsIgnoreCase("DSA")) {
        algorithm = (AlgorithmID) AlgorithmID.dsaWithSHA.clone();
      } else if (keyAlgorithm.equalsIgnoreCase("ECDSA")) {
        algorithm = (AlgorithmID) AlgorithmID.ecdsa_With_SHA1.clone();
      } else {
        algorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
      }
    }
    return algorithm;
  }

  /**
   * Returns the default digest algorithm for the given private key based on the key length if key is an RSA key.
   * 
   * @param key
   *          the private key for which the matching signature algorithm has to be returned (may be <code>null</code>)
   * @return the default digest algorithm
   */
  private static final AlgorithmID defaultDigestAlgorithm (PrivateKey key) {
    AlgorithmID algorithm;
    if (key == null) {
      algorithm = (AlgorithmID) AlgorithmID.sha1.clone();
    } else {
      String keyAlgorithm = key.getAlgorithm();
      // Only RSA keys get a length-based digest. For example, a 1024-bit key gets SHA-1, a
      // 2048-bit key SHA-256 and a 4096-bit key SHA-512. Both bounds are inclusive, so 1248 bits
      // still gives SHA-1 and 3248 bits SHA-256. Every other key type gets SHA-1.
      if (keyAlgorithm.equalsIgnoreCase("RSA")) {
        int length = Util.getKeyLength(key);
        if (length <= 1248) {
          algorithm = (AlgorithmID) AlgorithmID.sha1.clone();
        } else if (length <= 3248) {
          algorithm = (AlgorithmID) AlgorithmID.sha256.clone();
        } else {
          algorithm = (AlgorithmID) AlgorithmID.sha512.clone();
        }
      } else {
        algorithm = (AlgorithmID) AlgorithmID.sha1.clone();
      }
    }
    return algorithm;
  }

  private void reset () {
    // Version 1 is the issuer-and-serial default; the signer constructor raises it to 3 for a
    // subject key identifier. signatureFixed is not cleared here.
    this.version = 1;
    this.signedAttributes = null;
    this.unsignedAttributes = null;
    this.signatureSet = false;
  }

  void calculateSignature () throws CMSException {

    // Computes the signature only if no value is held yet. This needs content set through
    // setContent and a private key. If a value is already held, the method only checks that any
    // signed attributes include a message digest.
    if (this.signatureValue == null) {
      try {
        // sign the data
        SecurityProvider secProvider = this.securityProvider;
        if (secProvider == null) {
          secProvider = SecurityProvider.getSecurityProvider();
        }

        // The digest is merged in as a messageDigest attribute before the presence check, so the
        // choice between signing the hash and signing the attributes is made on the list Utils
        // returns.
        byte[] digest = this.content.getMessageDigest(this.digestAlgorithm);

        this.signedAttributes = Utils.addMessageDigestAttribute(this.signedAttributes, digest);
        boolean signedAttributesAvailable = this.signedAttributes != null
            && this.signedAttributes.length != 0;
        if (!signedAttributesAvailable) {
          // Without signed attributes the content digest itself is signed. The value is stored
          // directly, so signatureFixed stays false and later signed-attribute changes still
          // discard it.
          this.signatureValue = secProvider.calculateSignatureFromHash(this.signatureAlgorithm,
              this.digestAlgorithm, this.privateKey, digest);
        } else {
          // With signed attributes, the DER encoding of the attribute SET built with the true flag
          // is signed. It is stored through setSignatureValue, which fixes it: later
          // signed-attribute changes no longer clear it, and it is not recalculated.
          byte[] tbs = DerCoder.encode(ASN.createSetOf(this.signedAttributes, true));
          setSignatureValue(secProvider.calculateSignatureFromSignedAttributes(
              this.signatureAlgorithm, this.digestAlgorithm, this.privateKey, tbs));
        }
      } catch (Exception ex) {
        // Every failure, including a missing content source or key, is reported as CMSException
        // carrying only the message text.
        throw new CMSException("Unable to calculate signature: " + ex.toString());
      }

    } else {
      // A preset value is kept as is. If signed attributes exist, one of them must be a
      // messageDigest, since verification compares against it. A null or empty list passes.
      if (this.signedAttributes != null && this.signedAttributes.length > 0) {
        boolean contains = false;
        for (int i = 0; i < signedAttributes.length; i++) {
          if (this.signedAttributes[i].getType().equals(ObjectID.messageDigest)) {
            contains = true;
            break;
          }
        }
        if (!contains) {
          throw new CMSException("Message digest not included in signed attributes!");
        }
      }
    }
  }

  /**
   * Must be set before calculateSignature, getDigest or verifySignature(PublicKey), which all take
   * the content digest from it.
   */
  void setContent (ContentSource content) {
    this.content = content;
  }

  /**
   * Adds an authenticated (signed) attribute.
   * 
   * @param attribute
   *          the attribute
   */
  public void addSignedAttribute (Attribute attribute) {
    // Null is ignored. Each call copies the list into a new array one element longer.
    if (attribute != null) {
      if (this.signedAttributes == null || this.signedAttributes.length == 0) {
        this.signedAttributes = new Attribute[] { attribute };
      } else {
        Attribute[] newAttributes = new Attribute[this.signedAttributes.length + 1];
        System.arraycopy(this.signedAttributes, 0, newAttributes, 0, this.signedAttributes.length);
        newAttributes[this.signedAttributes.length] = attribute;
        this.signedAttributes = newAttributes;
      }
      // After setSignatureValue has fixed the value, adding an attribute leaves the signature as
      // it was.
      if (!this.signatureFixed) {
        // remove the signature to indicate that the signer info is not yet finished
        this.signatureValue = null;
      }
    }
  }

  /**
   * Adds authenticated (signed) attributes.
   * 
   * @param attributes
   *          the attributes
   */
  public void addSignedAttributes (Attribute[] attributes) {
    if (attributes != null && attributes.length != 0) {
      if (this.signedAttributes == null || this.signedAttributes.length == 0) {
        // When nothing is held yet, the caller's array itself is stored, not a copy. Later writes
        // to it, including the in-place nulling in removeSignedAttribute, are shared with the
        // caller.
        this.signedAttributes = attributes;
      } else {
        Attribute[] newAttributes = new Attribute[this.signedAttributes.length + attributes.length];
        System.arraycopy(this.signedAttributes, 0, newAttributes, 0, this.signedAttributes.length);
        System.arraycopy(attributes, 0, newAttributes, this.signedAttributes.length,
            attributes.length);
        this.signedAttributes = newAttributes;
      }
      if (!this.signatureFixed) {
        // remove the signature to indicate that the signer info is not yet finished
        this.signatureValue = null;
      }
    }
  }

  /**
   * Adds an unauthenticated (unsigned) attribute.
   * 
   * @param attribute
   *          the attribute
   */
  public void addUnSignedAttribute (Attribute attribute) {
    // Unsigned attributes never touch the signature value, because CMS does not sign them.
    if (attribute != null) {
      if (this.unsignedAttributes == null || this.unsignedAttributes.length == 0) {
        this.unsignedAttributes = new Attribute[] { attribute };
      } else {
        Attribute[] newAttributes = new Attribute[this.unsignedAttributes.length + 1];
        System.arraycopy(this.unsignedAttributes, 0, newAttributes, 0,
            this.unsignedAttributes.length);
        newAttributes[this.unsignedAttributes.length] = attribute;
        this.unsignedAttributes = newAttributes;
      }
    }
  }

  /**
   * Adds unauthenticated (unsigned) attributes.
   * 
   * @param attributes
   *          the attribute
   */
  public void addUnsignedAttributes (Attribute[] attributes) {
    if (attributes != null && attributes.length != 0) {
      if (this.unsignedAttributes == null || this.unsignedAttributes.length == 0) {
        // The caller's array is stored itself here, as with signed attributes.
        this.unsignedAttributes = attributes;
      } else {
        Attribute[] newAttributes = new Attribute[this.unsignedAttributes.length
            + attributes.length];
        System.arraycopy(this.unsignedAttributes, 0, newAttributes, 0,
            this.unsignedAttributes.length);
        System.arraycopy(attributes, 0, newAttributes, this.unsignedAttributes.length,
            attributes.length);
        this.unsignedAttributes = newAttributes;
      }
    }
  }

  /**
   * Returns <code>true</code> if the signature is already fixed.
   * 
   * @return <code>true</code> if the signature is already fixed
   */
  boolean isSignatureFixed () {
    return this.signatureFixed;
  }

  /**
   * Reads SignerInfo from its ASN.1 encoding.
   * 
   * @param asn1Object
   *          the ASN.1 object containing the encoded SignerInfo.
   * @throws CodingException
   *           if the given ASN.1 object does not contain valid SignerInfo information.
   */
  @Override
  public void decode (ASN1Object asn1Object) throws CodingException {

    // Fields are read by position. idx tracks the optional [0] signed attributes, whose presence
    // shifts every later field by one. Any failure, including a wrong cast, becomes a
    // CodingException.
    int idx = 0;
    try {
      // idx 0
      this.version = ((BigInteger) asn1Object.getComponentAt(idx).getValue()).intValue();
      idx += 1;
      // idx 1
      this.signerIdentifier = new CertificateIdentifierWrapper(asn1Object.getComponentAt(idx))
          .getCertificateIdentifier();
      idx += 1;
      // idx 2
      this.digestAlgorithm = new AlgorithmID(asn1Object.getComponentAt(idx));
      idx += 1;
      boolean signedAttributesPresent = false;
      // idx 3
      ASN1Object signedAttributesObject = asn1Object.getComponentAt(idx);
      // A context-specific tag here can only be the signed attributes. Otherwise this component is
      // the signature algorithm, and idx is not advanced.
      if (signedAttributesObject.isA(ASN.CON_SPEC)) {
        signedAttributesPresent = true;
        ((CON_SPEC) signedAttributesObject).forceImplicitlyTagged(ASN.SET);
        ASN1Object derObject = (ASN1Object) signedAttributesObject.getValue();
        this.signedAttributes = CMSAttributes.parseAttributes(derObject);
        idx += 1;
      }
      // idx 3 or 4
      this.signatureAlgorithm = new AlgorithmID(asn1Object.getComponentAt(idx));
      idx += 1;
      // idx 4 or 5
      this.signatureValue = (byte[]) asn1Object.getComponentAt(idx).getValue();
      idx += 1;
      // Any remaining component is taken as the [1] unsigned attributes. Components after it are
      // not read.
      if (idx < asn1Object.countComponents()) {
        // idx 5 or 6
        CON_SPEC unsigned = (CON_SPEC) asn1Object.getComponentAt(idx);
        unsigned.forceImplicitlyTagged(ASN.SET);
        ASN1Object derObject = (ASN1Object) unsigned.getValue();
        this.unsignedAttributes = CMSAttributes.parseAttributes(derObject);
      }
    } catch (Exception ex) {
      throw new CodingException(ex.toString());
    }
  }

  /**
   * Evaluates the digest value of the content encapsulated in the corresponding SignedData.
   * 
   * @return the digest value
   * @throws CMSException
   *           if an error occurs calculating the digest on the content
   */
  public byte[] getDigest () throws CMSException {
    // Every failure, including an unset content source, is reported as CMSException.
    try {
      return this.content.getMessageDigest(this.digestAlgorithm);
    } catch (Exception ex) {
      throw new CMSException("Cannot calculate the digest on the content: " + ex.getMessage());
    }
  }

  /**
   * Returns the digest algorithm as listed in the SignerInfo.
   * 
   * @return the digest algorithm
   */
  public AlgorithmID getDigestAlgorithm () {
    return this.digestAlgorithm;
  }

  /**
   * Returns the current used security provider instance.
   * 
   * @return the actually used security provider instance or <code>null</code> if the currently set security provider
   *         instance of {@link SecurityProvider} should be used
   * @see SecurityProvider#getSecurityProvider
   * @see #setSecurityProvider
   */
  public SecurityProvider getSecurityProvider () {
    return this.securityProvider;
  }

  /**
   * Returns the signature algorithm as listed in the SignerInfo.
   * 
   * @return the signature algorithm
   */
  public AlgorithmID getSignatureAlgorithm () {
    return this.signatureAlgorithm;
  }

  /**
   * Returns the signature value.
   * 
   * @return the signature value
   */
  public byte[] getSignatureValue () {
    return this.signatureValue;
  }

  /**
   * Returns a signed attribute of specific type.
   * 
   * @param type
   *          identifier of the requested signed attribute type
   * @return the signed attribute or <code>null</code> if there is no such attribute
   */
  public Attribute getSignedAttribute (ObjectID type) {
    if (this.signedAttributes != null) {
      for (int i = 0; i < this.signedAttributes.length; i++) {
        if (this.signedAttributes[i].getType().equals(type)) {
          return this.signedAttributes[i];
        }
      }
      return null;
    } else {
      return null;
    }
  }

  /**
   * Returns the value of a signed attribute of specific type.
   * 
   * @param type
   *          the type of the requested attribute value
   * @return the attribute value or <code>null</code> if there is no such attribute
   * @throws CMSException
   *           if the attribute value cannot be parsed
   */
  public AttributeValue getSignedAttributeValue (ObjectID type) throws CMSException {
    AttributeValue value = null;
    Attribute attribute = this.getSignedAttribute(type);
    if (attribute != null) {
      try {
        value = attribute.getAttributeValue();
        if (value instanceof UnknownAttributeValue) {
          // try to resolve that unknown attribute
          value = CMSAttributes.resolveAttributeValue((UnknownAttributeValue) value);
        }
      } catch (CodingException ex) {
        throw new CMSException("Cannot decode attribute " + type.getName() + ": " + ex.getMessage());
      }
    }
    return value;
  }

  /**
   * Returns the authenticated (signed) attributes included in the SignerInfo.
   * 
   * @return the signed attributes
   */
  public Attribute[] getSignedAttributes () {
    // Never null. Returns the held array itself, not a copy.
    if (this.signedAttributes == null) {
      return new Attribute[0];
    } else {
      return this.signedAttributes;
    }
  }

  /**
   * Returns the signed attributes of a specific type.
   * 
   * @param type
   *          identifier of the requested attribute type
   * @return the signed attributes of the given type (<code>null</code> if there is no signed attribute of the given
   *         type)
   */
  public Attribute[] getSignedAttributes (ObjectID type) {
    // Unlike getSignedAttributes(), this returns null rather than an empty array when nothing
    // matches.
    if (this.signedAttributes != null) {
      Vector vector = new Vector();
      for (int i = 0; i < this.signedAttributes.length; i++) {
        if (this.signedAttributes[i].getType().equals(type)) {
          vector.addElement(this.signedAttributes[i]);
        }
      }
      if (vector.isEmpty()) {
        return null;
      }
      Attribute[] types = new Attribute[vector.size()];
      vector.copyInto(types);
      return types;
    } else {
      return null;
    }
  }

  /**
   * Returns the hash value of data included in the SignerInfo signed attributes.
   * 
   * @return the digest value
   * @exception CMSException
   *              if the signed attributes do no contain valid digest information.
   */
  public byte[] getSignedDigest () throws CMSException {
    // A null list throws here, and an empty list reaches the final throw. Only the first
    // messageDigest attribute and its first value are used.
    if (this.signedAttributes == null) {
      throw new CMSException("No signed attributes included!");
    }

    for (int i = 0; i < this.signedAttributes.length; i++) {
      if (this.signedAttributes[i].getType().equals(ObjectID.messageDigest)) {
        return (byte[]) this.signedAttributes[i].getValue()[0].getValue();
      }
    }

    throw new CMSException("Message digest not included in signed attributes!");
  }

  /**
   * Returns the identifier of the signer's certificate.
   * 
   * @return the identifier of the signer's certificate
   */
  public CertificateIdentifier getSignerIdentifier () {
    return this.signerIdentifier;
  }

  /**
   * Returns the signer's SigningCertificate attribute.
   * 
   * @return the signer's SigningCertificate attribute or <code>null</code> if there is no SigningCertificate
   *         attribute included.
   * @throws CMSException
   *           if an error occurs parsing the SigningCertificate attribute
   */
  public SigningCertificate getSigningCertificateAttribute () throws CMSException {
    Attribute signingCertAttribute = this.getSignedAttribute(ObjectID.signingCertificate);
    SigningCertificate signingCert = null;
    try {
      if (signingCertAttribute != null) {
        // A value not already parsed as SigningCertificate is rebuilt from its ASN.1 form. This
        // instance's provider, possibly null, is passed on.
        AttributeValue value = signingCertAttribute.getAttributeValue();
        if (value != null) {
          if (value instanceof SigningCertificate) {
            signingCert = (SigningCertificate) value;
          } else {
            signingCert = new SigningCertificate(value.toASN1Object());
          }
          signingCert.setSecurityProvider(this.securityProvider);
        }
      }
      return signingCert;
    } catch (CodingException ex) {
      throw new CMSException("Error when parsing SigningCertificate attribute: " + ex.getMessage());
    }
  }

  /**
   * Returns the signer's SigningCertificateV2 attribute.
   * 
   * @return the signer's SigningCertificateV2 attribute or <code>null</code> if there is no SigningCertificateV2
   *         attribute included.
   * @throws CMSException
   *           if an error occurs parsing the SigningCertificateV2 attribute
   */
  public SigningCertificateV2 getSigningCertificateV2Attribute () throws CMSException {
    Attribute signingCertV2Attribute = this.getSignedAttribute(SigningCertificateV2.oid);
    SigningCertificateV2 signingCertV2 = null;
    try {
      if (signingCertV2Attribute != null) {
        AttributeValue value = signingCertV2Attribute.getAttributeValue();
        if (value != null) {
          if (value instanceof SigningCertificateV2) {
            signingCertV2 = (SigningCertificateV2) value;
          } else {
            signingCertV2 = new SigningCertificateV2(value.toASN1Object());
          }
          signingCertV2.setSecurityProvider(this.securityProvider);
        }
      }
      return signingCertV2;
    } catch (CodingException ex) {
      throw new CMSException("Error when parsing SigningCertificateV2 attribute: "
          + ex.getMessage());
    }
  }

  /**
   * Returns an unsigned attribute of specific type.
   * 
   * @param type
   *          identifier of requested unsigned attribute type
   * @return the unsigned attribute or <code>null</code> if there is no such attribute
   */
  public Attribute getUnsignedAttribute (ObjectID type) {
    if (this.unsignedAttributes != null) {
      for (int i = 0; i < this.unsignedAttributes.length; i++) {
        if (this.unsignedAttributes[i].getType().equals(type)) {
          return this.unsignedAttributes[i];
        }
      }
      return null;
    } else {
      return null;
    }
  }

  /**
   * Returns the value of an unsigned attribute of specific type.
   * 
   * @param type
   *          the type of the requested attribute value
   * @return the attribute value or <code>null</code> if there is no such attribute
   * @throws CMSException
   *           if the attribute value cannot be parsed
   */
  public AttributeValue getUnsignedAttributeValue (ObjectID type) throws CMSException {
    AttributeValue value = null;
    Attribute attribute = this.getUnsignedAttribute(type);
    if (attribute != null) {
      try {
        value = attribute.getAttributeValue();
        if (value instanceof UnknownAttributeValue) {
          // try to resolve that unknown attribute
          value = CMSAttributes.resolveAttributeValue((UnknownAttributeValue) value);
        }
      } catch (CodingException ex) {
        throw new CMSException("Cannot decode attribute " + type.getName() + ": " + ex.getMessage());
      }
    }
    return value;
  }

  /**
   * Returns the unauthenticated (unsigned) attributes included in the SignerInfo.
   * 
   * @return the unsigned attributes
   */
  public Attribute[] getUnsignedAttributes () {
    if (this.unsignedAttributes == null) {
      return new Attribute[0];
    } else {
      return this.unsignedAttributes;
    }
  }

  /**
   * Returns the unsigned attributes of a specific type.
   * 
   * @param type
   *          identifier of the requested attribute type
   * @return the unsigned attributes of the given type (<code>null</code> if there is no unsigned attribute of the
   *         given type)
   */
  public Attribute[] getUnsignedAttributes (ObjectID type) {
    if (this.unsignedAttributes != null) {
      Vector vector = new Vector();
      for (int i = 0; i < this.unsignedAttributes.length; i++) {
        if (this.unsignedAttributes[i].getType().equals(type)) {
          vector.addElement(this.unsignedAttributes[i]);
        }
      }
      if (vector.isEmpty()) {
        return null;
      }
      Attribute[] types = new Attribute[vector.size()];
      vector.copyInto(types);
      return types;
    } else {
      return null;
    }
  }

  /**
   * Returns the version of the signerInfo.
   * 
   * @return the version number
   */
  public int getVersion () {
    return this.version;
  }

  /**
   * Checks if the given certificate is the signer's certificate.
   * 
   * @param cert
   *          the certificate to check
   * @return <code>true</code> if the given certificate is the signer's certificate, <code>false</code> otherwise
   * @throws CMSException
   *           if there is a SigningCertificate included in the signed attributes but its structure is malformed
   */
  public boolean isSignerCertificate (X509Certificate cert) throws CMSException {
    // The sid must match first. A certificate that fails it is rejected without looking at any
    // attribute.
    if (!this.signerIdentifier.identifiesCert(cert)) {
      return false;
    }
    // Without signed attributes, a sid match is enough. An empty attribute array also ends in
    // true, since neither signing certificate attribute is found.
    if (this.signedAttributes == null) {
      return true;
    }
    // check SigningCertificate attribute
    SigningCertificate sCert = this.getSigningCertificateAttribute();
    SigningCertificateV2 sCertV2 = this.getSigningCertificateV2Attribute();
    if (sCert == null && sCertV2 == null) {
      return true;
    }
    // When both SigningCertificate and SigningCertificateV2 are present, the certificate must be
    // accepted by both.
    try {
      boolean isSignerCert = true;
      if (sCert != null) {
        // check if the certificate is one of the included ones
        isSignerCert = sCert.isSignerCertificate(cert);
      }
      if (isSignerCert) {
        if (sCertV2 != null) {
          isSignerCert = sCertV2.isSignerCertificate(cert);
        }
        if (isSignerCert) {
          return true;
        }
      }
    } catch (NoSuchAlgorithmException ex) {
      throw new CMSException(
          "Cannot check included SigningCertificate attribute: Algorithm not supported: "
              + ex.toString());
    }
    return false;
  }

  /**
   * Removes all attributes of specific type.
   * 
   * @param type
   *          the ObjectID of the attribute to be deleted
   */
  public void removeSignedAttribute (ObjectID type) {
    if (this.signedAttributes != null) {
      // Works in two passes. Matches are first nulled in the held array, then the survivors are
      // copied in order into an array shorter by the count; for example, 5 attributes with 2
      // matches give 3.
      int nrOfDeletes = 0;
      for (int i = 0; i < this.signedAttributes.length; i++) {
        if (this.signedAttributes[i].getType().equals(type)) {
          this.signedAttributes[i] = null;
          nrOfDeletes++;
        }
      }
      if (nrOfDeletes > 0) {
        Attribute[] newAttributes = new Attribute[this.signedAttributes.length - nrOfDeletes];
        for (int i = 0, j = 0; i < this.signedAttributes.length; i++) {
          if (this.signedAttributes[i] != null) {
            newAttributes[j] = this.signedAttributes[i];
            j++;
          }
        }
        this.signedAttributes = newAttributes;
      }
      // Unless the signature is fixed, it is cleared whenever an array is held, even if no
      // attribute matched.
      if (!this.signatureFixed) {
        // remove the signature to indicate that the signer info is not yet finished
        this.signatureValue = null;
      }
    }
  }

  /**
   * Removes all attributes of specific type.
   * 
   * @param type
   *          the ObjectID of the attribute to be deleted
   */
  public void removeUnSignedAttribute (ObjectID type) {
    if (this.unsignedAttributes != null) {
      int nrOfDeletes = 0;
      for (int i = 0; i < this.unsignedAttributes.length; i++) {
        if (this.unsignedAttributes[i].getType().equals(type)) {
          this.unsignedAttributes[i] = null;
          nrOfDeletes++;
        }
      }
      if (nrOfDeletes > 0) {
        Attribute[] newAttributes = new Attribute[this.unsignedAttributes.length - nrOfDeletes];
        for (int i = 0, j = 0; i < this.unsignedAttributes.length; i++) {
          if (this.unsignedAttributes[i] != null) {
            newAttributes[j] = this.unsignedAttributes[i];
            j++;
          }
        }
        this.unsignedAttributes = newAttributes;
      }
    }
  }

  /**
   * Sets the signature value; same as {@link #setSignatureValue(byte[] signatureValue)}.
   * 
   * @param value
   *          the signature value
   */
  public void setEncryptedDigest (byte[] value) {
    this.setSignatureValue(value);
  }

  /**
   * Sets the security provider instance to be used. As long as this instance is not changed by calling this method with
   * another instance, the set instance will be used for all subsequent operations. If it is set to <code>null</code>
   * (which is the default state), {@link SecurityProvider#getSecurityProvider()} will be used. <br>
   * 
   * @param provider
   *          the security provider instance to be used.
   */
  public void setSecurityProvider (SecurityProvider provider) {
    this.securityProvider = provider;
  }

  /**
   * Sets the signature value.
   * 
   * @param value
   *          the signature value
   */
  public void setSignatureValue (byte[] value) {
    // Marks the value as fixed, so later attribute changes and calculateSignature keep it. It also
    // sets signatureSet, which makes verifySignature re-encode the signed attributes with the true
    // flag.
    this.signatureValue = value;
    this.signatureFixed = true;
    this.signatureSet = true;
  }

  /**
   * Sets the signed attributes of the SignerInfo. All previously added signed attributes will be deleted.
   * 
   * @param attributes
   *          the new signed attributes
   */
  public void setSignedAttributes (Attribute[] attributes) {
    // The array is stored as given. Null means no signed attributes.
    this.signedAttributes = attributes;
    if (!this.signatureFixed) {
      // remove the signature to indicate that the signer info is not yet finished
      this.signatureValue = null;
    }
  }

  /**
   * Sets the unsigned attributes of the SignerInfo. All previously unsigned signed attributes will be deleted.
   * 
   * @param attributes
   *          the new unsigned attributes
   */
  public void setUnsignedAttributes (Attribute[] attributes) {
    this.unsignedAttributes = attributes;
  }

  /**
   * Returns the ASN1Object (of type {@link SEQUENCE}) representing the ASN.1 coded form of this SignerInfo.
   * 
   * @return the ASN1Object
   * @exception CodingException
   *              if an error occurs during the encoding process.
   */
  @Override
  public ASN1Object toASN1Object () throws CodingException {
    ConstructedType signerInfo = new SEQUENCE();

    // Encoding has side effects. calculateSignature runs before the signed attributes are written
    // because it may add the messageDigest attribute and compute the value. Content and key are
    // therefore needed unless a signature value is already held.
    try {

      // generate version
      signerInfo.addComponent(new INTEGER(this.version));

      // generate sid
      signerInfo.addComponent(new CertificateIdentifierWrapper(this.signerIdentifier)
          .toASN1Object());

      // set digest algorithm
      signerInfo.addComponent(this.digestAlgorithm.toASN1Object());

      // calculate the signature value
      this.calculateSignature();

      // add signed attributes
      if (this.signedAttributes != null && this.signedAttributes.length > 0) {
        // Signed attributes are written as [0] only if non-empty, with the same true flag used
        // when computing the signature over them.
        ASN1Object object = ASN.createSetOf(this.signedAttributes, true);
        signerInfo.addComponent(new CON_SPEC(0, object, true));
      }

      String provName = this.signatureAlgorithm.getImplementationName();
      if (provName != null) {
        provName = provName.toUpperCase(Locale.US);
        if ((provName.indexOf("DSA") != -1) && (provName.indexOf("ECDSA") == -1)) {
        }
      }

      // add signature algorithm
      signerInfo.addComponent(this.signatureAlgorithm.toASN1Object());

      // add signature value
      signerInfo.addComponent(new OCTET_STRING(this.signatureValue));

      // add unsigned attributes
      if (this.unsignedAttributes != null) {
        // Unsigned attributes are written whenever the array is non-null, so an empty array yields
        // an empty [1] set.
        ASN1Object object = ASN.createSetOf(this.unsignedAttributes);
        signerInfo.addComponent(new CON_SPEC(1, object, true));
      }

    } catch (Exception ex) {
      // All failures, including those from signature calculation, become CodingException carrying
      // only the message text.
      throw new CodingException(ex.toString());
    }

    return signerInfo;
  }

  /**
   * Returns a string representation of the SignerInfo.
   * 
   * @return a String describing this SignerInfo
   * @see #toString(boolean)
   */
  @Override
  public String toString () {
    return this.toString(false);
  }

  /**
   * Returns a string representation of the SignerInfo.
   * 
   * @param detailedAttributes
   *          not evaluated
   * @return a String describing this SignerInfo
   * @see #toString()
   */
  public String toString (boolean detailedAttributes) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Version: " + this.version + "\n");
    buffer.append("SignerID: {\n");
    Utils.printIndented(this.signerIdentifier.toString(), true, buffer);
    buffer.append("\n}\n");
    buffer.append("DigestAlgorithm: " + this.digestAlgorithm + "\n");
    buffer.append("SignatureAlgorithm: " + this.signatureAlgorithm + "\n");
    buffer.append("SignatureValue: ");
    // A missing value leaves the field empty. Only a short prefix of the bytes is printed.
    if (this.signatureValue != null) {
      buffer.append(this.signatureValue.length + " Bytes ["
          + Util.toString(this.signatureValue, 0, 5) + "...]");
    }
    buffer.append("\n");
    if (this.signedAttributes != null) {
      buffer.append("Signed Attributes: {\n");
      for (int i = 0; i < this.signedAttributes.length; i++) {
        Utils.printIndented(this.signedAttributes[i].toString(), false, buffer);
        buffer.append("\n");
      }
      buffer.append("\n}");
    }
    if (this.unsignedAttributes != null) {
      buffer.append("Unsigned Attributes: {\n");
      for (int i = 0; i < this.unsignedAttributes.length; i++) {
        Utils.printIndented(this.unsignedAttributes[i].toString(), false, buffer);
        buffer.append("\n");
      }
      buffer.append("\n}");
    }

    return buffer.toString();
  }

  /**
   * Verifies the signature. Depending on whether signed attributes are included in this instance, either the hash of
   * given content or the signed attributes hash will be verified.
   * 
   * @param key
   *          the verification key
   * @return <code>true</code> if the signature is okay
   * @throws CMSSignatureException
   *           if an internal error occurs
   */
  public boolean verifySignature (PublicKey key) throws CMSSignatureException {
    try {
      // The content digest is recomputed with this signer's digest algorithm, so setContent must
      // have been called.
      return this.verifySignature(this.content.getMessageDigest(this.digestAlgorithm), key);
    } catch (NoSuchAlgorithmException ex) {
      throw new CMSSignatureException("Digest algorithm not available: " + ex.getMessage(), ex,
          this.signerIdentifier);
    }
  }

  /**
   * Verifies the signature. Depending on whether signed attributes are included in this instance, either the hash of
   * given content or the signed attributes hash will be verified.
   * 
   * @param contentHash
   *          the hash value of the content
   * @param key
   *          the verification key
   * @return <code>true</code> if the signature is okay
   * @throws CMSSignatureException
   *           if an internal error occurs
   */
  public boolean verifySignature (byte[] contentHash, PublicKey key) throws CMSSignatureException {

    SecurityProvider secProvider = this.securityProvider;
    if (secProvider == null) {
      secProvider = SecurityProvider.getSecurityProvider();
    }
    try {
      // Without signed attributes, the signature is checked directly against the given content
      // hash.
      if (this.signedAttributes == null || this.signedAttributes.length <= 0) {
        return secProvider.verifySignatureFromHash(this.signatureAlgorithm, this.digestAlgorithm,
            key, contentHash, this.signatureValue);
      } else {
        // check content type
        CMSContentType ctAttr = null;
        // Only the first content-type attribute that has a value is used. If there is none, the
        // content type check is skipped.
        for (int i = 0; i < this.signedAttributes.length; i++) {
          if (this.signedAttributes[i].getType().equals(CMSContentType.oid)) {
            AttributeValue ctValue = this.signedAttributes[i].getAttributeValue();
            if (ctValue != null) {
              if (ctValue instanceof CMSContentType) {
                ctAttr = (CMSContentType) ctValue;
              } else {
                ctAttr = new CMSContentType(ctValue.toASN1Object());
              }
              break;
            }
          }
        }
        // The content type and then the message digest are checked before the signature itself;
        // either mismatch ends in an exception, not a false return. The content source must be a
        // SignedDataStream for the type comparison.
        if (ctAttr != null) {
          if (!ctAttr.get().equals(
              ((SignedDataStream) content).getEncapsulatedContentType())) {
            throw new InvalidContentTypeException();
          }
        }

        // check for equal hashes
        if (!CryptoUtils.equalsBlock(contentHash, this.getSignedDigest())) {
          throw new InvalidContentHashException();
        }
        // The signed attributes are re-encoded with the signatureSet flag. It is true after
        // setSignatureValue and false for a decoded SignerInfo.
        return secProvider.verifySignatureFromSignedAttributes(this.signatureAlgorithm,
            this.digestAlgorithm, key,
            DerCoder.encode(ASN.createSetOf(this.signedAttributes, this.signatureSet)),
            this.signatureValue);
      }
    } catch (CodingException ex) {
      throw new CMSSignatureException("Error encoding signed attributes: " + ex.toString(), ex,
          this.signerIdentifier);
    } catch (CMSSignatureException ex) {
      // Rethrown unchanged so the generic catch below does not wrap it a second time.
      throw ex;
    } catch (Exception ex) {
      throw new CMSSignatureException(ex, this.signerIdentifier);
    }
  }
}
