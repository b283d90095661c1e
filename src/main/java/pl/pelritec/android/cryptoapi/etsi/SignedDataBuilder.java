/*
 * Adds certificates to a CMS signed-data stream before signing. addCertificates reads a
 * required-info value and adds none, only the signer certificate, or the signer's certification
 * path from the certificate store manager. Every certificate passes through addCertificate, which
 * skips ones already in the stream, so repeated calls add no duplicates.
 */
package pl.pelritec.android.cryptoapi.etsi;

import iaik.asn1.CodingException;
import iaik.cms.SignedDataStream;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Vector;

import pl.pelritec.android.cryptoapi.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.android.cryptoapi.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.android.cryptoapi.exception.PKIException;
import pl.pelritec.android.cryptoapi.util.cert.CertificateExtensionsSupport;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CertInfoReq;

class SignedDataBuilder
{


	/**
	 * Adds the signer certificate or its certification path to the signature,
	 * depending on the required certificate info.
	 */
	static void addCertificates(SignedDataStream stream, X509Certificate cert, SignaturePolicy signaturePolicy) throws InvalidKeyException, NoSuchProviderException, CertificateException, KeyStoreException, NoSuchAlgorithmException, UniCertificateStoreManagerException, CodingException, IOException, PKIException {

		CertInfoReq certInfoReq;
		try
		{
			certInfoReq = new CertInfoReq(2);
		}
		catch (NullPointerException e)
		{
			// If building the requirement throws NullPointerException, the method returns without
			// adding any certificate.
			return;
		}

		if (certInfoReq.getCertInfoReq() == 0) {
			return;
		}
		else if (certInfoReq.getCertInfoReq() == 1) {
			addCertificate(stream, cert);
		}
		else {
			// Any value other than 0 or 1 adds the whole path; each element is re-encoded as an
			// IAIK certificate because addCertificate takes only that type.
			Vector<java.security.cert.X509Certificate> certPath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(cert).getPath();

			for (java.security.cert.X509Certificate element : certPath) { 
				addCertificate(stream, new iaik.x509.X509Certificate(element.getEncoded()));
			}
		}
	}

	/**
	 * Adds the certificate to the signature; works with IAIK certificates
	 */
	static void addCertificate(SignedDataStream stream, iaik.x509.X509Certificate cert) throws CertificateException, PKIException {
		iaik.x509.X509Certificate[] certs = stream.getX509Certificates();

		// skip if cert is already added
		for (int i = 0; i < certs.length; i++)
		{
			// Each certificate already in the stream is compared, so a path sharing certificates
			// with those present adds only the new ones.
			if (certs[i].equals(cert)) {
				return;
			}
		}
		
		// The extension check runs only for certificates not yet present; a failure throws before
		// anything is added.
		CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(cert);

		iaik.x509.X509Certificate[] newCert = {cert};
		stream.addCertificates(newCert);
	}
}
