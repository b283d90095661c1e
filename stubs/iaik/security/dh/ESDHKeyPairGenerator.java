/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.dh;

import java.math.BigInteger;
import java.security.KeyPair;

import org.bouncycastle.crypto.params.DHParameters;

/** Generates Ephemeral-Static Diffie-Hellman key pairs (RFC 2631). */
public class ESDHKeyPairGenerator extends DHKeyPairGenerator {

  public ESDHKeyPairGenerator() {
    super("ESDH");
  }

  KeyPair makeKeyPair(BigInteger y, BigInteger x, DHParameters params) {
    ESDHParameterSpec spec = new ESDHParameterSpec(params.getP(), params.getQ(), params.getG());
    return new KeyPair(new ESDHPublicKey(y, spec), new ESDHPrivateKey(x, spec));
  }
}
