/*
 * Pairs an object identifier with an optional ASN.1 value and converts the pair to and from a
 * SEQUENCE of one or two components.
 */
package pl.pelritec.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * Represents ASN.1
 * <pre>
 * AttributeTypeAndValue ::= SEQUENCE {
 *    type         OBJECT IDENTIFIER,
 *    value        ANY DEFINED BY type }
 * </pre>
 * The value may be absent (InfoTypeAndValue has an optional infoValue); it is then null.
 */
public class AttributeTypeAndValue implements ASN1Type {

    private ObjectID type;
    private ASN1Object value;

    /**
     * Leaves both fields null until decode runs; toASN1Object needs a type by then.
     */
    public AttributeTypeAndValue() {
    }

    public AttributeTypeAndValue(ASN1Object attributeTypeAndValue) throws CodingException {
        decode(attributeTypeAndValue);
    }

    public AttributeTypeAndValue(ObjectID type, ASN1Object value) {
        this.type = type;
        this.value = value;
    }

    public ObjectID getType() {
        return type;
    }

    public ASN1Object getValue() {
        return value;
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(type);
        // An absent value is left out, so a decoded one-component SEQUENCE encodes back as one
        // component.
        if (value != null)
            seq.addComponent(value);
        return seq;
    }

    public void decode(ASN1Object attributeTypeAndValue) throws CodingException {
        // The type is checked before anything is stored, so a bad first component leaves the
        // fields unchanged. Only the second component is read as the value, and any further
        // components are ignored.
        if (!(attributeTypeAndValue.getComponentAt(0) instanceof ObjectID))
            throw new CodingException("AttributeTypeAndValue: type should be OBJECT IDENTIFIER.");
        type = (ObjectID) attributeTypeAndValue.getComponentAt(0);
        value = attributeTypeAndValue.countComponents() > 1 ? attributeTypeAndValue.getComponentAt(1) : null;
    }

    public String toString() {
        return "\ntype: " + type + "\nvalue: " + value;
    }
}
