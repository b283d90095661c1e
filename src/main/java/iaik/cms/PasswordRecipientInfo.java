/*
 * Holds a password-based recipient entry: an optional key-derivation algorithm, the key-encryption
 * algorithm, the wrapped content-encryption key and the key-encryption key. A sender either passes
 * a password, which the constructor turns into the key-encryption key, or passes that key
 * directly; it then calls encryptKey before toASN1Object, which needs the wrapped key. A receiver
 * gets its fields from decode and then calls decryptKey with a password, which derives the
 * key-encryption key and unwraps. Each cryptographic step uses the instance's SecurityProvider, or
 * the global one when none is set.
 */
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

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * A password recipient info indicates that the content-encryption key
 * is encrypted with a password.
 * 
 */

public class PasswordRecipientInfo extends RecipientInfo {

  private static boolean debug = DebugCMS.getDebugMode()
      && PasswordRecipientInfo.debug;

  /**
   * Passed to wrapKey and unwrapKey. It comes from a constructor or from the provider lookup in
   * decode, and it stays null when that lookup fails.
   */
  AlgorithmParameters algorithmParameters;

  /**
   * Optional. When null, toASN1Object leaves out the [0] field, and decode sets it only for a
   * four-component encoding.
   */
  AlgorithmID keyDerivationAlgorithm;

  /**
   * Wrapped content-encryption key, set by a constructor, by decode or by encryptKey. The array is
   * stored as passed in.
   */
  byte[] encryptedKey;

  /**
   * Required by encryptKey. Each password-based decryptKey call replaces it.
   */
  Key keyEncryptionKey;

  public PasswordRecipientInfo() {
    // Default version. decode overwrites it with the encoded value.
    this.version_ = 0;
  }

  public PasswordRecipientInfo(ASN1Object asn1) throws CodingException {
    this();
    decode(asn1);
  }

  public PasswordRecipientInfo(ASN1Object asn1, SecurityProvider securityProvider)
      throws CodingException {
    this();
    // Set before decode so that decode's parameter lookup already uses this provider.
    this.securityProvider_ = securityProvider;
    decode(asn1);
  }

  public PasswordRecipientInfo(AlgorithmID keyDerivationAlgorithm,
      AlgorithmID keyEncryptionAlgorithm, byte[] encryptedKey) {
    this();
    // A null derivation algorithm is accepted and the [0] field is then left out. The
    // key-encryption algorithm is cloned unchecked, so it must be non-null.
    if (keyDerivationAlgorithm != null) {
      this.keyDerivationAlgorithm = (AlgorithmID) keyDerivationAlgorithm.clone();
    }
    this.keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
    this.encryptedKey = encryptedKey;
  }

  public PasswordRecipientInfo(AlgorithmID keyEncryptionAlgorithm,
      Key keyEncryptionKey) {
    this(keyEncryptionAlgorithm, keyEncryptionKey, null);
  }

  public PasswordRecipientInfo(AlgorithmID keyEncryptionAlgorithm,
      Key keyEncryptionKey, AlgorithmParameters algorithmParameters) {
    this();
    this.keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
    this.keyEncryptionKey = keyEncryptionKey;
    this.algorithmParameters = algorithmParameters;
  }

  public PasswordRecipientInfo(AlgorithmID keyEncryptionAlgorithm,
      byte[] encryptedCEK) {
    this();
    this.keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
    this.encryptedKey = encryptedCEK;
  }

