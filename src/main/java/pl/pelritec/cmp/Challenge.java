package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

/**
 * Represents ASN.1
 * <pre>
 * Challenge ::= SEQUENCE {
 *    owf                 AlgorithmIdentifier OPTIONAL,
 *    witness             OCTET STRING,
 *    challenge           OCTET STRING }
 * </pre>
 * 
 */
public class Challenge implements ASN1Type {

	/**
	 * owf is optional; witness and challenge are required by toASN1Object and toString.
	 */
	private AlgorithmID owf;
	private OCTET_STRING witness;
	private OCTET_STRING challenge;

	public Challenge() {
	}

	public Challenge(OCTET_STRING witness, OCTET_STRING challenge) {
		this.witness = witness;
		this.challenge = challenge;
	}

	public Challenge(ASN1Object challenge) throws CodingException {
		decode(challenge);
	}

	/**
	 * @param owf
	 *            the owf to set
	 */
	public void setOwf(AlgorithmID owf) {
		this.owf = owf;
	}

	/**
	 * @return the owf
	 */
	public AlgorithmID getOwf() {
		return owf;
	}

	/**
	 * @return the witness
	 */
	public OCTET_STRING getWitness() {
		return witness;
	}

	/**
	 * @return the challenge
	 */
	public OCTET_STRING getChallenge() {
		return challenge;
	}

	/**
	 * @see iaik.asn1.ASN1Type#toASN1Object()
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE sequence = new SEQUENCE();
		if (owf != null) {
			sequence.addComponent(owf.toASN1Object());
		}
		// witness must precede challenge, since decode tells them apart only by position.
		sequence.addComponent(witness);
		sequence.addComponent(challenge);
		return sequence;
	}

	/**
	 * Set ready-made Challenge which used for decoding.
	 * 
	 * @param challenge
	 *            ready-made Challenge.
	 * @throws CodingException
	 */
	public void decode(ASN1Object challenge) throws CodingException {
		int i = 0;
		// owf is the only SEQUENCE-typed field, so the first component's type shows whether it is
		// present. With 3 components the order is owf, witness, challenge; with 2 it is witness,
		// challenge.
		if (challenge.getComponentAt(i) instanceof SEQUENCE) {
			owf = new AlgorithmID(challenge.getComponentAt(i++));
		}
		witness = (OCTET_STRING) challenge.getComponentAt(i++);
		// The parameter shadows the field, so this. is needed here.
		this.challenge = (OCTET_STRING) challenge.getComponentAt(i++);
	}

	/**
	 * @return the Challenge as string.
	 */
	public String toString() {

		// These local buffers shadow the fields, so the null check uses this.owf.
		StringBuffer owf = new StringBuffer("\nowf: ");
		if (this.owf != null)
			owf.append(getOwf().toString());

		StringBuffer witness = new StringBuffer("\nwitness: ");
		witness.append(getWitness().toString());

		StringBuffer challenge = new StringBuffer("\nchallenge: ");
		challenge.append(getChallenge().toString());

		String str = owf.toString() + witness.toString()
				+ challenge.toString();
		return str;
	}
}
