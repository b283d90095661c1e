/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Streaming BER/DER reader. Each instance covers one region: the whole input, or the contents of
 * a constructed element (readSequence, readSet, readContextSpecific return a new instance for the
 * contents). nextTag() gives -1 at the end of the region (end of definite contents or an
 * end-of-contents marker). Reading on from a region skips whatever is left of the last sub-region
 * handed out, so callers may stop reading a sub-region early.
 */
public class DerInputStream extends InputStream {
  /** Shared by all regions of one input: the stream, the position, one peeked header. */
  private static final class Src {
    final InputStream in;
    long pos;
    Hdr peek;

    Src(InputStream in) { this.in = in; }

    int read() throws IOException {
      int b = in.read();
      if (b >= 0) pos++;
      return b;
    }

    int need() throws IOException {
      int b = read();
      if (b < 0) throw new DerInputException("Unexpected end of input");
      return b;
    }
  }

  private static final class Hdr {
    int cls, tag;
    boolean cons;
    long len;
    byte[] raw;
    int at;

    boolean eoc() { return cls == 0 && tag == 0 && !cons && len == 0; }
  }

  /** A sub-region that can be skipped to its end. */
  interface Region {
    void finish() throws IOException;
  }

  private static final long OPEN = Long.MAX_VALUE;
  private final Src s;
  /** Absolute end of the contents, -1 for indefinite length, OPEN for the whole input. */
  private final long end;
  private Object child;
  private boolean done;

  public DerInputStream(InputStream in) { this(new Src(in), OPEN); }

  private DerInputStream(Src s, long end) {
    this.s = s;
    this.end = end;
  }

  private void skipChild() throws IOException {
    if (child != null) {
      Object c = child;
      child = null;
      if (c instanceof DerInputStream) ((DerInputStream) c).finish(); else ((Region) c).finish();
    }
  }

  private Hdr peek() throws IOException {
    if (s.peek == null) {
      int b = s.read();
      if (b < 0) return null;
      Hdr h = new Hdr();
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      raw.write(b);
      h.cls = b & 0xc0;
      h.cons = (b & 0x20) != 0;
      h.tag = b & 0x1f;
      if (h.tag == 0x1f) {
        h.tag = 0;
        do {
          b = s.need();
          raw.write(b);
          h.tag = (h.tag << 7) | (b & 0x7f);
        } while ((b & 0x80) != 0);
      }
      b = s.need();
      raw.write(b);
      if (b == 0x80) {
        if (!h.cons) throw new DerInputException("Indefinite length for a primitive encoding");
        h.len = -1;
      } else if (b > 0x80) {
        int n = b & 0x7f;
        if (n > 8) throw new DerInputException("Length too long");
        for (int i = 0; i < n; i++) {
          b = s.need();
          raw.write(b);
          h.len = (h.len << 8) | b;
        }
        if (h.len < 0) throw new DerInputException("Length too long");
      } else {
        h.len = b;
      }
      h.raw = raw.toByteArray();
      s.peek = h;
    }
    return s.peek;
  }

  private boolean atEnd() throws IOException {
    if (done) return true;
    skipChild();
    if (end == OPEN) return peek() == null;
    if (end >= 0) return (s.peek == null ? s.pos : s.pos - s.peek.raw.length) >= end;
    Hdr h = peek();
    if (h == null) throw new DerInputException("Missing end-of-contents");
    return h.eoc();
  }

  private Hdr take() throws IOException {
    if (atEnd()) throw new DerInputException("No more elements");
    Hdr h = peek();
    if (h == null) throw new DerInputException("Unexpected end of input");
    s.peek = null;
    return h;
  }

  private Hdr take(int tag) throws IOException {
    Hdr h = take();
    if (h.cls != 0 || h.tag != tag) throw new DerInputException("Expected tag " + tag + ", found " + h.tag + " (class " + h.cls + ")");
    return h;
  }

  private DerInputStream sub(Hdr h) throws IOException {
    if (!h.cons) throw new DerInputException("Constructed encoding expected");
    DerInputStream d = new DerInputStream(s, h.len < 0 ? -1 : s.pos + h.len);
    child = d;
    return d;
  }

  private byte[] readContent(Hdr h) throws IOException {
    if (h.len > Integer.MAX_VALUE - 16) throw new DerInputException("Element too long");
    byte[] b = new byte[(int) h.len];
    for (int n = 0, r; n < b.length; n += r) {
      r = s.in.read(b, n, b.length - n);
      if (r < 0) throw new DerInputException("Unexpected end of input");
      s.pos += r;
    }
    return b;
  }

  /** Tag number of the next element, or -1 at the end of this region. */
  public int nextTag() throws IOException { return atEnd() ? -1 : peek().tag; }

  public boolean nextIsContextSpecific() throws IOException {
    return !atEnd() && peek().cls == ASN.CONTEXT_SPECIFIC;
  }

  public DerInputStream readSequence() throws IOException { return sub(take(16)); }

  public DerInputStream readSet() throws IOException { return sub(take(17)); }

  /** Reads an explicit [n] and returns a reader for its contents. */
  public DerInputStream readContextSpecific() throws IOException {
    Hdr h = take();
    if (h.cls != ASN.CONTEXT_SPECIFIC) throw new DerInputException("Context specific tag expected");
    return sub(h);
  }

