/*
 * Provides an RSA Cipher implementation whose cryptographic work runs on a PKCS#11 token through a
 * session rather than in software. pkcs11Init checks the operation mode and the key, and picks a
 * token mechanism by looking up the lower-cased "mode/padding" string in a shared table.
 * initializePkcs11Operation then starts a token operation: encrypt or sign for ENCRYPT_MODE,
 * decrypt or verify-recover for DECRYPT_MODE, depending on whether the key is public or private.
 * pkcs11Update only collects input in buffer_. pkcs11DoFinal sends the whole buffer to the token
 * in one call and then finalizes the operation. The next update or doFinal restarts the token
 * operation because pkcs11OperationInitialized_ is cleared after each successful finish.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.parameters.RSAPkcsOaepParameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Subclasses can override getModePaddingMechanisms, isModeSupported and isPaddingSupported to
 * change which transformations map to which token mechanism.
 */
public class RsaCipher extends PKCS11Cipher {

    /**
     * debug flag.
     */
    private static final boolean DEBUG = false;

    /**
     * Returned by getAlgorithmName as the algorithm part of the transformation.
     */
    protected static final String CIPHER_NAME = "RSA";

    /**
     * Lowercase mode names, filled lazily on the first isModeSupported call and shared by all
     * instances.
     */
    protected static Vector supportedModes_;

    /**
     * Lowercase padding names, filled lazily on the first isPaddingSupported call and shared by
     * all instances.
     */
    protected static Vector supportedPaddings_;

