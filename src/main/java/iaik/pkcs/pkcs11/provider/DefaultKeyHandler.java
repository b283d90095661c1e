/*
 * Default KeyHandler of the PKCS#11 provider. The handle methods return their key or key spec
 * argument untouched. The template methods build PKCS#11 key objects for key and key pair
 * generation. Secret key templates take their type from the algorithm name and their value length
 * from the key size or DEFAULT_SECRET_KEY_LENGTH. Key pair templates start from the keysize
 * version. The parameter-spec version then fills in RSA, DH, DSA, X9.42 DH or KEA values and
 * rejects any other non-null spec.
 */
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.CAST128SecretKey;
import iaik.pkcs.pkcs11.objects.CAST3SecretKey;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.CASTSecretKey;
import iaik.pkcs.pkcs11.objects.DES2SecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericSecretKey;
import iaik.pkcs.pkcs11.objects.IDEASecretKey;
import iaik.pkcs.pkcs11.objects.KEAPrivateKey;
import iaik.pkcs.pkcs11.objects.KEAPublicKey;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.objects.RC2SecretKey;
import iaik.pkcs.pkcs11.objects.RC4SecretKey;
import iaik.pkcs.pkcs11.objects.RC5SecretKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X942DHPrivateKey;
import iaik.pkcs.pkcs11.objects.X942DHPublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.KeySpec;
import java.security.spec.RSAKeyGenParameterSpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * The default key handler. It passes all keys and key specs on unchanged, so keys of the token
 * are used on the token and all other keys in software. Generated keys are session objects
 * usable for all operations of their kind.
 */
public class DefaultKeyHandler implements KeyHandler {

  /** Length in bytes of generated secret keys of variable length if no key size is given. */
  protected static final int DEFAULT_SECRET_KEY_LENGTH = 16;

  /** Modulus length of generated RSA keys if no key size is given. */
  protected static final int DEFAULT_RSA_MODULUS_BITS = 2048;

  /**
   * Identity for every engine: opmode and the algorithm name are ignored, so no key is ever
   * swapped or rejected.
   */
  public Key handleCipherKey(String algorithm, int opmode, Key key) {
    return key;
  }

  /**
   * The params argument of the key agreement is ignored as well.
   */
  public Key handleKeyAgreementKey(String algorithm, Key key, AlgorithmParameterSpec params) {
    return key;
  }

  public Key handleKeyAgreementPhaseKey(String algorithm, Key key) {
    return key;
  }

  /**
   * Key specs pass through unchanged too, so a key factory keeps the spec its caller built.
   */
  public KeySpec handleKeyFactoryGeneratePublic(String algorithm, KeySpec keySpec) {
    return keySpec;
  }

  public KeySpec handleKeyFactoryGeneratePrivate(String algorithm, KeySpec keySpec) {
    return keySpec;
  }

  public Key handleKeyFactoryTranslateKey(String algorithm, Key key) {
    return key;
  }

  public KeySpec handleSecretKeyFactoryGenerateSecret(String algorithm, KeySpec keySpec) {
    return keySpec;
  }

  public SecretKey handleSecretKeyFactoryTranslateKey(String algorithm, SecretKey key) {
    return key;
  }

  public Key handleMacKey(String algorithm, Key key) {
    return key;
  }

  /**
   * Signature and verification keys come back as given, whatever algorithm is named.
   */
  public PublicKey handleVerificationKey(String algorithm, PublicKey key) {
    return key;
  }

  public PrivateKey handleSignatureKey(String algorithm, PrivateKey key) {
    return key;
  }

