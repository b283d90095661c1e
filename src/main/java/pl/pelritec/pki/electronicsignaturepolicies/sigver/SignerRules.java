/*
 * Models a sequence of signer rules: an optional flag, two CMSAttrs for the mandated signed and
 * unsigned attributes, and optional context-tagged certificate reference, certificate info and
 * extension fields. decode walks the ASN.1 sequence first by position and then by tag.
 * toASN1Object rebuilds a SEQUENCE in the same order from whichever fields are non-null, and
 * toString prints every field. The certificate reference and info getters fall back to SIGNERONLY
 * and NONE when the field is unset, so callers see a value even after a decode that omitted them.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SignerRules extends ParentStructure
{
	/**
	 * Null means the flag was absent; the Boolean wrapper keeps absent apart from false, and
	 * toASN1Object writes the BOOLEAN only when it is non-null.
	 */
	private Boolean         m_externalSignedData = null;
	private CMSAttrs        m_mandatedSignedAttr;
	private CMSAttrs        m_mandatedUnsignedAttr;
	private CertRefReq      m_mandatedCertificateRef;
	private CertInfoReq     m_mandatedCertificateInfo;
	// Extensions  [2] EXPLICIT SignPolExtensions OPTIONAL
	private SignPolExtensions m_signPolExtensions = null;

	public SignerRules (ASN1Object seq) throws CodingException
	{
		decode (seq);
	}

	/**
	 * Sets the reference and info fields to their default values explicitly, so an object built
	 * here encodes them as [0] and [1] components, whereas one decoded without them leaves them
	 * null and omits them on re-encoding.
	 */
	public SignerRules (CMSAttrs mandatedSignedAttr, CMSAttrs mandatedUnsignedAttr)
	{
		m_mandatedSignedAttr      = mandatedSignedAttr;
		m_mandatedUnsignedAttr    = mandatedUnsignedAttr;
		m_mandatedCertificateRef  = new CertRefReq (CertRefReq.SIGNERONLY);
		m_mandatedCertificateInfo = new CertInfoReq (CertInfoReq.NONE);
	}
	
	public Boolean getExternalSignedData ()
	{
		return m_externalSignedData;
	}

	public CMSAttrs getMandatedSignedAttr ()
	{
		return m_mandatedSignedAttr;
	}

	public CMSAttrs getMandatedUnsignedAttr ()
	{
		return m_mandatedUnsignedAttr;
	}

	public CertRefReq getMandatedCertificateRef ()
	{
		// A new object is returned on each call while the field is null; the default is never
		// stored, so it does not change what toASN1Object writes.
		return m_mandatedCertificateRef == null ? new CertRefReq (CertRefReq.SIGNERONLY) : m_mandatedCertificateRef;
	}

	public CertInfoReq getMandatedCertificateInfo ()
	{
		return m_mandatedCertificateInfo == null ? new CertInfoReq (CertInfoReq.NONE) : m_mandatedCertificateInfo;
	}

	public SignPolExtensions getSignPolExtensions ()
	{
		return m_signPolExtensions;
	}

	// description: Setting an optional field.
	public void setMandatedCertificateReq (CertRefReq certRefReq)
	{
		m_mandatedCertificateRef = certRefReq;
	}

	// description: Setting an optional field.
	public void setMandatedCertificateReq (int certRefReq)
	{
		m_mandatedCertificateRef = new CertRefReq (certRefReq);
	}

	// description: Setting an default field.
	public void setMandatedCertificateInfo (CertInfoReq certInfoReq)
	{
		m_mandatedCertificateInfo = certInfoReq;
	}

	// description: Setting an default field.
	public void setMandatedCertificateInfo (int certInfoReq)
	{
		m_mandatedCertificateInfo = new CertInfoReq (certInfoReq);
	}

	// description: Setting an optional field.
	public void setExternalSignedData (boolean externalSignedData)
	{
		m_externalSignedData = new Boolean (externalSignedData);
	}

	// description: Setting an optional field.
	public void setSignPolExtensions (SignPolExtensions signPolExtensions)
	{
		m_signPolExtensions = signPolExtensions;
	}

	public void decode (ASN1Object seq) throws CodingException
	{
		int count = 0;
		int numOfComponents = seq.countComponents();

		// optional externalSignedData
		if (seq.getComponentAt(count) instanceof BOOLEAN)
		{
			m_externalSignedData = (Boolean)((BOOLEAN)seq.getComponentAt(count)).getValue();
			count++;
		}

		// mandatedSignedAttr
		m_mandatedSignedAttr      = new CMSAttrs (seq.getComponentAt(count++));

		// mandatedUnsignedAttr
		m_mandatedUnsignedAttr    = new CMSAttrs (seq.getComponentAt(count++));

		// Every remaining component must be a CON_SPEC or the cast throws, and tags other than 0,
		// 1 and 2 are skipped. For example, five components BOOLEAN, attrs, attrs, [0], [2] enter
		// this loop with count at 3 and set the reference and extensions, leaving info null.
		for (; count<numOfComponents; count++)
		{
			CON_SPEC cs = (CON_SPEC)seq.getComponentAt(count);
			int tag     = cs.getAsnType().getTag();

			// optional mandatedCertificateRef
			if (tag == 0)
			{
				m_mandatedCertificateRef  = new CertRefReq ((ASN1Object)cs.getValue());
			}
			// default mandatedCertificateInfo
			else if (tag == 1)
			{
				m_mandatedCertificateInfo = new CertInfoReq ((ASN1Object)cs.getValue());
			}
			// optional Extensions
			else if (tag == 2)
			{
				m_signPolExtensions = new SignPolExtensions ((ASN1Object)cs.getValue());
			}
		}
	}

	public ASN1Object toASN1Object () throws CodingException
 	{
		SEQUENCE seq = new SEQUENCE();

		if (m_externalSignedData != null)
		{
			seq.addComponent (new BOOLEAN (m_externalSignedData.booleanValue()));
		}
		if (m_mandatedSignedAttr != null)
		{
			seq.addComponent (m_mandatedSignedAttr.toASN1Object());
		}
		if (m_mandatedUnsignedAttr != null)
		{
			seq.addComponent (m_mandatedUnsignedAttr.toASN1Object());
		}
		if (m_mandatedCertificateRef != null)
		{
			// The false argument requests explicit tagging, which matches decode reading the inner
			// object through cs.getValue().
			seq.addComponent (new CON_SPEC (0, m_mandatedCertificateRef.toASN1Object(), false));
		}
		if (m_mandatedCertificateInfo != null)
		{
			seq.addComponent (new CON_SPEC (1, m_mandatedCertificateInfo.toASN1Object(), false));
		}
		if (m_signPolExtensions != null)
		{
			seq.addComponent (new CON_SPEC (2, getSignPolExtensions().toASN1Object(), false));
		}

		return seq;
	}

	public String toString ()
	{
		StringBuffer sb = new StringBuffer ();

		sb.append ("\nexternalSignedData: ");
		if (m_externalSignedData != null)
		{
			sb.append (m_externalSignedData.toString());
		}
		else
		{
			sb.append ("null");
		}

		sb.append ("\nmandatedSignedAttr: ");
		sb.append (getMandatedSignedAttr().toString());

		sb.append ("\nmandatedUnsignedAttr: ");
		sb.append (getMandatedUnsignedAttr().toString());

		sb.append ("\nmandatedCertificateRef: ");
		sb.append (getMandatedCertificateRef().toString());

		sb.append ("\nmandatedCertificateInfo: ");
		sb.append (getMandatedCertificateInfo().toString());

		sb.append ("\nsignPolExtensions: ");
		if (m_signPolExtensions != null)
		{
			sb.append (getSignPolExtensions().toString());
		}
		else
		{
			sb.append ("null");
		}


		return sb.toString();
	}
}
