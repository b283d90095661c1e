/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/** PolicyQualifierInfo ::= SEQUENCE { policyQualifierId OBJECT IDENTIFIER, qualifier ANY }. */
public class PolicyQualifierInfo implements ASN1Type {
  private ObjectID id;
  private ASN1Object qualifier;

  public PolicyQualifierInfo(ASN1Object obj) throws CodingException { decode(obj); }

  public void decode(ASN1Object obj) throws CodingException {
    id = (ObjectID) obj.getComponentAt(0);
    qualifier = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(id);
    if (qualifier != null) seq.addComponent(qualifier);
    return seq;
  }

  public ObjectID getPolicyQualifier() { return id; }

  public ASN1Object getQualifierValue() { return qualifier; }

  /** The CPS URI if this is an id-qt-cps qualifier, else null. */
  public String getCPSuri() {
    return id.equals(ObjectID.id_pkix_cps) && qualifier != null ? String.valueOf(qualifier.getValue()) : null;
  }

  public String toString() { return id.getName() + ": " + qualifier; }
}
