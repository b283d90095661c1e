package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.DhKeyFactory;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * IAIKPKCS11DhPublicKey
 */
public class IAIKPKCS11DhPublicKey extends IAIKPKCS11PublicKey implements DHPublicKey
{

  /**
   * Constructor; normally called via the factory method.
   */
  public IAIKPKCS11DhPublicKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.DHPublicKey keyObject)
  {
    super(tokenManager, keyObject);
  }

  /**
   * Factory method.
   */
  public static IAIKPKCS11DhPublicKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.DHPublicKey keyObject)
  {
    return new IAIKPKCS11DhPublicKey(tokenManager, keyObject);
  }


  /**
   * Returns the the public value Y.
   */
  public BigInteger getY()
  {
    // The constructor only takes a DH public key object, so this cast always matches.
    iaik.pkcs.pkcs11.objects.DHPublicKey keyObject = (iaik.pkcs.pkcs11.objects.DHPublicKey)keyObject_;

    ByteArrayAttribute yAttr = keyObject.getValue();
    // An absent or sensitive value cannot be read off the token; both cases throw rather than
    // return null.
    if (!yAttr.isPresent()) {
      throw new UnsupportedOperationException("Y not present.");
    }
    if (yAttr.isSensitive()) {
      throw new UnsupportedOperationException("Y value is sensitive.");
    }
    byte[] yBytes = yAttr.getByteArrayValue();

    // Signum 1 keeps the value non-negative even when the first byte is 0x80 or above.
    return new BigInteger(1, yBytes);
  }

  /**
   * Returns the domain parameters.
   */
  public DHParameterSpec getParams()
  {
    iaik.pkcs.pkcs11.objects.DHPublicKey keyObject = (iaik.pkcs.pkcs11.objects.DHPublicKey)keyObject_;

    ByteArrayAttribute primeAttr = keyObject.getPrime();
    if (!primeAttr.isPresent()) {
      throw new UnsupportedOperationException("Prime P not present.");
    }
    if (primeAttr.isSensitive()) {
      throw new UnsupportedOperationException("Prime P value is sensitive.");
    }
    byte[] primeBytes = primeAttr.getByteArrayValue();

    ByteArrayAttribute baseAttr = keyObject.getBase();
    if (!baseAttr.isPresent()) {
      throw new UnsupportedOperationException("Base G not present.");
    }
    if (baseAttr.isSensitive()) {
      throw new UnsupportedOperationException("Base G value is sensitive.");
    }
    byte[] baseBytes = baseAttr.getByteArrayValue();

    // No bit length is read for the public key, so the spec always comes from the two-argument
    // constructor.
    return new DHParameterSpec(
      new BigInteger(1, primeBytes), new BigInteger(1, baseBytes));
  }


  /**
   * Returns the algorithm name (DH).
   */
  public String getAlgorithm()
  {
    return "DH";
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key#getKeyFactory()
   */
  protected KeyFactory getKeyFactory()
  {
    return new KeyFactoryAdapter(
      new DhKeyFactory(),
      tokenManager_.getProvider(),
      getAlgorithm());
  }

}
