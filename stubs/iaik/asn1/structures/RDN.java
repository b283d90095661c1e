/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/** RelativeDistinguishedName ::= SET OF AttributeTypeAndValue; the order read is kept. */
public class RDN implements ASN1Type {
  private final List<AVA> avas = new ArrayList<AVA>();

  public RDN(ASN1Object obj) throws CodingException { decode(obj); }

  public void decode(ASN1Object obj) throws CodingException {
    avas.clear();
    for (int i = 0; i < obj.countComponents(); i++) avas.add(new AVA(obj.getComponentAt(i)));
  }

  public ASN1Object toASN1Object() {
    try {
      return ASN.createSetOf(avas.toArray(new AVA[0]), false);
    } catch (CodingException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }

  public Enumeration<AVA> elements() { return Collections.enumeration(avas); }

  /** The AVAs joined with '+'. */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (AVA a : avas) sb.append(sb.length() > 0 ? "+" : "").append(a);
    return sb.toString();
  }
}
