/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.crypto.Mac;

/** Feeds every byte read into the Mac. */
public class MacInputStream extends FilterInputStream {
  private final Mac mac;

  public MacInputStream(InputStream in, Mac mac) { super(in); this.mac = mac; }

  public int read() throws IOException {
    int b = in.read();
    if (b >= 0) mac.update((byte) b);
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = in.read(b, off, len);
    if (n > 0) mac.update(b, off, n);
    return n;
  }

  public long skip(long n) throws IOException {
    long k = 0;
    while (k < n && read() >= 0) k++;
    return k;
  }

  public boolean markSupported() { return false; }
}
