package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base class of the PKCS#11 secret key factories that create keys from
 * SecretKeySpec key material.
 * 
 */
public abstract class SecretKeyFactory extends PKCS11SecretKeyFactory
{
  /**
   * Filled lazily by pkcs11GetKeySpec without synchronization. Concurrent first calls may each
   * load the class, and both store the same Class.
   */
  static Class pkcs11KeySpecClass;

  static Class secretKeySpecClass;

  /**
   * A missing class is reported as a linkage Error rather than a checked exception.
   */
  static Class loadClass(String classname)
  {
    Class c;
    try {
      c = Class.forName(classname);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
    return c;
  }

  protected SecretKey pkcs11GenerateSecret(KeySpec keySpec)
    throws InvalidKeySpecException
  {
    if (keySpec == null)
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    if (!(keySpec instanceof PKCS11KeySpec))
      throw new IllegalArgumentException(
          "Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11." +
              "provider.keyfactories.PKCS11KeySpec.");

    // Stored before createKey runs, because its initializeSession reads this field.
    pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;
    // Validates the inner spec. A wrong type or algorithm throws before any session is opened.
    iaik.pkcs.pkcs11.objects.Object secretKeyObjectTemplate =
        createKeyCreationTemplate(pkcs11KeySpec_.getKeySpec());
    // combine the attributes of the spec's key template with those of the
    // key material template

    GenericTemplate keyCreationTemplate = new GenericTemplate();

    iaik.pkcs.pkcs11.objects.Object keyTemplate = pkcs11KeySpec_.getKeyTemplate();
    // The spec's key template is optional. When it is null, only the key material attributes are
    // used.
    if (keyTemplate != null)
      keyCreationTemplate.addAllPresentAttributes(keyTemplate);

    keyCreationTemplate.addAllPresentAttributes(secretKeyObjectTemplate);

    return (SecretKey) createKey(keyCreationTemplate);
  }

  protected KeySpec pkcs11GetKeySpec(SecretKey key, Class keySpecClass)
    throws InvalidKeySpecException
  {
    if (key == null)
      throw new NullPointerException("Argument \"key\" must not be null.");
    if (keySpecClass == null)
      throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
    // Only secret token keys are accepted. Other IAIKPKCS11Key types are rejected here.
    if (!(key instanceof IAIKPKCS11SecretKey))
      throw new InvalidKeySpecException(
          "For this factory, the key must be a IAIKPKCS11SecretKey.");

    IAIKPKCS11SecretKey secretKey = (IAIKPKCS11SecretKey) key;
    Key pkcs11Key = secretKey.getKeyObject();

    // Throws before any spec is built if the value is absent or sensitive.
    byte[] keyValue = extractKeyMaterial(pkcs11Key);

    KeySpec keySpec = null;

    Class secretKeySpec;
    if(secretKeySpecClass == null) {
      secretKeySpec =  loadClass("javax.crypto.spec.SecretKeySpec");
      secretKeySpecClass = secretKeySpec;
    }else{
      secretKeySpec =  secretKeySpecClass;
    }

    // The class must match exactly, so subclasses of SecretKeySpec are not accepted here.
    if (keySpecClass.equals(secretKeySpec)) {
      javax.crypto.spec.SecretKeySpec secretkeySpec = new javax.crypto.spec.SecretKeySpec(keyValue, getAlgorithmName());
      keySpec = secretkeySpec;
    } else {
      Class pkcsKeySpec;
      if(pkcs11KeySpecClass == null){
        pkcsKeySpec = loadClass("iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec");
        pkcs11KeySpecClass = pkcsKeySpec;
      }else {
        pkcsKeySpec = pkcs11KeySpecClass;
      }
      // The class must match exactly here as well. Any other class falls through to the exception
      // below.
      if (keySpecClass.equals(pkcsKeySpec)) {
        SecretKeySpec secretkeySpec =
            new javax.crypto.spec.SecretKeySpec(keyValue, getAlgorithmName());
        boolean isPrivate = pkcs11Key.getPrivate().getBooleanValue();
        PKCS11KeySpec pkcs11KeySpec =
            new iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec(
                secretkeySpec,
                secretKey.getTokenManager(),
                null,
                !isPrivate,
                isPrivate);
        keySpec = pkcs11KeySpec;
      } else { // unknown key spec class
        throw new InvalidKeySpecException(
            "The given key spec class is invalid. It must be of "
                + "SecretKeySpec.");
      }
    }

    return keySpec;
  }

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
  abstract protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(
    KeySpec keySpec) throws InvalidKeySpecException;

  /**
   * Extracts the key material of the given key object.
   * 
   * @param pkcs11Key
   *            The key object.
   * @return the key material of the given key object.
   * @exception IAIKPkcs11Exception
   *              if the given key object does not possess a value attribute.
   * @exception NonExtractableComponentException
   *              if the value attribute is sensitive and therefore not extractable.
   */
  protected byte[] extractKeyMaterial(Key pkcs11Key)
    throws InvalidKeySpecException, NonExtractableComponentException,
    IAIKPkcs11Exception
  {
    // extract key value from PKCS#11 key object
    ByteArrayAttribute valueAttribute =
        (ByteArrayAttribute) pkcs11Key.getAttributeTable().get(Attribute.VALUE);
    // Presence is checked first. A present but sensitive value throws
    // NonExtractableComponentException instead, so callers can tell the two cases apart.
    if (!valueAttribute.isPresent()) {
      throw new IAIKPkcs11Exception(
          "The PKCS#11 key object does not possess a value attribute.");
    } else if (valueAttribute.isSensitive()) {
      throw new NonExtractableComponentException(
          "The PKCS#11 key object's value attribute is sensitive.");
    }
    byte[] keyValue = valueAttribute.getByteArrayValue();
    return keyValue;
  }

  /**
   * Checks whether the given algorithm is suitable for this secret key factory.
   * 
   * @param algorithm
   *            The algorithm to check.
   * @return <code>true</code> if the algorithm is suitable; <code>false</code>
   *         otherwise.
   */
  protected abstract boolean isAlgorithmAccepted(String algorithm);

  protected String getSoftwareDelegateAlgorithm()
  {
    // The delegate is looked up under the same name, for example "RC2" for Rc2KeyFactory.
    return getAlgorithmName();
  }

  /**
   * Checks whether the given encoded key format is suitable for this secret key
   * factory. If this check fails, an InvalidKeySpecException will be thrown.
   * 
   * @param format
   *            The format to check.
   * @return <code>true</code> if the format is suitable; <code>false</code>
   *         otherwise.
   */
  protected boolean isFormatAccepted(String format)
  {
    // Accepts every format unless a subclass overrides this.
    return true;
  }

  /**
   * Validates the given key spec against an algorithm and key material format
   * this engine supports.
   * 
   * @param keySpec
   *            The key spec to validate.
   * 
   * @exception InvalidKeySpecException
   *              If the key spec is invalid or not supported.
   */
  protected void validateKeySpec(KeySpec keySpec) throws InvalidKeySpecException
  {
    if (keySpec == null)
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    if (!(keySpec instanceof SecretKeySpec))
      throw new InvalidKeySpecException(
          "The key spec must be of type javax.crypto.spec.SecretKeySpec.");

    SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;

    String algorithm = secretKeySpec.getAlgorithm();
    // Defers to the subclass, for example accepting only RC2 in Rc2KeyFactory.
    if (!isAlgorithmAccepted(algorithm))
      throw new InvalidKeySpecException(
          "The algorithm of the given spec is unsupported: " + algorithm);

    String format = secretKeySpec.getFormat();
    if (!isFormatAccepted(format))
      throw new InvalidKeySpecException(
          "The format of the key encoding of the given spec is unsupported: " +
              format);
  }
}
