package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.GenericSecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * This is a generic key factory.
 */
public class GenericKeyFactory extends SecretKeyFactory {
  
  /**
   * The algorithm name.
   */
  protected static final String ALGORITHM_NAME = "Generic";
  
  /**
   * Creates a generic secret key template holding the value of the given key spec.
   */
  protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(KeySpec keySpec) throws InvalidKeySpecException {
    validateKeySpec(keySpec);
    
    GenericSecretKey genericKey = new GenericSecretKey();
    // The cast throws ClassCastException for any spec that is not a SecretKeySpec.
    byte[] value =  ((SecretKeySpec) keySpec).getEncoded();
    ByteArrayAttribute valueAttribute = genericKey.getValue();
    valueAttribute.setByteArrayValue(value);
    
    return genericKey;
  }
  
  @Override
  protected boolean isAlgorithmAccepted(String algorithm) {
    // generic key factory can be used regardless of the underlying algorithm.
    return true;
  }
  
  @Override
  protected String getAlgorithmName() {
    return ALGORITHM_NAME;
  }
}
