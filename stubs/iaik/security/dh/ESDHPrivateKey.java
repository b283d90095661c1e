/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.dh;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPrivateKey;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

/** An Ephemeral-Static Diffie-Hellman private key. */
public class ESDHPrivateKey implements DHPrivateKey {
  private static final long serialVersionUID = 1L;
  private final BigInteger x;
  private final ESDHParameterSpec params;

  public ESDHPrivateKey(BigInteger x, ESDHParameterSpec params) {
    this.x = x;
    this.params = params;
  }

  public BigInteger getX() {
    return x;
  }

  public ESDHParameterSpec getParams() {
    return params;
  }

  public String getAlgorithm() {
    return "ESDH";
  }

  public String getFormat() {
    return "PKCS#8";
  }

  public byte[] getEncoded() {
    return new PrivateKeyInfo(params.toAlgorithmIdentifier(), new DERInteger(x)).getDEREncoded();
  }
}
