/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.dh;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.DHParametersGenerator;
import org.bouncycastle.crypto.params.DHKeyGenerationParameters;
import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.crypto.params.DHPrivateKeyParameters;
import org.bouncycastle.crypto.params.DHPublicKeyParameters;

/** Generates Diffie-Hellman key pairs for given or newly generated domain parameters. */
public class DHKeyPairGenerator extends KeyPairGenerator {
  private DHParameters params;
  private SecureRandom random;

  public DHKeyPairGenerator() {
    this("DH");
  }

  DHKeyPairGenerator(String algorithm) {
    super(algorithm);
  }

  /** Generates new domain parameters with a prime of keysize bits. */
  public void initialize(int keysize, SecureRandom random) {
    this.random = random != null ? random : new SecureRandom();
    DHParametersGenerator generator = new DHParametersGenerator();
    generator.init(keysize, 20, this.random);
    params = generator.generateParameters();
  }

  public void initialize(AlgorithmParameterSpec spec, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    if (!(spec instanceof DHParameterSpec)) {
      throw new InvalidAlgorithmParameterException("DHParameterSpec expected!");
    }
    DHParameterSpec dh = (DHParameterSpec) spec;
    BigInteger q = (spec instanceof ESDHParameterSpec) ? ((ESDHParameterSpec) spec).getQ() : null;
    params = new DHParameters(dh.getP(), dh.getG(), q, dh.getL());
    this.random = random != null ? random : new SecureRandom();
  }

  public KeyPair generateKeyPair() {
    // Unlike the JCA KeyPairGenerator contract, under which a provider must fall back to a default
    // initialization when neither initialize method was called, this stub throws
    // IllegalStateException until one of them has run.
    if (params == null) {
      throw new IllegalStateException(getAlgorithm() + " key pair generator not initialized!");
    }
    org.bouncycastle.crypto.generators.DHKeyPairGenerator generator =
        new org.bouncycastle.crypto.generators.DHKeyPairGenerator();
    generator.init(new DHKeyGenerationParameters(random, params));
    AsymmetricCipherKeyPair pair = generator.generateKeyPair();
    return makeKeyPair(((DHPublicKeyParameters) pair.getPublic()).getY(),
        ((DHPrivateKeyParameters) pair.getPrivate()).getX(), params);
  }

  KeyPair makeKeyPair(BigInteger y, BigInteger x, DHParameters params) {
    try {
      KeyFactory factory = KeyFactory.getInstance("DH");
      return new KeyPair(factory.generatePublic(new DHPublicKeySpec(y, params.getP(), params.getG())),
          factory.generatePrivate(new DHPrivateKeySpec(x, params.getP(), params.getG())));
    } catch (GeneralSecurityException ex) {
      throw new ProviderException(ex);
    }
  }
}
