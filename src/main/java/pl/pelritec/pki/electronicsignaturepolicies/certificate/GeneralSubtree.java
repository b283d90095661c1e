/*
 * Represents one subtree of a name constraint: a general name as the base, with a minimum and an
 * optional maximum distance, converted to and from an ASN.1 SEQUENCE. Objects come from decode or
 * from the constructors, and the one-argument constructor takes minimum as zero when it is not
 * given. toASN1Object and decode use context tag [0] for minimum and [1] for maximum.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;

import java.math.BigInteger;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 <pre>
 Definicja struktury jest następująca:
 
	GeneralSubtree ::= SEQUENCE {
		base GeneralName,
		minimum [0] BaseDistance DEFAULT 0,
		maximum [1] BaseDistance OPTIONAL }
	BaseDistance ::= INTEGER (0..MAX)

 </pre>
 */
public class GeneralSubtree extends ParentStructure {

	private GeneralName m_base;
	/**
	 * After decode or the one-argument constructor this holds zero or a decoded value. toString
	 * and toASN1Object read it without a null check.
	 */
	private BigInteger m_minimum;
	private BigInteger m_maximum = null;
	
	public GeneralSubtree(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}
	
	public GeneralSubtree(GeneralName base)
	{
		m_base = base;
		m_minimum = BigInteger.ZERO;
	}
	
	public GeneralSubtree(GeneralName base, BigInteger minimum)
	{
		m_base = base;
		m_minimum = minimum;		 
	}
	
	public GeneralSubtree(GeneralName base, BigInteger minimum, BigInteger maximum)
	{
		m_base = base;
		m_minimum = minimum;
		m_maximum = maximum;
	}

	public GeneralName getBase()
	{
		return m_base;
	}

	public BigInteger getMinimum()
	{
		return m_minimum;
	}

	public BigInteger getMaximum()
	{
		return m_maximum;
	}
	
	public void setMaximum(BigInteger maximum)
	{
		m_maximum = maximum;
	}
	
	public void decode(ASN1Object seq) throws CodingException
	{
		int num = seq.countComponents();
		m_base = new GeneralName(seq.getComponentAt(0));
		// minimum takes the DEFAULT 0 unless a component tagged [0] is present.
		m_minimum = BigInteger.ZERO;
		// The remaining components are read by tag: [0] gives minimum, [1] gives maximum.
		for (int i = 1; i < num; i++) {
			// Every component after the base must be a CON_SPEC, or the cast throws
			// ClassCastException. Tags other than 0 and 1 are ignored.
			CON_SPEC cs = (CON_SPEC) seq.getComponentAt(i);
			if (cs.getAsnType().getTag() == 0) {
				m_minimum = (BigInteger) ((INTEGER) cs.getValue()).getValue();
			} else if (cs.getAsnType().getTag() == 1) {
				m_maximum = (BigInteger) ((INTEGER) cs.getValue()).getValue();
			}
		}
	}
	
	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(m_base.toASN1Object());
		// minimum is always written, even when it equals the default zero, so decoding the output
		// yields the same value. Example: a base with minimum 0 and maximum 5 encodes as SEQUENCE
		// { base, [0] INTEGER 0, [1] INTEGER 5 }.
		seq.addComponent(new CON_SPEC(0, new INTEGER(m_minimum), false));
		if(m_maximum != null)
			seq.addComponent(new CON_SPEC(1, new INTEGER(m_maximum), false));
		return seq;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nbase: ");
		sb.append(m_base.toString());
		sb.append("\tminimum: ");
		sb.append(m_minimum.toString());
		sb.append("\tmaximum: ");
		if(m_maximum != null)
			sb.append(m_maximum.toString());
		else
			sb.append("null");
		return sb.toString();
	}
}
