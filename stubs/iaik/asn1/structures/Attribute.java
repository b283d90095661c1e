/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }. Values are read as the
 * AttributeValue class registered for the type (UnknownAttributeValue if none is registered).
 */
public class Attribute implements ASN1Type {
  private static final Map<ObjectID, Class> REGISTRY = new HashMap<ObjectID, Class>();

  private ObjectID type;
  /** Each element is an ASN1Object as read or given, or an AttributeValue. */
  private final List<Object> values = new ArrayList<Object>();
  private boolean decoded;

  public Attribute() {}

  public Attribute(ObjectID type, ASN1Object[] values) {
    this.type = type;
    for (ASN1Object v : values) this.values.add(v);
  }

  public Attribute(AttributeValue value) throws CodingException {
    this.type = value.getAttributeType();
    values.add(value);
  }

  /** Registers the AttributeValue class (with a no-argument constructor) for an attribute type. */
  public static void register(ObjectID type, Class cls) {
    synchronized (REGISTRY) {
      REGISTRY.put(type, cls);
    }
  }

  /** A new, empty instance of the class registered for the type. */
  public static AttributeValue create(ObjectID type) throws InstantiationException {
    Class cls;
    synchronized (REGISTRY) {
      cls = REGISTRY.get(type);
    }
    if (cls == null) throw new InstantiationException("No AttributeValue class registered for " + type.getName());
    try {
      return (AttributeValue) cls.getDeclaredConstructor().newInstance();
    } catch (InstantiationException e) {
      throw e;
    } catch (Exception e) {
      throw new InstantiationException("Cannot create " + cls.getName() + ": " + e);
    }
  }

  public ObjectID getType() { return type; }

  public void addAttributeValue(AttributeValue value) {
    if (type == null) type = value.getAttributeType();
    values.add(value);
  }

  /** The values in ASN.1 form. */
  public ASN1Object[] getValue() {
    ASN1Object[] res = new ASN1Object[values.size()];
    try {
      for (int i = 0; i < res.length; i++) res[i] = asn1(values.get(i));
    } catch (CodingException e) {
      throw new IllegalStateException(e.getMessage());
    }
    return res;
  }

  /** The first value, or null if there is none. */
  public AttributeValue getAttributeValue() throws CodingException {
    return values.isEmpty() ? null : attributeValue(0);
  }

  public AttributeValue[] getAttributeValues() throws CodingException {
    AttributeValue[] res = new AttributeValue[values.size()];
    for (int i = 0; i < res.length; i++) res[i] = attributeValue(i);
    return res;
  }

  private AttributeValue attributeValue(int i) throws CodingException {
    Object v = values.get(i);
    if (v instanceof AttributeValue) return (AttributeValue) v;
    AttributeValue av;
    try {
      av = create(type);
    } catch (InstantiationException e) {
      av = new UnknownAttributeValue(type);
    }
    av.decode((ASN1Object) v);
    values.set(i, av);
    return av;
  }

  private static ASN1Object asn1(Object v) throws CodingException {
    return v instanceof ASN1Object ? (ASN1Object) v : ((AttributeValue) v).toASN1Object();
  }

  public void decode(ASN1Object obj) throws CodingException {
    type = (ObjectID) obj.getComponentAt(0);
    values.clear();
    ASN1Object set = obj.getComponentAt(1);
    for (int i = 0; i < set.countComponents(); i++) values.add(set.getComponentAt(i));
    decoded = true;
  }

  /** The SET of values is sorted (DER) unless this attribute was decoded. */
  public ASN1Object toASN1Object() throws CodingException {
    ASN1Type[] v = new ASN1Type[values.size()];
    for (int i = 0; i < v.length; i++) {
      UnknownAttributeValue u = new UnknownAttributeValue(type);
      u.decode(asn1(values.get(i)));
      v[i] = u;
    }
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(type);
    seq.addComponent(ASN.createSetOf(v, !decoded));
    return seq;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(type.getName()).append(':');
    for (Object v : values) sb.append(' ').append(v);
    return sb.toString();
  }
}
