/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.util.Vector;

/** An ASN.1 type (tag class and tag number), plus helpers to build and parse SEQUENCE OF / SET OF. */
public class ASN {
  public static final int UNIVERSAL = 0x00, APPLICATION = 0x40, CONTEXT_SPECIFIC = 0x80, PRIVATE = 0xC0;

  public static final ASN BOOLEAN = new ASN(1, "BOOLEAN");
  public static final ASN INTEGER = new ASN(2, "INTEGER");
  public static final ASN BIT_STRING = new ASN(3, "BIT STRING");
  public static final ASN OCTET_STRING = new ASN(4, "OCTET STRING");
  public static final ASN NULL = new ASN(5, "NULL");
  public static final ASN ObjectID = new ASN(6, "OBJECT IDENTIFIER");
  public static final ASN ENUMERATED = new ASN(10, "ENUMERATED");
  public static final ASN UTF8String = new ASN(12, "UTF8String");
  public static final ASN SEQUENCE = new ASN(16, "SEQUENCE");
  public static final ASN SET = new ASN(17, "SET");
  public static final ASN PrintableString = new ASN(19, "PrintableString");
  public static final ASN T61String = new ASN(20, "T61String");
  public static final ASN IA5String = new ASN(22, "IA5String");
  public static final ASN UTCTime = new ASN(23, "UTCTime");
  public static final ASN GeneralizedTime = new ASN(24, "GeneralizedTime");
  public static final ASN UNIString = new ASN(28, "UniversalString");
  public static final ASN BMPString = new ASN(30, "BMPString");
  /** Any context specific tag; use with ASN1Object.isA. */
  public static final ASN CON_SPEC = new ASN(-1, "CONTEXT SPECIFIC", CONTEXT_SPECIFIC);

  private final int tag;
  private final int tagClass;
  private final String name;

  ASN(int tag, String name) { this(tag, name, UNIVERSAL); }

  ASN(int tag, String name, int tagClass) {
    this.tag = tag;
    this.name = name;
    this.tagClass = tagClass;
  }

  public int getTag() { return tag; }

  int getTagClass() { return tagClass; }

  public boolean equals(Object o) {
    return o instanceof ASN && ((ASN) o).tag == tag && ((ASN) o).tagClass == tagClass;
  }

  public int hashCode() { return tag ^ tagClass; }

  public String toString() { return tagClass == CONTEXT_SPECIFIC && tag >= 0 ? "[" + tag + "]" : name; }

  /** Creates an ASN.1 object of the given universal type holding the given value. */
  public static ASN1Object create(ASN type, Object value) throws InstantiationException {
    if (type.equals(SEQUENCE) || type.equals(SET)) {
      ConstructedType c = type.equals(SET) ? (ConstructedType) new SET() : new SEQUENCE();
      if (value != null) c.setValue(value);
      return c;
    }
    ASN1Object o;
    if (value instanceof byte[]) {
      o = type.equals(OCTET_STRING) ? new OCTET_STRING((byte[]) value) : type.equals(BIT_STRING) ? new BIT_STRING((byte[]) value) : null;
    } else if (type.equals(INTEGER)) {
      o = value instanceof BigInteger ? new INTEGER((BigInteger) value) : new INTEGER(((Number) value).intValue());
    } else if (type.equals(ObjectID)) {
      o = new ObjectID((String) value);
    } else if (type.equals(BOOLEAN)) {
      o = new BOOLEAN(((Boolean) value).booleanValue());
    } else if (type.equals(NULL)) {
      o = new NULL();
    } else {
      o = null;
    }
    if (o == null) {
      throw new InstantiationException("Cannot create " + type + " from " + value);
    }
    return o;
  }

  public static ASN1Object createSequenceOf(ASN1Type[] items) throws CodingException {
    return fill(new SEQUENCE(), items);
  }

  public static ASN1Object createSequenceOf(Vector items) throws CodingException {
    return fill(new SEQUENCE(), toArray(items));
  }

  /** Creates a SET OF; its components are sorted by their DER encodings when encoded. */
  public static ASN1Object createSetOf(ASN1Type[] items) throws CodingException {
    return createSetOf(items, true);
  }

  /** Creates a SET OF; sort=false keeps the given order (e.g. to re-encode a parsed SET as it came). */
  public static ASN1Object createSetOf(ASN1Type[] items, boolean sort) throws CodingException {
    SET set = new SET();
    set.sort = sort;
    return fill(set, items);
  }

  public static ASN1Object createSetOf(Vector items) throws CodingException {
    return createSetOf(toArray(items), true);
  }

  private static ASN1Type[] toArray(Vector v) {
    ASN1Type[] a = new ASN1Type[v == null ? 0 : v.size()];
    for (int i = 0; i < a.length; i++) a[i] = (ASN1Type) v.elementAt(i);
    return a;
  }

  private static ASN1Object fill(ConstructedType c, ASN1Type[] items) throws CodingException {
    if (items != null) for (int i = 0; i < items.length; i++) c.addComponent(items[i].toASN1Object());
    return c;
  }

  /**
   * Decodes each component of a SEQUENCE OF / SET OF into an instance of cls (no-argument
   * constructor plus decode, or else a constructor taking an ASN1Object). The returned array has
   * component type cls.
   */
  public static ASN1Type[] parseSequenceOf(ASN1Object seq, Class cls) throws CodingException {
    int n = seq.countComponents();
    ASN1Type[] res = (ASN1Type[]) Array.newInstance(cls, n);
    for (int i = 0; i < n; i++) {
      ASN1Object comp = seq.getComponentAt(i);
      try {
        Constructor c;
        try {
          c = cls.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
          c = cls.getDeclaredConstructor(ASN1Object.class);
          c.setAccessible(true);
          res[i] = (ASN1Type) c.newInstance(comp);
          continue;
        }
        c.setAccessible(true);
        res[i] = (ASN1Type) c.newInstance();
        res[i].decode(comp);
      } catch (CodingException e) {
        throw e;
      } catch (java.lang.reflect.InvocationTargetException e) {
        throw new CodingException("Cannot parse " + cls.getName() + ": " + e.getTargetException());
      } catch (Exception e) {
        throw new CodingException("Cannot parse " + cls.getName() + ": " + e);
      }
    }
    return res;
  }
}
