package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * The class implementing the CMS key agree RecipientInfo type. It is encoded
 * as follows:
 *
 * <pre>
 *  KeyAgreeRecipientInfo ::= SEQUENCE {
 *      version CMSVersion,  -- always set to 3
 *      originator [0] EXPLICIT OriginatorIdentifierOrKey,
 *      ukm [1] EXPLICIT UserKeyingMaterial OPTIONAL,
 *      keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *      recipientEncryptedKeys RecipientEncryptedKeys }
 *
 *  RecipientEncryptedKeys ::= SEQUENCE OF RecipientEncryptedKey
 * </pre>
 */
public class KeyAgreeRecipientInfo extends RecipientInfo {

  /**
   * Debug flag. Generate debug output if true.
   */
  private static boolean debug = DebugCMS.getDebugMode() && KeyAgreeRecipientInfo.debug;

  /**
   * The originator's public key.
   */
  private PublicKey originatorPublicKey;

  /**
   * The originator's private key.
   */
  private PrivateKey originatorPrivateKey;

  /**
   * The encrypted keys for each recipient.
   */
  private Vector recipientEncryptedKeys;

  /**
   * The key wrap algorithm.
   */
  private AlgorithmID keyWrapAlgorithm;

  /**
   * The KeyIdentifier of the originator.
   */
  private KeyIdentifier originator;

  /**
   * The UKM value.
   */
  private byte[] ukm;

  /**
   * The key size of the content encryption key.
   */
  private int keySize;

  /**
   * Default constructor.
   */
  public KeyAgreeRecipientInfo() {
    version_ = 3;
    recipientEncryptedKeys = new Vector();
    // -1 marks the key size as unset; encryptKey passes it unchanged to each
    // RecipientEncryptedKey.
    keySize = -1;
  }

  /**
   * Constructor taking an ASN.1 object representing this object.
   * @param asn the ASN.1 representation of this object.
   * @exception CodingException if an error occurs while decoding asn.
   */
  public KeyAgreeRecipientInfo(ASN1Object asn) throws CodingException {
    this();
    decode(asn);
  }

  /**
   * Constructor taking an ASN.1 object representing this object and an
   * optional security provider.
   * @param asn the ASN.1 representation of this object.
   * @param provider The security provider.
   * @exception CodingException if an error occurs while decoding asn.
   */
  public KeyAgreeRecipientInfo(ASN1Object asn, SecurityProvider provider) throws CodingException {
    this();
    securityProvider_ = provider;
    decode(asn);
  }

  /**
   * Constructor for the encode mode, taking the key agreement algorithm, the key
   * wrap algorithm and the key size of the content encryption key.
   *
   * @param keyEncryptionAlgo The algorithm to be used for key-agreement.
   * @param contentEncryptionAlgo The key wrap algorithm.
   * @param keySize The key size of the content encryption key.
   */
  public KeyAgreeRecipientInfo(AlgorithmID keyEncryptionAlgo, AlgorithmID contentEncryptionAlgo, int keySize) {
    this();
    // The algorithm ids are cloned, so later changes by the caller to the passed objects do not
    // reach this instance.
    keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgo.clone();
    this.keyWrapAlgorithm = (AlgorithmID)contentEncryptionAlgo.clone();
    this.keySize = keySize;
  }

  /**
   * Constructor using a KeyIdentifier to create this originator field with
   * type IssuerAndSerialNumber, SubjectKeyIdentifier or OriginatorPublicKey.
   *
   * @param originator The originator's identifier, if of type OriginatorPublicKey
   * this identifier already contains the originator publicKey.
   * @param keyEncryptionAlgo The algorithm to be used for key-agreement.
   * @param ukm The optional UKM value.
   */
  public KeyAgreeRecipientInfo(KeyIdentifier originator, AlgorithmID keyEncryptionAlgo, byte[] ukm) {
    this();
    // This constructor sets no private key, key wrap algorithm or key size (keySize stays -1). A
    // later addRecipient with a public key therefore generates an ephemeral pair and replaces this
    // originator.
    if (originator.getKeyIdType() != KeyIdentifier.ISSUER_AND_SERIALNUMBER && originator.getKeyIdType() != KeyIdentifier.SUBJECT_KEY_IDENTIFIER &&
        originator.getKeyIdType() != KeyIdentifier.ORIGINATOR_PUBLIC_KEY) {
      throw new IllegalArgumentException("Invalid originator identifier. Expected IssuerAndSerialNumber, SubjectKeyID or OriginatorPublicKey!");
    }
    this.originator = originator;
    keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgo.clone();
    // The ukm array is stored without copying, so later changes to it by the caller affect the
    // encoding.
    this.ukm = ukm;
  }

