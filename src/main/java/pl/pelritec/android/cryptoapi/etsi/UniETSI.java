/*
 * Wraps IAIK CMS SignedData handling behind one object: sign and addSign check their inputs,
 * choose a signature policy and pass the signing work to SignatureBuilder, while verify,
 * getSignatureType, getContent and getSignatures parse existing SignedData. An instance holds two
 * pieces of mutable state, the SignProperties handed to every builder call and an optional
 * SignaturePolicy. When no policy was set through setSignaturePolicy, each signing call loads the
 * bundled non-qualified policy resource, so setters must run before sign or addSign to take
 * effect. Every failure inside signing is logged and rethrown as UniETSIException with
 * EXTERNAL_EXCEPTION and the cause's class name.
 */
package pl.pelritec.android.cryptoapi.etsi;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.SigningTime;
import iaik.smime.ess.SigningCertificate;
import iaik.utils.ASN1InputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.SignProperties;
import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.exception.PKIException;
import pl.pelritec.android.cryptoapi.pdf.PDFSignProperties;
import pl.pelritec.android.cryptoapi.util.SignatureType;
import pl.pelritec.android.cryptoapi.util.cert.CertificateInfoUtil;
import pl.pelritec.android.cryptoapi.util.cert.CertificateUsage;
import pl.pelritec.android.cryptoapi.util.key.KeyUtils;
import pl.pelritec.android.cryptoapi.util.policy.PolicyInfoUtil;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;

public class UniETSI {
	private static final Logger log = LoggerFactory.getLogger(UniETSI.class.getSimpleName());

	private static final String DEFAULT_HASH_ALGORITHM_NAME = "SHA-1";

	/**
	 * Starts non-null, but setSignProperties can store null; getSignProperties then swaps in
	 * PDFSignProperties, while sign and addSign read the field directly and pass on whatever it
	 * holds.
	 */
	private SignProperties signProperties = new SignProperties();

	/**
	 * Null means the default policy resource is loaded on each signing call; only the
	 * setSignaturePolicy overloads change it.
	 */
	private SignaturePolicy signaturePolicy;

	private UniETSI() {
	}

	/**
	 * Each call builds a new object, so a policy or properties set on one instance never reach
	 * another.
	 */
	public static UniETSI getInstance() {
		return new UniETSI();
	}

