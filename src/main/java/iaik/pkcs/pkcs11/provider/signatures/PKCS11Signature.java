/*
 * Implements a JCA signature engine that sends each operation either to a PKCS#11 token or to a
 * software Signature from a delegate provider, chosen at init time by whether the key, after the
 * global key handler has processed it, is an IAIKPKCS11Key. The PKCS#11 path keeps the key, its
 * token manager, a session and operationState_, then starts signInit or verifyInit on an
 * authorized session. Updates feed signUpdate or verifyUpdate, and sign or verify finish the
 * operation and give up the session through finalizePkcs11Operation. The next update, sign or
 * verify then reopens a session and restarts the operation with the same key, because
 * pkcs11OperationInitialized_ is false again. Subclasses supply only the algorithm name and the
 * mechanism.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This is the base class for all provider supplied signature implementations by
 * this provider.
 * 
 * @see java.security.Signature
 */
public abstract class PKCS11Signature extends SignatureSpi implements
                PKCS11EngineClass {

    private final static boolean     DEBUG = false;

    /*****************************************************************************
     * Class Constants.
     ****************************************************************************/

    protected static final int       SIGN                    = 1;

    /**
     * SIGN and VERIFY are the values of operationState_. An instance that was never initialized
     * keeps the default 0, which matches neither, so pkcs11Update reports an undefined state and
     * pkcs11Sign and pkcs11Verify report the wrong state.
     */
    protected static final int       VERIFY                  = 2;

    /*****************************************************************************
     * Instance fields.
     ****************************************************************************/

    /**
     * Has the signature engine been initialized.
     */
    protected boolean                initialized_;

    /**
     * State of signature operation: sign, verify or undefined.
     */
    protected int                    operationState_;

    /**
     * The current PKCS#11 token manager, either taken from the signing or the
     * verifying key.
     */
    protected TokenManager           tokenManager_;

    /**
     * The PKCS#11 private key.
     */
    protected IAIKPKCS11PrivateKey   privateKey_;

    /**
     * The PKCS#11 public key.
     */
    protected IAIKPKCS11PublicKey    publicKey_;

    /**
     * The PKCS#11 session handle.
     */
    protected Session                session_;

    /**
     * During a PKCS#11 operation this flag will be set to true until either the
     * operation is finalized or the session is closed.
     */
    protected boolean                pkcs11OperationInitialized_;

    /**
     * True if the current key is not a key of this provider and all operations
     * are delegated to the software signature engine.
     */
    protected boolean                currentKeyIsSoftwareKey_;

    /**
     * Software signature engine for delegation.
     */
    protected Signature              softwareDelegate_;

    /**
     * Used mechanisms for supported checks. Initialized once by
     * getUsedMechanisms() when needed.
     */
    protected Mechanism[]            usedMechanisms_;

    /**
     * Used mechanism features for supported checks. Initialized once by
     * getUsedMechanismFeatures() when needed.
     */
    protected MechanismInfo[][]      usedMechanismInfos_;

    /*****************************************************************************
     * Constructor.
     ****************************************************************************/

    /**
     * Creates a new <i>PKCS11Signature</i> instance.
     */
    protected PKCS11Signature() {
    }

    /*****************************************************************************
     * PKCS11EngineClass methods.
     ****************************************************************************/

    protected Mechanism[] getUsedMechanisms() {
        // Built lazily from a clone with its parameters cleared, so the support check looks only
        // at the mechanism type. Cloning also leaves untouched the object that getMechanism
        // returns, which in RsaPssSignature is a cached instance carrying the PSS parameters.
        if (usedMechanisms_ == null) {
            Mechanism mech = (Mechanism) getMechanism().clone();
            mech.setParameters(null);
            usedMechanisms_ = new Mechanism[] { mech };
        }
        return usedMechanisms_;
    }

    protected MechanismInfo[][] getUsedMechanismFeatures() {
        // Built once: one row per entry of getUsedMechanisms, here a single row holding one
        // sign-only feature set and one verify-only feature set.
        if (usedMechanismInfos_ == null) {
            MechanismInfo miSign = new MechanismInfo();
            miSign.setSign(true);
            MechanismInfo miVerify = new MechanismInfo();
            miVerify.setVerify(true);
            usedMechanismInfos_ = new MechanismInfo[][] { new MechanismInfo[] {
                            miSign, miVerify } };
        }
        return usedMechanismInfos_;
    }

    public boolean isSupportedBy(TokenManager tokenManager) {
        boolean result = false;
        try {
            // A TokenException from the check is swallowed, so a token that cannot be queried
            // counts as not supporting this engine.
            result = tokenManager.isMechanismFeatureSupported(
                            getUsedMechanisms(), getUsedMechanismFeatures());
        } catch (TokenException ex) {
            // do nothing
        }
        return result;
    }

    /*****************************************************************************
     * java.security.SignatureSpi methods.
     ****************************************************************************/

    /**
     * Initialize the software delegation engine.
     */
    protected void initializeSoftwareDelegate() {
        // tokenManager_ is set only by pkcs11InitSign and pkcs11InitVerify. An instance that has
        // only seen software keys therefore takes the global delegate provider, while one that has
        // used a token key takes the delegate of that key's provider.
        DelegateProvider delegateProvider = null;
        if (tokenManager_ != null) {
            delegateProvider = tokenManager_.getProvider()
                            .getDelegateProvider();
        } else {
            delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
        }
        String algorithmName = getAlgorithmName();
        softwareDelegate_ = delegateProvider.getSignature(algorithmName);
        // Fails at once when the delegate provider has no engine under getAlgorithmName(), instead
        // of failing later with a null engine on update.
        if (softwareDelegate_ == null) {
            throw new IAIKPkcs11Exception(
                            "Could not get delegate signature engine for "
                                            + algorithmName);
        }
    }

    /*****************************************************************************
     * Verifying methods.
     ****************************************************************************/

    /**
     * @see java.security.SignatureSpi#engineInitVerify(java.security.PublicKey)
     */
    protected void engineInitVerify(PublicKey publicKey)
                    throws InvalidKeyException {
        // The key handler may replace the caller's key, and the returned key alone decides whether
        // the token or the software path is used.
        publicKey = IAIKPkcs11.getGlobalKeyHandler().handleVerificationKey(getAlgorithmName(),
                        publicKey);

        if (publicKey instanceof IAIKPKCS11Key) {
            pkcs11InitVerify(publicKey);
            // Set only after pkcs11InitVerify returns. If it throws, the flag keeps its value from
            // the previous init.
            currentKeyIsSoftwareKey_ = false;
        } else {
        	
        	// The delegation setting is read again on every later update, sign, verify and
        	// parameter call. Turning it off after a software init makes those calls throw
        	// IAIKPkcs11Exception.
        	if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
                throw new InvalidKeyException(
                                "The current key is not a key of this provider, but software delegation is disabled.");
            }
        	// The delegate is created once and reused by later software inits, in either sign or
        	// verify mode.
        	if(softwareDelegate_ == null)
        	        initializeSoftwareDelegate();
            softwareDelegate_.initVerify(publicKey);
            currentKeyIsSoftwareKey_ = true;
        }
    }

    protected void pkcs11InitVerify(PublicKey publicKey)
                    throws InvalidKeyException {
        // A key that is an IAIKPKCS11Key but not a public key is rejected here.
        if (!(publicKey instanceof IAIKPKCS11PublicKey)) {
            throw new InvalidKeyException(
                            "Public key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey!");
        }
        // The previous session is released before the key is replaced, so it goes back to the old
        // tokenManager_ that is overwritten two lines later.
        if (session_ != null) {
            finalizePkcs11Operation();
        }
        publicKey_ = (IAIKPKCS11PublicKey) publicKey;
        tokenManager_ = publicKey_.getTokenManager();

        // Must be set before initializePkcs11Operation, which reads it to choose verifyInit over
        // signInit.
        operationState_ = VERIFY;
        initializePkcs11Operation();
        // Reached only when the token accepted verifyInit. A failed init leaves initialized_ as it
        // was.
        initialized_ = true;
    }

    /*****************************************************************************
     * Signing methods.
     ****************************************************************************/

    /**
     * @see java.security.SignatureSpi#engineInitSign(java.security.PrivateKey)
     */
    protected void engineInitSign(PrivateKey privateKey)
                    throws InvalidKeyException {
        privateKey = IAIKPkcs11.getGlobalKeyHandler().handleSignatureKey(getAlgorithmName(),
                        privateKey);

        if (privateKey instanceof IAIKPKCS11Key) {
            pkcs11InitSign(privateKey);
            currentKeyIsSoftwareKey_ = false;
        }else {
        
        	if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
                throw new InvalidKeyException(
                                "The current key is not a key of this provider, but software delegation is disabled.");
            }
        	if(softwareDelegate_ == null)
        	        initializeSoftwareDelegate();
            softwareDelegate_.initSign(privateKey);
            currentKeyIsSoftwareKey_ = true;
        }
    }

    /**
     * Makes sure a session exists and is authorized. If the session is null, a
     * new one is requested from the token manager; then the token manager is
     * asked to make the session authorized.
     */
    protected void initializeSession() {
        try {
            if (session_ == null) {
                // An existing session is kept. After finalizePkcs11Operation it is null, so each
                // restarted operation obtains a fresh session.
                session_ = tokenManager_.getSession(false);
            }
            tokenManager_.makeAuthorizedSession(session_, null);
        } catch (TokenException ex) {
            // TokenException is rethrown as IAIKPkcs11Exception carrying only the text of the
            // original exception.
            throw new IAIKPkcs11Exception(ex.toString());
        }
    }

    /**
     * Initializes a PKCS#11 signature operation. Initializes the PKCS#11
     * session and the PKCS#11 operation.
     */
    protected void initializePkcs11Operation() throws InvalidKeyException {
        initializeSession();
        try {
            if (operationState_ == SIGN) {
                // getMechanism is called on every start, so PSS parameters set through
                // setParameter after init take effect when the next operation restarts.
                iaik.pkcs.pkcs11.Jdk17Session.signInit(session_, getMechanism(), privateKey_.getKeyObject());
            } else {
                iaik.pkcs.pkcs11.Jdk17Session.verifyInit(session_, getMechanism(), publicKey_.getKeyObject());
            }
            pkcs11OperationInitialized_ = true;
        } catch (TokenException ex) {
            // Token failures at operation start surface as InvalidKeyException.
            throw new InvalidKeyException(ex.toString());
        }
    }

    /**
     * Finalizes the current PKCS#11 signature operation.
     */
    protected void finalizePkcs11Operation() {
        // When the flag is set, an operation is still open on the token and the session is closed.
        // Otherwise the session is disposed. Both branches clear the flag as needed and null
        // session_, which is what makes the next call reinitialize.
        if (pkcs11OperationInitialized_) {
            pkcs11OperationInitialized_ = false;
            tokenManager_.closeSession(session_);
            session_ = null;
        } else {
            tokenManager_.disposeSession(session_);
            session_ = null;
        }
    }

    protected void pkcs11InitSign(PrivateKey privateKey)
                    throws InvalidKeyException {
        if (!(privateKey instanceof IAIKPKCS11PrivateKey)) {
            throw new InvalidKeyException(
                            "Private key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey!");
        }
        if (session_ != null) {
            finalizePkcs11Operation();
        }
        privateKey_ = (IAIKPKCS11PrivateKey) privateKey;
        tokenManager_ = privateKey_.getTokenManager();

        operationState_ = SIGN;
        initializePkcs11Operation();
        initialized_ = true;
    }

    /*****************************************************************************
     * Updating methods.
     ****************************************************************************/

    /**
     * @see java.security.SignatureSpi#engineUpdate(byte)
     */
    protected void engineUpdate(byte value) throws SignatureException {
        if (currentKeyIsSoftwareKey_) {
        	if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
                throw new IAIKPkcs11Exception(
                                "The current key is not a key of this provider, but software delegation is disabled.");
            }
            softwareDelegate_.update(value);
        } else {
            pkcs11Update(value);
        }
    }

    protected void pkcs11Update(byte value) throws SignatureException {
        if (!initialized_) {
            throw new SignatureException("Signature object not initialzed");
        }
        // A single byte is wrapped as a one-element array and goes through the same checks and
        // copy as array input.
        pkcs11Update(new byte[] { value }, 0, 1);
    }

    /**
     * @see java.security.SignatureSpi#engineUpdate(byte[], int, int)
     */
    protected void engineUpdate(byte[] data, int off, int len)
                    throws SignatureException {
        if (currentKeyIsSoftwareKey_) {
        	if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
                throw new IAIKPkcs11Exception(
                                "The current key is not a key of this provider, but software delegation is disabled.");
            }
            softwareDelegate_.update(data, off, len);
        } else {
            pkcs11Update(data, off, len);
        }
    }

    protected void pkcs11Update(byte[] data, int off, int len)
                    throws SignatureException {
        if (!initialized_) {
            throw new SignatureException("Signature object not initialzed");
        }
        // Only the upper bound is checked here. A negative off or len makes System.arraycopy below
        // throw IndexOutOfBoundsException.
        if ((off + len) > data.length) {
            throw new IllegalArgumentException(
                            "Arguments must satisfy ((offset + length) <= data.length).");
        }

        // After a completed sign or verify the flag is false, so the first update of the next
        // message restarts the operation. Example: sign(), then update(data) opens a new session
        // and calls signInit with the stored privateKey_ before data is sent.
        if (!pkcs11OperationInitialized_) {
            try {
                initializePkcs11Operation();
            } catch (InvalidKeyException ex) {
                // Releases the session that initializeSession may have obtained before the restart
                // failed.
                finalizePkcs11Operation();
                throw new IAIKPkcs11Exception(
                                "Could not reinitialize PKCS#11 signature for next operation: "
                                                + ex.toString());
            }
        }

        // Copies exactly the requested slice so the token call starts at index 0. With off=4 and
        // len=3 on a 10-byte array, data2 holds bytes 4 to 6.
        byte[] data2 = new byte[len];
        System.arraycopy(data, off, data2, 0, len);
        try {
            if (operationState_ == SIGN) {
                session_.signUpdate(data2, 0, data2.length);
            } else {
                if (operationState_ == VERIFY) {
                    session_.verifyUpdate(data2, 0, data2.length);
                } else {
                    throw new SignatureException(
                                    "Signature object in undefined state");
                }
            }
        } catch (TokenException ex) {
            // The flag is still set, so the session is closed and session_ is nulled. A later
            // update starts a fresh operation rather than resuming this one.
            finalizePkcs11Operation();
            throw new SignatureException(ex.toString());
        }
    }

    /*****************************************************************************
     * Signing methods.
     ****************************************************************************/

    /**
     * @see java.security.SignatureSpi#engineSign()
     */
    protected byte[] engineSign() throws SignatureException {
        if (currentKeyIsSoftwareKey_) {
        	if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
                throw new IAIKPkcs11Exception(
                                "The current key is not a key of this provider, but software delegation is disabled.");
            }
            return softwareDelegate_.sign();
        } else {
            return pkcs11Sign();
        }
    }

    protected byte[] pkcs11Sign() throws SignatureException {
        // The state check comes first, so a verify-initialized engine gets "not in sign state"
        // even before the initialized check.
        if (operationState_ != SIGN) {
            throw new SignatureException("Signature object not in sign state");
        }
        if (!initialized_) {
            throw new SignatureException("Signature object not initialzed");
        }

        // This restart runs when sign() follows an earlier sign with no update in between.
        // signFinal then signs an empty message.
        if (!pkcs11OperationInitialized_) {
            try {
                initializePkcs11Operation();
            } catch (InvalidKeyException ex) {
                finalizePkcs11Operation();
                throw new IAIKPkcs11Exception(
                                "Could not reinitialize PKCS#11 signature for next operation: "
                                                + ex.toString());
            }
        }

        try {
            byte[] result = session_.signFinal(0);
            // Cleared before the finally block runs, so a successful sign disposes the session.
            // When signFinal throws, the flag stays set and the session is closed.
            pkcs11OperationInitialized_ = false;
            return result;
        } catch (TokenException ex) {
            throw new SignatureException(ex.toString());
        } finally {
            finalizePkcs11Operation();
        }
    }

    /*****************************************************************************
     * Verifying methods.
     ****************************************************************************/

    /**
     * @see java.security.SignatureSpi#engineVerify(byte[])
     */
    protected boolean engineVerify(byte[] signature)
                    throws SignatureException {
        if (currentKeyIsSoftwareKey_) {
        	if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
                throw new IAIKPkcs11Exception(
                                "The current key is not a key of this provider, but software delegation is disabled.");
            }
            return softwareDelegate_.verify(signature);
        } else {
            return pkcs11Verify(signature);
        }
    }

    protected boolean pkcs11Verify(byte[] signature)
                    throws SignatureException {
        if (operationState_ != VERIFY) {
            throw new SignatureException(
                            "Signature object not in verify state");
        }
        if (!initialized_) {
            throw new SignatureException("Signature object not initialzed");
        }
        // As in pkcs11Sign, verify with no preceding update after a finished operation restarts
        // verifyInit and checks the signature over empty input.
        if (!pkcs11OperationInitialized_) {
            try {
                initializePkcs11Operation();
            } catch (InvalidKeyException ex) {
                finalizePkcs11Operation();
                throw new IAIKPkcs11Exception(
                                "Could not reinitialize PKCS#11 signature for next operation: "
                                                + ex.toString());
            }
        }

        try {
            session_.verifyFinal(signature);
            pkcs11OperationInitialized_ = false;
            return true;
        } catch (PKCS11Exception ex) {
            // Only CKR_SIGNATURE_INVALID counts as a rejected signature with the operation
            // finished. Other PKCS11Exception codes leave the flag set and reach the final return
            // false, so their session is closed rather than disposed.
            if (ex.getErrorCode() == PKCS11Constants.CKR_SIGNATURE_INVALID) {
                pkcs11OperationInitialized_ = false;
                return false;
            }
        } catch (TokenException ex) {
            // Any other TokenException also yields false instead of a SignatureException, with the
            // flag left set for finalizePkcs11Operation.
            return false;
        } finally {
            finalizePkcs11Operation();
        }

        return false;
    }

    /*****************************************************************************
     * Parameter methods.
     ****************************************************************************/

    /**
     * @see java.security.SignatureSpi#engineSetParameter(java.security.spec.AlgorithmParameterSpec)
     */
    protected void engineSetParameter(AlgorithmParameterSpec params)
                    throws InvalidAlgorithmParameterException {
        // currentKeyIsSoftwareKey_ is false until a software key has been initialized. Parameters
        // set before any init therefore go to pkcs11SetParameter, which is how RsaPssSignature
        // receives its spec.
        if (currentKeyIsSoftwareKey_) {
            if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
                throw new IAIKPkcs11Exception(
                                "The current key is not a key of this provider, but software delegation is disabled.");
            }
            softwareDelegate_.setParameter(params);
        } else {
            pkcs11SetParameter(params);
        }
    }

    protected void pkcs11SetParameter(AlgorithmParameterSpec params)
                    throws InvalidAlgorithmParameterException {
        // Default for mechanisms without parameters. Subclasses that accept a spec override this.
        throw new UnsupportedOperationException(
                        "This method not supported by this class!");
    }

    /**
     * @see java.security.SignatureSpi#engineSetParameter(java.lang.String,
     *      java.lang.Object)
     */
    protected void engineSetParameter(String param, Object value)
                    throws InvalidParameterException {
        if (currentKeyIsSoftwareKey_) {
        	if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
                throw new IAIKPkcs11Exception(
                                "The current key is not a key of this provider, but software delegation is disabled.");
            }
            softwareDelegate_.setParameter(param, value);
        } else {
            pkcs11SetParameter(param, value);
        }
    }

    protected void pkcs11SetParameter(String param, Object value)
                    throws InvalidParameterException {
        throw new UnsupportedOperationException("Method not supported!");
    }

    /**
     * @see java.security.SignatureSpi#engineGetParameter(java.lang.String)
     */
    protected Object engineGetParameter(String param)
                    throws InvalidParameterException {
        Object result = null;

        // Routed like the setters: before any software init, or with a token key, the request
        // reaches pkcs11GetParameter, which throws by default.
        if (currentKeyIsSoftwareKey_) {
        	if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
                throw new IAIKPkcs11Exception(
                                "The current key is not a key of this provider, but software delegation is disabled.");
            }
            result = softwareDelegate_.getParameter(param);
        } else {
            result = pkcs11GetParameter(param);
        }

        return result;
    }

    protected Object pkcs11GetParameter(String param)
                    throws InvalidParameterException {
        throw new UnsupportedOperationException("Method not supported!");
    }

    /*****************************************************************************
     * Object methods.
     ****************************************************************************/

    protected void finalize() throws Throwable {
        // Releases a session still held when the engine is garbage collected, for example one left
        // open by an update that was never followed by sign or verify.
        if (session_ != null) {
            finalizePkcs11Operation();
        }
        super.finalize();
    }

    /*****************************************************************************
     * Abstract methods.
     ****************************************************************************/

    /**
     * Returns the name of the signature algorithm, used to get the software
     * delegate engine and to handle keys.
     * 
     * @return The algorithm name.
     */
    abstract protected String getAlgorithmName();

    /**
     * Returns the mechanism for this signature instance.
     * 
     * @return The PKCS#11 mechanism.
     */
    abstract protected Mechanism getMechanism();

}
