package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * This class implements a PKCS#11 cipher for the AES algorithm.
 * It fulfills the abstract super class <em>PKCS11Cipher</em>.
 * It is used in the various JCE CIPHER API implementation classes in order to allow data encryption with AES.
 */
public class AesCipher extends BlockCipher
{
  protected static final String CIPHER_NAME = "AES";

  /**
   * Each cipher class declares its own static table, so AES mappings never mix with the CAST ones.
   * It is built on first use and then shared by all AES instances.
   */
  protected static Hashtable cipherModePaddingMechansims_;
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_AES_ECB);

  /**
   * Get the mechanisms used by this cipher.
   */
  protected Mechanism[] getUsedMechanisms () {
    if (usedMechanisms_ == null) {
      // The order CBC_PAD, ECB, CBC lines up row by row with the three encrypt/decrypt entries
      // built in getUsedMechanismFeatures.
      usedMechanisms_ = new Mechanism[] {Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_AES_CBC_PAD), Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_AES_ECB), Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_AES_CBC)};
    }
    return usedMechanisms_;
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
    if ( ! (keyObject instanceof AESSecretKey))
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type AESSecretKey");
  }

  /**
   * Retrieve the algorithm name.
   *
   * @return The name of the used algorithm.
   */
  protected String getAlgorithmName ()
  {
    return CIPHER_NAME;
  }

  /**
   * Get the table containing the mode/padding combinations and their appropriate mechanisms.
   * This table is a hash table with key mode/padding and value the mechanism.
   *
   * @return the table containing the mode/padding to mechanism mappings.
   */
  protected Hashtable getModePaddingMechanisms ()
  {
    if (cipherModePaddingMechansims_ == null) {
      Hashtable modePaddingMechanisms = new Hashtable(3);

      // Keys are lower case because the lookup identifier is lowercased before matching. For
      // example, "CBC/PKCS5Padding" becomes "cbc/pkcs5padding".
      modePaddingMechanisms.put("ecb/nopadding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_AES_ECB));
      modePaddingMechanisms.put("cbc/nopadding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_AES_CBC));
      modePaddingMechanisms.put("cbc/pkcs5padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_AES_CBC_PAD));

      cipherModePaddingMechansims_ = modePaddingMechanisms;
    }

    return cipherModePaddingMechansims_;
  }

  /**
   * Return the default mechanism of this cipher.
   *
   * @return the default mechanism of this cipher.
   */
  protected Mechanism getDefaultMechanism ()
  {
    return DEFAULT_MECHANISM;
  }

  /**
   * Calculate output size.
   *
   * @param  inputLength The size of the input.
   * @return the size needed to store the output.
   */
  protected int pkcs11GetOutputSize (int inputLength)
  {
    // A negative length yields -1. Otherwise the result is the input plus up to 15 bytes the token
    // holds from earlier updates plus a full 16-byte padding block, so 32 bytes gives 63.
    return (inputLength >= 0) ? inputLength + 31 : -1;
  }

  /**
   * Calculate the size of a given key in bits.
   *
   * @param key The key object.
   * @return The key size in bits.
   * @exception InvalidKeyException If the given key is invalid.
   * @exception NullPointerException If key is null.
   */
  protected int pkcs11GetKeySize (java.security.Key key)
    throws InvalidKeyException
  {
    if (key == null)
      throw new NullPointerException("Argument \"key\" must not be null.");

    if ( ! (key instanceof IAIKPKCS11SecretKey))
      throw new InvalidKeyException("The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString());

    SecretKey keyObject = (SecretKey) ((IAIKPKCS11SecretKey) key).getKeyObject();
    if ( !  (keyObject instanceof AESSecretKey))
      throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a AES secret key but contains: " + keyObject.toString());

    AESSecretKey aesKey = (AESSecretKey) keyObject;

    // The PKCS#11 value length counts bytes, so shifting left by 3 gives bits. For example, 16
    // bytes gives 128 and 32 bytes gives 256.
    return aesKey.getValueLen().getLongValue().intValue() << 3;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11GetBlockSize()
   */
  protected int pkcs11GetBlockSize ()
  {
    // This is also the length of the random IV generated for CBC encryption when no IV is given.
    return 16;
  }

} /* end class AesCipher */