	public void sign(InputStream is, X509Certificate cert, PrivateKey privateKey, SignatureType signatureType, OutputStream os) throws UniETSIException {
		if (is == null) {
			throw new IllegalArgumentException("is is null");
		}
		if (cert == null) {
			throw new IllegalArgumentException("cert is null");
		}
		if (os == null) {
			throw new IllegalArgumentException("os is null");
		}
		if (privateKey == null) {
			throw new IllegalArgumentException("privateKey is null");
		}

		// The key and certificate pairing is checked before any policy loading or certificate
		// usage check.
		if (!KeyUtils.isKeyPair(privateKey, cert.getPublicKey())) {
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		try {

			// A configured policy wins; otherwise the non-qualified default is parsed from the
			// classpath again on every call.
			SignaturePolicy sp;
			if (signaturePolicy != null) {
				sp = this.signaturePolicy;
			} else {
				sp = getDefaultSignaturePolicy(false);
			}

			// This exception is thrown inside the try, so the catch below rewraps it and the
			// caller sees EXTERNAL_EXCEPTION instead of CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE.
			if (!CertificateUsage.isForDigitalSignature(cert)) {
				throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			}

			// Any signatureType other than EXPLICIT, null included, yields implicit SignedData
			// that carries the content itself.
			int mode = SignedDataStream.IMPLICIT;
			if (signatureType == SignatureType.EXPLICIT) {
				mode = SignedDataStream.EXPLICIT;
			}
			SignatureBuilder signer = new SignatureBuilder();
			signer.sign(is, cert, privateKey, mode, sp, false, signProperties, os);
		} catch (Exception e) {
			log.error("Błąd podczas podpisywania", e);
			throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Adds a signer to the SignedData read from is; externalData goes straight to
	 * SignatureBuilder.addSign, and the policy, usage check and error wrapping follow sign
	 * exactly.
	 */
	public void addSign(InputStream is, InputStream externalData, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws UniETSIException {
		if (is == null) {
			throw new IllegalArgumentException("is is null");
		}
		if (cert == null) {
			throw new IllegalArgumentException("cert is null");
		}
		if (os == null) {
			throw new IllegalArgumentException("os is null");
		}

		if (!KeyUtils.isKeyPair(privateKey, cert.getPublicKey())) {
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		try {

			SignaturePolicy sp;
			if (signaturePolicy != null) {
				sp = this.signaturePolicy;
			} else {
				sp = getDefaultSignaturePolicy(false);
			}

			if (!CertificateUsage.isForDigitalSignature(cert)) {
				throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			}

			SignatureBuilder signer = new SignatureBuilder();
			signer.addSign(is, externalData, cert, privateKey, sp, false, signProperties, os);
		} catch (Exception e) {
			log.error("Błąd podczas podpisywania", e);
			throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * 
	 * @param qualified true, aby wczytać kwalifikowaną politykę podpisu
	 */
	private SignaturePolicy getDefaultSignaturePolicy(boolean qualified) throws IOException, UniETSIException {
		String policyFile;
		// Both callers in this class pass false, so only the non-qualified file is loaded here.
		if (qualified) {
			policyFile = "policy/cades_qualified.spol";
		} else {
			policyFile = "policy/cades.spol";
		}
		try {
			// The class loader resolves the path from the classpath root, which is why it has no
			// leading slash.
			InputStream is = getClass().getClassLoader().getResourceAsStream(policyFile);
			// A missing resource is a RuntimeException; inside sign or addSign it is still caught
			// and rewrapped as EXTERNAL_EXCEPTION.
			if (is == null) {
				throw new RuntimeException("Nie znaleziono pliku polityki podpisu: " + policyFile);
			}
			// Only CodingException from decoding or building the policy maps to
			// UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED; IOException propagates unchanged.
			ASN1 asn1 = new ASN1(is);
			return new SignaturePolicy(asn1.toASN1Object());
		} catch (CodingException e) {
			log.error("Błąd podczas ustawiania polityki podpisu", e);
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED);
		}
	}

	/**
	 * Returns the signed content: for implicit SignedData it comes from signedData, for explicit
	 * SignedData from data, which then must not be null.
	 */
	public byte[] verify(X509Certificate userCert, byte[] signedData, byte[] data) throws CMSException, IOException {
		InputStream is = new ByteArrayInputStream(signedData);
		SignedDataStream signedDataStream = new SignedDataStream(is);
		if (signedDataStream.getMode() == SignedDataStream.EXPLICIT) {
			signedDataStream.setInputStream(new ByteArrayInputStream(data));
		}
		InputStream dataStream = signedDataStream.getInputStream();

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The content must be read to its end before verify(i), because IAIK's SignedDataStream
		// computes the digests while the data passes through the stream.
		Util.copyStream(dataStream, os, null);

		log.debug("SignedData contains the following signer information:");
		SignerInfo[] signerInfos = signedDataStream.getSignerInfos();

		// Signers are checked by index, and the first bad signature ends the call with a
		// CMSException, so later signers are never examined.
		for (int i = 0; i < signerInfos.length; i++) {
			try {
				X509Certificate signerCert = signedDataStream.verify(i);
				log.debug("Signature OK from signer: " + signerCert.getSubjectDN());

				// Signing time and content type are only logged, never checked.
				SigningTime signingTime = (SigningTime) signerInfos[i].getSignedAttributeValue(ObjectID.signingTime);
				if (signingTime != null) {
					log.debug("This message has been signed at " + signingTime.get());
				}

				CMSContentType contentType = (CMSContentType) signerInfos[i].getSignedAttributeValue(ObjectID.contentType);
				if (contentType != null) {
					log.debug("The content has CMS content type " + contentType.get().getName());
				}

				try {
					// in order to find the SigningCertificate attribute we delegate to the parsed
					// SignerInfo
					SigningCertificate signingCertificate = signerInfos[i].getSigningCertificateAttribute();
					if (signingCertificate != null) {
						checkSigningCertificate(signingCertificate, signerCert, signedDataStream, i);
					}
				} catch (CMSException ex) {
					// The rewrapped exception keeps only the message, not the original cause.
					throw new CMSException("Error parsing SigningCertificate attribute: " + ex.getMessage());
				}
			} catch (SignatureException ex) {
				// The signer certificate is looked up by SignerIdentifier only to name it in the
				// log.
				log.debug("Signature ERROR from signer: " + signedDataStream.getCertificate(signerInfos[i].getSignerIdentifier()).getSubjectDN());
				throw new CMSException(ex.toString());
			}
		}
		log.debug("Now check the signature assuming that no certs have been included:");
		try {
			// A second pass verifies with the caller's userCert instead of certificates embedded
			// in the SignedData; a failure here also ends in CMSException.
			signedDataStream.verify(userCert);
			log.debug("Signature OK from signer: " + userCert.getSubjectDN());
		} catch (SignatureException ex) {
			log.debug("Signature ERROR from signer: " + userCert.getSubjectDN());
			throw new CMSException(ex.toString());
		}

		log.debug("Included attribute certificates:");
		// Attribute certificates are only logged.
		AttributeCertificate[] attributeCerts = signedDataStream.getAttributeCertificates();
		if (attributeCerts == null || attributeCerts.length == 0) {
			log.debug("No attribute certificates");
		} else {
			for (int i = 0; i < attributeCerts.length; i++) {
				log.debug(attributeCerts[i].getHolder().toString());
			}
		}
		// Reached only when every signer and the userCert check passed.
		return os.toByteArray();
	}

	/**
	 * Throws only when the SignerInfo's signing certificate attribute does not identify the
	 * certificate that verified the signature; everything after that check only logs authorized
	 * and policy certificates.
	 */
	private void checkSigningCertificate(SigningCertificate signingCertificate, X509Certificate signerCert, SignedDataStream signedData, int signerInfoIndex)
			throws CMSException {
		// We first check if the certificate used for signing is also used in the SigningCertificate
		// attribute:
		if (!signedData.getSignerInfos()[signerInfoIndex].isSignerCertificate(signerCert)) {
			throw new CMSException("Cert ERROR!!! The certificate used for signing is not the one identified by the SignerCertificate attribute!");
		}
		log.debug("SigningCertificate attribute: Signer cert ok!");

		// if there are some authorized certs present in the SigningCertificate attribute, then we
		// print them out
		if (signingCertificate != null) {
			Certificate[] authCerts = signingCertificate.getAuthorizedCertificates(signedData.getCertificates());
			if (authCerts != null) {
				log.debug("SignedData contains the following authorization certs for SignerInfo No " + (signerInfoIndex + 1) + ":");
				for (int j = 0; j < authCerts.length; j++) {
					// Any certificate whose type is not X.509 is treated as an attribute
					// certificate for the cast.
					if (authCerts[j].getType().equalsIgnoreCase("X.509")) {
						log.debug("X.509 public key cert: " + ((X509Certificate) authCerts[j]).getSubjectDN());
					} else {
						log.debug("X.509 attribute cert: " + ((AttributeCertificate) authCerts[j]).getHolder());
					}
				}
			}

			// if there are some policy certs present in the SigningCertificate attribute, then we
			// print them out
			if (signingCertificate.countPolicies() > 0) {
				Certificate[] policyCerts = signingCertificate.getPolicyInformationCerts(signedData.getCertificates());
				if (policyCerts != null) {
					log.debug("SignedData contains the following certs corresponding to policy informations of SignerInfo No " + (signerInfoIndex + 1) + ":");
					for (int j = 0; j < policyCerts.length; j++) {
						if (policyCerts[j].getType().equalsIgnoreCase("X.509")) {
							log.debug("X.509 public key cert: " + ((X509Certificate) policyCerts[j]).getSubjectDN());
						} else {
							log.debug("X.509 attribute cert: " + ((AttributeCertificate) policyCerts[j]).getHolder());
						}
					}
				}
			}
		}
	}

	/**
	 * Trims the configured digest name and falls back to SHA-1 when it is missing or blank, so "
	 * SHA-256 " is looked up as "SHA-256" and "   " gives SHA-1.
	 */
	public AlgorithmID getHashAlg() throws IllegalArgumentException {
		// Goes through getSignProperties, so a null properties field is first replaced by
		// PDFSignProperties; a value that is not a String fails the cast.
		String value = (String) getSignProperties().get("pl.pelritec.procertum.pdf.defaultDigestAlg");
		value = StringUtils.trimToNull(value);
		if (value == null) {
			log.debug("Using default hash algorithm: " + DEFAULT_HASH_ALGORITHM_NAME);
			value = DEFAULT_HASH_ALGORITHM_NAME;
		}

		AlgorithmID algorithmId = AlgorithmID.getAlgorithmID(value);
		// An unknown name is reported as IllegalArgumentException rather than returned as null.
		if (algorithmId == null) {
			throw new IllegalArgumentException("Invalid PDF signature algorithm name: " + value);
		} else {
			return algorithmId;
		}

	}

	public void setSignProperties(SignProperties props) {
		this.signProperties = props;
	}

	public SignProperties getSignProperties() {
		if (this.signProperties == null) {
			this.signProperties = new PDFSignProperties();
		}
		return this.signProperties;
	}

	/**
	 * Null clears the policy so signing falls back to the default; if decoding fails, the field
	 * keeps its previous policy and the call throws.
	 */
	public void setSignaturePolicy(byte[] signaturePolicy) throws UniETSIException {
		if (signaturePolicy == null) {
			this.signaturePolicy = null;
		} else {
			try {
				ASN1 asn1 = new ASN1(signaturePolicy);
				this.signaturePolicy = new SignaturePolicy(asn1.toASN1Object());
				// The guard skips walking the policy structure for the message when debug logging
				// is off.
				if (log.isDebugEnabled()) {
					log.debug("Ustawiono politykę podpisu: " + PolicyInfoUtil.getPolicyURL(this.signaturePolicy) + " ("
							+ this.signaturePolicy.getSignPolicyInfo().getSignPolicyIdentifier().getID() + ")");
				}
			} catch (CodingException e) {
				log.error("Błąd podczas ustawiania polityki podpisu", e);
				throw new UniETSIException(PKIErrorCode.UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED);
			}
		}
	}

	/**
	 * Buffers the whole stream and delegates to the byte-array overload; IOUtils.copy leaves the
	 * stream open.
	 */
	public void setSignaturePolicy(InputStream signaturePolicy) throws UniETSIException, IOException {
		if (signaturePolicy == null) {
			this.signaturePolicy = null;
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			IOUtils.copy(signaturePolicy, baos);
			setSignaturePolicy(baos.toByteArray());
		}
	}

	/**
	 * Reads only the mode; the content of an implicit signature is not consumed.
	 */
	public SignatureType getSignatureType(InputStream signature) throws UniETSIException, IOException {
		if (signature == null) {
			throw new IllegalArgumentException("signature is null");
		}
		try {
			SignedDataStream signedData = new SignedDataStream(new ASN1InputStream(signature));
			return signedData.getMode() == SignedDataStream.IMPLICIT ? SignatureType.IMPLICIT : SignatureType.EXPLICIT;
		} catch (CMSParsingException e) {
			log.error("Błąd podczas wczytywania podpisu", e);
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}
	}

	public void getContent(InputStream signature, OutputStream os) throws UniETSIException, IOException {
		if (signature == null) {
			throw new IllegalArgumentException("signature is null");
		}
		if (os == null) {
			throw new IllegalArgumentException("os is null");
		}
		try {
			SignedDataStream signedData = new SignedDataStream(new ASN1InputStream(signature));
			// Only implicit SignedData carries content; explicit input raises
			// IllegalArgumentException, which this catch does not handle.
			if (signedData.getMode() != SignedDataStream.IMPLICIT) {
				throw new IllegalArgumentException("wymagany podpis wewnętrzny");
			} else {
				// The content is copied out without verifying any signature.
				IOUtils.copy(signedData.getInputStream(), os);
			}
		} catch (CMSParsingException e) {
			log.error("Błąd podczas wczytywania podpisu", e);
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}
	}

	public List<ETSISignatureInfo> getSignatures(InputStream signature) throws IOException, PKIException {
		if (signature == null) {
			throw new IllegalArgumentException("signature is null");
		}

		// The empty list is always replaced by the facade result or dropped when an exception is
		// thrown.
		List<ETSISignatureInfo> signatures = new ArrayList<ETSISignatureInfo>();

		try {
			VerificationFacade verifier = new VerificationFacade();
			signatures = verifier.getSignatures(signature);
		} catch (CodingException e) {
			log.error("Błąd podczas tworzenia drzewa sygnatur", e);
			throw new IOException(e.getMessage());
		} catch (CMSException e) {
			log.error("Błąd podczas tworzenia drzewa sygnatur", e);
			throw new PKIException(e);
		}
		return signatures;
	}

}
