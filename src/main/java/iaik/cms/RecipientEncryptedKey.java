package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * Holds one recipient's identifier and the key wrapped for it. The wrapped bytes come either from
 * decode or from encryptKey, and toASN1Object writes them as a two-element SEQUENCE.
 */
class RecipientEncryptedKey implements ASN1Type {

  private static boolean debugMode = DebugCMS.getDebugMode() && RecipientEncryptedKey.debugMode;

  // the identifier of the recipient
  CertificateIdentifier recipientIdentifier;

  // the public key which is used to derive
  // the key encryption key when encrypting the key
  PublicKey recipientKey;
  
  // the encrypted key
  byte[] encryptedKey;
  
  
  public RecipientEncryptedKey() {
  }
  

  public RecipientEncryptedKey(ASN1Object asn) throws CodingException {
    decode(asn);
  }
  

  /**
   * Sender-side form: the recipient's public key is kept so encryptKey can derive the
   * key-encryption key. encryptedKey stays null until encryptKey runs.
   */
  public RecipientEncryptedKey(
    CertificateIdentifier recipientIdentifier, 
    PublicKey recipientKey) {
    this.recipientIdentifier = recipientIdentifier;
    this.recipientKey = recipientKey;
  }  
  
  
  public RecipientEncryptedKey(CertificateIdentifier recipientIdentifier, byte[] encryptedKey) {
    this.recipientIdentifier = recipientIdentifier;
    this.encryptedKey = encryptedKey;        
  }
  

  /**
   * Expects the recipient identifier at index 0 and the OCTET STRING key at index 1. The
   * identifier is unwrapped from KeyAgreeRecipientIdentifier, so isRecipientEncryptedKeyFor
   * compares the inner identifier.
   */
  public void decode(ASN1Object asn) throws CodingException {
    recipientIdentifier = new KeyAgreeRecipientIdentifier(asn.getComponentAt(0)).getCertificateIdentifier();
    encryptedKey = (byte[])asn.getComponentAt(1).getValue();        
  }
  

  /**
   * Decrypts the encrypted key using the raw content algorithm.
   */
  public SecretKey decryptKey(
    AlgorithmID keyAgreementAlgID,
    AlgorithmID keyWrapAlgID,
    PrivateKey privateKey,
    PublicKey peerPublicKey,
    byte[] keyInfo,
    SecurityProvider securityProvider
    ) throws CMSException {
    // "RAW" means no content algorithm was asked for. In the name-based branch this lets the part
    // after "Wrap" be used instead.
    return decryptKey(keyAgreementAlgID, keyWrapAlgID, privateKey, peerPublicKey, keyInfo, "RAW", securityProvider);
  }
  
  
  /**
   * Decrypts the encrypted key. If no key wrap algorithm ID is given, it is
   * taken from the parameters of the key agreement algorithm ID.
   */
  public SecretKey decryptKey(
    AlgorithmID keyAgreementAlgID,
    AlgorithmID keyWrapAlgID,
    PrivateKey privateKey,
    PublicKey peerPublicKey,   
    byte[] keyInfo,
    String contentAlgorithm,
    SecurityProvider securityProvider
    ) throws CMSException {
    // A null provider falls back to the default SecurityProvider.
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }

