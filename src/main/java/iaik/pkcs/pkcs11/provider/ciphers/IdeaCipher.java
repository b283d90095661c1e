package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.IDEASecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * Implementation for PKCS#11 IDEA Ciphers.
 * 
 */
public class IdeaCipher extends BlockCipher {

  protected static final String CIPHER_NAME = "IDEA";

  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_IDEA_ECB);

  /**
   * Maps mode/padding strings to the mechanisms used by this implementation.
   * This variable is set by calling getModePaddingMechanisms(). It MUST NOT be
   * used directly since it may still be null.
   */
  protected static Hashtable cipherModePaddingMechansims_;

  /**
   * Returns the mechanisms used by this implementation, creating the array on
   * the first call.
   */
  @Override
  protected Mechanism[] getUsedMechanisms() {
    if (usedMechanisms_ == null) {
      // Built on first call and kept in usedMechanisms_, so later calls return the same array.
      usedMechanisms_ = new Mechanism[] { Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_IDEA_CBC_PAD), Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_IDEA_ECB), Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_IDEA_CBC) };
    }
    return usedMechanisms_;
  }

  @Override
  protected void checkKeyObject(Key keyObject) throws InvalidKeyException {
    // check capabilities
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    }
    if (!(keyObject instanceof IDEASecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside " + "IAIKPKCS11SecretKey must be of type IDEASecretKey");
    }
  }

  @Override
  protected String getAlgorithmName() {
    return CIPHER_NAME;
  }

  @Override
  protected Hashtable getModePaddingMechanisms() {
    // Filled lazily on the first call. Only the three lower-case "mode/padding" keys below map to
    // a mechanism.
    if (cipherModePaddingMechansims_ == null) {
      Hashtable hash = new Hashtable(3);

      hash.put("ecb/nopadding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_IDEA_ECB));
      hash.put("cbc/nopadding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_IDEA_CBC));
      hash.put("cbc/pkcs5padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_IDEA_CBC_PAD));

      cipherModePaddingMechansims_ = hash;
    }
    return cipherModePaddingMechansims_;
  }

  @Override
  protected Mechanism getDefaultMechanism() {
    return DEFAULT_MECHANISM;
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
      // Adds 15 bytes of headroom to the input length, e.g. 24 input bytes give 39. A negative
      // length returns -1.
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
    if (!(keyObject instanceof IDEASecretKey)) {
      throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a IDEA secret key but contains: "
          + keyObject.toString());
    }

    // Fixed at 128 bits for every IDEA key object. Unlike RC2 and RC4, the key's length attribute
    // is not read.
    return 128;
  }

  /**
   * Should return the PKCS#11 block size of this cipher.
   */
  @Override
  protected int pkcs11GetBlockSize() {
    // IDEA works on 8-byte blocks even though its key is 128 bits.
    return 8;
  }
}
