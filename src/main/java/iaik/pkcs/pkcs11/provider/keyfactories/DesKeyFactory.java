package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides a key factory for DES keys.
 */
public class DesKeyFactory extends SecretKeyFactory {

  /**
   * The name of the algorithm that this factory claims to support.
   */
  protected final static String ALGORITHM_NAME = "DES";


  /**
   * Default constructor.
   */
  public DesKeyFactory() {
  }

  /**
   * Create a key creation template for the given {@link java.security.spec.KeySpec}.
   * 
   * @param keySpec the keyspec from which the template is to be built.
   * 
   * @return a pkcs#11 template used for key creation.
   * 
   * @exception InvalidKeySpecException if the given key specification is
   * inappropriate for this key factory to produce a secret key.
   */
  protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(KeySpec keySpec)
      throws InvalidKeySpecException {
    // The override below admits either a SecretKeySpec named "DES" or a DESKeySpec, and throws
    // NullPointerException on null.
    validateKeySpec(keySpec);

    DESSecretKey desKey = new DESSecretKey();
    byte[] encodedKey;
    if (keySpec instanceof SecretKeySpec) {
      encodedKey = ((SecretKeySpec) keySpec).getEncoded();
    } else if (keySpec instanceof DESKeySpec) {
      // DESKeySpec.getKey returns only the first 8 bytes, whatever array the spec was built from.
      encodedKey = ((DESKeySpec) keySpec).getKey();
    } else {
      // This is reached only if validateKeySpec is overridden to admit another spec type. It also
      // ensures encodedKey is assigned on every path.
      throw new InvalidKeySpecException(
          "The given key spec is invalid. It must be either a"
          + "SecretKeySpec or a DESKeySpec.");
    }
    // Bytes from a SecretKeySpec are stored with no length check; a 16-byte array would be passed
    // on unchanged.
    desKey.getValue().setByteArrayValue(encodedKey);
    return desKey;
  }

  /**
   * Get a key specification for the given key. If the given key is not an
   * IAIKPKCS11SecretKey, an InvalidKeySpecException is thrown.
   * 
   * @param key The key to get the specification for.
   * @param keySpecClass The requested key specification class.
   * 
   * @return The generated key specification.
   * 
   * @exception InvalidKeySpecException If the provided keyspec class does not
   * match the key type.
   */
  protected KeySpec pkcs11GetKeySpec(SecretKey key, Class keySpecClass)
      throws InvalidKeySpecException {
    // Null arguments raise NullPointerException rather than InvalidKeySpecException.
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (keySpecClass == null) {
      throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
    }

    // Key material can only be read back from token key objects, so keys from other providers are
    // refused.
    if (!(key instanceof IAIKPKCS11SecretKey)) {
      throw new InvalidKeySpecException(
          "For this factory, the key must be a " + "IAIKPKCS11SecretKey.");
    }

    IAIKPKCS11Key pkcs11Key = (IAIKPKCS11SecretKey) key;

    Key keyObject = pkcs11Key.getKeyObject();
    byte[] encodedKey = extractKeyMaterial(keyObject);

    KeySpec keySpec;
    if (keySpecClass.equals(SecretKeySpec.class)) {
      keySpec = new SecretKeySpec(encodedKey, getAlgorithmName());
    } else {
      if (keySpecClass.equals(DESKeySpec.class)) {
        try {
          // The DESKeySpec constructor needs at least 8 bytes and keeps only the first 8. A
          // shorter array throws InvalidKeyException, which is rewrapped.
          keySpec = new DESKeySpec(encodedKey);
        } catch (InvalidKeyException e) {
          throw new InvalidKeySpecException("The key value of the given spec is invalid: "
              + e.toString());
        }
      } else if (keySpecClass.equals(PKCS11KeySpec.class)) {
        // the special PKCS11KeySpec case
        SecretKeySpec baseKeySpec = new SecretKeySpec(encodedKey, getAlgorithmName());
        boolean keyIsSensitive = keyObject.getPrivate().getBooleanValue();
        // The two trailing flags are always opposites of each other.
        keySpec = new PKCS11KeySpec(baseKeySpec, pkcs11Key.getTokenManager(),
            null, keyIsSensitive == false, keyIsSensitive);
      } else {
        throw new InvalidKeySpecException(
            "The given key spec class is invalid. It must be of either"
            + "SecretKeySpec or DESKeySpec.");
      }
    }
    return keySpec;
  }

  /**
   * Get the name of the algorithm supported by this key factory.
   * 
   * @return The algorithm name that is supported by this factory.
   */
  protected String getAlgorithmName() {
    return ALGORITHM_NAME;
  }

  /**
   * Check if the given name is accepted by this factory.
   * 
   * @param algorithmName The algorithmname to check.
   * 
   * @return True if the algorithm is accepted, false otherwise.
   */
  protected boolean isAlgorithmAccepted(String algorithmName) {
    return (algorithmName != null) && algorithmName.equalsIgnoreCase(ALGORITHM_NAME);
  }

  /**
   * Validate the given keyspec.
   * 
   * @param keySpec The keyspec to validate.
   * 
   * @exception InvalidKeySpecException If the keyspec is invalid.
   */
  protected void validateKeySpec(KeySpec keySpec) throws InvalidKeySpecException {
    // A null spec is rejected before any type check.
    if (keySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }
    if (keySpec instanceof SecretKeySpec) {
      SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;
      String algorithm = secretKeySpec.getAlgorithm();
      if (!isAlgorithmAccepted(algorithm)) {
        throw new InvalidKeySpecException(
            "The algorithm of the given spec is unsupported: " + algorithm);
      }
      String encodingFormat = secretKeySpec.getFormat();
      if (!isFormatAccepted(encodingFormat)) {
        throw new InvalidKeySpecException(
            "The format of the key encoding of the given spec is unsupported: "
            + encodingFormat);
      }
    } else if (!(keySpec instanceof DESKeySpec)) {
      // A DESKeySpec passes without any algorithm or format check.
      throw new InvalidKeySpecException(
          "The key spec must be of type javax.crypto.spec.SecretKeySpec.");
    }
  }
}
