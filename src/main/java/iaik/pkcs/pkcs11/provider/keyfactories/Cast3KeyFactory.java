package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.CAST3SecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides a key factory for CAST 3 keys.
 */
public class Cast3KeyFactory extends SecretKeyFactory {

  /**
   * The name of the algorithm that this factory claims to support.
   */
  protected final static String ALGORITHM_NAME = "CAST3";

  /**
   * Default constructor.
   */
  public Cast3KeyFactory() {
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
    // validateKeySpec runs before the cast below, which assumes only a SecretKeySpec gets through;
    // any other spec type would fail here with a ClassCastException.
    validateKeySpec(keySpec);

    CAST3SecretKey cast3Key = new CAST3SecretKey();
    byte[] encodedKey = ((SecretKeySpec) keySpec).getEncoded();
    // The raw key bytes become the template's value attribute as they are. No length check is made
    // here, so any array length is passed on unchanged.
    cast3Key.getValue().setByteArrayValue(encodedKey);
    return cast3Key;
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
    // The match ignores case, so "cast3" and "Cast3" are accepted. A null name returns false
    // instead of throwing.
    return (algorithmName != null) && algorithmName.equalsIgnoreCase(ALGORITHM_NAME);
  }

}