    SecretKey keyEncryptionKey;
    AlgorithmParameters wrapAlgorithmParameters;
    int keylength = -1;
    try {
      // Without an explicit wrap ID, the key agreement ID's parameter must itself encode the wrap
      // AlgorithmID, as encryptKey stores it.
      if (keyWrapAlgID == null) {
        ASN1Object derivedKeywrapAlgID = keyAgreementAlgID.getParameter();
        if (derivedKeywrapAlgID == null) {
          throw new CMSException("Missing key wrap algorithm id!");
        }
        keyWrapAlgID = new AlgorithmID(derivedKeywrapAlgID);
      }

      wrapAlgorithmParameters = securityProvider.getAlgorithmParameters(keyWrapAlgID);

      String rawkekAlgName = null;

      // For the known wraps the key-encryption key length comes from the algorithm, not from the
      // caller. The 3DES, RC2, IDEA and CAST5 wraps also override contentAlgorithm.
      if (keyWrapAlgID.equals(AlgorithmID.cms_3DES_wrap)){
        rawkekAlgName = "3DES";
        keylength = 192; // 3DES key-encryption key is always 192 bits
        contentAlgorithm = "3DES";
      } else if (keyWrapAlgID.equals(AlgorithmID.cms_rc2_wrap)) {
        keylength = 128; // RC2 key-encryption key is always 128 Bits
        rawkekAlgName = "RC2";
        contentAlgorithm = "RC2";
      } else if (keyWrapAlgID.equals(AlgorithmID.cms_idea_wrap)) {
        keylength = 128; // IDEA key-encryption key is always 128 Bits
        rawkekAlgName = "IDEA";
        contentAlgorithm = "IDEA";
      } else if (keyWrapAlgID.equals(AlgorithmID.cms_cast5_wrap)) {
        // CAST5 key-encryption key defaults to 128 Bits unless given by the parameters
        keylength = 128;
        // An INTEGER parameter gives the CAST5 key length in bits and replaces the 128 default.
        ASN1Object param = keyWrapAlgID.getParameter();
        if (param != null && param.isA(ASN.INTEGER)) {
          keylength = ((BigInteger)param.getValue()).intValue();
        }
        rawkekAlgName = "CAST128";
        contentAlgorithm = "CAST128";
      } else if (keyWrapAlgID.equals(CMSAlgorithmID.cms_HMACwith3DES_wrap)){
        keylength = 192;
        rawkekAlgName = "3DES";
      } else if (keyWrapAlgID.equals(CMSAlgorithmID.cms_aes128_wrap)) {
        keylength = 128;
        rawkekAlgName = "AES";
      } else if (keyWrapAlgID.equals(CMSAlgorithmID.cms_aes192_wrap)) {
        keylength = 192;
        rawkekAlgName = "AES";
      } else if (keyWrapAlgID.equals(CMSAlgorithmID.cms_aes256_wrap)) {
        keylength = 256;
        rawkekAlgName = "AES";
      } else {
        // we heuristically derive a symmetric key encryption algorithm from the wrap algorithm name
        // if there is something like Wrap inside, we use its prefix
        String wrapName = keyWrapAlgID.getRawImplementationName();
        // For example, a raw name "XWrapY" gives key-encryption algorithm "X" and, when no content
        // algorithm was asked for, content algorithm "Y". The offset of 4 skips "Wrap".
        int wrapIndex = wrapName.indexOf("Wrap");
        if (wrapIndex != -1 && wrapIndex < wrapName.length()) {
          rawkekAlgName = wrapName.substring(0, wrapIndex);
          // if no content algorithm has been specified we
          // heuristically use the part of the wrap name following "Wrap"
          if (contentAlgorithm == null || contentAlgorithm.equalsIgnoreCase("RAW")) {
            contentAlgorithm = wrapName.substring(wrapIndex + 4);
          }
        } else {
          // With no "Wrap" in the name, the content algorithm name doubles as the key-encryption
          // algorithm and keylength stays -1.
          rawkekAlgName = contentAlgorithm;
        }
      }

      keyEncryptionKey = securityProvider.createSharedKeyEncryptionKey(
        keyAgreementAlgID,
        privateKey,
        peerPublicKey,
        keyWrapAlgID,
        keylength,
        keyInfo,
        rawkekAlgName);
    } catch (Exception ex) {
      // Any failure while choosing or deriving the key is reported as this one CMSException,
      // including the missing-wrap-ID exception thrown above.
      throw new CMSException("Error creating shared key encryption key: "+ex.toString());
    }

