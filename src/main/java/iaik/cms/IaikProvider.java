/*
 * Adapts SecurityProvider so CMS operations run on the JCA provider registered as PROVIDER_NAME.
 * It handles some cases itself and passes all others to the superclass. It handles raw RSA signing
 * and verification over a DER DigestInfo, default RSASSA-PSS parameters, ESDH/SSDH key agreement,
 * PBKDF2 key derivation, HMAC key sizing, and a two-pass block-cipher key wrap for the "PWRI-KEK"
 * implementation name. The constructor registers the provider if needed and may warn about its
 * version. Static Class fields cache parameter-spec classes across instances, and getSecureRandom
 * supplies every salt, key and padding byte generated here.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.MGF1ParameterSpec;
import iaik.pkcs.pkcs1.MaskGenerationAlgorithm;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;
import iaik.security.cipher.CAST128ParameterSpec;
import iaik.security.cipher.PBEKey;
import iaik.security.cipher.PBEKeyBMP;
import iaik.security.cipher.SecretKey;
import iaik.security.dh.DHKeyPairGenerator;
import iaik.security.dh.ESDHKEKParameterSpec;
import iaik.security.dh.ESDHKeyPairGenerator;
import iaik.security.dh.ESDHParameterSpec;
import iaik.security.dh.ESDHPrivateKey;
import iaik.security.dh.ESDHPublicKey;
import iaik.security.provider.IAIK;
import iaik.security.random.SecRandom;
import iaik.security.spec.PBEKeyAndParameterSpec;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * Provides implementations of security algorithms
 * needed by iaik.cms. These implementations are provided by the IAIK JCE.
 * 
 */
public class IaikProvider extends SecurityProvider {

  /**
   * Name of the raw RSA signature algorithm, used to sign and verify
   * precomputed DigestInfo values.
   *
   */
  public static final String ALG_SIGNATURE_RAWRSA = "RawRSA";

  /**
   * Provider name of the IAIK JCE.
   */
 private static final String PROVIDER_NAME = "IAIK";

  /**
   * The JCE version that is required to use the IAIK-CMS.
   */
  private static final double REQUIRED_VERSION = 3.10;

  /**
   * Provider version read in the constructor; it is assigned only while versionCheckEnabled is
   * true and otherwise stays 0.0.
   */
  private double providerVersion;
  private boolean unusedFlag;
  /**
   * Set to false if the IAIK JCE Version check is turned off. Default is true.
   */
  private static boolean versionCheckEnabled = true;

  /**
   * The XOR mask used in the key wrapping/unwrapping algorithm.
   */
  private static byte[] KEY_WRAP_XOR_MASK = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

  /**
   * Parameter-spec classes loaded by name on first use in getAlgorithmParameterSpec or setIv
   * through loadClass, then reused by every instance.
   */
  static Class cast128ParameterSpecClass;
  static Class rsaPssParameterSpecClass;
  static Class rc5ParameterSpecClass;
  static Class rc2ParameterSpecClass;

  /**
   * Makes sure the provider named PROVIDER_NAME is registered before any engine lookup. It throws
   * a RuntimeException if the provider still cannot be found, and prints a stderr warning, without
   * failing, when its version is older than REQUIRED_VERSION.
   */
  public IaikProvider() {
    super(PROVIDER_NAME);

    // Registration is attempted only when no provider of that name exists yet, so an already
    // installed provider is left in place.
    if (Security.getProvider (PROVIDER_NAME) == null)
      IAIK.addAsJDK14Provider (false);

    // Looking the provider up again confirms that the registration attempt worked; a null here
    // means every later getInstance call on this provider name would fail.
    Provider iaikProvider = Security.getProvider (PROVIDER_NAME);
    if (iaikProvider == null) {
      System.err.println ("Could not add IAIK provider!");
      throw new RuntimeException ("Could not add IAIK provider!");
    }

    if (versionCheckEnabled) {
      providerVersion = iaikProvider.getVersion ();
      // The 0.0001 tolerance absorbs double rounding, so a reported 3.1 stored as 3.0999999 still
      // passes, while 3.09 prints the warning.
      if (providerVersion < (REQUIRED_VERSION - 0.0001)) {
        System.err.println ();
        System.err
            .println ("WARNING: This version of IAIK-CMS should only be used with IAIK JCE");
        System.err.println ("WARNING: version " + REQUIRED_VERSION + " and later! You are using IAIK JCE "
            + providerVersion + ".");
        System.err.println ();
      }
    }
  }




  /**
   * Builds RSASSA-PSS parameters for the given hash: MGF1 over the same hash and a salt length
   * equal to the digest length. For SHA-256 that gives a 32-byte salt, and when getDigestLength
   * reports 0 the salt falls back to 20. A null hash yields the spec's defaults. Every setup
   * failure is rethrown as NoSuchAlgorithmException.
   */
  private static AlgorithmParameters createPssParameters (AlgorithmID hashAlgorithmID)
      throws NoSuchAlgorithmException {
    RSAPssParameterSpec spec;
    if (hashAlgorithmID == null)
      spec = new RSAPssParameterSpec();
    else {
      // Cloning keeps the shared static mgf1 identifier free of the hash parameter set on the next
      // line.
      AlgorithmID mgf1ID = (AlgorithmID) AlgorithmID.mgf1.clone();
      mgf1ID.setParameter (hashAlgorithmID.toASN1Object ());

      int digestLength = Util.getDigestLength (hashAlgorithmID);
      if (digestLength == 0)
        digestLength = 20;
      spec = new RSAPssParameterSpec (hashAlgorithmID, mgf1ID, digestLength);

      // The single MessageDigest instance serves as the hash engine of both the PSS spec and its
      // MGF1 spec.
      MessageDigest md = hashAlgorithmID.getMessageDigestInstance ("IAIK");
      spec.setHashEngine (md);

      MaskGenerationAlgorithm mgf = mgf1ID.getMaskGenerationAlgorithmInstance ("IAIK");
      MGF1ParameterSpec mgfSpec = new MGF1ParameterSpec (hashAlgorithmID);
      mgfSpec.setHashEngine (md);
      try {
        mgf.setParameters (mgfSpec);
      } catch (InvalidAlgorithmParameterException ex) {
        throw new NoSuchAlgorithmException ("Cannot init PSS params: " + ex.toString ());
      }
      spec.setMGFEngine (mgf);
    }
    try {
      AlgorithmParameters params = AlgorithmParameters.getInstance ("RSASSA-PSS", PROVIDER_NAME);
      params.init (spec);
      return params;
    } catch (NoSuchProviderException ex) {
      throw new NoSuchAlgorithmException ("RSA-PSS implementation of provider "
          + PROVIDER_NAME + " not available!");
    } catch (InvalidParameterSpecException ex) {
      throw new NoSuchAlgorithmException ("Cannot init PSS params: " + ex.toString ());
    }
  }

