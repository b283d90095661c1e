package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.MessageDigest;

/**
 * Base class for generic PKCS#11 hash engine SPIs.
 *
 **/
public abstract class PKCS11Hash extends MessageDigest implements PKCS11EngineClass {

  ////////////////////////////////////////////////////////////
  ///// constants                                        /////
  ////////////////////////////////////////////////////////////

  /** Debug switch. */
  private static final boolean DEBUG = false;

  ////////////////////////////////////////////////////////////
  ///// members                                          /////
  ////////////////////////////////////////////////////////////

  /**
   * Whether this engine has been initialized.
   */
  protected boolean initialized_;

  /**
   * Whether a digest PKCS#11 operation has been initialized. 
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * The PKCS#11 session.
   */
  protected Session session_;

  /**
   * The spi delegation implementation (in case the current token does not support the used mechanism).
   */
  protected MessageDigest softwareDelegate_;

  /**
   * The token manager of this digest.
   */
  protected TokenManager tokenManager_;

  /**
   * If true, the software delegate is used instead of the PKCS#11 token.
   */
  protected boolean useSoftwareDelegate_;

  /**
   * @see #getUsedMechanismFeatures() <em>getUsedMechanismFeatures()</em> to learn why and how to override this member.
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * @see #getUsedMechanisms() <em>getUsedMechanisms()</em> to learn why and how to override this member.
   */
  protected Mechanism[] usedMechanisms_;

  /** The length of the hash value in bytes. */
  protected int hashValueLength_;

  /** The PKCS#11 mechanism that is used to compute hashes. */
  protected Mechanism mechanism_;

  ////////////////////////////////////////////////////////////
  ///// methods                                          /////
  ////////////////////////////////////////////////////////////

  /**
   * Constructor.
   * @param algorithm the algorithm this MessageDigest implements.
   * @param hashValueLength the length of the hash value in bytes.
   * @param mechanism the mechanism that is used to compute hashes.
   */
  protected PKCS11Hash (String algorithm, int hashValueLength, Mechanism mechanism) {
    // The hash value length and mechanism are fixed here; the token session and the software
    // delegate are only set up on first use, through initialize().
    super (algorithm);
    if (hashValueLength < 0) throw new NullPointerException("Argument \"hashValueLength\" must be >= 0.");
    if (mechanism == null) throw new NullPointerException("Argument \"mechanism\" must not be null.");
    hashValueLength_ = hashValueLength;
    mechanism_ = mechanism;
  }

  /** @see MessageDigest#getDigestLength() */
  protected int engineGetDigestLength() {
    // On the software path the delegate's own length is reported, not the length given to the
    // constructor.
    return useSoftwareDelegate_ ? softwareDelegate_.getDigestLength() : hashValueLength_;
  }

  /**  @see MessageDigest#update(byte) */
  protected void engineUpdate(byte input) {
    // Initialization happens on first use, because it needs the token manager from the provider
    // returned by getProvider().
    if (!initialized_) initialize();
    if (useSoftwareDelegate_) softwareDelegate_.update(input);
    else {
      // After engineDigest() or a failed update no PKCS#11 operation is open, so the next update
      // starts a new one.
      if (!pkcs11OperationInitialized_) {
        try {
          initializePkcs11Operation();
        } catch (TokenException ex) {
          throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 hash for next operation: " + ex.toString());
        }
      }
      // The session API takes whole arrays, so the single byte is wrapped in a one-element array.
      byte[] tmpArray = {input};
      try {
        session_.digestUpdate(tmpArray, 0, 1);
      } catch (TokenException ex) {
        // A failed update ends the operation and releases the session, so the next call starts
        // again from a new operation.
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Error updating digest: "+ex);
      }
    }
  }

