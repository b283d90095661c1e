/*
 * Holds the signer and verifier rules of a policy as the two positional elements of a SEQUENCE and
 * rebuilds them in the same order. Only the signer rules have a getter; the verifier rules reach
 * callers only through toASN1Object and toString.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * SignerAndVerifierRules ::= SEQUENCE { signerRules SignerRules, verifierRules VerifierRules }
 */
public class SignerAndVerifierRules extends ParentStructure
{
	private SignerRules   m_signerRules;
	private VerifierRules m_verifierRules;

	public SignerAndVerifierRules (ASN1Object seq) throws CodingException
	{
		decode (seq);
	}

	public SignerRules getSignerRules ()
	{
		return m_signerRules;
	}

	public void decode (ASN1Object seq) throws CodingException
	{
		// Element 0 is always the signer rules and element 1 the verifier rules; with no tags,
		// order alone decides which constructor each element reaches.
		m_signerRules   = new SignerRules (seq.getComponentAt(0));
		m_verifierRules = new VerifierRules (seq.getComponentAt(1));
	}

	public ASN1Object toASN1Object () throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		// Written in the same order decode reads them, so the result decodes back into the same
		// fields.
		seq.addComponent (m_signerRules.toASN1Object());
		seq.addComponent (m_verifierRules.toASN1Object());
		return seq;
	}

	public String toString ()
	{
		StringBuffer sb = new StringBuffer ();
		sb.append ("\nsignerRules: ");
		sb.append (m_signerRules.toString());
		sb.append ("\nverifierRules: ");
		sb.append (m_verifierRules.toString());
		return sb.toString();
	}
}
