package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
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
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.SecretKey;

/**
 * Represents a KEKRecipientInfo for CMS.
 */
public class KEKRecipientInfo extends RecipientInfo {

private static boolean debug = DebugCMS.getDebugMode() && KEKRecipientInfo.debug;
/**
* The identifier of the used key encryption key.
*/
KEKIdentifier kekIdentifier;

/**
 * Our own copy of the key encryption key in symmetric form.
 * Will be used to encrypt the symmetric session key (CEK).
 */
SecretKey keyEncryptionKey;

/**  The algorithm parameters of the key encryption algorithm */
AlgorithmParameters algorithmParameters;

/**
 * The symmetric encryption key in encrypted form. The content is
 * decrypted with this key.
 */
byte[] encryptedKey;

/*
 *   KEKRecipientInfo ::= SEQUENCE {
 *    version CMSVersion,  -- always set to 4
 *    kekid KEKIdentifier,
 *    keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *    encryptedKey EncryptedKey
 *  }
 *
 *
 *   KEKIdentifier ::= SEQUENCE {
 *     keyIdentifier OCTET STRING,
 *     date GeneralizedTime OPTIONAL,
 *     other OtherKeyAttribute OPTIONAL }
 *
 */


/**
 * Creates an KEKRecipientInfo.
 * Set the fields afterwards
 * (<b>must</b> be done before ASN conversion!).
 */
public KEKRecipientInfo() {
  // The version is always 4 for this recipient info type, per the structure above. decode() then
  // overwrites it with the encoded value.
  version_ = 4;
}

/**
 * Creates an KEKRecipientInfo from an ASN.1 encoded structure. 
 *
 * @param obj the ASN.1 encoded KEK recipient info
 * @exception CodingException If the given object does not contain valid BER data.
 */
public KEKRecipientInfo(ASN1Object obj) throws CodingException {
  this();
  decode(obj);
}

/**
 * Creates a KEKRecipientInfo coming from a given ASN.1 encoded structure,
 * using the given security provider to decrypt.
 *
 * @param obj the ASN.1 encoded KEK recipient info
 * @param sp the security provider
 * @exception CodingException If the given object does not contain valid BER data.
 */
public KEKRecipientInfo(ASN1Object obj, SecurityProvider sp) throws CodingException {
  this();
  // Set before decode() so that parameter lookup there uses this provider instead of the default
  // one.
  this.securityProvider_ = sp;
  decode(obj);
}

/**
 * Creates a KEKRecipientInfo to transmit a key encrypted using the given
 * symmetric key encryption key.
 * Use this constructor if you want to encrypt the key before the content is encrypted.
 * (To avoid buffering the data.)
 * @param  kekIdentifier   Identifying the key encryption key for all
 * receivers of the symmetric key transmission. You will have to offer
 * the key encryption key to all receivers anyway, so this is just another
 * way to transmit it.
 * symmetric key encryption key (used for the key transmission).
 * @param keKAlgorithm     The algorithm to be used for encrypting the symmetric
 * key, e.g., "DES" or "DESEDE".
 * @param keyEncryptionKey Our symmetric key encryption key.
 *
 * @exception  NullPointerException  If one of the given parameters is <code>null</code>.
 */
public KEKRecipientInfo(KEKIdentifier kekIdentifier, AlgorithmID keKAlgorithm,
                        SecretKey keyEncryptionKey)
{
  this(kekIdentifier, keKAlgorithm, keyEncryptionKey, null);
}

/**
 * Creates a KEKRecipientInfo to transmit a key encrypted using the given
 * symmetric key encryption key.
 * Use this constructor if you want to encrypt the key before the content is encrypted.
 * (To avoid buffering the data.)
 * @param  kekIdentifier   Identifying the key encryption key for all
 * receivers of the symmetric key transmission. You will have to offer
 * the key encryption key to all receivers anyway, so this is just another
 * way to transmit it.
 * symmetric key encryption key (used for the key transmission).
 * @param keKAlgorithm     The algorithm to be used for encrypting the symmetric
 * key, e.g., "DES" or "DESEDE".
 * @param keyEncryptionKey Our symmetric key encryption key.
 * @param algorithmParameters The algorithm parameters belonging to the symmetric key
 * encryption key.
 *
 * @exception  NullPointerException  If the key encryption algorithm is <code>null</code>.
 */
public KEKRecipientInfo(KEKIdentifier kekIdentifier, AlgorithmID keKAlgorithm,
                        SecretKey keyEncryptionKey, AlgorithmParameters algorithmParameters)
{
  this();

  // The identifier is shared with the caller. Later changes to it through setDate or
  // setOtherKeyAttribute also change what this info matches and encodes.
  this.kekIdentifier = kekIdentifier;      // no cloning here

  // Cloned, so the caller's AlgorithmID can change later without affecting this info. A null
  // algorithm throws a NullPointerException here.
  this.keyEncryptionAlgorithm_ = (AlgorithmID)keKAlgorithm.clone();

  this.keyEncryptionKey = keyEncryptionKey;

  this.algorithmParameters = algorithmParameters;
}


/**
 * Creates a KEKRecipientInfo to transmit an already encrypted content-encryption key.
 * Use this constructor if you want to encrypt the key before the content is encrypted.
 * (To avoid buffering the data.)
 * @param  kekIdentifier   Identifying the key encryption key for all
 * receivers of the symmetric key transmission. You will have to offer
 * the key encryption key to all receivers anyway, so this is just another
 * way to transmit it.
 * symmetric key encryption key (used for the key transmission).
 * @param keKAlgorithm     The algorithm to be used for encrypting the symmetric
 * key, e.g., "DES" or "DESEDE".
 * @param encryptedKey  The already encrypted symmetric key (content-encryption key).
 */
public KEKRecipientInfo(KEKIdentifier kekIdentifier, AlgorithmID keKAlgorithm,
                        byte[] encryptedKey)
{
  this();

  this.kekIdentifier = kekIdentifier;      // no cloning here

  this.keyEncryptionAlgorithm_ = (AlgorithmID)keKAlgorithm.clone();

  this.encryptedKey = encryptedKey;
}

/**
 * Initializes this KEKRecipientInfo.
 *
 * @param obj the ASN.1 encoded KEK recipient info
 * @exception CodingException If the given object does not contain valid BER data.
 */
public void decode(ASN1Object obj) throws CodingException {
  SecurityProvider provider;
  // With no provider set on this object, the process-wide default provider is used.
  if ((provider = securityProvider_) == null) {
   provider = SecurityProvider.getSecurityProvider();
  }
  // The encoded version is taken as it is; no check against 4 is done.
  version_ = ((BigInteger)(obj.getComponentAt(0).getValue())).intValue(); /* version */

  kekIdentifier = new KEKIdentifier(obj.getComponentAt(1));

  keyEncryptionAlgorithm_ = new AlgorithmID(obj.getComponentAt(2));

  encryptedKey = (byte[])obj.getComponentAt(3).getValue();

  // Failure to derive parameters is not fatal. The field keeps its previous value, null for a
  // freshly constructed object, and unwrapping then proceeds with it.
  try {
   // decode algorithm parameters.
   algorithmParameters = provider.getAlgorithmParameters(keyEncryptionAlgorithm_); // may be null.
  } catch (Exception ex) {
    if (debug) {
      System.out.println("Cannot create AlgorithmParameters for " + keyEncryptionAlgorithm_.getAlgorithm().getName());
    }
  }
}

/**
 * Decrypts an encrypted key, eg. the symmetic key (content-encryption key),
 * using the given symmetric key encryption key.
 *
 * @param decryptionKey The symmetric key encryption key that should used to decrypt the key.
 * @param id A KeyIdentifier that identifies the decryption key.
 * @param provider the name used for unwrapping; <code>null</code> or "RAW" selects the raw
 * implementation name of the key encryption algorithm.
 *
 * @return The decrypted key as secret key.
 * @exception InvalidKeyException  Thrown if the given key is not a secret key.
 * @exception CMSException         Thrown if this KEKRecipientInfo does not belong to the given
 * recipient or if something fails during decryption, e.g., invalid padding after decryption if the wrong key was used.
 */
public SecretKey decryptKey(Key decryptionKey, KeyIdentifier id, String provider)
    throws InvalidKeyException, CMSException
{
  SecurityProvider securityProvider_ = this.securityProvider_;
  if (securityProvider_ == null) {
    securityProvider_ = SecurityProvider.getSecurityProvider();
  }

  // A null id skips the recipient check, so decryption is tried with any supplied key.
  if (id != null && !isRecipientInfoFor(id)) {
    throw new CMSException("KEKRecipientInfo does not belong to given recipient.");
  }
  // instanceof is false for null, so a null key is also reported as an InvalidKeyException.
  if (!(decryptionKey instanceof SecretKey)) {
    throw new InvalidKeyException("Need a secret key for decrypting the content encryption key!");
  }

  try {
    // key encryption algorithm of this KEKRecipientInfo
    String algName;

    // For a raw name that contains "Wrap" followed by more text, only the text after "Wrap" is
    // kept. For example, "DESedeWrapDESede" gives indexOf 6, wrapIndex 10 and algName "DESede". A
    // missing "Wrap" gives wrapIndex 3 and leaves the name unchanged, as does "Wrap" at the very
    // end.
    if (provider == null || provider.equalsIgnoreCase("RAW")) {
      // if raw implementations: do not use extended algorithm mapping.
      algName = (keyEncryptionAlgorithm_.getRawImplementationName());
        // take the part after "Wrap", if there is one
        int wrapIndex = algName.indexOf("Wrap") + 4;
        if (wrapIndex != 3 && wrapIndex < algName.length()) algName = algName.substring(wrapIndex);
    }
    else algName = provider;

    SecretKey keyEncryptionKey = (SecretKey)decryptionKey;

    // Every failure, including a ClassCastException or a provider error, surfaces as a
    // CMSException. It carries only the message of the underlying exception.
    return securityProvider_.unwrapKey(encryptedKey, keyEncryptionAlgorithm_,
                                   keyEncryptionKey, algorithmParameters, algName);

  }
  catch (Exception ex) {
    throw new CMSException("Unable to decrypt encrypted content-encryption key: " + ex.getMessage());
  }
}

/**
 * Encrypts the given symmetic CEK using the symmetric key encryption key ({@link #keyEncryptionKey}) of this KEKRecipientInfo.
 *
 * @param  symmetricKey  the symmetric key (CEK)
 *
 * @exception  CMSException  if something fails during encryption. See extended error message.
 * @exception NullPointerException If no symmetric CEK, or no symmetric key encryption key, or no key encryption algorithm has been set.
 */
public void encryptKey(SecretKey symmetricKey)
    throws CMSException
{
  SecurityProvider securityProvider_ = this.securityProvider_;
  if (securityProvider_ == null) {
    securityProvider_ = SecurityProvider.getSecurityProvider();
  }
  // All three inputs are checked before wrapping, so a missing one fails fast with a
  // NullPointerException instead of an error from the provider.
  if (keyEncryptionAlgorithm_ == null) 
    throw new NullPointerException("Unable to encrypt symmetric key. Content-encryption algorithm is not set!");
  if (keyEncryptionKey == null) throw new NullPointerException("Unable to encrypt symmetric key. Key encryption key is not set!");
  if (symmetricKey == null) throw new NullPointerException("Cannot encrypt a null key!");

  try {
    // Replaces any previously set or decoded encrypted key. algorithmParameters may be null here.
    encryptedKey = securityProvider_.wrapKey(symmetricKey, keyEncryptionAlgorithm_, keyEncryptionKey, algorithmParameters);
  }
  catch (Exception ex) {
    throw new CMSException("Unable to encrypt the symmetric key: " + ex.getMessage());
  }

}

/**
 * Returns the encrypted key. In the case of KEKRecipientInfo this is the content encryption key, encrypted with the
 * key encryption key, identified by <code>id</code>.
 *
 * @param  id identifying the key encryption key that is used to encrypt the content-encryption key. This
 * KEKRecipientInfo only belongs to the recipient, that is identified by this KeyIdentifier.
 *
 * @return the content-encryption key encrypted with the key encryption key identified
 * by param id.
 * @exception CMSException Thrown if this KEKRecipientInfo does not belong to the given recipient.
 */
public byte[] getEncryptedKey(KeyIdentifier id) throws CMSException {

  // As in decryptKey, a null id returns the encrypted key without any recipient check.
  if (id != null && !isRecipientInfoFor(id)) {
    throw new CMSException("KEKRecipientInfo does not belong to given recipient.");
  }
  return encryptedKey;
}
/**
 * Returns the encrypted key. In the case of KEKRecipientInfo this is the content encryption key, encrypted with the
 * key encryption key.
 * @return the content-encryption key encrypted with the key encryption key.
 */
public byte[] getEncryptedKey() {
  return encryptedKey;
}


/**
 * Returns the KeyIdentifier associated with this KEKRecipientInfo.
 * 
 * @return KeyIdentifier the KEKIdentifier belonging to this KEKRecipientInfo.
 */
public KeyIdentifier getRecipientIdentifier() {
  return kekIdentifier;
}

/**
 * Returns the key identifiers associated with this KEKRecipientInfo.
 * This is here a one element array containing the KEKIdentifier 
 * of this KEKRecipientInfo.
 * 
 * @return The key identifiers associated with this KEKRecipientInfo.
 */
public KeyIdentifier[] getRecipientIdentifiers() {
  // A new single-element array is built on each call, so callers may modify it freely.
  return new KeyIdentifier[] { kekIdentifier };
}

/**
 * Checks, if this KEKRecipientInfo belongs to a recipient with the given certificate.
 * As KEKRecipientInfo does not identifies by certificates
 * this method always returns <code>null</code>.
 *
 * @param c the X509Certificate to check for.
 * @return a certificate identifier identifying the given certificate, or <code>null</code>
 * if the given certificate does not belong to this KEKRecipientInfo.
 * Here, this is always <code>null</code>.
 */
public CertificateIdentifier isRecipientInfoFor(X509Certificate c) {
  // KEK recipients are identified by key identifier only. No certificate can ever match, so the
  // answer is always null.
  return null;
}

/**
 * Checks, if this KEKRecipientInfo belongs to a recipient with the given key id.
 *
 * @param id the id of the symmetric key encryption key
 * @return true if this is a KEKRecipientInfo for the recipient identified by the given key id.
 */
public boolean isRecipientInfoFor(KeyIdentifier id) {
  // This uses KEKIdentifier.equals, which requires key identifier, date and other attribute to all
  // match. An identifier of any other type never matches.
  return kekIdentifier.equals(id);
}

/**
 * Returns the ASN.1 representation of this KEKRecipientInfo.
 *
 * @return the ASN.1 representation of this KEKRecipientInfo
 * @exception NullPointerException If not all required fields of this KEKRecipientInfo are set.
 */
public ASN1Object toASN1Object()
{
  // All required fields are checked first, so a partially filled SEQUENCE is never returned.
  if (kekIdentifier == null) throw new NullPointerException("kekid field of this KEKRecipientInfo not set!");

  if (keyEncryptionAlgorithm_ == null) throw new NullPointerException("keyEncryptionAlgorithm field of this KEKRecipientInfo not set!");

  if (encryptedKey == null) throw new NullPointerException("encryptedKey field of this KEKRecipientInfo not set!");

  ConstructedType result = new SEQUENCE();

// Field order is version, kekid, algorithm and encrypted key. decode() reads components 0 to 3 in
// that order.
result.addComponent(new INTEGER(version_));

  result.addComponent(kekIdentifier.toASN1Object());

  result.addComponent(keyEncryptionAlgorithm_.toASN1Object());

  result.addComponent(new OCTET_STRING(encryptedKey));

  return result;
}

/**
 * Returns a human readable form of this KEKRecipientInfo.
 *
 * @return a human readable form of this KEKRecipientInfo.
 */
public String toString()
{
  StringBuffer result = new StringBuffer();

  result.append("version: "+version_+"\n");
  result.append("kekid: "+kekIdentifier+"\n");
  result.append("keyEncryptionAlgorithm: "+keyEncryptionAlgorithm_+"\n");

  result.append("encryptedKey: "+(encryptedKey==null?"not set":Util.toString(encryptedKey, 0, 5))+"...");

  return result.toString();
}

}
