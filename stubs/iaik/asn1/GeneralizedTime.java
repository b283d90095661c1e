/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

/** ASN.1 GeneralizedTime (content octets in ISO-8859-1). */
public class GeneralizedTime extends ASN1String {
  public GeneralizedTime(String value) { super(ASN.GeneralizedTime, "ISO-8859-1", value); }

  GeneralizedTime(byte[] content) { super(ASN.GeneralizedTime, "ISO-8859-1", content); }
}
