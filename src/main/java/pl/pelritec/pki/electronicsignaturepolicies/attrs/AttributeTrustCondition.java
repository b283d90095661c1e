/*
 * Holds the verifier's rules for one signed attribute (whether it is mandated, how it must be
 * certified, and optional trust trees, revocation requirements and constraints) and converts them
 * to and from an ASN.1 SEQUENCE. decode fills the fields from a parsed SEQUENCE, while the
 * two-argument constructor sets the required fields and the setters add the optional ones.
 * toASN1Object writes the two required components first, then each non-null optional part wrapped
 * in context tag [0], [1] or [2], the same tags decode uses to dispatch them.
 */
package pl.pelritec.pki.electronicsignaturepolicies.attrs;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;
import pl.pelritec.pki.electronicsignaturepolicies.revocation.CertRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 <pre>
 Definicja struktury jest następująca:
 
	AttributeTrustCondition ::= SEQUENCE {
		attributeMandated			BOOLEAN,
		-- wskazuje, czy weryfikator musi wymagać tego atrybutu
		howCertAttribute			HowCertAttribute,
		-- określa sposób certyfikowania atrybutu
		attrCertificateTrustTrees	[0] CertificateTrustTrees OPTIONAL,
		-- wykorzystywane dla atrybutów  certyfikowanych
		attrRevReq					[1] CertRevReq OPTIONAL,
		-- wskazanie warunków odwołania atrybutu
		attributeConstraints		[2] AttributeConstraints OPTIONAL
		-- warunki dla atrybutów
	}

 </pre>
 */
public class AttributeTrustCondition extends ParentStructure {

	private boolean m_attributeMandated;
	private HowCertAttribute m_howCertAttribute;
	private CertificateTrustTrees m_attrCertificateTrustTrees = null;
	private CertRevReq m_attrRevReq = null;
	private AttributeConstraints m_attributeConstraints = null;
	
	public AttributeTrustCondition(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}
	
	public AttributeTrustCondition(boolean attributeMandated, HowCertAttribute howCertAttribute)
	{
		m_attributeMandated = attributeMandated;
		m_howCertAttribute = howCertAttribute;
	}
	
	public boolean getAttributeMandated()
	{
		return m_attributeMandated;
	}

	public HowCertAttribute getHowCertattribute()
	{
		return m_howCertAttribute;
	}

	public CertificateTrustTrees getAttrCertificateTrustTrees()
	{
		return m_attrCertificateTrustTrees;
	}

	public CertRevReq getAttrRevReq()
	{
		return m_attrRevReq;
	}

	public AttributeConstraints getAttributeConstraints()
	{
		return m_attributeConstraints;
	}

	public void setAttrCertificateTrustTrees(
			CertificateTrustTrees attrCertificateTrustTrees)
	{
		m_attrCertificateTrustTrees = attrCertificateTrustTrees;
	}

	public void setAttrRevReq(CertRevReq attrRevReq)
	{
		m_attrRevReq = attrRevReq;
	}

	public void setAttributeConstraints(
			AttributeConstraints attributeConstraints)
	{
		m_attributeConstraints = attributeConstraints;
	}
	
	/**
	 * The first two components are read by position; if the first is not a BOOLEAN, the cast
	 * throws ClassCastException rather than CodingException.
	 */
	public void decode(ASN1Object seq) throws CodingException
	{
		m_attributeMandated = ((Boolean) ((BOOLEAN) seq.getComponentAt(0)).getValue())
				.booleanValue();
		m_howCertAttribute = new HowCertAttribute(seq.getComponentAt(1));
		int num = seq.countComponents();
		// Optional components are matched by context tag, not position, so [0], [1] and [2] are
		// accepted in any order. Every component after the second must be a CON_SPEC or the cast
		// throws. A tag above 2 is skipped, and a repeated tag keeps the last value read.
		if (num > 2) {

			for (int i = 2; i < num; i++) {
				CON_SPEC cs = (CON_SPEC) seq.getComponentAt(i);

				if (cs.getAsnType().getTag() == 0) {
					m_attrCertificateTrustTrees = new CertificateTrustTrees(
							(ASN1Object) cs.getValue());
				} else if (cs.getAsnType().getTag() == 1) {
					m_attrRevReq = new CertRevReq((ASN1Object) cs.getValue());
				} else if (cs.getAsnType().getTag() == 2) {
					m_attributeConstraints = new AttributeConstraints(
							(ASN1Object) cs.getValue());
				}

			}
		}
	}
	
	/**
	 * Passing false to CON_SPEC gives explicit tagging, so the inner structure keeps its own tag
	 * and decode can read it back through cs.getValue(). Example: mandated true, claimedAttribute,
	 * and only revocation requirements set yields SEQUENCE { TRUE, ENUMERATED 0, [1] CertRevReq }.
	 */
	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(new BOOLEAN(m_attributeMandated));
		seq.addComponent(m_howCertAttribute.toASN1Object());
		if(m_attrCertificateTrustTrees != null)
			seq.addComponent(new CON_SPEC(0, m_attrCertificateTrustTrees.toASN1Object(), false));
		if(m_attrRevReq != null)
			seq.addComponent(new CON_SPEC(1, m_attrRevReq.toASN1Object(), false));
		if(m_attributeConstraints != null)
			seq.addComponent(new CON_SPEC(2, m_attributeConstraints.toASN1Object(), false));
		return seq;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nattributeMandated: ");
		sb.append(m_attributeMandated);
		sb.append("\nhowCertAttribute: ");
		sb.append(m_howCertAttribute.toString());
		sb.append("\nattrCertificateTrustTrees: ");
		if(m_attrCertificateTrustTrees != null)
			sb.append(m_attrCertificateTrustTrees.toString());
		else
			sb.append("null");
		sb.append("\tattrRevReq: ");
		if(m_attrRevReq != null)
			sb.append(m_attrRevReq.toString());
		else
			sb.append("null");
		sb.append("\tattributeConstraints: ");
		if(m_attributeConstraints != null)
			sb.append(m_attributeConstraints.toString());
		else
			sb.append("null");
		return sb.toString();
	}
}
