package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.parameters.InitializationVectorParameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements a PKCS#11 cipher for a generic symmetric block cipher algorithm.
 * It fulfills the abstract super class <em>PKCS11Cipher</em>.
 * It is used in the various JCE CIPHER API implementation classes in order to allow data encryption with symmetric block ciphers.
 */
public abstract class BlockCipher extends PKCS11Cipher
{
  protected static final String DEFAULT_MODE = "ECB";
  protected static final String DEFAULT_PADDING = "NoPadding";

  private static final boolean DEBUG = false;

  /**
   * The supported modes.
   */
  protected static Vector supportedModes_;

  /**
   * The supported paddings.
   */
  protected static Vector supportedPaddings_;

  /* IV parameter spec stuff (used for direct initialization with an IV parameter inside an algorithm parameter spec). */
  protected IvParameterSpec ivParameterSpec_;
  /* True if the IV parameter spec has changed, therefore a new mechanism needs to be set. */
  protected boolean ivParameterSpecChanged_;

  /** The <em>Hashtable</em> containing the mode/padding combinations and their mechanisms. */
  protected Hashtable modePaddingMechanisms_ = getModePaddingMechanisms();

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked error, so callers need no
   * checked handler.
   */
  static Class classForName (String name)
  {
     try {
        return Class.forName (name);
     } catch (ClassNotFoundException ex) {
        throw new NoClassDefFoundError (ex.getMessage());
     }
  }

  /**
   * The construction is done by setting the default mode and padding.
   */
  public BlockCipher ()
  {
    // call super class constructor.
    super();
    // set the default mode and padding.
    mode_  = getDefaultMode();
    // The defaults ECB and NoPadding form "ecb/nopadding", which every shown subclass maps to its
    // default ECB mechanism.
    padding_ = getDefaultPadding();
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#getUsedMechanismFeatures()
   */
  protected MechanismInfo[][] getUsedMechanismFeatures ()
  {
    if (usedMechanismInfos_ == null) {
      MechanismInfo mechanismInfoEncrypt = new MechanismInfo();
      mechanismInfoEncrypt.setEncrypt(true);
      MechanismInfo mechanismInfoDecrypt = new MechanismInfo();
      mechanismInfoDecrypt.setDecrypt(true);

      // There are three rows, one per entry in a subclass's getUsedMechanisms, and each row
      // requires both encrypt and decrypt. The two info objects are shared by all rows, and the
      // array is built only once.
      usedMechanismInfos_ = new MechanismInfo[][] {
        {mechanismInfoEncrypt, mechanismInfoDecrypt},
        {mechanismInfoEncrypt, mechanismInfoDecrypt},
        {mechanismInfoEncrypt, mechanismInfoDecrypt}
      };
    }
    return usedMechanismInfos_;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#checkKeyObject(iaik.pkcs.pkcs11.objects.Key)
   */
  protected void checkKeyObject (Key keyObject)
    throws InvalidKeyException
  {
    // A null key object raises NullPointerException, not InvalidKeyException.
    if (keyObject == null)
      throw new NullPointerException("Argument \"keyObject\" must not be null.");

    if ( ! (keyObject instanceof iaik.pkcs.pkcs11.objects.SecretKey))
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type SecretKey");
  }

  protected void pkcs11Init (int operationMode, java.security.Key key, AlgorithmParameters parameters, SecureRandom random)
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    try {
      AlgorithmParameterSpec parameterSpec = null;
      if (parameters != null) {
        // look for IvParameterSpec implementation
        Class parameterSpecClass = null;
        // The class is looked up by name once and cached in the static ivParameterSpecClass.
        if (ivParameterSpecClass != null) {
          parameterSpecClass = ivParameterSpecClass;
        } else {
          parameterSpecClass = classForName("javax.crypto.spec.IvParameterSpec");
          ivParameterSpecClass = parameterSpecClass;
        }
        // Parameters that cannot be expressed as an IvParameterSpec raise
        // InvalidParameterSpecException, which is reported as InvalidAlgorithmParameterException.
        parameterSpec = parameters.getParameterSpec(parameterSpecClass);
      }
      // Kept so that pkcs11GetParameters can return it when no IV is in use.
      parameters_ = parameters;
      pkcs11Init(operationMode, key, parameterSpec, random);
    } catch (InvalidParameterSpecException e) {
      throw new InvalidAlgorithmParameterException(e.toString());
    }
  }

  /* cached class object of IvParameterSpec */
  static Class ivParameterSpecClass;

  protected void pkcs11Init (int operationMode, java.security.Key key, AlgorithmParameterSpec parameterSpec, SecureRandom random)
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    // Only encrypt, decrypt, wrap and unwrap are accepted; any other value raises
    // IAIKPkcs11Exception.
    if (operationMode != Cipher.ENCRYPT_MODE && operationMode != Cipher.DECRYPT_MODE &&
        operationMode != Cipher.UNWRAP_MODE && operationMode != Cipher.WRAP_MODE)
      throw new IAIKPkcs11Exception("Unknown operation mode: " + operationMode);

    // instanceof is false for null, so a null key also ends here with InvalidKeyException.
    if ( ! (key instanceof IAIKPKCS11SecretKey))
      throw new InvalidKeyException("key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey!");

    IAIKPKCS11Key pkcs11SecretKey = (IAIKPKCS11SecretKey) key;
    Key keyObject = pkcs11SecretKey.getKeyObject();
    checkKeyObject(keyObject);

    AlgorithmParameterSpec usedParameterSpec = parameterSpec;

    // ECB mode takes no parameters.
    if (mode_.equalsIgnoreCase("ecb") && parameterSpec != null)
      throw new InvalidAlgorithmParameterException("AlgorithmParameterSpec not supported in ECB mode, but parameterSpecs is: " + parameterSpec);
    if (mode_.equalsIgnoreCase("cbc")) {
      // Only CBC encryption may run without a given IV. In that case a random IV of one block is
      // made: 16 bytes for AES, 8 for the CAST ciphers. Decryption must be given the IV that was
      // used to encrypt.
      if (operationMode == Cipher.ENCRYPT_MODE &&
          parameterSpec == null) {
        // create my own IV
        SecureRandom secureRandom = getDelegateProvider().getSecureRandom(null);
        int blockSize = pkcs11GetBlockSize();
        if (blockSize < 0)
          throw new InvalidAlgorithmParameterException("No IV specified and unknown block size of cipher");
        byte[] initialVector = new byte[blockSize];
        secureRandom.nextBytes(initialVector);
        usedParameterSpec = new IvParameterSpec(initialVector);
      }

      if (usedParameterSpec == null || ! (usedParameterSpec instanceof IvParameterSpec))
        throw new InvalidAlgorithmParameterException("AlgorithmParameterSpec IvParameterSpec required in CBC mode, but parameterSpecs is: " + usedParameterSpec);
    }

    key_ = pkcs11SecretKey;
    keyObject_ = keyObject;
    operationMode_ = operationMode;
    // This is null in ECB mode; in CBC mode it has passed the IvParameterSpec check above.
    ivParameterSpec_ = (IvParameterSpec) usedParameterSpec;
    // This must be set before getMechanism, so that the mechanism is rebuilt with the new IV even
    // when mode and padding are unchanged.
    ivParameterSpecChanged_ = true;
    mechanism_ = getMechanism();
    if (mechanism_ == null) {
      throw new IAIKPkcs11Exception("The currently selected combination of mode and padding is not supported: " + mode_ + "/" + padding_);
    }

    // Runs only after mechanism_ holds the mechanism for the current mode, padding and IV.
    initialize();
  }

