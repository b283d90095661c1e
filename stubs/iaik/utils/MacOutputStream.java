/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.crypto.Mac;

/** Feeds every byte written into the Mac and passes it on. */
public class MacOutputStream extends FilterOutputStream {
  private final Mac mac;

  public MacOutputStream(OutputStream out, Mac mac) { super(out); this.mac = mac; }

  public void write(int b) throws IOException {
    mac.update((byte) b);
    out.write(b);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    mac.update(b, off, len);
    out.write(b, off, len);
  }
}
