/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** DER encoder; BER/DER decoder (definite and indefinite lengths, primitive and constructed strings). */
public class DerCoder {
  private DerCoder() {}

  /** DER encoding of obj; a CodingException raised by an encode listener becomes an IllegalStateException. */
  public static byte[] encode(ASN1Object obj) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try {
      obj.encode(b, obj.getAsnType().getTagClass(), obj.getAsnType().getTag(), false);
    } catch (IOException e) {
      throw new IllegalStateException(e.toString(), e);
    } catch (CodingException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
    return b.toByteArray();
  }

  public static void encodeTo(ASN1Object obj, OutputStream os) throws IOException {
    try {
      obj.encode(os, obj.getAsnType().getTagClass(), obj.getAsnType().getTag(), false);
    } catch (CodingException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public static ASN1Object decode(byte[] encoding) throws CodingException {
    try {
      return new DerInputStream(new ByteArrayInputStream(encoding)).readObject();
    } catch (IOException e) {
      throw new CodingException(e.getMessage());
    }
  }

  /** Decodes the next object; a DerInputStream is read from its current position. */
  public static ASN1Object decode(InputStream is) throws IOException, CodingException {
    return (is instanceof DerInputStream ? (DerInputStream) is : new DerInputStream(is)).readObject();
  }

  /** Writes identifier and length octets; length -1 gives the indefinite form. */
  static void header(OutputStream os, int cls, boolean constructed, int tag, long length) throws IOException {
    int id = cls | (constructed ? 0x20 : 0);
    if (tag < 31) {
      os.write(id | tag);
    } else {
      os.write(id | 0x1f);
      for (int k = (31 - Integer.numberOfLeadingZeros(tag)) / 7; k >= 0; k--)
        os.write(((tag >>> (7 * k)) & 0x7f) | (k > 0 ? 0x80 : 0));
    }
    if (length < 0) {
      os.write(0x80);
    } else if (length < 128) {
      os.write((int) length);
    } else {
      int n = (64 - Long.numberOfLeadingZeros(length) + 7) / 8;
      os.write(0x80 | n);
      for (int k = n - 1; k >= 0; k--) os.write((int) (length >>> (8 * k)));
    }
  }

  /** Builds a universal primitive object from its content octets. */
  static ASN1Object primitive(int tag, byte[] c) throws CodingException {
    switch (tag) {
      case 1: return new BOOLEAN(c);
      case 2: return new INTEGER(c);
      case 3: return new BIT_STRING(c, true);
      case 4: return new OCTET_STRING(c);
      case 5: return new NULL();
      case 6: return ObjectID.decode(c);
      case 10: return new ENUMERATED(c);
      case 12: return new UTF8String(c);
      case 19: return new PrintableString(c);
      case 20: return new T61String(c);
      case 22: return new IA5String(c);
      case 23: return new UTCTime(c);
      case 24: return new GeneralizedTime(c);
      case 28: return new UNIString(c);
      case 30: return new BMPString(c);
      case 18: case 21: case 25: case 26: case 27:
        return new OtherString(tag, c);
      default: return new Raw(ASN.UNIVERSAL, tag, c);
    }
  }

  static SET decodedSet() {
    SET s = new SET();
    s.sort = false;
    return s;
  }

  /** Content octets of the segments of a constructed string. */
  static byte[] joinSegments(List<ASN1Object> parts) throws CodingException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (ASN1Object p : parts) {
      byte[] c = p.content();
      b.write(c, 0, c.length);
    }
    return b.toByteArray();
  }

  static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
    return sb.toString();
  }

  /** NumericString, VideotexString, GraphicString, VisibleString, GeneralString. */
  static final class OtherString extends ASN1String {
    OtherString(int tag, byte[] c) { super(new ASN(tag, "STRING(" + tag + ")"), "ISO-8859-1", c); }
  }

  /** A primitive object of a type this package has no class for, kept as read. */
  static final class Raw extends ASN1Object {
    private byte[] content;

    Raw(int cls, int tag, byte[] c) {
      super(new ASN(tag, "[" + (cls == ASN.APPLICATION ? "APPLICATION " : cls == ASN.PRIVATE ? "PRIVATE " : "UNIVERSAL ") + tag + "]", cls));
      content = c;
    }

    public Object getValue() { return content; }

    public void setValue(Object value) { content = (byte[]) value; }

    byte[] content() { return content; }
  }

  /** A constructed object of a type this package has no class for. */
  static final class RawConstructed extends ConstructedType {
    RawConstructed(int cls, int tag) { super(new ASN(tag, "[" + cls + ":" + tag + "]", cls)); }
  }
}
