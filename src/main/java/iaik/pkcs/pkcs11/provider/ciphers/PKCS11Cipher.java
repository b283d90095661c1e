/*
 * Implements a JCE cipher engine that runs encryption, decryption, key wrapping and key unwrapping
 * on a PKCS#11 token, and hands the work to a software Cipher from a delegate provider when the
 * key given to init is not a token key. Every engine* method checks currentKeyIsSoftwareKey_ and
 * then either forwards to softwareDelegate_ or calls the matching pkcs11* method. A token init
 * stores the operation mode, key and key object, takes an authorized session from the key's token
 * manager and starts the encrypt or decrypt operation. pkcs11OperationInitialized_ tracks whether
 * that token operation is live; doFinal, wrap and unwrap end it and release the session, so the
 * next call restarts it lazily. updateUsed_ decides whether doFinal uses the single-part calls or
 * the update/final pair, and subclasses supply the algorithm name, the mechanism and the mode,
 * padding and key checks.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * This is the base class for all cipher implementations. Some methods
 * have empty implementations for their PKCS11 specific parts. So if a
 * cipher does not support those methods, they do nothing or return the
 * dummy value, -1. The default implementation calls the software delegate
 * provider methods. If a subclass provides PKCS11 support for those methods,
 * they should override those empty implementations.<BR>
 */
public abstract class PKCS11Cipher extends CipherSpi implements	PKCS11EngineClass {
	/**
	 * The debug flag.
	 */
	private static final boolean DEBUG = false;

	/**
	 * Dummy data of a single zero byte.
	 */
	protected static final byte[] DUMMY_DATA = new byte[] { (byte) 0 };

	/**
	 * The current mechanism.
	 */
	protected Mechanism mechanism_;

	/**
	 * The parameters of this cipher.
	 */
	protected AlgorithmParameters parameters_;

	/**
	 * The cipher mode.
	 */
	protected String mode_;

	/**
	 * Whether the mode has been changed since the last cipher operation.
	 */
	protected boolean modeChanged_;

	/**
	 * The padding type.
	 */
	protected String padding_;

	/**
	 * Whether the padding has been changed since the last cipher operation.
	 */
	protected boolean paddingChanged_;

	/**
	 * The current operation mode.
	 *
	 * Possible values: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE.
	 */
	protected int operationMode_;

	/**
	 * The current key.
	 */
	protected IAIKPKCS11Key key_;

	/**
	 * The IAIK-PKCS#11-wrapper key object.
	 */
	protected Key keyObject_;

	/**
	 * The current session.
	 */
	protected Session session_;

	/**
	 * The current token manager.
	 */
	protected TokenManager tokenManager_;

	/**
	 * The used mechanisms.
	 */
	protected Mechanism[] usedMechanisms_;

	/**
	 * The used mechanism infos.
	 */
	protected MechanismInfo[][] usedMechanismInfos_;

	/**
	 * Whether the current key is a key of this provider or not.
	 */
	protected boolean currentKeyIsSoftwareKey_;

	/**
	 * Whether this cipher is initialized for use or not.
	 */
	protected boolean initialized_;

	/**
	 * Whether the current PKCS#11 operation has been initialized or not.
	 */
	protected boolean pkcs11OperationInitialized_;

	/**
	 * Whether an <CODE>update</CODE> has been used in the current
	 * cipher operation or not.
	 */
	protected boolean updateUsed_;

	/**
	 * The delegate software cipher used to implement features,
	 * which are not supported by the PKCS#11 token.
	 */
	protected Cipher softwareDelegate_;

	/**
	 * getDefaultMechanism is an overridable call made during superclass construction, so the
	 * subclass implementation runs before the subclass's own field initializers and must not
	 * depend on them.
	 */
	protected PKCS11Cipher() {
		this.mechanism_ = getDefaultMechanism();
	}

	/**
	 * Returns the used mechanism.
	 *
	 * @return the used mechanism.
	 */
	protected Mechanism[] getUsedMechanisms() {
		// Built once and cached; usedMechanisms_ is never reset, so a later mode or padding change
		// does not alter the mechanism used for the support check.
		if (this.usedMechanisms_ == null) {
			Mechanism mech = (Mechanism) getMechanism().clone();
			mech.setParameters(null); // parameters are not part of the support check
			this.usedMechanisms_ = new Mechanism[] { mech };
		}
		return this.usedMechanisms_;
	}

	/**
	 * Returns the used mechanism features.
	 *
	 * @return the used mechanism features.
	 */
	protected MechanismInfo[][] getUsedMechanismFeatures() {
		// One row with four entries, each requiring exactly one capability (encrypt, decrypt,
		// wrap, unwrap), paired with the single mechanism returned by getUsedMechanisms.
		if (this.usedMechanismInfos_ == null) {
			MechanismInfo mechInfoInner0 = new MechanismInfo();
			mechInfoInner0.setEncrypt(true);

			MechanismInfo mechInfoInner1 = new MechanismInfo();
			mechInfoInner1.setDecrypt(true);

			MechanismInfo mechInfoInner2 = new MechanismInfo();
			mechInfoInner2.setWrap(true);

			MechanismInfo mechInfoInner3 = new MechanismInfo();
			mechInfoInner3.setUnwrap(true);

			this.usedMechanismInfos_ = new MechanismInfo[][] { { mechInfoInner0,
					mechInfoInner1, mechInfoInner2, mechInfoInner3 } };
		}
		return this.usedMechanismInfos_;
	}

