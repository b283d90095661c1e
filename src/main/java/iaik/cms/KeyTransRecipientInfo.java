/*
 * Holds one key-transport recipient entry: the recipient's certificate identifier, the
 * key-encryption algorithm and the content-encryption key encrypted under the recipient's public
 * key. On the sending side an instance is built from a certificate, or from an identifier plus a
 * public key; encryptKey then fills the encrypted key and toASN1Object writes a SEQUENCE of
 * version, identifier, algorithm and encrypted key. On the receiving side decode reads those same
 * four components back in order, isRecipientInfoFor matches a certificate or identifier, and
 * decryptKey recovers the key with a private key. Both encryption and decryption go through the
 * inherited securityProvider_, or the global SecurityProvider when that field is null. The version
 * is 2 for a SubjectKeyID identifier and 0 otherwise.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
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
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

public class KeyTransRecipientInfo extends RecipientInfo {
  /**
   * The constructors and decode only ever store a CertificateIdentifier here, and
   * getRecipientIdentifiers and toASN1Object rely on that through their casts.
   */
  private KeyIdentifier recipientIdentifier;
  /**
   * Set only on the sending side, by the certificate or public-key constructors; a decoded
   * instance leaves it null, so encryptKey cannot run on it.
   */
  private PublicKey recipientPublicKey;
  /**
   * Filled by encryptKey, by decode or by the byte-array constructor; toASN1Object refuses to
   * encode while it is null.
   */
  private byte[] encryptedKey;


  /**
   * Version 0 is the value for an IssuerAndSerialNumber identifier; the constructors raise it to 2
   * for a SubjectKeyID.
   */
  public KeyTransRecipientInfo() {
    version_ = 0;
  }

  public KeyTransRecipientInfo(ASN1Object asn)
    throws CodingException {
    decode(asn);
  }


  /**
   * This method creates a new KeyTransRecipientInfo object using the
   * specified parameters.
   *
   * @param recipientIdentifier the recipient identifier
   * @param keyEncryptionAlgorithm_ the key encryption algorithm
   * @param recipientPublicKey_ The public Key of the recipient.
   */
  public KeyTransRecipientInfo(CertificateIdentifier recipientIdentifier,
      AlgorithmID keyEncryptionAlgorithm_, PublicKey recipientPublicKey_) {
    this();
    this.recipientIdentifier = recipientIdentifier;
    // Only types 0 and 1 are accepted, and any other type is rejected before the algorithm or key
    // is stored. For example, type 1 gives version 2, and type 0 keeps version 0.
    int identifierType = recipientIdentifier.getKeyIdType();
    // 1: SubjectKeyID, 0: IssuerAndSerialNumber
    if (identifierType == 1) {
      version_ = 2;
    } else if (identifierType != 0) {
      throw new IllegalArgumentException("Invalid recipientIdentifier! Expected SubjectKeyIdentifier"
        + " or IssuerAndSerialNumber!");
    }
    this.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm_;
    this.recipientPublicKey = recipientPublicKey_;
  }


  /**
   * This method creates a new KeyTransRecipientInfo object using the
   * specified parameters.
   *
   * @param recipientIdentifier the recipient identifier
   * @param keyEncryptionAlgorithm_ the key encryption algorithm
   * @param EncryptedKey Encrypted key
   */
  public KeyTransRecipientInfo(CertificateIdentifier recipientIdentifier,
      AlgorithmID keyEncryptionAlgorithm_, byte[] EncryptedKey) {
    // The key arrives already encrypted, so toASN1Object can be called without encryptKey; the
    // version becomes 2 only for type 1.
    this();
    this.recipientIdentifier = recipientIdentifier;
    // 1: SubjectKeyID
    if (recipientIdentifier.getKeyIdType() == 1) {
      version_ = 2;
    }
    this.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm_;
    this.encryptedKey = EncryptedKey;
  }


  /**
   * recipientIdType must be 0 or 1, because createCertificateIdentifier throws
   * IllegalArgumentException for any other value; building a SubjectKeyID may throw
   * X509ExtensionException.
   */
  public KeyTransRecipientInfo(X509Certificate receiverCertificate,
      int recipientIdType, AlgorithmID keyEncryptionAlgorithm) throws X509ExtensionException {
    initFromCertificate(receiverCertificate, recipientIdType, keyEncryptionAlgorithm);
  }


  /**
   * The identifier type is fixed to 0 here, so the checked exception from initFromCertificate is
   * caught and discarded.
   */
  public KeyTransRecipientInfo(X509Certificate receiverCertificate, AlgorithmID keyEncryptionAlgorithm) {
    this();
    try {
      // 0: IssuerAndSerialNumber
      initFromCertificate(receiverCertificate,
          0,
          keyEncryptionAlgorithm);
    } catch (X509ExtensionException ex) {
      //not thrown, as IssuerAndSerialNumber does not care for extensions
    }
  }


  /**
   * Maps a type to an identifier: 0 gives IssuerAndSerialNumber and 1 gives SubjectKeyID.
   * isRecipientInfoFor reuses this mapping so that a certificate is compared with an identifier of
   * the same kind.
   */
  private static CertificateIdentifier createCertificateIdentifier(X509Certificate cert, int type)
    throws X509ExtensionException {
    if (type == 0) {
      return new IssuerAndSerialNumber(cert);
    } else if (type == 1) {
      return new SubjectKeyID(cert);
    } else {
      throw new IllegalArgumentException(new StringBuffer().append("Cannot create KeyTransRecipientInfo: ").
          append("illegal recipient identifier type: ").append(type).toString());
    }
  }


  private void initFromCertificate(X509Certificate receiverCertificate, int recipientIdType, AlgorithmID keyEncryptionAlgorithm)
    throws X509ExtensionException {
    // Taking the public key from the certificate means encryptKey needs no further setup after
    // this constructor.
    this.recipientPublicKey = receiverCertificate.getPublicKey();
    this.recipientIdentifier = createCertificateIdentifier(receiverCertificate, recipientIdType);
    // 1: SubjectKeyID
    if (recipientIdType == 1) {
      version_ = 2;
    }
    this.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm;
  }


  /**
   * Decodes the passed asn.1 object to this object.
   *
   * @exception CodingException if decoding fails
   */
  public void decode(ASN1Object asn)
    throws CodingException {
    // Components are read in the fixed order 0 to 3 that toASN1Object writes. The version is taken
    // as encoded and is not recomputed from the identifier type.
    version_ = ((BigInteger) asn.getComponentAt(0).getValue()).intValue();
    // The wrapper resolves the encoded identifier CHOICE into the matching CertificateIdentifier
    // subtype.
    recipientIdentifier = (new CertificateIdentifierWrapper(asn.getComponentAt(1))).getCertificateIdentifier();
    keyEncryptionAlgorithm_ = new AlgorithmID(asn.getComponentAt(2));
    encryptedKey = (byte[]) asn.getComponentAt(3).getValue();

  }


  /**
   * Decrypts the encrypted content-encryption key of this recipient info.
   *
   * @param privKey The recipients private key
   * @param recipID The recipient identifier; if null, it is not checked
   */
  public SecretKey decryptKey(Key privKey, KeyIdentifier recipID, String params) throws InvalidKeyException, CMSException {
    SecretKey decryptedKey = null;

    // The instance provider is used when one is set, and the global provider otherwise.
    SecurityProvider provider = securityProvider_;
    if (securityProvider_ == null) {
      provider = SecurityProvider.getSecurityProvider();
    }
    // A null recipID skips the ownership check; any other identifier must equal the stored one, or
    // a CMSException is thrown before any decryption.
    if (recipID == null || isRecipientInfoFor(recipID)) {

      if (privKey instanceof PrivateKey) {
        try {
          // Any exception from the provider is rethrown as a CMSException that carries only its
          // message; a key that is not a PrivateKey is rejected earlier with InvalidKeyException.
          decryptedKey = provider.decryptKey(encryptedKey,
              keyEncryptionAlgorithm_, (PrivateKey) privKey,
              params);
        } catch (Exception ex) {
          throw new CMSException("Unable to decrypt encrypted content-encryption key: " + ex.getMessage());
        }
      } else {
        throw new InvalidKeyException("Need a private key for decrypting the content encryption key!");
      }
    } else {
      throw new CMSException("KeyTransRecipientInfo does not belong to given recipient.");
    }

    return decryptedKey;

  }


  /**
   * The preconditions are checked in order: algorithm, then recipient public key, then the
   * symmetric key. Each missing one raises NullPointerException, and on success the result
   * replaces any earlier encryptedKey.
   */
  public void encryptKey(SecretKey symmetricKey_) throws CMSException {
    SecurityProvider provider = securityProvider_;
    if (securityProvider_ == null) {
      provider = SecurityProvider.getSecurityProvider();
    }

    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. Key-encryption algorithm not set!");
    }

    if (recipientPublicKey == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. Public key of the recipient not set!");
    }

    if (symmetricKey_ != null) {
      try {
        encryptedKey = provider.encryptKey(symmetricKey_, keyEncryptionAlgorithm_, recipientPublicKey);
      } catch (Exception ex) {
        throw new CMSException("Unable to encrypt the symmetric key: " + ex.getMessage());
      }
    } else {
      throw new NullPointerException("Cannot encrypt a null key!");
    }
  }


  public byte[] getEncryptedKey() {
    return encryptedKey;
  }


  /**
   * This uses the same recipient check as decryptKey: null returns the key unconditionally, and a
   * non-matching identifier throws.
   */
  public byte[] getEncryptedKey(KeyIdentifier recID) throws CMSException {
    if (recID == null || isRecipientInfoFor(recID)) {
      return encryptedKey;
    }

    throw new CMSException("KeyTransRecipientInfo does not belong to given recipient.");
  }


  public KeyIdentifier[] getRecipientIdentifiers() {
    // The returned array always holds exactly one element, the stored identifier.
    return new KeyIdentifier[] { (KeyIdentifier) recipientIdentifier};
  }


  /**
   * Checks if this RecipientInfo was created for the given certificate.
   *
   * @return The CertificateIdentifier for the given certificate, if the given
   * certiticate is the recipient of this EnvelopedData. Returns null otherwise.
   */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate certificate) {
    try {
      // Builds an identifier of the same type as the stored one from the given certificate and
      // compares the two. For example, a stored SubjectKeyID leads to the certificate's
      // SubjectKeyID. An extension failure is treated as no match and yields null.
      CertificateIdentifier issuer = createCertificateIdentifier(certificate, recipientIdentifier.getKeyIdType());
      if (isRecipientInfoFor(issuer)) {
        return issuer;
      }
    } catch (X509ExtensionException ex) {
      //ignore
    }
    return null;
  }



  /**
   * @return true if the recipient identifier of this RecipientInfo match the given key
   * identifier, otherwise this returns false.
   */
  public boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier) {
    // Equality is decided by the stored identifier's equals method, so the field must already be
    // set.
    return this.recipientIdentifier.equals(recipientIdentifier);
  }


  /**
   * Converts this object to an ASN.1  object.
   *
   * @return the ASN.1 representation of this object.
   */
  public ASN1Object toASN1Object() {
    // All three fields are checked before the SEQUENCE is built, so a partly filled structure is
    // never returned.
    if (recipientIdentifier == null) {
      throw new NullPointerException("recipientIdentifier field of this KeyTransRecipientInfo not set!");
    }
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of this KeyTransRecipientInfo not set!");
    }
    if (encryptedKey == null) {
      throw new NullPointerException("encryptedKey field of this KeyTransRecipientInfo not set!");
    }

    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(version_));
    // The version from version_ is written first, so decode reads it back unchanged.
    seq.addComponent((new CertificateIdentifierWrapper((CertificateIdentifier) recipientIdentifier)).toASN1Object());
    seq.addComponent(keyEncryptionAlgorithm_.toASN1Object());
    seq.addComponent(new OCTET_STRING(encryptedKey));
    return seq;
  }


  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(new StringBuffer().append("version: ").append(version_).append("\n").toString());
    sb.append(new StringBuffer().append("recipientIdentifier: ").append(recipientIdentifier).append("\n").toString());
    sb.append(new StringBuffer().append("keyEncryptionAlgorithm: ").append(keyEncryptionAlgorithm_).append("\n").toString());
    sb.append(new StringBuffer().append("encryptedKey: ").append(((encryptedKey == null) ? "not set" : Util.toString(encryptedKey, 0, 5))).append("...").toString());
    return sb.toString();
  }

}
