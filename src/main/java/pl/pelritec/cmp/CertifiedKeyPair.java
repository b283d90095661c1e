/*
 * Holds a certificate-or-encrypted-certificate choice together with an optional encrypted private
 * key and optional publication info. toASN1Object writes the two optional members under context
 * tags [0] and [1]. decode reads the members back in the same order and uses each tag to tell the
 * optional ones apart.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.crmf.EncryptedValue;
import pl.pelritec.crmf.PKIPublicationInfo;

/**
 * Represents ASN.1
 * <pre>
 * CertifiedKeyPair ::= SEQUENCE {
 *    certOrEncCert       CertOrEncCert,
 *    privateKey      [0] EncryptedValue OPTIONAL,
 *    publicationInfo [1] PKIPublicationInfo OPTIONAL }
 * </pre>
 * 
 */
public class CertifiedKeyPair implements ASN1Type {

	/**
	 * certOrEncCert is required by toASN1Object and toString; the other two members stay null when
	 * absent.
	 */
	private CertOrEncCert certOrEncCert;
	private EncryptedValue privateKey;
	private PKIPublicationInfo publicationInfo;

	public CertifiedKeyPair() {
	}

	public CertifiedKeyPair(CertOrEncCert certOrEncCert) {
		this.certOrEncCert = certOrEncCert;
	}

	/**
	 * @param certifiedKeyPair
	 * @throws CodingException 
	 */
	public CertifiedKeyPair(ASN1Object certifiedKeyPair) throws CodingException {
		decode(certifiedKeyPair);
	}

	/**
	 * @return the certOrEncCert
	 */
	public CertOrEncCert getCertOrEncCert() {
		return certOrEncCert;
	}

	/**
	 * Set private key.
	 * 
	 * @param privateKey
	 *            private key.
	 */
	public void setPrivateKey(EncryptedValue privateKey) {
		this.privateKey = privateKey;
	}

	/**
	 * Get private key.
	 * 
	 * @return the private key.
	 */
	public EncryptedValue getPrivateKey() {
		return privateKey;
	}

	/**
	 * Set publication information.
	 * 
	 * @param publicationInfo
	 *            publication information.
	 */
	public void setPublicationInfo(PKIPublicationInfo publicationInfo) {
		this.publicationInfo = publicationInfo;
	}

	/**
	 * @return the publicationInfo
	 */
	public PKIPublicationInfo getPublicationInfo() {
		return publicationInfo;
	}

	/**
	 * @see iaik.asn1.ASN1Type#toASN1Object()
	 */
	public iaik.asn1.ASN1Object toASN1Object() throws CodingException {
		SEQUENCE sequence = new SEQUENCE();
		sequence.addComponent(certOrEncCert.toASN1Object());
                // A null optional member is left out of the sequence entirely. The context tag on
                // each one that is present is what lets decode identify it.
                if(privateKey != null)
		  sequence.addComponent(new CON_SPEC(0, privateKey.toASN1Object()));
                if(publicationInfo != null)
		  sequence.addComponent(new CON_SPEC(1, publicationInfo.toASN1Object()));
		return sequence;
	}

	/**
	 * Set ready-made CertifiedKeyPair which used for decoding.
	 * 
	 * @param certifiedKeyPair
	 *            ready-made CertifiedKeyPair.
	 * @throws CodingException
	 */
	public void decode(ASN1Object certifiedKeyPair) throws CodingException {
		int size = certifiedKeyPair.countComponents();
		int i = 0;
		certOrEncCert = new CertOrEncCert(certifiedKeyPair.getComponentAt(i++));
		// When privateKey is absent, this check meets the [1] component, does not advance i, and
		// the next check takes it as publicationInfo. For example, SEQUENCE { certOrEncCert, [1]
		// info } yields a null privateKey and a set publicationInfo.
		if (i < size
				&& certifiedKeyPair.getComponentAt(i) instanceof CON_SPEC) {
			CON_SPEC cs = (CON_SPEC) certifiedKeyPair.getComponentAt(i);
			if (cs.getAsnType().getTag() == 0) {
				privateKey = new EncryptedValue((ASN1Object) cs.getValue());
				i++;
			}
		}
		// Components that are not CON_SPEC, tags other than 0 and 1, and anything after
		// publicationInfo are ignored without error.
		if (i < size
				&& certifiedKeyPair.getComponentAt(i) instanceof CON_SPEC) {
			CON_SPEC cs = (CON_SPEC) certifiedKeyPair.getComponentAt(i);
			if (cs.getAsnType().getTag() == 1) {
				publicationInfo = new PKIPublicationInfo((ASN1Object) cs
						.getValue());
			}
		}
	}

	/**
	 * @return the CertifiedKeyPair as string.
	 */
	public String toString() {
		StringBuffer sbCertOrEncCert = new StringBuffer("\ncertOrEncCert: ");
		sbCertOrEncCert.append(getCertOrEncCert().toString());

		StringBuffer sbPrivateKey = new StringBuffer("\nprivateKey: ");
		if (privateKey != null)
			sbPrivateKey.append(getPrivateKey().toString());

		StringBuffer sbPublicationInfo = new StringBuffer("\npublicationInfo: ");
		if (publicationInfo != null)
			sbPublicationInfo.append(getPublicationInfo().toString());

		String str = sbCertOrEncCert.toString() + sbPrivateKey.toString()
				+ sbPublicationInfo.toString();
		return str;
	}
}
