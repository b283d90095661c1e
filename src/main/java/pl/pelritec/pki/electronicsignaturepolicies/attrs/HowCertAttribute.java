/*
 * Wraps the enumerated choice of how an attribute is certified, keeping it as a plain int and
 * converting it to and from an ASN.1 ENUMERATED.
 */
package pl.pelritec.pki.electronicsignaturepolicies.attrs;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 <pre>
 Definicja struktury jest następująca:
 
	HowCertattribute ::= ENUMERATED {
		claimedAttribute(0),
		certifiedAttributes(1),
		either(2)
	}

 </pre>
 */
public class HowCertAttribute extends ParentStructure {

	public static final int CLAIMEDATTRIBUTE = 0;
	public static final int CERTIFIEDATTRIBUTES = 1;
	public static final int EITHER = 2;
	
	private int m_howCertAttribute;

	/**
	 * Accepts any int, since nothing limits it to the three constants, and toASN1Object writes
	 * whatever value is stored.
	 */
	public HowCertAttribute(int howCertAttribute)
	{
		m_howCertAttribute = howCertAttribute;
	}
	
	public HowCertAttribute(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}
	
	public int getHowCertAttribute()
	{
		return m_howCertAttribute;
	}
	
	/**
	 * The object must be an ENUMERATED whose value is an Integer; otherwise the casts throw
	 * ClassCastException.
	 */
	public void decode(ASN1Object obj) throws CodingException
	{
		ENUMERATED obj1 = (ENUMERATED) obj;
		m_howCertAttribute = ((Integer)obj1.getValue()).intValue();
	}
	
	public ASN1Object toASN1Object()
	{
		return new ENUMERATED(m_howCertAttribute);
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nhowCertAttribute: ");
		sb.append(m_howCertAttribute);
		return sb.toString();	
	}
}
