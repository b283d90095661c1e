/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ASN.1 OCTET STRING. With a block size it is written in the constructed, indefinite length form,
 * one segment per block, reading its InputStream only while being encoded.
 */
public class OCTET_STRING extends ASN1Object {
  private byte[] value;
  private InputStream stream;
  private int blockSize;

  public OCTET_STRING() { this(new byte[0]); }

  public OCTET_STRING(byte[] value) {
    super(ASN.OCTET_STRING);
    this.value = value;
  }

  public OCTET_STRING(byte[] value, int blockSize) {
    this(value);
    this.blockSize = blockSize;
  }

  public OCTET_STRING(InputStream stream) { this(stream, -1); }

  public OCTET_STRING(InputStream stream, int blockSize) {
    this((byte[]) null);
    this.stream = stream;
    this.blockSize = blockSize;
  }

  /** The octets (reads a stream given at construction to its end; a read error gives an IllegalStateException). */
  public Object getValue() {
    try {
      return getWholeValue();
    } catch (IOException e) {
      throw new IllegalStateException(e.toString(), e);
    }
  }

  /** The octets; a stream given at construction is read to its end. */
  public byte[] getWholeValue() throws IOException {
    if (stream != null) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = stream.read(buf)) > 0;) b.write(buf, 0, n);
      value = b.toByteArray();
      stream = null;
    }
    return value;
  }

  public void setValue(Object value) {
    this.value = (byte[]) value;
    this.stream = null;
  }

  byte[] content() { return (byte[]) getValue(); }

  /** @param full all octets in hex, else at most the first 32 */
  public String toString(boolean full) {
    byte[] v = (byte[]) getValue();
    String h = DerCoder.hex(full || v.length <= 32 ? v : java.util.Arrays.copyOf(v, 32));
    return "OCTET STRING (" + v.length + " bytes): " + h + (h.length() < 2 * v.length ? "..." : "");
  }

  public String toString() { return toString(false); }

  /** Equal if the other is an OCTET STRING with the same octets. */
  public boolean equals(Object o) {
    return o instanceof OCTET_STRING && java.util.Arrays.equals((byte[]) getValue(), (byte[]) ((OCTET_STRING) o).getValue());
  }

  public int hashCode() { return java.util.Arrays.hashCode((byte[]) getValue()); }

  void write(OutputStream os, int cls, int tag, boolean indef) throws IOException, CodingException {
    if (blockSize <= 0) {
      super.write(os, cls, tag, indef);
      return;
    }
    DerCoder.header(os, cls, true, tag, -1);
    InputStream in = stream != null ? stream : new java.io.ByteArrayInputStream(value);
    byte[] buf = new byte[blockSize];
    while (true) {
      int n = 0;
      for (int r; n < blockSize && (r = in.read(buf, n, blockSize - n)) > 0;) n += r;
      if (n > 0) {
        DerCoder.header(os, ASN.UNIVERSAL, false, 4, n);
        os.write(buf, 0, n);
      }
      if (n < blockSize) break;
    }
    stream = null;
    os.write(0);
    os.write(0);
  }
}
