/*
 * Holds one integer value carried as an ASN.1 ENUMERATED, built either from a number or by
 * decoding an ASN.1 object, and writes it back as ENUMERATED.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CertInfoReq extends ParentStructure
{
	/**
	 * The three values named here are 0, 1 and 2; neither the int constructor nor decode checks
	 * that a value is one of them.
	 */
	public final static int NONE        = 0;
	public final static int SIGNERONLY  = 1;
	public final static int FULLPATH    = 2;

	private int m_certInfoReq;
	
	public CertInfoReq (int certInfoReq)
	{
		m_certInfoReq = certInfoReq;
	}
	
	public CertInfoReq (ASN1Object obj) throws CodingException
	{
		decode (obj);
	}

	public int getCertInfoReq ()
	{
		return m_certInfoReq;
	}

	public void decode (ASN1Object obj) throws CodingException
	{
		ENUMERATED enumerated = (ENUMERATED)obj;
		m_certInfoReq = ((Integer)enumerated.getValue()).intValue();
	}

	public ASN1Object toASN1Object ()
	{
		return new ENUMERATED (m_certInfoReq);
	}

	public String toString ()
	{
		StringBuffer sb = new StringBuffer ();

		sb.append ("\ncertInfoReq: ");
		sb.append (m_certInfoReq);

		return sb.toString();
	}
}
