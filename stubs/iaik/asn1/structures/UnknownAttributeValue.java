/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/** The value of an attribute type without a registered class, kept as read. */
public class UnknownAttributeValue extends AttributeValue {
  private final ObjectID type;
  private ASN1Object value;

  public UnknownAttributeValue(ObjectID type) { this.type = type; }

  public ObjectID getAttributeType() { return type; }

  public void decode(ASN1Object obj) { value = obj; }

  public ASN1Object toASN1Object() { return value; }

  public String toString() { return type.getName() + ": " + value; }
}
