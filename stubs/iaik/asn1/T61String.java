/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

/** ASN.1 T61String (content octets in ISO-8859-1). */
public class T61String extends ASN1String {
  public T61String(String value) { super(ASN.T61String, "ISO-8859-1", value); }

  T61String(byte[] content) { super(ASN.T61String, "ISO-8859-1", content); }
}
