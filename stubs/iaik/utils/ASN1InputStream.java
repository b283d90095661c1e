/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.utils;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import org.bouncycastle.util.encoders.Base64;

/**
 * Gives the DER bytes of an ASN.1 object read from binary DER/BER, from PEM ("-----BEGIN ...")
 * or from bare Base64 text. Binary input (first byte not a letter, '+', '/', '-' or white space;
 * a DER SEQUENCE starts with 0x30) is passed through unchanged and is not buffered.
 */
public class ASN1InputStream extends FilterInputStream {

  public ASN1InputStream(InputStream in) throws IOException {
    super(open(in));
  }

  private static InputStream open(InputStream in) throws IOException {
    PushbackInputStream p = new PushbackInputStream(in, 1);
    int first = p.read();
    if (first < 0) return p;
    p.unread(first);
    // ASN.1 universal/constructed tags (0x30 SEQUENCE etc.) are not Base64/PEM text starts
    if (!(first == '-' || Character.isLetter(first) || first == '+' || first == '/'
        || Character.isWhitespace(first))) {
      return p;
    }
    StringBuilder b64 = new StringBuilder();
    LineInputStream lines = new LineInputStream(p);
    String line;
    boolean inPem = false;
    while ((line = lines.readLine()) != null) {
      line = line.trim();
      if (line.startsWith("-----BEGIN")) { inPem = true; b64.setLength(0); continue; }
      if (line.startsWith("-----END")) { if (inPem) break; continue; }
      if (line.indexOf(':') >= 0) continue; // PEM header line (e.g. Proc-Type)
      b64.append(line);
    }
    return new ByteArrayInputStream(Base64.decode(b64.toString()));
  }
}
