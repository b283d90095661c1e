/*
 * Runs key-pair generation on a PKCS#11 token behind the JCE KeyPairGeneratorSpi interface;
 * subclasses supply the mechanism, the algorithm name, the parameter check and the template
 * builders. initialize picks or builds a PKCS11KeyPairGenerationSpec, takes its token manager and
 * opens a session. generateKeyPair builds both templates, calls the token, wraps the results as
 * provider keys and disposes the session. The session_ and pkcs11OperationInitialized_ fields are
 * shared state: each generation clears the flag, so the next one reopens a session.
 */
package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public abstract class PKCS11KeyPairGenerator extends KeyPairGeneratorSpi implements PKCS11EngineClass {
  
  private static final boolean DEBUG = false;
  
  protected PKCS11KeyPairGenerationSpec keyPairGenerationSpec_;
  
  protected Mechanism[] usedMechanisms_;
  
  protected MechanismInfo[][] usedMechanismInfos_;
  
  protected boolean initialized_;
  
  protected TokenManager tokenManager_;
  
  protected Session session_;
  
  protected boolean pkcs11OperationInitialized_;
  
  /**
   * Lazily builds a one-element array holding a parameter-free copy of the subclass mechanism for
   * the support check; the object from getMechanism itself is left untouched.
   */
  protected Mechanism[] getUsedMechanisms() {
    if (usedMechanisms_ == null) {
      Mechanism usedMechanism = (Mechanism)getMechanism().clone();
      usedMechanism.setParameters(null);
      usedMechanisms_ = new Mechanism[] {
          usedMechanism };
    }
    return usedMechanisms_;
  }
  
  /**
   * The outer array is aligned with getUsedMechanisms: entry 0 lists what mechanism 0 must
   * support, here only key-pair generation.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {
    if (usedMechanismInfos_ == null) {
      MechanismInfo mechanismFeatures = new MechanismInfo();
      mechanismFeatures.setGenerateKeyPair(true);
      usedMechanismInfos_ = new MechanismInfo[][] {{mechanismFeatures} };
    }
    return usedMechanismInfos_;
  }

  
  /**
   * A TokenException while querying the token counts as not supported instead of propagating.
   */
  public boolean isSupportedBy(TokenManager tokenManager) {
    boolean result = false;
    try {
      result = tokenManager.isMechanismFeatureSupported(getUsedMechanisms(), getUsedMechanismFeatures());
    }
    catch (TokenException ex) {}
    return result;
  }
  
  /**
   * Takes the default templates for this algorithm and key size from the global key handler; the
   * SecureRandom is not used. The checked exception is rewrapped because this overload may only
   * throw InvalidParameterException.
   */
  public void initialize(int keysize, SecureRandom random) throws InvalidParameterException {
    PKCS11KeyPairGenerationSpec spec = getDefaultPkcs11Spec(IAIKPkcs11.getGlobalKeyHandler().getKeyPairGeneratorTemplate(getAlgorithmName(), keysize));
    try {
      initialize(spec, null);
    }
    catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidParameterException(ex.toString());
    }
  }
  
  public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
    // A PKCS11KeyPairGenerationSpec is used directly, and the subclass checks its inner
    // parameters. Any other value, including null, goes unvalidated to the global key handler,
    // which picks the templates.
    if ((params != null) && ((params instanceof PKCS11KeyPairGenerationSpec))) {
      this.keyPairGenerationSpec_ = ((PKCS11KeyPairGenerationSpec)params);
      AlgorithmParameterSpec algorithmParameterSpec = keyPairGenerationSpec_.getAlgorithmParameterSpec();
      validateAlgorithmParameterSpec(algorithmParameterSpec);
    } else {
      this.keyPairGenerationSpec_ = getDefaultPkcs11Spec(IAIKPkcs11.getGlobalKeyHandler().getKeyPairGeneratorTemplate(getAlgorithmName(), params));
    }
    this.tokenManager_ = keyPairGenerationSpec_.getTokenManager();
    
    // initialized_ is set only after the session is open, so a failure to open it or log in
    // propagates before the flag changes.
    initializePkcs11Operation();
    this.initialized_ = true;
  }
  
  public KeyPair generateKeyPair() {
    if (!this.initialized_) {
      // Without a prior initialize, generation uses the int overload with key size -1, whose
      // templates come from the global key handler.
      initialize(-1, null);
    }
    Mechanism mechanism = getMechanism();
    iaik.pkcs.pkcs11.objects.Object privateKeyCreationTemplate = createPrivateKeyCreationTemplate(keyPairGenerationSpec_);
    iaik.pkcs.pkcs11.objects.Object publicKeyCreationTemplate = createPublicKeyCreationTemplate(keyPairGenerationSpec_);
    
    // The first generation reuses the session opened by initialize; later ones find the flag
    // cleared by finalizePkcs11Operation and open a new session.
    if (!pkcs11OperationInitialized_)
      initializePkcs11Operation();
    PrivateKey privateKey;
    PublicKey publicKey;
    try {
      iaik.pkcs.pkcs11.objects.KeyPair keypair = iaik.pkcs.pkcs11.Jdk17Session.generateKeyPair(session_, mechanism, publicKeyCreationTemplate, privateKeyCreationTemplate);
      
      privateKey = keypair.getPrivateKey();
      publicKey = keypair.getPublicKey();
    } catch (TokenException ex) {
      // The session is released before the unchecked exception leaves.
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception(ex.toString());
    }
    
    // session objects live only as long as their session, so the keys keep it
    IAIKPKCS11PrivateKey generatedPrivateKey = createPkcs11PrivateKey(tokenManager_, privateKey);
    if (!privateKey.getToken().getBooleanValue()) {
      generatedPrivateKey.setSession(session_);
    }
    IAIKPKCS11PublicKey generatedPublicKey = createPkcs11PublicKey(tokenManager_, publicKey);
    if (!publicKey.getToken().getBooleanValue()) {
      generatedPublicKey.setSession(session_);
    }
    
    finalizePkcs11Operation();
    tokenManager_.notifyKeyStores();
    return new KeyPair(generatedPublicKey, generatedPrivateKey);
  }
  
  protected iaik.pkcs.pkcs11.objects.Object createPrivateKeyCreationTemplate(PKCS11KeyPairGenerationSpec spec) {
    return spec.getPrivateKeyTemplate();
  }
  
  protected iaik.pkcs.pkcs11.objects.Object createPublicKeyCreationTemplate(PKCS11KeyPairGenerationSpec spec)
  {
    return spec.getPublicKeyTemplate();
  }
  
  protected IAIKPKCS11PrivateKey createPkcs11PrivateKey(TokenManager tokenManager, PrivateKey privateKey) {
    return IAIKPKCS11PrivateKey.create(tokenManager, privateKey);
  }
  
  protected IAIKPKCS11PublicKey createPkcs11PublicKey(TokenManager tokenManger, PublicKey publicKey)
  {
    return IAIKPKCS11PublicKey.create(tokenManger, publicKey);
  }
  
  /**
   * A session kept from an earlier call is reused, and getSession receives the negation of the
   * spec's read-only flag. Login runs on every call when a user session is requested. Token errors
   * become the unchecked IAIKPkcs11Exception.
   */
  protected void initializeSession() {
    try {
      if (session_ == null) {
        session_ = (keyPairGenerationSpec_.isUseROSession() ? tokenManager_.getSession(false) : tokenManager_.getSession(true));
      }
      if (keyPairGenerationSpec_.isUseUserSession()) {
        tokenManager_.makeAuthorizedSession(session_, null);
      }
    }
    catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }
  
  protected void initializePkcs11Operation() {
    initializeSession();
    pkcs11OperationInitialized_ = true;
  }
  
  /**
   * Clearing both the flag and the reference makes generateKeyPair open a fresh session next time.
   */
  protected void finalizePkcs11Operation() {
    pkcs11OperationInitialized_ = false;
    tokenManager_.disposeSession(session_);
    session_ = null;
  }
  
  /**
   * Uses provider instance 1 and fails if none exists; the resulting spec has no algorithm
   * parameters and asks for a read-write user session.
   */
  PKCS11KeyPairGenerationSpec getDefaultPkcs11Spec(iaik.pkcs.pkcs11.objects.KeyPair keyPairTemplate) {
    IAIKPkcs11 pkcs11Provider = IAIKPkcs11.getProviderInstance(1);
    if (pkcs11Provider == null) {
      throw new IAIKPkcs11Exception("No IAIKPkcs11 provider available.");
    }
    return new PKCS11KeyPairGenerationSpec(pkcs11Provider.getTokenManager(), keyPairTemplate.getPublicKey(), keyPairTemplate.getPrivateKey(), PKCS11Spec.USE_READ_WRITE_SESSION, PKCS11Spec.USE_USER_SESSION);
  }
  
  /**
   * Default for subclasses that do not override it: only null passes.
   */
  protected void validateAlgorithmParameterSpec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
    if (spec != null) {
      throw new InvalidAlgorithmParameterException("This key-pair generator does not accept parameters.");
    }
  }
  

  protected abstract String getAlgorithmName();
  

  protected abstract Mechanism getMechanism();
  

  /**
   * Releases a session still held when the generator is discarded between initialize and
   * generateKeyPair.
   */
  protected void finalize()
    throws Throwable
  {
    if (session_ != null) {
      tokenManager_.disposeSession(session_);
    }
    super.finalize();
  }
}
