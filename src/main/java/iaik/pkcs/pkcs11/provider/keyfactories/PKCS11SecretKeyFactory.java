package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.SessionInfo;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * Base class of all secret key factories extending {@link SecretKeyFactorySpi}.
 * 
 */
public abstract class PKCS11SecretKeyFactory extends SecretKeyFactorySpi
  implements PKCS11EngineClass
{

  /**
   * Set from the key spec in initializeSession. While it is still null, initializeSoftwareDelegate
   * falls back to the global delegate provider.
   */
  protected TokenManager tokenManager_;

  /**
   * Holds a session only between initializePkcs11Operation and finalizePkcs11Operation. The
   * finalize step disposes it and sets it back to null.
   */
  protected Session session_;
  
  protected boolean pkcs11OperationInitialized_;

  protected javax.crypto.SecretKeyFactory softwareDelegate_;

  protected PKCS11KeySpec pkcs11KeySpec_;

  /**
   * Returns <code>true</code> if this provider supports the algorithm
   * represented by this key generator supports the tokens token, false
   * otherwise.
   * 
   * @param tokenManager
   *            The token's token manager.
   * @return <code>true</code> if the algorithm is supported; <code>false</code>
   *         otherwise.
   */
  public boolean isSupportedBy(TokenManager tokenManager)
  {
    // Accepts every token by default. Subclasses narrow this by overriding.
    return true;
  }

  /**
   * Generates a SecretKey object from the provided key specification (key material).
   * The given key specification may either be an instance of
   * PKCS11KeySpec or of a specification the software delegate supports.
   * <p>
   * If the given key specification is a PKCS11KeySpec, a new key object residing on
   * the PKCS#11 token will be generated, otherwise it is forwarded to the software
   * delegate for key generation.
   * 
   * @param keySpec
   *            The key specification which must either be an instance of
   *            PKCS11KeySpec or of a specification the software delegate
   *            supports.
   * @return The secret key corresponding to the provided key material.
   * @exception InvalidKeySpecException
   *              If the given key specification is unsuitable for this engine
   *              or invalid.
   */
  protected SecretKey engineGenerateSecret(KeySpec keySpec)
    throws InvalidKeySpecException
  {
    // The global key handler may replace the spec before dispatch. The instanceof check below
    // therefore sees the handler's result, not the caller's argument.
    keySpec = IAIKPkcs11.getGlobalKeyHandler().handleSecretKeyFactoryGenerateSecret(getAlgorithmName(), keySpec);
    
    SecretKey secretKey;
    if (keySpec instanceof PKCS11KeySpec) {
      secretKey = pkcs11GenerateSecret(keySpec);
    } else {
      // The delegate is created lazily on first non-PKCS#11 use and reused afterwards.
      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      }
      secretKey = softwareDelegate_.generateSecret(keySpec);
    }

    return secretKey;
  }

  /**
   * Returns a specification (key material) of the given key.
   * <p>
   * If the given key is an IAIKPKCS11Key, the key specification is extracted
   * from the PKCS#11 key object, otherwise it is forwarded to the software
   * delegate for key spec extraction.
   * 
   * @param key
   *            The key.
   * @param keySpecClass
   *            The class to provide the specification for the key in.
   * @return A key specification (key material) of the given key.
   * @exception InvalidKeySpecException
   *              If the requested key specification is inappropriate for the
   *              given key or the key cannot be used at all.
   */
  protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecClass)
    throws InvalidKeySpecException
  {
    KeySpec keySpec;
    // Keys that are not IAIKPKCS11Key never touch the token. They always go to the software
    // delegate.
    if (key instanceof IAIKPKCS11Key) {
      keySpec = pkcs11GetKeySpec(key, keySpecClass);
    } else {
      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      }
      keySpec = softwareDelegate_.getKeySpec(key, keySpecClass);
    }

    return keySpec;
  }

  /**
   * Translates a key object, whose provider may be unknown or potentially
   * unrelated to this factory, into a corresponding key object of this key
   * factory.
   * <p>
   * If the given key is not a IAIKPKCS11Key, it is forwarded to the software
   * delegate for key translation.
   * 
   * @param key
   *            The key to translate.
   * @return The translated key.
   * @exception InvalidKeyException
   *              If the given key cannot be properly translated by this key
   *              factory.
   */
  protected SecretKey engineTranslateKey(SecretKey key)
    throws InvalidKeyException
  {
    // As in engineGenerateSecret, the handler's returned key decides which branch runs.
    key = IAIKPkcs11.getGlobalKeyHandler().handleSecretKeyFactoryTranslateKey(getAlgorithmName(), key);
      
    SecretKey secretKey;
    if (key instanceof IAIKPKCS11Key) {
      secretKey = pkcs11TranslateKey(key);
    } else {
      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      }
      secretKey = softwareDelegate_.translateKey(key);
    }

    return secretKey;
  }
  
  /**
   * Token keys are returned unchanged unless a subclass overrides this.
   */
  protected SecretKey pkcs11TranslateKey(SecretKey key) throws InvalidKeyException {
    return key;
  }

  /**
   * Creates a new key, and stores the corresponding object on the token.
   * 
   * @param keyTemplate
   *            The key's creation template.
   * @return The key created.
   * @exception InvalidKeySpecException
   *              If generation of the key using the given template failed.
   */
  protected Key createKey(iaik.pkcs.pkcs11.objects.Object keyTemplate)
    throws InvalidKeySpecException
  {
    // Opens session_. Every exit path below must call finalizePkcs11Operation so that the session
    // is disposed.
    initializePkcs11Operation();

    iaik.pkcs.pkcs11.objects.Key key;
    try {
      key = (iaik.pkcs.pkcs11.objects.Key) session_.createObject(keyTemplate);
    } catch (TokenException ex) {
      // Dispose the session before rethrowing; otherwise it stays open until finalize runs.
      finalizePkcs11Operation();
      throw new InvalidKeySpecException(
          "The secret key could not be generated using the given key spec: " + ex.toString());
    }

    // The wrapper needs tokenManager_, which initializeSession has just taken from the key spec.
    IAIKPKCS11Key keyObject = IAIKPKCS11Key.create(tokenManager_, key);

    boolean tokenPresent = key.getToken().getBooleanValue();
    if (!tokenPresent) {
      // non-token objects keep the session they were created in
      keyObject.setSession(session_);
    }

    finalizePkcs11Operation();

    // notify the key stores about the new key
    tokenManager_.notifyKeyStores();

    return keyObject;
  }

  /**
   * Initializes the data provided by the PKCS11KeySpec.
   * 
   * @exception IAIKPkcs11Exception
   *              if the key spec is <code>null</code> or the session could
   *              not be set up.
   */
  protected void initializeSession()
  {
    // Requires pkcs11KeySpec_ to be set beforehand, as pkcs11GenerateSecret does. tokenManager_ is
    // always replaced by the spec's token manager.
    if (pkcs11KeySpec_ == null)
      throw new IAIKPkcs11Exception(
          "Key factory is not initialized properly. The key spec is not set appropriately.");
    else
      tokenManager_ = pkcs11KeySpec_.getTokenManager();

    try {
      // An existing session on the same token, with the same read mode and login state, is reused
      // as is.
      if (!isSessionAppropriate(session_, pkcs11KeySpec_)) {
        if (session_ == null) {
          // A new session is read-only if the spec asks for that, otherwise read-write.
          session_ = pkcs11KeySpec_.isUseROSession() ? tokenManager_.getSession(false, true) :
                                                 tokenManager_.getSession(true);
        }
        // Login is requested only when the spec asks for a user session, passing null as the
        // second argument.
        if (pkcs11KeySpec_
            .isUseUserSession())
          tokenManager_.makeAuthorizedSession(session_, null);
      }
    } catch (TokenException ex) {
      // The checked TokenException is wrapped so callers need not declare it.
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Initializes the data and token required for Pkcs11Operations and starts a
   * session for token access.
   */
  protected void initializePkcs11Operation()
  {
    initializeSession();

    pkcs11OperationInitialized_ = true;
  }

  /**
   * Finalizes Pkcs11Operations and disposes the token access session.
   */
  protected void finalizePkcs11Operation()
  {
    // The flag is cleared before disposal, so it is false even if disposeSession throws.
    pkcs11OperationInitialized_ = false;

    tokenManager_.disposeSession(session_);
    session_ = null;
  }
  
  protected void initializeSoftwareDelegate()
  {
    // If no PKCS#11 operation has set tokenManager_ yet, the global delegate provider is used.
    DelegateProvider delegateProvider = (tokenManager_ != null) ? tokenManager_.getProvider().getDelegateProvider() : IAIKPkcs11.getGlobalDelegateProvider();
    String softwareDelegateAlgorithm = getSoftwareDelegateAlgorithm();

    softwareDelegate_ = delegateProvider.getSecretKeyFactory(softwareDelegateAlgorithm);
    // Fail here with the algorithm name rather than later with a NullPointerException on the first
    // delegate call.
    if (softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception("Could not get delegate secret key factory engine for " + 
                                    softwareDelegateAlgorithm);
    }
  }

  /**
   * Checks whether a token session is appropriate (using same token, readable
   * and user info compatible).
   * 
   * @param session
   *            The token's session to test.
   * @param pkcs11KeySpec
   *            The PKCS#11 key specification.
   * @return <code>true</code> if the session is appropriate; <code>false</code>
   *         otherwise.
   * @exception TokenException
   *              if the session information could not be obtained.
   */
  protected boolean isSessionAppropriate(Session session,
    PKCS11KeySpec pkcs11KeySpec) throws TokenException
  {
    boolean appropriate = false;

    // A null session or spec is never appropriate.
    if ((session != null) && (pkcs11KeySpec != null)) {
      SessionInfo sessionInfo = session.getSessionInfo();
      Token token = session.getToken();
      State state = sessionInfo.getState();
      // Only the two user-function states count as logged in; public and SO states do not.
      boolean userSession = state.equals(State.RO_USER_FUNCTIONS) || state.equals (State.RW_USER_FUNCTIONS);
      appropriate = true;
      // Compares against tokenManager_'s token, so tokenManager_ must already be set from the
      // spec.
      if (!token.equals(tokenManager_.getToken())) {
        appropriate = false;
      } else if (sessionInfo.isRwSession() == pkcs11KeySpec.isUseROSession()) {
        appropriate = false;
      } else if (userSession != pkcs11KeySpec.isUseUserSession()) {
        appropriate = false;
      }
    }

    return appropriate;
  }

  /**
   * Disposes a session that was left open because an operation was never finalized.
   */
  protected void finalize() throws Throwable {
    if (session_ != null) {
      tokenManager_.disposeSession(session_);
    }
    
    super.finalize();
  }
  
  protected abstract SecretKey pkcs11GenerateSecret(KeySpec keySpec)
    throws InvalidKeySpecException;

  protected abstract KeySpec pkcs11GetKeySpec(SecretKey key, Class keySpecClass)
    throws InvalidKeySpecException;

  protected abstract String getAlgorithmName();
  
  protected abstract String getSoftwareDelegateAlgorithm();
}
