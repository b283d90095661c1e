package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.CASTSecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * This class implements a PKCS#11 cipher for the CAST algorithm.
 * It fulfills the abstract super class <em>PKCS11Cipher</em>.
 * It is used in the various JCE CIPHER API implementation classes in order to allow data encryption with CAST.
 */
public class CastCipher extends BlockCipher
{
  protected static final String CIPHER_NAME = "CAST";

  /**
   * This class has its own static table, separate from the other ciphers, built once and shared by
   * all CAST instances.
   */
  protected static Hashtable cipherModePaddingMechansims_;
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_CAST_ECB);

  /**
   * Get the mechanisms used by this cipher.
   */
  protected Mechanism[] getUsedMechanisms () {
    if (usedMechanisms_ == null) {
      // The order CBC_PAD, ECB, CBC lines up row by row with the three encrypt/decrypt entries
      // from getUsedMechanismFeatures.
      usedMechanisms_ = new Mechanism[] {Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_CAST_CBC_PAD), Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_CAST_ECB), Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_CAST_CBC)};
    }
    return usedMechanisms_;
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

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#checkKeyObject(iaik.pkcs.pkcs11.objects.Key)
   */
  protected void checkKeyObject (Key keyObject)
    throws InvalidKeyException
  {
    // A null key object raises NullPointerException, not InvalidKeyException.
    if (keyObject == null)
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    if ( ! (keyObject instanceof CASTSecretKey))
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type CASTSecretKey");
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

      // Keys are lower case because the lookup identifier is lowercased before matching.
      modePaddingMechanisms.put("ecb/nopadding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_CAST_ECB));
      modePaddingMechanisms.put("cbc/nopadding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_CAST_CBC));
      modePaddingMechanisms.put("cbc/pkcs5padding", Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_CAST_CBC_PAD));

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
    // A negative length yields -1. Otherwise the result is the input plus 15, so 8 bytes gives 23.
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
    if ( !  (keyObject instanceof CASTSecretKey))
      throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a CAST secret key but contains: " + keyObject.toString());

    CASTSecretKey castKey = (CASTSecretKey) keyObject;

    // The value length counts bytes, so shifting left by 3 gives bits. For example, 8 bytes gives
    // 64.
    return castKey.getValueLen().getLongValue().intValue() << 3;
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

} /* end class CastCipher */
