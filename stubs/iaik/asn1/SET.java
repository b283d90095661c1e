/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** ASN.1 SET. New SETs sort their components by DER encoding; decoded SETs keep the order read. */
public class SET extends ConstructedType {
  boolean sort = true;

  public SET() { super(ASN.SET); }

  public SET(boolean indefiniteLength) {
    this();
    this.indefiniteLength = indefiniteLength;
  }

  void writeComponents(OutputStream os) throws IOException, CodingException {
    if (!sort || components.size() < 2) {
      super.writeComponents(os);
      return;
    }
    List<byte[]> enc = new ArrayList<byte[]>();
    for (ASN1Object c : components) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      c.encode(b, c.getAsnType().getTagClass(), c.getAsnType().getTag(), false);
      enc.add(b.toByteArray());
    }
    Collections.sort(enc, new Comparator<byte[]>() {
      public int compare(byte[] a, byte[] b) {
        for (int i = 0; i < a.length && i < b.length; i++)
          if (a[i] != b[i]) return (a[i] & 0xff) - (b[i] & 0xff);
        return a.length - b.length;
      }
    });
    for (byte[] e : enc) os.write(e);
  }
}
