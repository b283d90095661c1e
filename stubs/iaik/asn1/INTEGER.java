/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

import java.math.BigInteger;

/** ASN.1 INTEGER; getValue gives a BigInteger. Decoded content octets are kept as read. */
public class INTEGER extends ASN1Object {
  private byte[] content;

  INTEGER(byte[] content) {
    super(ASN.INTEGER);
    this.content = content;
  }

  public INTEGER(int value) { this(BigInteger.valueOf(value)); }

  public INTEGER(BigInteger value) { this(value.toByteArray()); }

  public Object getValue() { return new BigInteger(content); }

  public void setValue(Object value) {
    content = (value instanceof BigInteger ? (BigInteger) value : BigInteger.valueOf(((Number) value).longValue())).toByteArray();
  }

  byte[] content() { return content; }
}
