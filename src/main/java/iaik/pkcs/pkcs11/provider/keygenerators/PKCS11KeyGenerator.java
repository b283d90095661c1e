package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * <p>
 * Title: PKCS11KeyGenerator
 * </p>
 * <p>
 * Description: The abstract base class for PKCS#11 key generator
 * implementations. Defines as methods a key generator has to implement.
 * </p>
 */


public abstract class PKCS11KeyGenerator
    extends KeyGeneratorSpi
    implements PKCS11EngineClass {

  /**
   * Gets the PKCS#11 mechanism code for this key generator's algorithm.
   *
   * @return  The PKCS#11 mechanism code.
   */
  abstract protected Mechanism getMechanism();

  /**
   * Gets the algorithm name for this key generator.
   *
   * @return  The algorithm name.
   */
  abstract protected String getAlgorithmName();
  

  /**
   * usedMechanisms is needed by PKCS11 engines to check if
   * key generation operation is supported.
   */
  protected Mechanism usedMechanisms_[];

  /**
   * Built lazily to match usedMechanisms_: one row per mechanism, here a single entry that
   * requires the generate flag.
   */
  protected MechanismInfo usedMechanismInfos_[][];

  protected PKCS11KeyGenerationSpec keyGenerationSpec_;
  protected TokenManager tokenManager_;
  protected Session session_;

  /**
   * initialized_ stays true once a spec is set; pkcs11OperationInitialized_ is true only while
   * session_ holds a session for one operation.
   */
  protected boolean initialized_;
  protected boolean pkcs11OperationInitialized_;



  /**
   * A parameterless copy is checked, so support depends only on the mechanism type; the constant
   * returned by getMechanism is not altered.
   */
  protected Mechanism[] getUsedMechanisms() {
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] { (Mechanism)getMechanism().clone() };
      usedMechanisms_[0].setParameters(null);
    }
    return usedMechanisms_;
  }


  protected MechanismInfo[][] getUsedMechanismFeatures() {
    if (usedMechanismInfos_ == null) {
      MechanismInfo mechInfo = new MechanismInfo();
      mechInfo.setGenerate(true);
      usedMechanismInfos_ = new MechanismInfo[][] {
          new MechanismInfo[] {
          mechInfo
      }};
    }
    return usedMechanismInfos_;
  }



  /**
   * Is the engine of this class supported by the given TokenManager?
   *
   * @param  tokenManager  The TokenManager.
   */
  public boolean isSupportedBy(TokenManager tokenManager) {
    // Any token error during the check counts as unsupported instead of propagating.
    boolean supported = false;

    try {
      supported =
          tokenManager.isMechanismFeatureSupported(getUsedMechanisms(),
          getUsedMechanismFeatures());
    } catch (TokenException ex) {
      // treated as not supported
    }

    return supported;
  }


  /**
   * Generates a key.
   */
  protected SecretKey engineGenerateKey() {
    // check if the key generator is initialized
    if (!initialized_) {
      // Generating without init falls back to the default template, as with keysize -1.
      engineInit(-1, null);
    }

    Mechanism mechanism = (Mechanism)getMechanism();

    iaik.pkcs.pkcs11.objects.SecretKey keyTemplate = keyGenerationSpec_.getKeyTemplate();

    // check if pkcs11 operation is initialized
    if (!pkcs11OperationInitialized_) {
      // Each generated key ends the operation and disposes the session, so a second call reopens
      // one here.
      initializePkcs11Operation();
    }

    iaik.pkcs.pkcs11.objects.SecretKey secretKey = null;

    try {
      // generate the key on the token
      secretKey = (iaik.pkcs.pkcs11.objects.SecretKey)iaik.pkcs.pkcs11.Jdk17Session.generateKey(session_, mechanism, keyTemplate );
    } catch (TokenException ex) {
      // The session is released before rethrowing so a token failure does not leave it open.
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

    return provSecretKey;
  }


  /**
   * Initializes the key generator.
   *
   * @param   random        The random source.
   */
  protected void engineInit(SecureRandom random) {
    // -1 passes no explicit key size to the template lookup.
    engineInit(-1, random);
  }


  /**
   * Initializes the key generator with the given keysize.
   *
   * @param   keysize         The keysize to be used.
   * @param   random        The random source.
   *
   * @exception  IAIKPkcs11Exception  If no provider is available or the
   *                                  initialization fails.
   */
  protected void engineInit(int keysize, SecureRandom random)
      throws InvalidParameterException
  {
    // Without a provider returned for 1 there is no token manager, so initialization fails here.
    IAIKPkcs11 provider = IAIKPkcs11.getProviderInstance(1);

    if (provider == null) {
      throw new IAIKPkcs11Exception("No IAIKPkcs11 provider available.");
    }

    iaik.pkcs.pkcs11.objects.SecretKey secretKey =
        (iaik.pkcs.pkcs11.objects.SecretKey)IAIKPkcs11.getGlobalKeyHandler().
        getKeyGeneratorTemplate(getAlgorithmName(), 
        keysize);

    // Default spec: read-only session, logged in as user.
    PKCS11KeyGenerationSpec keySpec = new PKCS11KeyGenerationSpec
        (provider.getTokenManager(), secretKey,
        PKCS11Spec.USE_READ_ONLY_SESSION, PKCS11Spec.USE_USER_SESSION);

    try {
      // The random source is dropped; keys are generated on the token.
      engineInit(keySpec, null);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }


  /**
   * Initializes the key generator with the given parameters.
   *
   * @param   params        The parameter for the key generator.
   *                        A PKCS11KeyGenerationSpec is used as it is,
   *                        any other value is turned into a key template
   *                        by the global key handler.
   * @param   random        The random source.
   *
   * @exception  InvalidAlgorithmParameterException  If not possible to initialize.
   */
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException 
  {
    // Any other spec, null included, is turned into a key template by the global key handler.
    if (params == null || !(params instanceof PKCS11KeyGenerationSpec)) {
      IAIKPkcs11 provider = IAIKPkcs11.getProviderInstance(1);

      iaik.pkcs.pkcs11.objects.SecretKey secretKey =
        (iaik.pkcs.pkcs11.objects.SecretKey)IAIKPkcs11.getGlobalKeyHandler().
        getKeyGeneratorTemplate(getAlgorithmName(), 
        params);

      PKCS11KeyGenerationSpec keySpec = new PKCS11KeyGenerationSpec
        (provider.getTokenManager(), secretKey,
        PKCS11Spec.USE_READ_ONLY_SESSION, PKCS11Spec.USE_USER_SESSION);

      params = keySpec;
    }

    keyGenerationSpec_ = (PKCS11KeyGenerationSpec)params;
    tokenManager_ = keyGenerationSpec_.getTokenManager();

    // The session is opened and logged in at init, so session and login errors surface here rather
    // than in generateKey.
    initializePkcs11Operation();

    initialized_ = true;
  }


  /**
   * Initialize a session for the key generation operation.
   */
  protected void initializeSession() {
    try {
      if (session_ == null) {
        // An existing session is reused; isUseROSession picks getSession(false), otherwise
        // getSession(true).
        session_ = (keyGenerationSpec_.isUseROSession())
            ? tokenManager_.getSession(false)
            : tokenManager_.getSession(true);
      }

      // Login is requested on every initialization, including when the session is reused.
      if (keyGenerationSpec_.isUseUserSession()) {
        tokenManager_.makeAuthorizedSession(session_, null);
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Prepares the session for the key generation operation.
   */
  protected void initializePkcs11Operation() {
    initializeSession();

    pkcs11OperationInitialized_ = true;
  }


  protected void finalizePkcs11Operation() {
    // Clearing the flag and session_ makes the next operation open a new session.
    pkcs11OperationInitialized_ = false;

    tokenManager_.disposeSession(session_);

    session_ = null;
  }


  protected void finalize()
      throws Throwable {

    // session_ is non-null only between initializePkcs11Operation and finalizePkcs11Operation, so
    // an engine collected mid-operation still returns its session.
    if (session_ != null) { // we have not yet tried to dispose the session
      tokenManager_.disposeSession(session_);
    }

    super.finalize();
  }

}
