package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import pl.pelritec.pki.util.OIDs;

/**
 * Represents ASN.1
 * <pre>
 * CertStatus ::= SEQUENCE {
 *    certHash             OCTET STRING,
 *    certReqId            INTEGER,
 *    statusInfo           PKIStatusInfo OPTIONAL }
 * </pre>
 * 
 */
public class CertStatus implements ASN1Type {

	private OCTET_STRING certHash;
	private INTEGER certReqId;
	private PKIStatusInfo statusInfo;

	public CertStatus() {
	}

	public CertStatus(OCTET_STRING certHash, INTEGER certReqId) {
		this.certHash = certHash;
		this.certReqId = certReqId;
	}

	public CertStatus(ASN1Object certStatus) throws CodingException {
		decode(certStatus);
	}

	/**
	 * Set certificate request Id.
	 * 
	 * @param certReqId
	 *            certificate request Id.
	 */
	public void setCertReqId(int certReqId) {
		this.certReqId = new INTEGER(certReqId);
	}

	/**
	 * Set certificate hash.
	 * 
	 * @param cert
	 *            certficate.
	 */
	public void setCertHash(X509Certificate cert)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			CertificateEncodingException {
		certHash = buildCertHash(cert);
	}

	/**
	 * Build certificate hash.
	 * 
	 * @param cert
	 *            certficate.
	 */
	private OCTET_STRING buildCertHash(X509Certificate cert)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			CertificateEncodingException {
		// Picks the digest from the signature algorithm name by substring. For example, a name
		// containing "SHA" or "sha" uses SHA-512, SHA-384 or SHA-256 when that size appears in
		// the name, otherwise "SHA". SHA is checked before MD2 and MD5.
		String alg = cert.getSigAlgOID();
		String algName = OIDs.getOIDName(alg);// convert from OID to name
		if (algName == null)
			throw new NoSuchAlgorithmException("Uknown algorithm " + alg);

		MessageDigest md = null;
		if (algName.indexOf("SHA") != -1 || algName.indexOf("sha") != -1) {
			// The "IAIK" provider must be installed, otherwise NoSuchProviderException is thrown.
			if (algName.indexOf("512") != -1)
				md = MessageDigest.getInstance("SHA-512", "IAIK");
			else if (algName.indexOf("384") != -1)
				md = MessageDigest.getInstance("SHA-384", "IAIK");
			else if (algName.indexOf("256") != -1)
				md = MessageDigest.getInstance("SHA-256", "IAIK");
			else
				md = MessageDigest.getInstance("SHA", "IAIK");
		} else if (algName.indexOf("MD2") != -1 || algName.indexOf("md2") != -1) {
			md = MessageDigest.getInstance("MD2", "IAIK");
		} else if (algName.indexOf("MD5") != -1 || algName.indexOf("md5") != -1) {
			md = MessageDigest.getInstance("MD5", "IAIK");
		}
		if (md == null)
			throw new NoSuchAlgorithmException("Uknown algorithm " + alg);

		return new OCTET_STRING(md.digest(cert.getEncoded()));
	}

	public boolean verifyCertHash(X509Certificate cert)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			CertificateEncodingException {
		// certHash must already be set, by setCertHash or decode. The hash is recomputed with the
		// same algorithm choice.
		return (certHash.equals(buildCertHash(cert)));
	}

	/**
	 * Set status information.
	 * 
	 * @param statusInfo
	 *            status information.
	 */
	public void setStatusInfo(PKIStatusInfo statusInfo) {
		this.statusInfo = statusInfo;
	}

	/**
	 * @return the certHash
	 */
	public OCTET_STRING getCertHash() {
		return certHash;
	}

	/**
	 * @return the certReqId
	 */
	public INTEGER getCertReqId() {
		return certReqId;
	}

	/**
	 * @return the statusInfo
	 */
	public PKIStatusInfo getStatusInfo() {
		return statusInfo;
	}

	/**
	 * @see iaik.asn1.ASN1Type#toASN1Object()
	 */
	public iaik.asn1.ASN1Object toASN1Object() throws CodingException {
		SEQUENCE sequence = new SEQUENCE();
		// certHash and certReqId are mandatory and must be set before encoding.
		sequence.addComponent(certHash);
		sequence.addComponent(certReqId);
		if (statusInfo != null)
			sequence.addComponent(statusInfo.toASN1Object());
		return sequence;
	}

	/**
	 * Set ready-made CertStatus which used for decoding.
	 * 
	 * @param certStatus
	 *            ready-made CertStatus.
	 * @throws CodingException
	 */
	public void decode(ASN1Object certStatus) throws CodingException {
		// Any failure, whether a wrong type or a missing component, becomes a CodingException with
		// a fixed message. Fields assigned before the failure keep their new values.
		try {
			int size = certStatus.countComponents();
			int i = 0;
			certHash = (OCTET_STRING) certStatus.getComponentAt(i++);
			certReqId = (INTEGER) certStatus.getComponentAt(i++);
			// A third component is taken as PKIStatusInfo without a type check.
			if (i < size) {
				statusInfo = new PKIStatusInfo(certStatus.getComponentAt(i++));
			}
		} catch (Exception e) {
			throw new CodingException("No ASN.1 CertStatus type!");
		}
	}

	/**
	 * @return the CertStatus as string.
	 */
	public String toString() {
		StringBuffer sbCertHash = new StringBuffer("\ncertHash: ");
		sbCertHash.append(getCertHash().toString());

		StringBuffer sbCertReqId = new StringBuffer("\ncertReqId: ");
		sbCertReqId.append(getCertReqId().getValue().toString());

		StringBuffer sbStatusInfo = new StringBuffer("\nstatusInfo :");
		if (statusInfo != null)
			sbStatusInfo.append(getStatusInfo().toString());

		String str = sbCertHash.toString() + sbCertReqId.toString()
				+ sbStatusInfo.toString();
		return str;
	}
}
