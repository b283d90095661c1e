/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/** Base of SEQUENCE, SET and CON_SPEC: an ordered list of components. */
public abstract class ConstructedType extends ASN1Object {
  List<ASN1Object> components = new ArrayList<ASN1Object>();
  int listenerPos = -1;

  protected ConstructedType(ASN type) { super(type); }

  public int countComponents() { return components.size(); }

  public ASN1Object getComponentAt(int index) { return components.get(index); }

  public void addComponent(ASN1Object component) { components.add(component); }

  public Enumeration<ASN1Object> getComponents() { return Collections.enumeration(new ArrayList<ASN1Object>(components)); }

  /** The components as ASN1Object[]. */
  public Object getValue() { return components.toArray(new ASN1Object[0]); }

  /** Replaces the components by the given ASN1Object[]. */
  public void setValue(Object value) {
    components.clear();
    for (ASN1Object o : (ASN1Object[]) value) components.add(o);
  }

  /** The listener is called after the component at the given index has been encoded; it may add components. */
  public void addEncodeListener(EncodeListener listener, int id, int position) {
    addEncodeListener(listener, id);
    this.listenerPos = position;
  }

  boolean listenBefore() { return listenerPos < 0; }

  void write(OutputStream os, int cls, int tag, boolean indef) throws IOException, CodingException {
    if (indef || indefiniteLength) {
      DerCoder.header(os, cls, true, tag, -1);
      writeComponents(os);
      os.write(0);
      os.write(0);
    } else {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      writeComponents(buf);
      DerCoder.header(os, cls, true, tag, buf.size());
      buf.writeTo(os);
    }
  }

  void writeComponents(OutputStream os) throws IOException, CodingException {
    for (int i = 0; i < components.size(); i++) {
      ASN1Object c = components.get(i);
      c.encode(os, c.getAsnType().getTagClass(), c.getAsnType().getTag(), false);
      if (i == listenerPos && listener != null) listener.encodeCalled(this, listenerId);
    }
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(getAsnType() + " {\n");
    for (ASN1Object c : components) sb.append("  ").append(String.valueOf(c).replace("\n", "\n  ")).append('\n');
    return sb.append('}').toString();
  }
}
