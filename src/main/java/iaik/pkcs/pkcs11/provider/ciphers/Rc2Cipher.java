package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RC2SecretKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.parameters.RC2CbcParameters;
import iaik.pkcs.pkcs11.parameters.RC2Parameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * Implementation for PKCS#11 RC2 Ciphers.
 * <p>
 * In this class we additionally place a reference to the
 * <code>RC2ParameterSpec</code> object provided.
 * 
 */
public class Rc2Cipher extends BlockCipher {

  /**
   * Flag indicating whether debug output should be given.
   */
  private static final boolean DEBUG = false;

  protected static final String CIPHER_NAME = "RC2";

  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC2_ECB);

  /**
   * Maps mode/padding strings to the mechanisms used by this implementation.
   * This variable is set by calling getModePaddingMechanisms(). It MUST NOT be
   * used directly since it may still be null.
   */
  protected static Hashtable cipherModePaddingMechansims_;

  /**
   * Keeps reference to RC2ParameterSpec provided in pkcs11Init(...), used to
   * set the parameters of the mechanism.
   */
  protected RC2ParameterSpec rc2ParameterSpec_;

  /**
   * Indicates whether the rc2ParameterSpec_ changed so that we need to
   * recalculate the mechanism_.
   */
  protected boolean rc2ParameterSpecChanged_;

  /**
   * Returns the mechanisms used by this implementation, creating the array on
   * the first call.
   */
  @Override
  protected Mechanism[] getUsedMechanisms() {
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] { Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC2_CBC_PAD), Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC2_ECB), Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC2_CBC) };
    }
    return usedMechanisms_;
  }

  @Override
  protected void checkKeyObject(Key keyObject) throws InvalidKeyException {
    // check capabilities
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    }
    if (!(keyObject instanceof RC2SecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type RC2SecretKey");
    }
  }

  @Override
  protected String getAlgorithmName() {
    return CIPHER_NAME;
  }

  @Override
  protected Hashtable getModePaddingMechanisms() {
    if (cipherModePaddingMechansims_ == null) {
      Hashtable hash = new Hashtable(3);

      hash.put("ecb/nopadding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC2_ECB));
      hash.put("cbc/nopadding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC2_CBC));
      hash.put("cbc/pkcs5padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC2_CBC_PAD));

      cipherModePaddingMechansims_ = hash;
    }
    return cipherModePaddingMechansims_;
  }

  @Override
  protected Mechanism getDefaultMechanism() {
    return DEFAULT_MECHANISM;
  }

  @Override
  protected Mechanism getMechanism() {
    // check if mode Info has changed and update mechanism if nessessary:
    if ((modeChanged_ || paddingChanged_ || rc2ParameterSpecChanged_)) {
      Mechanism mech = null;

      try {
        // An unsupported mode/padding combination leaves mech null. pkcs11Init turns that null
        // into an IAIKPkcs11Exception.
        mech = getMechanismForModeAndPadding();
      }
      catch (NoSuchAlgorithmException ex) {
        // no supported mechanism; mech stays null
      }

      // We need to additionally get effective-bits:
      if ((mech != null) && mode_.equalsIgnoreCase("ecb") && (rc2ParameterSpec_ != null)) {
        // ECB needs only the effective key bits, so no IV is passed.
        int beffective = rc2ParameterSpec_.getEffectiveKeyBits();

        mech.setParameters(new RC2Parameters(beffective));
      }
      else if ((mech != null) && mode_.equalsIgnoreCase("cbc") && (rc2ParameterSpec_ != null)) {
        // CBC needs the effective key bits and the IV from the same spec.
        int beffective = rc2ParameterSpec_.getEffectiveKeyBits();
        byte[] iv = rc2ParameterSpec_.getIV();

        mech.setParameters(new RC2CbcParameters(beffective, iv));
      }
      // All flags are cleared even when mech is null, so repeated calls keep returning null until
      // mode, padding or spec change again.
      mechanism_ = mech;
      modeChanged_ = false;
      paddingChanged_ = false;
      rc2ParameterSpecChanged_ = false;
    }
    return mechanism_;
  }

  /**
   * Method for derived classes to return the PKCS#11 output size that accounts
   * for padding etc.
   * 
   * @param inLen The input length of the operation.
   * @return The buffer size needed for the operation without providing output
   *         buffer.
   */
  @Override
  protected int pkcs11GetOutputSize(int inLen) {
    int maxLen = -1;

    if (inLen >= 0) {
      maxLen = inLen + 15;
    }
    return maxLen;
  }

  /**
   * This method should return the key size of the key used in this operation in
   * bits, e.g. it should return 56 for DES or 168 for 3DES, or 8 * keyLen for
   * RC2 and so on.
   * 
   * @param key The key used.
   * @return The number of bits of the key used while the operation.
   * @throws InvalidKeyException If the provided key is not an appropriate key.
   */
  @Override
  protected int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (!(key instanceof IAIKPKCS11SecretKey)) {
      throw new InvalidKeyException("The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString());
    }
    SecretKey keyObject = (SecretKey) ((IAIKPKCS11SecretKey) key).getKeyObject();
    if (!(keyObject instanceof RC2SecretKey)) {
      throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a RC2 secret key but contains: "
          + keyObject.toString());
    }
    // byte size is in PKCS#11 structures and values, not bit size:
    int byteSize = ((RC2SecretKey) keyObject).getValueLen().getLongValue().intValue();
    // The value length is in bytes, e.g. a 16-byte key gives 128 bits. This counts the raw key
    // length, not the effective bits from the spec.
    return 8 * byteSize;
  }

  /**
   * Should return the PKCS#11 block size of this cipher.
   */
  @Override
  protected int pkcs11GetBlockSize() {
    return 8;
  }

  @Override
  protected void pkcs11Init(int opMode, java.security.Key key, AlgorithmParameterSpec parameterSpec, SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    if ((opMode != Cipher.ENCRYPT_MODE) && (opMode != Cipher.DECRYPT_MODE) && (opMode != Cipher.WRAP_MODE)
        && (opMode != Cipher.UNWRAP_MODE)) {
      throw new IAIKPkcs11Exception("Unknown operation mode: " + opMode);
    }
    // Stored before the key is checked, so a rejected key still leaves the new operation mode
    // recorded.
    this.operationMode_ = opMode;
    if (!(key instanceof IAIKPKCS11SecretKey)) {
      throw new InvalidKeyException("key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey!");
    }
    // store key objects:
    key_ = (IAIKPKCS11SecretKey) key;
    keyObject_ = key_.getKeyObject();

    checkKeyObject(keyObject_);

    // Only ECB and CBC demand an RC2ParameterSpec. For any other mode the given spec is neither
    // checked nor stored.
    if (mode_.equalsIgnoreCase("ecb")) {
      // check parameterSpec:
      if ((parameterSpec == null) || !(parameterSpec instanceof RC2ParameterSpec)) {
        throw new InvalidAlgorithmParameterException("RC2ParameterSpec required, but parameterSpecs is: "
            + parameterSpec);
      }

      rc2ParameterSpec_ = (RC2ParameterSpec) parameterSpec;
      // Setting the flag forces getMechanism() to rebuild the mechanism with this spec's effective
      // bits.
      rc2ParameterSpecChanged_ = true;

    }
    else if (mode_.equalsIgnoreCase("cbc")) {
      // check parameterSpec:
      if ((parameterSpec == null) || !(parameterSpec instanceof RC2ParameterSpec)) {
        throw new InvalidAlgorithmParameterException("RC2ParameterSpec required, but parameterSpecs is: "
            + parameterSpec);
      }

      rc2ParameterSpec_ = (RC2ParameterSpec) parameterSpec;
      rc2ParameterSpecChanged_ = true;

      // The spec is stored and flagged before this check, so a missing IV still leaves it in place
      // when the exception is thrown.
      if (rc2ParameterSpec_.getIV() == null) {
        throw new InvalidAlgorithmParameterException("Initialization vector required in RC2ParameterSpec in CBC mode, "
            + "in the given RC2ParameterSpec it is null.");
      }
    }

    // This must come after the spec is stored, otherwise the mechanism would carry stale effective
    // bits or IV.
    mechanism_ = this.getMechanism();

    if (mechanism_ == null) {
      throw new IAIKPkcs11Exception("The currently selected combination of mode and padding is not supported: "
          + mode_ + "/" + padding_);
    }

    // perform additional (cipher specific) initialization:
    initialize();
  }
}
