/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;

/** Base of all ASN.1 values. Primitive types encode their content; constructed types their components. */
public abstract class ASN1Object {
  protected ASN asnType;
  protected boolean indefiniteLength;
  EncodeListener listener;
  int listenerId;

  protected ASN1Object(ASN type) { this.asnType = type; }

  public ASN getAsnType() { return asnType; }

  public abstract Object getValue();

  public abstract void setValue(Object value);

  /** True if this object is of the given type; ASN.CON_SPEC matches any context specific tag. */
  public boolean isA(ASN type) {
    return type == ASN.CON_SPEC ? this instanceof CON_SPEC : getAsnType().equals(type);
  }

  public int countComponents() throws CodingException {
    throw new CodingException(getAsnType() + " has no components");
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    throw new CodingException(getAsnType() + " has no components");
  }

  public void addComponent(ASN1Object component) throws CodingException {
    throw new CodingException(getAsnType() + " has no components");
  }

  /** Requests the indefinite length form (only constructed types and block-wise OCTET STRINGs use it). */
  public void setIndefiniteLength(boolean indefinite) { this.indefiniteLength = indefinite; }

  public boolean indefiniteLength() { return indefiniteLength; }

  /** The listener is called with this object and the id just before this object is encoded. */
  public void addEncodeListener(EncodeListener listener, int id) {
    this.listener = listener;
    this.listenerId = id;
  }

  /** Content octets of a primitive encoding. */
  byte[] content() throws CodingException { throw new CodingException("No content for " + asnType); }

  /** Writes this object, calling a registered listener first. */
  final void encode(OutputStream os, int cls, int tag, boolean indef) throws IOException, CodingException {
    if (listener != null && listenBefore()) listener.encodeCalled(this, listenerId);
    write(os, cls, tag, indef);
  }

  boolean listenBefore() { return true; }

  /** Writes this object with the given tag class and number (an implicit tag may replace its own). */
  void write(OutputStream os, int cls, int tag, boolean indef) throws IOException, CodingException {
    byte[] c = content();
    DerCoder.header(os, cls, false, tag, c.length);
    os.write(c);
  }

  public String toString() {
    Object v = getValue();
    return getAsnType() + ": " + (v instanceof byte[] ? DerCoder.hex((byte[]) v) : String.valueOf(v));
  }
}
