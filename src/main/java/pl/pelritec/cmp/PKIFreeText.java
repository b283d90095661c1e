/*
 * Converts between a list of Java strings and the PKIFreeText SEQUENCE of UTF8String, keeping the
 * encoded order in both directions.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.util.Vector;

/**
 * Represents ASN.1
 * <pre>
 * PKIFreeText ::= SEQUENCE SIZE (1..MAX) OF UTF8String
 * </pre>
 */
public class PKIFreeText implements ASN1Type {

	/**
	 * getValue returns this Vector itself, so changes made through it show up in the next
	 * toASN1Object.
	 */
	private Vector<String> texts = new Vector<String>();

	public PKIFreeText(String[] texts) {
		for (int i = 0; i < texts.length; i++)
			this.texts.add(texts[i]);
	}

	public PKIFreeText(ASN1Object pKIFreeText) throws CodingException {
		decode(pKIFreeText);
	}

	/**
	 * @return the texts in their encoded order
	 */
	public Vector<String> getValue() {
		return texts;
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		for (int i = 0; i < texts.size(); i++)
			seq.addComponent(new UTF8String(texts.get(i)));
		return seq;
	}

	public void decode(ASN1Object pKIFreeText) throws CodingException {
		texts = new Vector<String>();
		// Each component's value is cast to String. decode replaces the whole list, and an empty
		// SEQUENCE gives an empty list.
		for (int i = 0; i < pKIFreeText.countComponents(); i++)
			texts.add((String) pKIFreeText.getComponentAt(i).getValue());
	}

	public String toString() {
		return texts.toString();
	}
}
