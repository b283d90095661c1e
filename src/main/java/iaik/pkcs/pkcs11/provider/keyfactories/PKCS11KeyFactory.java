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
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * This implementation tries to abstract <code>KeyFactory</code>s.
 * It is the base of <i>all</i> <code>KeyFactory</code>
 * implementations.
 */
public abstract class PKCS11KeyFactory extends KeyFactorySpi implements
                                                           PKCS11EngineClass {
  /**
   * Indicates if debugging output should be printed.
   */
  private static final boolean DEBUG = false;

  /**
   * Defines the PKCS8 version.
   */
  public static final int PKCS8_VERSION = 0;
  
  
  //////////////////////////////////////////////////////////////////////
  // fields
  //
  
  /**
   * The key spec holding all required information.
   */
  protected PKCS11KeySpec pkcs11KeySpec_;
  
  /**
   * The current session.
   */
  protected Session session_;
  
  /**
   * If the PKCS#11 operation has been initialized.
   */
  protected boolean pkcs11OperationInitialized_;
  
  /**
   * The token manager.
   */
  protected TokenManager tokenManager_;
  
  /**
   * The key factory this one is delegating to.
   */
  protected KeyFactory softwareDelegate_;
  
  
  //////////////////////////////////////////////////////////////////////
  // methods
  //

  public boolean isSupportedBy(TokenManager tokenManager) {
    // This base class reports every token as supported.
    return true;
  }

  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    // first, check if someone wants to override the default generation stuff
    KeySpec handledKeySpec = IAIKPkcs11.getGlobalKeyHandler().handleKeyFactoryGeneratePublic(getAlgorithmName(), keySpec);
    
    PublicKey result;
    if (handledKeySpec instanceof PKCS11KeySpec) {
      // operate normally
      result = pkcs11GeneratePublic(handledKeySpec);
    }
    else {
      // no PKCS#11 key spec -> delegate to software provider
      if (softwareDelegate_ == null) {
        // The delegate is created lazily on the first call that needs software handling, and is
        // reused afterwards.
        initializeSoftwareDelegate();
      }
      
      result = softwareDelegate_.generatePublic(handledKeySpec);
    }
    
    return result;
  }

  /**
   * This is the implementation for the <code>KeyFactory</code>'s
   * <code>generatePublic(KeySpec)</code> method. This is the generic
   * implementation. Every concrete class shall implement and parse the
   * <code>PKCS11KeySpec</code> and call <code>createKey(GenericTemplate)</code>.
   * 
   * @see iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec
   * @see #createKey(iaik.pkcs.pkcs11.objects.Object)
   */
  protected abstract PublicKey pkcs11GeneratePublic(KeySpec keySpec) throws InvalidKeySpecException;
  
  
  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    KeySpec handledKeySpec = IAIKPkcs11.getGlobalKeyHandler().handleKeyFactoryGeneratePrivate(getAlgorithmName(), keySpec);
    
    PrivateKey result;
    if (handledKeySpec instanceof PKCS11KeySpec) {
      result = pkcs11GeneratePrivate(handledKeySpec);
    }
    else {
      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      }
      
      result = softwareDelegate_.generatePrivate(handledKeySpec);
    }
    
    return result;
  }

  /**
   * This is the implementation for the <code>KeyFactory</code>'s
   * <code>generatePrivate(KeySpec)</code> method. This is the generic
   * implementation. Every concrete class shall implement and parse the
   * <code>PKCS11KeySpec</code> and call <code>createKey(GenericTemplate)</code>.
   * 
   * @see iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec
   * @see #createKey(iaik.pkcs.pkcs11.objects.Object)
   */
  protected abstract PrivateKey pkcs11GeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException;
  
  
  protected KeySpec engineGetKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
    KeySpec result;
    // Unlike the other engine methods, this one does not consult the global key handler; only the
    // key's type decides the path.
    if (key instanceof IAIKPKCS11Key) {
      result = pkcs11GetKeySpec(key, keySpecClass);
    }
    else {
      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      }
      
      result = softwareDelegate_.getKeySpec(key ,keySpecClass);
    }
    
    return result;
  }

  /**
   * This is the implementation for the <code>KeyFactory</code>'s
   * <code>getKeySpec(Key,Class)</code> method. This is the generic
   * implementation. Every concrete class shall override this method and extract
   * the <code>KeySpec</code> from the given <code>Key</code>.
   */
  protected abstract KeySpec pkcs11GetKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException;
  
  
  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    Key handledKey = IAIKPkcs11.getGlobalKeyHandler().handleKeyFactoryTranslateKey(getAlgorithmName(), key);
    
    Key result;
    if (handledKey instanceof IAIKPKCS11Key) {
      result = pkcs11TranslateKey(handledKey);
    }
    else {
      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      }
      
      result = softwareDelegate_.translateKey(handledKey);
    }
    
    return result;
  }
  
  /**
   * This is the implementation for the <code>KeyFactory</code>'s
   * <code>translateKey(Key)</code> method. Every concrete class shall override
   * this method and convert the given key into an appropriate <code>PKCS11Key</code>.
   */
  protected Key pkcs11TranslateKey(Key key) throws InvalidKeyException {
    /*
     * This is a no-op by default. Subclasses should overwrite this method
     * if the class supports key translations.
     */
    return key;
  }
  

  //////////////////////////////////////////////////////////////////////
  // protected methods
  //
  
  /**
   * This initializes the session and data which are required for a
   * key factory.
   */
  protected void initializeSession() {
    if(pkcs11KeySpec_ == null){
      throw new IAIKPkcs11Exception("Key factory is not initialized properly. The key spec is not set appropriately.");
    }
    
    tokenManager_ = pkcs11KeySpec_.getTokenManager();
    try {
      // A held session is reused when it matches the spec. A new one is opened only when none is
      // held; a held session that does not match is kept, and only the login step below applies to
      // it.
      if (!isSessionAppropriate(session_, pkcs11KeySpec_)) {
        if (session_ == null) {
          session_ = (pkcs11KeySpec_.isUseROSession()) ?
              tokenManager_.getSession(false, true) :
              tokenManager_.getSession(true);
        }
        if (pkcs11KeySpec_.isUseUserSession()) {
          tokenManager_.makeAuthorizedSession(session_, null);
        }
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

  protected void finalizePkcs11Operation() {
    pkcs11OperationInitialized_ = false;

    // Clearing session_ makes the next operation obtain a session again through initializeSession.
    tokenManager_.disposeSession(session_);
    session_ = null;
  }

  /**
   * Get the name of the algorithm of the software delegate key factory.
   * @return the algorithm name of the software delegate
   */
  protected abstract String getSoftwareDelegateAlgorithm();
  
  /**
   * Initialize the <code>softwareDelegate_</code>. If this invocation was not successful, an
   * <code>IAIKPkcs11Exception</code> is thrown.
   * 
   * @throws IAIKPkcs11Exception if no delegate could be found
   */

  protected void initializeSoftwareDelegate() {
    // get the delegate provider to delegate to
    DelegateProvider delegateProvider;
    // tokenManager_ is set only by initializeSession. Before the first token operation, the global
    // delegate provider is used.
    if (tokenManager_ != null) {
      delegateProvider = tokenManager_.getProvider().getDelegateProvider();
    }
    else {
      // no token manager yet -> use the global delegate provider
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }

    String algorithmName = getSoftwareDelegateAlgorithm();
    
    softwareDelegate_ = delegateProvider.getKeyFactory(algorithmName);
    if (softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception("Could not get delegate key factory engine for " + algorithmName);
    }
  }
  
  /**
   * Get the name of the algorithm the <code>KeyFactory</code> engine uses.
   * @return the name of the algorithm
   * 
   */
  protected abstract String getAlgorithmName();

  /**
   * Checks whether the given session belongs to the current token and matches the
   * read/write mode and login state requested by the key spec.
   */
  protected boolean isSessionAppropriate(Session session, PKCS11KeySpec keySpec) throws TokenException {
    boolean result = false;

    if ((session != null) && (keySpec != null)) {
      SessionInfo sessionInfo = session.getSessionInfo();

      Token token = session.getToken();
      State state = sessionInfo.getState();
      boolean userState = (state.equals(State.RO_USER_FUNCTIONS) || state.equals(State.RW_USER_FUNCTIONS));

      // A session matches when it is on this token, its read/write flag is the opposite of
      // useROSession, and its login state equals useUserSession. For example, useRO=true with
      // useUser=false needs a read-only session in public state.
      result = (token.equals(tokenManager_.getToken())) &&
          (sessionInfo.isRwSession() == !keySpec.isUseROSession()) &&
          (userState == keySpec.isUseUserSession());
    }

    return result;
  }

  /**
   * This calls the <code>Session.createObject()</code>.
   * @param keyTemplate the template of the key object to create
   * 
   * @return the created key
   * @throws InvalidKeySpecException if the key could not be created on the token
   * 
   * @see iaik.pkcs.pkcs11.objects.GenericTemplate
   */
  protected Key createKey(iaik.pkcs.pkcs11.objects.Object keyTemplate) throws InvalidKeySpecException {
    // Opens or reuses a session. Every exit path below must reach finalizePkcs11Operation so the
    // session is given back.
    initializePkcs11Operation();

    iaik.pkcs.pkcs11.objects.Key key;
    try {
      key = (iaik.pkcs.pkcs11.objects.Key) session_.createObject(keyTemplate);
    }
    catch (TokenException ex) {
      // The session is released before throwing, so a failed creation does not keep it.
      finalizePkcs11Operation();
      throw new InvalidKeySpecException("Key could not be generated using the given key spec: "
          + ex.toString());
    }

    // key created -> construct corresponding java.security.Key
    IAIKPKCS11Key result = IAIKPKCS11Key.create(tokenManager_, key);
    // A session object (token flag false) exists only within its session, so the key gets a
    // reference to the session it was created in.
    if (!key.getToken().getBooleanValue()) {
      // session object -> the key keeps the session it was created in
      result.setSession(session_);
    }
    finalizePkcs11Operation();
    // Key stores are told a new object exists on the token.
    tokenManager_.notifyKeyStores();
    return result;
  }

  /**
   * Disposes the session if one is still held.
   * @throws Throwable
   */
  protected void finalize() throws Throwable {
    // Gives back a session still held, for example when an exception left an operation without
    // finalization.
    if (session_ != null) {
      tokenManager_.disposeSession(session_);
    }

    super.finalize();
  }

}
