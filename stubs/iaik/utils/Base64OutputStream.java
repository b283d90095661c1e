/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.bouncycastle.util.encoders.Base64;

/** Base64-encodes what is written, in lines of 64 characters (CRLF); flush and close end the block with padding. */
public class Base64OutputStream extends FilterOutputStream {
  private final byte[] group = new byte[3];
  private int groupLen;
  private int lineLen;
  private boolean closed;

  public Base64OutputStream(OutputStream out) { super(out); }

  public void write(int b) throws IOException {
    group[groupLen++] = (byte) b;
    if (groupLen == 3) emit();
  }

  public void write(byte[] b, int off, int len) throws IOException {
    for (int i = 0; i < len; i++) write(b[off + i]);
  }

  private void emit() throws IOException {
    byte[] enc = Base64.encode(java.util.Arrays.copyOf(group, groupLen));
    groupLen = 0;
    out.write(enc);
    lineLen += 4;
    if (lineLen >= 64) { out.write('\r'); out.write('\n'); lineLen = 0; }
  }

  /** Ends the Base64 block: writes the padded rest and ends the line. */
  public void flush() throws IOException {
    if (groupLen > 0) emit();
    if (lineLen > 0) { out.write('\r'); out.write('\n'); lineLen = 0; }
    out.flush();
  }

  public void close() throws IOException {
    if (closed) return;
    closed = true;
    super.close();
  }
}
