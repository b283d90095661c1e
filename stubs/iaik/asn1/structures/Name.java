/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.RFC2253NameParserException;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/** X.500 Name ::= SEQUENCE OF RelativeDistinguishedName; equal if the DER encodings are equal. */
public class Name implements ASN1Type, Principal {
  private final List<RDN> rdns = new ArrayList<RDN>();

  public Name(byte[] encoding) throws CodingException { decode(DerCoder.decode(encoding)); }

  public Name(ASN1Object obj) throws CodingException { decode(obj); }

  public void decode(ASN1Object obj) throws CodingException {
    rdns.clear();
    for (int i = 0; i < obj.countComponents(); i++) rdns.add(new RDN(obj.getComponentAt(i)));
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (RDN r : rdns) seq.addComponent(r.toASN1Object());
    return seq;
  }

  public byte[] getEncoded() { return DerCoder.encode(toASN1Object()); }

  /** The RDNs in encoded order (most significant first). */
  public Enumeration<RDN> elements() { return Collections.enumeration(rdns); }

  /** The value of the first AVA of this type as String, or null. */
  public String getRDN(ObjectID type) {
    String[] v = getRDNs(type);
    return v == null ? null : v[0];
  }

  /** The values of all AVAs of this type as Strings, or null if there is none. */
  public String[] getRDNs(ObjectID type) {
    List<String> res = new ArrayList<String>();
    for (RDN r : rdns)
      for (Enumeration<AVA> e = r.elements(); e.hasMoreElements();) {
        AVA a = e.nextElement();
        if (a.getType().equals(type)) res.add(String.valueOf(a.getValue()));
      }
    return res.isEmpty() ? null : res.toArray(new String[0]);
  }

  /** RFC 2253 form: RDNs last to first, separated by ','. */
  public String getRFC2253String() throws RFC2253NameParserException { return toString(); }

  public String getName() { return toString(); }

  /** The RFC 2253 form. */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i = rdns.size() - 1; i >= 0; i--) sb.append(sb.length() > 0 ? "," : "").append(rdns.get(i));
    return sb.toString();
  }

  public boolean equals(Object o) { return o instanceof Name && Arrays.equals(((Name) o).getEncoded(), getEncoded()); }

  public int hashCode() { return Arrays.hashCode(getEncoded()); }
}
