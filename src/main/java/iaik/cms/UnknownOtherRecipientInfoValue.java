package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

import java.security.Key;

import javax.crypto.SecretKey;

/**
 * This class offers a default implementation of {@link OtherRecipientInfoValue}
 * for other-RecipientInfo types not supported out of the box by this library.
 * <p>
 * DER values stored in an instance of this class are not processed.
 *
 */
public class UnknownOtherRecipientInfoValue extends OtherRecipientInfoValue
{



  /**
   * The type of the other-RecipientInfo
   */
  private ObjectID type;

  /**
   * The original DER value
   */
  private ASN1Object value;

  public UnknownOtherRecipientInfoValue(ObjectID type)
  {
    this.type = type;
  }

  public void decode(ASN1Object value) {
    this.value = value;
  }

  /**
   * Always returns null, whatever key, identifier or algorithm is passed.
   */
  public SecretKey decryptKey(
      Key recipientPrivateKey,
      KeyIdentifier rid,
      String keyEncAlgOid) {
    // we do not implement the decryption of keys.
    return null;
  }

  /**
   * Does nothing, so getEncryptedKey still returns null afterwards.
   */
  public void encryptKey(SecretKey keyToEncrypt) throws CMSException {
    // we cannot encrypt keys
  }

  public byte[] getEncryptedKey(KeyIdentifier recipient) throws CMSException {
    // we cannot encrypt keys
    return null;
  }

  /**
   * An empty array rather than null, so callers can loop over the result without a null check.
   */
  public KeyIdentifier [] getRecipientIdentifiers() {
    // we do not have any identifiers
    return new KeyIdentifier[0];
  }

  public ObjectID getType() {
    return type;
  }

  public CertificateIdentifier isRecipientInfoFor(X509Certificate cert) {
    // we do not identify any certificates
    return null;
  }

  public boolean isRecipientInfoFor(KeyIdentifier id) {
    // we do not have any identifiers
    return false;
  }

  public ASN1Object toASN1Object() {
    // Returns the value given to decode as it stands, or null if decode was never called.
    return this.value;
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Unknown OtherRecipientInfo:\n");
    // Throws a NullPointerException if decode has not been called yet.
    buffer.append(this.value.toString());
    buffer.append("\n");

    return(buffer.toString());
  }

}
