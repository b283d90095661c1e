/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.GeneralNames;

/** The v1Form of an AttCertIssuer: GeneralNames. */
public class V1Form extends AttCertIssuer {
  private final ASN1Object asn;
  private final GeneralNames names;

  V1Form(ASN1Object obj) throws CodingException {
    asn = obj;
    names = new GeneralNames(obj);
  }

  public int getVForm() { return 1; }

  public GeneralNames getGeneralNames() { return names; }

  public ASN1Object toASN1Object() { return asn; }

  public String toString() { return String.valueOf(names); }
}
