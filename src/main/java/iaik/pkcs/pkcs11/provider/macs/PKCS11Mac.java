package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;

/**
 * This class is a base class for all PKCS#11 MACs. For every MAC, there
 * is a sub class that implements the <tt>getAlgorithmName()</tt>,
 * <tt>pkcs11GetMacLength()</tt> and the
 * <tt>getMechanism()</tt> methods. Most of the work is done here,
 * i.e., the management of the <b>TokenManager</b> and the
 * <b>Session</b> and the rest.
 * 
 */
public abstract class PKCS11Mac extends MacSpi implements PKCS11EngineClass {

  /**
   * Flag for printing debug information.
   */
  private static final boolean DEBUG = false;

  /**
   * Flag indicating to the <tt>engineUpdate</tt> methods that the signature operation has been initialized.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * Flag indicating whether the MAC operation is initialized.
   */
  protected boolean initialized_;

  /**
   * Flag indicating whether the current key is a PKCS#11 key or from another source. If this is set sign will be delegated.
   */
  protected boolean currentKeyIsSoftwareKey_ = false;

  /**
   * Flag to indicate if the <tt>engineUpdate</tt> methods have been used or not.
   */
  protected boolean updateUsed_;

  /**
   * The PKCS#11 session used.
   */
  protected Session session_;

  /**
   * The key used to MAC.
   */
  protected IAIKPKCS11SecretKey key_;

  /**
   * The <b>SecretKey</b> key object.
   */
  protected SecretKey keyObject_;

  /**
   * The <b>TokenManager</b>.
   */
  protected TokenManager tokenManager_;

  /**
   * The mechanisms used by this engine.
   */
  protected Mechanism[] usedMechanisms_;

  /**
   * The supported mechanisms of this type.
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * Holds the first input until it is known whether a single-part or a multi-part operation is needed.
   */
  protected byte[] buffer_;

  /**
   * Software fallback Mac.
   */
  protected Mac softwareDelegate_;

  /**
   * Used to create the <tt>PKCS11Mac</tt>.
   */
  protected PKCS11Mac() {
  }

  /**
   * Return the array of used mechanisms.
   * 
   * @return The array of used mechanisms.
   */
  protected Mechanism[] getUsedMechanisms() {
    // Built once per instance. The clone with its parameters cleared serves only the token
    // capability query, so parameter values do not affect the match and the constant returned by
    // getMechanism is left untouched.
    if (usedMechanisms_ == null) {
      Mechanism usedMechanism = (Mechanism) getMechanism().clone();
      usedMechanism.setParameters(null);
      usedMechanisms_ = new Mechanism[] { usedMechanism };
    }
    return usedMechanisms_;
  }

  /**
   * Return the required features that the tokens must support for each mechanism.
   * 
   * @return The required features.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {
    // There is one row per entry of getUsedMechanisms, aligned by index. The token must offer both
    // sign and verify for that mechanism.
    if (usedMechanismInfos_ == null) {
      MechanismInfo signInfo = new MechanismInfo();
      signInfo.setSign(true);
      MechanismInfo verifyInfo = new MechanismInfo();
      verifyInfo.setVerify(true);
      usedMechanismInfos_ = new MechanismInfo[][] { { signInfo, verifyInfo } };
    }
    return usedMechanismInfos_;
  }

  /**
   * Determine whether the given token can be used for this MAC or not.
   * 
   * @param manager
   *        The token manager.
   * @return Whether the given token can be used for this MAC or not.
   */
  public boolean isSupportedBy(TokenManager manager) {
    boolean supported = false;
    // A token error during the query counts as unsupported instead of propagating, so a failing
    // token is simply not selected.
    try {
      supported = manager.isMechanismFeatureSupported(getUsedMechanisms(), getUsedMechanismFeatures());
    } catch (TokenException ex) {
      supported = false;
    }
    return supported;
  }

  /**
   * Get the algorithm name as specified by the JCA.
   * 
   * @return The algorithm name.
   */
  abstract protected String getAlgorithmName();

  /**
   * Get the <b>iaik.pkcs.pkcs11.Mechanism</b> object to be used by this MAC.
   * 
   * @return The <b>iaik.pkcs.pkcs11.Mechanism</b> object.
   */
  abstract protected Mechanism getMechanism();

