package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RC4SecretKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

/**
 * Implementation for PKCS#11 RC4 cipher.
 * 
 */
public class Rc4Cipher extends PKCS11Cipher {

  protected static final String CIPHER_NAME = "RC4";

  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC4);

  /**
   * Flag indicating whether debug output is requested.
   */
  private static final boolean DEBUG = false;

  @Override
  protected void checkKeyObject(Key keyObject) throws InvalidKeyException {
    // check capabilities
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    }
    if (!(keyObject instanceof RC4SecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside " + "IAIKPKCS11SecretKey must be of type RC4SecretKey");
    }
  }

  @Override
  protected String getAlgorithmName() {
    return CIPHER_NAME;
  }

  /**
   * Checks whether the given mode is supported by this cipher.
   * 
   * @param mode The mode string as returned by Cipher.getAlgorithm().
   * @return true if the given mode is suppored, false otherwise.
   */
  @Override
  protected boolean isModeSupported(String mode) {
    // A null mode or "NONE" in any letter case is accepted. RC4 has no block modes.
    return (mode == null) || mode.equalsIgnoreCase("NONE");
  }

  /**
   * Checks whether the given padding is supported by this cipher.
   * 
   * @param padding The padding string as returned by Cipher.getAlgorithm().
   * @return true if the given padding is suppored, false otherwise.
   */
  @Override
  protected boolean isPaddingSupported(String padding) {
    // A null padding or "NoPadding" in any letter case is accepted. A stream cipher adds no
    // padding.
    return (padding == null) || padding.equalsIgnoreCase("NoPadding");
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
      // Output length equals input length, e.g. 10 bytes in give 10 bytes out. A negative length
      // returns -1.
      maxLen = inLen;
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
    if (!(keyObject instanceof RC4SecretKey)) {
      throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a RC4 secret key but contains: "
          + keyObject.toString());
    }
    // byte size is in PKCS#11 structures and values, not bit size:
    int byteSize = ((RC4SecretKey) keyObject).getValueLen().getLongValue().intValue();
    // The value length is in bytes, e.g. a 16-byte key gives 128 bits.
    return 8 * byteSize;
  }

  @Override
  protected int pkcs11GetBlockSize() {
    // A block size of 1 marks RC4 as byte-oriented, with no block alignment.
    return 1;
  }

  /**
   * PKCS#11 specific Cipher initialization method. It checks the operation
   * mode, stores the given key in the field key_, checks the key object and
   * sets the mechanism. Finally <code>initialize</code> is called for the
   * PKCS#11 specific initialization.
   * <p>
   * The opMode must be one of <code>Cipher.ENCRYPT_MODE</code>,
   * <code>Cipher.DECRYPT_MODE</code>, <code>Cipher.WRAP_MODE</code> or
   * <code>Cipher.UNWRAP_MODE</code>.
   * 
   * @param opMode Current operation mode (WRAP, UNWRAP, DECRYPT, ENCRYPT).
   * @param key The key used in the operation.
   * @param parameterSpec The parameters to use in the operation. Must be null.
   * @param random The random number generator to use in the operation. This is
   *          ignored here.
   * @throws InvalidAlgorithmParameterException If the provided algorithm
   *           parameters are invalid.
   * @throws InvalidKeyException If the provided key is not an appropriate key.
   */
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

    // check the keyObject_:
    checkKeyObject(keyObject_);

    // check parameterSpec
    if (parameterSpec != null) {
      // Any non-null spec is rejected, because RC4 takes no IV or other parameters.
      throw new InvalidAlgorithmParameterException("This cipher does not support AlgorithmParameterSpec.");
    }

    // getMechanism() here always returns DEFAULT_MECHANISM, so the null check below can only fail
    // if that constant is null.
    mechanism_ = this.getMechanism();

    if (mechanism_ == null) {
      throw new IAIKPkcs11Exception("This cipher object is not corretly initialized.");
    }

    // perform additional (cipher specific) initialization:
    initialize();
  }

  /**
   * Returns the default mechanism of this cipher.
   * 
   * @return The default mechanism.
   */
  @Override
  protected Mechanism getDefaultMechanism() {
    return Rc4Cipher.DEFAULT_MECHANISM;
  }

  /**
   * This method returns the PKCS#11 mechanism to use. In RC4 this is simple, as
   * no parameters are required.
   * 
   * @return The mechanism to be used.
   */
  @Override
  protected Mechanism getMechanism() {
    // The mode and padding fields are ignored, and the mechanism is used with no parameters.
    return Rc4Cipher.DEFAULT_MECHANISM;

  }

}
