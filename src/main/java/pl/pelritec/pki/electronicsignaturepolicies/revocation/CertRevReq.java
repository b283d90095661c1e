/*
 * Holds two revocation requirements, one for the end certificate and one for CA certificates. It
 * converts them to and from a two-element SEQUENCE whose second element carries an explicit [0]
 * tag. Both fields are required: decode reads fixed positions 0 and 1, and encoding and toString
 * dereference both.
 */
package pl.pelritec.pki.electronicsignaturepolicies.revocation;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 <pre>
 Definicja struktury jest następująca:

	CertRevReq ::= SEQUENCE {
		endCertRevReq	RevReq,
		caCerts			[0] RevReq }
 </pre>
 */
public class CertRevReq extends ParentStructure
{
	private RevReq m_endCertRevReq;
	private RevReq m_caCerts;

	public CertRevReq(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	public RevReq getEndCertRevReq()
	{
		return m_endCertRevReq;
	}

	public RevReq getCACerts()
	{
		return m_caCerts;
	}

	public void decode(ASN1Object seq) throws CodingException
	{
		// Position 0 is untagged and position 1 is tagged, so the two are told apart only by
		// position.
		m_endCertRevReq = new RevReq(seq.getComponentAt(0));
		// caCerts is explicitly tagged [0], so the RevReq is the CON_SPEC value.
		CON_SPEC cs = (CON_SPEC) seq.getComponentAt(1);
		m_caCerts = new RevReq((ASN1Object) cs.getValue());
	}

	public ASN1Object toASN1Object()
	{
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(m_endCertRevReq.toASN1Object());
		// Re-applies the explicit [0] tag that decode removes, so the output has the layout decode
		// expects.
		seq.addComponent(new CON_SPEC(0, m_caCerts.toASN1Object(), false));
		return seq;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nendCertRevReq: ");
		sb.append(m_endCertRevReq.toString());
		sb.append("\ncaCerts: ");
		sb.append(m_caCerts.toString());
		return sb.toString();
	}
}
