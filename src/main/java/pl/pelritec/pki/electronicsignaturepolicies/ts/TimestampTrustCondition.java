/*
 * Decodes and re-encodes the conditions a time-stamping authority must meet. These are certificate
 * trust trees, revocation requirements, name constraints and two DeltaTime periods, all optional
 * and explicitly tagged [0] to [4]. decode hands each tagged value to the matching structure's
 * decoding constructor. toASN1Object writes the set fields back in ascending tag order. Absent
 * fields stay null, are left out of the encoding and print as "null".
 */
package pl.pelritec.pki.electronicsignaturepolicies.ts;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.NameConstraints;
import pl.pelritec.pki.electronicsignaturepolicies.revocation.CertRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 <pre>
 Definicja struktury jest następująca:

	TimestampTrustCondition ::= SEQUENCE {
		ttsCertificateTrustTrees	[0] CertificateTrustTrees OPTIONAL,
		ttsRevReq					[1] CertRevReq OPTIONAL,
		ttsNameConstraints			[2] NameConstraints OPTIONAL,
		cautionPeriod				[3] DeltaTime OPTIONAL,
		signatureTimestampDelay		[4] DeltaTime OPTIONAL }
 </pre>
 */
public class TimestampTrustCondition extends ParentStructure
{
	/**
	 * Null means the field was absent, and the getters return that null as is, so callers must
	 * check. Name constraints and the timestamp delay have no getter.
	 */
	private CertificateTrustTrees m_ttsCertificateTrustTrees = null;
	private CertRevReq m_ttsRevReq = null;
	private NameConstraints m_ttsNameConstraints = null;
	private DeltaTime m_cautionPeriod = null;
	private DeltaTime m_signatureTimestampDelay = null;

	public TimestampTrustCondition(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	public CertificateTrustTrees getTTSCertifcateTrustTrees()
	{
		return m_ttsCertificateTrustTrees;
	}

	public CertRevReq getTTSRevReq()
	{
		return m_ttsRevReq;
	}

	public DeltaTime getCautionPeriod()
	{
		return m_cautionPeriod;
	}

	/**
	 * Optional fields are explicitly tagged [0] to [4]; unknown tags are skipped and a repeated
	 * tag keeps the last value.
	 */
	public void decode(ASN1Object seq) throws CodingException
	{
		// Decoding again does not clear fields whose tags are missing from the new input.
		for (int i = 0; i < seq.countComponents(); i++)
		{
			// A component that is not a CON_SPEC throws ClassCastException, not CodingException.
			CON_SPEC cs = (CON_SPEC) seq.getComponentAt(i);
			// With explicit tagging, the CON_SPEC value is the nested structure itself.
			ASN1Object value = (ASN1Object) cs.getValue();
			switch (cs.getAsnType().getTag())
			{
				case 0: m_ttsCertificateTrustTrees = new CertificateTrustTrees(value); break;
				case 1: m_ttsRevReq = new CertRevReq(value); break;
				case 2: m_ttsNameConstraints = new NameConstraints(value); break;
				case 3: m_cautionPeriod = new DeltaTime(value); break;
				case 4: m_signatureTimestampDelay = new DeltaTime(value); break;
			}
		}
	}

	public ASN1Object toASN1Object() throws CodingException
	{
		// Output order is fixed by the checks below; for example, input carrying [3] then [1]
		// re-encodes as [1] then [3].
		SEQUENCE seq = new SEQUENCE();
		if (m_ttsCertificateTrustTrees != null)
			seq.addComponent(new CON_SPEC(0, m_ttsCertificateTrustTrees.toASN1Object(), false));
		if (m_ttsRevReq != null)
			seq.addComponent(new CON_SPEC(1, m_ttsRevReq.toASN1Object(), false));
		if (m_ttsNameConstraints != null)
			seq.addComponent(new CON_SPEC(2, m_ttsNameConstraints.toASN1Object(), false));
		if (m_cautionPeriod != null)
			seq.addComponent(new CON_SPEC(3, m_cautionPeriod.toASN1Object(), false));
		if (m_signatureTimestampDelay != null)
			seq.addComponent(new CON_SPEC(4, m_signatureTimestampDelay.toASN1Object(), false));
		return seq;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nttsCertificateTrustTrees: ");
		sb.append(m_ttsCertificateTrustTrees != null ? m_ttsCertificateTrustTrees.toString() : "null");
		sb.append("\nttsRevReq: ");
		sb.append(m_ttsRevReq != null ? m_ttsRevReq.toString() : "null");
		sb.append("\nttsNameConstraints: ");
		sb.append(m_ttsNameConstraints != null ? m_ttsNameConstraints.toString() : "null");
		sb.append("\ncautionPeriod: ");
		sb.append(m_cautionPeriod != null ? m_cautionPeriod.toString() : "null");
		sb.append("\nsignatureTimestampDelay: ");
		sb.append(m_signatureTimestampDelay != null ? m_signatureTimestampDelay.toString() : "null");
		return sb.toString();
	}
}