  /**
   * @see MessageDigest#update(byte[], int, int)
   */
  protected void engineUpdate(byte[] data, int offset, int length) {
    if (data == null) throw new NullPointerException("Argument \"data\" must not be null.");
    if (offset + length > data.length) throw new IllegalArgumentException("Arguments must satisfy ((offset + length) <= data.length).");
    if (!initialized_) initialize();
    if (useSoftwareDelegate_) {
      softwareDelegate_.update(data, offset, length);
    } else {
      if (!pkcs11OperationInitialized_) {
        try {
          initializePkcs11Operation();
        } catch (TokenException ex) {
          throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 hash for next operation: " + ex.toString());
        }
      }
      // digestUpdate takes a whole array, so only a partial range is copied. For example, offset 2
      // and length 3 on a 10-byte array give a 3-byte copy.
      if (offset != 0 || length != data.length) {
        byte[] tmpArray = new byte[length];
        System.arraycopy(data, offset, tmpArray, 0, length);
        data = tmpArray;
      }
      try {
        session_.digestUpdate(data, 0, data.length);
      } catch (TokenException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Error updating digest: "+ex);
      }
    }
  }
  
  /** @see MessageDigest#digest(). */
  protected byte[] engineDigest() {
    if (!initialized_) initialize();
    byte[] result;
    if (useSoftwareDelegate_) result = softwareDelegate_.digest();
    else {
      try {
        if (!pkcs11OperationInitialized_) initializePkcs11Operation();
        result = new byte[hashValueLength_];
        session_.digestFinal(result, 0, result.length);
        // Cleared before the finally block so that finalizePkcs11Operation() does not call
        // digestFinal a second time. If digestFinal throws, the flag stays set and the operation
        // is ended there.
        pkcs11OperationInitialized_ = false;
      } catch (TokenException ex) {
        throw new IAIKPkcs11Exception("Error updating digest: "+ex);
      } finally {
        // The session is always released after a digest. The next update opens a new one through
        // initializePkcs11Operation().
        finalizePkcs11Operation();
      }
    }
    return result;
  }
  
  /** @see MessageDigest#reset(). */
   protected void engineReset(){
    // The software path only needs a delegate to exist. The token path aborts any open operation
    // and starts a new one, or, when not yet initialized, initialize() starts it.
    if (useSoftwareDelegate_) {
      if (!initialized_) initialize();
      softwareDelegate_.reset();
    } else {
      if (initialized_) {
        finalizePkcs11Operation();
        try {
          initializePkcs11Operation();
        } catch (TokenException ex) {
          throw new IAIKPkcs11Exception("Error initializing the PKCS#11 digest: "+ex.toString());
        }
      } else {
        initialize();
      }
    }
  }

  /**
   * Returns the mechanisms used by this engine, i.e. a copy of <code>mechanism_</code> without parameters.
   */
  protected Mechanism[] getUsedMechanisms () {
    if (usedMechanisms_ == null) {
      // The clone has its parameters removed so the support check depends on the mechanism type
      // only. The result is cached, so later changes to mechanism_ are not seen.
      Mechanism clone = (Mechanism)mechanism_.clone();
      clone.setParameters(null);
      usedMechanisms_ = new Mechanism[] {clone};
    }
    return usedMechanisms_;
  }

  /**
   * Returns the features required for the mechanisms of <em>getUsedMechanisms()</em>. Override this function if you change
   * the class that is used for <em>getUsedMechanisms()</em> or if this implementation does not
   * fit your needs. Make sure that you handle errors correctly.
   *
   * @return <code>{{ "getUsedMechanisms()[0]".DIGEST }}</code>.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures () {
    // One feature set (digest) for the single entry of getUsedMechanisms(); the arrays keep the
    // same shape.
    if (usedMechanismInfos_ == null) {
      MechanismInfo mechanismInfo = new MechanismInfo();
      mechanismInfo.setDigest(true);
      usedMechanismInfos_ = new MechanismInfo[][] {new MechanismInfo[] {mechanismInfo}};
    }
    return usedMechanismInfos_;
  }

  /**
   * @see PKCS11EngineClass#isSupportedBy(TokenManager)
   */
  public boolean isSupportedBy(TokenManager tokenManager) {
    boolean result = false;
    try {
      // A TokenException counts as unsupported, which sends initialize() to software delegation or
      // to an error.
      result = tokenManager.isMechanismFeatureSupported(getUsedMechanisms(), getUsedMechanismFeatures());
    } catch (TokenException ex) {
      // ignore, result is false
    }
    return result;
  }

