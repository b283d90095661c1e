/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;

/** AttCertIssuer ::= CHOICE { v1Form GeneralNames, v2Form [0] IMPLICIT V2Form }. */
public abstract class AttCertIssuer {
  /** 1 for V1Form, 2 for V2Form. */
  public abstract int getVForm();

  public abstract ASN1Object toASN1Object();

  static AttCertIssuer parse(ASN1Object obj) throws CodingException {
    return obj instanceof CON_SPEC ? new V2Form((CON_SPEC) obj) : new V1Form(obj);
  }
}
