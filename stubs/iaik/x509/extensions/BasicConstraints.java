/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import java.math.BigInteger;

/** BasicConstraints ::= SEQUENCE { cA BOOLEAN DEFAULT FALSE, pathLenConstraint INTEGER OPTIONAL }. */
public class BasicConstraints extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.19", "BasicConstraints");
  private boolean ca;
  private int pathLen = -1;

  public ObjectID getObjectID() { return oid; }

  public void init(ASN1Object obj) {
    try {
      for (int i = 0; i < obj.countComponents(); i++) {
        Object v = obj.getComponentAt(i).getValue();
        if (v instanceof Boolean) ca = ((Boolean) v).booleanValue();
        else pathLen = ((BigInteger) v).intValue();
      }
    } catch (CodingException e) {
      // A decoding error is thrown here as an unchecked IllegalArgumentException rather than the
      // X509ExtensionException that IAIK's V3Extension.init declares.
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    if (ca) seq.addComponent(new BOOLEAN(true));
    if (pathLen >= 0) seq.addComponent(new INTEGER(pathLen));
    return seq;
  }

  /** Whether the subject is a CA. */
  public boolean ca() { return ca; }

  /** The path length constraint, -1 if none is given. */
  public int getPathLenConstraint() { return pathLen; }

  public String toString() { return "ca=" + ca + (pathLen >= 0 ? ", pathLenConstraint=" + pathLen : ""); }
}
