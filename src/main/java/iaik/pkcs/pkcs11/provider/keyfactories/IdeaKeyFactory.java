package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.IDEASecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * This is a IDEA key factory.
 */
public class IdeaKeyFactory extends SecretKeyFactory {
  
  /**
   * The algorithm name.
   */
  protected static final String ALGORITHM_NAME = "IDEA";
  
  /**
   * Creates an IDEA secret key template holding the value of the given key spec.
   */
  protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(KeySpec keySpec) throws InvalidKeySpecException {
    validateKeySpec(keySpec);
    
    IDEASecretKey ideaKey = new IDEASecretKey();
    byte[] value =  ((SecretKeySpec) keySpec).getEncoded();
    ByteArrayAttribute valueAttribute = ideaKey.getValue();
    valueAttribute.setByteArrayValue(value);
    
    return ideaKey;
  }
  
  @Override
  protected boolean isAlgorithmAccepted(String algorithm) {
    // Null is rejected, and matching ignores case, so "idea" is accepted.
    return (algorithm != null && algorithm.equalsIgnoreCase(ALGORITHM_NAME));
  }
  
  /**
   * {@inheritDoc}
   */
  protected String getAlgorithmName() {
    return ALGORITHM_NAME;
  }
}
