/*
 * Decodes attribute constraints into a list of attribute type identifiers under tag 0 and an
 * undecoded value-constraint SEQUENCE under tag 1. It encodes them back with explicit tags, type
 * constraints first. Either part may be absent, and a null field is left out of the encoding.
 */
package pl.pelritec.pki.electronicsignaturepolicies.attrs;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 <pre>
 Definicja struktury jest następująca:

	AttributeConstraints ::= SEQUENCE {
		attributeTypeConstarints	[0] AttributeTypeConstraints OPTIONAL,
		attributeValueConstarints	[1] AttributeValueConstraints OPTIONAL }
	AttributeTypeConstraints ::= SEQUENCE OF AttributeType
	AttributeValueConstraints ::= SEQUENCE OF AttributeTypeAndValue
 </pre>
 * The value constraints are kept as their ASN.1 SEQUENCE.
 */
public class AttributeConstraints extends ParentStructure {

	private Vector<ObjectID> m_attributeTypeConstraints = null;
	private ASN1Object m_attributeValueConstraints = null;

	public AttributeConstraints(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	public void decode(ASN1Object seq) throws CodingException
	{
		for (int i = 0; i < seq.countComponents(); i++) {
			CON_SPEC cs = (CON_SPEC) seq.getComponentAt(i);
			ASN1Object value = (ASN1Object) cs.getValue();
			// Components with other tags are ignored and dropped from any later encoding; a
			// repeated tag 0 or 1 replaces what the earlier one set.
			if (cs.getAsnType().getTag() == 0) {
				m_attributeTypeConstraints = new Vector<ObjectID>();
				// Every element must be an ObjectID; any other type raises ClassCastException.
				for (int j = 0; j < value.countComponents(); j++)
					m_attributeTypeConstraints.add((ObjectID) value.getComponentAt(j));
			} else if (cs.getAsnType().getTag() == 1) {
				// Kept as decoded, so toASN1Object writes the same SEQUENCE back unchanged.
				m_attributeValueConstraints = value;
			}
		}
	}

	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		if (m_attributeTypeConstraints != null) {
			SEQUENCE types = new SEQUENCE();
			for (int i = 0; i < m_attributeTypeConstraints.size(); i++)
				types.addComponent(m_attributeTypeConstraints.get(i));
			seq.addComponent(new CON_SPEC(0, types, false));
		}
		if (m_attributeValueConstraints != null)
			seq.addComponent(new CON_SPEC(1, m_attributeValueConstraints, false));
		return seq;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nattributeTypeConstraints: ");
		sb.append(m_attributeTypeConstraints != null ? m_attributeTypeConstraints.toString() : "null");
		// Both parts are printed on one line separated by a tab, absent ones as "null".
		sb.append("\tattributeValueConstraints: ");
		sb.append(m_attributeValueConstraints != null ? m_attributeValueConstraints.toString() : "null");
		return sb.toString();
	}
}
