/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Input stream that can also hand out lines (ended by LF, CR or CRLF). */
public class LineInputStream extends FilterInputStream {
  private int pending = -1;

  public LineInputStream(InputStream in) { super(in); }

  public int read() throws IOException {
    int b = pending >= 0 ? pending : in.read();
    pending = -1;
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) return 0;
    if (pending < 0) return in.read(b, off, len);
    b[off] = (byte) read();
    return 1;
  }

  /** Returns the next line without its delimiter, or null at the end of the stream. */
  public String readLine() throws IOException {
    StringBuilder sb = new StringBuilder();
    int b = read();
    if (b < 0) return null;
    while (b >= 0 && b != '\n') {
      if (b == '\r') {
        int n = read();
        if (n != '\n') pending = n;
        break;
      }
      sb.append((char) b);
      b = read();
    }
    return sb.toString();
  }
}
