/*
 * Collects all data passed to update in an in-memory buffer and hands the whole message to the
 * token in one sign or verify call. The init methods run the superclass init and then clear the
 * buffer. Sign and verify check the operation state (1 for sign, 2 for verify) and the initialized
 * flag, and restart the PKCS#11 operation if an earlier call used it up. After the token call,
 * they finalize the operation and clear the buffer whether or not the call failed. Subclasses
 * supply only the mechanism.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * This class provides a buffering Signature implementation for PKCS#11.
 * 
 */
public abstract class PKCS11BufferingSignature extends PKCS11Signature {

  /**
   * Debug on off switch.
   */
  private static final boolean DEBUG = false;

  /**
   * The buffer for the data to be signed/verified.
   */
  protected ByteArrayOutputStream buffer_;

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#pkcs11InitVerify(java.security.PublicKey)
   */
  protected void pkcs11InitVerify(PublicKey publicKey) throws InvalidKeyException {
    super.pkcs11InitVerify(publicKey);
    // The buffer is cleared after the superclass init, so data written before re-initialization is
    // not verified with the new key.
    buffer_.reset();
  }

  /**
   * Constructor.
   */
  protected PKCS11BufferingSignature() {
    // The stream grows as needed from 64 bytes, so the whole message stays in memory until sign or
    // verify.
    buffer_ = new ByteArrayOutputStream(64);
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#pkcs11InitSign(java.security.PrivateKey)
   */
  protected void pkcs11InitSign(PrivateKey privateKey) throws InvalidKeyException {
    super.pkcs11InitSign(privateKey);
    buffer_.reset();
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#pkcs11Update(byte[], int, int)
   */
  protected void pkcs11Update(byte[] b, int off, int len) throws SignatureException {
    // Updates before any init are rejected, not buffered.
    if (!initialized_) {
      throw new SignatureException("Signature object not initialzed");
    }

    buffer_.write(b, off, len);
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#pkcs11Sign()
   */
  protected byte[] pkcs11Sign() throws SignatureException {
    // 1 is the sign state
    if (operationState_ != 1) {
      throw new SignatureException("Signature object not in sign state");
    }

    if (!initialized_) {
      throw new SignatureException("Signature object not initialzed");
    }

    // The flag is cleared after each successful token call, so a second sign on the same object
    // restarts the token operation here.
    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (InvalidKeyException ex) {
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 signature for next operation: " + ex.toString());
      }
    }

    byte[] sigvalue = null;

    try {
      sigvalue = session_.sign(buffer_.toByteArray());
      // The flag is cleared only when the token call succeeds.
      pkcs11OperationInitialized_ = false;
    } catch (TokenException ex) {
      throw new SignatureException(ex.toString());
    } finally {
      // Runs on success and failure alike, so the next operation starts from an empty buffer.
      finalizePkcs11Operation();
      buffer_.reset();
    }

    return sigvalue;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#pkcs11Verify(byte[])
   */
  protected boolean pkcs11Verify(byte[] signature) throws SignatureException {
    // 2 is the verify state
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
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 signature for next operation: " + ex.toString());
      }
    }

    boolean ret = false;
    try {
      byte[] data;
      data = buffer_.toByteArray();
      // A signature that does not match shows up as an exception, not as a return value.
      session_.verify(data, signature);
      ret = true;
      pkcs11OperationInitialized_ = false;
    } catch (PKCS11Exception ex) {
      // 0xC0 is CKR_SIGNATURE_INVALID
      if (ex.getErrorCode() == 192L) {
        // Only error code 192 (0xC0) clears the operation flag. Other PKCS11Exception codes leave
        // ret false and the flag unchanged.
        ret = false;
        pkcs11OperationInitialized_ = false;
      }
    } catch (TokenException ex) {
      // any other token error counts as a failed verification
    } finally {
      finalizePkcs11Operation();
      buffer_.reset();
    }

    // Any token error also yields false, so callers cannot tell a bad signature from a token
    // failure.
    return ret;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#getMechanism()
   */
  protected abstract Mechanism getMechanism();
   
}