  /**
   * Returns the token manager of this digest.
   */
  public TokenManager getTokenManager() {
    return tokenManager_;
  }

  /**
   * Initializes this engine but does not necessarily reserve any resources.
   */
  protected void initialize() {
    // The provider must be an IAIKPkcs11; otherwise this cast throws ClassCastException.
    tokenManager_ = ((IAIKPkcs11)getProvider()).getTokenManager();
    try {
      if (isSupportedBy(tokenManager_)) {
        initializePkcs11Operation();
        useSoftwareDelegate_ = false;
      } else {
        if (IAIKPkcs11.isEnableSoftwareDelegation()) {
          initializeSoftwareDelegate();
          useSoftwareDelegate_ = true;
        } else {
          throw new IAIKPkcs11Exception("Software delegation is disabled and the current token does not support: "+mechanism_.toString());
        }
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception("Error initializing the PKCS#11 digest: "+ex.toString());
    }
    // Reached only when either path succeeded; any exception leaves the engine uninitialized, so
    // the next call retries.
    initialized_ = true;
  }

  /**
   * Initializes <code>session_</code>.
   * @throws TokenException if the session could not be opened or made authorized.
   */
  protected void initializeSession() throws TokenException {
    // An existing session is reused. A read-only session is requested, and authorization is
    // applied on every call.
    if (session_ == null) session_ = tokenManager_.getSession(/* rwSession = */ false);
    tokenManager_.makeAuthorizedSession(session_, null);
  }

  /**
   * (Re-)initializes the PKCS#11 operation on <code>session_</code> with <code>mechanism_</code>.
   *
   * @throws TokenException if initializing the PKCS#11 operation failed.
   */
  protected void initializePkcs11Operation() throws TokenException {
    initializeSession();
    iaik.pkcs.pkcs11.Jdk17Session.digestInit(session_, mechanism_);
    pkcs11OperationInitialized_ = true;
  }

  /**
   * Tries to finalize the current PKCS#11 operation (=&gt; on <code>session_</code>) and closes
   * <code>session_</code>.
   */
  protected void finalizePkcs11Operation() {
    if (pkcs11OperationInitialized_) {
      try {
        // Ends the token operation only; the value is discarded and errors are ignored because the
        // session is released anyway.
        session_.digestFinal(new byte[hashValueLength_], 0, hashValueLength_);
      } catch (TokenException ex) {
        // ignore
      }
    }
    pkcs11OperationInitialized_ = false;
    tokenManager_.disposeSession(session_);
    // With session_ null, initializeSession() opens a new session on the next operation.
    session_ = null;
  }

  /**
   * Initialize a delegate implementation of this algorithm.
   */
  protected void initializeSoftwareDelegate() {
    // The delegate provider of the token manager's provider is preferred; the global one is used
    // when there is no token manager yet.
    DelegateProvider delegateProvider = (tokenManager_ != null) ? tokenManager_.getProvider().getDelegateProvider() : IAIKPkcs11.getGlobalDelegateProvider();
    String algorithmName = getAlgorithm();
    softwareDelegate_ = delegateProvider.getMessageDigest(algorithmName);
    if (softwareDelegate_ == null) throw new IAIKPkcs11Exception ("Could not get delegate message digest engine for "+algorithmName);
  }

  /**
   * Sets the token manager that is used to access the token.
   */
  public void setTokenManager(TokenManager tokenManager) {
    if (tokenManager == null) throw new NullPointerException("Argument \"tokenManager\" must not be null.");
    tokenManager_ = tokenManager;
    if (!initialized_) initialize();
  }

  /** @see java.lang.Object#finalize(). */
  protected void finalize() throws Throwable {
    // Only an engine still holding a session has anything to release.
    if (session_ != null) finalizePkcs11Operation();
    super.finalize();
  }
  
}