  /**
   * Constructor for the encode mode. The originator field is set to the
   * IssuerAndSerialNumber or SubjectKeyID of the given originator X.509 certificate.
   *
   * @param originatorCert The X.509 certificate of the originator.
   * @param originatorKey The originator's private key.
   * @param orginatoryIdentifierType The type of the originator identifier: either IssuerAndSerialNumber
   * or SubjectKeyIdentifier.
   * @param keyEncryptionAlgo The algorithm to be used for key-agreement.
   * @param contentEncryptionAlgo The key wrap algorithm.
   * @param keySize The key size of the content encryption key.
   * @param ukm The UserKeyingMaterial.
   * @exception X509ExtensionException if the originator identifier cannot be created from the certificate.
   */
  public KeyAgreeRecipientInfo(
      X509Certificate originatorCert, PrivateKey originatorKey,
      int orginatoryIdentifierType, AlgorithmID keyEncryptionAlgo,
      AlgorithmID contentEncryptionAlgo, int keySize, byte[] ukm)
      throws X509ExtensionException {
    this();
    initialize(originatorCert, originatorKey, orginatoryIdentifierType,
        keyEncryptionAlgo, contentEncryptionAlgo, keySize, ukm);
  }

  private static CertificateIdentifier createIdentifier(
      X509Certificate orginatorCert, int orginatoryIdentifierType)
      throws X509ExtensionException {
    CertificateIdentifier issuer;

    if (orginatoryIdentifierType == KeyIdentifier.ISSUER_AND_SERIALNUMBER) {
      issuer = new IssuerAndSerialNumber(orginatorCert);
    } else if (orginatoryIdentifierType == KeyIdentifier.RECIPIENT_KEY_IDENTIFIER) {
      // A RecipientKeyIdentifier is built around the certificate's SubjectKeyID; creating that
      // identifier may throw X509ExtensionException.
      SubjectKeyID ski = new SubjectKeyID(orginatorCert);
      issuer = new RecipientKeyIdentifier(ski);
    } else {
      throw new IllegalArgumentException("Invalid recipient identifier. Expected IssuerAndSerialNumber or RecipientKeyIdentifier!");
    }
    return issuer;
  }

  /**
   * internal initialization method. Sets the originator and other fields except for the
   * recipientEncryptedKeys.
   *
   * @param originatorCert The X.509 certificate of the originator.
   * @param originatorKey The originator's private key.
   * @param orginatoryIdentifierType The type of the originator identifier: either IssuerAndSerialNumber
   * or SubjectKeyIdentifier.
   * @param keyEncryptionAlgo The algorithm to be used for key-agreement.
   * @param contentEncryptionAlgo The key wrap algorithm.
   * @param keySize The key size of the content encryption key.
   * @param ukm The UserKeyingMaterial.
   * @exception X509ExtensionException if the originator identifier cannot be created from the certificate.
   */
  private void initialize(X509Certificate originatorCert,
      PrivateKey originatorKey, int orginatoryIdentifierType,
      AlgorithmID keyEncryptionAlgo, AlgorithmID contentEncryptionAlgo,
      int keySize, byte[] ukm) throws X509ExtensionException {

    originatorPrivateKey = originatorKey;
    originatorPublicKey = originatorCert.getPublicKey();
    // Originator identifiers accept SUBJECT_KEY_IDENTIFIER, whereas recipients use
    // RECIPIENT_KEY_IDENTIFIER through createIdentifier; the two type sets differ.
    if (orginatoryIdentifierType == KeyIdentifier.ISSUER_AND_SERIALNUMBER) {
      originator = new IssuerAndSerialNumber(originatorCert);
    } else if (orginatoryIdentifierType == KeyIdentifier.SUBJECT_KEY_IDENTIFIER) {
      originator = new SubjectKeyID(originatorCert);
    } else {
      throw new IllegalArgumentException(
          "Cannot create KeyAgreeRecipientInfo: illegal originator identifier type: "
              + orginatoryIdentifierType);
    }

    keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgo.clone();
    this.keyWrapAlgorithm = (AlgorithmID)contentEncryptionAlgo.clone();
    this.keySize = keySize;
    this.ukm = ukm;
  }

