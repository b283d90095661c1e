/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.attr;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.structures.GeneralNames;

/**
 * V2Form ::= SEQUENCE { issuerName GeneralNames OPTIONAL, baseCertificateID [0] IssuerSerial
 * OPTIONAL, objectDigestInfo [1] ObjectDigestInfo OPTIONAL }, read from its [0] IMPLICIT tag.
 */
public class V2Form extends AttCertIssuer {
  private final CON_SPEC asn;
  private GeneralNames issuerName;

  V2Form(CON_SPEC obj) throws CodingException {
    asn = obj;
    obj.forceImplicitlyTagged(ASN.SEQUENCE);
    ASN1Object seq = (ASN1Object) obj.getValue();
    if (seq.countComponents() > 0 && !(seq.getComponentAt(0) instanceof CON_SPEC))
      issuerName = new GeneralNames(seq.getComponentAt(0));
  }

  public int getVForm() { return 2; }

  /** The issuerName, or null. */
  public GeneralNames getIssuerName() { return issuerName; }

  public ASN1Object toASN1Object() { return asn; }

  public String toString() { return String.valueOf(issuerName); }
}
