/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.extensions;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.math.BigInteger;

/**
 * PolicyConstraints ::= SEQUENCE { requireExplicitPolicy [0] IMPLICIT INTEGER OPTIONAL,
 * inhibitPolicyMapping [1] IMPLICIT INTEGER OPTIONAL }; -1 stands for an absent value.
 */
public class PolicyConstraints extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.36", "PolicyConstraints");
  /**
   * The two values can only be read back through toString in this stub, where IAIK's
   * PolicyConstraints also offers them through getRequireExplicitPolicy and
   * getInhibitPolicyMapping.
   */
  private final int[] skipCerts = { -1, -1 };

  public ObjectID getObjectID() { return oid; }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      for (int i = 0; i < obj.countComponents(); i++) {
        CON_SPEC cs = (CON_SPEC) obj.getComponentAt(i);
        cs.forceImplicitlyTagged(ASN.INTEGER);
        skipCerts[cs.getAsnType().getTag()] = ((BigInteger) ((ASN1Object) cs.getValue()).getValue()).intValue();
      }
    } catch (Exception e) {
      throw new X509ExtensionException("Invalid PolicyConstraints: " + e);
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (int tag = 0; tag < 2; tag++)
      if (skipCerts[tag] >= 0) seq.addComponent(new CON_SPEC(tag, new INTEGER(skipCerts[tag]), true));
    return seq;
  }

  public String toString() {
    return "requireExplicitPolicy=" + skipCerts[0] + ", inhibitPolicyMapping=" + skipCerts[1];
  }
}
