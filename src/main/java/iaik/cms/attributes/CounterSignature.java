package iaik.cms.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CMSException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.InvalidContentHashException;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * This class defines the CMS CounterSignature attribute type.<br>
 * Since it contains exactly the same information as SignerInfo this
 * class just serves as an interface to SignerInfo so it can be used as
 * an AttributeValue of Attribute.<br><p>
 *
 * <pre>
 * <p>
 *  Countersignature ::= SignerInfo
 *
 * </pre>
 *
 */

public class CounterSignature extends AttributeValue {

  /**
   * Debug flag for additional debug output.
   */
  private static boolean debugMode =DebugCMS.getDebugMode() && CounterSignature.debugMode;

  /**
   * The ObjectID of the CMS counterSignature attribute.
   */
  public static final ObjectID oid = ObjectID.countersignature;

  // we need this to make the class known to Attribute
  static Class counterSignatureClass;

  // register this attribute class for the countersignature object identifier
  static {
    // The null check skips the class lookup if the field is already set. This block runs once,
    // when this class is initialized.
    if (counterSignatureClass == null) {
      counterSignatureClass = classForName("iaik.cms.attributes.CounterSignature");
    }
    // Maps the countersignature object identifier to this class in Attribute. The mapping exists
    // only after this class has been loaded.
    Attribute.register(ObjectID.countersignature, counterSignatureClass);
  }


  /**
   * The SignerInfo of this CountersignatureAttribute.
   */
  private SignerInfo signerInfo;

  /**
   * The security provider to be used for cryptographic operations.
   */
  private SecurityProvider securityProvider;

  /**
   * A private key to be used to generate the signature of this
   * counter-signature.
   */
  private PrivateKey privateKey;

  /**
   * This is true iff a signature value has been set via setSignatureValue.
   */
  private boolean signatureValueSet = false;



  /**
   * Default constructor, creates an empty countersignature.
   */
  public CounterSignature() {
  }


  /**
   * Constructor that sets the attribute value via the DER encoding.
   *
   * @param berEncoding The countersignature attribute value.
   * @exception CodingException  If decoding of the encoding fails.
   */
  public CounterSignature(ASN1Object berEncoding) throws CodingException {
    // The default constructor leaves signerInfo null, so this instance becomes usable only through
    // the decode call.
    this();
    decode(berEncoding);
  }


  /**
   * Constructor that creates a countersignature attribute.
   *
   * @param signerID The signer identifier.
   * @param digestAlgorithm The digest algorithm.
   * @param privateKey The private key used to generate the signature.
   */
  public CounterSignature(CertificateIdentifier signerID,
                          AlgorithmID digestAlgorithm, PrivateKey privateKey) {
    this();
    this.signerInfo = new SignerInfo(signerID, digestAlgorithm, null);
    // The private key is kept in this attribute, not in the SignerInfo, and counterSign hands it
    // to the security provider.
    this.privateKey = privateKey;
  }


  /**
   * Constructor that creates a countersignature attribute.
   *
   * @param signerID The signer identifier.
   * @param digestAlgorithm The digest algorithm.
   * @param signatureAlgorithm The signature algorithm.
   * @param privateKey The private key used to generate the signature.
   */
  public CounterSignature(CertificateIdentifier signerID,
                          AlgorithmID digestAlgorithm,
                          AlgorithmID signatureAlgorithm,
                          PrivateKey privateKey) {
    this();
    this.signerInfo = new SignerInfo(signerID, digestAlgorithm,
                                     signatureAlgorithm, null);
    // As above, but with an explicit signature algorithm.
    this.privateKey = privateKey;
  }


