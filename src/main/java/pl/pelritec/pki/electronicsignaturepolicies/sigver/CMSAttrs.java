/*
 * Holds a list of CMS attribute object identifiers, decoded from and encoded back to a SEQUENCE OF
 * OBJECT IDENTIFIER in the same order. The getter returns the object's own Vector, so changes to
 * it appear in later encodings. Decoding replaces that Vector with a new one.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * CMSAttrs ::= SEQUENCE OF OBJECT IDENTIFIER
 */
public class CMSAttrs extends ParentStructure
{
	private Vector<ObjectID> m_objectIDs = new Vector<ObjectID>();

	public CMSAttrs (ASN1Object seq) throws CodingException
	{
		decode (seq);
	}

	public Vector<ObjectID> getObjectsIDs ()
	{
		return m_objectIDs;
	}

	public void decode (ASN1Object seq) throws CodingException
	{
		// A new Vector, so a second decode does not append to the earlier identifiers.
		m_objectIDs = new Vector<ObjectID>();
		for (int i = 0; i < seq.countComponents(); i++)
		{
			// Every element must be an OBJECT IDENTIFIER, or the cast fails.
			m_objectIDs.add ((ObjectID)seq.getComponentAt(i));
		}
	}

	public ASN1Object toASN1Object () throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		for (int i = 0; i < m_objectIDs.size(); i++)
		{
			seq.addComponent (m_objectIDs.get(i));
		}
		return seq;
	}

	public String toString ()
	{
		StringBuffer sb = new StringBuffer ();
		for (int i = 0; i < m_objectIDs.size(); i++)
		{
			// Each identifier goes on its own line, so an empty list yields an empty string.
			sb.append ("\n").append (m_objectIDs.get(i).toString());
		}
		return sb.toString();
	}
}
