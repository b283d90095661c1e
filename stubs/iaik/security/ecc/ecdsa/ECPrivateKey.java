/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.ecc.ecdsa;

import java.math.BigInteger;
import java.security.PrivateKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKeyStructure;

import iaik.security.ecc.interfaces.ECDSAParams;

/** An elliptic curve private key: the secret s and its domain parameters. */
public class ECPrivateKey implements PrivateKey {
  private static final long serialVersionUID = 1L;
  private final ECDSAParams params;
  private final BigInteger s;

  public ECPrivateKey(ECDSAParams params, BigInteger s) {
    this.params = params;
    this.s = s;
  }

  public ECDSAParams getParameter() {
    return params;
  }

  public BigInteger getS() {
    return s;
  }

  public String getAlgorithm() {
    return "ECDSA";
  }

  public String getFormat() {
    return "PKCS#8";
  }

  public byte[] getEncoded() {
    return new PrivateKeyInfo(((ECDSAParameter) params).toAlgorithmIdentifier(),
        new ECPrivateKeyStructure(s).getDERObject()).getDEREncoded();
  }
}
