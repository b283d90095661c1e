/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

/** ASN.1 BMPString (content octets in UTF-16BE). */
public class BMPString extends ASN1String {
  protected BMPString() { this(new byte[0]); }

  public BMPString(String value) { super(ASN.BMPString, "UTF-16BE", value); }

  BMPString(byte[] content) { super(ASN.BMPString, "UTF-16BE", content); }
}
