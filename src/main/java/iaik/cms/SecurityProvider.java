package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SecurityProvider class allows the CMS package to interact with JCE/JCA provided security
 * engines.
 *
 * You can use any security provider that implements the JCA API. A subclass may be registered as
 * the default instance via {@link #setSecurityProvider(SecurityProvider)}. If no default instance
 * is set, an instance of iaik.cms.IaikProvider is used if available, else a plain
 * SecurityProvider.
 */
public class SecurityProvider {

  /**
   * Some identifiers for the implementations.
   */
  public static final String IMPLEMENTATION_NAME_RSA = "RSA",
      IMPLEMENTATION_NAME_RSA_OAEP = "RSAES-OAEP", IMPLEMENTATION_NAME_RSA_PSS = "RSASSA-PSS",
      IMPLEMENTATION_NAME_DSA = "SHA-1/DSA", IMPLEMENTATION_NAME_ECDSA = "ECDSA",
      IMPLEMENTATION_NAME_ECDSA_PLAIN = "ECDSAPlain",
      IMPLEMENTATION_NAME_PWRI_KEK = "PWRI-KEK", IMPLEMENTATION_NAME_PBKDF2 = "PBKDF2";

  /**
   * Algorithm names for signatures.
   */
  public final static String ALG_SIGNATURE_RAWDSA = "RawDSA",
      ALG_SIGNATURE_RAWECDSA = "RawECDSA", ALG_SIGNATURE_RAWECDSA_PLAIN = "RawECDSAPlain",
      ALG_SIGNATURE_RAWRSAPSS = "RawRSASSA-PSS", ALG_SIGNATURE_SHADSA = "SHA1withDSA";

  /**
   * Algorithm names for cipher.
   */
  public static final String ALG_CIPHER_RSA = "RSA/ECB/PKCS1Padding",
      ALG_CIPHER_RSA_DECRYPT = ALG_CIPHER_RSA + "/Decrypt",
      ALG_CIPHER_RSA_ENCRYPT = ALG_CIPHER_RSA + "/Encrypt",
      ALG_CIPHER_RSA_SIGN = ALG_CIPHER_RSA + "/Sign",
      ALG_CIPHER_RSA_VERIFY = ALG_CIPHER_RSA + "/Verify";

  /**
   * Diffie-Hellman key agreement algorithms.
   */
  public static final String ALG_KEYEX_DH = "DH", ALG_KEYEX_ESDH = "ESDH",
      ALG_KEYEX_SSDH = "SSDH";

  /**
   * MAC and digest algorithms.
   */
  public static final String ALG_HMAC_MD5 = "HmacMD5", ALG_HMAC_SHA = "HmacSHA1",
      ALG_DIGEST_MD5 = "MD5", ALG_DIGEST_SHA = "SHA";

  /**
   * Cipher modes.
   */
  public static final int CIPHER_NONE = 0, CIPHER_ENCRYPT = 1, CIPHER_DECRYPT = 2,
      CIPHER_WRAP = 3, CIPHER_UNWRAP = 4;

  /**
   * Signature modes.
   */
  public static final int SIGNATURE_NONE = 0, SIGNATURE_SIGN = 1, SIGNATURE_VERIFY = 2;

  /**
   * Compression modes.
   */
  public static final int COMPRESS = 0, DECOMPRESS = 1;

  /**
   * Convert a cipher mode of this class to a Java cipher mode.
   */
  public static int convertCipherMode(final int cipherMode) {
    // Values 1 to 4 map to the Cipher constants of the same numbers. CIPHER_NONE and any unknown
    // value give -1.
    switch (cipherMode) {
      case CIPHER_ENCRYPT:
        return Cipher.ENCRYPT_MODE;
      case CIPHER_DECRYPT:
        return Cipher.DECRYPT_MODE;
      case CIPHER_WRAP:
        return Cipher.WRAP_MODE;
      case CIPHER_UNWRAP:
        return Cipher.UNWRAP_MODE;
    }
    return -1;
  }

  /**
   * A static instance of the default security provider.
   */
  private static SecurityProvider defaultInstance_;

  /**
   * @return the default SecurityProvider.
   */
  public static SecurityProvider getSecurityProvider() {
    // The default is created on first use. The IaikProvider subclass is preferred, and a plain
    // instance is the fallback.
    if (defaultInstance_ == null) {
      try {
        // Catching Throwable means that a missing class, a linkage error or a failing constructor
        // all lead to the plain fallback.
        defaultInstance_ = (SecurityProvider) Class.forName("iaik.cms.IaikProvider").newInstance();
      } catch (final Throwable t) { /* ignore... */
      }
      if (defaultInstance_ == null) {
        defaultInstance_ = new SecurityProvider();
      }
    }
    return defaultInstance_;
  }

  /**
   * Set a new default SecurityProvider.
   */
  public static void setSecurityProvider(final SecurityProvider newInterface) {
    // null is accepted; the next getSecurityProvider call then builds a default again.
    defaultInstance_ = newInterface;
  }

  /**
   * Creates a SecurityProvider instance without any JCA security provider name given.
   */
  public SecurityProvider() {
    // Without a provider name, every lookup goes straight to the default provider order.
    this(null);
  }

  /**
   * Creates a SecurityProvider instance with the given JCA security provider
   *
   * @param name
   *          must be a valid JCA security provider name.
   */
  public SecurityProvider(final String name) {
    // The name is not checked here. An unknown name makes every provider-specific lookup fail, and
    // each then falls back to the default provider.
    providerName_ = name;
  }

  /**
   * Maps an algorithm name to a copy of the matching AlgorithmID.
   *
   * @param algName
   *          the algorithm name.
   * @return the AlgorithmID or null if the name is unknown.
   */
  private static AlgorithmID getAlgorithmIdByName(final String algName) {
    // SHA and MD5 aliases are matched case-insensitively. Other names are uppercased with
    // Locale.US so the lookup does not depend on the default locale. Each hit is cloned so the
    // caller gets its own object rather than the shared static one. null or unknown names give
    // null.
    AlgorithmID algID = null;
    if (algName != null) {
      if (algName.equalsIgnoreCase("SHA") || algName.equalsIgnoreCase("SHA-1")
          || algName.equalsIgnoreCase("SHA1") || algName.equalsIgnoreCase("RSA-SHA1")) {
        algID = (AlgorithmID) AlgorithmID.sha1.clone();
      } else if (algName.equalsIgnoreCase("MD5") || algName.equalsIgnoreCase("RSA-MD5")) {
        algID = (AlgorithmID) AlgorithmID.md5.clone();
      } else {
        algID = AlgorithmID.getAlgorithmID(algName.toUpperCase(Locale.US));
        if (algID != null) {
          algID = (AlgorithmID) algID.clone();
        }
      }
    }
    return algID;
  }

  private static final boolean alwaysTrue = true;
  private static boolean debug = DebugCMS.getDebugMode() && SecurityProvider.debug;

  /**
   * A provider's name.
   */
  protected String providerName_;

  protected SecureRandom random_;

  /**
   * Calculate a MAC value.
   *
   * @param macId
   *          the algorithm identifier for the MAC.
   * @param macKey
   *          the key to use in the MAC calculation.
   * @param macParameters
   * @return the calculated MAC value.
   */
  public byte[] calculateMac(final AlgorithmID macId, final Key macKey,
      final AlgorithmParameterSpec macParameters, final byte[] data)
          throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException {
    // The key is checked here because getMac returns an uninitialized Mac for a null key, and
    // doFinal would then fail with IllegalStateException.
    if (macKey == null) {
      throw new NullPointerException("Mac key must not be null!");
    }
    if (data == null) {
      throw new NullPointerException("Cannot calculate MAC from null data!");
    }
    Mac theMac = getMac(macId, macKey, macParameters);
    return theMac.doFinal(data);
  }

  /**
   * Calculate a signature from a given hash value.
   *
   * @param sigAlg
   *          the algorithm id used for the signature calculation.
   * @param digAlg
   *          the digest algorithm.
   * @param privateKey
   *          the signer's private key.
   * @param dataHash
   *          must be the digest of the data.
   */
  public byte[] calculateSignatureFromHash(final AlgorithmID sigAlg, final AlgorithmID digAlg,
      final PrivateKey privateKey, final byte[] dataHash)
          throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {

    String artName = sigAlg.getImplementationName();

    // RSA is recognized either by the bare implementation name or by any name ending in "/RSA". It
    // goes through a cipher instead of a Signature engine because only the hash is available here
    // and must not be hashed again.
    if ((artName == IMPLEMENTATION_NAME_RSA) || artName.endsWith("/" + IMPLEMENTATION_NAME_RSA)) {
      // PKCS #1 v1.5 padding:
      DigestInfo di = new DigestInfo(digAlg, dataHash);
      // dataHash is wrapped unchanged, so it must already be the digest computed with digAlg.
      // verifySignatureFromHash rebuilds the same structure to compare against.
      byte[] rawDigestInfo = di.toByteArray();
      try {
        // Cipher.ENCRYPT_MODE is 1, equal to CIPHER_ENCRYPT, so it passes as this class's mode.
        // The "/Sign" suffix is stripped in getCipher(String, ...), leaving RSA/ECB/PKCS1Padding.
        // Encrypting the DER DigestInfo with the private key produces the signature value.
        Cipher rsaCipher = getCipher(ALG_CIPHER_RSA_SIGN, Cipher.ENCRYPT_MODE, privateKey,
            (AlgorithmParameters) null);
        return rsaCipher.doFinal(rawDigestInfo);
      } catch (Exception e) {
        // Every failure in this branch, a wrong key type included, is reported as
        // SignatureException.
        throw new SignatureException("Cannot calculate RSA siganture: " + e.toString());
      }
    } else if (artName.equals(IMPLEMENTATION_NAME_RSA_PSS)) {
      // The raw PSS engine is fed the hash, not the message, so dataHash is passed in unchanged
      // below.
      Signature sig = getSignature(ALG_SIGNATURE_RAWRSAPSS, SIGNATURE_SIGN, privateKey);
      AlgorithmParameterSpec params;
      try {
        // In this class getAlgorithmParameterSpec always returns null, so the base class always
        // takes the read-back branch below. Subclasses that override it push sigAlg's parameters
        // into the engine instead.
        params = getAlgorithmParameterSpec(sigAlg);
        if (params != null) {
          sig.setParameter("", params);
        }
      } catch (InvalidParameterSpecException ipse) {
        throw new NoSuchAlgorithmException(
            "Error getting PSS parameters from algorithm ID: " + ipse.toString());
      }
      // If sigAlg gave no parameter spec, the engine's own parameters are copied into sigAlg so
      // they end up in the encoded algorithm identifier. sigAlg is modified in place. A failure to
      // read them is ignored, and signing goes on without them.
      if (params == null) {
        try {
          // extract algorithm parameters from sig object and set
          // to sigAlg (if it does not have any parameters yet):
          Object parameter = sig.getParameter("");
          if ((parameter != null) && (parameter instanceof AlgorithmParameters)) {
            sigAlg.setAlgorithmParameters(((AlgorithmParameters) parameter));
          }
        } catch (Exception e) {
          if (debug) {
            System.out.println("Error getting and setting PSS algorithm parameters: ");
            e.printStackTrace();
          }
        }
      }
      sig.update(dataHash);
      return sig.sign();
    } else if (artName.equals(IMPLEMENTATION_NAME_DSA) || artName.equals("SHA/DSA")
        || (artName.equals("DSA"))) {
      // Three names select DSA. The raw engine signs the given hash directly without hashing it
      // again.
      Signature sig = getSignature(ALG_SIGNATURE_RAWDSA, SIGNATURE_SIGN, privateKey);
      sig.update(dataHash);
      return sig.sign();
    } else if (artName.indexOf("ECDSA") != -1) {
      Signature sig;
      // The "ECDSAPlain" test has to sit inside the "ECDSA" branch, since every name containing
      // ECDSAPlain also contains ECDSA. Matching is by substring, so any name with ECDSA anywhere
      // in it lands here.
      if (artName.indexOf("ECDSAPlain") == -1) {
        sig = getSignature(ALG_SIGNATURE_RAWECDSA, SIGNATURE_SIGN, privateKey);
      } else {
        sig = getSignature(ALG_SIGNATURE_RAWECDSA_PLAIN, SIGNATURE_SIGN, privateKey);
      }
      sig.update(dataHash);
      return sig.sign();
    } else {
      // Any other implementation name is rejected. No generic Signature engine is tried as a
      // fallback.
      throw new NoSuchAlgorithmException(
          "Algorithm " + sigAlg.getAlgorithm().getName() + " not supported!");
    }
  }

  /**
   * Calculate the signature from the given signed attributes.
   *
   * @param sigAlg
   *          the algorithm id used for the signature calculation.
   * @param digAlg
   *          the algorithm to hash the signed attributes.
   * @param privateKey
   *          the signer's private key.
   * @param signedAttributes
   *          must be the ASN.1 DER encoding of the signed attributes.
   */
  public byte[] calculateSignatureFromSignedAttributes(final AlgorithmID sigAlg,
      final AlgorithmID digAlg, final PrivateKey privateKey, final byte[] signedAttributes)
          throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {

    String artName = sigAlg.getImplementationName();
    // Only RSA is hashed here first, because its signing path uses a cipher that does no hashing
    // of its own.
    if ((artName == IMPLEMENTATION_NAME_RSA) || (artName.endsWith("/" + IMPLEMENTATION_NAME_RSA))) {
      // The signed attributes are digested with digAlg, and the digest then goes through the
      // hash-based RSA path.
      byte[] dataHash = getHash(digAlg, signedAttributes);
      return calculateSignatureFromHash(sigAlg, digAlg, privateKey, dataHash);
    }

    // All other algorithms use the full Signature engine for sigAlg, which hashes internally. That
    // is why the raw DER of the signed attributes is passed below and digAlg is not used.
    Signature sig = getSignature(sigAlg, SIGNATURE_SIGN, privateKey);
    AlgorithmParameterSpec params;
    try {
      params = getAlgorithmParameterSpec(sigAlg);
      if (params != null) {
        sig.setParameter("", params);
      }
    } catch (InvalidParameterSpecException ipse) {
      throw new NoSuchAlgorithmException(
          "Error getting parameters from algorithm ID: " + ipse.toString());
    }
    // This is the same write-back as in the PSS path: engine parameters go into sigAlg when it
    // supplied none, and sigAlg is changed in place.
    if (params == null) {
      try {
        // extract algorithm parameters from sig object and set
        // to sigAlg (if it does not have any parameters yet):
        Object parameter = sig.getParameter("");
        if ((parameter != null) && (parameter instanceof AlgorithmParameters)) {
          sigAlg.setAlgorithmParameters(((AlgorithmParameters) parameter));
        }
      } catch (Exception e) {
        if (debug) {
          System.out.println("Error getting and setting signature algorithm parameters: ");
          e.printStackTrace();
        }
      }
    }
    sig.update(signedAttributes);
    return sig.sign();
  }

  /**
   * Check two domain parameters, if they match if different this method throws an exception. The
   * caller has to ensure, that both keys are of the same algorithm.
   *
   * @param privateKey
   *          a private key
   * @param publicKey
   *          a public key
   */
  public void checkDomainParameters(final PrivateKey privateKey, final PublicKey publicKey)
      throws InvalidParameterException {
    // DH keys are compared through the JCE DH interfaces. The casts throw ClassCastException if
    // either key does not implement them, which is why the caller must pass keys of one algorithm.
    if (privateKey.getAlgorithm().equalsIgnoreCase("DH")) {
      // handle JCE keys
      DHPrivateKey dhPrivKey = (DHPrivateKey) privateKey;
      DHPublicKey dhPubKey = (DHPublicKey) publicKey;
      DHParameterSpec privateParams = dhPrivKey.getParams();
      DHParameterSpec publicParams = dhPubKey.getParams();
      // If either key has no parameters, no comparison is made and the pair is accepted.
      if ((privateParams != null) && (publicParams != null)) {
        // Only p and g are compared; no other field of the spec is checked.
        if ((!privateParams.getP().equals(publicParams.getP()))
            || (!privateParams.getG().equals(publicParams.getG()))) {
          throw new InvalidParameterException("Different domain parameters for DH!");
        }
      }
    } else {
      try {
        // extract the domain parameters
        ASN1Object keyObject = DerCoder.decode(privateKey.getEncoded());
        // The private key encoding is read as PKCS #8 PrivateKeyInfo (version, algorithm, key), so
        // its algorithm identifier is component 1.
        ASN1Object alg = keyObject.getComponentAt(1);
        ASN1Object params = new AlgorithmID(alg).getParameter();
        if (params != null) {
          keyObject = DerCoder.decode(publicKey.getEncoded());
          // The public key encoding is X.509 SubjectPublicKeyInfo (algorithm, key), so here the
          // algorithm identifier is component 0.
          alg = keyObject.getComponentAt(0);
          ASN1Object params2 = new AlgorithmID(alg).getParameter();
          if (params2 != null) {
            // Parameters are compared as DER bytes, so equal values with different encodings count
            // as different. Parameters missing on either side are accepted.
            if (!CryptoUtils.equalsBlock(DerCoder.encode(params), DerCoder.encode(params2))) {
              throw new InvalidParameterException(
                  "Different domain parameters for " + privateKey.getAlgorithm());
            }
          }
        }
      } catch (Exception e) {
        // Any decoding failure, including a null encoding from getEncoded, is reported as
        // differing domain parameters. The exception thrown above is also caught here and rethrown
        // with the same message.
        throw new InvalidParameterException(
            "Different domain parameters for " + privateKey.getAlgorithm());
      }
    }
  }

  /**
   * Compresses or uncompresses the given data.
   *
   * @param algId
   *          the compression algorithm.
   * @param data
   *          the data to compress or uncompress.
   * @param mode
   *          indicates if data shall be (un)compressed.
   * @return the (un)compressed data.
   * @exception IOException
   *              if any I/O errors occur.
   * @exception NoSuchAlgorithmException
   *              if there is no service provider for the given algorithm id.
   */
  public byte[] compress(final AlgorithmID algId, final byte[] data, final int mode)
      throws IOException, NoSuchAlgorithmException {

    byte[] compressedData = null;
    // null data gives null, not an empty array. The whole result is held in memory, and input is
    // read 1024 bytes at a time.
    if (data != null) {
      InputStreamCompressEngine compStream = getInputStreamCompressEngine(algId,
          new ByteArrayInputStream(data), mode, 1024);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Utils.copyStream(compStream.getInputStream(), baos, null);
      compressedData = baos.toByteArray();
    }
    return compressedData;
  }

  /**
   * Create a shared secret key encryption key for Diffie-Hellman key agreement.
   *
   * @param aa
   *          the key agreement algorithm.
   * @param otherPublicKey
   *          the recipient's public key.
   * @param wrapAlg
   *          the key wrap algorithm.
   * @param keyLength
   * @return the secret key encryption key.
   */
  public SecretKey createSharedKeyEncryptionKey(final AlgorithmID aa, final PrivateKey privateKey,
      final PublicKey otherPublicKey, final AlgorithmID wrapAlg, final int keyLength,
      final byte[] sharedInfo, final String wrapAlgString)
          throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    // This always throws in this class. Subclasses that can set up the key agreement override it,
    // and the ESDH case gets its own message.
    throw (aa.equals(AlgorithmID.esdhKeyAgreement))
        ? new NoSuchAlgorithmException(
            "Cannot provider independently init ESDH key agreement ESDHKEKParameterSpec! "
                + "You may use the IaikProvider")
        : new NoSuchAlgorithmException(
            "Key Agreement method " + aa.getAlgorithm().getName() + " not supported!");
  }

  /**
   * Decrypt an already encrypted key.
   *
   * @param encryptedKey
   *          the encrypted key.
   * @param keyEncryptionAlg
   *          the algorithm used for key en/decryption.
   * @param privateKey
   *          a private key for key decryption ( may be different from the key for signatures. )
   * @return the decrypted secret key.
   */
  public SecretKey decryptKey(final byte[] encryptedKey, final AlgorithmID keyEncryptionAlg,
      final PrivateKey privateKey) throws BadPaddingException, NoSuchPaddingException,
          InvalidKeyException, NoSuchAlgorithmException {

    // "RAW" becomes the algorithm name of the returned SecretKeySpec when the caller gives none.
    return decryptKey(encryptedKey, keyEncryptionAlg, privateKey, "RAW");
  }

  /**
   * Decrypt an already encrypted key.
   *
   * @param encryptedKey
   *          the encrypted key.
   * @param keyEncryptionAlg
   *          the algorithm used for key en/decryption.
   * @param privateKey
   *          a private key for key decryption ( may be different from the key for signatures. )
   * @param decryptedKeyAlgString
   *          the algorithm for the decrypted key.
   * @return the decrypted secret key.
   */
  public SecretKey decryptKey(final byte[] encryptedKey, final AlgorithmID keyEncryptionAlg,
      final PrivateKey privateKey, final String decryptedKeyAlgString) throws BadPaddingException,
          NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException {

    byte[] decoded;
    String artName = keyEncryptionAlg.getImplementationName();
    try {
      Cipher cipher;
      // The bare RSA implementation name uses PKCS #1 v1.5. Every other name builds the cipher
      // from keyEncryptionAlg and its parameters.
      if (artName == IMPLEMENTATION_NAME_RSA) {
        // Cipher.DECRYPT_MODE (2) equals CIPHER_DECRYPT, so it is accepted as this class's mode.
        cipher = getCipher(ALG_CIPHER_RSA_DECRYPT, Cipher.DECRYPT_MODE, privateKey,
            (AlgorithmParameters) null);
      } else {
        cipher = getCipher(keyEncryptionAlg, Cipher.DECRYPT_MODE, privateKey,
            (AlgorithmParameters) null);
      }
      // BadPaddingException passes through unchanged. Parameter and block-size errors are turned
      // into InvalidKeyException below.
      decoded = cipher.doFinal(encryptedKey);
    } catch (InvalidAlgorithmParameterException iape) {
      throw new InvalidKeyException("Invalid parameters: " + iape.getMessage());
    } catch (IllegalBlockSizeException ibse) {
      throw new InvalidKeyException("Illegal block size: " + ibse.getMessage());
    }
    // The decrypted bytes become the key material as they are, with no length or format check.
    return new SecretKeySpec(decoded, decryptedKeyAlgString);
  }

  /**
   * Derives a key with the key generator of the given key derivation function.
   *
   * @param pwd
   *          the password or passphrase.
   * @param keyDerivationFunc
   * @param pbParameters
   *          the PBE parameter spec.
   * @return the derived key.
   *
   * @exception NoSuchAlgorithmException
   */
  public Key deriveKey(final char[] pwd, final AlgorithmID keyDerivationFunc,
      final AlgorithmParameterSpec pbParameters)
          throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    // The function is checked first so a null surfaces with a clear message instead of failing
    // inside getKeyGenerator.
    if (keyDerivationFunc == null) {
      throw new NullPointerException("Cannot derive key with null key derivation function!");
    }

    KeyGenerator keyGen = getKeyGenerator(keyDerivationFunc, pbParameters);
    return keyGen.generateKey();
  }

  /**
   * Encrypt a given secret key using the provided parameters.
   *
   * @param secretKey
   *          the secret key to encrypt.
   * @param keyEncryptionAlg
   *          the algorithm used for key en/decryption.
   * @param publicKey
   *          the recipient's public key for key encryption.
   * @return the encrypted secret key's encoding.
   */
  public byte[] encryptKey(final SecretKey secretKey, final AlgorithmID keyEncryptionAlg,
      final PublicKey publicKey) throws BadPaddingException, NoSuchPaddingException,
          InvalidKeyException, NoSuchAlgorithmException {

    String artName = keyEncryptionAlg.getImplementationName();

    try {
      Cipher cipher;
      // The bare RSA name selects PKCS #1 v1.5 encryption; other names take cipher and parameters
      // from keyEncryptionAlg.
      if (artName == IMPLEMENTATION_NAME_RSA) {
        cipher = getCipher(ALG_CIPHER_RSA_ENCRYPT, Cipher.ENCRYPT_MODE, publicKey,
            (AlgorithmParameters) null);
      } else {
        cipher = getCipher(keyEncryptionAlg, Cipher.ENCRYPT_MODE, publicKey,
            (AlgorithmParameters) null);
      }
      // The key must return an encoding, because its encoded bytes, not the key object, are
      // encrypted.
      return cipher.doFinal(secretKey.getEncoded());
    } catch (InvalidAlgorithmParameterException iape) {
      throw new InvalidKeyException("Invalid parameters: " + iape.getMessage());
    } catch (IllegalBlockSizeException ibse) {
      throw new InvalidKeyException("Illegal block size: " + ibse.getMessage());
    }
  }

  /**
   * Generate a secret key for the given algorithm.
   *
   * @param algId
   *          is the algorithm for which a secret key shall be generated.
   * @param keyLength
   *          the key length, or -1 for the default key length.
   * @return the generated secret key.
   * @exception NoSuchAlgorithmException
   *              if there is no service provider for the given algorithm id.
   */
  public SecretKey generateKey(final AlgorithmID algId, final int keyLength)
      throws NoSuchAlgorithmException {
    // A keyLength of -1 selects a default length, as described in getKeyGenerator.
    KeyGenerator keyGen = getKeyGenerator(algId, keyLength);
    return keyGen.generateKey();
  }

  /**
   * Generate a secret key. This generates a key for the given algorithm with params specified in
   * the AlgorithmParameterSpec.
   *
   * @param algId
   *          is the algorithm for which a secret key shall be generated.
   * @param algParams
   *          the algorithm parameters for secret key creation.
   * @return the generated secret key.
   * @exception NoSuchAlgorithmException
   *              if there is no service provider for the given algorithm id.
   */
  public SecretKey generateKey(final AlgorithmID algId, final AlgorithmParameterSpec algParams)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    KeyGenerator keyGen = getKeyGenerator(algId, algParams);
    return keyGen.generateKey();
  }

  /**
   * Generates an ephemeral key pair based on the information from the given PublicKey.
   */
  public KeyPair generateKeyAgreementKeyPair(final AlgorithmID oid, final PublicKey pubKey)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    // This always throws here; only subclasses can derive a key pair from the public key's
    // parameters.
    throw new NoSuchAlgorithmException(
        "Cannot provider independently init key agreement key pair "
            + "generator with parameters from public key!");
  }

  /**
   * @return the originator's public key as ASN.1 OriginatorPublicKey value.
   */
  public ASN1Object getASN1OriginatorPublicKey(final PublicKey originatorPublicKey)
      throws CMSException {
    try {
      // The public key encoding is returned as a decoded ASN.1 structure, and
      // getOriginatorPublicKey turns it back into a key. A decoding error becomes CMSException.
      return DerCoder.decode(originatorPublicKey.getEncoded());
    } catch (CodingException e) {
      throw new CMSException(e.toString());
    }
  }

  /**
   * Retrieves the key algorithm parameters from the given algorithm id.
   *
   * @param parameters
   *          The algorithm id use to retrieve the parameters from.
   * @return a AlgorithmParameterSpec instance or null.
   */
  public AlgorithmParameterSpec getAlgorithmParameterSpec(final AlgorithmID parameters)
      throws InvalidParameterSpecException {
    // This base implementation always returns null. Every caller treats null as "no parameters
    // from the AlgorithmID", so subclasses supply the actual mapping.
    return null;
  }

  /**
   * Retrieves the algorithm parameters from the given algorithm id. This method first tries the
   * selected provider and then falls back to the default provider.
   *
   * @param algId
   *          The algorithm id to get the parameters from.
   * @return a AlgorithmParameters instance.
   */
  public AlgorithmParameters getAlgorithmParameters(final AlgorithmID algId)
      throws NoSuchAlgorithmException {
    // The selected provider is tried first, and any failure falls back to the lookup with no
    // provider named.
    if (providerName_ != null) {
      try {
        return algId.getAlgorithmParameters(null, providerName_);
      } catch (Exception ex) {
        // the selected provider is not present or does not
        // support parameters for this algorithm
      }
    }

    return algId.getAlgorithmParameters();
  }

  /**
   * Retrieves the algorithm parameters from the given algorithm id for the given algorithm name.
   *
   * @param algorithm
   *          The algorithm id to get the parameters from.
   * @return a AlgorithmParameters instance.
   */
  public AlgorithmParameters getAlgorithmParameters(final AlgorithmID algorithm,
      final String providerName) throws NoSuchAlgorithmException {
    // Both the given provider name and this instance's selected name are passed on.
    return algorithm.getAlgorithmParameters(providerName, providerName_);
  }

  /**
   * Gets algorithm parameter from selected provider.
   *
   * @param algName
   *          Algorithm name.
   * @return a AlgorithmParameters instance, or null if no provider is selected.
   */
  public AlgorithmParameters getAlgorithmParameters(final String algName)
      throws NoSuchAlgorithmException {
    AlgorithmParameters parameters = null;

    // This returns null when no provider is selected, without trying the default provider. With a
    // provider selected, any failure falls back to the default lookup.
    if (providerName_ != null) {
      try {
        parameters = AlgorithmParameters.getInstance(algName, providerName_);
      } catch (Exception ex) {
        parameters = AlgorithmParameters.getInstance(algName);
      }
    }

    return parameters;
  }

  /**
   * Get a ByteArrayCipherEngine for the given algorithm and key.
   *
   * @param algId
   *          defines the to use algorithm.
   * @param mode
   *          the cipher mode (CIPHER_ENCRYPT, CIPHER_DECRYPT, ...).
   * @param secretKey
   *          is the secret key to be used in the encryption / decryption.
   * @param algParams
   *          the algorithm parameters to be used in the encryption / decryption. If null, the
   *          provider specific default parameter are used.
   * @return the ByteArrayCipherEngine for encrypting/decrypting data as byte arrays.
   * @exception InvalidAlgorithmParameterException
   *              if the given algorithm parameters are invalid for the given algorithm.
   * @exception InvalidKeyException
   *              if the given secret key is invalid.
   * @exception NoSuchAlgorithmException
   *              if the cipher algorithm cannot not be found.
   *
   * @see iaik.cms.ByteArrayCipherEngine
   */
  public ByteArrayCipherEngine getByteArrayCipherEngine(final AlgorithmID algId, final int mode,
      final Key secretKey, final AlgorithmParameters algParams)
          throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {

    // Cipher.ENCRYPT_MODE (1) and Cipher.WRAP_MODE (3) have the same values as CIPHER_ENCRYPT and
    // CIPHER_WRAP, so the test below holds for either set of constants. Parameters the cipher
    // generated, such as a random IV, are written into algId only while it has none. The
    // identifier sent along with the content then carries what decryption needs.
    ByteArrayCipherEngineImpl cipherEngine = new ByteArrayCipherEngineImpl();
    cipherEngine.initCipher(algId, mode, secretKey, algParams);

    // use cipher generated parameters as content-encryption algorithm parameters
    if (((mode == Cipher.ENCRYPT_MODE) || (mode == Cipher.WRAP_MODE))
        && (algId.getParameter() == null)) {
      AlgorithmParameters generatedParams = cipherEngine.getParameters();
      if (generatedParams != null) {
        algId.setAlgorithmParameters(generatedParams);
      }
    }
    return cipherEngine;
  }

  /**
   * Get a ByteArrayCipherEngine for the given algorithm and key.
   *
   * @param algId
   *          defines the to use algorithm.
   * @param mode
   *          the cipher mode (CIPHER_ENCRYPT, CIPHER_DECRYPT, ...).
   * @param secretKey
   *          is the secret key to be used in the encryption / decryption.
   * @param algParams
   *          the algorithm parameters to be used in the encryption / decryption. If null, the
   *          provider specific default parameter are used.
   * @return the ByteArrayCipherEngine for encrypting/decrypting data as byte arrays.
   * @exception InvalidAlgorithmParameterException
   *              if the given algorithm parameters are invalid for the given algorithm.
   * @exception InvalidKeyException
   *              if the given secret key is invalid.
   * @exception NoSuchAlgorithmException
   *              if the cipher algorithm cannot not be found.
   *
   * @see iaik.cms.ByteArrayCipherEngine
   */
  public ByteArrayCipherEngine getByteArrayCipherEngine(final AlgorithmID algId, final int mode,
      final Key secretKey, final AlgorithmParameterSpec algParams)
          throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {

    // This works the same as the AlgorithmParameters overload. algId is filled from the cipher's
    // generated parameters only when encrypting or wrapping and only while algId has no parameter.
    ByteArrayCipherEngineImpl cipherEngine = new ByteArrayCipherEngineImpl();
    cipherEngine.initCipher(algId, mode, secretKey, algParams);

    // use cipher generated parameters as content-encryption algorithm parameters
    if (((mode == Cipher.ENCRYPT_MODE) || (mode == Cipher.WRAP_MODE))
        && (algId.getParameter() == null)) {
      AlgorithmParameters generatedParams = cipherEngine.getParameters();
      if (generatedParams != null) {
        algId.setAlgorithmParameters(generatedParams);
      }
    }
    return cipherEngine;
  }

  /**
   * Get a to the JCE standard Cipher class equivalent encryption / decryption engine.
   *
   * @param algId
   *          defines the to use algorithm.
   * @param mode
   *          the cipher mode (CIPHER_NONE, CIPHER_ENCRYPT, CIPHER_DECRYPT, ...).
   * @param secretKey
   *          is the secret key to be used in the encryption / decryption.
   * @param algParams
   *          the algorithm parameters to be used in the encryption / decryption. If null, the
   *          parameters are taken from the algorithm id.
   * @return the Cipher for encrypting / decrypting.
   * @exception InvalidAlgorithmParameterException
   *              if the given algorithm parameters are invalid for the given algorithm.
   * @exception InvalidKeyException
   *              if the given secret key is invalid.
   * @exception NoSuchAlgorithmException
   *              if the cipher algorithm cannot not be found.
   */
  public Cipher getCipher(final AlgorithmID algId, final int mode, final Key secretKey,
      final AlgorithmParameters algParams)
          throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {

    Cipher cipher = null;
    AlgorithmParameters mutableParams = algParams;

    // With no parameters passed, they are taken from algId. Only when neither source has any is
    // the spec-based overload used, and that overload can also read an IV from an OCTET STRING
    // parameter.
    if (mutableParams == null) {
      mutableParams = getAlgorithmParameters(algId);
    }

    if (mutableParams == null) {
      // ignore parameters and generate spec
      cipher = getCipher(algId, mode, secretKey, (AlgorithmParameterSpec) null);
    } else {
      // Try to create cipher instance
      if (providerName_ != null) {
        // try to get the selected provider specific cipher
        try {
          cipher = algId.getCipherInstance(providerName_);
        } catch (Exception ex) {
          // the selected provider is not present or does not provide an
          // implementation for this algorithm
        }
      }
      if (cipher == null) {
        // no provider specific implementation could be created
        // try to use default provider instead
        cipher = algId.getCipherInstance();
      }
      // set the algorithm parameters
      if (mode != CIPHER_NONE) {
        // mode must be one of this class's CIPHER_ constants, and CIPHER_NONE leaves the cipher
        // uninitialized. The random source is also used for any IV the cipher generates.
        cipher.init(SecurityProvider.convertCipherMode(mode), secretKey, mutableParams,
            getSecureRandom());
        if ((mode == CIPHER_ENCRYPT) || (mode == CIPHER_WRAP)) {
          // Store cipher parameters in algId
          AlgorithmParameters params = cipher.getParameters();
          // Parameters reported by the cipher replace whatever algId held before. The
          // IV-as-OCTET-STRING form is stored only when the cipher reports none and algId is still
          // empty.
          if (params != null) {
            algId.setAlgorithmParameters(params);
          } else if (algId.getParameter() == null) {
            // Algorithm parameters neither returned as AlgorithmParameters
            // object nor part of the given AlgorithmID
            if (mutableParams != null) {
              // Parameters were given but not included in AlgorithmID:
              // use them to set up the AlgorithmID.
              algId.setAlgorithmParameters(mutableParams);
            } else {
              // Try to get and store the cipher's IV as OCTET STRING
              byte[] iv = cipher.getIV();
              if (iv != null) {
                algId.setParameter(new OCTET_STRING(iv));
              }
            }
          }
        }
      }
    }
    return cipher;
  }

  /**
   * Get a to the JCE standard Cipher class equivalent encryption / decryption engine.
   *
   * @param algId
   *          defines the to use algorithm.
   * @param mode
   *          the cipher mode (CIPHER_NONE, CIPHER_ENCRYPT, CIPHER_DECRYPT, ...).
   * @param secretKey
   *          is the secret key to be used in the encryption / decryption.
   * @param algParams
   *          the algorithm parameters to be used in the encryption / decryption. If null, the
   *          parameters are taken from the algorithm id.
   * @return the Cipher for encrypting / decrypting.
   * @exception InvalidAlgorithmParameterException
   *              if the given algorithm parameters are invalid for the given algorithm.
   * @exception InvalidKeyException
   *              if the given secret key is invalid.
   * @exception NoSuchAlgorithmException
   *              if the cipher algorithm cannot not be found.
   */
  public Cipher getCipher(final AlgorithmID algId, final int mode, final Key secretKey,
      final AlgorithmParameterSpec algParams)
          throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    Cipher cipher = null;

    // This gives -1 for CIPHER_NONE. That value is never used, because initialization is skipped
    // in that mode.
    int opMode = convertCipherMode(mode);

    // Try to create cipher instance
    if (providerName_ != null) {
      // try to get the selected provider specific cipher
      try {
        cipher = algId.getCipherInstance(providerName_);
      } catch (Exception ex) {
        // the selected provider is not present or does not provide an
        // implementation for this algorithm
      }
    }

    if (cipher == null) {
      // no provider specific implementation could be created
      // try to use default provider instead
      cipher = algId.getCipherInstance();
    }

    if (mode != CIPHER_NONE) {
      // Retrieve algorithm parameters for cipher initialization
      AlgorithmParameterSpec mutableParams;
      // Explicit parameters take precedence. Otherwise they come from getAlgorithmParameterSpec,
      // which returns null in this class.
      if (algParams == null) {
        try {
          mutableParams = getAlgorithmParameterSpec(algId);
        } catch (InvalidParameterSpecException ex) {
          throw new InvalidAlgorithmParameterException(
              "Error getting parameters from AlgorithmID: " + ex.getMessage());
        }
      } else {
        mutableParams = algParams;
      }

      // Decryption without parameters falls back to the raw ASN.1 parameter. An OCTET STRING is
      // taken as the IV and NULL or absent means none; any other type is rejected rather than
      // guessed.
      if (((mode == CIPHER_DECRYPT) || (mode == CIPHER_UNWRAP)) && (mutableParams == null)) {
        // in decryption mode without parameters take the IV from the
        // OCTET STRING parameter of algId
        ASN1Object params = algId.getParameter();
        if (params != null) {
          if (params.isA(ASN.OCTET_STRING)) {
            mutableParams = new IvParameterSpec((byte[]) params.getValue());
          } else if (!params.isA(ASN.NULL)) {
            // we don't know how to initialize
            throw new InvalidAlgorithmParameterException(
                "Cannot initialize cipher with unknown parameters from AlgorithmID!");
          }
        }
      }

      // now, initialize the cipher
      cipher.init(opMode, secretKey, mutableParams, getSecureRandom());
      // On encrypt or wrap, the cipher's parameters are written into algId so the identifier
      // encoded with the ciphertext carries them. The cipher's IV is stored as an OCTET STRING
      // only when getParameters() returns null and algId has no parameter yet.
      if ((mode == CIPHER_ENCRYPT) || (mode == CIPHER_WRAP)) {
        // Store cipher parameters in algId
        AlgorithmParameters params = cipher.getParameters();
        if (params != null) {
          algId.setAlgorithmParameters(params);
        } else if (algId.getParameter() == null) {
          // Algorithm parameters neither returned as AlgorithmParameters
          // object nor part of the given AlgorithmID -> store IV as OCTET STRING
          byte[] iv = cipher.getIV();
          if (iv != null) {
            algId.setParameter(new OCTET_STRING(iv));
          }
        }
      }
    }
    return cipher;
  }

  /**
   * Get a to the JCE standard Cipher class equivalent encryption / decryption engine.
   *
   * @param algName
   *          defines the to use algorithm.
   * @param mode
   *          the cipher mode (CIPHER_NONE, CIPHER_ENCRYPT, CIPHER_DECRYPT, ...).
   * @param secretKey
   *          is the secret key to be used in the encryption / decryption.
   * @param algParams
   *          the algorithm parameters to be used in the encryption / decryption. If null, the
   *          provider specific default parameter are used.
   * @return the Cipher for encrypting / decrypting.
   * @exception InvalidAlgorithmParameterException
   *              if the given algorithm parameters are invalid for the given algorithm.
   * @exception InvalidKeyException
   *              if the given secret key is invalid.
   * @exception NoSuchAlgorithmException
   *              if the cipher algorithm cannot not be found.
   */
  public Cipher getCipher(final String algName, final int mode, final Key secretKey,
      final AlgorithmParameters algParams)
          throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {

    String cipherAlgName = algName;
    Cipher cipher = null;

    // Each suffixed name maps to the plain transformation; for example,
    // "RSA/ECB/PKCS1Padding/Sign" becomes "RSA/ECB/PKCS1Padding". The suffix only tells the
    // purpose and is never passed to Cipher.getInstance.
    if (cipherAlgName.startsWith(ALG_CIPHER_RSA)) {
      // Strip the Decrypt, Encrypt, Sign and Verify suffixes
      cipherAlgName = ALG_CIPHER_RSA;
    }

    // Try to create cipher instance
    if (providerName_ != null) {
      try {
        // Any failure with the selected provider, a missing provider included, falls back silently
        // to the default provider lookup.
        cipher = Cipher.getInstance(cipherAlgName, providerName_);
      } catch (Exception ex) {
        // the selected provider is not present or does not provide an
        // implementation for this algorithm
      }
    }

    if (cipher == null) {
      // no provider specific implementation could be created
      // try to use default provider instead
      try {
        cipher = Cipher.getInstance(cipherAlgName);
      } catch (NoSuchPaddingException ex) {
        // A padding error is rewrapped so that callers only see NoSuchAlgorithmException for an
        // unavailable transformation.
        throw new NoSuchAlgorithmException(ex.toString());
      }
    }

    // leave the cipher uninitialized
    if (mode == CIPHER_NONE) {
      // CIPHER_NONE returns the cipher uninitialized, so the caller must call init before use.
      return cipher;
    }

    // now, initialize the cipher
    if (algParams == null) {
      // Without parameters the provider picks its defaults and draws any random values from
      // getSecureRandom().
      cipher.init(SecurityProvider.convertCipherMode(mode), secretKey, getSecureRandom());
    } else {
      cipher.init(SecurityProvider.convertCipherMode(mode), secretKey, algParams,
          getSecureRandom());
    }

    return cipher;
  }

  /**
   * Get a to the JCE standard Cipher class equivalent encryption / decryption engine.
   *
   * @param algName
   *          defines the to use algorithm.
   * @param mode
   *          the cipher mode (CIPHER_NONE, CIPHER_ENCRYPT, CIPHER_DECRYPT, ...).
   * @param secretKey
   *          is the secret key to be used in the encryption / decryption.
   * @param algParams
   *          the algorithm parameter specification to be used in the encryption / decryption. If
   *          null, the provider specific default parameter are used.
   * @return the Cipher for encrypting / decrypting.
   * @exception InvalidAlgorithmParameterException
   *              if the given algorithm parameters are invalid for the given algorithm.
   * @exception InvalidKeyException
   *              if the given secret key is invalid.
   * @exception NoSuchAlgorithmException
   *              if the cipher algorithm cannot not be found.
   */
  public Cipher getCipher(final String algName, final int mode, final Key secretKey,
      final AlgorithmParameterSpec algParams)
          throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {

    String cipherAlgName = algName;
    Cipher cipher = null;

    // Any of the four suffixed RSA names is reduced to RSA/ECB/PKCS1Padding before lookup.
    if (cipherAlgName.startsWith(ALG_CIPHER_RSA)) {
      // Strip the Decrypt, Encrypt, Sign and Verify suffixes
      cipherAlgName = ALG_CIPHER_RSA;
    }

    // Try to create cipher instance
    if (providerName_ != null) {
      try {
        cipher = Cipher.getInstance(cipherAlgName, providerName_);
      } catch (Exception ex) {
        // the selected provider is not present or does not provide an
        // implementation for this algorithm
      }
    }

    if (cipher == null) {
      // no provider specific implementation could be created
      // try to use default provider instead
      try {
        cipher = Cipher.getInstance(cipherAlgName);
      } catch (NoSuchPaddingException ex) {
        // A padding error is reported as NoSuchAlgorithmException, as in the AlgorithmParameters
        // overload.
        throw new NoSuchAlgorithmException(ex.toString());
      }
    }

    // leave the cipher uninitialized
    if (mode == CIPHER_NONE) {
      // With CIPHER_NONE the cipher is returned uninitialized.
      return cipher;
    }

    // now, initialize the cipher
    if (algParams == null) {
      cipher.init(SecurityProvider.convertCipherMode(mode), secretKey, getSecureRandom());
    } else {
      cipher.init(SecurityProvider.convertCipherMode(mode), secretKey, algParams,
          getSecureRandom());
    }

    return cipher;
  }

  /**
   * Calculates the hash (message digest) of the given data.
   *
   * @param digestAlg
   *          the digest algorithm identifier.
   * @param data
   *          the data to hash.
   * @return the digest value.
   * @exception NoSuchAlgorithmException
   *              if there is no service provider for the given algorithm id.
   */
  public byte[] getHash(final AlgorithmID digestAlg, final byte[] data)
      throws NoSuchAlgorithmException {
    // A new MessageDigest is created for each call, so no digest state is shared between calls.
    MessageDigest digester = getMessageDigest(digestAlg);
    return digester.digest(data);
  }

  /**
   * Get an InputStreamCipherEngine for the given algorithm and key.
   *
   * @param algId
   *          defines the to use algorithm.
   * @param mode
   *          the cipher mode (CIPHER_ENCRYPT, CIPHER_DECRYPT, ...).
   * @param secretKey
   *          is the secret key to be used in the encryption / decryption.
   * @param algParams
   *          the algorithm parameters to be used in the encryption / decryption. If null, the
   *          provider specific default parameter are used.
   * @return the InputStreamCipherEngine for encrypting/decrypting data read from a stream.
   * @exception InvalidAlgorithmParameterException
   *              if the given algorithm parameters are invalid for the given algorithm.
   * @exception InvalidKeyException
   *              if the given secret key is invalid.
   * @exception NoSuchAlgorithmException
   *              if the cipher algorithm cannot not be found.
   *
   * @see iaik.cms.InputStreamCipherEngine
   */
  public InputStreamCipherEngine getInputStreamCipherEngine(final AlgorithmID algId, final int mode,
      final Key secretKey, final AlgorithmParameters algParams)
          throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {

    // For encrypt or wrap mode, generated parameters are stored into algId only if algId has none
    // yet. An identifier that already has parameters is never overwritten here.
    InputStreamCipherEngineImpl cipherEngine = new InputStreamCipherEngineImpl();
    cipherEngine.initCipher(algId, mode, secretKey, algParams);

    // use cipher generated parameters as content-encryption algorithm parameters
    if (((mode == Cipher.ENCRYPT_MODE) || (mode == Cipher.WRAP_MODE))
        && (algId.getParameter() == null)) {
      AlgorithmParameters generatedParams = cipherEngine.getParameters();
      if (generatedParams != null) {
        algId.setAlgorithmParameters(generatedParams);
      }
    }
    return cipherEngine;
  }

  /**
   * Get an InputStreamCipherEngine for the given algorithm and key.
   *
   * @param algId
   *          defines the to use algorithm.
   * @param mode
   *          the cipher mode (CIPHER_ENCRYPT, CIPHER_DECRYPT, ...).
   * @param secretKey
   *          is the secret key to be used in the encryption / decryption.
   * @param algParams
   *          the algorithm parameters to be used in the encryption / decryption. If null, the
   *          provider specific default parameter are used.
   * @return the InputStreamCipherEngine for encrypting/decrypting data read from a stream.
   * @exception InvalidAlgorithmParameterException
   *              if the given algorithm parameters are invalid for the given algorithm.
   * @exception InvalidKeyException
   *              if the given secret key is invalid.
   * @exception NoSuchAlgorithmException
   *              if the cipher algorithm cannot not be found.
   *
   * @see iaik.cms.InputStreamCipherEngine
   */
  public InputStreamCipherEngine getInputStreamCipherEngine(final AlgorithmID algId, final int mode,
      final Key secretKey, final AlgorithmParameterSpec algParams)
          throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {

    // This follows the same rule as the other overload. algId gains the cipher's generated
    // parameters only on encrypt or wrap and only when empty.
    InputStreamCipherEngineImpl cipherEngine = new InputStreamCipherEngineImpl();
    cipherEngine.initCipher(algId, mode, secretKey, algParams);

    // use cipher generated parameters as content-encryption algorithm parameters
    if (((mode == Cipher.ENCRYPT_MODE) || (mode == Cipher.WRAP_MODE))
        && (algId.getParameter() == null)) {
      AlgorithmParameters generatedParams = cipherEngine.getParameters();
      if (generatedParams != null) {
        algId.setAlgorithmParameters(generatedParams);
      }
    }
    return cipherEngine;
  }

  /**
   * Create a compression / decompression engine for the given algorithm.
   *
   * @param algId
   *          defines the compression algorithm.
   * @param is
   *          the InputStream providing the data.
   * @param mode
   *          can be COMPRESS or DECOMPRESS.
   * @param bufferSize
   *          the maximum number of bytes to read by one operation.
   * @return The CompressEngine for compression / decompression.
   * @exception NoSuchAlgorithmException
   *              if there is not service provider for the given algorithm identifier.
   */
  public InputStreamCompressEngine getInputStreamCompressEngine(final AlgorithmID algId,
      final InputStream is, final int mode, final int bufferSize)
          throws NoSuchAlgorithmException {
    // zlib is the only compression algorithm supported here; anything else throws
    // NoSuchAlgorithmException.
    if (algId.equals(CMSAlgorithmID.zlib_compress)) {
      return new CompressInputEngine(is, mode, bufferSize);
    } else {
      throw new NoSuchAlgorithmException("Algorithm " + algId.getAlgorithm().getName()
          + " not available!");
    }
  }

  /**
   * Get an InputStreamHashEngine to calculate a hash value.
   *
   * @param digestAlg
   *          is the used hash algorithm.
   * @param sourceStream
   *          data stream to calculate the hash value of.
   * @return the InputStreamHashEngine for hashing.
   * @exception NoSuchAlgorithmException
   *              if the hash algorithm cannot not be found.
   */
  public InputStreamHashEngine getInputStreamHashEngine(final AlgorithmID digestAlg,
      final InputStream sourceStream) throws NoSuchAlgorithmException {
    MessageDigest digest = getMessageDigest(digestAlg);
    return new InputStreamDigestEngine(sourceStream, digest);
  }

  /**
   * Get an InputStreamMacEngine to calculate the MAC value.
   *
   * @param macId
   *          is the used MAC algorithm.
   * @param macKey
   *          the key to use in the MAC calculation.
   * @param algParams
   *          the algorithm parameters to use in the MAC calculation.
   * @param sourceStream
   *          data stream to calculate the MAC value of.
   * @return the InputStreamMacEngine for calculating the MAC.
   * @exception NoSuchAlgorithmException
   *              if the MAC algorithm cannot not be found.
   */
  public InputStreamMacEngine getInputStreamMacEngine(final AlgorithmID macId, final Key macKey,
      final AlgorithmParameterSpec algParams, final InputStream sourceStream)
          throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException {
    // The null check is needed because getMac skips init for a null key, which would leave the
    // engine unusable.
    if (macKey == null) {
      throw new NullPointerException("Mac key must not be null!");
    }
    Mac mac = getMac(macId, macKey, algParams);
    return new InputStreamMacEngineImpl(sourceStream, mac);
  }

  public KeyAgreement getKeyAgreement(final AlgorithmID algId, final Key key,
      final AlgorithmParameterSpec algParams)
          throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
    KeyAgreement keyAgreement = null;
    // The selected provider is tried first with a fallback to the default. The engine is
    // initialized with algParams, which may be null, and with getSecureRandom().
    if (providerName_ != null) {
      try {
        keyAgreement = algId.getKeyAgreementInstance(providerName_);
      } catch (Exception ex) {
        // the selected provider is not present or does not support the
        // requested algorithm
      }
    }
    if (keyAgreement == null) {
      // no provider specific implementation could be created
      // try to use default provider instead
      keyAgreement = algId.getKeyAgreementInstance();
    }
    // initialize key agreement engine
    keyAgreement.init(key, algParams, getSecureRandom());
    return keyAgreement;
  }

  /**
   * Gets an instance of a KeyFactory for the given algorithm.
   */
  public KeyFactory getKeyFactory(final AlgorithmID algId) throws NoSuchAlgorithmException {
    if (providerName_ != null) {
      try {
        return algId.getKeyFactoryInstance(providerName_);
      } catch (Exception ex) {
        // the selected provider is not present or does not support the
        // requested algorithm
      }
    }
    // no provider specific implementation could be created
    // try to use default provider instead
    return algId.getKeyFactoryInstance();
  }

  /**
   * Gets an instance of KeyGenerator for the given algorithm.
   *
   * @param algId
   *          The algorithm id for the secret key to create. ( Not the parameters of an
   *          existing/given secret key. )
   * @param keyLength
   *          the key length, or -1 for the default key length.
   * @return A key generator for the given algorithm.
   * @exception NoSuchAlgorithmException
   *              if the secret key algorithm cannot not be found.
   *
   * @see java.security.Key
   */
  public KeyGenerator getKeyGenerator(final AlgorithmID algId, final int keyLength)
      throws NoSuchAlgorithmException {

    KeyGenerator keyGen = null;

    // try to create KeyGenerator
    if (providerName_ != null) {
      // try to use selected provider
      try {
        keyGen = algId.getKeyGeneratorInstance(providerName_);
      } catch (Exception ex) {
        // the selected provider is not present or does not support the
        // requested algorithm
      }
    }

    if (keyGen == null) {
      // no provider specific implementation could be created
      // try to use default provider instead
      keyGen = algId.getKeyGeneratorInstance();
    }

    // -1 means the default length. The three AES-CBC identifiers get fixed lengths of 256, 192 and
    // 128 bits, so the key always matches the identifier. Any other keyLength goes to init
    // unchecked.
    if (keyLength == -1) {
      // default key length: use fixed lengths for AES,
      // otherwise the generator's default
      if (algId.equals(AlgorithmID.aes256_CBC)) {
        keyGen.init(256, getSecureRandom());
      } else if (algId.equals(AlgorithmID.aes192_CBC)) {
        keyGen.init(192, getSecureRandom());
      } else if (algId.equals(AlgorithmID.aes128_CBC)) {
        keyGen.init(128, getSecureRandom());
      } else {
        keyGen.init(getSecureRandom());
      }
    } else {
      keyGen.init(keyLength, getSecureRandom());
    }
    return keyGen;
  }

  /**
   * Gets an instance of KeyGenerator for the given algorithm.
   *
   * @param algId
   *          The algorithm id for the secret key to create. ( Not the parameters of an
   *          existing/given secret key. )
   * @param algParams
   *          the algorithm parameters to be used in the key generation.
   * @return A key generator for the given algorithm.
   * @exception InvalidAlgorithmParameterException
   *              if the given key parameters are invalid for the requested algorithm.
   * @exception NoSuchAlgorithmException
   *              if the secret key algorithm cannot not be found.
   *
   * @see java.security.Key
   */
  public KeyGenerator getKeyGenerator(final AlgorithmID algId,
      final AlgorithmParameterSpec algParams)
          throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {

    KeyGenerator keyGen = null;

    // try to create KeyGenerator
    if (providerName_ != null) {
      // try to use selected provider
      try {
        keyGen = algId.getKeyGeneratorInstance(providerName_);
      } catch (Exception ex) {
        // the selected provider is not present or does not support the
        // requested algorithm
      }
    }

    if (keyGen == null) {
      // no provider specific implementation could be created
      // try to use default provider instead
      keyGen = algId.getKeyGeneratorInstance();
    }

    // algParams is passed on as given; null handling is left to the KeyGenerator.
    keyGen.init(algParams, getSecureRandom());

    return keyGen;
  }

  /**
   * Gets an instance of a KeyPairGenerator for the given algorithm.
   */
  public KeyPairGenerator getKeyPairGenerator(final AlgorithmID algId)
      throws NoSuchAlgorithmException {

    if (providerName_ != null) {
      try {
        return algId.getKeyPairGeneratorInstance(providerName_);
      } catch (Exception ex) {
        // the selected provider is not present or does not support the
        // requested algorithm
      }
    }
    // no provider specific implementation could be created
    // try to use default provider instead
    return algId.getKeyPairGeneratorInstance();
  }

  /**
   * Initializes a MAC with a given secret key and MAC parameters.
   *
   * @param macId
   *          is the used MAC algorithm.
   * @param macKey
   *          the key to use in the MAC calculation.
   * @param macAlgParams
   *          the algorithm parameters to use in the MAC calculation.
   * @return the Mac instance
   * @exception NoSuchAlgorithmException
   *              if the MAC algorithm cannot not be found.
   * @exception InvalidAlgorithmParameterException
   *              if the initialization with the given parameters fails.
   */
  public Mac getMac(final AlgorithmID macId, final Key macKey,
      final AlgorithmParameterSpec macAlgParams)
          throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException {

    Mac mac = null;

    // try to create MAC
    if (providerName_ != null) {
      // try to use selected provider
      try {
        mac = macId.getMacInstance(providerName_);
      } catch (Exception ex) {
        // the selected provider is not present or does not support the
        // requested algorithm
      }
    }

    if (mac == null) {
      // no provider specific implementation could be created
      // try to use default provider instead
      mac = macId.getMacInstance();
    }

    // With a null key the Mac is returned uninitialized, and the caller must init it before use.
    if (macKey != null) {
      if (macAlgParams == null) {
        mac.init(macKey);
      } else {
        mac.init(macKey, macAlgParams);
      }
    }

    return mac;
  }

  public Mac getMac(final String macAlgName, final Key macKey,
      final AlgorithmParameterSpec macAlgParams)
          throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException {

    Mac mac = null;

    // try to create MAC
    if (providerName_ != null) {
      // try to use selected provider
      try {
        mac = Mac.getInstance(macAlgName, providerName_);
      } catch (Exception ex) {
        // the selected provider is not present or does not support the
        // requested algorithm
      }
    }

    if (mac == null) {
      // no provider specific implementation could be created
      // try to use default provider instead
      mac = Mac.getInstance(macAlgName);
    }

    // As in the AlgorithmID overload, a null key leaves the Mac uninitialized.
    if (macKey != null) {
      if (macAlgParams == null) {
        mac.init(macKey);
      } else {
        mac.init(macKey, macAlgParams);
      }
    }

    return mac;
  }

  /**
   * Get an instance of a MessageDigest object for the given algorithm.
   *
   * @param digestAlg
   *          the digest algorithm identifier.
   * @return the requested MessageDigest object.
   * @exception NoSuchAlgorithmException
   *              if there is no service provider for the given algorithm id.
   */
  public MessageDigest getMessageDigest(final AlgorithmID digestAlg)
      throws NoSuchAlgorithmException {
    if (providerName_ != null) {
      try {
        return digestAlg.getMessageDigestInstance(providerName_);
      } catch (Exception ex) {
        // fall back to the default provider
      }
    }
    return digestAlg.getMessageDigestInstance();
  }

  /**
   * Creates an array of AlgorithmID based on an string with comma separated algorithm names for
   * usage as MIC algorithms in SMIME signatures.
   */
  public AlgorithmID[] getMicAlgs(final String sConfiguredMicAlgs) {
    Vector vMicAlgs = new Vector();

    // Tokens are split at commas and trimmed. Unknown names and empty tokens are dropped silently,
    // and duplicates are kept. For example, "SHA-1, foo ,MD5" gives two entries, sha1 then md5.
    // null input yields an empty array, never null.
    if (sConfiguredMicAlgs != null) {
      String sMicAlgListName;
      StringTokenizer stMicAlgNames = new StringTokenizer(sConfiguredMicAlgs, ",");
      while (stMicAlgNames.hasMoreTokens()) {
        sMicAlgListName = stMicAlgNames.nextToken();
        sMicAlgListName = sMicAlgListName.trim();
        AlgorithmID micAlgId = getAlgorithmIdByName(sMicAlgListName);
        if (micAlgId != null) {
          vMicAlgs.addElement(micAlgId);
        }
      }
    }

    AlgorithmID[] aMicAlgIds = new AlgorithmID[vMicAlgs.size()];
    vMicAlgs.copyInto(aMicAlgIds);
    return aMicAlgIds;
  }

  /**
   * @return the originator's public key from a SignerInfo's originator's public key field of type
   *         ASN1Object.
   */
  public PublicKey getOriginatorPublicKey(final ASN1Object originatorPublicKeyDer)
      throws CMSException {
    AlgorithmID algId = null;
    try {
      // The ASN.1 value is taken to be a SubjectPublicKeyInfo. It is re-encoded for the key spec,
      // and its component 0 is the algorithm identifier that picks the KeyFactory.
      X509EncodedKeySpec keySpec = new X509EncodedKeySpec(DerCoder.encode(originatorPublicKeyDer));
      ASN1Object algorithmId = originatorPublicKeyDer.getComponentAt(0);
      algId = new AlgorithmID(algorithmId);
      KeyFactory keyFactory = getKeyFactory(algId);

      return keyFactory.generatePublic(keySpec);
    } catch (CodingException e) {
      throw new CMSException("Invalid key encoding: " + e.getMessage());
    } catch (NoSuchAlgorithmException e) {
      throw new CMSException("No KeyFactory for " + algId.getAlgorithm().getName());
    } catch (InvalidKeySpecException e) {
      throw new CMSException("Invalid key encoding: " + e.getMessage());
    }
  }

  /**
   * Create a compression engine for a given OutputStream.
   *
   * @param algId
   *          defines the comression algorithm.
   * @param os
   *          the target OutputStream to consume the data.
   * @param mode
   *          can be COMPRESS or DECOMPRESS.
   * @return The CompressEngine for compression / decompression.
   * @exception NoSuchAlgorithmException
   *              if the compression algorithm cannot not be found.
   */
  public OutputStreamCompressEngine getOutputStreamCompressEngine(final AlgorithmID algId,
      final java.io.OutputStream os, final int mode) throws NoSuchAlgorithmException {

    // Only zlib is supported here as well.
    if (algId.equals(CMSAlgorithmID.zlib_compress)) {
      return new CompressOutputEngine(os, mode);
    }
    throw new NoSuchAlgorithmException("Algorithm " + algId.getAlgorithm().getName()
        + " not available!");
  }

  /**
   * Get an OutputStreamHashEngine to calculate a hash value.
   *
   * @param digestAlg
   *          is the used hash algorithm.
   * @return the OutputStreamHashEngine for hashing.
   * @exception NoSuchAlgorithmException
   *              if the hash algorithm cannot not be found.
   */
  public OutputStreamHashEngine getOutputStreamHashEngine(final AlgorithmID digestAlg,
      final OutputStream targetStream) throws NoSuchAlgorithmException {
    MessageDigest digest = getMessageDigest(digestAlg);
    return new OutputStreamDigestEngine(targetStream, digest);
  }

  public OutputStreamMacEngine getOutputStreamMacEngine(final AlgorithmID macId, final Key macKey,
      final AlgorithmParameterSpec algParams, final OutputStream targetStream)
          throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException {
    // The null check is needed because getMac would otherwise return an uninitialized Mac.
    if (macKey == null) {
      throw new NullPointerException("Mac key must not be null!");
    }
    Mac mac = getMac(macId, macKey, algParams);
    return new OutputStreamMacEngineImpl(targetStream, mac);
  }

  /**
   * Returns the the password-based encryption key.
   *
   * @param pwd
   *          the password chars
   * @return the password-based encryption key
   * @exception InvalidKeySpecException
   * @exception NoSuchAlgorithmException
   */
  public Key getPBEKey(final char[] pwd, final AlgorithmID keyDerivationFunc)
      throws InvalidKeySpecException, NoSuchAlgorithmException {
    // The key spec holds only the password, with no salt or iteration count. The factory for
    // keyDerivationFunc turns the characters into a key.
    PBEKeySpec pbeKeySpec = new PBEKeySpec(pwd);
    SecretKeyFactory skf = getSecretKeyFactory(keyDerivationFunc);
    return skf.generateSecret(pbeKeySpec);
  }

  /**
   * @return The provider name.
   */
  public String getProviderName() {
    return providerName_;
  }

  public SecretKeyFactory getSecretKeyFactory(final AlgorithmID keyDerivationFunc)
      throws NoSuchAlgorithmException {
    if (providerName_ != null) {
      try {
        return keyDerivationFunc.getSecretKeyFactoryInstance(providerName_);
      } catch (Exception ex) {
        // the selected provider is not present or does not support the
        // requested algorithm
      }
    }
    // no provider specific implementation could be created
    // try to use default provider instead
    return keyDerivationFunc.getSecretKeyFactoryInstance();
  }

  /**
   * @return a secure random number generator.
   */
  public SecureRandom getSecureRandom() {
    // Without a configured generator, each call creates a new SecureRandom, and
    // setSecureRandom(null) returns to that behaviour.
    return (random_ == null) ? new SecureRandom() : random_;
  }

  public Signature getSignature(final AlgorithmID sigAlg, final int mode, final Key key)
      throws NoSuchAlgorithmException, InvalidKeyException {

    // SIGNATURE_SIGN needs a PrivateKey and SIGNATURE_VERIFY a PublicKey; any other key type
    // throws ClassCastException. SIGNATURE_NONE or any other value leaves the engine
    // uninitialized.
    Signature sig = null;

    // try to create signature
    if (providerName_ != null) {
      // try to use selected provider
      try {
        sig = sigAlg.getSignatureInstance(providerName_);
      } catch (Exception ex) {
        // the selected provider is not present or does not support the
        // requested algorithm
      }
    }

    if (sig == null) {
      // no provider specific implementation could be created
      // try to use default provider instead
      sig = sigAlg.getSignatureInstance();
    }

    // Initialize the signature engine
    if (mode == SIGNATURE_SIGN) {
      sig.initSign((PrivateKey) key);
    } else if (mode == SIGNATURE_VERIFY) {
      sig.initVerify((PublicKey) key);
    }

    return sig;
  }

  /**
   * Returns the signature implementation according to sigAlgName
   *
   * @param sigAlgName
   *          the name of the signature algorithm
   * @return the signature implementation according to sigAlgName
   * @exception NoSuchAlgorithmException
   * @exception InvalidKeyException
   */
  public Signature getSignature(final String sigAlgName, final int mode, final Key key)
      throws NoSuchAlgorithmException, InvalidKeyException {

    // This follows the same mode rules as the AlgorithmID overload, but the lookup uses the plain
    // JCA name, such as RawDSA.
    Signature sig = null;

    // try to create signature
    if (providerName_ != null) {
      // try to use selected provider
      try {
        sig = Signature.getInstance(sigAlgName, providerName_);
      } catch (Exception ex) {
        // the selected provider is not present or does not support the
        // requested algorithm
      }
    }

    if (sig == null) {
      // no provider specific implementation could be created
      // try to use default provider instead
      sig = Signature.getInstance(sigAlgName);
    }

    // Initialize the signature engine
    if (mode == SIGNATURE_SIGN) {
      sig.initSign((PrivateKey) key);
    } else if (mode == SIGNATURE_VERIFY) {
      sig.initVerify((PublicKey) key);
    }

    return sig;
  }

  public void setSecureRandom(SecureRandom newRandom) {
    this.random_ = newRandom;
  }

  /**
   * Unwrap a key.
   *
   * @param wrappedKey
   *          the key to unwrap.
   * @param keyEncryptionAlg
   *          the key encryption algorithm.
   * @param unwrapKey
   *          the key used to unwrap the key.
   * @param keyAlgParameters
   *          the algorithms parameters for the key encryption algorithm
   * @param wrappedKeyAlgorithm
   *          the algorithm of the wrapped key.
   *
   * @return the unwrapped key.
   */
  public SecretKey unwrapKey(final byte[] wrappedKey, final AlgorithmID keyEncryptionAlg,
      final Key unwrapKey, final AlgorithmParameters keyAlgParameters,
      final String wrappedKeyAlgorithm) throws java.security.InvalidAlgorithmParameterException,
          java.security.InvalidKeyException, java.security.NoSuchAlgorithmException {
    // Unwrapping goes through getCipher in CIPHER_UNWRAP mode, with parameters taken from
    // keyAlgParameters or else from keyEncryptionAlg. The result is cast to SecretKey.
    return (SecretKey) getCipher(keyEncryptionAlg, CIPHER_UNWRAP, unwrapKey, keyAlgParameters)
        .unwrap(wrappedKey, wrappedKeyAlgorithm, Cipher.SECRET_KEY);
  }

  /**
   * Verify a signature against a given digest value.
   *
   * @param sigAlg
   *          the algorithm id used for the signature.
   * @param digestAlg
   *          the algorithm id used for the digest.
   * @param pub
   *          the signer's public key.
   * @param dataDigest
   *          the digest of the data.
   * @param sigData
   *          the signature value.
   * @return true if the signature is valid.
   */
  public boolean verifySignatureFromHash(final AlgorithmID sigAlg, final AlgorithmID digestAlg,
      final PublicKey pub, final byte[] dataDigest, final byte[] sigData)
          throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {

    String artName = sigAlg.getImplementationName();

    if ((artName == IMPLEMENTATION_NAME_RSA) || artName.endsWith("/" + IMPLEMENTATION_NAME_RSA)) {
      // PKCS #1 v1.5 padding:
      byte[] rawDigestInfo;
      try {
        // Cipher.DECRYPT_MODE is 2, the same value as CIPHER_DECRYPT, so the JCE constant is
        // accepted as this class's mode. The "/Verify" suffix is stripped in getCipher(String,
        // ...) and only names the purpose.
        Cipher rsaCipher = getCipher(ALG_CIPHER_RSA_VERIFY, Cipher.DECRYPT_MODE, pub,
            (AlgorithmParameters) null);
        // Decrypting with the public key undoes the private-key operation of
        // calculateSignatureFromHash and yields the DER DigestInfo. Any failure here, including an
        // unusable key, leaves the method as SignatureException, not as InvalidKeyException.
        rawDigestInfo = rsaCipher.doFinal(sigData);
      } catch (Exception e) {
        throw new SignatureException("Cannot verify RSA signature: " + e.toString());
      }
      // compare with the DigestInfo built from the given digest
      if (digestAlg.getParameter() == null) {
        // When the digest AlgorithmID has no parameters, it is switched so that absent parameters
        // are not written as NULL before the DigestInfo is rebuilt. This changes the caller's
        // object, and the byte comparison below is made against that encoding.
        digestAlg.encodeAbsentParametersAsNull(false);
      }
      DigestInfo di = new DigestInfo(digestAlg, dataDigest);
      // The whole decrypted DigestInfo must equal the rebuilt one byte for byte. Algorithm
      // identifier, parameter encoding and digest all have to match, so an encoding difference in
      // the parameters alone makes this return false rather than throw.
      return CryptoUtils.equalsBlock(di.toByteArray(), rawDigestInfo);
    } else if (artName.equals(IMPLEMENTATION_NAME_RSA_PSS)) {
      // PSS verification sets parameters only when a spec is available. Unlike signing, nothing is
      // written back into sigAlg.
      Signature sig = getSignature(ALG_SIGNATURE_RAWRSAPSS, SIGNATURE_VERIFY, pub);
      try {
        AlgorithmParameterSpec params = getAlgorithmParameterSpec(sigAlg);
        if (params != null) {
          sig.setParameter("", params);
        }
      } catch (InvalidParameterSpecException ipse) {
        throw new NoSuchAlgorithmException(
            "Error getting PSS parameters from algorithm ID: " + ipse.toString());
      }
      // The raw PSS engine gets the digest itself, not the message.
      sig.update(dataDigest);
      return sig.verify(sigData);
    } else if (artName.equals(IMPLEMENTATION_NAME_DSA) || artName.equals("SHA/DSA")
        || artName.equals("DSA")) {
      // The raw DSA engine verifies against the given digest without hashing again.
      Signature sig = getSignature(ALG_SIGNATURE_RAWDSA, SIGNATURE_VERIFY, pub);
      sig.update(dataDigest);
      return sig.verify(sigData);
    } else if (artName.indexOf("ECDSA") != -1) {
      Signature sig;
      // The plain variant must be tested inside this branch, because its name also contains ECDSA.
      if (artName.indexOf("ECDSAPlain") == -1) {
        sig = getSignature(ALG_SIGNATURE_RAWECDSA, SIGNATURE_VERIFY, pub);
      } else {
        sig = getSignature(ALG_SIGNATURE_RAWECDSA_PLAIN, SIGNATURE_VERIFY, pub);
      }
      sig.update(dataDigest);
      return sig.verify(sigData);
    } else {
      throw new NoSuchAlgorithmException(
          "Algorithm " + sigAlg.getAlgorithm().getName() + " not supported!");
    }
  }

  /**
   * Verify a signature against the given signed attributes.
   *
   * @param sigAlg
   *          the algorithm id used for the signature.
   * @param digAlg
   *          the algorithm id used for the signed attributes.
   * @param pub
   *          the signer's public key.
   * @param signedAttributes
   *          the signed attributes to verify the signature for.
   * @param sigData
   *          the signature value.
   * @return true if the signature is valid.
   */
  public boolean verifySignatureFromSignedAttributes(final AlgorithmID sigAlg,
      final AlgorithmID digAlg, final PublicKey pub, final byte[] signedAttributes,
      final byte[] sigData) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {

    String artName = sigAlg.getImplementationName();
    if ((artName == IMPLEMENTATION_NAME_RSA) || (artName.endsWith("/" + IMPLEMENTATION_NAME_RSA))) {
      // RSA verification needs the digest, because the hash-based path compares DigestInfo
      // structures.
      byte[] dataHash = getHash(digAlg, signedAttributes);
      return verifySignatureFromHash(sigAlg, digAlg, pub, dataHash, sigData);
    }

    // Other algorithms verify with a full engine that hashes the signed attributes itself, so
    // digAlg is unused here.
    Signature sig = getSignature(sigAlg, SIGNATURE_VERIFY, pub);
    try {
      AlgorithmParameterSpec params = getAlgorithmParameterSpec(sigAlg);
      if (params != null) {
        sig.setParameter("", params);
      }
    } catch (InvalidParameterSpecException ipse) {
      throw new NoSuchAlgorithmException(
          "Error getting parameters from algorithm ID: " + ipse.toString());
    }

    sig.update(signedAttributes);
    return sig.verify(sigData);
  }

  /**
   * Wrap a key.
   *
   * @param key
   *          the key to wrap.
   * @param keyEncryptionAlg
   *          the key encryption algorithm.
   * @param wrapKey
   *          the key used to wrap the key.
   * @param keyAlgParameters
   *          the algorithms parameters for the key encryption algorithm
   *
   * @return the wrapped key.
   */
  public byte[] wrapKey(final SecretKey key, final AlgorithmID keyEncryptionAlg,
      final Key wrapKey, final AlgorithmParameters keyAlgParameters)
          throws java.security.InvalidKeyException, java.security.NoSuchAlgorithmException,
          java.security.InvalidAlgorithmParameterException,
          javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {

    // CIPHER_WRAP lets getCipher store generated parameters into keyEncryptionAlg, so that object
    // should be encoded only after this call.
    return getCipher(keyEncryptionAlg, CIPHER_WRAP, wrapKey, keyAlgParameters).wrap(key);
  }
}
