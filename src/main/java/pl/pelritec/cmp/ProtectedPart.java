/*
 * Builds the protected part of a PKIMessage from a header and a body. Both setters must be called
 * before toASN1Object, which lets PKIMessage produce the encoding and then decodes those bytes
 * back into an ASN.1 tree.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

/**
 * Represents ASN.1
 * <pre>
 * ProtectedPart ::= SEQUENCE {
 *    header    PKIHeader,
 *    body      PKIBody }
 * </pre>
 * Its DER is the input of the PKIMessage protection.
 */
public class ProtectedPart {

	private PKIHeader header;
	private PKIBody body;

	public void setHeader(PKIHeader header) {
		this.header = header;
	}

	public void setBody(PKIBody body) {
		this.body = body;
	}

	public ASN1Object toASN1Object() throws CodingException {
		// PKIMessage builds the same SEQUENCE for its own protection.
		return DerCoder.decode(new PKIMessage(header, body).getProtectionPart());
	}
}
