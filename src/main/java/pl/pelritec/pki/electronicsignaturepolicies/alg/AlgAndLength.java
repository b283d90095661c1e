/*
 * Holds an algorithm identifier together with an optional minimum key length and optional
 * extensions, and converts between this form and an ASN.1 SEQUENCE. An object is built either by
 * decode from a parsed SEQUENCE, or from an OID followed by the setters and addSignPolExtensions.
 * toASN1Object writes the OID first and then each present optional field in declaration order, so
 * a decoded object re-encodes with the same component order.
 */
package pl.pelritec.pki.electronicsignaturepolicies.alg;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 <pre>
 Definicja struktury jest następująca:
 
	AlgAndLength ::= SEQUENCE {
		algID				OBJECT IDENTIFIER,
		-- wskazuje algorytm
		minKeyLength		INTEGER OPTIONAL,
		-- minimalna długość klucza jeśli dotyczy
		other				SignPolExtensions OPTIONAL
	}
      
	algID wskazuje algorytm asymetryczny, oraz algorytm skrótu jeśli dotyczy.

 </pre>
 */
public class AlgAndLength extends ParentStructure {

	private ObjectID m_algID;
	private BigInteger m_minKeyLength = null;
	private SignPolExtensions m_other = null;
	
	public AlgAndLength(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}
	
	public AlgAndLength(ObjectID algID)
	{
		m_algID = algID;
	}
	
	public ObjectID getAlgID()
	{
		return m_algID;
	}

	public BigInteger getMinKeyLength()
	{
		return m_minKeyLength;
	}

	public SignPolExtensions getSignPolExtensions()
	{
		return m_other;
	}

	public void setMinKeyLength(BigInteger minKeyLength)
	{
		m_minKeyLength = minKeyLength;
	}

	public void setSignPolExtensions(SignPolExtensions other)
	{
		m_other = other;
	}
	
	/**
	 * Creates the extension container on first use, so callers can add entries one at a time
	 * without calling setSignPolExtensions first.
	 */
	public void addSignPolExtensions(ObjectID extnID, byte[] extnValue)
	{
		if(m_other == null)
			m_other = new SignPolExtensions();
		m_other.addSignPolExtn(extnID, extnValue);
	}
	
	/**
	 * The second component is identified by its type: an INTEGER becomes minKeyLength, and
	 * anything else is parsed as extensions. A third component is always parsed as extensions and
	 * replaces any set from the second. Example: {oid, INTEGER 2048} gives minKeyLength 2048 and
	 * other null.
	 */
	public void decode(ASN1Object seq) throws CodingException
	{
		int num = seq.countComponents();

		m_algID = (ObjectID) seq.getComponentAt(0);

		if (num > 1) {
			ASN1Object obj2 = seq.getComponentAt(1);
			if (obj2 instanceof INTEGER) {
				m_minKeyLength = (BigInteger) ((INTEGER) obj2).getValue();
			} else {
				m_other = new SignPolExtensions(obj2);
			}
		}

		if (num > 2) {
			m_other = new SignPolExtensions(seq.getComponentAt(2));
		}
	}
	
	public ASN1Object toASN1Object()
	{
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(m_algID);
		if(m_minKeyLength != null)
			seq.addComponent(new INTEGER(m_minKeyLength));
		if(m_other != null)
			seq.addComponent(m_other.toASN1Object());
		return seq;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nalgID: ");
		sb.append(m_algID.toString());
		sb.append("\tminKeyLength: ");
		if(m_minKeyLength != null)
			sb.append(m_minKeyLength.toString());
		else
			sb.append("null");
		sb.append("\tother: ");
		if(m_other != null)
			sb.append(m_other.toString());
		else
			sb.append("null");
		return sb.toString();
	}
}
