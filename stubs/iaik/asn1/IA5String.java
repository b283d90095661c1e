/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

/** ASN.1 IA5String (content octets in ISO-8859-1). */
public class IA5String extends ASN1String {
  public IA5String(String value) { super(ASN.IA5String, "ISO-8859-1", value); }

  IA5String(byte[] content) { super(ASN.IA5String, "ISO-8859-1", content); }
}
