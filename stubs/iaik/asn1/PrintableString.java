/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

/** ASN.1 PrintableString (content octets in ISO-8859-1). */
public class PrintableString extends ASN1String {
  public PrintableString(String value) { super(ASN.PrintableString, "ISO-8859-1", value); }

  PrintableString(byte[] content) { super(ASN.PrintableString, "ISO-8859-1", content); }
}
