/*
 * Holds the policy-information part of a signature policy and converts it to and from an ASN.1
 * SEQUENCE. decode reads the components by position: identifier, issue date, issuer names, field
 * of application and validation policy, plus optional extensions in a sixth slot. toASN1Object
 * writes them back in the same order and adds the extensions only when set. The field-based
 * constructor leaves the extensions null, so they must be added through the setter. toString and
 * toASN1Object dereference every required field, so all of them must be non-null.
 */
package pl.pelritec.pki.electronicsignaturepolicies;

import iaik.asn1.ASN1Object;
import iaik.asn1.BMPString;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.T61String;
import iaik.asn1.UNIString;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.GeneralNames;

import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.string.DirectoryString;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SignPolicyInfo extends ParentStructure {

	private ObjectID m_signPolicyIdentifier;

	private GeneralizedTime m_dateOfIssue;

	private GeneralNames m_policyIssuerName;

	private DirectoryString m_fieldOfApplication;

	private SignatureValidationPolicy m_signatureValidationPolicy;

	/**
	 * Optional; null corresponds to an encoded SEQUENCE of five components rather than six.
	 */
	private SignPolExtensions m_signPolExtenstions = null;

	/**
	 * Decoding constructor; besides CodingException, a component of unexpected type surfaces as a
	 * ClassCastException from the casts in decode.
	 */
	public SignPolicyInfo(ASN1Object v) throws CodingException {
		decode(v);
	}

	public SignPolicyInfo(ObjectID signPolicyIdentifier,
			GeneralizedTime dateOfIssue, GeneralNames policyIssuerName,
			DirectoryString fieldOfApplication,
			SignatureValidationPolicy signatureValidationPolicy) {
		this.m_signPolicyIdentifier = signPolicyIdentifier;
		this.m_dateOfIssue = dateOfIssue;
		this.m_policyIssuerName = policyIssuerName;
		this.m_fieldOfApplication = fieldOfApplication;
		this.m_signatureValidationPolicy = signatureValidationPolicy;
	}

	public ObjectID getSignPolicyIdentifier() {
		return m_signPolicyIdentifier;
	}

	public GeneralizedTime getDateOfIssue() {
		return m_dateOfIssue;
	}

	public GeneralNames getPolicyIssuerName() {
		return m_policyIssuerName;
	}

	public DirectoryString getFiledOfApplication() {
		return m_fieldOfApplication;
	}

	public SignatureValidationPolicy getSignatureValidationPolicy() {
		return m_signatureValidationPolicy;
	}

	public SignPolExtensions getSignPolExtensions() {
		return m_signPolExtenstions;
	}

	public void setSignPolExtensions(SignPolExtensions signPolExtenstions) {
		this.m_signPolExtenstions = signPolExtenstions;
	}

	public void decode(ASN1Object v) throws CodingException {
		// Components are taken by position rather than by tag, so their order must match the order
		// toASN1Object writes.
		int num = v.countComponents();
		m_signPolicyIdentifier = (ObjectID) v.getComponentAt(0);
		m_dateOfIssue = (GeneralizedTime) v.getComponentAt(1);
		m_policyIssuerName = new GeneralNames(v.getComponentAt(2));
		// The field of application may be any of five string types, and each is wrapped in a
		// DirectoryString through its matching constructor. Any other type leaves the field
		// unassigned.
		ASN1Object tmp = v.getComponentAt(3);
		if (tmp instanceof T61String)
			m_fieldOfApplication = new DirectoryString((T61String) tmp);
		else if (tmp instanceof PrintableString)
			m_fieldOfApplication = new DirectoryString((PrintableString) tmp);
		else if (tmp instanceof UNIString)
			m_fieldOfApplication = new DirectoryString((UNIString) tmp);
		else if (tmp instanceof UTF8String)
			m_fieldOfApplication = new DirectoryString((UTF8String) tmp);
		else if (tmp instanceof BMPString)
			m_fieldOfApplication = new DirectoryString((BMPString) tmp);
		m_signatureValidationPolicy = new SignatureValidationPolicy(v
				.getComponentAt(4));
		// Extensions are read only when exactly six components are present; a five-component
		// SEQUENCE leaves them null.
		if (num == 6)
			m_signPolExtenstions = new SignPolExtensions(v.getComponentAt(5));
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(m_signPolicyIdentifier);
		seq.addComponent(m_dateOfIssue);
		seq.addComponent(m_policyIssuerName.toASN1Object());
		// The result of getDirectoryString is cast to ASN1Object so it can be added as a sequence
		// component.
		seq.addComponent((ASN1Object) m_fieldOfApplication.getDirectoryString());
		seq.addComponent(m_signatureValidationPolicy.toASN1Object());
		if (m_signPolExtenstions != null)
			seq.addComponent(m_signPolExtenstions.toASN1Object());
		return seq;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nsignPolicyIdentifier: ");
		sb.append(m_signPolicyIdentifier.toString());
		sb.append("\ndateOfIssue: ");
		sb.append(m_dateOfIssue.toString());
		sb.append("\npolicyIssuerName: ");
		sb.append(m_policyIssuerName.toString());
		sb.append("\nfieldOfApplication: ");
		sb.append(m_fieldOfApplication.toString());
		sb.append("\nsignatureValidationPolicy: ");
		sb.append(m_signatureValidationPolicy.toString());
		sb.append("\nsignPolExtenstions: ");
		// Missing extensions print as the text null instead of being dereferenced.
		if (m_signPolExtenstions != null)
			sb.append(m_signPolExtenstions.toString());
		else
			sb.append("null");
		return sb.toString();
	}
}
