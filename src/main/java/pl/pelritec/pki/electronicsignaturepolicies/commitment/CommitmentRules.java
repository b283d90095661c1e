/*
 * Holds a signature policy's list of CommitmentRule entries and converts it to and from a plain
 * SEQUENCE, one element per rule in order. Decoding replaces the whole list. The Vector passed to
 * the constructor or returned by the getter is the object's own list, so changes to it show up in
 * the next encoding.
 */
package pl.pelritec.pki.electronicsignaturepolicies.commitment;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * CommitmentRules ::= SEQUENCE OF CommitmentRule. An empty sequence means no commitment rules.
 */
public class CommitmentRules extends ParentStructure
{
	private Vector<CommitmentRule> m_commitmentRules = new Vector<CommitmentRule>();

	public CommitmentRules(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	/**
	 * commitmentRules must not be null, since toASN1Object and toString iterate it directly.
	 */
	public CommitmentRules(Vector<CommitmentRule> commitmentRules)
	{
		m_commitmentRules = commitmentRules;
	}

	public Vector<CommitmentRule> getCommitmentRules()
	{
		return m_commitmentRules;
	}

	public void decode(ASN1Object seq) throws CodingException
	{
		// A fresh Vector, so decoding twice does not append to the earlier rules.
		m_commitmentRules = new Vector<CommitmentRule>();
		for (int i = 0; i < seq.countComponents(); i++)
			m_commitmentRules.add(new CommitmentRule(seq.getComponentAt(i)));
	}

	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE res = new SEQUENCE();
		for (int i = 0; i < m_commitmentRules.size(); i++)
			res.addComponent(m_commitmentRules.get(i).toASN1Object());
		return res;
	}

	public String toString()
	{
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < m_commitmentRules.size(); i++)
		{
			res.append("\ncommitmentRule: ");
			res.append(m_commitmentRules.get(i).toString());
		}
		return res.toString();
	}
}