	/**
	 * Checks whether the token supports the needed mechanisms and mechanism
	 * features in order to use this provider class on that token.
	 *
	 * @param tokenManager the token that should be used.
	 * @return true, if the complete mechanism needs are satisfied.
	 */
  public boolean isSupportedBy(TokenManager tokenManager) {
    // Starts as false so a TokenException yields "not supported"; runtime exceptions from the
    // token manager are not caught and propagate.
    boolean isSupported = false;
    try {
      isSupported = tokenManager.isMechanismFeatureSupported(getUsedMechanisms(), getUsedMechanismFeatures());
    } catch (TokenException ex) {
      // return false. isSupported should already be false
      if (DEBUG)
        System.out.println("TokenException in isSupportedBy(): " + ex.getMessage());
    }
    return isSupported;
  }

	/**
	 * Used as the key handler's algorithm name and as the base of the name requested from the
	 * delegate provider.
	 */
	protected abstract String getAlgorithmName();

	/**
	 * Called only from the constructor to give mechanism_ its first value.
	 */
	protected abstract Mechanism getDefaultMechanism();

	/**
	 * Read again at each token init and after a padding change; a null result means the current
	 * mode and padding combination has no mechanism, which init and engineSetPadding both reject.
	 */
	protected abstract Mechanism getMechanism();

