package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.DsaKeyFactory;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;

/**
 * IAIKPKCS11DsaPrivateKey
 */
public class IAIKPKCS11DsaPrivateKey extends IAIKPKCS11PrivateKey implements DSAPrivateKey
{

  /**
   * Constructor; normally called via the factory method.
   */
  public IAIKPKCS11DsaPrivateKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.DSAPrivateKey keyObject)
  {
    super(tokenManager, keyObject);
  }

  /**
   * Factory method.
   */
  public static IAIKPKCS11DsaPrivateKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.DSAPrivateKey keyObject)
  {
    return new IAIKPKCS11DsaPrivateKey(tokenManager, keyObject);
  }


  /**
   * Returns the the private value X.
   */
  public BigInteger getX()
  {
    // The constructor only takes a DSA private key object, so this cast always matches.
    iaik.pkcs.pkcs11.objects.DSAPrivateKey keyObject = (iaik.pkcs.pkcs11.objects.DSAPrivateKey)keyObject_;

    ByteArrayAttribute xAttr = keyObject.getValue();
    // An absent or sensitive X cannot be read off the token; both cases throw rather than return
    // null.
    if (!xAttr.isPresent()) {
      throw new UnsupportedOperationException("X not present.");
    }
    if (xAttr.isSensitive()) {
      throw new UnsupportedOperationException("X value is sensitive.");
    }
    byte[] xBytes = xAttr.getByteArrayValue();

    // Signum 1 reads the bytes as unsigned, so {0xFF} gives 255, not -1.
    return new BigInteger(1, xBytes);
  }

  /**
   * Returns the domain parameters.
   */
  public DSAParams getParams()
  {
    iaik.pkcs.pkcs11.objects.DSAPrivateKey keyObject = (iaik.pkcs.pkcs11.objects.DSAPrivateKey)keyObject_;

    // P, Q and G are checked in that order and the first one missing or sensitive throws, so a
    // result needs all three readable.
    ByteArrayAttribute primeAttr = keyObject.getPrime();
    if (!primeAttr.isPresent()) {
      throw new UnsupportedOperationException("Prime P not present.");
    }
    if (primeAttr.isSensitive()) {
      throw new UnsupportedOperationException("Prime P value is sensitive.");
    }
    byte[] primeBytes = primeAttr.getByteArrayValue();

    ByteArrayAttribute subprimeAttr = keyObject.getSubprime();
    if (!subprimeAttr.isPresent()) {
      throw new UnsupportedOperationException("Subprime Q not present.");
    }
    if (subprimeAttr.isSensitive()) {
      throw new UnsupportedOperationException("Subprime Q value is sensitive.");
    }
    byte[] subprimeBytes = subprimeAttr.getByteArrayValue();

    ByteArrayAttribute baseAttr = keyObject.getBase();
    if (!baseAttr.isPresent()) {
      throw new UnsupportedOperationException("Base G not present.");
    }
    if (baseAttr.isSensitive()) {
      throw new UnsupportedOperationException("Base G value is sensitive.");
    }
    byte[] baseBytes = baseAttr.getByteArrayValue();

    // Argument order is P, Q, G; each is read as an unsigned magnitude, so a high first byte never
    // gives a negative value.
    return new iaik.security.dsa.DSAParams(
      new BigInteger(1, primeBytes), new BigInteger(1, subprimeBytes),
      new BigInteger(1, baseBytes));
  }

  /**
   * Returns the algorithm name (DSA).
   */
  public String getAlgorithm()
  {
    return "DSA";
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key#getKeyFactory()
   */
  protected KeyFactory getKeyFactory()
  {
    return new KeyFactoryAdapter(
      new DsaKeyFactory(),
      tokenManager_.getProvider(),
      getAlgorithm());
  }

}
