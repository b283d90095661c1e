/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;

/** A value of an attribute; subclasses are registered with Attribute.register for their type. */
public abstract class AttributeValue implements ASN1Type {
  public abstract ObjectID getAttributeType();
}
