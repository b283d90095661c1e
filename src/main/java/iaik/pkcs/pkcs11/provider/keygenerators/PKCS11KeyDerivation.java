package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * <p>
 * Title: PKCS11KeyDerivation 
 * </p>
 * <p>
 * Description: The abstract base class for PKCS#11 key derivator 
 * implementations.
 * Defines as methods a key derivator has to implement.
 * </p>
 */


public abstract class PKCS11KeyDerivation extends PKCS11KeyGenerator {

  private final static boolean DEBUG = false;


  /**
   * Replaces the generate-flag check: the token must list the mechanism with the derive flag to
   * support this engine.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {
    if (usedMechanismInfos_ == null) {
      MechanismInfo mechInfo = new MechanismInfo();
      mechInfo.setDerive(true);
      usedMechanismInfos_ = new MechanismInfo[][] {
          new MechanismInfo[] {
          mechInfo
      }};
    }
    return usedMechanismInfos_;
  }



  /**
   * Derives a key.
   */
  protected SecretKey engineGenerateKey() {
    // check if the key generator is initialized
    if (!initialized_) {
      // No default initialization here, unlike the generator: deriving needs a base key that only
      // a PKCS11KeyDerivationSpec supplies.
      throw new IllegalStateException("Key generator (derivator) not initialized!");
    }

    SecretKey returnValue = null;

    Mechanism mechanism = (Mechanism)getMechanism();

    // The cast holds because engineInit accepts nothing but a PKCS11KeyDerivationSpec.
    PKCS11KeyDerivationSpec pkcs11KeyDerivSpec = (PKCS11KeyDerivationSpec)keyGenerationSpec_;

    // the base key from which the key is to be derived.
    iaik.pkcs.pkcs11.objects.SecretKey pKeyTemplate = 
        pkcs11KeyDerivSpec.getBaseKey();

    // the template of the generated key
    iaik.pkcs.pkcs11.objects.SecretKey keyTemplate = 
        pkcs11KeyDerivSpec.getKeyTemplate();

    // check if pkcs11 operation is initialized
    if (!pkcs11OperationInitialized_) {
      // Init already opened a session; each derive ends by disposing it, so a second derive
      // reopens one here.
      initializePkcs11Operation();
    }

    iaik.pkcs.pkcs11.objects.SecretKey secretKey = null;

    try {
      // derive the key on the token
      secretKey = (iaik.pkcs.pkcs11.objects.SecretKey)session_.
          deriveKey(mechanism, pKeyTemplate, keyTemplate );
    } catch (TokenException ex) {
      // The session is released before rethrowing so a failed derive does not keep it open.
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception(ex.toString());
    }

    IAIKPKCS11SecretKey provSecretKey = IAIKPKCS11SecretKey.create(tokenManager_, 
        secretKey);
    // A non-token object is only usable through the session that created it, so the key gets that
    // session before this engine drops its own reference.
    if (!secretKey.getToken().getBooleanValue()) { // this is a session key, set session to make it
                                           // accessible by provider
      provSecretKey.setSession(session_);
    }

    finalizePkcs11Operation();

    tokenManager_.notifyKeyStores();

    returnValue = provSecretKey;

    return returnValue;
  }


  /**
   * Not supported; a key derivator needs a PKCS11KeyDerivationSpec.
   */
  protected void engineInit(SecureRandom random) {
    throw new UnsupportedOperationException(
        "This method is not supported. Use engineInit(AlgorithmParameterSpec," +
      " SecureRandom) instead.");
  }


  /**
   * Not supported; a key derivator needs a PKCS11KeyDerivationSpec.
   */
  protected void engineInit(int keysize, SecureRandom random) {
    throw new UnsupportedOperationException(
        "This method is not supported. Use engineInit(AlgorithmParameterSpec," +
      " SecureRandom) instead.");
  }


  /**
   * Initializes the key derivator with the given parameters.
   *
   * @param   params        The parameter for the key derivator.
   *                        Type has to be
   *                        iaik.pkcs.pkcs11.provider.keygenerators.PKCS11KeyDerivationSpec
   * @param   random        The random source.
   *
   * @exception  InvalidAlgorithmParameterException  If params is not a PKCS11KeyDerivationSpec.
   */
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException 
  {
    // Null is rejected too: without a derivation spec there is no base key to derive from.
    if ((params == null) || !(params instanceof PKCS11KeyDerivationSpec)) {
      throw new InvalidAlgorithmParameterException(
      "params must be null or instance of PKCS11KeyDerivationSpec");
    }

    super.engineInit(params, random);
  }

}
