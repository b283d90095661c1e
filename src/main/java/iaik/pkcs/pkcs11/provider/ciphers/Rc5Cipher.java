package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RC5SecretKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.parameters.RC5CbcParameters;
import iaik.pkcs.pkcs11.parameters.RC5Parameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.RC5ParameterSpec;

public class Rc5Cipher extends BlockCipher {

  /**
   * Debug flag to turn on debugging output.
   */
  private static final boolean DEBUG = false;

  /**
   * Set when a new RC5ParameterSpec has been given, so that the mechanism parameters must be set again.
   */
  protected boolean rc5ParameterSpecChanged_;

  /**
   * The used RC5ParameterSpec, also used to determine the block size in the pkcs11GetBlockSize() method.
   */
  protected RC5ParameterSpec rc5ParameterSpec_;

  protected static final String CIPHER_NAME = "RC5";

  protected static Hashtable cipherModePaddingMechansims_;

  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC5_ECB);

  /**
   * Get an array of the mechanisms used by this class.
   * 
   * @return The mechanisms used by this class.
   */
  protected Mechanism[] getUsedMechanisms () {
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] { Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC5_CBC_PAD), Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC5_ECB), Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC5_CBC) };
    }
    return usedMechanisms_;
  }

  /**
   * Checks that the key object is an RC5 secret key.
   */
  protected void checkKeyObject (Key keyObject) throws InvalidKeyException {
    if (keyObject == null) {
      throw new NullPointerException ("Argument \"keyObject\" must not be null.");
    }
    if (!(keyObject instanceof RC5SecretKey)) {
      throw new InvalidKeyException ("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type RC5SecretKey");
    }
  }

  protected String getAlgorithmName () {
    return CIPHER_NAME;
  }

  /**
   * Get a Hashtable matching the supported mode/padding combinations to their mechnisms.Use a local buffer to store the
   * expensive mapping.
   * 
   * @return A Hashtable matching the supported mode/padding combinations to their mechnisms.
   */
  protected Hashtable getModePaddingMechanisms () {
    // The map is built lazily once and then shared by all instances through the static field; its
    // keys are lowercase "mode/padding" strings.
    if (cipherModePaddingMechansims_ == null) {
      Hashtable map = new Hashtable (3);
      map.put ("ecb/nopadding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC5_ECB));
      map.put ("cbc/nopadding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC5_CBC));
      map.put ("cbc/pkcs5padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC5_CBC_PAD));
      cipherModePaddingMechansims_ = map;
    }
    return cipherModePaddingMechansims_;
  }

  /**
   * The default mechanism to use.
   * 
   * @return The default mechanism to use.
   */
  protected Mechanism getDefaultMechanism () {
    return DEFAULT_MECHANISM;
  }

  /**
   * The RC5 Mechanism that is used, get it by the chosen mode, padding and RC5ParameterSpec used. The returned instance
   * is cached in an instance variable. <br>
   * The mechanism is returned with the needed parameters inside (by setting the parameters of the mechanism that will be
   * used).
   * 
   * @return The RC5 Mechanism that is used.
   */
  protected Mechanism getMechanism () {
    // The mechanism and its parameters are rebuilt only after mode, padding or spec changed;
    // otherwise the cached mechanism_ is returned as is.
    if (modeChanged_ || paddingChanged_ || rc5ParameterSpecChanged_) {
      Mechanism mechanism = null;

      try {
        // An unsupported mode/padding pair leaves the mechanism null; pkcs11Init turns that null
        // into an exception.
        mechanism = getMechanismForModeAndPadding ();
      } catch (NoSuchAlgorithmException nsae) {
        // mechanism stays null
      }

      // set the parameters
      if ((mechanism != null) && (mode_.equalsIgnoreCase ("ecb")) && (rc5ParameterSpec_ != null)) {
        // ECB carries only word size and rounds, with no IV.
        int wordsize = rc5ParameterSpec_.getWordSize () / 8;
        int rounds = rc5ParameterSpec_.getRounds ();
        mechanism.setParameters (new RC5Parameters (wordsize, rounds));
      } else if ((mechanism != null) && (mode_.equalsIgnoreCase ("cbc")) && (rc5ParameterSpec_ != null)) {
        int wordsize = rc5ParameterSpec_.getWordSize () / 8;
        int rounds = rc5ParameterSpec_.getRounds ();
        // The IV must be non-null here; pkcs11Init rejects a CBC spec without one.
        byte[] iv = rc5ParameterSpec_.getIV ();
        mechanism.setParameters (new RC5CbcParameters (wordsize, rounds, iv));
      }

      // The flags are cleared even when the mechanism is null, so later calls return the cached
      // null until mode, padding or spec change again.
      mechanism_ = mechanism;
      modeChanged_ = false;
      paddingChanged_ = false;
      rc5ParameterSpecChanged_ = false;
    }

    return mechanism_;
  }

  /**
   * Get the output size for the actually set cipher for the given input length.
   * 
   * @param inputLen
   *          The length of the input.
   * @return The output size for the given input length, or -1 if the input length is negative.
   */
  protected int pkcs11GetOutputSize (int inputLen) {
    // Worked example: a block size of 8 and an input length of 20 give 8*2 + 20 - 1 = 35. A
    // negative length yields -1 instead of a size.
    return (inputLen >= 0) ? (engineGetBlockSize () << 1) + inputLen - 1 : -1;
  }

  /**
   * Get and return the key size in bits from the given key.
   * 
   * @param key
   *          The key whose size is requested. Must not be null.
   * @return The key size of the given key.
   * @exception InvalidKeyException
   *              If the given key is not a IAIKPKCS11SecretKey or the key does not contain an RC5SectretKey.
   */
  protected int pkcs11GetKeySize (java.security.Key key) throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException ("Argument \"key\" must not be null.");
    }
    if (!(key instanceof IAIKPKCS11SecretKey)) {
      throw new InvalidKeyException ("The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString ());
    }
    SecretKey sKey = (SecretKey) ((IAIKPKCS11SecretKey) key).getKeyObject ();
    if (!(sKey instanceof RC5SecretKey)) {
      throw new InvalidKeyException ("The provided IAIKPKCS11SecretKey must contain a RC5 secret key but contains: "
          + sKey.toString ());
    }
    // The value length is shifted left by 3 to convert bytes to bits, so a 16-byte key reports
    // 128.
    return ((RC5SecretKey) sKey).getValueLen ().getLongValue ().intValue () << 3;
  }

  /**
   * Get the block size, which is twice the word size of the set RC5ParameterSpec, or -1 if no RC5ParameterSpec is set.
   */
  protected int pkcs11GetBlockSize () {
    // Worked example: a word size of 32 bits gives 8 bytes. Before pkcs11Init has stored a spec, this
    // returns -1.
    return (rc5ParameterSpec_ != null) ? (rc5ParameterSpec_.getWordSize () >> 2) : -1;
  }

  /**
   * Initialize this Cipher. In ECB and CBC mode a RC5ParameterSpec is required in params, in CBC mode it must contain an
   * IV. This method sets the fields and calls initialize() in the end.
   */
  protected void pkcs11Init (int opmode, java.security.Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    if ((opmode != Cipher.ENCRYPT_MODE) && (opmode != Cipher.DECRYPT_MODE) && (opmode != Cipher.UNWRAP_MODE)
        && (opmode != Cipher.WRAP_MODE)) {
      throw new IAIKPkcs11Exception ("Unknown operation mode: " + opmode);
    }
    operationMode_ = opmode;

    // check the key
    if (!(key instanceof IAIKPKCS11SecretKey)) {
      throw new InvalidKeyException ("key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey!");
    }
    key_ = (IAIKPKCS11SecretKey) key;
    keyObject_ = key_.getKeyObject ();
    // A null key object from the provider key ends here in a NullPointerException.
    checkKeyObject (keyObject_);

    // check the ParameterSpecs
    if (mode_.equalsIgnoreCase ("ecb")) {
      if ((params == null) || (!(params instanceof RC5ParameterSpec))) {
        throw new InvalidAlgorithmParameterException ("RC5ParameterSpec required, but parameterSpecs is: " + params);
      }
      rc5ParameterSpec_ = (RC5ParameterSpec) params;
      // Flagging the new spec makes getMechanism rebuild the parameters even when mode and padding
      // are unchanged.
      rc5ParameterSpecChanged_ = true;
    } else if (mode_.equalsIgnoreCase ("cbc")) {
      if ((params == null) || (!(params instanceof RC5ParameterSpec))) {
        throw new InvalidAlgorithmParameterException ("RC5ParameterSpec required, but parameterSpecs is: " + params);
      }
      rc5ParameterSpec_ = (RC5ParameterSpec) params;
      rc5ParameterSpecChanged_ = true;
      if (rc5ParameterSpec_.getIV () == null) {
        throw new InvalidAlgorithmParameterException (
            "Initialization vector required in RC5ParameterSpec in CBC mode, in the given RC5ParameterSpec it is null.");
      }
    }

    // set the mechanism, generate a RC5 Mechanism based on the set mode/ padding and RC5ParameterSpec.
    mechanism_ = getMechanism ();
    // Mode/padding pairs missing from getModePaddingMechanisms end here, before any token
    // operation starts.
    if (mechanism_ == null) {
      throw new IAIKPkcs11Exception ("The currently selected combination of mode and padding is not supported: "
          + mode_ + "/" + padding_);
    }

    // initialize the cipher operation on the token
    initialize ();
  }
}