  /**
   * Sets the originator's public and private key.
   */
  void setKeys(PublicKey originatorPublicKey, PrivateKey originatorPrivateKey) {
    this.originatorPublicKey = originatorPublicKey;
    this.originatorPrivateKey = originatorPrivateKey;
  }

  /**
   * Adds a new recipient. If no originator private key is set, an ephemeral
   * originator key pair is generated for the key-agreement algorithm and the
   * originator field is set to its public key. Otherwise the domain parameters
   * of the originator private key are checked against the recipient key.
   *
   * @param certIdentifier The recipient's certificate identifier.
   * @param recipientKey The recipient's public key.
   * @return The originator key pair.
   * @exception InvalidKeyException If the ephemeral key pair cannot be created or the
   * domain parameters of the recipient key do not match those of the originator key.
   */
  public KeyPair addRecipient(CertificateIdentifier certIdentifier, PublicKey recipientKey)
      throws InvalidKeyException {
    SecurityProvider provider = securityProvider_;
    // The default provider is used only for key generation and the domain parameter check here;
    // encryptKey and decryptKey pass securityProvider_ as it is, which may be null.
    if (provider == null) {
      // no SecurityProvider set, try default one ...
      provider = SecurityProvider.getSecurityProvider();
    }

    // Recipients may be identified only by IssuerAndSerialNumber or RecipientKeyIdentifier, the
    // two choices of KeyAgreeRecipientIdentifier.
    if (certIdentifier.getKeyIdType() != KeyIdentifier.ISSUER_AND_SERIALNUMBER &&
        certIdentifier.getKeyIdType() != KeyIdentifier.RECIPIENT_KEY_IDENTIFIER) {
      throw new IllegalArgumentException("Invalid recipient identifier. Expected IssuerAndSerialNumber or RecipientKeyIdentifier!");
    }

    KeyPair ephemeralKeyPair = null;
    // The first recipient added without an originator private key creates an ephemeral key pair,
    // generated with the recipient key passed to the provider. Later calls take the else branch,
    // so every recipient of this info shares that one originator key pair, and each later
    // recipient key must pass checkDomainParameters against it.
    if (originatorPrivateKey == null) {
      // there is no originator private key set or generated, yet.
      try {
        ephemeralKeyPair = provider.generateKeyAgreementKeyPair(keyEncryptionAlgorithm_, recipientKey);
        originatorPrivateKey = ephemeralKeyPair.getPrivate();
        originatorPublicKey = ephemeralKeyPair.getPublic();

      } catch (Exception e) {
        throw new InvalidKeyException("Cannot create ephemeral originator key: " + e.getMessage());
      }
      // Replaces any originator set by a constructor: once an ephemeral pair exists, the
      // originator is always encoded as OriginatorPublicKey.
      originator = new OriginatorPublicKey(ephemeralKeyPair.getPublic());
    } else {
      // originator key already defined.
      try {
        if (originatorPrivateKey == null) {
          throw new NullPointerException("Cannot add recipient; originator private key not set.");
        }
        // check domain parameters.
        provider.checkDomainParameters(originatorPrivateKey, recipientKey);
        // domain parameters matches
        ephemeralKeyPair = new KeyPair(originatorPublicKey, originatorPrivateKey);
      } catch (Exception e) {
        throw new InvalidKeyException("Cannot add recipient key: " + e.getMessage());
      }
    }
    // Only the recipient public key is stored here; the encrypted key is produced later by
    // encryptKey.
    recipientEncryptedKeys.addElement(new RecipientEncryptedKey(certIdentifier,
        recipientKey));
    return ephemeralKeyPair;
  }

