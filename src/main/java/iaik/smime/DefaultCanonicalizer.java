/*
 * Converts lone LF line endings to CRLF in both directions. The output wrapper inserts a CR before
 * every LF not preceded by a CR. The input wrapper reads the signed part up to its boundary,
 * returns a CR for such an LF, and returns the LF on the next read, so "a\nb" reads as a, CR, LF,
 * b.
 */
package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The default Canonicalizer: ends every line with CRLF, except for binary
 * transfer encoding, which is left as it is.
 */
public class DefaultCanonicalizer implements Canonicalizer {

  public DefaultCanonicalizer() {
  }

  public OutputStream canonicalizeOutputStream(OutputStream out, String contentType, String encoding) {
    // Binary content has no lines, so it passes through unchanged; the comparison ignores case.
    if ("binary".equalsIgnoreCase(encoding)) { //$NON-NLS-1$
      return out;
    }
    return new FilterOutputStream(out) {
      private int last = -1;

      public void write(int b) throws IOException {
        if (b == '\n' && last != '\r') {
          out.write('\r');
        }
        out.write(b);
        last = b;
      }

      public void write(byte[] b, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
          // Each byte goes through write(int) so that last carries across calls. A CR ending one
          // call followed by an LF starting the next is left alone.
          write(b[i]);
        }
      }
    };
  }

  public InputStream canonicalizeInputStream(LineInputStream in, String boundary) throws IOException {
    return new FilterInputStream(new MultipartBoundaryInputStream(in, boundary)) {
      private int last = -1;
      private boolean lfPending;

      public int read() throws IOException {
        int b;
        if (lfPending) {
          lfPending = false;
          b = '\n';
        } else {
          b = in.read();
          if (b == '\n' && last != '\r') {
            lfPending = true;
            b = '\r';
          }
        }
        last = b;
        return b;
      }

      public int read(byte[] buf, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
          int b = read();
          if (b == -1) {
            return n == 0 ? -1 : n;
          }
          buf[off + n++] = (byte) b;
        }
        return n;
      }

      public long skip(long n) throws IOException {
        long i = 0;
        while (i < n && read() != -1) {
          i++;
        }
        return i;
      }

      public boolean markSupported() {
        // The pending LF cannot be rewound, so mark is not offered.
        return false;
      }
    };
  }

}
