/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

/** ASN.1 BOOLEAN; getValue gives a Boolean. */
public class BOOLEAN extends ASN1Object {
  private byte content;

  public BOOLEAN(boolean value) {
    super(ASN.BOOLEAN);
    setValue(Boolean.valueOf(value));
  }

  BOOLEAN(byte[] content) {
    super(ASN.BOOLEAN);
    this.content = content.length > 0 ? content[0] : 0;
  }

  public Object getValue() { return Boolean.valueOf(content != 0); }

  public void setValue(Object value) { content = ((Boolean) value).booleanValue() ? (byte) 0xff : 0; }

  byte[] content() { return new byte[] { content }; }
}
