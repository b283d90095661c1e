package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.DhKeyFactory;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * IAIKPKCS11DhPrivateKey
 */
public class IAIKPKCS11DhPrivateKey extends IAIKPKCS11PrivateKey implements DHPrivateKey
{

  /**
   * Constructor; normally called via the factory method.
   */
  public IAIKPKCS11DhPrivateKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.DHPrivateKey keyObject)
  {
    super(tokenManager, keyObject);
  }

  /**
   * Factory method.
   */
  public static IAIKPKCS11DhPrivateKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.DHPrivateKey keyObject)
  {
    return new IAIKPKCS11DhPrivateKey(tokenManager, keyObject);
  }

  /**
   * Returns the the private value X.
   */
  public BigInteger getX()
  {
    // The constructor only takes a DH private key object, so this cast always matches.
    iaik.pkcs.pkcs11.objects.DHPrivateKey keyObject = (iaik.pkcs.pkcs11.objects.DHPrivateKey)keyObject_;

    ByteArrayAttribute xAttr = keyObject.getValue();
    // A value that is absent or marked sensitive cannot be read off the token; both cases throw
    // rather than return null.
    if (!xAttr.isPresent()) {
      throw new UnsupportedOperationException("X not present.");
    }
    if (xAttr.isSensitive()) {
      throw new UnsupportedOperationException("X value is sensitive.");
    }
    byte[] xBytes = xAttr.getByteArrayValue();

    // Signum 1 reads the token bytes as an unsigned big-endian magnitude, so {0x80} gives 128, not
    // -128.
    return new BigInteger(1, xBytes);
  }

  /**
   * Returns the domain parameters.
   */
  public DHParameterSpec getParams()
  {
      iaik.pkcs.pkcs11.objects.DHPrivateKey keyObject = (iaik.pkcs.pkcs11.objects.DHPrivateKey) keyObject_;

      ByteArrayAttribute primeAttr = keyObject.getPrime();
      if (!primeAttr.isPresent()) {
          throw new UnsupportedOperationException("Prime P not present.");
      }
      if (primeAttr.isSensitive()) {
          throw new UnsupportedOperationException(
                  "Prime P value is sensitive.");
      }
      byte[] primeBytes = primeAttr.getByteArrayValue();

      ByteArrayAttribute baseAttr = keyObject.getBase();
      if (!baseAttr.isPresent()) {
          throw new UnsupportedOperationException("Base G not present.");
      }
      if (baseAttr.isSensitive()) {
          throw new UnsupportedOperationException(
                  "Base G value is sensitive.");
      }
      byte[] baseBytes = baseAttr.getByteArrayValue();

      LongAttribute lpAttribute = keyObject.getValueBits();
      // -1 means no usable bit length and stays so when the attribute is absent or sensitive; the
      // two-argument spec is then built.
      long l = -1;
      if (lpAttribute.isPresent() && !lpAttribute.isSensitive()) {
          l = lpAttribute.getLongValue();
      }

      DHParameterSpec parms;
      // A stored length of 0 also takes this branch and is passed on as 0.
      if (l >= 0) {
          parms = new DHParameterSpec(new BigInteger(1, primeBytes),
                  new BigInteger(1, baseBytes), (int) l);
      } else {
          parms = new DHParameterSpec(new BigInteger(1, primeBytes),
                  new BigInteger(1, baseBytes));
      }
      return parms;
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