  /**
   * Check whether the key is a valid key object and whether it matches the key type.
   * 
   * @param keyObject
   *        The PKCS#11 key object to check.
   * @exception InvalidKeyException
   *            If the key type does not match the key type of this MAC.
   */
  protected void checkKeyObject(Key keyObject) throws InvalidKeyException {
    // A null object is treated as a programming error and raises NullPointerException, not
    // InvalidKeyException.
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    }
    if (!(keyObject instanceof SecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type SecretKey");
    }
  }

  /**
   * Finish this MAC operation and return the resulting MAC as a new buffer. This method completes the MAC computation and resets the MAC to its
   * initial state, using the current key and algorithm parameter set.
   * 
   * @return The MAC for all of the bytes provided in the <b>update</b> methods.
   * @exception IllegalStateException
   *            When the MAC has not been initialized.
   */
  protected byte[] engineDoFinal() throws IllegalStateException {
    // Routing follows the key from the last init. If delegation is disabled after a software-key
    // init, every call fails with an unchecked exception.
    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }
      return softwareDelegate_.doFinal();
    }

    return pkcs11DoFinal();
  }
  
  
  /**
   * Token path. A finished or failed operation has already released its session, so a doFinal
   * right after that reopens one with the same key.
   */
  protected byte[] pkcs11DoFinal() throws IllegalStateException {
    if (!initialized_) {
      throw new IllegalStateException("MAC not initialzed");
    }

    // Reopens the operation if a previous doFinal or error ended it. On failure the half-opened
    // session is released before the exception is thrown.
    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (TokenException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: " + ex.toString());
      }
    }

    byte[] dest = null;
    try {
      // Streamed input, or no input at all, is ended with signFinal. A single buffered chunk goes
      // through one sign call instead. Example: one update(data) followed by doFinal uses
      // sign(data).
      if (updateUsed_ || (buffer_ == null)) {
        dest = session_.signFinal(0);
        // Clearing the flag makes the finally block dispose the session. After the single-part
        // sign the flag stays set, so the session is closed instead.
        pkcs11OperationInitialized_ = false;
      } else {
        dest = session_.sign(buffer_);
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    } finally {
      // This runs on success and on failure, so the session is always released. The next update or
      // doFinal then starts a fresh token operation.
      finalizePkcs11Operation();
    }

    return dest;
  }

  /**
   * Get the length of the MAC in bytes.
   * 
   * @return The length of this MAC in bytes.
   */
  protected int engineGetMacLength() {
    // The length follows the same routing as the other engine methods: the delegate's length for
    // software keys, the fixed token length otherwise.
    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }
      return softwareDelegate_.getMacLength();
    }

    return pkcs11GetMacLength();
  }

  /**
   * Get the length of the MAC in bytes as computed on the token.
   * 
   * @return The length of the MAC in bytes.
   */
  protected abstract int pkcs11GetMacLength();

  /**
   * Initialize this MAC object with the given keyObject and parameter set.
   * 
   * @param key
   *        The key for this MAC. Must be an instance of the key implementation returned from the <b>KeyFactory</b> if the key was generated on this
   *        token. Otherwise it is taken as software key and delegated.
   * @param params
   *        The parameter set for this MAC.
   * @exception InvalidKeyException
   *            When the <tt>keyObject</tt> is not an instance of <b>iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey</b> or does not match the
   *            key type for this MAC.
   * @exception InvalidAlgorithmParameterException
   *            When the parameters are not accepted.
   */
  protected void engineInit(java.security.Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
    // The handler may convert the key. A key of this provider goes to the token, anything else to
    // the delegate. The routing flag is set only after init succeeds, so a failed init keeps the
    // previous routing.
    java.security.Key softwareKey = IAIKPkcs11.getGlobalKeyHandler().handleMacKey(getAlgorithmName(), key);
    if (softwareKey instanceof IAIKPKCS11Key) {
      pkcs11Init(softwareKey, params);
      currentKeyIsSoftwareKey_ = false;
    } else {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
      }
      // The delegate is created once and reused by later inits with software keys.
      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      }
      softwareDelegate_.init(softwareKey, params);
      currentKeyIsSoftwareKey_ = true;
    }
  }
  
  /**
   * Get the delegate engine.
   */
  protected void initializeSoftwareDelegate() {
    // Uses the delegate provider of the token manager from an earlier token init if there is one,
    // otherwise the global delegate provider.
    DelegateProvider p = tokenManager_ != null ? tokenManager_.getProvider().getDelegateProvider() : IAIKPkcs11.getGlobalDelegateProvider();
    String algorithmName = getAlgorithmName();

    softwareDelegate_ = p.getMac(algorithmName);
    // A missing delegate is reported as an unchecked provider exception, not InvalidKeyException.
    if (softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception("Could not get delegate MAC engine for " + algorithmName);
    }
  }

  /**
   * Initialize the MAC.
   * 
   * @param key
   *        The PKCS#11 key object of class <b>iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey</b>. All other objects will result in an exception.
   * @param params
   *        The parameters for this MAC
   * @exception InvalidKeyException
   *            If the key is not an instance of <b>IAIKPKCS11SecretKey</b> or if the key object in <b>IAIKPKCS11SecretKey</b> does not
   *            match the type of this MAC.
   * @exception InvalidAlgorithmParameterException
   *            If the parameters are not accepted.
   */
  protected void pkcs11Init(java.security.Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
    // Only this provider's secret key wrapper is accepted. Its inner object must also be a PKCS#11
    // SecretKey.
    if (!(key instanceof IAIKPKCS11SecretKey)) {
      throw new InvalidKeyException("key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey!");
    }
    key_ = (IAIKPKCS11SecretKey) key;
    keyObject_ = (SecretKey) key_.getKeyObject();
    checkKeyObject(keyObject_);

    // A pending operation (a reset after doFinal starts one) is ended first, as pkcs11Reset does.
    if (session_ != null) {
      finalizePkcs11Operation();
    }
    // Opens the session and starts the sign operation right away, so token-side key problems
    // surface at init time.
    initialize();
  }

  /**
   * Reset the MAC for this engine. Data processed so far is discarded and a new MAC operation is started with the current key.
   */
  protected void engineReset() {
    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }
      softwareDelegate_.reset();
    } else {
      pkcs11Reset();
    }
  }

  /**
   * The PKCS#11 layer reset.
   */
  protected void pkcs11Reset() {
    // Any held session is released before restarting, so a reset mid-operation does not keep two
    // sessions.
    if (session_ != null) {
      finalizePkcs11Operation();
    }
    try {
      initializePkcs11Operation();
    } catch (TokenException ex) {
      // Releases the session opened by the failed start before rethrowing.
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception("Error initializing the PKCS#11 MAC: " + ex.toString());
    }

    initialized_ = true;
    updateUsed_ = false;
    buffer_ = null;
  }

  /**
   * Update the MAC with an input byte.
   * 
   * @param input
   *        The byte to sign
   */
  protected void engineUpdate(byte input) throws IllegalStateException {
    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }
      softwareDelegate_.update(input);
    } else {
      pkcs11Update(input);
    }
  }
  
  /**
   * PKCS#11 layer update (one byte).
   * 
   * @param input The byte.
   * @throws IllegalStateException if not initialized.
   */
  protected void pkcs11Update(byte input) throws IllegalStateException {
    if (!initialized_) {
      throw new IllegalStateException("MAC not initialized!");
    }

    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (TokenException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: " + ex.toString());
      }
    }

    // The first byte is only buffered. A later update flushes the buffer with signUpdate and
    // switches to multi-part mode until doFinal. Example: update(a) buffers a; update(b) sends a,
    // then b.
    byte[] temp = new byte[] { input };
    if (updateUsed_ || (buffer_ != null)) {
      try {
        if (buffer_ != null) {
          session_.signUpdate(buffer_, 0, buffer_.length);
          buffer_ = null;
        }
        session_.signUpdate(temp, 0, temp.length);
        updateUsed_ = true;
      } catch (TokenException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Error updating digest: " + ex);
      }
    } else {
      buffer_ = temp;
    }
  }

  /**
   * Update this MAC computation with the input bytes.
   * 
   * @param inBuffer
   *        The input buffer.
   * @param inOffset
   *        The offset.
   * @param inLen
   *        The number of bytes to sign.
   * @exception IllegalStateException
   *            When the MAC has not been initialized.
   */
  protected void engineUpdate(byte inBuffer[], int inOffset, int inLen) throws IllegalStateException {
    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }
      softwareDelegate_.update(inBuffer, inOffset, inLen);
    } else {
      pkcs11Update(inBuffer, inOffset, inLen);
    }
  }
  
  /**
   * PKCS#11 engineUpdate layer.
   * 
   * @param inBuffer
   *        The input buffer.
   * @param inOffset
   *        The offset.
   * @param inLen
   *        The number of bytes to sign.
   * @exception IllegalStateException
   *            When the MAC has not been initialized.
   */
  protected void pkcs11Update(byte inBuffer[], int inOffset, int inLen) throws IllegalStateException {
    if (!initialized_) {
      throw new IllegalStateException("MAC not initialized!");
    }

    // Example: offset 4 and length 8 on a 10-byte array gives 12 > 10, which is rejected.
    if (inBuffer == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    } else if ((inOffset + inLen) > inBuffer.length) {
      throw new IllegalArgumentException("Arguments must satisfy ((offset + length) <= data.length).");
    }

    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (TokenException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: " + ex.toString());
      }
    }

    byte[] temp;
    // A sub-range is copied out, and a whole-array call is cloned, so buffer_ never shares the
    // caller's array and the caller may change it right away.
    if ((inOffset != 0) || (inLen != inBuffer.length)) {
      temp = new byte[inLen];
      System.arraycopy(inBuffer, inOffset, temp, 0, inLen);
    } else {
      temp = (byte[]) inBuffer.clone();
    }

    // Same buffering rule as the single-byte update: the first chunk waits, and a second chunk
    // flushes it and switches to multi-part mode.
    if (updateUsed_ || (buffer_ != null)) {
      try {
        if (buffer_ != null) {
          session_.signUpdate(buffer_, 0, buffer_.length);
          buffer_ = null;
        }
        session_.signUpdate(temp, 0, temp.length);
        updateUsed_ = true;
      } catch (TokenException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Error updating MAC: " + ex);
      }
    } else {
      buffer_ = temp;
    }
  }

  /**
   * Initialize the session.
   */
  protected void initializeSession() {
    // The manager always comes from the current key, so a re-init with a key from another token
    // switches managers. An existing session is reused but authorized again each time.
    tokenManager_ = key_.getTokenManager();

    try {
      if (session_ == null) {
        session_ = tokenManager_.getSession(false);
      }
      tokenManager_.makeAuthorizedSession(session_, null);
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Initialize the PKCS#11 sign operation.
   * 
   * @exception TokenException
   *            If anything during initialization goes wrong.
   */
  protected void initializePkcs11Operation() throws TokenException {
    initializeSession();
    // getMechanism is called at every start, so subclasses with parameters use the spec from their
    // most recent init.
    iaik.pkcs.pkcs11.Jdk17Session.signInit(session_, getMechanism(), key_.getKeyObject());

    // Each new operation starts with an empty buffer and in single-part mode.
    pkcs11OperationInitialized_ = true;
    updateUsed_ = false;
    buffer_ = null;
  }

  /**
   * Finalize the PKCS#11 sign operation.
   */
  protected void finalizePkcs11Operation() {
    // The session of an active operation is closed; one whose operation never started or already
    // ended is disposed. The field is nulled in both cases so finalize does not release it again.
    if (pkcs11OperationInitialized_) {
      pkcs11OperationInitialized_ = false;
      tokenManager_.closeSession(session_);
      session_ = null;
    } else {
      pkcs11OperationInitialized_ = false;
      tokenManager_.disposeSession(session_);
      session_ = null;
    }
  }

  /**
   * Initialize the MAC.
   * 
   * @exception InvalidAlgorithmParameterException
   *            If the parameter set is not within the expected parameter set of this MAC.
   * @exception InvalidKeyException
   *            If the key object is not of the expected key object of this MAC.
   */
  protected void initialize() throws InvalidAlgorithmParameterException, InvalidKeyException {
    try {
      initializePkcs11Operation();
    } catch (TokenException ex) {
      // Token failures at init are reported as InvalidKeyException, as the JCA init contract
      // expects.
      throw new InvalidKeyException(ex.toString());
    }

    initialized_ = true;
    updateUsed_ = false;
    buffer_ = null;
  }

  

  /**
   * The finalizer that releases the session if it has not been released before by <tt>engineDoFinal</tt> or
   * <tt>engineReset</tt>.
   * 
   * @exception Throwable if something went wrong with the finalization.
   */
  protected void finalize() throws Throwable {
    // Releases a session still held when the object is collected, for example after updates with
    // no doFinal.
    if (session_ != null) {
      finalizePkcs11Operation();
    }

    super.finalize();
  }
}