  /**
   * Adds a new recipient identified by the given certificate.
   *
   * @param recipientCertificate The recipient's X.509 certificate containing the recipient's public key.
   * @param keyIdentifierType The identifier type: KeyIdentifier.ISSUER_AND_SERIALNUMBER or KeyIdentifier.RECIPIENT_KEY_IDENTIFIER.
   * @return The originator key pair.
   * @exception InvalidKeyException If the recipient's public key is not compatible with the already
   * defined originator key.
   * @exception X509ExtensionException on identifier error.
   */
  public KeyPair addRecipient(X509Certificate recipientCertificate, int keyIdentifierType)
    throws X509ExtensionException, InvalidKeyException  {
    return addRecipient(createIdentifier(recipientCertificate, keyIdentifierType),
        recipientCertificate.getPublicKey());
  }

  /**
   * Adds an already encrypted content-encryption key for a recipient.
   * The originator field must already be set.
   *
   * @param certIdentifier The recipient's certificate identifier.
   * @param encryptedKey The encrypted key for this recipient.
   * @exception CMSException If the originator field is not set.
   */
  public void addRecipient(CertificateIdentifier certIdentifier, byte[] encryptedKey)
      throws CMSException {
    if (certIdentifier.getKeyIdType() != KeyIdentifier.ISSUER_AND_SERIALNUMBER &&
        certIdentifier.getKeyIdType() != KeyIdentifier.RECIPIENT_KEY_IDENTIFIER) {
      throw new IllegalArgumentException("Invalid recipient identifier. Expected IssuerAndSerialNumber or RecipientKeyIdentifier!");
    }
    // The originator must already be set because no key agreement happens here; the entry already
    // holds its encrypted key.
    if (originator == null) {
      throw new CMSException("Cannot add already encrypted key; the originator field of this KeyAgreeRecipientInfo is not set!");
    }
    // add recipientEncryptedKey...
    recipientEncryptedKeys.addElement(new RecipientEncryptedKey(certIdentifier, encryptedKey));
  }


  /**
   * Gets the number of recipient encrypted keys of this KeyAgreeRecipientInfo.
   */
  public int countRecipientEncryptedKeys() {
    return recipientEncryptedKeys.size();
  }

  /**
   * @inheritDoc
   */
  public void decode(ASN1Object asn) throws CodingException {
    // The version is taken as decoded and not checked against 3.
    version_ = ((BigInteger)((ASN1Object)asn.getComponentAt(0)).getValue()).intValue();

    // The originator is [0] EXPLICIT, so getValue unwraps the tag before OriginatorIdentifierOrKey
    // decodes it.
    originator = new OriginatorIdentifierOrKey((ASN1Object)asn.getComponentAt(1).getValue(),
        securityProvider_).getOriginatorIdentifier();

    // The index skips the optional ukm. With a [1] ukm, the algorithm id is component 3 and the
    // encrypted keys are component 4; without it, they are components 2 and 3.
    int index = 2;
    // test if we have the UKM value...
    if (asn.getComponentAt(index).isA(ASN.CON_SPEC)) {
      // yes, get the value
      ukm = (byte[])((ASN1Object)asn.getComponentAt(index).getValue()).getValue();
      index++;
    }
    keyEncryptionAlgorithm_ = new AlgorithmID(asn.getComponentAt(index++));
    try {
      // The key wrap algorithm is read from the parameters of the key agreement algorithm id. If
      // the parameters are absent or fail to decode, keyWrapAlgorithm keeps its previous value,
      // null after the constructors, and only debug output notes it. toASN1Object writes
      // keyEncryptionAlgorithm_ as given, so the wrap algorithm is encoded only through these
      // parameters.
      ASN1Object aid = keyEncryptionAlgorithm_.getParameter();
      if (aid != null) {
        keyWrapAlgorithm  = new AlgorithmID(aid);
      }
    } catch (Exception e) {
      if (debug) {
        System.out.println("Missing key wrap algorithm id parameter in key agree algorithm id!");
      }
    }

    ASN1Object encryptedKeyAsn = asn.getComponentAt(index);

    // Entries are appended, not replaced, so decoding twice into the same instance accumulates
    // recipient encrypted keys.
    for (int i=0; i<encryptedKeyAsn.countComponents(); i++) {
      recipientEncryptedKeys.addElement(
          new RecipientEncryptedKey(encryptedKeyAsn.getComponentAt(i)));
    }
  }

