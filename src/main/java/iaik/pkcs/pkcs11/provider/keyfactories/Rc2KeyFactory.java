package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.RC2SecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * SecretKeyFactory engine for RC2
 * 
 */
public class Rc2KeyFactory extends SecretKeyFactory
{

  /**
   * Also used as the algorithm of the SecretKeySpecs built by pkcs11GetKeySpec.
   */
  protected static final String ALGORITHM_NAME = "RC2";

  /**
   * Creates a template for a key to be generated.
   * 
   * @param keySpec
   *            The spec from which to create the template.
   * @return The created template that can be used as template for generating a
   *         key.
   * @exception InvalidKeySpecException
   *              If the key specification is unsuitable for this factory.
   */
  protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(
    KeySpec keySpec) throws InvalidKeySpecException
  {
    // Throws unless keySpec is a SecretKeySpec naming RC2. This makes the cast below valid.
    validateKeySpec(keySpec);

    RC2SecretKey rc2Key = new RC2SecretKey();

    byte[] value = ((SecretKeySpec) keySpec).getEncoded();
    // Only the value attribute is set here. Other attributes come from the spec's key template,
    // merged in pkcs11GenerateSecret.
    rc2Key.getValue().setByteArrayValue(value);

    return rc2Key;
  }

  /**
   * Returns the algorithm name represented by this secret key factory.
   * 
   * @return The algorithm name represented by this secret key factory.
   */
  protected String getAlgorithmName()
  {
    return ALGORITHM_NAME;
  }

  /**
   * Checks whether the given algorithm is suitable for this secret key factory.
   * 
   * @param algorithm
   *            The algorithm to check.
   * @return <code>true</code> if the algorithm is suitable; <code>false</code>
   *         otherwise.
   */
  protected boolean isAlgorithmAccepted(String algorithm)
  {
    // The match is case-insensitive, so "rc2" passes too; null never does.
    return ((algorithm != null) && algorithm.equalsIgnoreCase(ALGORITHM_NAME));
  }

}
