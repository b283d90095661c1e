/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/** PolicyInformation ::= SEQUENCE { policyIdentifier OID, policyQualifiers SEQUENCE OF PolicyQualifierInfo OPTIONAL }. */
public class PolicyInformation implements ASN1Type {
  private ObjectID policyIdentifier;
  private PolicyQualifierInfo[] qualifiers;

  public PolicyInformation(ASN1Object obj) throws CodingException { decode(obj); }

  public void decode(ASN1Object obj) throws CodingException {
    policyIdentifier = (ObjectID) obj.getComponentAt(0);
    qualifiers = null;
    if (obj.countComponents() > 1) {
      ASN1Object q = obj.getComponentAt(1);
      qualifiers = new PolicyQualifierInfo[q.countComponents()];
      for (int i = 0; i < qualifiers.length; i++) qualifiers[i] = new PolicyQualifierInfo(q.getComponentAt(i));
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(policyIdentifier);
    if (qualifiers != null) {
      SEQUENCE q = new SEQUENCE();
      for (PolicyQualifierInfo p : qualifiers) q.addComponent(p.toASN1Object());
      seq.addComponent(q);
    }
    return seq;
  }

  public ObjectID getPolicyIdentifier() { return policyIdentifier; }

  /** The qualifiers, or null if there are none. */
  public PolicyQualifierInfo[] getPolicyQualifiers() { return qualifiers; }

  public String toString() { return policyIdentifier.getID(); }
}
