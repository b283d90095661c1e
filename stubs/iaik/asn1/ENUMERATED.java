/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

import java.math.BigInteger;

/** ASN.1 ENUMERATED; getValue gives an Integer. */
public class ENUMERATED extends ASN1Object {
  private byte[] content;

  ENUMERATED(byte[] content) {
    super(ASN.ENUMERATED);
    this.content = content;
  }

  public ENUMERATED(int value) { this(BigInteger.valueOf(value).toByteArray()); }

  public Object getValue() { return Integer.valueOf(new BigInteger(content).intValue()); }

  public void setValue(Object value) { content = BigInteger.valueOf(((Number) value).longValue()).toByteArray(); }

  byte[] content() { return content; }
}
