/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.ecc.ecdsa;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.math.ecgroup.ECPoint;

/** Generates elliptic curve key pairs on given domain parameters or a NIST curve of given size. */
public class ECDSAKeyPairGeneratorImpl extends KeyPairGenerator {
  private ECDSAParameter params;
  private SecureRandom random;

  public ECDSAKeyPairGeneratorImpl() {
    super("ECDSA");
  }

  public void initialize(ECDSAParams params, SecureRandom random) {
    this.params = (ECDSAParameter) params;
    this.random = random != null ? random : new SecureRandom();
  }

  /** Uses the NIST prime curve P-192, P-224, P-256, P-384 or P-521 of the given size. */
  public void initialize(int keysize, SecureRandom random) {
    X9ECParameters curve = NISTNamedCurves.getByName("P-" + keysize);
    if (curve == null) {
      throw new InvalidParameterException("No NIST prime curve of size " + keysize);
    }
    initialize(new ECDSAParameter(new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(),
        curve.getH())), random);
  }

  public void initialize(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException("Use initialize(ECDSAParams, SecureRandom)");
  }

  public KeyPair generateKeyPair() {
    if (params == null) {
      initialize(256, null);
    }
    ECKeyPairGenerator generator = new ECKeyPairGenerator();
    generator.init(new ECKeyGenerationParameters(params.getDomainParameters(), random));
    AsymmetricCipherKeyPair pair = generator.generateKeyPair();
    try {
      return new KeyPair(new ECPublicKey(params, new ECPoint(((ECPublicKeyParameters) pair.getPublic()).getQ())),
          new ECPrivateKey(params, ((ECPrivateKeyParameters) pair.getPrivate()).getD()));
    } catch (ECCException ex) {
      throw new ProviderException(ex);
    }
  }
}