  /**
   * The key type follows the algorithm name of the key generator; "GenericSecret" and unknown
   * names give a generic secret key.
   */
  public iaik.pkcs.pkcs11.objects.Object getKeyGeneratorTemplate(String algorithm, int keysize) {
    iaik.pkcs.pkcs11.objects.SecretKey template;
    // Names are compared exactly and case-sensitively, so "aes" or "DESede/CBC" falls through to
    // GenericSecretKey.
    if (algorithm.equals("AES")) template = new AESSecretKey();
    else if (algorithm.equals("DES")) template = new DESSecretKey();
    else if (algorithm.equals("DES2")) template = new DES2SecretKey();
    else if (algorithm.equals("DESede")) template = new DES3SecretKey();
    else if (algorithm.equals("IDEA")) template = new IDEASecretKey();
    else if (algorithm.equals("RC2")) template = new RC2SecretKey();
    else if (algorithm.equals("RC4")) template = new RC4SecretKey();
    else if (algorithm.equals("RC5")) template = new RC5SecretKey();
    else if (algorithm.equals("CAST")) template = new CASTSecretKey();
    else if (algorithm.equals("CAST3")) template = new CAST3SecretKey();
    else if (algorithm.equals("CAST128")) template = new CAST128SecretKey();
    else template = new GenericSecretKey();
    // only key types of variable length have a value length attribute
    LongAttribute valueLength = (LongAttribute) template.getAttribute(PKCS11Constants.CKA_VALUE_LEN);
    // Types without CKA_VALUE_LEN return null here and get no length. For the others keysize is in
    // bits: 256 sets 32 bytes, 100 rounds down to 12, and -1 or 0 gives 16.
    if (valueLength != null) {
      valueLength.setLongValue(new Long(keysize > 0 ? keysize / 8 : DEFAULT_SECRET_KEY_LENGTH));
    }
    // Marked as not a token object, with all four operations enabled regardless of the algorithm.
    template.getToken().setBooleanValue(Boolean.FALSE);
    template.getEncrypt().setBooleanValue(Boolean.TRUE);
    template.getDecrypt().setBooleanValue(Boolean.TRUE);
    template.getSign().setBooleanValue(Boolean.TRUE);
    template.getVerify().setBooleanValue(Boolean.TRUE);
    return template;
  }

  /**
   * Parameters are not used; the template is that of the default key size.
   */
  public iaik.pkcs.pkcs11.objects.Object getKeyGeneratorTemplate(String algorithm,
      AlgorithmParameterSpec params) {
    // Passing -1 makes the keysize version use DEFAULT_SECRET_KEY_LENGTH for variable-length
    // types. params is never read and never causes an exception.
    return getKeyGeneratorTemplate(algorithm, -1);
  }

  /**
   * For RSA the key size is the modulus length and the public exponent is 65537. For other
   * algorithms the key size is not used.
   */
  public KeyPair getKeyPairGeneratorTemplate(String algorithm, int keysize) {
    // Plain PublicKey and PrivateKey objects are kept for every algorithm but RSA; only their
    // token flag is set below.
    iaik.pkcs.pkcs11.objects.PrivateKey privateKey = new iaik.pkcs.pkcs11.objects.PrivateKey();
    iaik.pkcs.pkcs11.objects.PublicKey publicKey = new iaik.pkcs.pkcs11.objects.PublicKey();
    // A prefix test, so any name starting with "RSA" takes this branch.
    if (algorithm.startsWith("RSA")) {
      RSAPublicKey rsaPublicKey = new RSAPublicKey();
      // keysize is the modulus length in bits: 1024 gives 1024, while -1 or 0 gives
      // DEFAULT_RSA_MODULUS_BITS, 2048.
      rsaPublicKey.getModulusBits().setLongValue(new Long(keysize > 0 ? keysize : DEFAULT_RSA_MODULUS_BITS));
      // RSAKeyGenParameterSpec.F4 is the public exponent 65537.
      rsaPublicKey.getPublicExponent().setByteArrayValue(Util.unsignedBigIntergerToByteArray(RSAKeyGenParameterSpec.F4));
      rsaPublicKey.getVerify().setBooleanValue(Boolean.TRUE);
      rsaPublicKey.getEncrypt().setBooleanValue(Boolean.TRUE);
      // Sign and decrypt go on the generic private key object created above, which remains the
      // private half for RSA.
      privateKey.getSign().setBooleanValue(Boolean.TRUE);
      privateKey.getDecrypt().setBooleanValue(Boolean.TRUE);
      // The RSA object replaces the generic public key, so the token flag set below lands on it.
      publicKey = rsaPublicKey;
    }
    publicKey.getToken().setBooleanValue(Boolean.FALSE);
    privateKey.getToken().setBooleanValue(Boolean.FALSE);
    return new KeyPair(publicKey, privateKey);
  }

