package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.DsaKeyFactory;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

/**
 * IAIKPKCS11DsaPublicKey
 */
public class IAIKPKCS11DsaPublicKey extends IAIKPKCS11PublicKey implements DSAPublicKey
{

  /**
   * Constructor; normally called via the factory method.
   */
  public IAIKPKCS11DsaPublicKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.DSAPublicKey keyObject)
  {
    super(tokenManager, keyObject);
  }

  /**
   * Factory method.
   */
  public static IAIKPKCS11DsaPublicKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.DSAPublicKey keyObject)
  {
    return new IAIKPKCS11DsaPublicKey(tokenManager, keyObject);
  }


  /**
   * Returns the the public value Y.
   */
  public BigInteger getY()
  {
    // The constructor only takes a DSA public key object, so this cast always matches.
    iaik.pkcs.pkcs11.objects.DSAPublicKey keyObject = (iaik.pkcs.pkcs11.objects.DSAPublicKey)keyObject_;

    ByteArrayAttribute yAttr = keyObject.getValue();
    // An absent or sensitive Y cannot be read off the token; both cases throw rather than return
    // null.
    if (!yAttr.isPresent()) {
      throw new UnsupportedOperationException("Y not present.");
    }
    if (yAttr.isSensitive()) {
      throw new UnsupportedOperationException("Y value is sensitive.");
    }
    byte[] yBytes = yAttr.getByteArrayValue();

    // Signum 1 reads the bytes as unsigned, so {0xFF} gives 255, not -1.
    return new BigInteger(1, yBytes);
  }

  /**
   * Returns the domain parameters.
   */
  public DSAParams getParams()
  {
    iaik.pkcs.pkcs11.objects.DSAPublicKey keyObject = (iaik.pkcs.pkcs11.objects.DSAPublicKey)keyObject_;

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
