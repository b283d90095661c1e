package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.SecretKey;

/**
 * Implementation of the RecipientInfo "other" syntax to support
 * extensible key management schemes.
 * 
 */
public abstract class OtherRecipientInfoValue implements ASN1Type {

  /**
   * This field should be set to the algorithm used to encrypt the
   * "CEK" or null, if the "CEK" is not encrypted.
   */
  protected AlgorithmID keyEncryptionAlgorithm_;

  /**
   * Security provider used by this recipient info .
   */
  protected SecurityProvider securityProvider_;

  /**
   * Decode the ASN.1 encoded data.
   * 
   * @param objectID 
   * @exception CodingException 
   */
  public abstract void decode(ASN1Object objectID) throws CodingException;

  /**
   * Decrypt the CEK.
   * 
   * @param key The key material used for decryption
   * @param rid The recipient key identifier of
   *  this RecipientInfo  or the recipient certificate's key identifier
   * @param algorithm The content-encryption algorithm
   * @return The decrypted CEK
   * @exception InvalidKeyException 
   * @exception CMSException 
   */
  public abstract SecretKey decryptKey(Key key, KeyIdentifier rid,
      String algorithm) throws InvalidKeyException, CMSException;

  /**
   * Encrypts the generated content-encryption key.
   * 
   * @param cek The already generated content-encryption key.
   * @exception CMSException 
   */
  public abstract void encryptKey(SecretKey cek) throws CMSException;

  /**
   * This method returns the encrypted key.
   * 
   * @param rid Key identifier of the recipient's who want to receive
   *  the content-encryption key
   * @return Encrypted content-encryption key
   * @exception CMSException 
   */
  public abstract byte[] getEncryptedKey(KeyIdentifier rid)
      throws CMSException;

  /**
   * Get the algorithm used by the originator to encrypt the
   *  content-encryption key
   */
  public AlgorithmID getKeyEncryptionAlgorithm() {
    // OtherRecipientInfo reads this only once, in its constructor, so set the field before
    // wrapping the value.
    return keyEncryptionAlgorithm_;
  }

  /**
   * Return the name of this "other" extension.
   * 
   * @return Oid name of this extension.
   */
  public String getName() {
    // Depends on getType returning non-null; OtherRecipientInfo rejects a value whose type is
    // null.
    return getType().getName();
  }

  /**
   * Return all the recipient key identifiers. This method will be called when
   * writing the RecipientInfos or when trying to get the corresponding
   * RecipientInfo for a recipient certificate.
   * 
   * @return An array of KeyIdentifier-objects.
   */
  public abstract KeyIdentifier[] getRecipientIdentifiers();

  /**
   * Get the security provider implementation currently in use.
   * 
   * @return security provider
   */
  public SecurityProvider getSecurityProvider() {
    // Also read once by the OtherRecipientInfo constructor; later changes should go through
    // OtherRecipientInfo.setSecurityProvider.
    return securityProvider_;
  }

  /**
   * Return the type for this extension.
   * 
   * @return Obect ID for this extension.
   */
  public abstract ObjectID getType();

  /**
   * OtherRecipientInfo passes both isRecipientInfoFor overloads straight through, so the matching
   * rules are entirely the implementation's.
   */
  public abstract CertificateIdentifier
      isRecipientInfoFor(X509Certificate recipientCert);

  /**
   * Checks whether this recipient info belongs to the given key identifier.
   * 
   * @param rid A key identifier.
   * @return True on a match.
   */
  public abstract boolean isRecipientInfoFor(KeyIdentifier rid);

  /**
   * Set the SecurityProvider implementation to be used.
   * 
   * @param securityProvider The security provider to use.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    // Called by OtherRecipientInfo.setSecurityProvider, which keeps the wrapper and the value on
    // the same provider.
    this.securityProvider_ = securityProvider;
  }

  /**
   * Return this objects as ASN1Object.
   * 
   * @return The ASN1Object representing this object.
   * @exception CodingException 
   */
  public abstract ASN1Object toASN1Object() throws CodingException;

}