  /**
   * Decrypts the content-encryption key with the given private key, trying all
   * encrypted keys and returning it as "RAW" key.
   *
   * @param key The recipient's private key.
   * @return The content-encryption key.
   * @exception InvalidKeyException If the key is not a private key or cannot decrypt any encrypted key.
   * @exception CMSException If the content-encryption key cannot be decrypted.
   */
  public SecretKey decryptKey(Key key) throws InvalidKeyException, CMSException {
    return decryptKey(key, null, "RAW");
  }

  /**
   * Decrypts the content-encryption key from this KeyAgreeRecipientInfo. If the originator
   * public key is not set, the originator identifier must be of type OriginatorPublicKey.
   *
   * @param key The recipient's private key to be used for decryption.
   * @param recipientIdentifier The recipient identifier, or null to try all encrypted keys.
   * @param keyAlgorithm The name of the algorithm which the key specified by this RecipientInfo is used with.
   * @return The content-encryption key.
   * @exception InvalidKeyException If the key is the wrong key to decrypt the symmetric encryption
   * key from this KeyAgreeRecipientInfo.
   * @exception CMSException If the corresponding encrypted key with the given identifier is not
   * included in this KeyAgreeRecipientInfo or no originator public key is available.
   */
  public SecretKey decryptKey(Key key, KeyIdentifier recipientIdentifier, String keyAlgorithm)
    throws InvalidKeyException, CMSException {

    // can use only private key for decrypting the key
    if (!(key instanceof PrivateKey)) {
      throw new InvalidKeyException("Need a private key for decrypting the content encryption key!");
    }
    // An explicitly set originator public key (from setKeys or initialize) takes precedence over
    // one carried in the originator field. After decoding, originatorPublicKey is null, so the
    // originator must be an OriginatorPublicKey, or the key must be supplied through setKeys or
    // the four-argument overload.
    if (originatorPublicKey != null) {
      return decryptKey((PrivateKey)key, recipientIdentifier, originatorPublicKey,
          keyAlgorithm);
    } else if (originator.getKeyIdType() == KeyIdentifier.ORIGINATOR_PUBLIC_KEY) {
      return decryptKey((PrivateKey)key, recipientIdentifier,
          ((OriginatorPublicKey)originator).getPublicKey(),
          keyAlgorithm);
    }

    throw new CMSException("Cannot decrypt content encryption key. Need originator public key!");
  }

