/*
 * Holds the acceptable certificate policy identifiers in their encoded order and converts them to
 * and from a SEQUENCE of OBJECT IDENTIFIER.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * AcceptablePolicySet ::= SEQUENCE OF CertPolicyId, where CertPolicyId is an OBJECT IDENTIFIER.
 */
public class AcceptablePolicySet extends ParentStructure {

	private Vector<ObjectID> m_policies = new Vector<ObjectID>();

	public AcceptablePolicySet(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	public void decode(ASN1Object seq) throws CodingException
	{
		// decode replaces the list. An empty SEQUENCE gives an empty set, and an element that is
		// not an ObjectID raises ClassCastException.
		m_policies = new Vector<ObjectID>();
		for (int i = 0; i < seq.countComponents(); i++)
			m_policies.add((ObjectID) seq.getComponentAt(i));
	}

	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		for (int i = 0; i < m_policies.size(); i++)
			seq.addComponent(m_policies.get(i));
		return seq;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Each policy is printed after a newline; an empty set prints as an empty string.
		for (int i = 0; i < m_policies.size(); i++)
			sb.append("\n").append(m_policies.get(i).toString());
		return sb.toString();
	}
}
