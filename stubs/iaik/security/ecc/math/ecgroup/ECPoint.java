/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.ecc.math.ecgroup;

import org.bouncycastle.math.ec.ECCurve;

import iaik.asn1.OCTET_STRING;
import iaik.security.ecc.ECCException;

/** A point on an elliptic curve. */
public class ECPoint {
  private final org.bouncycastle.math.ec.ECPoint point;

  public ECPoint(org.bouncycastle.math.ec.ECPoint point) {
    this.point = point;
  }

  /** Decodes a point in X9.62 octet string form (compressed or uncompressed) on curve. */
  public ECPoint(byte[] encoded, ECCurve curve) throws ECCException {
    try {
      point = curve.decodePoint(encoded);
    } catch (RuntimeException ex) {
      throw new ECCException("Invalid point encoding: " + ex.getMessage());
    }
  }

  public ECCurve getCurve() {
    return point.getCurve();
  }

  public org.bouncycastle.math.ec.ECPoint getPoint() {
    return point;
  }

  /** Returns the uncompressed X9.62 encoding of this point as OCTET STRING. */
  public OCTET_STRING toASN1Object() {
    return new OCTET_STRING(point.getEncoded());
  }

  public boolean equals(Object obj) {
    return obj instanceof ECPoint && point.equals(((ECPoint) obj).point);
  }

  public int hashCode() {
    return point.hashCode();
  }
}
