/*
 * Describes a trust anchor for certificate path checking: the anchor certificate plus an optional
 * path length, acceptable policies, name constraints and policy constraints, converted to and from
 * an ASN.1 SEQUENCE. decode parses a SEQUENCE, while the single-argument constructor plus the
 * setters builds one in code. toASN1Object writes the certificate first, then each non-null
 * optional part under context tags [0] to [3], matching the tags decode dispatches on. Policy
 * constraints use the library's X.509 extension class instead of a local type.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.PolicyConstraints;

import java.math.BigInteger;
import java.security.cert.CertificateException;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 <pre>
 Definicja CertificateTrustPoint jest następująca:

	CertificateTrustPoint ::= SEQUENCE {
		trustpoint 			Certificate,
		-- punkt zaufania definiowany jest za pomocą certyfikatu
		pathLenConstraint 	[0] INTEGER(0..MAX) OPTIONAL,
		-- ograniczenie długości ścieżki certyfikacji
		acceptablePolicySet	[1] AcceptablePolicySet OPTIONAL,
		-- zbiór akceptowanych polityk certyfikacji
		nameConstraints		[2] NameConstraints OPTIONAL,
		-- jest to rozszerzenie Name Constraints
		policyConstraints	[3] PolicyConstraints OPTIONAL
		-- jest to rozszerzenie Policy Constraints
	}
 
 </pre>
 */
public class CertificateTrustPoint extends ParentStructure {

	private X509Certificate m_trustpoint;
	private BigInteger m_pathLenConstraint = null;
	private AcceptablePolicySet m_acceptablePolicySet = null;
	private NameConstraints m_nameConstraints = null;
	private PolicyConstraints m_policyConstraints = null;
	
	public CertificateTrustPoint(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}
	
	public CertificateTrustPoint(X509Certificate trustpoint)
	{
		m_trustpoint = trustpoint;
	}
	
	public X509Certificate getTrustPoint()
	{
		return m_trustpoint;
	}
	
	public BigInteger getPathLenConstraint()
	{
		return m_pathLenConstraint;
	}

	public AcceptablePolicySet getAcceptablePolicySet()
	{
		return m_acceptablePolicySet;
	}

	public NameConstraints getNameConstraints()
	{
		return m_nameConstraints;
	}

	public PolicyConstraints getPolicyConstraints()
	{
		return m_policyConstraints;
	}
	
	public void setPathLenConstraint(BigInteger pathLenConstraint)
	{
		m_pathLenConstraint = pathLenConstraint;
	}

	public void setAcceptablePolicySet(AcceptablePolicySet acceptablePolicySet)
	{
		m_acceptablePolicySet = acceptablePolicySet;
	}

	public void setNameConstraints(NameConstraints nameConstraints)
	{
		m_nameConstraints = nameConstraints;
	}

	public void setPolicyConstraints(PolicyConstraints policyConstraints)
	{
		m_policyConstraints = policyConstraints;
	}
	
	/**
	 * The certificate component is DER-encoded again and parsed by X509Certificate, so a parse
	 * failure surfaces as CodingException carrying the original message, after its stack trace is
	 * printed.
	 */
	public void decode(ASN1Object seq) throws CodingException
	{
		int num = seq.countComponents();
		try 
		{
			m_trustpoint = new X509Certificate(DerCoder.encode(seq.getComponentAt(0)));
		}catch(CertificateException ce)
		{
			ce.printStackTrace();
			throw new CodingException(ce.getMessage());
		}
		// Optional parts are found by context tag, so their order does not matter. Components that
		// are not CON_SPEC are skipped, unknown tags are ignored, and a repeated tag keeps the
		// last value. For [0] the tagged value must be an INTEGER; for example, [0] INTEGER 2
		// gives pathLenConstraint 2.
		if (num > 1) {
			for (int i = 1; i < num; i++) {
				if (seq.getComponentAt(i) instanceof CON_SPEC) {
					CON_SPEC cs = (CON_SPEC) seq.getComponentAt(i);
					if (cs.getAsnType().getTag() == 0) {
						m_pathLenConstraint = (BigInteger) ((INTEGER) cs.getValue())
								.getValue();
					} else if (cs.getAsnType().getTag() == 1) {
						m_acceptablePolicySet = new AcceptablePolicySet(
								(ASN1Object) cs.getValue());
					} else if (cs.getAsnType().getTag() == 2) {
						m_nameConstraints = new NameConstraints(
								(ASN1Object) cs.getValue());
					} else if (cs.getAsnType().getTag() == 3) {
						// The extension object is created empty and then filled by init from the
						// tagged value. An X509ExtensionException is converted to CodingException,
						// so decode throws a single checked exception type.
						m_policyConstraints = new PolicyConstraints();
						try {
							m_policyConstraints.init((ASN1Object) cs.getValue());
						}catch(X509ExtensionException e) 
						{
							throw new CodingException(e.getMessage());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Passing false builds explicitly tagged components, keeping each inner structure's own tag so
	 * decode can unwrap it with cs.getValue(). Example: a certificate with only pathLenConstraint
	 * 0 set encodes as SEQUENCE { Certificate, [0] INTEGER 0 }.
	 */
	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(m_trustpoint.toASN1Object());
		if(m_pathLenConstraint != null)
			seq.addComponent(new CON_SPEC(0, new INTEGER(m_pathLenConstraint), false));
		if(m_acceptablePolicySet != null)
			seq.addComponent(new CON_SPEC(1, m_acceptablePolicySet.toASN1Object(), false));
		if(m_nameConstraints != null)
			seq.addComponent(new CON_SPEC(2, m_nameConstraints.toASN1Object(), false));
		if(m_policyConstraints != null)
			seq.addComponent(new CON_SPEC(3, m_policyConstraints.toASN1Object(), false));
		return seq;	
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\ntrustpoint: ");
		sb.append("\n" + m_trustpoint.toString());
		sb.append("\npathLenConstraint: ");
		if(m_pathLenConstraint != null)
			sb.append(m_pathLenConstraint.toString());
		else sb.append("null");
		sb.append("\nacceptablePolicySet: ");
		if(m_acceptablePolicySet != null)
			sb.append(m_acceptablePolicySet.toString());
		else sb.append("null");
		sb.append("\nnameConstraints: ");
		if(m_nameConstraints != null)
			sb.append(m_nameConstraints.toString());
		else sb.append("null");
		sb.append("\npolicyConstraints: ");
		if(m_policyConstraints != null)
			sb.append(m_policyConstraints.toString());
		else sb.append("null");
		return sb.toString();
	}
}
