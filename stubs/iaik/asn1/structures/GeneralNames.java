/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/** GeneralNames ::= SEQUENCE OF GeneralName; equal if the DER encodings are equal. */
public class GeneralNames implements ASN1Type {
  private final List<GeneralName> names = new ArrayList<GeneralName>();

  public GeneralNames() {}

  public GeneralNames(GeneralName name) { names.add(name); }

  public GeneralNames(ASN1Object obj) throws CodingException { decode(obj); }

  public void addName(GeneralName name) { names.add(name); }

  public Enumeration<GeneralName> getNames() { return Collections.enumeration(names); }

  /** The names of the given type (e.g. GeneralName.directoryName). */
  public GeneralName[] getNames(int type) {
    List<GeneralName> res = new ArrayList<GeneralName>();
    for (GeneralName n : names) if (n.getType() == type) res.add(n);
    return res.toArray(new GeneralName[0]);
  }

  public void decode(ASN1Object obj) throws CodingException {
    names.clear();
    for (int i = 0; i < obj.countComponents(); i++) names.add(new GeneralName(obj.getComponentAt(i)));
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    for (GeneralName n : names) seq.addComponent(n.toASN1Object());
    return seq;
  }

  private byte[] encoded() {
    try {
      return DerCoder.encode(toASN1Object());
    } catch (CodingException e) {
      return new byte[0];
    }
  }

  public boolean equals(Object o) { return o instanceof GeneralNames && Arrays.equals(((GeneralNames) o).encoded(), encoded()); }

  public int hashCode() { return Arrays.hashCode(encoded()); }

  public String toString() { return names.toString(); }
}
