/*
 * Wraps one integer carried as an ASN.1 ENUMERATED, decoding it from an ASN.1 object or taking it
 * directly, and re-encoding it as ENUMERATED.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CertRefReq extends ParentStructure
{
	/**
	 * Only 1 and 2 are named, with no constant for 0; values are stored as given, without range
	 * checks.
	 */
	public final static int SIGNERONLY  = 1;
	public final static int FULLPATH    = 2;

	private int m_certRefReq;
	
	public CertRefReq (int certRefReq)
	{
		m_certRefReq = certRefReq;
	}
	
	public CertRefReq (ASN1Object obj) throws CodingException
	{
		decode (obj);
	}

	public int getCertRefReq ()
	{
		return m_certRefReq;
	}

	public void decode (ASN1Object obj) throws CodingException
	{
		// A component of any other ASN.1 type fails this cast with ClassCastException.
		ENUMERATED enumerated = (ENUMERATED)obj;
		m_certRefReq = ((Integer)enumerated.getValue()).intValue();
	}

	public ASN1Object toASN1Object ()
	{
		return new ENUMERATED (m_certRefReq);
	}

	public String toString ()
	{
		StringBuffer sb = new StringBuffer ();

		sb.append ("\ncertRefReq: ");
		sb.append (m_certRefReq);

		return sb.toString();
	}
}
