/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

import java.nio.charset.Charset;

/** Base of the character string and time types; getValue gives the String. Decoded octets are kept. */
public abstract class ASN1String extends ASN1Object {
  private final Charset charset;
  /** Content octets. */
  protected byte[] value;

  ASN1String(ASN type, String charset, String value) {
    super(type);
    this.charset = Charset.forName(charset);
    setValue(value);
  }

  ASN1String(ASN type, String charset, byte[] content) {
    super(type);
    this.charset = Charset.forName(charset);
    this.value = content;
  }

  public Object getValue() { return new String(value, charset); }

  public void setValue(Object value) { this.value = ((String) value).getBytes(charset); }

  byte[] content() { return value; }

  public String toString() { return (String) getValue(); }

  /** Strings of the same type with the same characters are equal. */
  public boolean equals(Object obj) {
    return obj != null && obj.getClass() == getClass() && getValue().equals(((ASN1String) obj).getValue());
  }

  public int hashCode() { return getValue().hashCode(); }
}