  /**
   * Get the AlgorithmParameters of this cipher, built from the current IV parameter spec.
   *
   * @return  the parameters used with this cipher, or
   * <code>null</code> if this cipher does not use any parameters.
   */
  protected AlgorithmParameters pkcs11GetParameters ()
  {
    // convert the IV,
    if (ivParameterSpec_ != null) {
      // A new parameters object is taken from the software delegate on every call, because
      // AlgorithmParameters can be initialized only once.
      AlgorithmParameters parameters = getDelegateProvider().getParameters(getAlgorithmName());
      if (parameters == null)
        throw new IAIKPkcs11Exception("No algorithm parameters implementation available from software delegate");
      parameters_ = parameters;
      try {
        // Initialized on every call so the result reflects the current IV, including one
        // generated during init.
        parameters_.init(ivParameterSpec_);
      } catch (InvalidParameterSpecException e) {
        throw new IAIKPkcs11Exception("Could not convert IV parameter spec to parameters: " + e);
      }
    }
    // With no IV, as in ECB mode, this is whatever was passed to init, possibly null.
    return parameters_;
  }

  /**
   * Returns the IV of the current IV parameter spec.
   *
   * @return the IV currently used by the cipher, or <code>null</code> if there is none.
   */
  protected byte[] pkcs11GetIV ()
  {
      return (ivParameterSpec_ != null) ? ivParameterSpec_.getIV() : null;
  }

  /**
   * Retrieve the default mode.
   *
   * @return The default mode (one of ECB, CBC , ...).
   */
  protected String getDefaultMode ()
  {
    return DEFAULT_MODE;
  }

  /**
   * Retrieve the default padding.
   *
   * @return The default padding (one of NoPadding, PKCS5Padding , ...).
   */
  protected String getDefaultPadding ()
  {
    return DEFAULT_PADDING;
  }