  /**
   * Loads the class with the given name.
   *
   * @param className The class name string.
   * @return The named class.
   */
  static Class classForName (String className) {
    // Wraps the checked ClassNotFoundException in an unchecked Error so the static initializer can
    // call this.
    try {
      return Class.forName (className);
    } catch (java.lang.ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


  /**
   * Calculates the hash of the given content with the digest algorithm
   * of the SignerInfo.
   *
   * @param contentToVerify The content to hash.
   * @return The message digest of the content.
   */
  private byte[] hashContent(byte[] contentToVerify) throws NoSuchAlgorithmException {
    // Without a provider set on this attribute, the default from
    // SecurityProvider.getSecurityProvider() is used on each call.
    SecurityProvider secProv = this.securityProvider;
    if (secProv == null) {
      secProv = SecurityProvider.getSecurityProvider();
    }
    return secProv.getHash(signerInfo.getDigestAlgorithm(),
                           contentToVerify);
  }


  /**
   * If the countersignature contains a non empty set of signed attributes
   * and no messageDigest attribute is present yet, a messageDigest attribute
   * with the given digest is added to the signed attributes.<br> <p>
   *
   * @param digest The message digest of the content.
   * @exception CMSException if the attribute creation fails.
   */
  private void addMessageDigestAttribute(byte[] digest)
      throws CMSException {

    // Only a non-empty signed attribute set gets a messageDigest attribute. With null or an empty
    // array nothing is added, and the signature is then computed over the bare hash.
    Attribute[] signedAttributes = signerInfo.getSignedAttributes();

    if ((signedAttributes != null) &&
        (signedAttributes.length > 0)) {
      boolean messageDigestSet = false;
      int length = signedAttributes.length;

      // Stops at the first messageDigest attribute. An existing one is kept even if its value
      // differs from the given digest.
      for (int i = 0; i < length; i++) {
        if (signedAttributes[i].getType().equals(ObjectID.messageDigest)) {
          messageDigestSet = true;
          break;
        }
      }
      if (!messageDigestSet) {
        // add the message digest attribute
        Attribute[] newAttributes;
        try {
          // The array grows by one and the new attribute goes into the last slot. For example, two
          // attributes become three, with messageDigest at index 2.
          newAttributes = (Attribute[])Util.
                                      resizeArray(signedAttributes, length + 1);
          newAttributes[length] = new Attribute(new
                                                CMSMessageDigest(digest));
        }
        catch (Exception ex) {
          // Any failure while building the array or the attribute is reported as a CMSException
          // carrying only the message text.
          throw new CMSException(
              "Unable to calculate MessageDigest attribute: " +
              ex.getMessage());
        }
        // This replaces the attribute array in the SignerInfo, so callers must read the signed
        // attributes again afterwards.
        signerInfo.setSignedAttributes(newAttributes);
      }
    }
  }


  /**
   * Adds a new signed attributes to this countersignature.
   *
   * @param attr The attribute to be added.
   */
  public void addSignedAttribute(Attribute attr) {
    // All delegating methods dereference signerInfo. After the default constructor it is null
    // until decode runs, so these calls throw NullPointerException until then.
    signerInfo.addSignedAttribute(attr);
  }


  /**
   * Adds new signed attributes to this countersignature.
   *
   * @param attr The attributes to be added.
   */
  public void addSignedAttributes(Attribute[] attr) {
    signerInfo.addSignedAttributes(attr);
  }


  /**
   * Add a new unsigned attribute to the countersignature.
   *
   * @param attr The attribute to be added.
   */
  public void addUnsignedAttribute(Attribute attr) {
    signerInfo.addUnSignedAttribute(attr);
  }


  /**
   * Add new unsigned attributes to the countersignature.
   *
   * @param attrs the AttributeSet to be added.
   */
  public void addUnsignedAttributes(Attribute[] attrs) {
    signerInfo.addUnsignedAttributes(attrs);
  }


  /**
   * Counter-signs the signature value of the given SignerInfo.
   *
   * @param signer The countersigned signer.
   * @exception SignatureException If generating the countersignature failed.
   */
  public void counterSign(SignerInfo signer)
                          throws java.security.SignatureException {
    // Counter-signs the other signer's signature value, not its content.
    counterSign(signer.getSignatureValue());
  }


  /**
   * Counter-signs the signature value of the given countersignature.
   *
   * @param counterSignature The countersignature this one counter-signed.
   * @exception SignatureException If generating the countersignature failed.
   */
  public void counterSign(CounterSignature counterSignature) throws java.security.SignatureException {
    counterSign(counterSignature.getSignatureValue());
  }


  /**
   * Counter-signs the given signature value, if no signature value is set yet.
   * If the set of signed attributes is empty the signature is directly
   * generated over the hash of the given signature value.<br>
   * Otherwise a messageDigest attribute is added if missing and the
   * signature is generated over the encoding of the signed attributes.<br>
   *
   * @param signatureValue The value of the signature this one counter-signed.
   * @exception SignatureException If generating the countersignature failed.
   */
  public void counterSign(byte[] signatureValue) throws java.security.SignatureException {
    SecurityProvider secProv = securityProvider;
    if (secProv == null) {
      secProv = SecurityProvider.getSecurityProvider();
    }

    try {
      // If a signature value is already present, the call does nothing and raises no exception.
      if (signerInfo.getSignatureValue() == null) {
         // the signature value has not been set yet, so
         // we create and set it here
         AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
         AlgorithmID signatureAlgorithm = signerInfo.getSignatureAlgorithm();

         // The digest is taken over the counter-signed signature value bytes, using this
         // SignerInfo's digest algorithm.
         byte[] digest = hashContent(signatureValue);

         // This must run before the signed attributes are read below. It may replace the attribute
         // array with one that includes the new messageDigest.
         addMessageDigestAttribute(digest);

         // get the signed attributes
         Attribute[] signedAttrs = signerInfo.getSignedAttributes();

         byte[] signature;
         if ((signedAttrs != null) && (signedAttrs.length != 0)) {
           // The signed attributes are DER encoded as a SET OF with the flag true, and that
           // encoding is what gets signed.
           byte[] signedAttributesEncoded = DerCoder.encode(ASN.
               createSetOf(signedAttrs, true));
           signature = secProv.
               calculateSignatureFromSignedAttributes(signatureAlgorithm,
               digestAlgorithm, privateKey, signedAttributesEncoded);
           // Goes through setSignatureValue, which also sets signatureValueSet. verify passes that
           // flag when it re-encodes the attributes.
           setSignatureValue(signature);
         }
         else {
           signature = secProv.calculateSignatureFromHash(signatureAlgorithm,
               digestAlgorithm, privateKey, digest);
           // Sets the value on the SignerInfo directly, so signatureValueSet stays unchanged on
           // this path.
           signerInfo.setSignatureValue(signature);
         }
      }
    }
    catch (Exception e) {
      // Every failure from hashing, attribute creation or signing surfaces as SignatureException,
      // carrying only the cause's text.
      throw new SignatureException("Unable to calculate signature: " +
                                   e.toString());
    }

  }


  /**
   * Decode the countersignature from the given DER representation of a
   * SignerInfo.
   *
   * <pre>
   * <p>
   * SignerInfo ::= SEQUENCE {
   *    version Version,
   *    sid SignerIdentifier,
   *    digestAlgorithm DigestAlgorithmIdentifier,
   *    signedAttrs [0] IMPLICIT SignedAttributes OPTIONAL,
   *    signatureAlgorithm SignatureAlgorithmIdentifier,
   *    signature SignatureValue,
   *    unsignedAttrs [1] IMPLICIT
   * }
   * </pre>
   *
   * @param berEncoding The DER coded SignerInfo.
   * @exception CodingException If decoding failed.
   */
  public void decode(ASN1Object berEncoding) throws CodingException {
    // Replaces any previous SignerInfo entirely, discarding attributes and values set before. The
    // provider field is kept but is not passed to the new SignerInfo.
    this.signerInfo = new SignerInfo(berEncoding);
  }


  /**
   * Get the object ID identifying this counter-signature attribute.
   *
   * @return The id object ID identifying this counter-signature attribute.
   */
  public ObjectID getAttributeType() {
    return oid;
  }


  /**
   * Get the AlgorithmID object of the alorithm with which the
   * message-digest for the signature of the SignerInfo was calculated.
   *
   * @return The digest algorithm.
   */
  public AlgorithmID getDigestAlgorithm() {
    return signerInfo.getDigestAlgorithm();
  }


  /**
   * Get the security provider associated with this attribute.
   *
   * @return The security provider associated with this attribute.
   */
  public SecurityProvider getSecurityProvider() {
    return this.securityProvider;
  }


  /**
   * Get the AlgorithmID object of the alorithm used for the
   * signature generation.
   *
   * @return The signature algorithm.
   */
  public AlgorithmID getSignatureAlgorithm() {
    return signerInfo.getSignatureAlgorithm();
  }


  /**
   * Get the signature value of this SignerInfo.
   *
   * @return The raw data of the signature in a byte array.
   */
  public byte[] getSignatureValue() {
    return signerInfo.getSignatureValue();
  }


  /**
   * Get the signed attribute of the given type.
   *
   * @param type The AttributeID identifying the attribute type.
   * @return The signed attribute value or null.
   */
  public Attribute getSignedAttribute(ObjectID type) {
    return signerInfo.getSignedAttribute(type);
  }


  /**
   * Get the signed attribute value of the first attribute of the given type.
   *
   * @param type The type of the attribute to get.
   * @return The signed attribute value or null.
   * @exception CMSException  If parsing of the attribute fails.
   */
  public AttributeValue getSignedAttributeValue(ObjectID type)
      throws CMSException {
    return signerInfo.getSignedAttributeValue(type);
  }


  /**
   * Get all signed attributes.
   *
   * @return The signed attributes or null.
   */
  public Attribute[] getSignedAttributes() {
    return signerInfo.getSignedAttributes();
  }


  /**
   * Get all signed attributes of a given type.
   *
   * @param type The AttributeID identifying the type of the attributes to get.
   * @return The signed attributes or null.
   */
  public Attribute[] getSignedAttributes(ObjectID type) {
    return signerInfo.getSignedAttributes(type);
  }


  /**
   * Get the signed digest value from the SignerInfo.
   *
   * @return The value of the message digest attribute.
   * @exception CMSException If the MessageDigest signed attribute is missing or not valid..
   */
  public byte[] getSignedDigest() throws CMSException {
    return signerInfo.getSignedDigest();
  }


  /**
   * Get the signer identifier of this SignerInfo.
   *
   * @return The signer identifier.
   */
  public CertificateIdentifier getSignerIdentifier() {
    return signerInfo.getSignerIdentifier();
  }


  /**
   * Get the SigningCertificate attribute for the signer
   * associated with this SignerInfo or null if the attribute is not present..
   *
   * @return The SigningCertificate attribute or null.
   * @exception CMSException If the attribute value is not valid.
   */
  public SigningCertificate getSigningCertificateAttribute()
      throws CMSException {
    return this.signerInfo.getSigningCertificateAttribute();
  }


  /**
   * Get the SigningCertificateV2 attribute for the signer
   * associated with this SignerInfo or null if the attribute is not present.
   *
   * @return The SigningCertificateV2 attribute or null.
   * @exception CMSException If the attribute value is not valid.
   */
  public SigningCertificateV2 getSigningCertificateV2Attribute()
      throws CMSException {
    return this.signerInfo.getSigningCertificateV2Attribute();
  }


  /**
   * Get an unsigned attribute of the given type.
   *
   * @param type The type of the attribute to get.
   * @return The unsigned attribute value or null.
   */
  public Attribute getUnsignedAttribute(ObjectID type) {
    return signerInfo.getUnsignedAttribute(type);
  }


  /**
   * Get the unsigned attribute value of the first attribute of the given type.
   *
   * @param type The type of the attribute to get.
   * @return The unsigned attribute value or null.
   * @exception CMSException If the unsigned attribute is not valid.
   */
  public AttributeValue getUnsignedAttributeValue(ObjectID type)
      throws CMSException {
    return signerInfo.getUnsignedAttributeValue(type);
  }


  /**
   * Get all unsigned attributes.
   *
   * @return The unsigned attributes or null.
   */
  public Attribute[] getUnsignedAttributes() {
    return signerInfo.getUnsignedAttributes();
  }


  /**
   * Get all unsigned attributes of the given type.
   *
   * @param type The ObjectID identifying the type of the attributes to get.
   * @return The unsigned attributes or null.
   */
  public Attribute[] getUnsignedAttributes(ObjectID type) {
    return signerInfo.getUnsignedAttributes(type);
  }


  /**
   * Get the version fo the countersignature.
   *
   * @return int The countersignature version.
   */
  public int getVersion() {
    return signerInfo.getVersion();
  }


  /**
   * Check whether the given certificate is the certificate of the signer of
   * the associated SignerInfo.
   *
   * @param signerCert The signer certificate.
   * @return true if the given certificate is the signer certificate, false otherwise.
   * @exception CMSException If the check fails.
   */
  public boolean isSignerCertificate(X509Certificate signerCert)
                                     throws CMSException {
    return signerInfo.isSignerCertificate(signerCert);
  }


  /**
   * Remove signed attributes of the given type.
   *
   * @param attributeType The AttributeID identifying the attribute to remove.
   */
  public void removeSignedAttribute(ObjectID attributeType) {
    signerInfo.removeSignedAttribute(attributeType);
  }


  /**
   * Remove unsigned attributes of the given type.
   *
   * @param attributeType The AttributeID identifying the attribute to remove.
   */
  public void removeUnsignedAttribute(ObjectID attributeType) {
    signerInfo.removeUnSignedAttribute(attributeType);
  }


  /**
   * Set the security provider to use to obtain cryptographic algorithms.
   *
   * @param provider The security provider to set.
   */
  public void setSecurityProvider(SecurityProvider provider) {
    this.securityProvider = provider;
    // An existing provider on the SignerInfo is not overwritten, and a SignerInfo created later by
    // decode does not receive this provider.
    if ((signerInfo != null) && (signerInfo.getSecurityProvider() == null)) {
      signerInfo.setSecurityProvider(securityProvider);
    }
  }


  /**
   * Set the signature value of the countersignature.
   *
   * @param signatureValue The signature value to set.
   */
  public void setSignatureValue(byte[] signatureValue) {
    signerInfo.setSignatureValue(signatureValue);
    // Records that the value came through this method; verify uses this flag when re-encoding the
    // signed attributes.
    signatureValueSet = true;
  }


  /**
   * Set the signed attributes for this SignerInfo.
   *
   * @param signedAttributes The signed attributes to set.
   */
  public void setSignedAttributes(Attribute[] signedAttributes) {
    signerInfo.setSignedAttributes(signedAttributes);
  }


  /**
   * Set the unsigned attributes for this SignerInfo.
   *
   * @param attrs The unsigned attributes to set.
   */
  public void setUnsignedAttributes(Attribute[] attrs) {
    signerInfo.setUnsignedAttributes(attrs);
  }


  /**
   * Encode the value of this countersignature to an ASN.1 object.
   *
   * @return The countersignature as ASN1Object.
   * @exception CodingException If encoding failed.
   */
  public ASN1Object toASN1Object() throws CodingException {
    return signerInfo.toASN1Object();
  }


  /**
   * Get a string representation of this countersignature.
   *
   * @return A string representation of this countersignature.
   */
  public String toString() {
    // The default string form leaves the attributes out.
    return signerInfo.toString(false);
  }


  /**
   * Get a string representation of this countersignature.
   *
   * @param showAttributes If true a string representation of the
   * attributes is included in the string.
   * @return A string representation of this countersignature.
   */
  public String toString(boolean showAttributes) {
    return signerInfo.toString(showAttributes);
  }


  /**
   * Verify the given countersignature.
   *
   * @param signerPublicKey  the public key used for the verification of the signature.
   * @param signer The SignerInfo to verify the counter-signature of.
   * @return true, iff the signature could be verified using the given public key.
   * @exception SignatureException If the verification fails.
   */
  public boolean verify(PublicKey signerPublicKey, SignerInfo signer)
                        throws java.security.SignatureException {
    // The counter-signed value is the signer's signature value.
    return verify(signerPublicKey, signer.getSignatureValue());
  }


  /**
   * Verify the given countersignature.
   *
   * @param signerPublicKey  the public key used for the verification of the signature.
   * @param counterSignature The countersignature of this countersignature.
   * @return true, iff the signature could be verified using the given public key.
   * @exception SignatureException If the verification fails.
   */
  public boolean verify(PublicKey signerPublicKey, CounterSignature
                        counterSignature) throws java.security.SignatureException {
    return verify(signerPublicKey, counterSignature.getSignatureValue());
  }


  /**
   * Verify the given signature value if it counter-signs the signature value
   * stored in this SignerInfo.<br>
   *
   * @param signerPublicKey  the public key used for the verification of the signature.
   * @param signatureValue The signature value which was counter-signed.
   * @return true iff the signature could be verified using the given public key.
   * @exception SignatureException If the verification fails.
   */
  public boolean verify(PublicKey signerPublicKey, byte[] signatureValue) throws java.security.SignatureException {
    Attribute[] signedAttrs;

    SecurityProvider secProv = this.securityProvider;
    if (secProv == null) {
      secProv = SecurityProvider.getSecurityProvider();
    }

    try {
      AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
      AlgorithmID signatureAlgorithm = signerInfo.getSignatureAlgorithm();

      // Recomputes the digest of the counter-signed value so it can be compared with the signed
      // messageDigest attribute.
      byte[] digest = hashContent(signatureValue);
      signedAttrs = signerInfo.getSignedAttributes();

      if ((signedAttrs != null) && (signedAttrs.length > 0) ) {
        // With signed attributes present, the messageDigest attribute must match the recomputed
        // digest before the signature is checked. A mismatch throws InvalidContentHashException,
        // which the catch below turns into a SignatureException.
        if (!CryptoUtils.equalsBlock(digest, signerInfo.getSignedDigest())) {
          throw new InvalidContentHashException(
              "Content hash does not match to MessageDigest attribute value!");
        }

        // The flag passed is signatureValueSet. It is true only after setSignatureValue was called
        // on this instance, which counterSign's signed-attributes path does.
        byte[] attrs = DerCoder.encode(ASN.createSetOf(signedAttrs, signatureValueSet));
        return secProv.verifySignatureFromSignedAttributes(signatureAlgorithm,
            digestAlgorithm, signerPublicKey, attrs, signerInfo.getSignatureValue());
      }
      else {
        // Without signed attributes, the signature is checked directly against the recomputed
        // digest.
        return secProv.verifySignatureFromHash(signatureAlgorithm,
                                               digestAlgorithm, signerPublicKey, digest,
                                               signerInfo.getSignatureValue());
      }
    }
    catch (Exception ex) {
      // Failures of any kind, a digest mismatch included, are thrown rather than returned. A false
      // result comes only from the provider's signature check.
      throw new SignatureException(ex.toString());
    }
  }


}
