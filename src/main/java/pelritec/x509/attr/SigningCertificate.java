/*
 * Holds a signing-certificate attribute as two ASN.1 SEQUENCEs, one of certificate identifiers and
 * one of optional policy information. Certificates are turned into ESSCertID encodings when set
 * and decoded again on read. decode and toASN1Object map an outer SEQUENCE whose first component
 * is the identifiers and whose optional second is the policies. Policies left null are omitted
 * from the encoding.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;

public class SigningCertificate implements ASN1Type {

	/**
	 * Set by either constructor; getCerts, toASN1Object and toString all read it.
	 */
	private SEQUENCE certs;

	/**
	 * Stays null unless setPolicies runs or decode finds a second component.
	 */
	private SEQUENCE policies;

	public SigningCertificate(X509Certificate[] certificates) throws CertificateEncodingException, NoSuchAlgorithmException, CodingException {
		setCerts(certificates);
	}

	public SigningCertificate(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public void setCerts(X509Certificate[] certificates) throws CertificateEncodingException, NoSuchAlgorithmException, CodingException {
		certs = new SEQUENCE();
		// Input order is kept, so getCerts()[i] describes certificates[i].
		for (int i = 0; i < certificates.length; i++) {
			ESSCertID essCertID = new ESSCertID(certificates[i]);
			certs.addComponent(essCertID.toASN1Object());
		}
	}

	public ESSCertID[] getCerts() throws CodingException {
		// Each call decodes the stored encodings again rather than keeping decoded objects.
		ESSCertID[] essCertID = new ESSCertID[certs.countComponents()];
		for (int i = 0; i < certs.countComponents(); i++) {
			essCertID[i] = new ESSCertID(certs.getComponentAt(i));
		}

		return essCertID;
	}

	public void setPolicies(PolicyInformation[] policyInformation) throws CodingException {
		policies = new SEQUENCE();
		for (int i = 0; i < policyInformation.length; i++) {
			policies.addComponent(policyInformation[i].toASN1Object());
		}
	}

	public SEQUENCE getPolicies() {
		// Returns the raw SEQUENCE, not PolicyInformation objects, or null when none were set.
		return policies;
	}

	public void decode(ASN1Object obj) throws CodingException {
		if (!(obj instanceof SEQUENCE)) {
			throw new CodingException("Error decoding SigningCertificate");
		}

		SEQUENCE seq = (SEQUENCE) obj;
		int size = seq.countComponents();
		int i = 0;

		certs = (SEQUENCE) seq.getComponentAt(i++);
		// Only a second component is read; a three-component sequence keeps just the first two.
		if (i < size) {
			policies = (SEQUENCE) seq.getComponentAt(i++);
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(certs);
		if (policies != null) {
			seq.addComponent(policies);
		}
		return seq;
	}

	/**
	 * Entry strings follow the label with no separator between them.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("SIGNING CERTIFICATE: ");

		for (int i = 0; i < this.certs.countComponents(); i++) {
			try {
				ESSCertID s = new ESSCertID(certs.getComponentAt(i));
				sb.append(s.toString());
			} catch (CodingException c) {
				// entries that cannot be decoded are skipped
			}
		}
		if (policies != null) {
			for (int i = 0; i < this.policies.countComponents(); i++) {
				ASN1Object obj = policies.getComponentAt(i);
				sb.append(obj.toString());
			}
		}
		return sb.toString();
	}
}
