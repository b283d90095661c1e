/*
 * Keeps signature policy extensions as two parallel lists, object identifiers and raw extension
 * values. The lists stay index-aligned because addSignPolExtn is the only place either one grows.
 * decode clears both lists and refills them from the SEQUENCE OF SignPolExtn. toASN1Object
 * rebuilds one two-element SEQUENCE per index, and toString prints each value's length rather than
 * its bytes.
 */
package pl.pelritec.pki.electronicsignaturepolicies.signature;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 <pre>
 Definicja struktury jest następująca:

	SignPolExtensions ::= SEQUENCE OF SignPolExtn

	SignPolExtn ::= SEQUENCE {
		extnID		OBJECT IDENTIFIER,
		extnValue	OCTET STRING }
 </pre>
 */
public class SignPolExtensions extends ParentStructure {

	/**
	 * Entry i here pairs with entry i of m_extnIDs.
	 */
	private Vector<ObjectID> m_extnIDs = new Vector<ObjectID>();
	private Vector<byte[]> m_extnValues = new Vector<byte[]>();

	public SignPolExtensions()
	{
	}

	public SignPolExtensions(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	/**
	 * Appends without looking for an existing extnID, so duplicates are kept and encoded in
	 * insertion order.
	 */
	public void addSignPolExtn(ObjectID extnID, byte[] extnValue)
	{
		m_extnIDs.add(extnID);
		m_extnValues.add(extnValue);
	}

	public void decode(ASN1Object seq) throws CodingException
	{
		m_extnIDs.clear();
		m_extnValues.clear();
		for (int i = 0; i < seq.countComponents(); i++) {
			ASN1Object extn = seq.getComponentAt(i);
			try {
				// Each SignPolExtn must hold an OBJECT IDENTIFIER followed by an OCTET STRING.
				// getWholeValue returns the content as one byte array, and its IOException is
				// rethrown as CodingException so callers handle a single exception type.
				addSignPolExtn((ObjectID) extn.getComponentAt(0),
						((OCTET_STRING) extn.getComponentAt(1)).getWholeValue());
			} catch (IOException ioe) {
				throw new CodingException(ioe.getMessage());
			}
		}
	}

	/**
	 * Declares no checked exception, so AlgAndLength and RevReq can encode without one.
	 */
	public ASN1Object toASN1Object()
	{
		SEQUENCE seq = new SEQUENCE();
		for (int i = 0; i < m_extnIDs.size(); i++) {
			SEQUENCE extn = new SEQUENCE();
			extn.addComponent(m_extnIDs.get(i));
			// Each stored value becomes the content of a fresh OCTET STRING paired with the
			// identifier at the same index.
			extn.addComponent(new OCTET_STRING(m_extnValues.get(i)));
			seq.addComponent(extn);
		}
		return seq;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_extnIDs.size(); i++) {
			sb.append("\nextnID: ");
			sb.append(m_extnIDs.get(i).toString());
			sb.append("\textnValue length: ");
			sb.append(m_extnValues.get(i).length);
		}
		return sb.toString();
	}
}
