/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.attr;

import iaik.asn1.ASN1Object;

/**
 * Holder ::= SEQUENCE { baseCertificateID [0] IssuerSerial OPTIONAL, entityName [1] GeneralNames
 * OPTIONAL, objectDigestInfo [2] OPTIONAL } (the subject of a v1 certificate), kept as read.
 */
public class Holder {
  private final ASN1Object holder;

  Holder(ASN1Object holder) { this.holder = holder; }

  public ASN1Object toASN1Object() { return holder; }

  public String toString() { return String.valueOf(holder); }
}
