/*
 * Pairs a key-attribute OID with an optional KeyAttribute value. Decoding looks up an
 * implementation for the OID in a static registry and falls back to UnknownKeyAttribute when the
 * lookup fails. Because that registry is shared by every instance, a type must be registered
 * before decode can produce it. toASN1Object writes a SEQUENCE of the OID followed by the value,
 * if one is present, which mirrors decode.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class OtherKeyAttribute
    implements ASN1Type {
  /**
   * A cached Class object for KeyAttribute that is loaded lazily on the first create or register
   * call and serves as the category key in the registry.
   */
  static Class keyAttributeClass;

  /**
   * A single registry shared by every instance and by both static methods, mapping attribute OIDs
   * to implementation classes.
   */
  private static LocalImplementationFactory registry = new LocalImplementationFactory();

  ObjectID keyAttributeID;
  KeyAttribute keyAttribute;


  public OtherKeyAttribute() {;}


  public OtherKeyAttribute(ASN1Object asn1AttrValue_)
    throws CodingException {
    decode(asn1AttrValue_);
  }


  /**
   * Stores only the ID with no value, which encodes as a one-element SEQUENCE.
   */
  public OtherKeyAttribute(ObjectID keyAttributeID_) {
    if (keyAttributeID_ == null) {
      throw new java.lang.IllegalArgumentException("Cannot create OtherKeyAttribute. Missing keyAttrID!");
    }
    this.keyAttributeID = keyAttributeID_;
  }


  /**
   * The ID is taken from the value itself, so the value must be non-null and must report an ID.
   */
  public OtherKeyAttribute(KeyAttribute keyAttribute_) {
    this.keyAttribute = keyAttribute_;
    this.keyAttributeID = keyAttribute_.getKeyAttributeID();
    if (keyAttributeID == null) {
      throw new java.lang.IllegalArgumentException("Cannot create OtherKeyAttribute. Missing keyAttrID!");
    }
  }


  /**
   * A missing class is turned into NoClassDefFoundError, so callers need not handle a checked
   * exception.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


  public static KeyAttribute create(ObjectID id)
    throws InstantiationException {
    // The class is resolved on first use; the registry then builds the implementation registered
    // for this id.
    return (KeyAttribute) registry.create((keyAttributeClass != null) ? keyAttributeClass : (keyAttributeClass = loadClass("iaik.cms.KeyAttribute")), id, false);
  }


  public static void register(ObjectID id, Class impl) {
    registry.register((keyAttributeClass != null) ?
        keyAttributeClass :
        (keyAttributeClass = loadClass("iaik.cms.KeyAttribute")), id, impl);
  }


  public void decode(ASN1Object asn1AttrValue)
    throws CodingException {
    this.keyAttributeID = (ObjectID) asn1AttrValue.getComponentAt(0);
    if (keyAttributeID == null) {
      throw new CodingException("Cannot create OtherKeyAttribute. Missing keyAttrID!");
    }
    // A value is decoded only when the SEQUENCE has exactly two components. For example, a
    // SEQUENCE holding just the OID leaves keyAttribute null.
    if (asn1AttrValue.countComponents() == 2) {
      try {
        keyAttribute = create(keyAttributeID);
        keyAttribute.decode(asn1AttrValue.getComponentAt(1));
      } catch (InstantiationException ex) {
        // no registered implementation: keep the value as an unknown attribute
        keyAttribute = new UnknownKeyAttribute(keyAttributeID);
        keyAttribute.decode(asn1AttrValue.getComponentAt(1));
      }
    }
  }


  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof OtherKeyAttribute)) {
      return false;
    }
    OtherKeyAttribute other = (OtherKeyAttribute) obj;
    // The IDs must match; after that, the two instances are equal when both values are null or
    // both are non-null and equal.
    if (!keyAttributeID.equals(other.getKeyAttributeID())) {
      return false;
    }
    KeyAttribute ka = other.getKeyAttribute();
    if (keyAttribute != null && ka != null) {
      if (ka.equals(keyAttribute)) {
        return true;
      }
    }else if(keyAttribute==null && ka==null){
      return true;
    }
    return false;

  }


  public KeyAttribute getKeyAttribute() {
    return keyAttribute;
  }


  public ObjectID getKeyAttributeID() {
    return keyAttributeID;
  }


  public int hashCode() {
    // Only the ID is hashed, so equal objects, which share the same ID, always get equal hash
    // codes.
    return keyAttributeID.hashCode();
  }


  public ASN1Object toASN1Object() {
    SEQUENCE result = new SEQUENCE();
    // The value is written only when present, which matches the one- or two-component form that
    // decode accepts.
    result.addComponent(keyAttributeID);
    if (keyAttribute != null) {
      result.addComponent(keyAttribute.toASN1Object());
    }
    return result;
  }


  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append(new StringBuffer().append(keyAttributeID.getName()).append("\n").toString());
    if (keyAttribute != null) {
      result.append(keyAttribute);
    }
    return result.toString();
  }

}