  /**
   * Renames a secret key in place to the raw implementation name of algorithmID. This happens only
   * for SecretKey instances whose algorithm is null or "RAW", so the cipher accepts them. Any
   * lookup failure is ignored, and the same key object is always returned.
   */
  static Key applyRawImplementationName(Key key, AlgorithmID algorithmID) {
    if (key != null) {
      String algorithm = key.getAlgorithm ();
      if ((algorithm == null || algorithm.equalsIgnoreCase ("RAW"))
          && (key instanceof SecretKey)) {
        try {
          String implementationName = algorithmID.getRawImplementationName ();
          if (implementationName != null)
            ((SecretKey) key).setAlgorithm (implementationName);
        } catch (Exception ex) {
          // ignore
        }
      }
    }
    return key;
  }
  
  /**
   * Creates a random HMAC key of keyLength bytes. When keyLength is not positive, it picks 64
   * bytes for the SHA-1/SHA-224/SHA-256/MD5/RIPEMD names and 128 bytes for SHA-384/SHA-512, which
   * matches those hashes' block sizes. For example, "hmac/sha512" upper-cases to "HMAC/SHA512" and
   * gets 128 bytes. Other names fall back to the MAC output length.
   */
  private javax.crypto.SecretKey generateMacKey (AlgorithmID algorithmID,
      int keyLength) throws NoSuchAlgorithmException {
    String implName = algorithmID.getImplementationName ();

    if (keyLength <= 0) {
      // Upper-casing with Locale.US keeps the name comparisons independent of the default locale,
      // for example a Turkish dotless i.
      String uniqueName = implName.toUpperCase (Locale.US);
      if (uniqueName.equals ("HMAC/SHA") || uniqueName.equals ("HMAC/SHA1")
          || uniqueName.equals ("HMAC/SHA-1")
          || uniqueName.equals ("HMMACSHA")
          || uniqueName.equals ("HMMACSHA1")
          || uniqueName.equals ("HMAC/SHA256")
          || uniqueName.equals ("HMMACSHA256")
          || uniqueName.equals ("HMAC/SHA224")
          || uniqueName.equals ("HMMACSHA224")
          || uniqueName.equals ("HMAC/MD5") || uniqueName.equals ("HMACMD5")
          || uniqueName.equals ("HMAC/RIPEMD128")
          || uniqueName.equals ("HMACRIPEMD128")
          || uniqueName.equals ("HMAC/RIPEMD160")
          || uniqueName.equals ("HMACRIPEMD160")) {
        keyLength = 64;
      } else if (uniqueName.equals ("HMAC/SHA384")
          || uniqueName.equals ("HMMACSHA384")
          || uniqueName.equals ("HMAC/SHA512")
          || uniqueName.equals ("HMMACSHA512")) {
        keyLength = 128;
      }
    }

    if (keyLength <= 0)
      keyLength = Mac.getInstance (implName).getMacLength ();

    if (keyLength <= 0)
      throw new NoSuchAlgorithmException ("No key generator available for MAC algorithm "
          + implName);

    byte[] keyData = new byte[keyLength];
    getSecureRandom ().nextBytes (keyData);
    return new SecretKeySpec (keyData, implName);
  }

  /**
   * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so callers
   * need no extra catch clause.
   */
  static Class loadClass (String className) {
    try {
      return Class.forName (className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError (ex.getMessage ());
    }
  }

  /**
   * Derives the cipher transformation for the inner key-encryption algorithm and always forces
   * NoPadding, because wrapKey pads to whole blocks itself. For example, "AES/CBC/PKCS5Padding"
   * becomes "AES/CBC/NoPadding" and "DES/CBC" becomes "DES/CBC/NoPadding". A name without "/" such
   * as "AES" is rejected.
   */
  private static String getKekEngineName (AlgorithmID kekAlgID)
      throws NoSuchAlgorithmException {
    String engineClassName = kekAlgID.getImplementationName ();
    if (engineClassName == null)
      throw new NoSuchAlgorithmException ();
    if (engineClassName.indexOf ("/") == -1)
      throw new NoSuchAlgorithmException ("Cannot get kek encryption engine without mode/padding specification.");
    if (!engineClassName.toUpperCase (Locale.US).endsWith ("NOPADDING")) {
      // Only the first two tokens survive the rebuild; any further tokens after the mode are
      // dropped.
      StringTokenizer stringTok = new StringTokenizer (engineClassName, "/");
      String algorithmName = stringTok.nextToken ();
      String mode = stringTok.hasMoreTokens () ? stringTok.nextToken () : "";
      engineClassName = algorithmName + "/" + mode + "/" + "NoPadding";
    }
    return engineClassName;
  }

  /**
   * Turns off the IAIK-JCE version check.
   * 
   */
  public static void turnOffIAIKProviderVersionCheck () {
    // Static flag, so it affects only IaikProvider instances constructed after this call.
    versionCheckEnabled = false;
  }

  /**
   * For RSA names, wraps the precomputed hash in a DER DigestInfo and signs it with the RawRSA
   * signature, so the value is not hashed a second time. For RSASSA-PSS without parameters, it
   * writes default PSS parameters for digestID into the caller's signatureID before delegating, so
   * the caller sees them afterwards.
   */
  @Override
  public byte[] calculateSignatureFromHash (AlgorithmID signatureID, AlgorithmID digestID,
      PrivateKey key, byte[] digestValue) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    byte[] signatureValue;
    String implName = signatureID.getImplementationName ();
    if (implName == "RSA" || implName.endsWith ("/RSA")) {
      // convert digest to DER encoded DigestInfo
      // to avoid insertion of NULL as part of algorithmID parameters
      // we use our own DigestInfo implementation
      byte[] encodedDigestInfo = (new DigestInfo (digestID, digestValue)).toByteArray ();
      String plainRsaAlgorithm = ALG_SIGNATURE_RAWRSA;
      Signature sign = getSignature (plainRsaAlgorithm, Cipher.ENCRYPT_MODE, key);
      sign.update (encodedDigestInfo);
      signatureValue = sign.sign ();
    } else {
      if (implName.equals("RSASSA-PSS") && signatureID.getParameter() == null)
        signatureID.setAlgorithmParameters(createPssParameters(digestID));
      signatureValue = super.calculateSignatureFromHash(signatureID, digestID, key, digestValue);
    }
    return signatureValue;
  }

