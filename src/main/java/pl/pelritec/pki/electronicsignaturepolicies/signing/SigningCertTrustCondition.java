/*
 * Pairs the trust trees that a signer's certificate must chain to with the revocation requirements
 * for that certificate. It converts the pair to and from an untagged two-element SEQUENCE. decode
 * fills both fields by position, and encoding and toString assume both are set, as they are once
 * the constructor returns.
 */
package pl.pelritec.pki.electronicsignaturepolicies.signing;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;
import pl.pelritec.pki.electronicsignaturepolicies.revocation.CertRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 <pre>
 Definicja struktury jest następująca:

	SigningCertTrustCondition ::= SEQUENCE {
		signerTrustTrees	CertificateTrustTrees,
		signerRevReq		CertRevReq }
 </pre>
 */
public class SigningCertTrustCondition extends ParentStructure {

	private CertificateTrustTrees m_signerTrustTrees;
	private CertRevReq m_signerRevReq;

	public SigningCertTrustCondition(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	public CertificateTrustTrees getSignerTrustTrees()
	{
		return m_signerTrustTrees;
	}

	public CertRevReq getSignerRevReq()
	{
		return m_signerRevReq;
	}

	public void decode(ASN1Object seq) throws CodingException
	{
		// Element 0 goes to CertificateTrustTrees and element 1 to CertRevReq; there are no tags,
		// so position alone decides which constructor each element reaches.
		m_signerTrustTrees = new CertificateTrustTrees(seq.getComponentAt(0));
		m_signerRevReq = new CertRevReq(seq.getComponentAt(1));
	}

	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		// The order must mirror decode so the encoding reads back into the same fields.
		seq.addComponent(m_signerTrustTrees.toASN1Object());
		seq.addComponent(m_signerRevReq.toASN1Object());
		return seq;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nsignerTrustTrees: ");
		sb.append(m_signerTrustTrees.toString());
		sb.append("\nsignerRevReq: ");
		sb.append(m_signerRevReq.toString());
		return sb.toString();
	}
}
