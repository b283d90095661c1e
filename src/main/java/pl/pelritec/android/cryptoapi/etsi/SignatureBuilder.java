package pl.pelritec.android.cryptoapi.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.DerInputException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfoStream;
import iaik.cms.SignedDataStream;
import iaik.utils.ASN1InputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.SignProperties;
import pl.pelritec.android.cryptoapi.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.exception.PKIException;
import pl.pelritec.android.cryptoapi.tst.UniTSTException;
import pl.pelritec.android.cryptoapi.util.Digest;
import pl.pelritec.android.cryptoapi.util.cert.CertificateExtensionsSupport;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;

/**
 * Budowanie podpisu ETSI.
 */
class SignatureBuilder
{
	/**
	 * Logger.
	 */
	private static final Logger log = LoggerFactory.getLogger(SignatureBuilder.class.getSimpleName());

	/**
	 * Default block size.
	 */
	private final int DEFAULT_BLOCK_SIZE = 2048;

	/**
	 * Flaga określająca, czy ma dodawać atrybut polityki podpisu.
	 */
	private boolean addPolicyId = true;

	/**
	 * Podpisywanie pliku.
	 * 
	 * @param is strumień pliku do podpisania
	 * @param jCert certyfikat podpisującego
	 * @param privateKey klucz prywatny podpisującego
	 * @param mode tryb podpisywania
	 * @param signaturePolicy polityka podpisu
	 * @param qualified czy kwalifikowany
	 * @param signProperties właściwości podpisu
	 * @param os strumień wyjściowy
	 * @throws CMSException 
	 * @throws IOException 
	 * @throws CertificateException
	 * @throws PKIException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 * @throws NoSuchProviderException 
	 * @throws KeyStoreException 
	 * @throws CodingException 
	 */
	void sign(InputStream is, X509Certificate jCert, PrivateKey privateKey, int mode, SignaturePolicy signaturePolicy, boolean qualified, SignProperties signProperties, OutputStream os) throws CMSException, IOException, CertificateException, PKIException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, KeyStoreException, CodingException
	{
		// Checked before the input stream is read or any output is written.
		if (signaturePolicy == null) {
			throw new IllegalArgumentException("signaturePolicy");
		}

		// Rejects a signer certificate with unsupported critical extensions before anything is
		// written to os.
		CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(jCert);

		// The listeners and the CMS classes take IAIK certificates, so the JCA certificate is
		// converted through its DER encoding.
		iaik.x509.X509Certificate cert = new iaik.x509.X509Certificate(jCert.getEncoded());

		// The mode follows the SignedDataStream constants: 1 embeds the content, 2 leaves it out
		// (explicit).
		SignedDataStream signedData = new SignedDataStream(is, mode);

		// The digest algorithm name comes from the sign properties and defaults to SHA-256.
		String alg = signProperties.getProperty("pl.pelritec.procertum.etsi.digestAlg", AlgorithmID.sha256.getName());
		AlgorithmID digestAlgID = AlgorithmID.getAlgorithmID(alg);

		UniSDSEncodeListener encodeListener;
		// A new signature has no earlier signers, so the first-signature listener is used.
		encodeListener = new FirstSignatureListener(cert, privateKey, mode, signaturePolicy, qualified, digestAlgID);
		

		AlgorithmID[] digestAlgIDs = {digestAlgID};
		encodeListener.setDigestAlgorithms(digestAlgIDs);

		encodeListener.setSignProperties(signProperties);

		// Must be set before writeTo, which calls the listener hooks during encoding.
		signedData.setSDSEncodeListener(encodeListener);

		// in explicit mode the content is read up front so that its digest is computed
		if (mode == 2) {
			// The content goes to a null sink; only the digest built while it is read is kept, and
			// the stream is used up before writeTo.
			IOUtils.copy(signedData.getInputStream(), new NullOutputStream());
		}

		// The block size is 2048 bytes.
		signedData.setBlockSize(DEFAULT_BLOCK_SIZE);
		ContentInfoStream contentInfo = new ContentInfoStream(signedData);
		try
		{
			log.info("Rozpocz\u0119cie procesu podpisu");

			// Listener failures reach this point only as a CMSException that carries the message.
			contentInfo.writeTo(os);

			log.info("Zako\u0144czenie procesu podpisu");
		}
		catch (Exception e) {
			// If exceptions occur in the Listener, they are seen only here but not in the library
			// So we better catch them and process them here
			if (encodeListener.getException() != null) {
				// The listener's stored exception takes precedence; a stored exception of none of
				// the listed types falls through to the handling of e below.
				log.error("B\u0142\u0105d podczas generowania podpisu", encodeListener.getException());
				if (encodeListener.getException() instanceof UniTSTException) {
					throw (UniTSTException) encodeListener.getException();
				}
				else if (encodeListener.getException() instanceof UniETSIException) {
					throw (UniETSIException) encodeListener.getException();
				}
				else if (encodeListener.getException() instanceof UniCertificateStoreManagerException) {
					throw (UniCertificateStoreManagerException) encodeListener.getException();
				}
				else if (encodeListener.getException() instanceof PKIException) {
					throw (PKIException) encodeListener.getException();
				}
				else if (encodeListener.getException() instanceof IOException) {
					throw (IOException) encodeListener.getException();
				}
			}

			log.error("B\u0142\u0105d podczas generowania podpisu", e);

			// Any other exception is wrapped in a PKIException
			if (e instanceof PKIException) {
				// A PKIException passes through unchanged; anything else is wrapped with
				// UNEXPECTED_EXCEPTION, its class name and its message.
				throw (PKIException) e;
			}
			else {
				throw new PKIException(e, PKIErrorCode.UNEXPECTED_EXCEPTION, e.getClass().getSimpleName(), e.getMessage());
			}
		}
	}

