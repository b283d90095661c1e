/*
 * Represents a signing period as a start time and an optional end time, encoded as an ASN.1
 * SEQUENCE of one or two GeneralizedTime values. decode takes notBefore from the first component
 * and takes notAfter only when there are two. toASN1Object writes notBefore and then notAfter if
 * set, so the component count survives a round trip.
 */
package pl.pelritec.pki.electronicsignaturepolicies;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SigningPeriod extends ParentStructure {
	private GeneralizedTime m_notBefore;

	/**
	 * Null means no end time was given; the single-argument constructor leaves it null until
	 * setNotAfter is called.
	 */
	private GeneralizedTime m_notAfter = null;

	public SigningPeriod(ASN1Object v) throws CodingException {
		decode(v);
	}

	public SigningPeriod(GeneralizedTime notBefore) {
		this.m_notBefore = notBefore;
	}

	public GeneralizedTime getNotBefore() {
		return m_notBefore;
	}

	public GeneralizedTime getNotAfter() {
		return m_notAfter;
	}

	public void setNotAfter(GeneralizedTime notAfter) {
		this.m_notAfter = notAfter;
	}

	public void decode(ASN1Object v) throws CodingException {
		int num = v.countComponents();
		// Components are cast directly, so an entry that is not a GeneralizedTime raises a
		// ClassCastException rather than a CodingException.
		m_notBefore = (GeneralizedTime) v.getComponentAt(0);
		if (num == 2)
			m_notAfter = (GeneralizedTime) v.getComponentAt(1);
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(m_notBefore);
		if (m_notAfter != null)
			seq.addComponent(m_notAfter);
		return seq;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nnotBefore: ");
		sb.append(m_notBefore.toString());
		sb.append("\tnotAfter: ");
		if (m_notAfter != null)
			sb.append(m_notAfter.toString());
		else
			sb.append("null");
		return sb.toString();
	}
}
