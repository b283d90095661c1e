/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

/** ASN.1 UTCTime (content octets in ISO-8859-1). */
public class UTCTime extends ASN1String {
  public UTCTime(String value) { super(ASN.UTCTime, "ISO-8859-1", value); }

  UTCTime(byte[] content) { super(ASN.UTCTime, "ISO-8859-1", content); }
}
