/*
 * Converts the SelectedCommitmentTypes SEQUENCE to a list of CommitmentType and back, keeping
 * element order. An ASN.1 NULL element decodes to a null list entry. toASN1Object writes that
 * entry back as NULL and toString prints it as "empty", so the empty choice survives a round trip.
 */
package pl.pelritec.pki.electronicsignaturepolicies.commitment;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;
import iaik.asn1.SEQUENCE;

import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 <pre>
	SelectedCommitmentTypes ::= SEQUENCE OF CHOICE {
		empty						NULL,
		recognizedCommitmentType	CommitmentType }
 </pre>
 * The empty choice is held as a null element.
 */
public class SelectedCommitmentTypes extends ParentStructure
{
	private Vector<CommitmentType> m_commitmentTypes = new Vector<CommitmentType>();

	public SelectedCommitmentTypes(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	public void decode(ASN1Object seq) throws CodingException
	{
		m_commitmentTypes = new Vector<CommitmentType>();
		for (int i = 0; i < seq.countComponents(); i++)
		{
			ASN1Object obj = seq.getComponentAt(i);
			// Any element that is not NULL is handed to CommitmentType as a recognized type; for
			// example, SEQUENCE { NULL, type } gives [null, CommitmentType].
			m_commitmentTypes.add(obj instanceof NULL ? null : new CommitmentType(obj));
		}
	}

	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE res = new SEQUENCE();
		for (int i = 0; i < m_commitmentTypes.size(); i++)
		{
			CommitmentType type = m_commitmentTypes.get(i);
			res.addComponent(type == null ? new NULL() : type.toASN1Object());
		}
		return res;
	}

	public String toString()
	{
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < m_commitmentTypes.size(); i++)
		{
			res.append("\ncommitmentType: ");
			res.append(m_commitmentTypes.get(i) != null ? m_commitmentTypes.get(i).toString() : "empty");
		}
		return res.toString();
	}
}
