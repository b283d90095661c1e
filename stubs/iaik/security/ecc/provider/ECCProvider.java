/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.ecc.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x9.X9IntegerConverter;
import org.bouncycastle.crypto.BasicAgreement;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.agreement.ECDHCBasicAgreement;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

import iaik.security.ecc.ecdsa.ECDSAParameter;
import iaik.security.ecc.ecdsa.ECPrivateKey;
import iaik.security.ecc.ecdsa.ECPublicKey;

/** The JCA provider "IAIK_ECC": elliptic curve key pair generation and ECDH key agreement. */
public final class ECCProvider extends Provider {
  private static final long serialVersionUID = 1L;

  public ECCProvider() {
    super("IAIK_ECC", 5.0, "IAIK-ECC API backed by BouncyCastle");
    put("KeyPairGenerator.ECDSA", "iaik.security.ecc.ecdsa.ECDSAKeyPairGeneratorImpl");
    put("Alg.Alias.KeyPairGenerator.EC", "ECDSA");
    put("Alg.Alias.KeyPairGenerator.ECDH", "ECDSA");
    put("KeyAgreement.ECDH", ECDH.class.getName());
    put("KeyAgreement.ECDHwithCofactor", ECDHC.class.getName());
  }

  /** Appends this provider to the installed ones unless it is installed already. */
  public static void addAsProvider() {
    if (Security.getProvider("IAIK_ECC") == null) {
      Security.addProvider(new ECCProvider());
    }
  }

  /** Elliptic curve Diffie-Hellman; the secret is the x coordinate of the shared point. */
  public static class ECDH extends KeyAgreementSpi {
    private final BasicAgreement agreement;
    private ECDomainParameters domain;
    private byte[] secret;

    public ECDH() {
      this(new ECDHBasicAgreement());
    }

    ECDH(BasicAgreement agreement) {
      this.agreement = agreement;
    }

    protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
      if (!(key instanceof ECPrivateKey)) {
        throw new InvalidKeyException("ECPrivateKey expected");
      }
      ECPrivateKey privateKey = (ECPrivateKey) key;
      domain = ((ECDSAParameter) privateKey.getParameter()).getDomainParameters();
      agreement.init(new ECPrivateKeyParameters(privateKey.getS(), domain));
      secret = null;
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (params != null) {
        throw new InvalidAlgorithmParameterException("ECDH takes no parameters");
      }
      engineInit(key, random);
    }

    protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
      if (!(key instanceof ECPublicKey)) {
        throw new InvalidKeyException("ECPublicKey expected");
      }
      BigInteger z = agreement.calculateAgreement(new ECPublicKeyParameters(((ECPublicKey) key).getW().getPoint(), domain));
      X9IntegerConverter converter = new X9IntegerConverter();
      secret = converter.integerToBytes(z, converter.getByteLength(domain.getCurve()));
      return null;
    }

    protected byte[] engineGenerateSecret() {
      if (secret == null) {
        throw new IllegalStateException("Key agreement not completed");
      }
      return secret.clone();
    }

    protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
      byte[] z = engineGenerateSecret();
      if (sharedSecret.length - offset < z.length) {
        throw new ShortBufferException("Buffer too short for shared secret");
      }
      System.arraycopy(z, 0, sharedSecret, offset, z.length);
      return z.length;
    }

    protected SecretKey engineGenerateSecret(String algorithm) {
      return new SecretKeySpec(engineGenerateSecret(), algorithm);
    }
  }

  /** Elliptic curve Diffie-Hellman with cofactor multiplication. */
  public static final class ECDHC extends ECDH {
    public ECDHC() {
      super(new ECDHCBasicAgreement());
    }
  }
}