  /**
   * This overload needs a non-null originator public key and at least one encrypted key; both are
   * checked before any entry is tried.
   */
  public SecretKey decryptKey(PrivateKey recipientKey,
      KeyIdentifier recipientIdentifier,
      PublicKey originatorPublicKey,
      String keyAlgorithm) throws InvalidKeyException, CMSException
  {
    if (recipientEncryptedKeys.isEmpty()) {
      throw new CMSException("No encrypted key included in this KeyAgreeRecipientInfo!");
    }
    if (originatorPublicKey == null) {
      throw new CMSException("Cannot decrypt content encryption key. Need originator public key!");
    }

    Enumeration keys = recipientEncryptedKeys.elements();

    // Without an identifier, each entry is tried in order and any exception moves on to the next;
    // the first successful result is returned. If all fail, the result is InvalidKeyException.
    // With an identifier, a failed match gives CMSException instead, and decryption errors of the
    // matching entry propagate.
    if (recipientIdentifier == null) {
      // no recipient identifier used...
      // try all encrypted keys
      while (keys.hasMoreElements()) {
        try {
          RecipientEncryptedKey rek = (RecipientEncryptedKey)keys.nextElement();
          // try to decrypt the content encryption key
          return rek.decryptKey(keyEncryptionAlgorithm_, keyWrapAlgorithm,
              recipientKey, originatorPublicKey, ukm, keyAlgorithm,
              securityProvider_);
        } catch (Exception e) {
          if (debug) {
            System.out.println("Error decrypting key: " + e.getMessage());
            System.out.println("Try the next recipient encrypted key...");
          }
        }
      }
      throw new InvalidKeyException("Cannot decrypt any of the encrypted content encryption keys of this KeyAgreeRecipientInfo with the given private key!");
    } else {
      RecipientEncryptedKey rek;
      while (keys.hasMoreElements()) {
        rek = (RecipientEncryptedKey)keys.nextElement();
        // The identifier must be a CertificateIdentifier; any other KeyIdentifier raises
        // ClassCastException here.
        if (rek.isRecipientEncryptedKeyFor((CertificateIdentifier)recipientIdentifier)) {
          return rek.decryptKey(keyEncryptionAlgorithm_, keyWrapAlgorithm,
                                recipientKey, originatorPublicKey, ukm, keyAlgorithm,
                                securityProvider_);
        }
      }
    }
    throw new CMSException("No encrypted key found for this recipientIdentifier");
  }

  /**
   * Decrypts the content-encryption key from this KeyAgreeRecipientInfo using
   * the recipient identifier of the given certificate. If the originator
   * public key is not set, the originator identifier must be of type OriginatorPublicKey.
   *
   * @param key The recipient's private key.
   * @param recipientCert The recipient's certificate, needed to get the identifier.
   * @param keyAlgorithm The algorithm name of the symmetric key.
   * @return The content-encryption key.
   * @exception InvalidKeyException if the key cannot be decrypted with the given private key.
   * @exception CMSException if no originator public key is available or no encrypted key
   * is included for this recipient.
   */
  public SecretKey decryptKey(PrivateKey key, X509Certificate recipientCert,
      String keyAlgorithm) throws InvalidKeyException, CMSException {
    if (originatorPublicKey != null) {
      return decryptKey(key, recipientCert, originatorPublicKey, keyAlgorithm);
    } else if (originator.getKeyIdType() == KeyIdentifier.ORIGINATOR_PUBLIC_KEY) {
      return decryptKey(key, recipientCert, ((OriginatorPublicKey)originator).getPublicKey(),
             keyAlgorithm);
    }
    throw new CMSException("Cannot decrypt content encryption key. Need originator public key!");
  }

  /**
   * The recipient is matched by comparing identifiers derived from the certificate with each
   * stored identifier.
   */
  public SecretKey decryptKey(
      PrivateKey recipientKey,
      X509Certificate recipientCert,
      PublicKey originatorPublicKey, String keyAlgorithm)
      throws InvalidKeyException, CMSException {
    Enumeration keys = recipientEncryptedKeys.elements();
    CertificateIdentifier recipientIdentifier = null;

    while (keys.hasMoreElements()) {
      try {
        RecipientEncryptedKey rek = (RecipientEncryptedKey)keys.nextElement();
        KeyIdentifier otherIdentifier =
          rek.getKeyAgreeRecipientIdentifier();
        // The identifier built from the certificate is reused while consecutive entries share a
        // type and rebuilt when the type changes. For example, the types IssuerAndSerialNumber,
        // IssuerAndSerialNumber, RecipientKeyIdentifier build two identifiers.
        // X509ExtensionException skips the entry. createIdentifier throws IllegalArgumentException
        // for any type other than those two, and that exception is not caught here.
        if ((recipientIdentifier == null) ||
            recipientIdentifier.getKeyIdType() != otherIdentifier.getKeyIdType()) {
          recipientIdentifier =
            createIdentifier(recipientCert,
                             otherIdentifier.getKeyIdType());
        }
        // test for equal recipient identifier
        if (recipientIdentifier.equals(otherIdentifier)) {
          return rek.decryptKey(keyEncryptionAlgorithm_, keyWrapAlgorithm, recipientKey,
                                originatorPublicKey, ukm, keyAlgorithm,
                                securityProvider_);
        }
      } catch (X509ExtensionException e) {
        // ignore and continue
      }
    }
    throw new CMSException("No recipient encrypted key included for this recipient!");
  }

