package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.CAST128SecretKey;
import iaik.pkcs.pkcs11.objects.CAST5SecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * This class implements a PKCS#11 cipher for the CAST128 algorithm.
 * It fulfills the abstract super class <em>PKCS11Cipher</em>.
 * It is used in the various JCE CIPHER API implementation classes in order to allow data encryption with CAST.
 */
public class Cast128Cipher extends BlockCipher
{
  protected static final String CIPHER_NAME = "CAST128";

  /**
   * This class has its own static table, separate from the other ciphers, built once and shared by
   * all CAST128 instances.
   */
  protected static Hashtable cipherModePaddingMechansims_;
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_CAST128_ECB);

  /**
   * Get the mechanisms used by this cipher.
   */
  protected Mechanism[] getUsedMechanisms () {
    if (usedMechanisms_ == null) {
      // The order CBC_PAD, ECB, CBC lines up row by row with the three encrypt/decrypt entries
      // from getUsedMechanismFeatures.
      usedMechanisms_ = new Mechanism[] {Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_CAST128_CBC_PAD), Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_CAST128_ECB), Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_CAST128_CBC)};
    }
    return usedMechanisms_;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#checkKeyObject(iaik.pkcs.pkcs11.objects.Key)
   */
  protected void checkKeyObject (Key keyObject)
    throws InvalidKeyException
  {
    if (keyObject == null)
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    // Both CAST5 and CAST128 key objects are accepted for this cipher. A null key object raises
    // NullPointerException instead.
    if ( ! (keyObject instanceof CAST5SecretKey || keyObject instanceof CAST128SecretKey))
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type CAST5SecretKey or CAST128SecretKey");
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
      Hashtable modePaddingMechanisms = new Hashtable(128);

      // Keys are lower case because the lookup identifier is lowercased before matching.
      modePaddingMechanisms.put("ecb/nopadding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_CAST128_ECB));
      modePaddingMechanisms.put("cbc/nopadding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_CAST128_CBC));
      modePaddingMechanisms.put("cbc/pkcs5padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_CAST128_CBC_PAD));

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

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11GetOutputSize(int)
   */
  protected int pkcs11GetOutputSize (int inputLength)
  {
    // A negative length yields -1. Otherwise the result is the input plus 15, so 16 bytes gives
    // 31.
    return (inputLength >= 0) ? inputLength + 15 : -1;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11GetKeySize(java.security.Key)
   */
  protected int pkcs11GetKeySize (java.security.Key key)
    throws InvalidKeyException
  {
    if (key == null)
      throw new NullPointerException("Argument \"key\" must not be null.");

    if ( ! (key instanceof IAIKPKCS11SecretKey))
      throw new InvalidKeyException("The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString());

    SecretKey keyObject = (SecretKey) ((IAIKPKCS11SecretKey) key).getKeyObject();
    // Both accepted key types report their length in bytes; shifting left by 3 gives bits, so 16
    // bytes gives 128.
    if (keyObject instanceof CAST5SecretKey) {
      CAST5SecretKey cast5Key = (CAST5SecretKey) keyObject;

      return cast5Key.getValueLen().getLongValue().intValue() << 3;
    }

    if (keyObject instanceof CAST128SecretKey) {
      CAST128SecretKey cast128Key = (CAST128SecretKey) keyObject;

      return cast128Key.getValueLen().getLongValue().intValue() << 3;
    }

    throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a CAST128 secret key but contains: " + keyObject.toString());
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11GetBlockSize()
   */
  protected int pkcs11GetBlockSize ()
  {
    // An 8-byte block is also the length of the random IV generated for CBC encryption without a
    // given IV.
    return 8;
  }

} /* end class Cast128Cipher */