	/**
	 * Dodawanie kolejnego podpisu.
	 * 
	 * @param is strumień pliku do podpisania
	 * @param explicitData  strumień danych explict dla podpisu explict
	 * @param jCert certyfikat podpisującego
	 * @param privateKey klucz prywatny podpisującego
	 * @param signaturePolicy polityka podpisu
	 * @param qualified czy kwalifikowany
	 * @param signProperties właściwości podpisu
	 * @param os strumień wyjściowy
	 * @throws CMSException 
	 * @throws IOException 
	 * @throws CertificateException 
	 * @throws NoSuchAlgorithmException 
	 * @throws PKIException 
	 */
	void addSign(InputStream is, InputStream explicitData, X509Certificate jCert, PrivateKey privateKey, SignaturePolicy signaturePolicy, boolean qualified, SignProperties signProperties, OutputStream os) throws CMSException, IOException, CertificateException, NoSuchAlgorithmException, PKIException
	{
		if (signaturePolicy == null) {
			throw new IllegalArgumentException("signaturePolicy");
		}

		CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(jCert);

		iaik.x509.X509Certificate cert = new iaik.x509.X509Certificate(jCert.getEncoded());

		SignedDataStream signedData;
		try
		{
			// Both parse errors mean the input is not a signature and are reported as not signed.
			signedData = new SignedDataStream(new ASN1InputStream(is));
		}
		catch (CMSParsingException e)
		{
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}
		catch (DerInputException e)
		{
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}

		// The new signer reuses the first digest algorithm of the existing signature, so its data
		// digest can be compared with the first signer's.
		AlgorithmID digestAlgID = signedData.getDigestAlgorithms()[0];

		// The mode comes from the existing signature, not from the caller.
		UniSDSEncodeListener encodeListener = new IndependentSignatureListener(cert, privateKey, signedData.getMode(), signaturePolicy, qualified, digestAlgID);

		signedData.setSDSEncodeListener(encodeListener);

		encodeListener.setSignProperties(signProperties);

		byte[] nextDigest;

		// digest of the signed content, compared later with the first signature
		if (2 == signedData.getMode()) {
			if (explicitData == null) {
				throw new IllegalArgumentException("explicitData can't be null in explicit signature");
			}
			// In explicit mode the detached content is supplied separately and becomes the
			// stream's content.
			signedData.setInputStream(explicitData);

			MessageDigest digest = MessageDigest.getInstance(digestAlgID.getName());
			
			DigestOutputStream dos = new DigestOutputStream(new NullOutputStream(), digest);

			// A single read feeds the content to the SignedDataStream and, through the
			// DigestOutputStream, computes nextDigest.
			IOUtils.copy(signedData.getInputStream(), dos);
			
			nextDigest = digest.digest();
		}
		else {
			if (explicitData == null) {
				throw new IllegalArgumentException("explicitData can't be null when adding another signature");
			}
			// With embedded content, explicitData is still required; its digest is checked against
			// the first signer's.
			nextDigest = Digest.digest(explicitData, digestAlgID);
		}
		// Must be set before writeTo, because checkDigests throws IllegalArgumentException when it
		// is missing.
		encodeListener.setDataDigest(nextDigest);


		signedData.setBlockSize(DEFAULT_BLOCK_SIZE);
		ContentInfoStream contentInfo = new ContentInfoStream(signedData);
		
		try
		{
			log.info("Rozpocz\u0119cie procesu podpisu");

			contentInfo.writeTo(os);

			log.info("Zako\u0144czenie procesu podpisu");
		}
		catch (Exception e)
		{
			// If exceptions occur in the Listener, they are seen only here but not in the library
			// So we better catch them and process them here
			if (encodeListener.getException() != null)
			{
				log.error("B\u0142\u0105d podczas dodawania podpisu", encodeListener.getException());
				if (encodeListener.getException() instanceof UniTSTException) {
					throw (UniTSTException) encodeListener.getException();
				}
				else if (encodeListener.getException() instanceof UniETSIException) {
					throw (UniETSIException) encodeListener.getException();
				}
				else if (encodeListener.getException() instanceof UniCertificateStoreManagerException) {
					throw (UniCertificateStoreManagerException) encodeListener.getException();
				}
				else if (encodeListener.getException() instanceof PKIException) {
					throw (PKIException) encodeListener.getException();
				}
				else if (encodeListener.getException() instanceof IOException) {
					throw (IOException) encodeListener.getException();
				}
			}

			log.error("B\u0142\u0105d podczas generowania podpisu", e);

			// Any other exception is wrapped in a PKIException
			if (e instanceof PKIException) {
				throw (PKIException) e;
			}
			else {
				throw new PKIException(e, PKIErrorCode.UNEXPECTED_EXCEPTION, e.getClass().getSimpleName(), e.getMessage());
			}
		}
	}

