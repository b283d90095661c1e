/*
 * Holds the parameters of a password-based MAC: a salt, a one-way function, an iteration count and
 * a MAC algorithm. The values come either from the four-argument constructor or from decode of a
 * received SEQUENCE, and toASN1Object writes them back in the same order.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

/**
 * Represents ASN.1
 * <pre>
 * PBMParameter ::= SEQUENCE {
 *    salt                OCTET STRING,
 *    owf                 AlgorithmIdentifier,
 *    iterationCount      INTEGER,
 *    mac                 AlgorithmIdentifier }
 * </pre>
 */
public class PBMParameter implements ASN1Type {

	private OCTET_STRING salt;
	private AlgorithmID owf;
	private INTEGER iterationCount;
	private AlgorithmID mac;

	/**
	 * No argument is checked; toASN1Object dereferences owf and mac, so neither may be null when
	 * encoding.
	 */
	public PBMParameter(OCTET_STRING salt, AlgorithmID owf, INTEGER iterationCount, AlgorithmID mac) {
		this.salt = salt;
		this.owf = owf;
		this.iterationCount = iterationCount;
		this.mac = mac;
	}

	public PBMParameter(ASN1Object pBMParameter) throws CodingException {
		decode(pBMParameter);
	}

	public OCTET_STRING getSalt() {
		return salt;
	}

	public AlgorithmID getOwf() {
		return owf;
	}

	public INTEGER getIterationCount() {
		return iterationCount;
	}

	public AlgorithmID getMac() {
		return mac;
	}

	/**
	 * The component order must match the indices decode reads, from 0 for salt to 3 for mac, or a
	 * round trip would misread the fields.
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(salt);
		seq.addComponent(owf.toASN1Object());
		seq.addComponent(iterationCount);
		seq.addComponent(mac.toASN1Object());
		return seq;
	}

	public void decode(ASN1Object pBMParameter) throws CodingException {
		// A missing parameter (null) or a wrong shape fails here, before any key is derived.
		if (pBMParameter == null || pBMParameter.countComponents() != 4)
			throw new CodingException("PBMParameter should be a SEQUENCE of 4 components.");
		// Salt and iteration count are cast directly, so a component of another ASN.1 type raises
		// ClassCastException rather than CodingException.
		salt = (OCTET_STRING) pBMParameter.getComponentAt(0);
		owf = new AlgorithmID(pBMParameter.getComponentAt(1));
		iterationCount = (INTEGER) pBMParameter.getComponentAt(2);
		mac = new AlgorithmID(pBMParameter.getComponentAt(3));
	}

	public String toString() {
		return "\nsalt: " + salt + "\nowf: " + owf + "\niterationCount: " + iterationCount + "\nmac: " + mac;
	}
}
