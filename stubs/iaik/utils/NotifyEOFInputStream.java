/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Calls every registered EOFListener once when the wrapped stream reports its end. */
public class NotifyEOFInputStream extends FilterInputStream {
  private final List<EOFListener> listeners = new ArrayList<EOFListener>();
  private boolean notified;

  public NotifyEOFInputStream(InputStream in) { super(in); }

  public void addEOFListener(EOFListener listener) { listeners.add(listener); }

  private int check(int n) throws IOException {
    if (n < 0 && !notified) {
      notified = true;
      for (EOFListener l : listeners) l.notifyEOF();
    }
    return n;
  }

  public int read() throws IOException { return check(in.read()); }

  public int read(byte[] b, int off, int len) throws IOException {
    return len == 0 ? 0 : check(in.read(b, off, len));
  }
}