    /**
     * CKM_RSA_PKCS, the same mechanism the table maps "ecb/pkcs1padding" to, so it matches
     * DEFAULT_MODE with DEFAULT_PADDING.
     */
    protected static final Mechanism DEFAULT_MECHANISM = Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS);

    protected static final String DEFAULT_MODE = "ECB";

    protected static final String DEFAULT_PADDING = "PKCS1Padding";

    /**
     * Static lookup table from a lowercase "mode/padding" key to a Mechanism, built once by
     * getModePaddingMechanisms; entries are cloned before use, so callers never change the shared
     * objects.
     */
    protected static Hashtable cipherModePaddingMechansims_;

    /**
     * Stored in pkcs11Operation_ when the token runs sign (encrypt mode) or verify-recover
     * (decrypt mode).
     */
    protected final static int PKCS11_OPERATION_SIGN_VERIFY = 1;

    /**
     * Stored in pkcs11Operation_ when the token runs a plain encrypt or decrypt.
     */
    protected final static int PKCS11_OPERATION_ENCRYPT_DECRYPT = 2;

    /**
     * Identifies the PKCS#11 operation started in {@link #initializePkcs11Operation()}.
     */
    protected int pkcs11Operation_;
    
    /**
     * The multi-part data are collected here because we need the complete data to execute the operation on the PKCS#11
     * token.
     */
    protected ByteArrayOutputStream buffer_;


    /**
     * Set at construction, so every instance refers to the same static table once it is built.
     */
    protected Hashtable modePaddingMechanisms_ = getModePaddingMechanisms();

    /**
     * Starts in the default ECB/PKCS1Padding setting; a later mode or padding change is picked up
     * by getMechanism through the changed flags.
     */
    public RsaCipher() {
        this.mode_ = getDefaultMode();
        this.padding_ = getDefaultPadding();
        // 128 bytes is only the starting capacity; the stream grows for larger input, and doFinal
        // resets it after each operation.
        this.buffer_ = new ByteArrayOutputStream(128);
    }

    // -------------------------------------------------------------------------
    // CipherSpi methods
    //

    /**
     * {@inheritDoc}
     */
    protected Mechanism[] getUsedMechanisms() {
        // Built lazily on the first call; the order of the four mechanisms matches the rows of
        // getUsedMechanismFeatures.
        if (usedMechanisms_ == null) {
            usedMechanisms_ = new Mechanism[] { Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS), Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_X_509), Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP),
                    Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_9796) };
        }
        return usedMechanisms_;
    }

    /**
     * {@inheritDoc}
     */
    protected MechanismInfo[][] getUsedMechanismFeatures() {
        // Each MechanismInfo has a single feature flag set, so a row lists separately the features
        // wanted for the mechanism in the same position.
        if (usedMechanismInfos_ == null) {
            MechanismInfo encInfo = new MechanismInfo();
            encInfo.setEncrypt(true);
            MechanismInfo decInfo = new MechanismInfo();
            decInfo.setDecrypt(true);
            MechanismInfo signInfo = new MechanismInfo();
            signInfo.setSign(true);
            MechanismInfo sigRecInf = new MechanismInfo();
            sigRecInf.setVerifyRecover(true);
            MechanismInfo wrapInfo = new MechanismInfo();
            wrapInfo.setWrap(true);
            MechanismInfo unwrapInfo = new MechanismInfo();
            unwrapInfo.setUnwrap(true);

            // Rows follow getUsedMechanisms: PKCS#1 v1.5 and raw X.509 list all six features, OAEP
            // lacks sign and verify-recover, and ISO 9796 only lists sign and verify-recover.
            usedMechanismInfos_ = new MechanismInfo[][] {
                    new MechanismInfo[] { encInfo, decInfo, signInfo, sigRecInf, wrapInfo, unwrapInfo },
                    new MechanismInfo[] { encInfo, decInfo, signInfo, sigRecInf, wrapInfo, unwrapInfo },
                    new MechanismInfo[] { encInfo, decInfo, wrapInfo, unwrapInfo },
                    new MechanismInfo[] { signInfo, sigRecInf } };
        }
        return usedMechanismInfos_;
    }

    /**
     * {@inheritDoc}
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Stays 0 only if no branch matches, but that case throws instead, so a returned value is
        // always a size in bits.
        int keySize = 0;
        if (key instanceof IAIKPKCS11Key) {
            // It is an IAIKPKCS11Key, determine the key size from the token key object.
            keySize = pkcs11GetKeySize(key);
        } else if (key instanceof RSAPrivateKey) {
            // If not an IAIKPKCS11Key, let's calculate it in software.
            RSAPrivateKey rsaKey = (RSAPrivateKey) key;
            // Software keys are sized from the modulus bit length, for example 2048 for a 2048-bit
            // modulus.
            keySize = rsaKey.getModulus().bitLength();
        } else if (key instanceof RSAPublicKey) {
            RSAPublicKey rsaKey = (RSAPublicKey) key;
            keySize = rsaKey.getModulus().bitLength();
        } else {
            // We cannot assume anything.
            throw new UnsupportedOperationException(
                    "Cannot determine size of software key. Key is not a RSA key. Key is of class: "
                            + ((key != null) ? key.getClass().toString() : "null"));
        }
        return keySize;
    }

    // -------------------------------------------------------------------------
    // AbstractPKCS11Cipher methods
    //

    /**
     * {@inheritDoc}
     */
    protected void checkKeyObject(iaik.pkcs.pkcs11.objects.Key keyObject) throws InvalidKeyException {
        // A null key object fails fast with NullPointerException rather than InvalidKeyException.
        if (keyObject == null) {
            throw new NullPointerException("Argument \"keyObject\" must not be null.");
        }

        // Accepts both private and public RSA token objects, because initializePkcs11Operation
        // uses either kind in both directions.
        if (!(keyObject instanceof iaik.pkcs.pkcs11.objects.RSAPrivateKey
                || keyObject instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey)) {
            throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11Key must be of type RSA");
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void pkcs11Init(int opMode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        // Always use the PKCS#11 key.
        this.currentKeyIsSoftwareKey_ = false;

        // The empty cases only accept the four Cipher modes; any other value is rejected before
        // any state is changed.
        switch (opMode) {
            case Cipher.DECRYPT_MODE:
                break;
            case Cipher.ENCRYPT_MODE:
                break;
            case Cipher.WRAP_MODE:
                break;
            case Cipher.UNWRAP_MODE:
                break;
            default:
                throw new IAIKPkcs11Exception("Unknown operation mode: " + opMode);
        }
        // WRAP_MODE and UNWRAP_MODE are stored here, but initializePkcs11Operation only starts a
        // token operation for encrypt and decrypt, and pkcs11DoFinal throws
        // UnsupportedOperationException for any other mode.
        this.operationMode_ = opMode;

        // Any non-null parameter spec is refused; OAEP parameters come only from the padding name,
        // in getMechanismForModeAndPadding.
        if (params != null) {
            throw new InvalidAlgorithmParameterException("AlgorithmParameterSpec not supported: " + params);
        }

        // The cast requires an IAIKPKCS11Key; any other key type fails here with
        // ClassCastException.
        this.key_ = (IAIKPKCS11Key) key;
        this.keyObject_ = key_.getKeyObject();
        // Perform a check on the key object if the correct kind was provided.
        checkKeyObject(this.keyObject_);

        // Recomputes the mechanism if the mode or padding changed; null means the table has no
        // entry for the pair or the OAEP hash name is not recognized.
        this.mechanism_ = getMechanism();
        if (mechanism_ == null) {
            throw new IAIKPkcs11Exception("The currently selected combination of mode and padding is not supported: "
                    + mode_ + "/" + padding_);
        }

        // Must run last, after key_, keyObject_, operationMode_ and mechanism_ are all set.
        initialize();
    }

    /**
     * {@inheritDoc}
     */
    protected void initializePkcs11Operation() throws InvalidAlgorithmParameterException, InvalidKeyException {
        // Opens or reuses the session held in session_ before any token call.
        initializeSession();

        try {
            iaik.pkcs.pkcs11.objects.Key tokenKey = key_.getKeyObject();
            // The key kind decides the token call: a public key in decrypt mode runs
            // verify-recover, a private key in encrypt mode runs sign, and the other combinations
            // run plain decrypt or encrypt.
            if (operationMode_ == Cipher.DECRYPT_MODE) {
                // Public-key decryption on the token is done as verify-recover, which recovers the
                // data encrypted with the matching private key.
                if (tokenKey instanceof PublicKey) {
                    // We take a decryption operation as a verify recover operation.
                    iaik.pkcs.pkcs11.Jdk17Session.verifyRecoverInit(session_, mechanism_, tokenKey);
                    pkcs11Operation_ = PKCS11_OPERATION_SIGN_VERIFY;
                } else {
                    iaik.pkcs.pkcs11.Jdk17Session.decryptInit(session_, mechanism_, key_.getKeyObject());
                    pkcs11Operation_ = PKCS11_OPERATION_ENCRYPT_DECRYPT;
                }
            } else if (operationMode_ == Cipher.ENCRYPT_MODE) {
                // Private-key encryption is done as a signature, so doFinal must call sign rather
                // than encrypt.
                if (tokenKey instanceof PrivateKey) {
                    // We take a encryption operation as a signature operation.
                    iaik.pkcs.pkcs11.Jdk17Session.signInit(session_, mechanism_, tokenKey);
                    pkcs11Operation_ = PKCS11_OPERATION_SIGN_VERIFY;
                } else {
                    iaik.pkcs.pkcs11.Jdk17Session.encryptInit(session_, mechanism_, tokenKey);
                    pkcs11Operation_ = PKCS11_OPERATION_ENCRYPT_DECRYPT;
                }
            }
        } catch (TokenException e) {
            // Token errors are reported as InvalidKeyException, so callers get a checked JCE
            // exception.
            throw new InvalidKeyException("Error initializing the PKCS#11 RSA cipher: " + e.toString());
        }

        // Marks the token operation as started, so pkcs11Update and pkcs11DoFinal do not start it
        // again until doFinal clears the flag.
        this.updateUsed_ = false;
        this.pkcs11OperationInitialized_ = true;
    }

    /**
     * {@inheritDoc}
     */
    protected byte[] pkcs11Update(byte[] data, int offset, int length) {
        // Requires a prior pkcs11Init; initialized_ alone is not enough if key_ is still null.
        if (!initialized_ ||key_ == null) {
            throw new IllegalStateException("Cipher not initialized.");
        }
        if (data == null) {
            throw new NullPointerException("Argument \"data\" must not be null.");
        }
        // Only the upper bound is checked; offset and length are not checked for negative values
        // here.
        if (offset + length > data.length) {
            throw new NullPointerException("Arguments must satisfy ((offset + length) <= data.length).");
        }

        // Check if we are initialized.
        if (!pkcs11OperationInitialized_) {
            // No, initialize againg.
            try {
                // Restarts the token operation after a completed doFinal; if that fails, the
                // partly set up operation is finalized before the unchecked exception is thrown.
                initializePkcs11Operation();
            } catch (InvalidKeyException e) {
                finalizePkcs11Operation();
                throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + e.toString());
            } catch (InvalidAlgorithmParameterException e) {
                finalizePkcs11Operation();
                throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + e.toString());
            }
        }

        // RSA works on the whole input at once, so data is only stored here and goes to the token
        // in pkcs11DoFinal.
        buffer_.write(data, offset, length);
        // Update never produces output; callers get all output from doFinal.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    protected byte[] pkcs11DoFinal(byte[] data, int offset, int length) throws BadPaddingException,
            IllegalBlockSizeException {
        // Same precondition as pkcs11Update.
        if (!initialized_ || key_ == null) {
            throw new IllegalStateException("Cipher not initialized.");
        }
        // A null data array is allowed and means "finish with only the data buffered by earlier
        // updates".
        if (data != null && (offset + length) > data.length) {
            throw new NullPointerException("Arguments must satisfy ((inputOffset + inputLength) <= input.length).");
        }

        // Check if we are initialized.
        if (!pkcs11OperationInitialized_) {
            // No, initialize again.
            try {
                // Needed when doFinal is the first call after an earlier doFinal, with no update
                // between them.
                initializePkcs11Operation();
            } catch (InvalidKeyException e) {
                finalizePkcs11Operation();
                throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + e.toString());
            } catch (InvalidAlgorithmParameterException e) {
                finalizePkcs11Operation();
                throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + e.toString());
            }
        }

        // With null data, only the earlier buffered input is processed, which may be empty.
        if (data != null) {
            // Put the left over data to the buffer.
            buffer_.write(data, offset, length);
        }
        byte[] output;
        try {
            // Takes a copy of everything collected by update and this call, so the whole message
            // goes to the token in one call.
            byte[] input = buffer_.toByteArray();
            // Resetting before the token call keeps this input out of the next operation, even if
            // the token call below throws.
            buffer_.reset();
            // Scratch space of input length plus 1024 bytes; for example 245 input bytes give a
            // 1269-byte array, and Arrays.copyOf trims it to the length the token call returns.
            byte[] out = new byte[input.length + 1024];
            if (operationMode_ == Cipher.ENCRYPT_MODE) {
                if (pkcs11Operation_ == PKCS11_OPERATION_SIGN_VERIFY) {
                    // The sign path returns its own array, so the scratch buffer is not used here.
                    output = session_.sign(input);
                } else {
                    output = java.util.Arrays.copyOf(out, iaik.pkcs.pkcs11.Jdk17Session.encrypt(session_, input, 0, input.length, out, 0, out.length));
                }
            } else if (operationMode_ == Cipher.DECRYPT_MODE) {
                if (pkcs11Operation_ == PKCS11_OPERATION_SIGN_VERIFY) {
                    // Verify-recover writes the recovered data into out and returns its length,
                    // which sets the length of the copy.
                    output = java.util.Arrays.copyOf(out, session_.verifyRecover(input, 0, input.length, out, 0, out.length));
                } else {
                    output = java.util.Arrays.copyOf(out, iaik.pkcs.pkcs11.Jdk17Session.decrypt(session_, input, 0, input.length, out, 0, out.length));
                }
            } else {
                throw new UnsupportedOperationException("Method only supported in state encrypt or decrypt.");
            }
            // Cleared only after a successful token call, so the next update or doFinal starts a
            // new token operation with the same key and mechanism.
            this.pkcs11OperationInitialized_ = false;
        } catch (TokenException e) {
            throw new IAIKPkcs11Exception("Error finishing cipher operation: " + e);
        } finally {
            // Runs on both success and failure, so the token operation is always finalized.
            finalizePkcs11Operation();
        }
        return output;
    }

    /**
     * {@inheritDoc}
     */
    protected String getAlgorithmName() {
        // Combined with the mode and padding to form a transformation such as
        // "RSA/ECB/PKCS1Padding".
        return CIPHER_NAME;
    }

    /**
     * {@inheritDoc}
     */
    protected int pkcs11GetOutputSize(int inputLength) {
        // inputLength is ignored; an RSA result is always one modulus long, whatever the input
        // size.
        if (!initialized_) {
            throw new IAIKPkcs11Exception("Cipher object not initialized."); //$NON-NLS-1$
        }
        // The output size is the modulus length in bytes.
        int byteArrayLen;
        try {
            byteArrayLen = pkcs11GetKeySize(key_);
        } catch (InvalidKeyException e) {
            throw new IAIKPkcs11Exception(e.toString());
        }
        // Rounds bits up to whole bytes: 2048 bits gives (2048 + 7) >> 3 = 256, and 2047 bits also
        // gives 256.
        return (byteArrayLen + 7) >> 3;
    }

    /**
     * {@inheritDoc}
     */
    protected int pkcs11GetKeySize(Key key) throws InvalidKeyException {
        if (key == null) {
            throw new NullPointerException("Argument \"key\" must not be null.");
        }
        int result;
        // Token keys are checked first, because an IAIKPKCS11 key may also implement the JCA RSA
        // interfaces.
        if (key instanceof IAIKPKCS11PrivateKey) {
            iaik.pkcs.pkcs11.objects.RSAPrivateKey pkcs11Key =
                    (iaik.pkcs.pkcs11.objects.RSAPrivateKey) ((IAIKPKCS11PrivateKey) key).getKeyObject();
            // The private key size comes from the length of the modulus attribute in bytes: 256
            // bytes gives 256 << 3 = 2048 bits.
            byte[] modulus = pkcs11Key.getModulus().getByteArrayValue();
            result = modulus.length << 3;
        } else if (key instanceof IAIKPKCS11PublicKey) {
            iaik.pkcs.pkcs11.objects.RSAPublicKey pkcs11Key =
                    (iaik.pkcs.pkcs11.objects.RSAPublicKey) ((IAIKPKCS11PublicKey) key).getKeyObject();
            // Public token keys are sized from their modulus-bits attribute, not from the modulus
            // bytes.
            result = pkcs11Key.getModulusBits().getLongValue().intValue();
        // Support non-PKCS#11 RSA private keys also.
        } else if (key instanceof RSAPrivateKey) {
            RSAPrivateKey rsaKey = (RSAPrivateKey) key;
            // Software keys use the bit length of the modulus; pkcs11Init itself only accepts
            // IAIKPKCS11Key instances.
            result = rsaKey.getModulus().bitLength();
        } else if (key instanceof RSAPublicKey) {
            RSAPublicKey rsaKey = (RSAPublicKey) key;
            result = rsaKey.getModulus().bitLength();
        } else {
            // A null key never reaches here; it was already rejected with NullPointerException at
            // the top.
            throw new InvalidKeyException(
                    "The provided key must be an IAIKPKCS11PrivateKey or an IAIKPKCS11PublicKey but it is : "
                            + key.toString());
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    protected int pkcs11GetBlockSize() {
        // Same as output size.
        return pkcs11GetOutputSize(1);
    }

    /**
     * {@inheritDoc}
     */
    protected Mechanism getDefaultMechanism() {
        // Not used by pkcs11Init, which always gets its mechanism from the mode and padding
        // through getMechanism.
        return DEFAULT_MECHANISM;
    }

    /**
     * {@inheritDoc}
     */
    protected String getDefaultMode() {
        return DEFAULT_MODE;
    }

    /**
     * {@inheritDoc}
     */
    protected String getDefaultPadding() {
        return DEFAULT_PADDING;
    }

    /**
     * {@inheritDoc}
     */
    protected Mechanism getMechanism() {
        // Caches the result: the table lookup runs again only after the mode or padding changed,
        // and both flags are cleared afterwards.
        if (modeChanged_ || paddingChanged_) {
            try {
                this.mechanism_ = getMechanismForModeAndPadding();
            } catch (NoSuchAlgorithmException e) {
                // A failed lookup is turned into null, which pkcs11Init reports as an unsupported
                // combination.
                this.mechanism_ = null;
            }
            this.modeChanged_ = false;
            this.paddingChanged_ = false;
        }
        return mechanism_;
    }

    /**
     * {@inheritDoc}
     */
    protected Mechanism getMechanismForModeAndPadding() throws NoSuchAlgorithmException {
        // Builds the lookup key; for example mode "ECB" and padding "OAEPWithSHA-1AndMGF1Padding"
        // become "ecb/oaepwithsha-1andmgf1padding".
        StringBuffer modePaddingBuffer = new StringBuffer(16);
        modePaddingBuffer.append(mode_);
        modePaddingBuffer.append('/');
        modePaddingBuffer.append(padding_);
        // Lower-casing makes matching case-insensitive, in line with isModeSupported and
        // isPaddingSupported.
        String modePadding = modePaddingBuffer.toString().toLowerCase();
        if (!modePaddingMechanisms_.containsKey(modePadding)) {
            throw new NoSuchAlgorithmException("Combination of mode and padding not supported: " + modePadding);
        }

        // The table entry is cloned next, and OAEP parameters are set only on the clone, so the
        // shared table entry stays unchanged.
        Mechanism mechanism = (Mechanism) modePaddingMechanisms_.get(modePadding);
        if (mechanism == null) {
            throw new NoSuchAlgorithmException("Combination of mode and padding not supported: " + modePadding);
        }
        // Return cloned instance here.
        mechanism = (Mechanism) mechanism.clone();

        // Determine mechanism parameters for OAEP padding.
        if (mechanism.equals(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP))) {
            // Determine hash used and create mechanism parameters.
            RSAPkcsOaepParameters mechanismParameters;
            Mechanism hashMechanism;
            String lowerCasePadding = padding_.toLowerCase();
            // Worked example: "oaepwithsha-1andmgf1padding" gives the suffix
            // "sha-1andmgf1padding", which matches "sha-1" and selects CKM_SHA_1.
            if (lowerCasePadding.startsWith("oaepwith")) {
                String hash = lowerCasePadding.substring("oaepwith".length());
                // Prefix tests allow both the dashed and undashed hash spellings found in the
                // table keys.
                if (hash.startsWith("sha-1") || hash.startsWith("sha1")) {
                    hashMechanism = Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_SHA_1);
                } else if (hash.startsWith("md5")) {
                    hashMechanism = Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_MD5);
                } else if (hash.startsWith("md2")) {
                    hashMechanism = Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_MD2);
                } else if (hash.startsWith("ripemd128") || hash.startsWith("ripemd-128")) {
                    hashMechanism = Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RIPEMD128);
                } else if (hash.startsWith("ripemd160") || hash.startsWith("ripemd-160")) {
                    hashMechanism = Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RIPEMD160);
                } else {
                    throw new NoSuchAlgorithmException("Requested hash algorithm for padding not supported: " + modePadding);
                }
                // Read MFG
                if (!hash.endsWith("andmgf1padding")) {
                    throw new NoSuchAlgorithmException("Unknown message generation function (MGF) in requested padding: " + modePadding);
                }
            } else {
                // "oaeppadding"
                hashMechanism = Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_SHA_1);
            }
            // MGF1 with SHA-1, source type data specified.
            mechanismParameters = new RSAPkcsOaepParameters(hashMechanism, 1L, 1L, null);
            // Set the dynamic parameters.
            mechanism.setParameters(mechanismParameters);
        }

        // A new Mechanism on every call; for non-OAEP paddings it has no parameters.
        return mechanism;
    }

    protected Hashtable getModePaddingMechanisms() {
        // The table is built lazily and stored in a static field, so all instances share the same
        // table after the first construction.
        if (cipherModePaddingMechansims_ == null) {
            Hashtable mappingTable = new Hashtable(15);

            // "nopadding" and "rawx509" both select raw RSA, with no padding applied by the token.
            mappingTable.put("ecb/nopadding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_X_509));
            mappingTable.put("none/nopadding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_X_509));

            mappingTable.put("ecb/pkcs1padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS));
            mappingTable.put("none/pkcs1padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS));

            mappingTable.put("ecb/oaeppadding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP));
            mappingTable.put("none/oaeppadding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP));
            mappingTable.put("ecb/oaep", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP));
            mappingTable.put("none/oaep", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP));
            mappingTable.put("ecb/oaepwithmd5andmgf1padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP));
            mappingTable.put("none/oaepwithmd5andmgf1padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP));
            mappingTable.put("ecb/oaepwithmd2andmgf1padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP));
            mappingTable.put("none/oaepwithmd2andmgf1padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP));
            mappingTable.put("ecb/oaepwithsha1andmgf1padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP));
            mappingTable.put("none/oaepwithsha1andmgf1padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP));
            mappingTable.put("ecb/oaepwithsha-1andmgf1padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP));
            mappingTable.put("none/oaepwithsha-1andmgf1padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP));
            mappingTable.put("ecb/oaepwithripemd128andmgf1padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP));
            mappingTable.put("none/oaepwithripemd128andmgf1padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP));
            mappingTable.put("ecb/oaepwithripemd-128andmgf1padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP));
            mappingTable.put("none/oaepwithripemd-128andmgf1padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP));
            mappingTable.put("ecb/oaepwithripemd160andmgf1padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP));
            mappingTable.put("none/oaepwithripemd160andmgf1padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP));
            mappingTable.put("ecb/oaepwithripemd-160andmgf1padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP));
            mappingTable.put("none/oaepwithripemd-160andmgf1padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP));

            // Both ISO 9796 spellings map to CKM_RSA_9796, which getUsedMechanismFeatures lists
            // only for sign and verify-recover.
            mappingTable.put("ecb/iso9796padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_9796));
            mappingTable.put("none/iso9796padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_9796));
            mappingTable.put("ecb/iso9796", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_9796));
            mappingTable.put("none/iso9796", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_9796));

            // Each of the 15 padding names accepted by isPaddingSupported has an entry for both
            // "ecb" and "none", 30 entries in all, so any accepted pair finds a mechanism.
            mappingTable.put("ecb/rawx509", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_X_509));
            mappingTable.put("none/rawx509", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_X_509));

            // The table is assigned only after it is complete, so the field never refers to a
            // half-filled table.
            cipherModePaddingMechansims_ = mappingTable;
        }
        return cipherModePaddingMechansims_;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean isModeSupported(String mode) {
        if (mode == null) {
            return false;
        }
        // Only "ecb" and "none" are accepted; an RSA operation handles a single block, so both map
        // to the same mechanisms.
        if (supportedModes_ == null) {
            Vector supportedModes = new Vector(1);
            supportedModes.add("ecb");
            supportedModes.add("none");
            supportedModes_ = supportedModes;
        }
        // Matching is case-insensitive: "ECB", "Ecb" and "ecb" are all accepted.
        return supportedModes_.contains(mode.toLowerCase());
    }

    /**
     * {@inheritDoc}
     */
    protected boolean isPaddingSupported(String padding) {
        if (padding == null) {
            return false;
        }
        // The 15 names here match the padding halves of the keys in getModePaddingMechanisms, so a
        // padding accepted here is always found by the lookup.
        if (supportedPaddings_ == null) {
            Vector supportedPaddings = new Vector(15);
            supportedPaddings.add("nopadding");
            supportedPaddings.add("pkcs1padding");
            supportedPaddings.add("oaeppadding");
            supportedPaddings.add("oaep");
            supportedPaddings.add("oaepwithmd5andmgf1padding");
            supportedPaddings.add("oaepwithmd2andmgf1padding");
            supportedPaddings.add("oaepwithsha1andmgf1padding");
            supportedPaddings.add("oaepwithsha-1andmgf1padding");
            supportedPaddings.add("oaepwithripemd128andmgf1padding");
            supportedPaddings.add("oaepwithripemd-128andmgf1padding");
            supportedPaddings.add("oaepwithripemd160andmgf1padding");
            supportedPaddings.add("oaepwithripemd-160andmgf1padding");
            supportedPaddings.add("iso9796padding");
            supportedPaddings.add("iso9796");
            supportedPaddings.add("rawx509");
            supportedPaddings_ = supportedPaddings;
        }
        // Matching is case-insensitive, so "OAEPWithSHA1AndMGF1Padding" is accepted as
        // "oaepwithsha1andmgf1padding".
        return supportedPaddings_.contains(padding.toLowerCase());
    }
}
