/*
 * Models verifier rules as a SEQUENCE of one CMSAttrs for the mandated unsigned attributes,
 * optionally followed by extensions; decode reads them by position, toASN1Object writes them back
 * in that order, and toString prints both.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class VerifierRules extends ParentStructure
{
	private CMSAttrs m_mandatedUnsignedAttr;
	// optional extensions
	private SignPolExtensions m_signPolExtensions = null;

	public VerifierRules (ASN1Object seq) throws CodingException
	{
		decode (seq);
	}

	public VerifierRules (CMSAttrs mandatedUnsignedAttr)
	{
		m_mandatedUnsignedAttr = mandatedUnsignedAttr;
	}
	
	public CMSAttrs getMandatedUnsignedAttr ()
	{
		return m_mandatedUnsignedAttr;
	}

	public SignPolExtensions getSignPolExtensions ()
	{
		return m_signPolExtensions;
	}

	// description: Setting an optional field.
	public void setSignPolExtensions (SignPolExtensions signPolExtensions)
	{
		m_signPolExtensions = signPolExtensions;
	}

	public void decode (ASN1Object seq) throws CodingException
	{
		// mandatedUnsignedAttr
		m_mandatedUnsignedAttr = new CMSAttrs (seq.getComponentAt(0));

		// optional m_signPolExtensions
		if (seq.countComponents() == 2)
		{
			m_signPolExtensions = new SignPolExtensions (seq.getComponentAt(1));
		}
	}

	public ASN1Object toASN1Object () throws CodingException
 	{
		SEQUENCE seq = new SEQUENCE();

		seq.addComponent (m_mandatedUnsignedAttr.toASN1Object());
		if (m_signPolExtensions != null)
		{
			// Unlike in SignerRules, the extensions are added untagged, which is the form decode
			// expects at position 1.
			seq.addComponent (m_signPolExtensions.toASN1Object());
		}

		return seq;
	}

	public String toString ()
	{
		StringBuffer sb = new StringBuffer ();

		sb.append ("\nmandatedUnsignedAttr: ");
		sb.append (m_mandatedUnsignedAttr.toString());

		sb.append ("\nsignPolExtensions: ");
		if (m_signPolExtensions != null)
		{
			sb.append (m_signPolExtensions.toString());
		}
		else
		{
			sb.append ("null");
		}


		return sb.toString();
	}
}
