/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * A context specific tag [n], explicit (wrapping the value's full encoding) or implicit (replacing
 * the value's tag). A decoded [n] keeps what it read: its value is the single inner object when the
 * content is one element (explicit reading), otherwise a SEQUENCE of the elements, or an
 * OCTET_STRING of the primitive content. forceImplicitlyTagged re-reads the content as another type.
 */
public class CON_SPEC extends ConstructedType {
  private final int tag;
  private boolean implicit;
  /** Decoded content: the elements (constructed) or the content octets (primitive). */
  List<ASN1Object> parts;
  byte[] primContent;

  public CON_SPEC(int tag, ASN1Object value) { this(tag, value, false); }

  public CON_SPEC(int tag, ASN1Object value, boolean implicitlyTagged) {
    super(new ASN(tag, "CONTEXT SPECIFIC", ASN.CONTEXT_SPECIFIC));
    this.tag = tag;
    this.implicit = implicitlyTagged;
    components.add(value);
  }

  public Object getValue() { return components.get(0); }

  public void setValue(Object value) { components.set(0, (ASN1Object) value); }

  /** Re-reads the content of this tag as an implicitly tagged value of the given universal type. */
  public void forceImplicitlyTagged(ASN type) throws CodingException {
    if (parts == null && primContent == null) {
      CON_SPEC d = (CON_SPEC) DerCoder.decode(DerCoder.encode(this));
      parts = d.parts;
      primContent = d.primContent;
    }
    ASN1Object v;
    if (primContent != null) {
      v = DerCoder.primitive(type.getTag(), primContent);
    } else if (type.equals(ASN.SEQUENCE) || type.equals(ASN.SET)) {
      ConstructedType c = type.equals(ASN.SET) ? (ConstructedType) DerCoder.decodedSet() : new SEQUENCE();
      c.components.addAll(parts);
      v = c;
    } else {
      v = DerCoder.primitive(type.getTag(), DerCoder.joinSegments(parts));
    }
    components.set(0, v);
    implicit = true;
  }

  void write(OutputStream os, int cls, int tag, boolean indef) throws IOException, CodingException {
    if (implicit) {
      ASN1Object v = components.get(0);
      v.encode(os, cls, tag, indef || indefiniteLength);
    } else {
      super.write(os, cls, tag, indef);
    }
  }

  public String toString() {
    return "[" + tag + "]" + (implicit ? " IMPLICIT " : " ") + components.get(0);
  }
}