  /**
   * Reads the tag of an implicit [n] and returns n; the element is then read as the universal type
   * newTag (e.g. 16 for SEQUENCE, 4 for OCTET STRING).
   */
  public int readContextSpecific(int newTag) throws IOException {
    if (atEnd()) throw new DerInputException("No more elements");
    Hdr h = peek();
    if (h == null || h.cls != ASN.CONTEXT_SPECIFIC) throw new DerInputException("Context specific tag expected");
    int n = h.tag;
    h.cls = 0;
    h.tag = newTag;
    return n;
  }

  public BigInteger readInteger() throws IOException { return new BigInteger(readContent(take(2))); }

  public ObjectID readObjectID() throws IOException {
    try {
      return ObjectID.decode(readContent(take(6)));
    } catch (CodingException e) {
      throw new DerInputException(e.getMessage());
    }
  }

  /** The octets of the next OCTET STRING (all segments of a constructed one). */
  public byte[] readOctetStringByteArray() throws IOException {
    ASN1Object o = readObject();
    if (!(o instanceof OCTET_STRING)) throw new DerInputException("OCTET STRING expected");
    return ((OCTET_STRING) o).getWholeValue();
  }

  /** A stream over the octets of the next OCTET STRING, read as it is consumed. */
  public InputStream readOctetString() throws IOException {
    Hdr h = take(4);
    InputStream r = h.cons ? new Segments(sub(h)) : new Octets(h.len);
    child = r;
    return r;
  }

  /** Finishes this region: skips what is left, including the end-of-contents octets. */
  public void readEOC() throws IOException { finish(); }

  void finish() throws IOException {
    if (done) return;
    if (end == -1) {
      while (!atEnd()) skip(take());
      s.peek = null;
    } else if (end != OPEN) {
      skipChild();
      s.peek = null;
      skipTo(end);
    }
    done = true;
  }

  private void skip(Hdr h) throws IOException {
    if (h.len < 0) {
      new DerInputStream(s, -1).finish();
    } else {
      skipTo(s.pos + h.len);
    }
  }

  private void skipTo(long stop) throws IOException {
    while (s.pos < stop) {
      long k = s.in.skip(stop - s.pos);
      if (k > 0) s.pos += k; else s.need();
    }
  }

  /** Reads the next element completely. */
  ASN1Object readObject() throws IOException {
    Hdr h = take();
    try {
      if (!h.cons) {
        byte[] c = readContent(h);
        if (h.cls == ASN.UNIVERSAL) return DerCoder.primitive(h.tag, c);
        if (h.cls != ASN.CONTEXT_SPECIFIC) return new DerCoder.Raw(h.cls, h.tag, c);
        CON_SPEC cs = new CON_SPEC(h.tag, new OCTET_STRING(c), true);
        cs.primContent = c;
        return cs;
      }
      DerInputStream d = sub(h);
      List<ASN1Object> parts = new ArrayList<ASN1Object>();
      while (!d.atEnd()) parts.add(d.readObject());
      d.finish();
      child = null;
      ConstructedType c;
      if (h.cls == ASN.CONTEXT_SPECIFIC) {
        CON_SPEC cs;
        if (parts.size() == 1) {
          cs = new CON_SPEC(h.tag, parts.get(0), false);
        } else {
          SEQUENCE seq = new SEQUENCE();
          seq.components.addAll(parts);
          cs = new CON_SPEC(h.tag, seq, true);
        }
        cs.parts = parts;
        return cs;
      }
      if (h.cls != ASN.UNIVERSAL) c = new DerCoder.RawConstructed(h.cls, h.tag);
      else if (h.tag == 16) c = new SEQUENCE();
      else if (h.tag == 17) c = DerCoder.decodedSet();
      else return DerCoder.primitive(h.tag, DerCoder.joinSegments(parts));
      c.components.addAll(parts);
      return c;
    } catch (CodingException e) {
      throw new DerInputException(e.getMessage());
    }
  }

  /** Raw octets of the rest of this region. */
  public int read() throws IOException {
    skipChild();
    Hdr h = s.peek;
    if (h != null) {
      if (h.at < h.raw.length) return h.raw[h.at++] & 0xff;
      s.peek = null;
    }
    if (end >= 0 && end != OPEN && s.pos >= end) return -1;
    return s.read();
  }

  /** Octets of a primitive OCTET STRING. */
  private final class Octets extends InputStream implements Region {
    private long left;

    Octets(long len) { left = len; }

    public int read() throws IOException {
      if (left <= 0) return -1;
      left--;
      return s.need();
    }

    public int read(byte[] b, int off, int len) throws IOException {
      if (len == 0) return 0;
      if (left <= 0) return -1;
      int r = s.in.read(b, off, (int) Math.min(len, left));
      if (r < 0) throw new DerInputException("Unexpected end of input");
      s.pos += r;
      left -= r;
      return r;
    }

    public void finish() throws IOException {
      skipTo(s.pos + left);
      left = 0;
    }
  }

  /** Octets of a constructed OCTET STRING, segment after segment. */
  private static final class Segments extends InputStream implements Region {
    private final DerInputStream d;
    private InputStream cur;

    Segments(DerInputStream d) { this.d = d; }

    private boolean next() throws IOException {
      if (d.atEnd()) {
        d.finish();
        return false;
      }
      cur = d.readOctetString();
      return true;
    }

    public int read() throws IOException {
      for (;;) {
        int b = cur == null ? -1 : cur.read();
        if (b >= 0) return b;
        if (!next()) return -1;
      }
    }

    public int read(byte[] b, int off, int len) throws IOException {
      if (len == 0) return 0;
      for (;;) {
        int r = cur == null ? -1 : cur.read(b, off, len);
        if (r > 0) return r;
        if (!next()) return -1;
      }
    }

    public void finish() throws IOException { d.finish(); }
  }
}