  /**
   * This looks for and returns the mechanism corresponding to the currently selected mode (if any).
   * This mechanism is returned as a new <em>Mechanism</em> object (as in Token API).
   * If the mechanism may have changed (e.g. due to a set mode or padding), the mechanism_ is automatically adapted.
   *
   * @return The <em>mechanism</em> corresponding with the chosen mode or <em>null</em> if there is no match.
   */
  protected Mechanism getMechanism()
  {
    Mechanism result = mechanism_;

    // update the mechanism when mode, padding or IV changed.
    if (modeChanged_ || paddingChanged_ || ivParameterSpecChanged_) {
      Mechanism newMechanism = null;
      try {
        // An unsupported combination leaves newMechanism null; pkcs11Init turns that into an
        // exception.
        newMechanism = getMechanismForModeAndPadding();
      } catch (NoSuchAlgorithmException ex) {
        // nothing to do. in this case no mechanism is found and thus null is returned
      }

      // set the IV for CBC mode.
      if ((newMechanism != null) && mode_.equalsIgnoreCase("cbc") && (ivParameterSpec_ != null)) {
        byte[] initialVector = null;

        // get the IV from the provided parameter spec.
        if (ivParameterSpec_ != null) {
          initialVector = ivParameterSpec_.getIV();
        }

        // set the IV in the new mechanism.
        newMechanism.setParameters(new InitializationVectorParameters(initialVector));
      }

      // set the new mechanism.
      result = newMechanism;

      // reset the change flags.
      modeChanged_ = false;
      // The flags are cleared even when no mechanism was found. The next call then returns the
      // cached null until mode, padding or IV change again.
      paddingChanged_ = false;
      ivParameterSpecChanged_ = false;

      // set the new mechanism.
      mechanism_ = result;
    }

    return result;
  }

  /**
   * This looks for and returns the mechanism corresponding to the currently selected mode and padding (if any).
   * This mechanism is returned as a new <em>Mechanism</em> object (as in Token API).
   *
   * @return The <em>mechanism</em> corresponding with the chosen mode or <em>null</em> if there is no match.
   * @exception NoSuchAlgorithmException If no appropriate mechanism can be found.
   */
  protected Mechanism getMechanismForModeAndPadding ()
    throws NoSuchAlgorithmException
  {
    // create the mode/padding identifier
    final StringBuffer identifierBuffer = new StringBuffer(16);
    // modePaddingMechanisms_ is filled by a field initializer during BlockCipher construction,
    // before subclass fields are set. Subclass tables therefore live in static fields, as the
    // shown ones do.
    identifierBuffer.append(mode_).append('/').append(padding_);
    // Lowercased so that matching ignores case: "CBC" and "PKCS5Padding" become
    // "cbc/pkcs5padding".
    String modePaddingIdentifier = identifierBuffer.toString().toLowerCase();
    // check if a mechanism is supported.
    if (! modePaddingMechanisms_.containsKey(modePaddingIdentifier))
      throw new NoSuchAlgorithmException("Combination of mode and padding not supported: " + modePaddingIdentifier);
    // get the mechanism.
    Mechanism mechanism = (Mechanism) modePaddingMechanisms_.get(modePaddingIdentifier);
    if (mechanism == null)
      throw new NoSuchAlgorithmException("Combination of mode and padding not supported: " + modePaddingIdentifier);
    // clone it so that we can store a parameter in this mechanism without affecting the other clones.
    mechanism = (Mechanism)(mechanism.clone());
    return mechanism;
  }

  /**
   * Method used to determine whether a desired mode is supported.
   *
   * @param mode
   * 	The mode one wants to know about.
   *
   * @return	True if the mode is supported, false otherwise.
   */
  protected boolean isModeSupported (String mode)
  {
    boolean result = false;

    // A null mode gives false; otherwise the comparison ignores case.
    if (mode != null) {
      // The list is shared by all block cipher instances and built on first use.
      if (supportedModes_ == null) {
        Vector modes = new Vector(2);
        modes.add("ecb"); modes.add("cbc");
        supportedModes_ = modes;
      }

      result = supportedModes_.contains(mode.toLowerCase());
    }

    return result;
  }

  /**
   * Method used to determine whether a padding scheme is supported.
   *
   * @param	padding
   * 			The padding scheme one is interested in.
   *
   * @return	True if the given padding scheme is supported, false otherwise.
   */
  protected boolean isPaddingSupported (String padding)
  {
    boolean result = false;

    // A null padding gives false. The shared list is built on first use, and the comparison
    // ignores case.
    if (padding != null) {
      if (supportedPaddings_ == null) {
        Vector paddings = new Vector(2);
        paddings.add("nopadding"); paddings.add("pkcs5padding");
        supportedPaddings_ = paddings;
      }

      result = supportedPaddings_.contains(padding.toLowerCase());
    }

    return result;
  }

  /**
   * Return the table containing the mode/padding mechanisms.
   * This method needs to be implemented by a derived block cipher.
   *
   * @return A table containing mode/padding to mechanism mappings.
   */
  protected abstract Hashtable getModePaddingMechanisms ();

  /**
   * Return the default mechanism of this cipher.
   * This method needs to be implemented by a derived block cipher.
   *
   * @return the default mechanism for this cipher.
   */
  protected abstract Mechanism getDefaultMechanism ();

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11GetKeySize(java.security.Key)
   */
  protected abstract int pkcs11GetKeySize (java.security.Key key) throws InvalidKeyException;

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11GetBlockSize()
   */
  protected abstract int pkcs11GetBlockSize ();

} /* end class BlockCipher */
