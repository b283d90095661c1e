/*
 * Keeps a received PKIBody as its context-specific tagged object. decode only checks the tagging,
 * and getType and getContent read the tag and the tagged value on demand.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;

/**
 * The PKIBody CHOICE of RFC 4210: one context tag [0] to [26] (ir, ip, cr, ..., pollRep) holding
 * the content of that message type. The tagged object is kept as decoded.
 */
public class PKIBody implements ASN1Type {

	private CON_SPEC body;

	public PKIBody(ASN1Object pKIBody) throws CodingException {
		decode(pKIBody);
	}

	/**
	 * @return the context tag, which names the message type (e.g. 0 ir, 1 ip, 19 pkiconf)
	 */
	public int getType() {
		// The tag number is the CHOICE index, so callers compare it with the message type they
		// expect.
		return body.getAsnType().getTag();
	}

	/**
	 * @return the content under the tag
	 */
	public ASN1Object getContent() {
		// The value is cast to ASN1Object and returned as decoded, not parsed into a
		// message-specific class.
		return (ASN1Object) body.getValue();
	}

	public ASN1Object toASN1Object() throws CodingException {
		return body;
	}

	public void decode(ASN1Object pKIBody) throws CodingException {
		if (!(pKIBody instanceof CON_SPEC))
			throw new CodingException("PKIBody should be context specific tagged.");
		body = (CON_SPEC) pKIBody;
	}

	public String toString() {
		return "\ntype: " + getType() + "\ncontent: " + getContent();
	}
}