	/**
	 * Dispatches on the flag set by the last engineInit; the global delegation switch is checked
	 * again on each call, not only at init.
	 */
	protected int engineDoFinal(byte[] inBuff, int inOffset, int inLen,
			byte[] outBuff, int outOffset)
			throws BadPaddingException, IllegalBlockSizeException,
			ShortBufferException {
		if (DEBUG) System.out.println("Cipher.engineDoFinal with four parameters called.");

		int result;
		if (this.currentKeyIsSoftwareKey_) {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
			}
			result = softwareDelegate_.doFinal(inBuff, inOffset, inLen, outBuff, outOffset);
		} else {
			result = pkcs11DoFinal(inBuff, inOffset, inLen, outBuff, outOffset);
		}
		return result;
	}

  protected int pkcs11DoFinal(byte[] inBuff, int inOffset, int inLen, byte[] outBuff, int outOffset)
      throws BadPaddingException, IllegalBlockSizeException, ShortBufferException {
    if (DEBUG) System.out.println("Cipher.pkcs11DoFinal with four parameters called.");

    // key_ is only set by pkcs11Init, so both checks fail until a token init has run.
    if (!this.initialized_ || (this.key_ == null)) {
      throw new IllegalStateException("Cipher not initialized.");
    }

    // A previous doFinal, wrap or unwrap ended the token operation, so it is restarted here on the
    // same key and mechanism.
    if (!this.pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (InvalidKeyException ex) {
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 cipher for next cipher operation: " +
            ex.toString());
      } catch (InvalidAlgorithmParameterException ex) {
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 cipher for next cipher operation: " +
            ex.toString());
      }
    }

    // The byte-array doFinal does the token work and releases the session; the rest only copies
    // its output.
    byte[] result = pkcs11DoFinal(inBuff, inOffset, inLen);

    // With a null outBuff the output is computed and its length returned, but nothing is copied.
    if ((result != null) && (outBuff != null)) {
      // Example: outBuff length 32, outOffset 20, result 16 bytes gives 12 < 16 and throws; the
      // token operation has already completed, so the output cannot be produced again.
      if (outBuff.length - outOffset < result.length) {
        throw new ShortBufferException("Output is " + result.length + "bytes long." +
            "The given buffer has only place for " + (outBuff.length - outOffset) + "bytes.");
      }
      System.arraycopy(result, 0, outBuff, outOffset, result.length);
    }

    return result.length;
  }

	protected byte[] engineDoFinal(byte[] in, int offset, int len)
			throws BadPaddingException, IllegalBlockSizeException {
		if (DEBUG) System.out.println("Cipher.engineDoFinal with three parameters called.");

		byte[] result;
		if (this.currentKeyIsSoftwareKey_) {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
			}
			// A null input maps to the no-argument doFinal, which only flushes what earlier
			// updates buffered.
			result = (in != null) ? softwareDelegate_.doFinal(in, offset, len)
					: softwareDelegate_.doFinal();
		} else {
			result = pkcs11DoFinal(in, offset, len);
		}
		return result;
	}

	protected byte[] pkcs11DoFinal(byte[] in, int offset, int len)
			throws BadPaddingException, IllegalBlockSizeException {
		if (DEBUG) System.out.println("Cipher.pkcs11DoFinal with three parameters called.");

		if (!this.initialized_ || (this.key_ == null)) {
			throw new IllegalStateException("Cipher not initialized.");
		}
		// Range check only applies when input is given; null input is legal and selects the
		// final-only path below.
		if ((in != null) && ((offset + len) > in.length)) {
			throw new IllegalArgumentException(
					"Arguments must satisfy ((inputOffset + inputLength) <= input.length).");
		}

		// Same lazy restart as in the buffer variant, for a doFinal that follows a completed
		// operation.
		if (!this.pkcs11OperationInitialized_) {
			try {
				initializePkcs11Operation();
			} catch (InvalidKeyException ex) {
				throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
			} catch (InvalidAlgorithmParameterException ex) {
				throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
			}
		}

		byte[] result;
		// If encrypt or decrypt was wanted and update was not used in the current
		// operation, <CODE>encrypt</CODE> or <CODE>decrypt</CODE> of the PKCS#11-wrapper
		// is used; otherwise <CODE>[encrypt|decrypt][Update|Final]</CODE> is used.
		// wrap or unwrap does not use any update method as only <CODE>wrapKey</CODE> and
		// <CODE>unwrapKey</CODE> are used.
		if ((this.updateUsed_) || (in == null)) { // using "update" and "final" methods
			try {
				// pkcs11Update returns what the token releases for this last input; with null
				// input there is nothing to add, so an empty array stands in.
				byte[] updateResult = (in != null) ? pkcs11Update(in, offset, len) : new byte[0];
				// The final step gets a fixed 1024-byte buffer and copyOf trims it to the count
				// the token returns; for example a final of 16 bytes yields a 16-byte array.
				byte[] out = new byte[1024];

				// Only encrypt and decrypt have a final step; a cipher initialized for wrap or
				// unwrap throws here.
				if (this.operationMode_ == Cipher.DECRYPT_MODE) {
					result = java.util.Arrays.copyOf(out, this.session_.decryptFinal(out, 0, out.length));
				} else if (this.operationMode_ == Cipher.ENCRYPT_MODE) {
					result = java.util.Arrays.copyOf(out, this.session_.encryptFinal(out, 0, out.length));
				} else {
					throw new UnsupportedOperationException(
							"Method only supported in state encrypt or decrypt.");
				}
				// Update output comes first, then final output; for example 32 update bytes and 16
				// final bytes are joined into 48.
				if (updateResult.length > 0) {
					byte[] joined = java.util.Arrays.copyOf(updateResult, updateResult.length + result.length);
					System.arraycopy(result, 0, joined, updateResult.length, result.length);
					result = joined;
				}
				// Clearing the flag before the finally block sends finalizePkcs11Operation down
				// its disposeSession branch on success; if the token call throws, the flag stays
				// set and the session goes through closeSession.
				this.pkcs11OperationInitialized_ = false;
			} catch (TokenException ex) {
				throw new IAIKPkcs11Exception("Error finalizing cipher: " + ex);
			} finally {
				finalizePkcs11Operation();
			}
		} else { // using the "direct" methods without update
			// The token call is made with offset 0 and the full array length, so a sub-range is
			// copied out first; offset 4 and len 10 give a fresh 10-byte array.
			if (offset != 0 || len != in.length) {
				byte[] temp = new byte[len];
				System.arraycopy(in, offset, temp, 0, len);
				in = temp;
			}
			// The output buffer is the input length plus 1024, e.g. 100 input bytes give 1124, and
			// the result is trimmed to the count the token reports.
			byte[] out = new byte[in.length + 1024];
			try {
				if (this.operationMode_ == Cipher.DECRYPT_MODE) {
					// Single-part decrypt of the whole input, used only when no update ran in this
					// operation.
					result = java.util.Arrays.copyOf(out, iaik.pkcs.pkcs11.Jdk17Session.decrypt(this.session_, in, 0, in.length, out, 0, out.length));
				} else if (this.operationMode_ == Cipher.ENCRYPT_MODE) {
					result = java.util.Arrays.copyOf(out, iaik.pkcs.pkcs11.Jdk17Session.encrypt(this.session_, in, 0, in.length, out, 0, out.length));
				} else {
					throw new UnsupportedOperationException(
							"Method only supported in state encrypt or decrypt.");
				}
				// As on the update/final path, clearing the flag selects the disposeSession branch
				// in the finally block on success.
				this.pkcs11OperationInitialized_ = false;
			} catch (TokenException ex) {
				throw new IAIKPkcs11Exception("Error calculating cipher: " + ex);
			} finally {
				finalizePkcs11Operation();
			}
		}
		return result;
	}

	/**
	 * Dispatches on the key kind chosen at the last init, like every engine* method here.
	 */
	protected int engineGetBlockSize() {
		if (DEBUG) System.out.println("Cipher.engineGetBlockSize called.");

		int blockSize;
		if (this.currentKeyIsSoftwareKey_) {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
			}
			blockSize = softwareDelegate_.getBlockSize();
		} else {
			blockSize = pkcs11GetBlockSize();
		}
		return blockSize;
	}

	/**
	 * Subclasses with token support override this; the base only reports the -1 placeholder.
	 */
	protected int pkcs11GetBlockSize() {
		if (DEBUG) System.out.println("Cipher.pkcs11GetBlockSize called.");

		return -1;
	}

	/**
	 * Dispatch for the IV; in the token case the value comes from pkcs11GetIV.
	 */
	protected byte[] engineGetIV() {
		if (DEBUG) System.out.println("Cipher.engineGetIV called.");

		byte[] iv;
		if (this.currentKeyIsSoftwareKey_) {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
			}
			iv = softwareDelegate_.getIV();
		} else {
			iv = pkcs11GetIV();
		}
		return iv;
	}

	/**
	 * Base version has no IV to report; subclasses that use one override it.
	 */
	protected byte[] pkcs11GetIV() {
		if (DEBUG) System.out.println("Cipher.pkcs11GetIV called.");

		return null;
	}

  /**
   * Decides by the type of the argument, not by currentKeyIsSoftwareKey_, so it works before or
   * independently of init.
   */
  protected int engineGetKeySize(java.security.Key key) throws InvalidKeyException {
    if (DEBUG) System.out.println("Cipher.engineGetKeySize called.");

    int keySize;
    if (key instanceof IAIKPKCS11Key) {
      keySize = pkcs11GetKeySize(key);
    } else if (key instanceof SecretKey) {
      byte[] encoding = key.getEncoded();
      if (encoding == null) {
        throw new InvalidKeyException("Cannot determine size of software secret key. Key encoding is null.");
      }
      // Software secret keys are sized from their encoding in bits: a 16-byte encoding gives 16 <<
      // 3 = 128.
      keySize = encoding.length << 3;
    } else {
      // Software public and private keys are rejected because their size cannot be read from a raw
      // encoding here.
      throw new InvalidKeyException("Cannot determine size of software key.");
    }
    return keySize;
  }

  /**
   * Token keys are sized by the subclass; the base returns -1.
   */
  protected int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException {
    if (DEBUG) System.out.println("Cipher.pkcs11GetKeySize called.");

    return -1;
  }

	/**
	 * Output size comes from the delegate for software keys and from pkcs11GetOutputSize
	 * otherwise.
	 */
	protected int engineGetOutputSize(int inputLen) {
		if (DEBUG) System.out.println("Cipher.engineGetOutputSize called.");

		int outputSize;
		if (this.currentKeyIsSoftwareKey_) {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
			}
			outputSize = softwareDelegate_.getOutputSize(inputLen);
		} else {
			outputSize = pkcs11GetOutputSize(inputLen);
		}
		return outputSize;
	}

	/**
	 * Placeholder -1 for subclasses that do not compute an output size.
	 */
	protected int pkcs11GetOutputSize(int inputLen) {
		if (DEBUG) System.out.println("Cipher.pkcs11GetOutputSize called.");

		return -1;
	}

	protected AlgorithmParameters engineGetParameters() {
		if (DEBUG) System.out.println("Cipher.engineGetParameters called.");

		java.security.AlgorithmParameters params;
		if (this.currentKeyIsSoftwareKey_) {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
			}
			params = softwareDelegate_.getParameters();
		} else {
			params = pkcs11GetParameters();
		}
		return params;
	}

	/**
	 * This class never assigns parameters_, so the result stays null unless a subclass sets it.
	 */
	protected AlgorithmParameters pkcs11GetParameters() {
		if (DEBUG) System.out.println("Cipher.pkcs11GetParameters called.");

		return this.parameters_;
	}

	/**
	 * The global key handler may replace the caller's key; the replacement, not the original,
	 * decides between token and software paths.
	 */
	protected void engineInit(int opmode, java.security.Key key, SecureRandom random)
			throws InvalidKeyException {
		if (DEBUG) System.out.println("Cipher.engineInit with three parameters called.");

		java.security.Key newKey = IAIKPkcs11.getGlobalKeyHandler().handleCipherKey(
				getAlgorithmName(), opmode, key);
		if (newKey instanceof IAIKPKCS11Key) {
			pkcs11Init(opmode, newKey, random);
			// Set only after pkcs11Init returns, so a failed token init leaves the previous key
			// kind in place.
			this.currentKeyIsSoftwareKey_ = false;
		} else {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
			}
			// The delegate is created once and reused; later inits only re-init it with the new
			// key.
			if (this.softwareDelegate_ == null) {
				initializeSoftwareDelegate();
			}
			this.softwareDelegate_.init(opmode, newKey, random);
			this.currentKeyIsSoftwareKey_ = true;
		}
	}

	/**
	 * Forwards with a null spec, so token initialization without parameters uses whatever
	 * getMechanism supplies.
	 */
	protected void pkcs11Init(int opmode, java.security.Key key, SecureRandom random)
			throws InvalidKeyException {
		if (DEBUG) System.out.println("Cipher.pkcs11Init with three parameters called.");

		try {
			pkcs11Init(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException ex) {
			throw new IAIKPkcs11Exception(ex.toString());
		}
	}

	protected void engineInit(int opmode, java.security.Key key,
			AlgorithmParameters params, SecureRandom random)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		if (DEBUG) System.out.println("Cipher.engineInit with four parameters called.");

		// Same routing as the three-argument init, with AlgorithmParameters passed on to whichever
		// path is chosen.
		java.security.Key newKey = IAIKPkcs11.getGlobalKeyHandler().handleCipherKey(
				getAlgorithmName(), opmode, key);
		if (newKey instanceof IAIKPKCS11Key) {
			pkcs11Init(opmode, newKey, params, random);
			this.currentKeyIsSoftwareKey_ = false;
		} else {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
			}
			if (this.softwareDelegate_ == null) {
				initializeSoftwareDelegate();
			}
			this.softwareDelegate_.init(opmode, newKey, params, random);
			this.currentKeyIsSoftwareKey_ = true;
		}
	}

	/**
	 * The AlgorithmParameters argument is not forwarded; the token init below receives a null
	 * spec, and subclasses needing the parameters override this method.
	 */
	protected void pkcs11Init(int opmode, java.security.Key key,
			AlgorithmParameters params, SecureRandom random)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		if (DEBUG) System.out.println("Cipher.pkcs11Init with four parameters called.");

		pkcs11Init(opmode, key, (AlgorithmParameterSpec) null, random);
	}

	/**
	 * Same routing again for an AlgorithmParameterSpec; here the software flag is set before the
	 * delegate is created and initialized.
	 */
	protected void engineInit(int opmode, java.security.Key key,
			AlgorithmParameterSpec spec, SecureRandom random)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		if (DEBUG) System.out.println("Cipher.engineInit with four parameters called.");

		java.security.Key newKey = IAIKPkcs11.getGlobalKeyHandler().handleCipherKey(
				getAlgorithmName(), opmode, key);
		if (newKey instanceof IAIKPKCS11Key) {
			pkcs11Init(opmode, newKey, spec, random);
			this.currentKeyIsSoftwareKey_ = false;
		} else {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
			}
			this.currentKeyIsSoftwareKey_ = true;
			if (this.softwareDelegate_ == null) {
				initializeSoftwareDelegate();
			}
			this.softwareDelegate_.init(opmode, newKey, spec, random);
		}
	}

	/**
	 * Central token init that all overloads reach; it validates the mode, refreshes the mechanism,
	 * checks the key and starts the operation.
	 */
	protected void pkcs11Init(int opmode, java.security.Key key,
			AlgorithmParameterSpec spec, SecureRandom random)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		if (DEBUG) System.out.println("Cipher.pkcs11Init with four parameters called.");

		if (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.DECRYPT_MODE ||
				opmode == Cipher.UNWRAP_MODE || opmode == Cipher.WRAP_MODE) {
			// Re-reading the mechanism here picks up mode and padding changes made since the
			// previous init.
			this.mechanism_ = getMechanism();
			// check mechanism
			if (this.mechanism_ == null) {
				throw new IAIKPkcs11Exception("This cipher object has not been initialized corretly.");
			}
		} else {
			// Any opmode other than the four Cipher constants is rejected before any field is
			// changed.
			throw new IAIKPkcs11Exception("Unknown operation mode: " + opmode);
		}

		this.operationMode_ = opmode;
		// The cast is backed by the instanceof check in every engineInit that calls this.
		this.key_ = (IAIKPKCS11Key) key;

		// check key
		Key keyObject = this.key_.getKeyObject();
		// The subclass rejects unsuitable key objects with InvalidKeyException; keyObject_ is only
		// updated once the check passes.
		checkKeyObject(keyObject);
		this.keyObject_ = keyObject;

		// The session is opened and the token operation started right away, not at the first
		// update.
		initialize();
	}

	/**
	 * Requests the cipher by full transformation name from the provider returned by
	 * getDelegateProvider.
	 */
	protected void initializeSoftwareDelegate() {
		DelegateProvider delegate = getDelegateProvider();
		String algoritm = getFullAlgorithmName();
		// Because callers create the delegate only when it is null, it keeps the mode and padding
		// that were set at the first software init.
		this.softwareDelegate_ = delegate.getCipher(algoritm);

		if (this.softwareDelegate_ == null) {
			throw new IAIKPkcs11Exception("Could not get delegate cipher engine for " +
					algoritm);
		}
	}

	/**
	 * With algorithm "AES", mode "CBC" and padding "PKCS5Padding" this yields
	 * "AES/CBC/PKCS5Padding"; if either mode or padding is null only the algorithm name is
	 * returned.
	 */
	protected String getFullAlgorithmName() {
		String result = getAlgorithmName();
		if ((this.mode_ != null) && (this.padding_ != null)) {
			// Capacity is the three parts plus 2 for the two separators.
			StringBuffer buff = new StringBuffer(result.length() + this.mode_.length() +
					this.padding_.length() + 2);
			buff.append(result);
			buff.append('/');
			buff.append(this.mode_);
			buff.append('/');
			buff.append(this.padding_);
			result = buff.toString();
		}
		return result;
	}

  protected void initializeSession() {
    try {
      // The token manager is taken from the current key on every call, so a new key on another
      // token switches managers. A still open session is released first.
      if (this.session_ != null) {
        // Runs before tokenManager_ is reassigned, so the old session is released through the
        // manager that was current when it was obtained.
        finalizePkcs11Operation();
      }
      this.tokenManager_ = this.key_.getTokenManager();
      // finalizePkcs11Operation always nulls session_, so this is true in every case and each call
      // gets a new session.
      if (this.session_ == null) {
        this.session_ = this.tokenManager_.getSession(false);
      }
      
      // The session is authorized before any token operation is started on it.
      this.tokenManager_.makeAuthorizedSession(this.session_, null);
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

	/**
	 * Opens a fresh session, then starts a token operation only for encrypt and decrypt; wrap and
	 * unwrap run as single calls later and need just the session.
	 */
	protected void initializePkcs11Operation()
	throws InvalidAlgorithmParameterException, InvalidKeyException {
		initializeSession();

		try {
			if (this.operationMode_ == Cipher.DECRYPT_MODE) {
				iaik.pkcs.pkcs11.Jdk17Session.decryptInit(this.session_, this.mechanism_, this.key_.getKeyObject());
			} else if (this.operationMode_ == Cipher.ENCRYPT_MODE) {
				iaik.pkcs.pkcs11.Jdk17Session.encryptInit(this.session_, this.mechanism_, this.key_.getKeyObject());
			}
		} catch (TokenException ex) {
			// Token failures surface as InvalidKeyException, which the lazy-restart callers
			// convert to IAIKPkcs11Exception.
			throw new InvalidKeyException(
					"Error initializing the PKCS#11 cipher: " + ex.toString());
		}
		// Every new operation starts as single-part; an update switches doFinal to the
		// update/final path.
		this.updateUsed_ = false;
		// Set in all four modes, so wrap and unwrap also count as initialized until they finish.
		this.pkcs11OperationInitialized_ = true;
	}
  
	/**
	 * Both branches clear the flag and drop session_; a live operation goes to closeSession,
	 * otherwise disposeSession. tokenManager_ must already be set by initializeSession.
	 */
	protected void finalizePkcs11Operation() {
		if (this.pkcs11OperationInitialized_) {
		  this.pkcs11OperationInitialized_ = false;
		  this.tokenManager_.closeSession(this.session_);
		  this.session_ = null;
		} else {
		  this.pkcs11OperationInitialized_ = false;
      this.tokenManager_.disposeSession(this.session_);
      this.session_ = null;
		}
	}
  
	/**
	 * initialized_ is set only after initializePkcs11Operation returns, so a failure there leaves
	 * it as it was.
	 */
	protected void initialize()
		  throws InvalidAlgorithmParameterException, InvalidKeyException {
		initializePkcs11Operation();
		
		this.initialized_ = true;
	}

	/**
	 * Checked by engineSetMode before the mode is stored.
	 */
	protected abstract boolean isModeSupported(String mode);

	/**
	 * Checked by engineSetPadding before the padding is stored.
	 */
	protected abstract boolean isPaddingSupported(String padding);

	/**
	 * Called from pkcs11Init for each token key; must throw InvalidKeyException for keys the
	 * cipher cannot use.
	 */
	protected abstract void checkKeyObject(Key key)
	throws InvalidKeyException;

	/**
	 * Stores the mode for getMechanism and getFullAlgorithmName; modeChanged_ is not read in this
	 * class.
	 */
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (DEBUG) System.out.println("Cipher.engineSetMode called.");

		if (!isModeSupported(mode)) {
			throw new NoSuchAlgorithmException("Mode not supported: " + mode);
		} else {
			this.mode_ = mode;
			this.modeChanged_ = true;
		}
	}

	/**
	 * After storing the padding, getMechanism must map the current mode and this padding to a
	 * mechanism; mode_ may still be null if no mode was set.
	 */
	protected void engineSetPadding(String padding)
	throws NoSuchPaddingException {
		if (DEBUG) System.out.println("Cipher.engineSetPadding called.");

		if (!isPaddingSupported(padding)) {
			throw new NoSuchPaddingException("Padding not supported: " + padding);
		} else {
			this.padding_ = padding;
			this.paddingChanged_ = true;
			// the combination of mode and padding must map to a mechanism
			if (getMechanism() == null) {
				throw new NoSuchPaddingException("Padding not supported with this mode: " +
						this.mode_ + "/" + padding);
			}
		}
	}

	/**
	 * Same dispatch as the other engine methods, returning the bytes the update produced.
	 */
	protected byte[] engineUpdate(byte[] data, int pos, int len) {
		if (DEBUG) System.out.println("Cipher.engineUpdate called.");

		byte[] result;
		if (this.currentKeyIsSoftwareKey_) {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
			}
			result = softwareDelegate_.update(data, pos, len);
		} else {
			result =  pkcs11Update(data, pos, len);
		}
		return result;
	}

  /**
   * Restarts the token operation if needed, feeds the input as one update call and returns the
   * bytes the token releases.
   */
  protected byte[] pkcs11Update(byte[] data, int pos, int len) {
    if (DEBUG) System.out.println("Cipher.pkcs11Update called.");

    if (!this.initialized_ || (this.key_ == null)) {
      throw new IllegalStateException("Cipher not initialized.");
    }

    // On a failed restart the session is released before the exception, so no session is left
    // open.
    if (!this.pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (InvalidKeyException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 cipher for next cipher operation: " +
            ex.toString());
      } catch (InvalidAlgorithmParameterException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 cipher for next cipher operation: " +
            ex.toString());
      }
    }

    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if ((pos + len) > data.length) {
      throw new IllegalArgumentException(
          "Arguments must satisfy ((offset + length) <= data.length).");
    }

    byte[] result;
    // The token update takes offset 0 and full length, so a sub-range is copied; pos 8 and len 16
    // give a 16-byte array.
    if ((pos != 0) || (len != data.length)) {
      byte[] temp = new byte[len];
      System.arraycopy(data, pos, temp, 0, len);

      data = temp;
    }

    // Output buffer is input length plus 1024, e.g. 64 input bytes give 1088, trimmed to the count
    // the token returns.
    byte[] out = new byte[data.length + 1024];
    try {
      if (this.operationMode_ == Cipher.DECRYPT_MODE) {
        result = java.util.Arrays.copyOf(out, this.session_.decryptUpdate(data, 0, data.length, out, 0, out.length));
      } else if (this.operationMode_ == Cipher.ENCRYPT_MODE) {
        result = java.util.Arrays.copyOf(out, this.session_.encryptUpdate(data, 0, data.length, out, 0, out.length));
      } else {
        // Update is only defined for encrypt and decrypt; wrap and unwrap modes throw.
        throw new UnsupportedOperationException(
            "Method only supported in state encrypt or decrypt.");
      }
    } catch (TokenException ex) {
      // A token error ends the operation and releases the session, so the next call starts a new
      // operation.
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception("Error updating cipher: " + ex);
    }
    // Marks the operation as multi-part so doFinal finishes it with encryptFinal or decryptFinal.
    this.updateUsed_ = true;
    return result;
  }

	protected int engineUpdate(byte[] inBuff, int inOffset, int inLen,
			byte[] outBuff, int outOffset) throws ShortBufferException {
		if (DEBUG) System.out.println("Cipher.engineUpdate with five parameters called.");

		int result;
		if (this.currentKeyIsSoftwareKey_) {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
			}
			result = softwareDelegate_.update(inBuff, inOffset, inLen, outBuff, outOffset);
		} else {
			result = pkcs11Update(inBuff, inOffset, inLen, outBuff, outOffset);
		}
		return result;
	}

	/**
	 * Runs the byte-array update and copies its output into the caller's buffer at outOffset.
	 */
	protected int pkcs11Update(byte[] inBuff, int inOffset, int inLen,
	    byte[] outBuff, int outOffset)
			throws ShortBufferException {
		if (DEBUG) System.out.println("Cipher.pkcs11Update with five parameters called.");

		if (!this.initialized_ || (this.key_ == null)) {
			throw new IllegalStateException("Cipher not initialized.");
		}
		if (inBuff == null) {
			throw new NullPointerException("Argument \"data\" must not be null.");
		}

		byte[] outputBuffer = pkcs11Update(inBuff, inOffset, inLen);

		// With a null outBuff nothing is copied but the produced length is still returned.
		if ((outputBuffer != null) && (outBuff != null)) {
			// Example: outBuff length 20, outOffset 10, output 16 gives 10 < 16 and throws; the
			// token has already consumed the input.
			if (outBuff.length - outOffset < outputBuffer.length) {
				throw new ShortBufferException("Output is " + outputBuffer.length + "bytes long." +
						"The given buffer has only place for " + (outBuff.length - outOffset) + "bytes.");
			}
			System.arraycopy(outputBuffer, 0, outBuff, outOffset, outputBuffer.length);
		}
		this.updateUsed_ = true;
		return outputBuffer.length;
	}

	/**
	 * Dispatch for unwrapping; the software path returns whatever key the delegate builds.
	 */
	protected java.security.Key engineUnwrap(byte[] wrappedKey, String wrappedAlgorithm,
			int wrappedKeyType)
	throws NoSuchAlgorithmException, InvalidKeyException {
		if (DEBUG) System.out.println("Cipher.engineUnwrap called.");

		java.security.Key result;
		if (this.currentKeyIsSoftwareKey_) {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
			}
			result = softwareDelegate_.unwrap(wrappedKey, wrappedAlgorithm, wrappedKeyType);
		} else {
			result = pkcs11Unwrap(wrappedKey, wrappedAlgorithm, wrappedKeyType);
		}
		return result;
	}

	/**
	 * Unwraps on the token with the current key and wraps the resulting token object in a provider
	 * key class.
	 */
	protected java.security.Key pkcs11Unwrap(byte[] unwrapKey, String wrappedAlgorithm,
			int unwrappedKeyType)
			throws NoSuchAlgorithmException, InvalidKeyException {
		if (DEBUG) System.out.println("Cipher.pkcs11Unwrap called.");

		if (!this.initialized_ || (this.key_ == null)) {
			throw new IllegalStateException("Cipher not initialized.");
		}
		if (unwrapKey == null) {
			throw new NullPointerException("Argument \"wrappedKey\" must not be null.");
		}

		// Only a cipher initialized in unwrap mode can unwrap; other modes throw before any
		// session work.
		if (this.operationMode_ != Cipher.UNWRAP_MODE) {
			throw new UnsupportedOperationException("Method only supported in state unwrap.");
		}

		if (!this.pkcs11OperationInitialized_) {
		  try {
		  	initializePkcs11Operation();
		  } catch (InvalidKeyException ex) {
		  	finalizePkcs11Operation();
		    throw new IAIKPkcs11Exception(
		      "Could not reinitialize PKCS#11 cipher for next cipher operation: " +
		      ex.toString());
		  } catch (InvalidAlgorithmParameterException ex) {
		  	finalizePkcs11Operation();
		    throw new IAIKPkcs11Exception(
		      "Could not reinitialize PKCS#11 cipher for next cipher operation: " +
		      ex.toString());
		  }
		}

		// A class attribute is set for the three Cipher key-type constants; any other value leaves
		// the template null and it is passed to the token as null.
		GenericTemplate template = null;
		LongAttribute attribute;
		switch (unwrappedKeyType) {
		  case Cipher.PUBLIC_KEY:
		  	template = new GenericTemplate();
		  	attribute = new LongAttribute(Attribute.CLASS);
		  	attribute.setLongValue(iaik.pkcs.pkcs11.objects.Object.ObjectClass.PUBLIC_KEY);
		  	template.addAttribute(attribute);
		  	break;
		  case Cipher.PRIVATE_KEY:
		    template = new GenericTemplate();
		    attribute = new LongAttribute(Attribute.CLASS);
		    attribute.setLongValue(iaik.pkcs.pkcs11.objects.Object.ObjectClass.PRIVATE_KEY);
		    template.addAttribute(attribute);
		    break;
		  case Cipher.SECRET_KEY:
		    template = new GenericTemplate();
		    attribute = new LongAttribute(Attribute.CLASS);
		    attribute.setLongValue(iaik.pkcs.pkcs11.objects.Object.ObjectClass.SECRET_KEY);
		    template.addAttribute(attribute);
		    break;
		}
		if (template != null) {
			// KEY_TYPE is added only when a class attribute was set, using the code the provider
			// key class assigns to the algorithm name.
			Long algorithmCode = IAIKPKCS11Key.getAlgorithmCode(wrappedAlgorithm);
			attribute = new LongAttribute(Attribute.KEY_TYPE);
			attribute.setLongValue(algorithmCode);
			template.addAttribute(attribute);
		}

		iaik.pkcs.pkcs11.objects.Key unwrappedKey;
		try {
			unwrappedKey = iaik.pkcs.pkcs11.Jdk17Session.unwrapKey(this.session_, this.mechanism_, this.key_.getKeyObject(), unwrapKey, template);
		} catch (PKCS11Exception ex) {
			// The session is released first, then the token error codes named in the comments
			// below become JCE exceptions; other codes become IAIKPkcs11Exception.
			finalizePkcs11Operation();
			// CKR_MECHANISM_INVALID
			if (ex.getErrorCode() == 112L) {
				throw new NoSuchAlgorithmException("Token does not support this algorithm: " + ex);
			}
			// CKR_WRAPPED_KEY_INVALID
			if (ex.getErrorCode() == 272L) {
				throw new InvalidKeyException("Token does not support the algorithm of the wrapped key: " + ex);
			} else {
				throw new IAIKPkcs11Exception("Error unwrapping key: " + ex);
			}
		} catch (TokenException ex) {
			finalizePkcs11Operation();
			throw new IAIKPkcs11Exception("Error unwrapping key: " + ex);
		}

		IAIKPKCS11Key result;
		// Private keys go through the generic factory, public and secret keys through their
		// specific ones.
		if (unwrappedKey instanceof PrivateKey) {
			result = IAIKPKCS11Key.create(this.tokenManager_, unwrappedKey);
		} else if (unwrappedKey instanceof PublicKey) {
			result = IAIKPKCS11PublicKey.create(this.tokenManager_,
					(PublicKey) unwrappedKey);
		} else if (unwrappedKey instanceof iaik.pkcs.pkcs11.objects.SecretKey) {
			result = IAIKPKCS11SecretKey.create(this.tokenManager_,
					(iaik.pkcs.pkcs11.objects.SecretKey) unwrappedKey);
		} else {
			// An unexpected object kind still releases the session before failing.
			finalizePkcs11Operation();
			throw new InvalidKeyException("This type of PKCS#11 key cannot be handled: " +
					unwrappedKey);
		}

		// A key that is not a token object is bound to this session; clearing the flag makes
		// finalizePkcs11Operation take the disposeSession branch instead of closeSession, while
		// token objects go through closeSession.
		if (! unwrappedKey.getToken().getBooleanValue()) {
			result.setSession(this.session_);
			this.pkcs11OperationInitialized_ = false;
		}
		finalizePkcs11Operation();
		
		// Called after the new key exists so that key stores of this token manager are told about
		// it.
		this.tokenManager_.notifyKeyStores();
		
		return result;
	}

	/**
	 * Dispatch for wrapping; a software delegate wraps software keys itself.
	 */
	protected byte[] engineWrap(java.security.Key key)
	throws InvalidKeyException, IllegalBlockSizeException {
		if (DEBUG) System.out.println("Cipher.engineWrap called.");

		byte[] result;
		if (this.currentKeyIsSoftwareKey_) {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
			}
			result = softwareDelegate_.wrap(key);
		} else {
			result = pkcs11Wrap(key);
		}
		return result;
	}

	/**
	 * Wraps a provider key with the current key in one token call, then releases the session.
	 */
	protected byte[] pkcs11Wrap(java.security.Key wrapKey)
			throws InvalidKeyException, IllegalBlockSizeException {
		if (DEBUG) System.out.println("Cipher.pkcs11Wrap called.");

		if (!this.initialized_ || (this.key_ == null)) {
			throw new IllegalStateException("Cipher not initialized.");
		}
		if (wrapKey == null) {
			throw new NullPointerException("Argument \"key\" must not be null.");
		}
		// Only provider keys are accepted because the token call takes the key object from the key
		// to be wrapped.
		if (! (wrapKey instanceof IAIKPKCS11Key)) {
			throw new InvalidKeyException("Argument key must be of instance " +
					"iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key.");
		}

		if (!this.pkcs11OperationInitialized_) {
		  try {
		  	initializePkcs11Operation();
		  } catch (InvalidKeyException ex) {
		  	finalizePkcs11Operation();
		    throw new IAIKPkcs11Exception(
		      "Could not reinitialize PKCS#11 cipher for next cipher operation: " +
		      ex.toString());
		  } catch (InvalidAlgorithmParameterException ex) {
		  	finalizePkcs11Operation();
		    throw new IAIKPkcs11Exception(
		      "Could not reinitialize PKCS#11 cipher for next cipher operation: " +
		      ex.toString());
		  }
		}

		Key keyToBeWrapped = ((IAIKPKCS11Key) wrapKey).getKeyObject();
		byte[] result;
		try {
			// The mode check sits inside the try so that a wrong mode still reaches the finally
			// block and releases the session.
			if (this.operationMode_ == Cipher.WRAP_MODE) {
				result = iaik.pkcs.pkcs11.Jdk17Session.wrapKey(this.session_, this.mechanism_, this.key_.getKeyObject(), keyToBeWrapped);
			} else {
				throw new UnsupportedOperationException("Method only supported in state wrap.");
			}
		} catch (TokenException ex) {
			throw new IAIKPkcs11Exception("Error wrapping key: " + ex);
		} finally {
			// Runs on success and failure; the flag is still set here, so the session goes through
			// closeSession.
			finalizePkcs11Operation();
		}
		return result;
	}

	/**
	 * Releases a session still held when the object is collected.
	 */
	protected void finalize() throws Throwable {
		if (this.session_ != null) {
			finalizePkcs11Operation();
		}
		super.finalize();
	}

	/**
	 * Returns the current delegate provider.<BR>
	 * If the current token manager is not <CODE>null</CODE> it is taken from that token manager,
	 * otherwise the global delegate provider is used.
	 *
	 * @return The current delegate provider. Must not be <CODE>null</CODE>.
	 */
	DelegateProvider getDelegateProvider() {
		// Before the first token init tokenManager_ is null, so the global delegate provider is
		// used; afterwards the provider of the current token manager supplies it.
		return (this.tokenManager_ != null) ?
				this.tokenManager_.getProvider().getDelegateProvider() : IAIKPkcs11.getGlobalDelegateProvider();

	}
}
