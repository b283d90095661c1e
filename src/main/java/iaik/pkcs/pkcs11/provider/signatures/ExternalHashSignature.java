/*
 * Signatures where the message is hashed in Java and only the digest reaches the PKCS#11 token.
 * After pkcs11InitSign or pkcs11InitVerify, every update feeds a MessageDigest obtained from a
 * delegate provider. pkcs11Sign or pkcs11Verify then finishes that digest, lets a subclass reshape
 * it in prepareHash, and hands it to session_.sign or session_.verify. Subclasses choose the
 * digest name and the token mechanism. The digest engine lives in messageDigest_ and is reused
 * across operations.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

public abstract class ExternalHashSignature extends PKCS11Signature {

    private static final boolean DEBUG = false;


    protected ExternalHashSignature() {
        ;
    }


    /**
     * Uses the token manager's provider when a token manager is set, otherwise the global delegate
     * provider, and throws IAIKPkcs11Exception if that provider has no engine for
     * getMessageDigestName().
     */
    protected MessageDigest getMessageDigest()
            throws IAIKPkcs11Exception {

        DelegateProvider delegateProvider;
        if (tokenManager_ != null) {
            delegateProvider = tokenManager_.getProvider().getDelegateProvider();
        } else {
            delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
        }

        String messageDigestAlgorithm = getMessageDigestName();
        MessageDigest messageDigest = delegateProvider.getMessageDigest(messageDigestAlgorithm);
        if (messageDigest == null) {
            throw new IAIKPkcs11Exception("Could not get delegate message digest engine for " + messageDigestAlgorithm);
        }
        return messageDigest;
    }


    protected abstract String getMessageDigestName();


    protected abstract Mechanism getMechanism();


    /**
     * Hook that turns the raw digest into the bytes the token mechanism expects; by default the
     * digest passes through unchanged, and subclasses may wrap or pad it.
     */
    protected byte[] prepareHash(byte[] digestedData)
            throws IAIKPkcs11Exception {
        return digestedData;
    }


    /**
     * Null until the first init; later inits reuse it, and digest() in sign or verify resets it
     * for the next operation.
     */
    protected MessageDigest messageDigest_;


    protected void pkcs11InitVerify(PublicKey publicKey)
            throws InvalidKeyException {
        super.pkcs11InitVerify(publicKey);
        // The first init fetches the engine; any later init resets it, dropping data left over
        // from an unfinished operation.
        if (messageDigest_ == null) {
            messageDigest_ = getMessageDigest();
        } else {
            messageDigest_.reset();
        }
    }


    protected void pkcs11InitSign(PrivateKey privateKey)
    throws InvalidKeyException {
        super.pkcs11InitSign(privateKey);
        if (messageDigest_ == null) {
            messageDigest_ = getMessageDigest();
        } else {
            messageDigest_.reset();
        }
    }


    protected void pkcs11Update(byte input)
            throws SignatureException {
        // Rejects input before initialization; until an init has run, messageDigest_ is still
        // null.
        if (!initialized_) {
            throw new SignatureException("Signature object not initialzed");
        }
        messageDigest_.update(input);
    }


    protected void pkcs11Update(byte[] buffer, int offset, int length)
            throws SignatureException {
        if (!initialized_) {
            throw new SignatureException("Signature object not initialzed");
        }
        messageDigest_.update(buffer, offset, length);
    }


    protected byte[] pkcs11Sign()
            throws SignatureException {
        // State 1 means sign mode, so an object initialized for verification is refused here.
        if (operationState_ != 1) {
            throw new SignatureException("Signature object not in sign state");
        }
        if (!initialized_) {
            throw new SignatureException("Signature object not initialzed");
        }

        // After a successful signature the flag is cleared, so the next sign re-runs the token
        // initialization; a failure at that point is rethrown as IAIKPkcs11Exception.
        if (!pkcs11OperationInitialized_) {
            try {
                initializePkcs11Operation();
            } catch (InvalidKeyException ex) {
                throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: " + ex.toString());
            }
        }

        // digest() completes the hash and resets the engine, so the next operation starts from
        // empty input.
        byte[] digestedData = prepareHash(messageDigest_.digest());
        try {
            byte[] signature = session_.sign(digestedData);
            // Cleared only after the token succeeds; finalizePkcs11Operation runs on success and
            // on failure alike.
            pkcs11OperationInitialized_ = false;
            return signature;
        } catch (TokenException ex) {
            throw new SignatureException(ex.toString());
        } finally {
            finalizePkcs11Operation();
        }
    }


    protected boolean pkcs11Verify(byte[] signature)
            throws SignatureException {
        // State 2 means verify mode; an object initialized for signing is refused.
        if (operationState_ != 2) {
            throw new SignatureException("Signature object not in verify state");
        }
        if (!initialized_) {
            throw new SignatureException("Signature object not initialzed");
        }

        if (!pkcs11OperationInitialized_) {
            try {
                initializePkcs11Operation();
            } catch (InvalidKeyException ex) {
                throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: " + ex.toString());
            }
        }

        byte[] digestedData = prepareHash(messageDigest_.digest());
        boolean result;
        try {
            // The token reports a mismatch by throwing, not by returning, so reaching the next
            // line means the signature is valid.
            session_.verify(digestedData, signature);
            pkcs11OperationInitialized_ = false;
            result = true;
        } catch (PKCS11Exception ex) {
            // 0xC0 is CKR_SIGNATURE_INVALID
            if (ex.getErrorCode() == 192L) {
                pkcs11OperationInitialized_ = false;
                result = false;
            } else {
                result = false;
            }
        } catch (TokenException ex) {
            // Any other token failure is reported as a failed verification rather than as an
            // exception.
            result = false;
        } finally {
            finalizePkcs11Operation();
        }
        return result;
    }


}