	/**
	 * Kontrasygnowanie pliku.
	 * 
	 * @param is strumień podpisu, do którego ma być utworzona kontrasygnata
	 * @param jCert certyfikat kontrasygnującego
	 * @param privateKey klucz prywatny kontrasygnującego
	 * @param signaturePolicy polityka podpisu
	 * @param useQualifiedTimestampLevel2 czy kwalifikowany
	 * @param signatureId id podpisu, do którego kontrasygnata ma być utworzona
	 * @param signProperties właściwości podpisu
	 * @param os strumień wynikowy z dodaną kontrasygnatą
	 * @throws CMSException 
	 * @throws IOException 
	 * @throws CertificateException 
	 * @throws NoSuchAlgorithmException 
	 * @throws PKIException 
	 */
	void counterSign(InputStream is, X509Certificate jCert, PrivateKey privateKey, SignaturePolicy signaturePolicy, boolean useQualifiedTimestampLevel2, int signatureId, SignProperties signProperties, final OutputStream os) throws CMSException, IOException, CertificateException, NoSuchAlgorithmException, PKIException
	{
		CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(jCert);

		iaik.x509.X509Certificate cert = new iaik.x509.X509Certificate(jCert.getEncoded());

		SignedDataStream signedData;
		try
		{
			signedData = new SignedDataStream(new ASN1InputStream(is));
		}
		catch (DerInputException e)
		{
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}

		// Unlike addSign, the digest comes from the sign properties and not from the existing
		// signature.
		String alg = signProperties.getProperty("pl.pelritec.procertum.etsi.digestAlg", AlgorithmID.sha256.getName());
		AlgorithmID digestAlgID = AlgorithmID.getAlgorithmID(alg);

		// signatureId selects which existing signer receives the countersignature.
		UniSDSEncodeListener encodeListener = new CounterSignatureListener(cert, privateKey, signaturePolicy, useQualifiedTimestampLevel2, digestAlgID, signatureId);

		encodeListener.setSignProperties(signProperties);

		signedData.setSDSEncodeListener(encodeListener);

		signedData.setBlockSize(DEFAULT_BLOCK_SIZE);
		ContentInfoStream contentInfo = new ContentInfoStream(signedData);

		try
		{
			log.info("Rozpocz\u0119cie procesu podpisu");

			contentInfo.writeTo(os);

			log.info("Zako\u0144czenie procesu podpisu");
		}
		catch (Exception e)
		{
			// If exceptions occur in the Listener, they are seen only here but not in the library
			// So we better catch them and process them here
			if (encodeListener.getException() != null)
			{
				log.error("B\u0142\u0105d podczas generowania kontrasygnaty", encodeListener.getException());
				if (encodeListener.getException() instanceof UniTSTException) {
					throw (UniTSTException) encodeListener.getException();
				}
				else if (encodeListener.getException() instanceof UniETSIException) {
					throw (UniETSIException) encodeListener.getException();
				}
				else if (encodeListener.getException() instanceof UniCertificateStoreManagerException) {
					throw (UniCertificateStoreManagerException) encodeListener.getException();
				}
				else if (encodeListener.getException() instanceof PKIException) {
					throw (PKIException) encodeListener.getException();
				}
				else if (encodeListener.getException() instanceof IOException) {
					throw (IOException) encodeListener.getException();
				}
			}

			log.error("B\u0142\u0105d podczas generowania kontrasygnaty", e);

			if (e instanceof PKIException) {
				throw (PKIException) e;
			}
			else {
				throw new PKIException(e, PKIErrorCode.UNEXPECTED_EXCEPTION, e.getClass().getSimpleName(), e.getMessage());
			}
		}
	}


	public boolean isAddPolicyId() {
		return addPolicyId;
	}

	public void setAddPolicyId(boolean addPolicyId) {
		this.addPolicyId = addPolicyId;
	}

}
