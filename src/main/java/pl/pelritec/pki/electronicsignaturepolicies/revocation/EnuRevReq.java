/*
 * Wraps one ASN.1 ENUMERATED value that gives the revocation-check requirement, with the constants
 * below naming the values 0 to 5. decode reads the int out of an ENUMERATED and toASN1Object
 * builds a new ENUMERATED from it.
 */
package pl.pelritec.pki.electronicsignaturepolicies.revocation;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class EnuRevReq extends ParentStructure
{

	private int m_enuRevReq;

	public static final int CRLCHECK=0;
	public static final int OCSPCHECK=1;
	public static final int BOTHCHECK=2;
	public static final int EITHERCHECK=3;
	public static final int NOCHECK=4;
	public static final int OTHER=5;

	//CONSTRUCTOR
	public EnuRevReq(int enuRevReq)
	{
		// No range check is made, so values outside 0 to 5 are stored and encoded as given.
		this.m_enuRevReq=enuRevReq;
	}

	public EnuRevReq(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	//Get methods
	public int getEnuRevReq()
	{
		return this.m_enuRevReq;
	}

	//Methods
	/**Method to decode an object into a enuRevReq object*/
	public void decode(ASN1Object obj) throws CodingException
	{
		// A non-ENUMERATED input, or a value that is not an Integer, throws ClassCastException
		// rather than CodingException.
		ENUMERATED temp=(ENUMERATED)obj;
		m_enuRevReq=((Integer)temp.getValue()).intValue();
	}

	/**Method to get back the EnuRevReq object as an ASN1Object*/
	public ASN1Object toASN1Object()
	{
		ENUMERATED res=new ENUMERATED(m_enuRevReq);
		return res;
	}

	//toString
	public String toString()
	{
		StringBuffer res=new StringBuffer();

		res.append("\nenuRevReq: ");
		res.append(this.m_enuRevReq);

		return res.toString();
	}
}
