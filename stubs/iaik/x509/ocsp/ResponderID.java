/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.utils.Util;

/** ResponderID ::= CHOICE { byName [1] Name, byKey [2] KeyHash (OCTET STRING) }, kept as read. */
public class ResponderID {
  private final CON_SPEC id;

  public ResponderID(ASN1Object obj) throws CodingException {
    if (!(obj instanceof CON_SPEC)) throw new CodingException("ResponderID must be [1] or [2]");
    id = (CON_SPEC) obj;
  }

  public ASN1Object toASN1Object() { return id; }

  public String toString() {
    ASN1Object v = (ASN1Object) id.getValue();
    try {
      return id.getAsnType().getTag() == 1 ? "byName: " + new Name(v) : "byKey: " + Util.toString((byte[]) v.getValue());
    } catch (CodingException e) {
      return String.valueOf(v);
    }
  }
}
