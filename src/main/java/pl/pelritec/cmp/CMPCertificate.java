/*
 * Wraps one IAIK X.509 certificate as the CMPCertificate CHOICE. Its only alternative here is the
 * certificate itself, so encoding and decoding pass straight through to the certificate.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.x509.X509Certificate;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * Represents ASN.1
 * <pre>
 * CMPCertificate ::= CHOICE {
 *    x509v3PKCert        Certificate }
 * </pre>
 */
public class CMPCertificate implements ASN1Type {

	private X509Certificate x509v3PKCert;

	/**
	 * Leaves the certificate null; decode or another constructor must supply one before
	 * toASN1Object is called.
	 */
	public CMPCertificate() {
	}

	public CMPCertificate(X509Certificate x509v3PKCert) {
		this.x509v3PKCert = x509v3PKCert;
	}

	public CMPCertificate(ASN1Object cMPCertificate) throws CodingException {
		decode(cMPCertificate);
	}

	public Certificate getX509v3PKCert() {
		return x509v3PKCert;
	}

	public ASN1Object toASN1Object() throws CodingException {
		return x509v3PKCert.toASN1Object();
	}

	public void decode(ASN1Object cMPCertificate) throws CodingException {
		try {
			// The decoded tree is turned back into DER and parsed as a certificate. A
			// CertificateException becomes a CodingException that keeps only its message.
			x509v3PKCert = new X509Certificate(DerCoder.encode(cMPCertificate));
		} catch (CertificateException ex) {
			throw new CodingException(ex.getMessage());
		}
	}

	public String toString() {
		return "\nx509v3PKCert: " + x509v3PKCert;
	}
}
