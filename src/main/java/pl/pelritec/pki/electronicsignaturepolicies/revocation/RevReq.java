/*
 * Models a revocation requirement as an ASN.1 SEQUENCE holding an EnuRevReq followed by optional
 * extensions, with no context tag on either element. The int constructors wrap the value in a new
 * EnuRevReq, while the others store the given one. decode and toASN1Object hand each element to
 * its own class.
 */
package pl.pelritec.pki.electronicsignaturepolicies.revocation;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class RevReq extends ParentStructure
{

	//Attributes
	private EnuRevReq m_enuRevReq;
	private SignPolExtensions m_exRevReq=null;


	//CONSTRUCTOR
	public RevReq(int enuRevReq)
	{
		m_enuRevReq=new EnuRevReq(enuRevReq);
	}

	public RevReq(int enuRevReq,SignPolExtensions exRevReq)
	{
		m_enuRevReq=new EnuRevReq(enuRevReq);
		m_exRevReq=exRevReq;
	}

	public RevReq(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	public RevReq(EnuRevReq enuRevReq)
	{
		m_enuRevReq=enuRevReq;
	}

	public RevReq(EnuRevReq enuRevReq,SignPolExtensions exRevReq)
	{
		m_enuRevReq=enuRevReq;
		m_exRevReq=exRevReq;
	}


	//Get methods
	public EnuRevReq getEnuRevReq()
	{
		return this.m_enuRevReq;
	}

	public int getEnuRevReqValue()
	{
		// Delegates to the wrapped EnuRevReq, so it throws NullPointerException if null was passed
		// to one of the EnuRevReq constructors.
		return this.m_enuRevReq.getEnuRevReq();
	}

	public SignPolExtensions getExRevReq()
	{
		return this.m_exRevReq;
	}

	//Set method
	public void setExRevReq(SignPolExtensions exRevReq)
	{
		this.m_exRevReq=exRevReq;
	}

	//Methods
	/**Method to decode an object into a RevReq object*/
	public void decode(ASN1Object seq) throws CodingException
	{
		int num=seq.countComponents();
		m_enuRevReq=new EnuRevReq(seq.getComponentAt(0));
		// Extensions are read only when there are exactly two components. With three or more,
		// everything after the first element, including the second, is ignored.
		if (num==2)
		{
			m_exRevReq=new SignPolExtensions(seq.getComponentAt(1));
		}

	}

	/**Method to get back the RevReq object as an ASN1Object*/
	public ASN1Object toASN1Object()
	{
		SEQUENCE res=new SEQUENCE();

		res.addComponent(m_enuRevReq.toASN1Object());
		if (m_exRevReq!=null)
		{
			// The extensions are written untagged as the second element, which is where decode
			// looks for them.
			res.addComponent(m_exRevReq.toASN1Object());
		}

		return res;
	}

	//toString
	public String toString()
	{
		StringBuffer res=new StringBuffer();

		res.append("\nenuRevReq: ");
		res.append(this.m_enuRevReq.toString());
		res.append("\nexRevReq: ");
		if (m_exRevReq!=null)
		{
			res.append(this.m_exRevReq.toString());
		}
		else res.append("null");


		return res.toString();
	}

}
