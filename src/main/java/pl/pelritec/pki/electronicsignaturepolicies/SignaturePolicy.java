/*
 * Top-level signature policy that pairs a hash algorithm with the policy information and an
 * optional hash value, converted to and from an ASN.1 SEQUENCE. decode reads the algorithm and the
 * information by position, and reads the hash only when a third component exists. toASN1Object
 * mirrors this and emits the hash only once it has been set through the setter. The nested
 * SignPolicyInfo does its own decoding and encoding.
 */
package pl.pelritec.pki.electronicsignaturepolicies;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SignaturePolicy extends ParentStructure {
	private AlgorithmID m_signPolicyHashAlg;

	private SignPolicyInfo m_signPolicyInfo;

	/**
	 * Null when absent; decode fills it only for a three-component SEQUENCE.
	 */
	private byte[] m_signPolicyHash = null;

	public SignaturePolicy(ASN1Object v) throws CodingException {
		decode(v);
	}

	public SignaturePolicy(AlgorithmID signPolicyHashAlg,
			SignPolicyInfo signPolicyInfo) {
		this.m_signPolicyHashAlg = signPolicyHashAlg;
		this.m_signPolicyInfo = signPolicyInfo;
	}

	public AlgorithmID getSignPolicyHashAlg() {
		return m_signPolicyHashAlg;
	}

	public SignPolicyInfo getSignPolicyInfo() {
		return m_signPolicyInfo;
	}

	public byte[] getSignPolicyHash() {
		return m_signPolicyHash;
	}

	public void setSignPolicyHash(byte[] signPolicyHash) {
		this.m_signPolicyHash = signPolicyHash;
	}

	public void decode(ASN1Object v) throws CodingException {
		int num = v.countComponents();
		m_signPolicyHashAlg = new AlgorithmID(v.getComponentAt(0));
		m_signPolicyInfo = new SignPolicyInfo(v.getComponentAt(1));
		if (num == 3) {
			try {
				// The third component must be an OCTET_STRING. An IOException while reading its
				// bytes is printed and rethrown as a CodingException, so callers deal with a
				// single exception type.
				m_signPolicyHash = ((OCTET_STRING) v.getComponentAt(2))
						.getWholeValue();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				throw new CodingException(ioe.getMessage());
			}
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(m_signPolicyHashAlg.toASN1Object(false));
		seq.addComponent(m_signPolicyInfo.toASN1Object());
		if (m_signPolicyHash != null)
			seq.addComponent(new OCTET_STRING(m_signPolicyHash));
		return seq;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nsignPolicyHashAlg: ");
		sb.append(m_signPolicyHashAlg.toString());
		sb.append("\nsignPolicyInfo: ");
		sb.append(m_signPolicyInfo.toString());
		// Only the hash length is printed, which keeps the output short whatever the hash size.
		sb.append("\nsignPolicyHash length: ");
		if (m_signPolicyHash != null)
			sb.append(m_signPolicyHash.length);
		else
			sb.append("null");
		return sb.toString();
	}

}
