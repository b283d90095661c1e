/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.ecc.ecdsa;

import java.security.PublicKey;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.math.ecgroup.ECPoint;

/** An elliptic curve public key: the point W and its domain parameters. */
public class ECPublicKey implements PublicKey {
  private static final long serialVersionUID = 1L;
  private final ECDSAParams params;
  private final ECPoint w;

  /** @exception ECCException if w does not lie on the curve of params */
  public ECPublicKey(ECDSAParams params, ECPoint w) throws ECCException {
    if (!w.getCurve().equals(params.getG().getCurve())) {
      throw new ECCException("Public point is not on the curve of the parameters!");
    }
    this.params = params;
    this.w = w;
  }

  public ECDSAParams getParameter() {
    return params;
  }

  public ECPoint getW() {
    return w;
  }

  public String getAlgorithm() {
    return "ECDSA";
  }

  public String getFormat() {
    return "X.509";
  }

  public byte[] getEncoded() {
    return new SubjectPublicKeyInfo(((ECDSAParameter) params).toAlgorithmIdentifier(),
        w.getPoint().getEncoded()).getDEREncoded();
  }
}
