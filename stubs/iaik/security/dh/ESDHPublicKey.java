/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.dh;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/** An Ephemeral-Static Diffie-Hellman public key. */
public class ESDHPublicKey implements DHPublicKey {
  private static final long serialVersionUID = 1L;
  private final BigInteger y;
  private final ESDHParameterSpec params;

  public ESDHPublicKey(BigInteger y, ESDHParameterSpec params) {
    this.y = y;
    this.params = params;
  }

  public BigInteger getY() {
    return y;
  }

  public ESDHParameterSpec getParams() {
    return params;
  }

  public String getAlgorithm() {
    return "ESDH";
  }

  public String getFormat() {
    return "X.509";
  }

  public byte[] getEncoded() {
    return new SubjectPublicKeyInfo(params.toAlgorithmIdentifier(), new DERInteger(y)).getDEREncoded();
  }
}