  public PasswordRecipientInfo(char[] password,
      AlgorithmID keyDerivationAlgorithm,
      AlgorithmParameterSpec keyDerivationParameters,
      AlgorithmID keyEncryptionAlgorithm,
      AlgorithmParameters keyEncryptionAlgorithmParameters)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    this(password, keyDerivationAlgorithm, keyDerivationParameters,
        keyEncryptionAlgorithm, keyEncryptionAlgorithmParameters, null);
  }

  public PasswordRecipientInfo(char[] password,
      AlgorithmID keyDerivationAlgorithm,
      AlgorithmParameterSpec keyDerivationParameters,
      AlgorithmID keyEncryptionAlgorithm,
      AlgorithmParameters keyEncryptionAlgorithmParameters,
      SecurityProvider securityProvider_) throws InvalidAlgorithmParameterException,
      NoSuchAlgorithmException {
    this();
    this.securityProvider_ = securityProvider_;
    // Falls back to the global provider without storing it, so the field stays null.
    SecurityProvider tempSP = (this.securityProvider_ != null) ? this.securityProvider_
        : SecurityProvider.getSecurityProvider();
    this.keyDerivationAlgorithm = (AlgorithmID) keyDerivationAlgorithm.clone();
    this.keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm
        .clone();

    this.algorithmParameters = keyEncryptionAlgorithmParameters;

    // The key-encryption key is derived once here. Only the derived key is kept, not the password.
    keyEncryptionKey = tempSP.deriveKey(password, this.keyDerivationAlgorithm, keyDerivationParameters);
  }

  public void decode(ASN1Object asn1) throws CodingException {
    SecurityProvider tempSP = (this.securityProvider_ != null) ? this.securityProvider_
        : SecurityProvider.getSecurityProvider();

    // version
    BigInteger counter = (BigInteger) asn1.getComponentAt(0).getValue();
    this.version_ = counter.intValue();

    // check for keyDerivationAlgorithm
    int offset = 0;
    // Four components mean the optional [0] derivation algorithm is present, and offset moves the
    // later indexes up by one. With three components the algorithm is at 1 and the key at 2; with
    // four they are at 2 and 3.
    if (asn1.countComponents() == 4) {
      offset++;
      CON_SPEC algIdSpec = (CON_SPEC) asn1.getComponentAt(1);
      // The implicit [0] tag hides the SEQUENCE tag, so the content is reread as a SEQUENCE before
      // the AlgorithmID is built. This matches the implicit CON_SPEC written by toASN1Object.
      algIdSpec.forceImplicitlyTagged(ASN.SEQUENCE);
      this.keyDerivationAlgorithm = new AlgorithmID((ASN1Object) algIdSpec.getValue());
    }

    // keyEncryptionAlgorithm
    this.keyEncryptionAlgorithm_ = new AlgorithmID(asn1.getComponentAt(1 + offset));

    // encrypted CEK
    this.encryptedKey = (byte[]) asn1.getComponentAt(2 + offset).getValue();

    // try to get the parameters for this algorithm which may be needed to
    // initialize the cipher for common key wrapping algorithms
    try {
      // A failure is ignored, and the parameters keep their earlier value, which is null on a new
      // instance.
      this.algorithmParameters = tempSP
          .getAlgorithmParameters(this.keyEncryptionAlgorithm_);
    } catch (Exception ex) {
      if (debug) {
        System.out
            .println("Cannot create AlgorithmParameters for "
                + this.keyEncryptionAlgorithm_.getAlgorithm().getName());
      }
    }
  }

  public SecretKey decryptKey(Key decryptionKey, KeyIdentifier rid,
      String contentEncAlg) throws InvalidKeyException, CMSException {
    SecurityProvider tempSP = (this.securityProvider_ != null) ? this.securityProvider_
        : SecurityProvider.getSecurityProvider();
    String algorithm = null;
    try {
      // With no content algorithm or "RAW", the name to unwrap to is taken from the text after
      // "Wrap" in the key-encryption algorithm's implementation name.
      if (contentEncAlg == null || contentEncAlg.equalsIgnoreCase("RAW")) {
        // take the algorithm name following "Wrap" in the implementation name
        String alg = this.keyEncryptionAlgorithm_.getRawImplementationName();
        // If "Wrap" is missing, indexOf gives -1 and pos becomes 3, which the next check catches.
        // For "XWrapY", indexOf is 1, pos is 5, and the result is "Y".
        int pos = alg.indexOf("Wrap") + "Wrap".length();
        // When the name ends in "Wrap", pos equals the length, and the caller's value (null or
        // "RAW") is passed through unchanged.
        if (pos != ("Wrap".length() - 1) && pos < alg.length()) {
          algorithm = alg.substring(pos);
        }
        else {
          algorithm = contentEncAlg;
        }
      }
      else {
        algorithm = contentEncAlg;
      }
      return tempSP.unwrapKey(this.encryptedKey, this.keyEncryptionAlgorithm_,
          decryptionKey, this.algorithmParameters, algorithm);
    } catch (Exception ex) {
      // Every failure, including an invalid key, becomes a CMSException that carries only the
      // cause's message.
      throw new CMSException(
          "Unable to decrypt encrypted content-encryption key: "
              + ex.getMessage());
    }
  }

  public SecretKey decryptKey(char[] password)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
      InvalidKeyException, CMSException {
    // Uses the stored derivation algorithm with no extra parameters. A null content algorithm
    // sends decryptKey down the "Wrap"-suffix path.
    return decryptKey(password, this.keyDerivationAlgorithm, null, null);
  }

  public SecretKey decryptKey(char[] password,
      AlgorithmID keyDerivationAlgorithm,
      AlgorithmParameterSpec keyDerivationParameters, String contentEncAlg)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
      InvalidKeyException, CMSException {
    SecurityProvider tempSP = (this.securityProvider_ != null) ? this.securityProvider_
        : SecurityProvider.getSecurityProvider();
    // Replaces the stored key-encryption key. A null identifier is passed because this recipient
    // type has none.
    this.keyEncryptionKey = tempSP.deriveKey(password,
        keyDerivationAlgorithm, keyDerivationParameters);
    return decryptKey(this.keyEncryptionKey, null, contentEncAlg);
  }

  public SecretKey decryptKey(char[] password, String contentEncAlg)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
      InvalidKeyException, CMSException {
    return decryptKey(password, this.keyDerivationAlgorithm, null, contentEncAlg);
  }

  public void encryptKey(SecretKey cek) throws CMSException {
    SecurityProvider tempSP = (this.securityProvider_ != null) ? this.securityProvider_
        : SecurityProvider.getSecurityProvider();

    // The algorithm, the key-encryption key and the CEK are all checked before the provider is
    // called, so a failure leaves encryptedKey unchanged.
    if (this.keyEncryptionAlgorithm_ == null)
      throw new NullPointerException(
          "Unable to encrypt symmetric key. Content-encryption algorithm is not set!");

    if (this.keyEncryptionKey == null) {
      throw new NullPointerException(
          "Unable to encrypt symmetric key. Key encryption key is not set!");
    }

    if (cek == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }

    try {
      this.encryptedKey = tempSP.wrapKey(cek, this.keyEncryptionAlgorithm_,
          this.keyEncryptionKey, this.algorithmParameters);
    } catch (Exception ex) {
      throw new CMSException("Unable to encrypt the symmetric key: "
          + ex.getMessage());
    }
  }

  public byte[] getEncryptedKey() {
    return this.encryptedKey;
  }

  /**
   * Gets the encrypted content-key of the specified recipient.
   * 
   * @param recipientID
   *          Key identifier of the recipient's who want to receive the
   *          content-encryption key
   * @return Encrypted content-encryption key
   * @throws CMSException
   */
  public byte[] getEncryptedKey(KeyIdentifier recipientID) throws CMSException {
    // The identifier is ignored, so every caller gets the same wrapped key.
    return this.encryptedKey;
  }

  public AlgorithmID getKeyDerivationAlgorithm() {
    return this.keyDerivationAlgorithm;
  }

  public KeyIdentifier[] getRecipientIdentifiers() {
    // A password recipient carries no identifier, so the matching methods below always return null
    // or false.
    return new KeyIdentifier[0];
  }

  public CertificateIdentifier isRecipientInfoFor(
      X509Certificate recipientCertificate) {
    return null;
  }

  public boolean isRecipientInfoFor(KeyIdentifier rid) {
    return false;
  }

  public ASN1Object toASN1Object() {

    // Both fields must be set, which means encryptKey must have run on the sender path. The
    // version is written as stored.
    if (this.keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException(
          "keyEncryptionAlgorithm field of this PasswordRecipientInfo not set!");
    }

    if (this.encryptedKey == null) {
      throw new NullPointerException(
          "encryptedKey field of this PasswordRecipientInfo not set!");
    }

    ConstructedType cType = new SEQUENCE();

    // version
    cType.addComponent(new INTEGER(version_));

    // keyDerivationAlgorithm
    if (this.keyDerivationAlgorithm != null) {
      ASN1Object asn1 = this.keyDerivationAlgorithm.toASN1Object();
      // Implicit [0] tagging, which decode undoes with forceImplicitlyTagged.
      cType.addComponent(new CON_SPEC(0, asn1, true));
    }

    // keyEncryptionAlgorithm
    ASN1Object algId = this.keyEncryptionAlgorithm_.toASN1Object();
    cType.addComponent(algId);

    // encrypted data
    cType.addComponent(new OCTET_STRING(this.encryptedKey));

    return cType;
  }

  public java.lang.String toString() {
    StringBuffer buffer = new StringBuffer();

    // version
    buffer.append("version: " + this.version_ + "\n");

    // keyDerivationAlgorithm
    if (this.keyDerivationAlgorithm != null) {
      buffer.append("keyDerivationAlgorithm: " + this.keyDerivationAlgorithm
          + "\n");
    }

    // keyEncryptionAlgorithm
    buffer.append("keyEncryptionAlgorithm: " + this.keyEncryptionAlgorithm_
        + "\n");

    // encrypted key
    buffer.append("encryptedKey: "
        + ((this.encryptedKey == null) ? "not set" : Util.toString(encryptedKey, 0, 5)) + "...");

    return buffer.toString();
  }
}