  /**
   * Takes an RSAKeyGenParameterSpec for RSA, a DHParameterSpec for DH and a DSAParameterSpec for
   * DSA, X9.42 DH ("DH/X9.42") and KEA; their values go into the key templates. Other algorithms
   * take their parameters in a PKCS11KeyPairGenerationSpec.
   */
  public KeyPair getKeyPairGeneratorTemplate(String algorithm, AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    // Starts from the default template, which for RSA already holds 2048 bits and exponent 65537
    // until the spec values overwrite them. With null params no branch matches and this default is
    // returned as it is.
    KeyPair template = getKeyPairGeneratorTemplate(algorithm, -1);
    // Both checks are needed. An RSAKeyGenParameterSpec with a name not starting with "RSA" leaves
    // a generic public key here, matches no later branch and ends in the exception.
    if (params instanceof RSAKeyGenParameterSpec && template.getPublicKey() instanceof RSAPublicKey) {
      RSAKeyGenParameterSpec rsaParams = (RSAKeyGenParameterSpec) params;
      RSAPublicKey rsaPublicKey = (RSAPublicKey) template.getPublicKey();
      // The spec's key size and exponent are copied as they are, with no fallback to the defaults.
      rsaPublicKey.getModulusBits().setLongValue(new Long(rsaParams.getKeysize()));
      rsaPublicKey.getPublicExponent().setByteArrayValue(Util.unsignedBigIntergerToByteArray(rsaParams.getPublicExponent()));
    } else if (params instanceof DHParameterSpec && algorithm.equals("DH")) {
      DHParameterSpec dhParams = (DHParameterSpec) params;
      DHPublicKey publicKey = new DHPublicKey();
      publicKey.getPrime().setByteArrayValue(Util.unsignedBigIntergerToByteArray(dhParams.getP()));
      publicKey.getBase().setByteArrayValue(Util.unsignedBigIntergerToByteArray(dhParams.getG()));
      DHPrivateKey privateKey = new DHPrivateKey();
      // L, the length of the private value in bits, is optional (0)
      if (dhParams.getL() > 0) {
        privateKey.getValueBits().setLongValue(new Long(dhParams.getL()));
      }
      // Only the private key gets derive. The new DH objects replace the default pair, so
      // sessionKeyPair has to set their token flags again.
      privateKey.getDerive().setBooleanValue(Boolean.TRUE);
      template = sessionKeyPair(publicKey, privateKey);
    } else if (params instanceof DSAParameterSpec
        && (algorithm.equals("DSA") || algorithm.equals("DH/X9.42") || algorithm.equals("KEA"))) {
      DSAParameterSpec dsaParams = (DSAParameterSpec) params;
      iaik.pkcs.pkcs11.objects.PublicKey publicKey;
      iaik.pkcs.pkcs11.objects.PrivateKey privateKey;
      // DSA keys are set up for signing and verifying, while KEA and X9.42 DH private keys are set
      // up for derivation.
      if (algorithm.equals("DSA")) {
        publicKey = new DSAPublicKey();
        publicKey.getVerify().setBooleanValue(Boolean.TRUE);
        privateKey = new DSAPrivateKey();
        privateKey.getSign().setBooleanValue(Boolean.TRUE);
      } else {
        // Any name other than "DSA" that reaches this point is "KEA" or "DH/X9.42", so each
        // ternary picks between just those two.
        publicKey = algorithm.equals("KEA") ? new KEAPublicKey() : new X942DHPublicKey();
        privateKey = algorithm.equals("KEA") ? new KEAPrivateKey() : new X942DHPrivateKey();
        privateKey.getDerive().setBooleanValue(Boolean.TRUE);
      }
      // p, q and g are the CKA_PRIME, CKA_SUBPRIME and CKA_BASE of each of these public key types
      ((ByteArrayAttribute) publicKey.getAttribute(PKCS11Constants.CKA_PRIME))
          .setByteArrayValue(Util.unsignedBigIntergerToByteArray(dsaParams.getP()));
      ((ByteArrayAttribute) publicKey.getAttribute(PKCS11Constants.CKA_SUBPRIME))
          .setByteArrayValue(Util.unsignedBigIntergerToByteArray(dsaParams.getQ()));
      ((ByteArrayAttribute) publicKey.getAttribute(PKCS11Constants.CKA_BASE))
          .setByteArrayValue(Util.unsignedBigIntergerToByteArray(dsaParams.getG()));
      template = sessionKeyPair(publicKey, privateKey);
    } else if (params != null) {
      // Thrown for any other spec type, or for a spec that does not match the algorithm, such as a
      // DSAParameterSpec with "RSA". Null params never reach this line.
      throw new InvalidAlgorithmParameterException("Parameters not supported for " + algorithm + ": " + params);
    }
    return template;
  }

  /**
   * Marks both halves as not token objects and pairs them. It is needed wherever new key objects
   * replace the default template.
   */
  private static KeyPair sessionKeyPair(iaik.pkcs.pkcs11.objects.PublicKey publicKey,
      iaik.pkcs.pkcs11.objects.PrivateKey privateKey) {
    publicKey.getToken().setBooleanValue(Boolean.FALSE);
    privateKey.getToken().setBooleanValue(Boolean.FALSE);
    return new KeyPair(publicKey, privateKey);
  }
}