  /**
   * Fills in default PSS parameters derived from digestID when an RSASSA-PSS identifier carries
   * none. The caller's signatureID is modified in place, unlike the verify path, which works on a
   * clone.
   */
  @Override
  public byte[] calculateSignatureFromSignedAttributes (AlgorithmID signatureID, AlgorithmID digestID,
      PrivateKey key, byte[] digestValue) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    if (signatureID.equals (CMSAlgorithmID.rsassaPss) && signatureID.getParameter () == null) {
      signatureID.setAlgorithmParameters (createPssParameters (digestID));
    }
    return super.calculateSignatureFromSignedAttributes (signatureID, digestID, key, digestValue);
  }

  /**
   * For ESDH keys, rejects a pair only when both keys carry parameters and those differ; a missing
   * parameter set on either side passes. Non-ESDH keys use the superclass check.
   */
  @Override
  public void checkDomainParameters (PrivateKey privateKey, PublicKey publicKey) throws InvalidParameterException {
    String keyAlgorithm = privateKey.getAlgorithm ();
    if (keyAlgorithm.equalsIgnoreCase ("ESDH")) {
      ESDHParameterSpec privateParams = (ESDHParameterSpec) ((ESDHPrivateKey) privateKey).getParams ();
      ESDHParameterSpec publicParams = (ESDHParameterSpec) ((ESDHPublicKey) publicKey).getParams ();
      if (privateParams != null && publicParams != null && !privateParams.equals (publicParams)) {
        throw new InvalidParameterException ("Different domain parameters for ESDH!");
      }
    } else {
      super.checkDomainParameters (privateKey, publicKey);
    }
  }

  /**
   * Derives a key-encryption key by ESDH or SSDH agreement. The ESDHKEKParameterSpec carries the
   * KEK algorithm OID, keySize and partyAInfo into the agreement. One doPhase with the other
   * party's public key completes it, and generateSecret returns the key under kekName. Any other
   * agreement identifier is rejected up front.
   */
  @Override
  public javax.crypto.SecretKey createSharedKeyEncryptionKey (AlgorithmID keyAgreement,
      PrivateKey privateKey, PublicKey publicKey, AlgorithmID kekEncryptionID, int keySize,
      byte[] partyAInfo, String kekName) throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException {
    if (!keyAgreement.equals (AlgorithmID.esdhKeyAgreement) && !keyAgreement.equals(AlgorithmID.ssdhKeyAgreement))
      throw new NoSuchAlgorithmException ("Key Agreement method " + keyAgreement.getAlgorithm ().getName ()
          + " not supported!");
    ESDHKEKParameterSpec kekParamSpec = new ESDHKEKParameterSpec (kekEncryptionID.getAlgorithm (), keySize);
    kekParamSpec.setPartyAInfo (partyAInfo);
    KeyAgreement keyAgreementAlgorithm;
    if (keyAgreement.equals (AlgorithmID.ssdhKeyAgreement)) {
      // SSDH runs on the ESDH engine: a clone of the esdh identifier carries the SSDH parameter,
      // so getKeyAgreement receives an identifier it can resolve.
      AlgorithmID keyDerivationID = (AlgorithmID) AlgorithmID.esdhKeyAgreement.clone ();
      keyDerivationID.setParameter (keyAgreement.getParameter ());
      keyAgreementAlgorithm = getKeyAgreement (keyDerivationID, privateKey, kekParamSpec);
      // Copies any parameter left on the clone back into the caller's ssdh identifier, so the
      // caller can see it after the agreement.
      if (keyDerivationID.getParameter () != null)
        keyAgreement.setParameter (keyDerivationID.getParameter ());
    } else {
      keyAgreementAlgorithm = getKeyAgreement (keyAgreement, privateKey, kekParamSpec);
    }
    keyAgreementAlgorithm.doPhase (publicKey, true);
    return keyAgreementAlgorithm.generateSecret (kekName);
  }

  /**
   * RSA key transport is decrypted here with PKCS#1 v1.5 padding. A padding failure propagates as
   * BadPaddingException, while parameter and block-size errors become InvalidKeyException. The
   * recovered bytes become a SecretKey named keyName. Every other key-encryption algorithm goes to
   * the superclass.
   */
  @Override
  public javax.crypto.SecretKey decryptKey (byte[] encryptedKey, AlgorithmID keyEncryptionID,
      PrivateKey key, String keyName) throws BadPaddingException, NoSuchPaddingException, InvalidKeyException,
      NoSuchAlgorithmException {
    javax.crypto.SecretKey keyValue;
    String keyEncAlgID = keyEncryptionID.getImplementationName ();
    if (keyEncAlgID == "RSA") {
      byte[] keyBytes; 
      try {
        keyBytes = getCipher ("RSA/ECB/PKCS1Padding/Decrypt", Cipher.DECRYPT_MODE, key, (AlgorithmParameters) null)
            .doFinal (encryptedKey);
      } catch (InvalidAlgorithmParameterException ex) {
        throw new InvalidKeyException ("Invalid parameters: " + ex.getMessage ());
      } catch (IllegalBlockSizeException ex) {
        throw new InvalidKeyException ("Illegal block size: " + ex.getMessage ());
      }
      keyValue = new SecretKey (keyBytes, keyName);
    } else {
      keyValue = super.decryptKey (encryptedKey, keyEncryptionID, key, keyName);
    }
    return keyValue;
  }

  /**
   * Handles PBKDF2, taking its parameters from one of three sources. First, an explicit spec.
   * Second, the identifier's encoded parameters: salt, iteration count, an optional key length,
   * and an optional PRF, of which only HMAC-SHA1 is accepted. Third, when neither exists, a fresh
   * 16-byte salt, 1000 iterations and a 32-byte key. Passwords are UTF-8 encoded. Non-PBKDF2
   * identifiers, and specs of other types, fall through to the superclass.
   */
  @Override
  public Key deriveKey (char[] password, AlgorithmID keyDerivationID, AlgorithmParameterSpec spec)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {

    if (keyDerivationID == null)
      throw new NullPointerException ("Cannot derive key with null key derivation function!");
    String keyDervationAlg = keyDerivationID.getImplementationName ();
    Key derivedKey = null;
    if (keyDervationAlg != null && keyDervationAlg.equalsIgnoreCase("PBKDF2")) {
      PBEKeyAndParameterSpec pbeSpec = null;
      ASN1Object asn1Spec = keyDerivationID.getParameter ();
      if (spec == null) {
        if (asn1Spec != null) {
          try {
            int numComponents = asn1Spec.countComponents ();
            // The casts assume component 0 is an OCTET STRING and component 1 an INTEGER; a
            // mismatch raises ClassCastException, which the catch below reports as a bad encoding.
            byte[] salt = (byte[]) asn1Spec.getComponentAt (0).getValue ();
            int iterationCount = ((BigInteger) asn1Spec.getComponentAt (1).getValue ()).intValue ();
            // The default applies when no INTEGER follows the iteration count. For example, {salt,
            // 2048, 16} yields a 16-byte key, while {salt, 2048} yields 32 bytes.
            int keyLength = 32;
            // Four is the largest valid count: salt, iteration count, key length and PRF.
            if (numComponents > 4)
              throw new InvalidAlgorithmParameterException (
                  "Invalid PBKDF2 parameter encoding: Too many (" + numComponents + ") components. Maximum 4 allowed!");
            for (int i = 2; i < numComponents; i++) {
              ASN1Object param = asn1Spec.getComponentAt (i);
              if (param.isA (ASN.INTEGER)) {
                keyLength = ((BigInteger) param.getValue ()).intValue ();
              } else if (param.isA (ASN.SEQUENCE)) {
                AlgorithmID prfID = new AlgorithmID (param);
                ObjectID algorithm = prfID.getAlgorithm ();
                if (!algorithm.equals (AlgorithmID.hMAC_SHA1.getAlgorithm ()) &&
                    !algorithm.equals (AlgorithmID.hMAC_SHA1.getAlgorithm ())) {
                  throw new InvalidAlgorithmParameterException ("Prf algorithm " + algorithm.getName () +
                      " not supported for PBKDF2!");
                }
              }
            }
            pbeSpec = new PBEKeyAndParameterSpec (UTF8String.getUTF8EncodingFromCharArray (password), salt,
                iterationCount, keyLength);
          } catch (Exception ex) {
            throw new InvalidAlgorithmParameterException ("Invalid PBKDF2 parameter encoding: " + ex.toString ());
          }
        } else {
          try {
            byte[] salt = new byte[16];
            getSecureRandom ().nextBytes (salt);
            pbeSpec = new PBEKeyAndParameterSpec (UTF8String.getUTF8EncodingFromCharArray (password), salt, 1000, 32);
          } catch (Exception ex) {
            throw new InvalidAlgorithmParameterException ("Error encoding password: " + ex.toString ());
          }
        }
      } else {
        // Key length used when a plain PBEParameterSpec, which has no key length of its own, is
        // converted.
        int keyLength = 32;
        if (spec instanceof PBEKeyAndParameterSpec)
          pbeSpec = (PBEKeyAndParameterSpec) spec;
        else if (spec instanceof PBEParameterSpec) {
          PBEParameterSpec _pbeSpec = (PBEParameterSpec) spec;
          byte[] salt = _pbeSpec.getSalt ();
          int iterationCount = _pbeSpec.getIterationCount ();
          try {
            pbeSpec =
                new PBEKeyAndParameterSpec (UTF8String.getUTF8EncodingFromCharArray (password), salt,
                    iterationCount, keyLength);
          } catch (Exception ex) {
            throw new InvalidAlgorithmParameterException ("Error encoding password: " + ex.toString ());
          }
        }
      }
      // Encodes SEQUENCE {salt, iterationCount, keyLength} into keyDerivationID only when it had
      // no parameters, so the caller's identifier afterwards describes the derivation actually
      // used.
      if (asn1Spec == null && pbeSpec != null)
        try {
          ASN1Object encodedAsn1Spec = new SEQUENCE ();
          encodedAsn1Spec.addComponent (new OCTET_STRING (pbeSpec.getSalt ()));
          encodedAsn1Spec.addComponent (new INTEGER (pbeSpec.getIterationCount ()));
          encodedAsn1Spec.addComponent (new INTEGER (pbeSpec.getDerivedKeyLength ()));
          keyDerivationID.setParameter (encodedAsn1Spec);
        } catch (Exception e) {
          throw new InvalidAlgorithmParameterException ("Cannot build ASN.1 parameters: " + e.toString ());
        }
      if (pbeSpec != null) {
        // Derivation runs through a key generator initialised with the identifier and the combined
        // password, salt, count and length spec.
        derivedKey = getKeyGenerator (keyDerivationID, pbeSpec).generateKey ();
      }
    }
    if (derivedKey != null)
      return derivedKey;
    // Reached for non-PBKDF2 identifiers and whenever spec was some other type, so that pbeSpec
    // stayed null.
    return super.deriveKey (password, keyDerivationID, spec);
  }

  /**
   * For HMAC names, it first tries generateMacKey for a hash-appropriate length and falls back to
   * the superclass if that fails. Triple-DES keys of 16 bytes are then expanded to 24 bytes in the
   * K1 K2 K1 layout. For example, bytes 0..15 are copied, and bytes 0..7 are appended again at
   * offsets 16..23.
   */
  @Override
  public javax.crypto.SecretKey generateKey (AlgorithmID macID, int keySize) throws NoSuchAlgorithmException {
    javax.crypto.SecretKey key = null;
    if (macID.getImplementationName().toUpperCase(Locale.US).indexOf("HMAC") != -1) {
      // try to create a mac key of suitable length first
      try {
        key = generateMacKey (macID, keySize);
      } catch (NoSuchAlgorithmException ex) {
        // ignore
      }
    }
    if (key == null)
      key = super.generateKey (macID, keySize);

    // expand 16 byte triple-des keys to 24 bytes (K1 K2 K1)
    String algName = key.getAlgorithm ();
    if (algName != null) {
      algName = algName.toUpperCase (Locale.US);
      if (algName.equals ("DESEDE") || algName.equals ("3DES")) {
        byte[] keyBytes = key.getEncoded ();
        if (keyBytes.length == 16) {
          byte[] _keyBytes = new byte[24];
          System.arraycopy (keyBytes, 0, _keyBytes, 0, 16);
          System.arraycopy (keyBytes, 0, _keyBytes, 16, 8);
          key = new SecretKeySpec (_keyBytes, "DESede");
          // Clears the 16-byte encoding that getEncoded returned once the 24-byte copy exists.
          CryptoUtils.zeroBlock (keyBytes);
        }
      }
    }

    return key;
  }

  /**
   * Generates an ephemeral key pair on the same domain parameters as the other party's ESDH or DH
   * public key. The generator's algorithm must match the public key's algorithm name. Other key
   * types are rejected with NoSuchAlgorithmException.
   */
  @Override
  public KeyPair generateKeyAgreementKeyPair (AlgorithmID keyDerivationID, PublicKey pubkey)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    KeyPair keyPair;
    String pubKeyAlg = pubkey.getAlgorithm ();
    if (pubkey instanceof ESDHPublicKey) {
      KeyPairGenerator kpg = null;
      try {
        kpg = getKeyPairGenerator (keyDerivationID);
        if (!pubKeyAlg.equalsIgnoreCase (kpg.getAlgorithm ()))
          throw new InvalidKeyException ("Public key of other party does not match do key agreement algorithm!");
      } catch (NoSuchAlgorithmException ex) {
        // An SSDH identifier with no generator of its own retries with the ESDH generator; if that
        // also fails, the original exception is rethrown. This fallback path skips the
        // algorithm-name comparison.
        if (keyDerivationID.equals (AlgorithmID.ssdhKeyAgreement)) {
          try {
            kpg = getKeyPairGenerator (AlgorithmID.esdhKeyAgreement);
          } catch (Exception ex2) {
            throw ex;
          }
        }
      }
      ESDHKeyPairGenerator esdhKpg = (ESDHKeyPairGenerator) kpg;
      esdhKpg.initialize (((ESDHPublicKey) pubkey).getParams (), getSecureRandom ());
      keyPair = esdhKpg.generateKeyPair ();
    } else if (pubkey instanceof DHPublicKey) {
      KeyPairGenerator kpg = getKeyPairGenerator (keyDerivationID);
      if (!pubKeyAlg.equalsIgnoreCase (kpg.getAlgorithm ()))
        throw new InvalidKeyException ("Public key of other party does not match do key agreement algorithm!");
      DHKeyPairGenerator dhKpg = (DHKeyPairGenerator) kpg;
      dhKpg.initialize (((DHPublicKey) pubkey).getParams (), getSecureRandom ());
      keyPair = dhKpg.generateKeyPair ();
    } else {
      throw new NoSuchAlgorithmException ("No implementation for algorithm "
          + keyDerivationID.getAlgorithm ().getName ());
    }
    return keyPair;
  }

  /**
   * Encodes an ESDH originator key as SEQUENCE {esdh AlgorithmID, BIT STRING}, where the BIT
   * STRING holds the DER INTEGER y. Encoding errors become CMSException, and other key types use
   * the superclass encoding.
   */
  @Override
  public ASN1Object getASN1OriginatorPublicKey (PublicKey originatorKey) throws CMSException {
    ASN1Object originatorPublicKey;
    if (originatorKey instanceof ESDHPublicKey) {
      try {
        // encode public key as INTEGER with the bit string cms encoding
        originatorPublicKey = new SEQUENCE ();
        // Cloning keeps the shared static esdh identifier unchanged by the encoding.
        originatorPublicKey.addComponent (((AlgorithmID) AlgorithmID.esdh.clone ()).toASN1Object (false));
        ASN1 yASN1 = new ASN1 (new INTEGER (((ESDHPublicKey) originatorKey).getY ()));
        originatorPublicKey.addComponent (new BIT_STRING (yASN1.toByteArray ()));
      } catch (CodingException cex) {
        throw new CMSException (cex.toString ());
      }
    } else {
      originatorPublicKey = super.getASN1OriginatorPublicKey (originatorKey);
    }
    return originatorPublicKey;
  }

  /**
   * Decodes an RSASSA-PSS identifier that has parameters into the provider's RSAPssParameterSpec
   * class, loaded on first use and cached. Identifiers without parameters go to the superclass. A
   * missing parameters implementation is reported as InvalidParameterSpecException.
   */
  @Override
  public AlgorithmParameterSpec getAlgorithmParameterSpec (AlgorithmID algID)
      throws InvalidParameterSpecException {
    try {
      if (algID.equals (CMSAlgorithmID.rsassaPss) && algID.getParameter () != null) {
        AlgorithmParameters alParams = getAlgorithmParameters(algID, "RSASSA-PSS");
        Class iaikPssClass = rsaPssParameterSpecClass;
        if (iaikPssClass == null)
          iaikPssClass = loadClass ("iaik.pkcs.pkcs1.RSAPssParameterSpec");
        rsaPssParameterSpecClass = iaikPssClass;
        return alParams.getParameterSpec (iaikPssClass);
      }
      return super.getAlgorithmParameterSpec (algID);
    } catch (NoSuchAlgorithmException ex) {
      throw new InvalidParameterSpecException ("No AlgorithmParameters implementation available for RSASSA-PSS");
    }
  }

  /**
   * Chooses the password key class by PBE scheme: PBEKey for MD5/DES and PBEKeyBMP for the two
   * SHA-based schemes. Any other scheme is left to the superclass.
   */
  @Override
  public Key getPBEKey (char[] password, AlgorithmID algID)
      throws InvalidKeySpecException, NoSuchAlgorithmException {
    if (algID.equals (AlgorithmID.pbeWithMD5AndDES_CBC))
      return new PBEKey (password);
    if (algID.equals (AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC) || algID.equals (AlgorithmID.pbeWithSHAAnd40BitRC2_CBC))
      return new PBEKeyBMP (password);
    return super.getPBEKey (password, algID);
  }

  /**
   * Returns the inherited random_ when one has been set, otherwise SecRandom's default generator.
   */
  @Override
  public SecureRandom getSecureRandom() {
    SecureRandom rand = this.random_;
    return rand != null ? rand : SecRandom.getDefault ();
  }

  /**
   * Builds a cipher spec that combines the new iv with algorithm-specific values from the existing
   * parameters. CAST128 keeps its key length, RC2 its effective key bits, and RC5 its version,
   * rounds and word size. Null parameters, other algorithms, or a spec the parameters cannot
   * supply all yield a plain IvParameterSpec. A null iv throws NullPointerException at the clone.
   */
  public AlgorithmParameterSpec setIv (AlgorithmParameters contentEncryptionParams, byte[] iv)
      throws InvalidParameterSpecException {
    AlgorithmParameterSpec cipherParamSpec = null;
    // The clone keeps the returned spec independent of the caller's array, which unwrapKey zeroes
    // after use.
    iv = (byte[]) iv.clone ();
    if (contentEncryptionParams != null) {
      String algID = contentEncryptionParams.getAlgorithm ().toUpperCase (Locale.US);
      if (algID.equals ("CAST128") || algID.equals ("CAST5")) {
        Class iaikCast128ParameterSpecClass = cast128ParameterSpecClass;
        if (iaikCast128ParameterSpecClass == null)
          iaikCast128ParameterSpecClass = loadClass ("iaik.security.cipher.CAST128ParameterSpec");
        cast128ParameterSpecClass = iaikCast128ParameterSpecClass;
        CAST128ParameterSpec spec = (CAST128ParameterSpec) contentEncryptionParams.getParameterSpec (iaikCast128ParameterSpecClass);
        if (spec != null)
          cipherParamSpec = new CAST128ParameterSpec (spec.getKeyLength (), iv);
      } else if (algID.equals ("RC2")) {
        Class rc2ParameterSpecClass = IaikProvider.rc2ParameterSpecClass;
        if (rc2ParameterSpecClass == null)
          rc2ParameterSpecClass = loadClass ("javax.crypto.spec.RC2ParameterSpec");
        IaikProvider.rc2ParameterSpecClass = rc2ParameterSpecClass;
        RC2ParameterSpec spec = (RC2ParameterSpec) contentEncryptionParams.getParameterSpec (rc2ParameterSpecClass);
        if (spec != null)
          cipherParamSpec = new RC2ParameterSpec (spec.getEffectiveKeyBits (), iv);
      } else if (algID.equals ("RC5")) {
        Class rc5ParameterSpecClass = IaikProvider.rc5ParameterSpecClass;
        if (rc5ParameterSpecClass == null)
          rc5ParameterSpecClass = loadClass ("javax.crypto.spec.RC5ParameterSpec");
        IaikProvider.rc5ParameterSpecClass = rc5ParameterSpecClass;
        RC5ParameterSpec spec = (RC5ParameterSpec) contentEncryptionParams.getParameterSpec (rc5ParameterSpecClass);
        if (spec != null)
          cipherParamSpec =
              new RC5ParameterSpec (spec.getVersion (), spec.getRounds (), spec.getWordSize (), iv);
      } else {
        cipherParamSpec = new IvParameterSpec (iv);
      }
    }
    return cipherParamSpec != null ? cipherParamSpec : new IvParameterSpec (iv);
  }

  /**
   * Reverses wrapKey for the "PWRI-KEK" name. It decrypts the outer pass, decrypts the inner pass
   * with the KEK parameters, then checks the length byte and the three-byte check value before
   * extracting the key. Decryption failures become InvalidKeyException, and other names go to the
   * superclass.
   */
  @Override
  public javax.crypto.SecretKey unwrapKey (byte[] wrappedKey, AlgorithmID kekEncryptionID,
      Key key, AlgorithmParameters parametersOfWrappedKey, String wrappedKeyName)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    javax.crypto.SecretKey uwrappedKey;
    if (kekEncryptionID == null)
      throw new NullPointerException ("Cannot wrap key with null key encryption algorithm!");
    String keyWrapAlg = kekEncryptionID.getImplementationName ();
    if (keyWrapAlg != null && keyWrapAlg.equalsIgnoreCase("PWRI-KEK")) {
      ASN1Object algParameter = kekEncryptionID.getParameter ();
      if (algParameter == null)
        throw new InvalidAlgorithmParameterException (
            "Cannot wrap key with PWRI_WRAP! Missing kek encryption algorihtmID parameter!");
      AlgorithmID algID = null;
      String engineClassName;
      AlgorithmParameters params;
      Cipher cipher;
      try {
        algID = new AlgorithmID (algParameter);
        engineClassName = getKekEngineName (algID);
        if (key != null)
          key = applyRawImplementationName (key, algID);
        params = getAlgorithmParameters (algID);
        // The cipher is fetched uninitialised, because each of the three decryptions below calls
        // init with its own IV.
        cipher = getCipher (engineClassName, 0, (Key) null, (AlgorithmParameters) null);
      } catch (CodingException ex) {
        throw new InvalidAlgorithmParameterException ("Invalid parameter encoding: " + ex.getMessage ());
      } catch (NoSuchAlgorithmException ex) {
        throw new NoSuchAlgorithmException ("No implementation available for kek encryption algorithm "
            + algID.getAlgorithm ().getName () + ". " + ex.getMessage ());
      }
      // With CBC, wrapKey's second pass continues the chain from the first, so the outer IV is the
      // last inner ciphertext block. Decrypting the last outer block, with the block before it as
      // IV, recovers that inner block. Using it as IV then recovers the remaining blocks. For
      // example, with 16-byte blocks and a 32-byte input, bytes 16..31 are decrypted with IV bytes
      // 0..15, then bytes 0..15 with the result.
      int cipherBlockSize = cipher.getBlockSize ();
      byte[] iv = new byte[cipherBlockSize];
      // the wrapped key must contain at least two blocks
      if (wrappedKey.length < cipherBlockSize * 2)
        throw new InvalidKeyException ("Wrapped key too short!");

      // the next-to-last block serves as iv for decrypting the last block
      System.arraycopy (wrappedKey, wrappedKey.length - cipherBlockSize * 2, iv, 0, cipherBlockSize);
      byte[] kpp;
      try {
        cipher.init (javax.crypto.Cipher.DECRYPT_MODE, key, setIv (params, iv));

        byte[] cKppBlock =
            cipher.doFinal (wrappedKey, wrappedKey.length - cipherBlockSize, cipherBlockSize);
        // the decrypted last block serves as iv for decrypting the remaining blocks
        cipher.init (javax.crypto.Cipher.DECRYPT_MODE, key, setIv (params, cKppBlock));

        byte[] decryptedWrappedKey = cipher.doFinal (wrappedKey, 0, wrappedKey.length - cipherBlockSize);
        // Reassembles the inner ciphertext in order: the recovered leading blocks first, then the
        // recovered last block.
        kpp = new byte[cKppBlock.length + decryptedWrappedKey.length];
        System.arraycopy (decryptedWrappedKey, 0, kpp, 0, decryptedWrappedKey.length);
        System.arraycopy (cKppBlock, 0, kpp, decryptedWrappedKey.length, cKppBlock.length);
        CryptoUtils.zeroBlock (decryptedWrappedKey);
        CryptoUtils.zeroBlock (cKppBlock);

        // second decryption pass with the kek parameters
        cipher.init (javax.crypto.Cipher.DECRYPT_MODE, key, params);
        byte[] keyBytes =  cipher.doFinal (kpp);
        CryptoUtils.zeroBlock (kpp);
        kpp = keyBytes;
      } catch (javax.crypto.BadPaddingException ex) {
        throw new InvalidKeyException ("Cannot unwrap key: " + ex.toString ());
      } catch (javax.crypto.IllegalBlockSizeException ex) {
        throw new InvalidKeyException ("Cannot unwrap key: " + ex.toString ());
      } catch (InvalidParameterSpecException ipsex) {
        throw new InvalidAlgorithmParameterException ("Cannot set iv for kek algorithm "
            + algID.getAlgorithm ().getName ());
      }
      // first byte holds the key length, the next three bytes the key check value

      int len = 0x00ff & kpp[0];
      // The length byte is read unsigned (0..255) and must leave room for itself and the three
      // check bytes.
      if (len > kpp.length - 4)
        throw new InvalidKeyException ("Key Unwrap error: one byte cek len count (" + len
            + ") to great!");

      iv = new byte[3];
      // Each check byte XORed with 0xFF must equal the matching first key byte. For example, key
      // byte 0x12 is stored as 0xED, and 0xED XOR 0xFF gives 0x12.
      CryptoUtils.xorBlock (KEY_WRAP_XOR_MASK, 0, kpp, 1, iv, 0, 3);
      if (!CryptoUtils.equalsBlock (iv, 0, kpp, 4, 3))
        throw new InvalidKeyException ("Key Unwrap error: invalid key check value!");

      byte[] keyValue = new byte[len];
      System.arraycopy (kpp, 4, keyValue, 0, len);
      uwrappedKey = new SecretKey (keyValue, wrappedKeyName);
      CryptoUtils.zeroBlock (keyValue);
      CryptoUtils.zeroBlock (kpp);
      CryptoUtils.zeroBlock (iv);
    } else {
      uwrappedKey =
          super.unwrapKey (wrappedKey, kekEncryptionID, key, parametersOfWrappedKey, wrappedKeyName);
    }
    return uwrappedKey;
  }

  /**
   * For RSA names, rebuilds the DigestInfo and checks it with RawRSA in decrypt mode under the
   * public key. A missing digest parameter is switched to be left out rather than encoded as NULL,
   * which modifies the caller's digestID. A SignatureException raised by verify becomes
   * InvalidSignatureValueException.
   */
  @Override
  public boolean verifySignatureFromHash (AlgorithmID signatureID, AlgorithmID digestID,
      PublicKey publicKey, byte[] digestValue, byte[] signatureValue) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    String implementationName = signatureID.getImplementationName ();
    boolean verified;
    if (implementationName == "RSA" || implementationName.endsWith ("/RSA")) {
      if (digestID.getParameter () == null)
        digestID.encodeAbsentParametersAsNull (false);
      byte[] rawData = (new DigestInfo (digestID, digestValue)).toByteArray ();
      String plainRsaAlgorithm = ALG_SIGNATURE_RAWRSA;

      Signature plainRsa = getSignature (plainRsaAlgorithm, Cipher.DECRYPT_MODE, publicKey);
      plainRsa.update (rawData);
      try {
        verified = plainRsa.verify (signatureValue);
      } catch (SignatureException ex) {
        throw new InvalidSignatureValueException (ex.getMessage ());
      }
    } else {
      // Default PSS parameters go onto a clone, so the caller's signatureID keeps its absent
      // parameters.
      AlgorithmID patchedAlgorithmID = signatureID;

      if (implementationName.equals("RSASSA-PSS") && signatureID.getParameter() == null) {
        AlgorithmParameters rsaPssParams = createPssParameters(digestID);
        patchedAlgorithmID = (AlgorithmID) signatureID.clone ();
        patchedAlgorithmID.setAlgorithmParameters (rsaPssParams);
      }

      verified = super.verifySignatureFromHash (patchedAlgorithmID, digestID, publicKey, digestValue,
          signatureValue);
    }
    return verified;
  }

  @Override
  public boolean verifySignatureFromSignedAttributes (AlgorithmID signatureID, AlgorithmID digestID,
      PublicKey publicKey, byte[] digestValue, byte[] signatureValue) throws SignatureException, InvalidKeyException,
      NoSuchAlgorithmException {

    // Works like the PSS branch of verifySignatureFromHash: parameters derived from digestID are
    // set on a clone only when the identifier is RSASSA-PSS and has none.
    AlgorithmID patchedAlgorithmID = signatureID;
    if (signatureID.equals (CMSAlgorithmID.rsassaPss) && signatureID.getParameter () == null) {
      AlgorithmParameters rsaPssParams = createPssParameters (digestID);
      patchedAlgorithmID = (AlgorithmID) signatureID.clone ();
      patchedAlgorithmID.setAlgorithmParameters (rsaPssParams);
    }

    return super.verifySignatureFromSignedAttributes (
        patchedAlgorithmID,
        digestID,
        publicKey,
        digestValue,
        signatureValue);
  }

  /**
   * Wraps a content key for the "PWRI-KEK" name and sends every other name to the superclass. It
   * builds a buffer of length byte, three check bytes, key and random padding, at least two cipher
   * blocks long. The buffer is encrypted twice with the same cipher instance: update and then
   * doFinal, so the second pass continues the first pass's cipher state.
   */
  @Override
  public byte[] wrapKey (javax.crypto.SecretKey wrappedKey, AlgorithmID kekEncryptionID, Key key,
      AlgorithmParameters parametersOfWrappedKey) throws BadPaddingException, IllegalBlockSizeException,
      InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    byte[] wrappedKeyBytes = null;
    if (kekEncryptionID == null)
      throw new NullPointerException ("Cannot wrap key with null key encryption algorithm!");
    String keyWrapAlg = kekEncryptionID.getImplementationName ();
    if (keyWrapAlg != null && keyWrapAlg.equalsIgnoreCase("PWRI-KEK")) {
      ASN1Object algParameter = kekEncryptionID.getParameter ();
      if (algParameter == null)
        throw new InvalidAlgorithmParameterException (
            "Cannot wrap key with PWRI_WRAP! Missing kek encryption algorihtmID parameter!");
      AlgorithmID algID = null;
      String engineClassName;
      AlgorithmParameters params;
      Cipher cipher;
      try {
        algID = new AlgorithmID (algParameter);
        engineClassName = getKekEngineName (algID);
        params = getAlgorithmParameters (algID);
        if (key != null)
          key = applyRawImplementationName (key, algID);
        // Unlike unwrapKey, the cipher is initialised here for encryption with the KEK parameters,
        // which may be null; in that case the cipher picks its own IV.
        cipher = getCipher (engineClassName, Cipher.ENCRYPT_MODE, key, params);
      } catch (CodingException ex) {
        throw new InvalidAlgorithmParameterException ("Invalid parameter encoding: " + ex.getMessage ());
      } catch (NoSuchAlgorithmException ex) {
        throw new NoSuchAlgorithmException ("No implementation available for kek encryption algorithm "
            + algID.getAlgorithm ().getName () + ". " + ex.getMessage ());
      }
      int cipherBlockSize = cipher.getBlockSize ();
      byte[] keyValue = wrappedKey.getEncoded ();
      int kLen = keyValue.length;

      // pad length byte, check value and key to a multiple of the block size, at least two blocks
      int nSize = (kLen + 4);
      // Always adds padding, a full block when nSize is already a multiple. For example, with
      // 16-byte blocks a 16-byte key gives 20, rounded up to 32, with 12 padding bytes. A 5-byte
      // key under 8-byte blocks gives 9, rounded up to 16.
      nSize += (cipherBlockSize - (nSize % cipherBlockSize));
      byte[] kpp = new byte[nSize < cipherBlockSize * 2 ? cipherBlockSize * 2 : nSize];
      // length byte, inverted first three key bytes as check value, then the key

      kpp[0] = (byte) kLen;
      CryptoUtils.xorBlock (KEY_WRAP_XOR_MASK, 0, keyValue, 0, kpp, 1, 3);
      System.arraycopy (keyValue, 0, kpp, 4, kLen);
      CryptoUtils.zeroBlock (keyValue);
      byte[] padding = new byte[kpp.length - kLen - 4];

      SecureRandom sr = getSecureRandom ();
      sr.nextBytes (padding);
      System.arraycopy (padding, 0, kpp, kLen + 4, padding.length);
      CryptoUtils.zeroBlock (padding);

      // first encryption pass; the result is encrypted again by doFinal below
      byte[] encryptedKpp = cipher.update (kpp);

      // Without explicit parameters, the IV chosen by the cipher is recorded in the inner
      // identifier and copied into kekEncryptionID, so unwrapKey can read it from the identifier.
      // It is taken from the parameters if present, otherwise as an OCTET STRING of getIV.
      if (params == null) {
        AlgorithmParameters encryptionAlgParams;
        encryptionAlgParams = cipher.getParameters ();
        if (encryptionAlgParams != null) {
          algID.setAlgorithmParameters (encryptionAlgParams);
          kekEncryptionID.setParameter (algID.toASN1Object ());
        } else {
          byte[] iv = cipher.getIV ();
          if (iv != null) {
            algID.setParameter (new OCTET_STRING (iv));
            kekEncryptionID.setParameter (algID.toASN1Object ());
          }
        }
      }
      // doFinal encrypts the first pass's output again; with NoPadding both passes keep the
      // block-multiple length.
      wrappedKeyBytes = cipher.doFinal (encryptedKpp);
      CryptoUtils.zeroBlock (encryptedKpp);
    } else {
      wrappedKeyBytes = super.wrapKey (wrappedKey, kekEncryptionID, key, parametersOfWrappedKey);
    }
    return wrappedKeyBytes;
  }

}
