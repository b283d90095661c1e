/*
 * Holds the trust points of a signature policy in their encoded order. decode builds one
 * CertificateTrustPoint per SEQUENCE component, and toASN1Object encodes each back through its own
 * toASN1Object.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * CertificateTrustTrees ::= SEQUENCE OF CertificateTrustPoint
 */
public class CertificateTrustTrees extends ParentStructure {

	private Vector<CertificateTrustPoint> m_certificateTrustPoints = new Vector<CertificateTrustPoint>();

	public CertificateTrustTrees(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	/**
	 * Returns the list itself, not a copy, so changes a caller makes show up in the next
	 * toASN1Object.
	 */
	public Vector<CertificateTrustPoint> getCertificateTrustPoints()
	{
		return m_certificateTrustPoints;
	}

	public void decode(ASN1Object seq) throws CodingException
	{
		// A new list replaces the old one, so a second decode does not append to the first; an
		// empty SEQUENCE gives no trust points.
		m_certificateTrustPoints = new Vector<CertificateTrustPoint>();
		for (int i = 0; i < seq.countComponents(); i++)
			m_certificateTrustPoints.add(new CertificateTrustPoint(seq.getComponentAt(i)));
	}

	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		for (int i = 0; i < m_certificateTrustPoints.size(); i++)
			seq.addComponent(m_certificateTrustPoints.get(i).toASN1Object());
		return seq;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Each trust point is printed on its own labelled line.
		for (int i = 0; i < m_certificateTrustPoints.size(); i++) {
			sb.append("\ncertificateTrustPoint: ");
			sb.append(m_certificateTrustPoints.get(i).toString());
		}
		return sb.toString();
	}
}
