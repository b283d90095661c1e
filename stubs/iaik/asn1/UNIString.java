/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

/** ASN.1 UNIString (content octets in UTF-32BE). */
public class UNIString extends ASN1String {
  public UNIString(String value) { super(ASN.UNIString, "UTF-32BE", value); }

  UNIString(byte[] content) { super(ASN.UNIString, "UTF-32BE", content); }
}
