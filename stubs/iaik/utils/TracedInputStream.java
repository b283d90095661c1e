/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Keeps a copy of every byte read through it. */
public class TracedInputStream extends FilterInputStream {
  private final ByteArrayOutputStream trace = new ByteArrayOutputStream();

  public TracedInputStream(InputStream in) { super(in); }

  public int read() throws IOException {
    int b = in.read();
    if (b >= 0) trace.write(b);
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = in.read(b, off, len);
    if (n > 0) trace.write(b, off, n);
    return n;
  }

  public long skip(long n) throws IOException {
    long k = 0;
    while (k < n && read() >= 0) k++;
    return k;
  }

  public boolean markSupported() { return false; }

  public byte[] getTracedData() { return trace.toByteArray(); }
}
