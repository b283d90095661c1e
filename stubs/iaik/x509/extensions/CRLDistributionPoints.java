/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.util.Enumeration;
import java.util.Vector;

/** CRLDistributionPoints ::= SEQUENCE SIZE (1..MAX) OF DistributionPoint. */
public class CRLDistributionPoints extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.31", "CRLDistributionPoints");
  private final Vector<DistributionPoint> points = new Vector<DistributionPoint>();

  public ObjectID getObjectID() { return oid; }

  public void init(ASN1Object obj) throws X509ExtensionException {
    points.clear();
    try {
      for (int i = 0; i < obj.countComponents(); i++) points.add(new DistributionPoint(obj.getComponentAt(i)));
    } catch (CodingException e) {
      throw new X509ExtensionException("Invalid CRLDistributionPoints: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (DistributionPoint p : points) seq.addComponent(p.toASN1Object());
    return seq;
  }

  /** The DistributionPoint objects. */
  public Enumeration getDistributionPoints() { return points.elements(); }

  public String toString() { return points.toString(); }
}