  /**
   * Encrypts the given symmetric key for each recipient using the originator private key.
   *
   * @param keyToEncrypt The symmetric key.
   * @exception NullPointerException If the keyEncryptionAlgorithm, the originator identifier or
   * recipient information is not yet set, or the key is null.
   * @exception CMSException If the key cannot be encrypted.
   */
  public void encryptKey(SecretKey keyToEncrypt) throws CMSException {
    // Missing prerequisites are reported as NullPointerException, not CMSException.
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException ("Unable to encrypt symmetric key. Key-encryption algorithm is not set!");
    }
    if (originator == null) {
      throw new NullPointerException ("Unable to encrypt symmetric key. Originator not set!");
    }
    if (recipientEncryptedKeys.isEmpty()) {
      throw new NullPointerException ("Unable to encrypt symmetric key. No recipient information added!");
    }
    if (keyToEncrypt == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }

    // want to encrypt for each recipient
    Enumeration keys = recipientEncryptedKeys.elements();
    // Every recipient is encrypted with the same originator private key, key wrap algorithm, key
    // size and ukm.
    while (keys.hasMoreElements()) {
      ((RecipientEncryptedKey)keys.nextElement()).encryptKey(keyToEncrypt,
          keyEncryptionAlgorithm_, originatorPrivateKey, keyWrapAlgorithm,
          keySize, ukm, securityProvider_);
    }
  }

  /**
   * Gets the encrypted key of this RecipientInfo for the given identifier.
   *
   * @param identifier The given identifier.
   * @return The encrypted key for the given identifier, or null if there is none.
   */
  public byte[] getEncryptedKey(KeyIdentifier identifier) throws CMSException {
    Enumeration keys = recipientEncryptedKeys.elements();
    while (keys.hasMoreElements()) {
      RecipientEncryptedKey rek = (RecipientEncryptedKey)keys.nextElement();
      // Returns the first matching entry; a null identifier throws NullPointerException.
      if (identifier.equals(rek.getKeyAgreeRecipientIdentifier())) {
        return rek.getEncryptedKey();
      }
    }
    return null;
  }

  /**
   * Gets the key-wrapping algorithm.
   *
   * @return The key-wrapping algorithm id.
   */
  public AlgorithmID getKeyWrapAlgorithm() {
    return keyWrapAlgorithm;
  }

  /**
   * Gets the originator identifier.
   */
  public KeyIdentifier getOriginator() {
    return originator;
  }

  /**
   * Gets the identifiers of all recipients of this KeyAgreeRecipientInfo.
   *
   * @return An array containing the identifiers of all recipients.
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    int size = countRecipientEncryptedKeys();
    // The runtime array type is CertificateIdentifier[], so a stored identifier of another
    // KeyIdentifier type would raise ArrayStoreException.
    KeyIdentifier[] recipientIdentifiers = new CertificateIdentifier[size];
    for (int i=0; i<size; i++) {
      recipientIdentifiers[i] = ((RecipientEncryptedKey)recipientEncryptedKeys.elementAt(i)).getKeyAgreeRecipientIdentifier();
    }
    return recipientIdentifiers;
  }

  /**
   * Getter for the UKM info.
   */
  public byte[] getUKM() {
    return ukm;
  }

  /**
   * @inheritDoc
   */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate userCertificate) {
    CertificateIdentifier yourIdentifier = null;
    Enumeration keys = recipientEncryptedKeys.elements();

    while (keys.hasMoreElements()) {
      try {
        RecipientEncryptedKey rek = (RecipientEncryptedKey)keys.nextElement();
        KeyIdentifier otherIdentifier =
          rek.getKeyAgreeRecipientIdentifier();
        // Same caching as in decryptKey: the identifier is rebuilt only when the stored type
        // differs from the last one built.
        if ((yourIdentifier == null) ||
            yourIdentifier.getKeyIdType() != otherIdentifier.getKeyIdType()) {
          yourIdentifier =
            createIdentifier(userCertificate,
                             otherIdentifier.getKeyIdType());
        }
        // test for equal recipient identifier
        if (yourIdentifier.equals(otherIdentifier)) {
          // Returns the identifier derived from the given certificate that matched, not the stored
          // one.
          return yourIdentifier;
        }
      } catch (X509ExtensionException e) {
        // ignore and continue
      }
    }
    return null;
  }

  /**
   * @inheritDoc
   */
  public boolean isRecipientInfoFor(KeyIdentifier identifier) {
    Enumeration keys = recipientEncryptedKeys.elements();
    while (keys.hasMoreElements()) {
      RecipientEncryptedKey rek = (RecipientEncryptedKey)keys.nextElement();
      if (identifier.equals(rek.getKeyAgreeRecipientIdentifier())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sets the UKM field of this KeyAgreeRecipientInfo.
   *
   * @param ukm The new UKM value
   */
  public void setUKM(byte[] ukm) {
    this.ukm = ukm;
  }

  /**
   * Gets the ASN.1 representation of this RecipientInfo.
   * Checks if the following required fields are set:
   * <ul>
   *  <li>an originator field</li>
   *  <li>keyEncryptionAlgorithm</li>
   *  <li>at least one RecipientEncryptedKey</li>
   * </ul>
   * @return the ASN.1 representation of this RecipientInfo
   */
  public ASN1Object toASN1Object() throws CodingException {

    // These checks run before any encoding, so a partly built info never produces a partial
    // SEQUENCE.
    if (originator == null) {
      throw new NullPointerException("originator field of this KeyAgreeRecipientInfo not set!");
    }
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of this KeyAgreeRecipientInfo not set!");
    }
    if (recipientEncryptedKeys.isEmpty()) {
      throw new NullPointerException("No recipientEncryptedKey included!");
    }

    // compose it...
    ConstructedType asn = new SEQUENCE();

    // set version
    asn.addComponent(new INTEGER(version_));

    // set originator
    asn.addComponent(new CON_SPEC(0, new OriginatorIdentifierOrKey(originator).toASN1Object()));

    // set ukm - if there
    if (ukm != null && ukm.length > 0) {
      asn.addComponent(new CON_SPEC(1, new OCTET_STRING(ukm)));
    }
    // set keyEncryptionAlgorithm
    asn.addComponent(keyEncryptionAlgorithm_.toASN1Object());

    // create sequence of RecipientEncryptedKey
    asn.addComponent(ASN.createSequenceOf(recipientEncryptedKeys));

    return asn;
  }

  /**
   * Gets a human readable string representation of this KeyAgreeRecipientInfo object.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();

    // version
    buffer.append("version: " + version_ + "\n");

    // originator
    buffer.append("originator: " + originator + "\n");

    // UKM
    if (ukm != null) {
      buffer.append("ukm: " + Util.toString(ukm, 0, 5) + "...\n");
    }

    // keyEncryptionAlgorithm
    buffer.append("keyEncryptionAlgorithm: " + keyEncryptionAlgorithm_ + "\n");

    //recipientEncryptedKeys.
    buffer.append("recipientEncryptedKeys: {\n");
    Enumeration keys = recipientEncryptedKeys.elements();
    while (keys.hasMoreElements()) {
      buffer.append(((RecipientEncryptedKey)keys.nextElement()) + "\n");
    }
    buffer.append("}\n");

    return buffer.toString();
  }
}
