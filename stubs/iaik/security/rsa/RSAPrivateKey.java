/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.rsa;

import iaik.pkcs.pkcs8.PrivateKeyInfo;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;

/** An RSA private key with its CRT values, kept as its PKCS#8 PrivateKeyInfo. */
public class RSAPrivateKey extends PrivateKeyInfo implements RSAPrivateCrtKey {
  private static final long serialVersionUID = 1L;
  private final RSAPrivateCrtKey key;

  /** Copies the values of any RSA private key with CRT values. */
  public RSAPrivateKey(RSAPrivateCrtKey key) throws InvalidKeyException {
    super(key.getEncoded());
    this.key = key;
  }

  /** The key as an RSAPrivateKey if it is an RSA key with CRT values, else the key itself. */
  public static PrivateKey of(PrivateKey key) throws InvalidKeyException {
    return key instanceof RSAPrivateCrtKey && !(key instanceof PrivateKeyInfo)
        ? new RSAPrivateKey((RSAPrivateCrtKey) key) : key;
  }

  public BigInteger getModulus() { return key.getModulus(); }

  public BigInteger getPublicExponent() { return key.getPublicExponent(); }

  public BigInteger getPrivateExponent() { return key.getPrivateExponent(); }

  public BigInteger getPrimeP() { return key.getPrimeP(); }

  public BigInteger getPrimeQ() { return key.getPrimeQ(); }

  public BigInteger getPrimeExponentP() { return key.getPrimeExponentP(); }

  public BigInteger getPrimeExponentQ() { return key.getPrimeExponentQ(); }

  public BigInteger getCrtCoefficient() { return key.getCrtCoefficient(); }
}
