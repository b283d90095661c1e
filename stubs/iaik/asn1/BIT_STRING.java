/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

/** ASN.1 BIT STRING; getValue gives the bytes holding the bits (unused trailing bits zero). */
public class BIT_STRING extends ASN1Object {
  /** Unused-bits octet followed by the bit bytes. */
  private byte[] content;

  BIT_STRING(byte[] content, boolean raw) {
    super(ASN.BIT_STRING);
    this.content = content.length == 0 ? new byte[1] : content;
  }

  public BIT_STRING(byte[] value) {
    super(ASN.BIT_STRING);
    setValue(value);
  }

  /** Named bits: bit i is set if bits[i]; trailing zero bits are dropped (DER). */
  public BIT_STRING(boolean[] bits) {
    super(ASN.BIT_STRING);
    int n = bits.length;
    while (n > 0 && !bits[n - 1]) n--;
    byte[] c = new byte[1 + (n + 7) / 8];
    for (int i = 0; i < n; i++) if (bits[i]) c[1 + i / 8] |= 0x80 >> (i % 8);
    c[0] = (byte) (n == 0 ? 0 : (8 - n % 8) % 8);
    content = c;
  }

  public Object getValue() {
    byte[] v = new byte[content.length - 1];
    System.arraycopy(content, 1, v, 0, v.length);
    return v;
  }

  public void setValue(Object value) {
    byte[] v = (byte[]) value;
    content = new byte[v.length + 1];
    System.arraycopy(v, 0, content, 1, v.length);
  }

  /** The bits as a string of '0' and '1', first bit first, without the unused bits. */
  public String getBinaryString() {
    int n = (content.length - 1) * 8 - (content[0] & 7);
    StringBuilder sb = new StringBuilder(n);
    for (int i = 0; i < n; i++) sb.append((content[1 + i / 8] & (0x80 >> (i % 8))) != 0 ? '1' : '0');
    return sb.toString();
  }

  byte[] content() { return content; }
}
