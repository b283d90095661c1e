/*
 * Decodes and re-encodes the rules that apply to every commitment type in a signature policy.
 * decode hands each explicitly tagged component to the matching nested structure's decoding
 * constructor. toASN1Object writes the set fields back in tag order 0 to 5, wrapped in the same
 * explicit tags. Absent fields stay null, are skipped when encoding and print as "null". Only
 * three of the six fields have getters, so the others are reachable only through toASN1Object or
 * toString.
 */
package pl.pelritec.pki.electronicsignaturepolicies.common;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgorithmConstraintSet;
import pl.pelritec.pki.electronicsignaturepolicies.attrs.AttributeTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.signing.SigningCertTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerAndVerifierRules;
import pl.pelritec.pki.electronicsignaturepolicies.ts.TimestampTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * Rules common to all commitment types, encoded as a SEQUENCE of the same six optional fields as
 * CommitmentRule, each explicitly tagged [0] to [5].
 */
public class CommonRules extends ParentStructure
{
	/**
	 * Each field stays null unless decode meets its tag; decoding again does not reset fields
	 * whose tags are missing from the new input.
	 */
	private SignerAndVerifierRules m_signerAndVerifierRules = null;
	private SigningCertTrustCondition m_signingCertTrustCondition = null;
	private TimestampTrustCondition m_timeStampTrustCondition = null;
	private AttributeTrustCondition m_attributeTrustCondition = null;
	private AlgorithmConstraintSet m_algorithmConstraintSet = null;
	private SignPolExtensions m_signPolExtenstions = null;

	public CommonRules(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	public SignerAndVerifierRules getSignerAndVerifierRules()
	{
		return m_signerAndVerifierRules;
	}

	public SigningCertTrustCondition getSigningCertTrustCondition()
	{
		return m_signingCertTrustCondition;
	}

	public TimestampTrustCondition getTimestampTrustCondition()
	{
		return m_timeStampTrustCondition;
	}

	/** Tags 0 to 5 map to the fields as in CommitmentRule; other tags are skipped. */
	public void decode(ASN1Object seq) throws CodingException
	{
		for (int i = 0; i < seq.countComponents(); i++)
		{
			// Every component must be a CON_SPEC; anything else fails the cast with
			// ClassCastException rather than CodingException.
			CON_SPEC cs = (CON_SPEC) seq.getComponentAt(i);
			// With explicit tagging, the CON_SPEC value is the nested structure itself, ready for
			// its constructor.
			ASN1Object value = (ASN1Object) cs.getValue();
			// A repeated tag overwrites the earlier value, so the last occurrence wins.
			switch (cs.getAsnType().getTag())
			{
				case 0: m_signerAndVerifierRules = new SignerAndVerifierRules(value); break;
				case 1: m_signingCertTrustCondition = new SigningCertTrustCondition(value); break;
				case 2: m_timeStampTrustCondition = new TimestampTrustCondition(value); break;
				case 3: m_attributeTrustCondition = new AttributeTrustCondition(value); break;
				case 4: m_algorithmConstraintSet = new AlgorithmConstraintSet(value); break;
				case 5: m_signPolExtenstions = new SignPolExtensions(value); break;
			}
		}
	}

	public ASN1Object toASN1Object() throws CodingException
	{
		// Fields are written in ascending tag order whatever order they arrived in; input carrying
		// [2] before [0] re-encodes with [0] first.
		SEQUENCE res = new SEQUENCE();
		if (m_signerAndVerifierRules != null)
			res.addComponent(new CON_SPEC(0, m_signerAndVerifierRules.toASN1Object(), false));
		if (m_signingCertTrustCondition != null)
			res.addComponent(new CON_SPEC(1, m_signingCertTrustCondition.toASN1Object(), false));
		if (m_timeStampTrustCondition != null)
			res.addComponent(new CON_SPEC(2, m_timeStampTrustCondition.toASN1Object(), false));
		if (m_attributeTrustCondition != null)
			res.addComponent(new CON_SPEC(3, m_attributeTrustCondition.toASN1Object(), false));
		if (m_algorithmConstraintSet != null)
			res.addComponent(new CON_SPEC(4, m_algorithmConstraintSet.toASN1Object(), false));
		if (m_signPolExtenstions != null)
			res.addComponent(new CON_SPEC(5, m_signPolExtenstions.toASN1Object(), false));
		return res;
	}

	public String toString()
	{
		// Every field gets its own labelled line, even when null, so the output always has six
		// entries.
		StringBuffer res = new StringBuffer();
		res.append("\nsignerAndVerifierRules: ");
		res.append(m_signerAndVerifierRules != null ? m_signerAndVerifierRules.toString() : "null");
		res.append("\nsigningCertTrustCondition: ");
		res.append(m_signingCertTrustCondition != null ? m_signingCertTrustCondition.toString() : "null");
		res.append("\ntimeStampTrustCondition: ");
		res.append(m_timeStampTrustCondition != null ? m_timeStampTrustCondition.toString() : "null");
		res.append("\nattributeTrustCondition: ");
		res.append(m_attributeTrustCondition != null ? m_attributeTrustCondition.toString() : "null");
		res.append("\nalgorithmConstraintSet: ");
		res.append(m_algorithmConstraintSet != null ? m_algorithmConstraintSet.toString() : "null");
		res.append("\nsignPolExtenstions: ");
		res.append(m_signPolExtenstions != null ? m_signPolExtenstions.toString() : "null");
		return res.toString();
	}
}
