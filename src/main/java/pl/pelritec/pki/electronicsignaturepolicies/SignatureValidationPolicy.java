/*
 * Groups the signing period, common rules and commitment rules of a signature policy, with
 * optional extensions, and converts them to and from an ASN.1 SEQUENCE. decode builds each nested
 * object from its positional component, and each nested class decodes its own content. Extensions
 * are read only when a fourth component exists. toASN1Object writes the same order back and
 * appends extensions only when non-null, so a decoded object re-encodes with the same component
 * count. The three-argument constructor leaves extensions null; use the setter to add them.
 */
package pl.pelritec.pki.electronicsignaturepolicies;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.commitment.CommitmentRules;
import pl.pelritec.pki.electronicsignaturepolicies.common.CommonRules;
import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SignatureValidationPolicy extends ParentStructure {
	private SigningPeriod m_signingPeriod;

	private CommonRules m_commonRules;

	private CommitmentRules m_commitmentRules;

	/**
	 * Null corresponds to a SEQUENCE with three components.
	 */
	private SignPolExtensions m_signPolExtenstions = null;

	public SignatureValidationPolicy(ASN1Object v) throws CodingException {
		decode(v);
	}

	public SignatureValidationPolicy(SigningPeriod signingPeriod,
			CommonRules commonRules, CommitmentRules commitmentRules) {
		this.m_signingPeriod = signingPeriod;
		this.m_commonRules = commonRules;
		this.m_commitmentRules = commitmentRules;
	}

	public SigningPeriod getSigningPeriod() {
		return m_signingPeriod;
	}

	public CommonRules getCommonRules() {
		return m_commonRules;
	}

	public CommitmentRules getCommitmentRules() {
		return m_commitmentRules;
	}

	public SignPolExtensions getSignPolExtensions() {
		return m_signPolExtenstions;
	}

	public void setSignPolExtensions(SignPolExtensions signPolExtenstions) {
		this.m_signPolExtenstions = signPolExtenstions;
	}

	public void decode(ASN1Object v) throws CodingException {
		// Position fixes meaning: 0 is the period, 1 the common rules, 2 the commitment rules and
		// 3 the optional extensions.
		int num = v.countComponents();
		m_signingPeriod = new SigningPeriod(v.getComponentAt(0));
		m_commonRules = new CommonRules(v.getComponentAt(1));
		m_commitmentRules = new CommitmentRules(v.getComponentAt(2));
		// Extensions are decoded only when there are exactly four components; with three, the
		// field keeps its null.
		if (num == 4)
			m_signPolExtenstions = new SignPolExtensions(v.getComponentAt(3));
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(m_signingPeriod.toASN1Object());
		seq.addComponent(m_commonRules.toASN1Object());
		seq.addComponent(m_commitmentRules.toASN1Object());
		if (m_signPolExtenstions != null)
			seq.addComponent(m_signPolExtenstions.toASN1Object());
		return seq;
	}

	/**
	 * Required fields are dereferenced directly, so an object built with null arguments fails
	 * here; only the extensions are null-checked.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nsigningPeriod: ");
		sb.append(m_signingPeriod.toString());
		sb.append("\ncommonRules: ");
		sb.append(m_commonRules.toString());
		sb.append("\ncommitmentRules: ");
		sb.append(m_commitmentRules.toString());
		sb.append("\nsignPolExtenstions: ");
		if (m_signPolExtenstions != null)
			sb.append(m_signPolExtenstions.toString());
		else
			sb.append("null");
		return sb.toString();
	}
}