    try {
      return securityProvider.unwrapKey(
        encryptedKey,
        keyWrapAlgID,
        keyEncryptionKey,
        wrapAlgorithmParameters,
        contentAlgorithm);
    } catch (Exception ex) {
      throw new CMSException("Error unwrapping content encryption key: "+ex.toString());
    }

  }


  
  
  /**
   * Encrypt key with key wrap algorithm in case where key algorithm ID is known. 
   */
  public SecretKey encryptKey(
    SecretKey keyEncryptionKey,
    AlgorithmID keyAgreementAlgID,
    PrivateKey privateKey,
    AlgorithmID keyWrapAlgID,
    int keylength,
    byte[] keyInfo,
    SecurityProvider securityProvider)
    throws CMSException {

    // The first argument is the key that gets wrapped. The key derived from privateKey and
    // recipientKey wraps it and is returned. recipientKey must be set. keyWrapAlgID and
    // keyAgreementAlgID are modified in place.
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    SecretKey keyEncryptionKeyResult;
    AlgorithmParameters wrapAlgorithmParameters = null;

    try {

      // "RAW" stays the key-encryption algorithm name when an unknown wrap name contains no
      // "Wrap".
      String rawkekAlgName = "RAW";

      if (keyWrapAlgID.equals(AlgorithmID.cms_3DES_wrap)) {
        rawkekAlgName = "3DES";
        keylength = 192; // 3DES key-encryption key is always 192 bits
      } else if (keyWrapAlgID.equals(AlgorithmID.cms_rc2_wrap)) {

        // the RC2 wrap parameters carry the requested key length
        INTEGER rc2ParamVersion = new INTEGER(keylength);

        // The RC2 parameter keeps the caller's key length from before it is raised. For example, a
        // request for 40 is encoded as 40 while the key-encryption key becomes 128 bits.
        if (keylength < 128)
          keylength = 128; // RC2 key-encryption key is at least 128 Bits
        rawkekAlgName = "RC2";

        // The parameters are set on keyWrapAlgID so they are carried in the wrap ID stored into
        // the key agreement ID.
        wrapAlgorithmParameters = securityProvider.getAlgorithmParameters("RC2WrapRC2");
        wrapAlgorithmParameters.init(DerCoder.encode(rc2ParamVersion));
        keyWrapAlgID.setAlgorithmParameters(wrapAlgorithmParameters);

      } else if (keyWrapAlgID.equals(AlgorithmID.cms_idea_wrap)) {
        keylength = 128; // IDEA key-encryption key is always 128 Bits
        rawkekAlgName = "IDEA";
      } else if (keyWrapAlgID.equals(AlgorithmID.cms_cast5_wrap)) {
        rawkekAlgName = "CAST128";
        // we use the default key length of 128;
        if (keylength < 0) {
          keylength = 128;
        }
      } else if (keyWrapAlgID.equals(CMSAlgorithmID.cms_HMACwith3DES_wrap)) {
        keylength = 192;
        rawkekAlgName = "3DES";
      } else if (keyWrapAlgID.equals(CMSAlgorithmID.cms_aes128_wrap)) {
        keylength = 128;
        rawkekAlgName = "AES";
      } else if (keyWrapAlgID.equals(CMSAlgorithmID.cms_aes192_wrap)) {
        keylength = 192;
        rawkekAlgName = "AES";
      } else if (keyWrapAlgID.equals(CMSAlgorithmID.cms_aes256_wrap)) {
        keylength = 256;
        rawkekAlgName = "AES";
      } else {
        // we heuristically derive a symmetric key encryption algorithm from the wrap algorithm name
        // if there is something like Wrap inside, we use its prefix
        String wrapName = keyWrapAlgID.getRawImplementationName();
        int wrapIndex = wrapName.indexOf("Wrap");
        if (wrapIndex != -1 && wrapIndex < wrapName.length()) {
          rawkekAlgName = wrapName.substring(0, wrapIndex);
        }
      }

      keyEncryptionKeyResult = securityProvider.createSharedKeyEncryptionKey(
        keyAgreementAlgID,
        privateKey,
        recipientKey,
        keyWrapAlgID,
        keylength,
        keyInfo,
        rawkekAlgName);

    } catch (Exception ex) {
      throw new CMSException("Error creating shared key encryption key: "+ ex.getMessage());
    }

    try {
      encryptedKey = securityProvider.wrapKey(keyEncryptionKey,
                                              keyWrapAlgID,
                                              keyEncryptionKeyResult,
                                              wrapAlgorithmParameters);
      // decryptKey reads this parameter back as the wrap ID when it is not given one.
      keyAgreementAlgID.setParameter(keyWrapAlgID.toASN1Object());
    } catch (Exception ex) {
      throw new CMSException("Error wrapping content encryption key: "+ ex.getMessage());
    }

    return keyEncryptionKeyResult;
  }  

  
  
  public byte[] getEncryptedKey() {
    return encryptedKey;
  }

  
  public CertificateIdentifier getKeyAgreeRecipientIdentifier() {
    return recipientIdentifier;
  }  

  
  /**
   * Uses the stored identifier's equals. It throws NullPointerException when no identifier is set.
   */
  public boolean isRecipientEncryptedKeyFor(CertificateIdentifier recipient) {
        
    if (recipientIdentifier.equals(recipient)) {
      return true;
    }

    return false;
  }
  
  
  /**
   * recipientIdentifier must have key id type 0 or 2. Otherwise KeyAgreeRecipientIdentifier throws
   * IllegalArgumentException.
   */
  public ASN1Object toASN1Object() {
        
    SEQUENCE recipientEncryptedKey = new SEQUENCE();
    recipientEncryptedKey.addComponent(new KeyAgreeRecipientIdentifier(recipientIdentifier).toASN1Object());
    recipientEncryptedKey.addComponent(new OCTET_STRING(encryptedKey));
    
    return recipientEncryptedKey;
  }  

  
  public String toString() {

    StringBuffer stringRepresentation = new StringBuffer();
    
    stringRepresentation.append("rid: "+recipientIdentifier+"\n");    
    stringRepresentation.append("encryptedKey: "+((encryptedKey == null) ? "not set" : Util.toString(encryptedKey, 0, 5))+"...");
    
    return stringRepresentation.toString();
  }
  
}
