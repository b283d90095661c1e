/*
 * Builds the CMS signed and unsigned attributes for an ETSI signature, driven by a signature
 * policy and caller-supplied properties, and attaches them to either a SignerInfo or a
 * CounterSignature passed as a plain Object. addSignedAttributes first calls
 * addMandatorySignedAttributes, which adds contentType, signingCertificate (v1 or v2 via
 * createSigningCertificate) and policyId. It then appends a second batch with signingTime, content
 * hints, a signer declaration and a commitment type. The remaining methods add certificate
 * references and values as unsigned attributes and read or remove unsigned attributes by type. The
 * class keeps no state beyond its logger.
 */
package pl.pelritec.android.cryptoapi.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.smime.ess.ContentHints;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.BaseProperties;
import pl.pelritec.android.cryptoapi.SignProperties;
import pl.pelritec.android.cryptoapi.certificatestoremanager.CertificationPath;
import pl.pelritec.android.cryptoapi.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.android.cryptoapi.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.android.cryptoapi.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.exception.PKIException;
import pl.pelritec.android.cryptoapi.util.cert.CertificateExtensionsSupport;
import pl.pelritec.android.cryptoapi.util.internet.MIMEUtils;
import pl.pelritec.android.cryptoapi.util.policy.ETSIPolicyInfo;
import pl.pelritec.android.cryptoapi.util.policy.PolicyInfo;
import pl.pelritec.android.cryptoapi.util.policy.PolicyInfoUtil;
import pl.pelritec.pki.electronicsignaturepolicies.SignPolicyInfo;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.SignatureValidationPolicy;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CertRefReq;

import pelritec.x509.attr.CertificateValues;
import pelritec.x509.attr.CommitmentTypeIndication;
import pelritec.x509.attr.CompleteCertificateRefs;
import pelritec.x509.attr.SignaturePolicyId;

class SignerInfoBuilder {
	/**
	 * Logger named after the simple class name rather than the fully qualified one.
	 */
	private static final Logger gLog = LoggerFactory
			.getLogger(SignerInfoBuilder.class.getSimpleName());

	/**
	 * signatureToSign must be a SignerInfo or a CounterSignature, otherwise
	 * IllegalArgumentException is thrown before anything is added.
	 */
	static void addSignedAttributes(Object signatureToSign,
			SignaturePolicy signaturePolicy, X509Certificate cert, SignProperties signProperties) throws CMSException,
			NoSuchAlgorithmException, CertificateException, KeyStoreException, UniCertificateStoreManagerException,
			IOException, PKIException, InvalidKeyException, NoSuchProviderException, CodingException {
		gLog.debug("Dodawanie atrybut\u00f3w podpisanych");
		if (!(signatureToSign instanceof SignerInfo)
				&& !(signatureToSign instanceof CounterSignature)) {
			throw new IllegalArgumentException(
					"signatureToSign must be instance of SignerInfo or CounterSignature");
		}
		// Runs outside the try block, so a CodingException from the mandatory attributes reaches
		// the caller unwrapped, while the same exception from the later steps is turned into a
		// CMSException.
		addMandatorySignedAttributes(signatureToSign, signaturePolicy, cert, signProperties);
		try {
			// Records whether the policy's mandated list already produced a ContentHints
			// attribute, so the optional one after the loop is not added a second time.
			boolean contentHintAdded = false;
			SignPolicyInfo signPolicyInfo = signaturePolicy.getSignPolicyInfo();
			SignatureValidationPolicy signatureValidationPolicy = signPolicyInfo.getSignatureValidationPolicy();
			// Any object ID in this policy list that none of the branches below recognises aborts
			// the whole method with a UniETSIException naming that ID.
			Vector<ObjectID> mandatedSignedAttrs = signatureValidationPolicy.getCommonRules().getSignerAndVerifierRules()
					.getSignerRules().getMandatedSignedAttr().getObjectsIDs();
			List<Attribute> attributesList = new ArrayList<Attribute>();
			for (Iterator<ObjectID> iter = mandatedSignedAttrs.iterator(); iter.hasNext();) {
				ObjectID oid = iter.next();
				// messageDigest yields nothing here; contentType, signingCertificate (v1 or v2)
				// and policyId are also skipped because addMandatorySignedAttributes has already
				// handled them.
				if (oid.equals(ObjectID.messageDigest)) {
	
				} else if (oid.equals(ObjectID.contentType)) {
	
				} else if (oid.equals(ObjectID.signingTime)) {
					// The SigningTime is created with the no-argument constructor when the policy
					// mandates it.
					SigningTime attr = new SigningTime();
					Attribute a = new Attribute(attr);
					attributesList.add(a);
				} else if (oid.equals(ObjectID.signingCertificate) || oid.equals(SigningCertificateV2.oid)) {
	
				} else if (oid.equals(pl.pelritec.android.cryptoapi.ObjectID.policyId)) {
	
				} else if (oid.equals(ObjectID.contentHint)) {
					String filename = signProperties
							.getProperty("content.filename");
					String description = signProperties
							.getProperty("content.description");
					String contentType = signProperties
							.getProperty("content.type");
					
					// Because the policy mandates contentHint, a blank or missing content.filename
					// is an error here, whereas after the loop it just means no hint is added.
					if (StringUtils.isBlank(filename)) {
						throw new IllegalArgumentException("Nie ustawiono parametru SignProperties.CONTENT_FILENAME");
					}
					
					// content.type and content.description may be null; they are passed as they
					// stand into the MIME description built from the file name.
					String contentDescription = MIMEUtils.createMimeContentDescription(
							filename, contentType, description);
	
					// The content type given to ContentHints is the signedFile object ID, which
					// separates this hint from the signer-declaration hint added further down.
					ContentHints contentHints = new ContentHints(pl.pelritec.android.cryptoapi.ObjectID.signedFile);
					contentHints.setContentDescription(contentDescription);
	
					Attribute attr = new Attribute(contentHints);
					attributesList.add(attr);
					
					contentHintAdded = true;
				} else {
					throw new UniETSIException(PKIErrorCode.UNI_ETSI_NOT_SUPPORTED_SIGNATURE_POLICY, oid.toString());
				}
			}
	
			// Without a policy mandate, a content hint is still added whenever a non-blank file
			// name is set. For example, a filename of "a.pdf" with no type or description still
			// produces one ContentHints attribute.
			if (!contentHintAdded) {
				String filename = signProperties.getProperty("content.filename");

				if (StringUtils.isNotBlank(filename)) {
					String description = signProperties.getProperty("content.description");				
					String contentType = signProperties.getProperty("content.type");
					
					String contentDescription = MIMEUtils.createMimeContentDescription(
							filename, contentType, description);
	
					ContentHints contentHints = new ContentHints(pl.pelritec.android.cryptoapi.ObjectID.signedFile);
					contentHints.setContentDescription(contentDescription);
	
					Attribute attr = new Attribute(contentHints);
					attributesList.add(attr);				
				}
			}
	
	
			// The declaration text goes into the content description of a second ContentHints
			// attribute, which uses the signersDeclaration object ID. A blank or missing property
			// adds nothing.
			String signerDeclaration = signProperties.getProperty("pl.pelritec.procertum.sign.signer.declaration", null);
			if (StringUtils.isNotBlank(signerDeclaration)) {
				ContentHints contentHints = new ContentHints(pl.pelritec.android.cryptoapi.ObjectID.signersDeclaration);
				contentHints.setContentDescription(signerDeclaration);
	
				Attribute attr = new Attribute(contentHints);
				attributesList.add(attr);
			}
	
			// Appends at most one CommitmentTypeIndication, and only when the property holds one
			// of the recognised names.
			addCommitmentTypeIndication(attributesList, signProperties);
	
			// This second batch is added after the mandatory batch already attached by
			// addMandatorySignedAttributes, so the target ends up carrying both sets.
			Attribute[] attributes = attributesList.toArray(new Attribute[attributesList.size()]);
			if (signatureToSign instanceof SignerInfo) {
				((SignerInfo) signatureToSign).addSignedAttributes(attributes);
			} else if (signatureToSign instanceof CounterSignature) {
				((CounterSignature) signatureToSign).addSignedAttributes(attributes);
			}
		} catch (CodingException e) {
			// CodingException and EncoderException from building the optional attributes are
			// logged and rethrown as CMSException carrying only the message text.
			gLog.error("B\u0142\u0105d podczas dodawania atrybut\u00f3w podpisanych do struktury SignerInfo", e);
			throw new CMSException(e.getMessage());
		} catch (EncoderException e) {
			gLog.error("B\u0142\u0105d podczas dodawania atrybut\u00f3w podpisanych do struktury SignerInfo", e);
			throw new CMSException(e.getMessage());
		}
		gLog.debug("Dodawanie atrybut\u00f3w podpisanych zako\u0144czone");
	}

	/**
	 * Maps the commitmentTypeIndication property to a commitment-type object ID, then adds the
	 * attribute built from it to attributesList.
	 */
	private static void addCommitmentTypeIndication(List<Attribute> attributesList, SignProperties signProperties) throws CodingException {
		String commitmentTypeIndication = signProperties.getProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", null);
		
		// Stays null when the property is absent or holds any other text, and in that case no
		// attribute is added.
		ObjectID cti = null;
		// The checks are independent ifs, but the names are distinct, so at most one can match.
		// For example, "PROOF_OF_ORIGIN" sets cti to proofOfOrigin and every other check fails.
		if ("PROOF_OF_APPROVAL".equals(commitmentTypeIndication)) {
			cti = CommitmentTypeIndication.proofOfApproval;
		}
		if ("PROOF_OF_CREATION".equals(commitmentTypeIndication)) {
			cti = CommitmentTypeIndication.proofOfCreation;	
		}
		
		if ("PROOF_OF_DELIVERY".equals(commitmentTypeIndication)) {
			cti = CommitmentTypeIndication.proofOfDelivery;	
		}
		
		if ("PROOF_OF_ORIGIN".equals(commitmentTypeIndication)) {
			cti = CommitmentTypeIndication.proofOfOrigin;	
		}
		
		if ("PROOF_OF_RECEIPT".equals(commitmentTypeIndication)) {
			cti = CommitmentTypeIndication.proofOfReceipt;	
		}
		
		if ("PROOF_OF_SENDER".equals(commitmentTypeIndication)) {
			cti = CommitmentTypeIndication.proofOfSender;	
		}
		
		// The value is encoded as a single ASN.1 object under CommitmentTypeIndication.objectID.
		if (cti != null) {
			CommitmentTypeIndication ctiAttr = new CommitmentTypeIndication(cti);
			attributesList.add(new Attribute(CommitmentTypeIndication.objectID, new ASN1Object[]{ctiAttr.toASN1Object()}));
		}
	}

	/**
	 * Adds contentType, a signingCertificate or signingCertificateV2, and policyId in one
	 * addSignedAttributes call, so these attributes exist before addSignedAttributes appends its
	 * second batch.
	 */
	private static void addMandatorySignedAttributes(Object signatureToSign,
			SignaturePolicy signaturePolicy, X509Certificate cert, SignProperties signProperties)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, 
			KeyStoreException, UniCertificateStoreManagerException, CodingException, IOException, PKIException {
		gLog.debug("Dodawanie obowi\u0105zkowych atrybut\u00f3w podpisanych");
		if (!(signatureToSign instanceof SignerInfo)
				&& !(signatureToSign instanceof CounterSignature)) {
			throw new IllegalArgumentException(
					"signatureToSign must be instance of SignerInfo or CounterSignature");
		}
		// Collects this method's attributes so they are attached in a single call at the end.
		List<Attribute> attributesList = new ArrayList<Attribute>();

		// contentType
		if (signatureToSign instanceof SignerInfo) {
			// Added only for SignerInfo, because a CounterSignature's signed attributes must not
			// carry a content type under CMS rules. The value is always cms_data.
			CMSContentType contentType = new CMSContentType(ObjectID.cms_data);
			Attribute attr = new Attribute(contentType);
			attributesList.add(attr);
		}

		// signingCertificate
		boolean useSigningCertificateV2 = BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.etsi.useSigningCertificateV2", "false"));
		// The policy can force version 2 even when useSigningCertificateV2 is false or unset. The
		// property alone can also switch to version 2 when the policy lists neither version.
		Vector<ObjectID> mandatedSignedAttrsFromPolicy = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules()
				.getSignerAndVerifierRules().getSignerRules().getMandatedSignedAttr().getObjectsIDs();
		if (mandatedSignedAttrsFromPolicy.contains(SigningCertificateV2.oid)) {
			useSigningCertificateV2 = true;
		}
		// Version 2 is encoded under SigningCertificateV2.oid, version 1 under
		// ObjectID.signingCertificate. The cast is valid because createSigningCertificate builds a
		// SigningCertificateV2 when its flag is true.
		if (useSigningCertificateV2) {
			SigningCertificateV2 signingCertificateV2Refs = (SigningCertificateV2) createSigningCertificate(cert,
					signaturePolicy, true);
			Attribute attr = new Attribute(SigningCertificateV2.oid,
					new ASN1Object[] { signingCertificateV2Refs.toASN1Object() });
			attributesList.add(attr);
		} else {
			SigningCertificate signingCertificateRefs = createSigningCertificate(cert, signaturePolicy, false);
			Attribute attr = new Attribute(ObjectID.signingCertificate,
					new ASN1Object[] { signingCertificateRefs.toASN1Object() });
			attributesList.add(attr);
		}

		// policyId
		boolean addPolicyId = false;
		// The policyId mandate is read through ETSIPolicyInfo, while the signingCertificate check
		// above reads the policy's signer rules directly.
		PolicyInfo policyInfo = new ETSIPolicyInfo(signaturePolicy);
		Collection<ObjectID> mandatedSignedAttrs = policyInfo.getMandatedSignedAttr();
		if (mandatedSignedAttrs.contains(pl.pelritec.android.cryptoapi.ObjectID.policyId)) {
			addPolicyId = true;
		}
		// forceAddPolicyId, with a default of "false", adds a full policyId even when the policy
		// does not mandate one.
		if (!addPolicyId) {
			boolean forceAddPolicyId = BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.etsi.forceAddPolicyId", "false"));
			if (forceAddPolicyId) { 
				addPolicyId = true;
			}
		}
		if (addPolicyId) {
			// Hash polisy podpisu jest wymagany
			SignaturePolicyId spi = new SignaturePolicyId(
					signaturePolicy.getSignPolicyInfo().getSignPolicyIdentifier(),
					signaturePolicy.getSignPolicyHashAlg(),
					new OCTET_STRING(signaturePolicy.getSignPolicyHash()));
	
			// The policy URL is attached as the only qualifier when PolicyInfoUtil finds one;
			// otherwise the SignaturePolicyId carries just the identifier, hash algorithm and
			// hash.
			String policyURL = PolicyInfoUtil.getPolicyURL(signaturePolicy);
			if (policyURL != null) {
				spi.setSigPolicyQualifiers(new IA5String[] { new IA5String(
						policyURL) });
			}
			Attribute attr = new Attribute(pl.pelritec.android.cryptoapi.ObjectID.policyId,
					new ASN1Object[] { spi.toASN1Object() });
			attributesList.add(attr);
		} else if (BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.etsi.compatibilityMode", "true"))) { // dla kompatybilności dodajemy atrybut policyId z wartością NULL.
			// Reached only when no real policyId is added and compatibilityMode, which defaults to
			// "true", is on; the attribute then holds an ASN.1 NULL. With the mode set to false,
			// no policyId attribute is added at all.
			Attribute attr = new Attribute(pl.pelritec.android.cryptoapi.ObjectID.policyId,
					new ASN1Object[] { new NULL() });
			attributesList.add(attr);
		}

		// An unsupported signer type cannot reach this point, because the guard at the top has
		// already thrown.
		Attribute[] attributes = attributesList.toArray(new Attribute[attributesList.size()]);
		if (signatureToSign instanceof SignerInfo) {
			((SignerInfo) signatureToSign).addSignedAttributes(attributes);
		} else if (signatureToSign instanceof CounterSignature) {
			((CounterSignature) signatureToSign).addSignedAttributes(attributes);
		}
		gLog.debug("Dodawanie obowi\u0105zkowych atrybut\u00f3w podpisanych zako\u0144czone");
	}

	/**
	 * Metoda tworzy strukturę SigningCertificate na podstawie podanego
	 * certyfikatu oraz informacji uzyskanych z polisy (mandatedCertificateRef).
	 */
	private static SigningCertificate createSigningCertificate(X509Certificate cert,
			SignaturePolicy signaturePolicy, boolean v2) throws NoSuchAlgorithmException, CodingException,
			InvalidKeyException, NoSuchProviderException, CertificateException, KeyStoreException,
			UniCertificateStoreManagerException, IOException, PKIException {

		// Says whether the signingCertificate attribute references only the signer's certificate
		// or the full certification path from the certificate store.
		CertRefReq mandatedCertificateRef;
		try {
			mandatedCertificateRef = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules()
					.getSignerAndVerifierRules().getSignerRules().getMandatedCertificateRef();
		} catch (NullPointerException e) {
			// A NullPointerException anywhere in the policy chain is treated as "no requirement"
			// and gives a reference to the signer's certificate alone.
			return v2 ? new SigningCertificateV2(new Certificate[] { cert }, true) : new SigningCertificate(
					new Certificate[] { cert }, true);
		}

		// 1: only the signer's certificate is referenced, otherwise the full certification path
		if (mandatedCertificateRef.getCertRefReq() == 1) {

			return v2 ? new SigningCertificateV2(new Certificate[] { cert }, true) : new SigningCertificate(
					new Certificate[] { cert }, true);

		} else {
			// Pobierz ścieżkę certyfikacji

			UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
			// The store manager builds the path from cert. The path is only read here, not checked
			// for unsupported critical extensions as addCompleteCertificateRefs does.
			CertificationPath path = csm.getCertificationPath(cert);
			Vector<java.security.cert.X509Certificate> v = path.getPath();

			// The array has one slot per path element, so a three-certificate path gives a
			// three-element array in the path's order.
			X509Certificate[] certificates = new X509Certificate[v.size()];
			int i = 0;
			for (Iterator<java.security.cert.X509Certificate> iter = v.iterator(); iter
					.hasNext(); i++) {
				java.security.cert.X509Certificate element = iter.next();

				// Each java.security certificate is re-parsed from its DER encoding into the IAIK
				// X509Certificate type that the SigningCertificate constructors take.
				certificates[i] = new X509Certificate(element.getEncoded());
			}
			return v2 ? new SigningCertificateV2(certificates, true) : new SigningCertificate(certificates, true);
		}
	}

	/**
	 * Reads the policy's mandated unsigned attributes but builds no attributes, so signatureToSign
	 * is left as it was.
	 */
	static void addUnsignedAttributes(SignedDataStream signedData,
			Object signatureToSign, SignaturePolicy signaturePolicy, boolean qualified, X509Certificate cert,
			BaseProperties properties) throws NoSuchAlgorithmException, PKIException, CodingException, CMSException {
		SignPolicyInfo signPolicyInfo = signaturePolicy.getSignPolicyInfo();
		SignatureValidationPolicy signatureValidationPolicy = signPolicyInfo.getSignatureValidationPolicy();
		// The mandated unsigned attributes are read from the policy, but none are added here
		signatureValidationPolicy.getCommonRules().getSignerAndVerifierRules()
				.getSignerRules().getMandatedUnsignedAttr().getObjectsIDs();

		List<Attribute> attributesList = new ArrayList<Attribute>();

		// The guard stops an empty array from being set, which would otherwise replace any
		// unsigned attributes the signer already has.
		if (!attributesList.isEmpty()) {
			Attribute[] attributes = attributesList.toArray(new Attribute[attributesList.size()]);
			if (signatureToSign instanceof SignerInfo) {
				((SignerInfo)signatureToSign).setUnsignedAttributes(attributes);
			} else if (signatureToSign instanceof CounterSignature) {
				((CounterSignature)signatureToSign).setUnsignedAttributes(attributes);
			}
		}
	}

	/**
	 * Metoda dodaje atrybut CompleteCertificateRefs.
	 */
	static void addCompleteCertificateRefs(SignedDataStream signedData, SignerInfo signerInfo,
			SignaturePolicy signaturePolicy) throws NoSuchAlgorithmException, CodingException, CertificateException,
			KeyStoreException, UniCertificateStoreManagerException, IOException, PKIException, InvalidKeyException,
			NoSuchProviderException {

		// The signer certificate is looked up in signedData using the SignerInfo's signer
		// identifier, so the certificate must already be included there.
		X509Certificate cert = UniETSIUtils.getCertificate(signedData, signerInfo.getSignerIdentifier());

		UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
		CertificationPath path = csm.getCertificationPath(cert);
		// Checks the whole path for unsupported critical extensions before any reference is built,
		// so a failing path adds no attribute.
		CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(path.getPath());

		// The references cover every certificate in the path, as returned by path.toArray().
		CompleteCertificateRefs ccr = new CompleteCertificateRefs(path.toArray());

		Attribute attr = new Attribute(pl.pelritec.android.cryptoapi.ObjectID.id_aa_ets_certificaterefs,
				new ASN1Object[] { ccr.toASN1Object() });
		signerInfo.addUnSignedAttribute(attr);
	}

	/**
	 * Metoda dodaje atrybut CompleteCertificateRefs.
	 */
	static void addCompleteCertificateRefs2(SignedDataStream signedData, Object signer,
			SignaturePolicy signaturePolicy, List<java.security.cert.X509Certificate> certVals)
			throws NoSuchAlgorithmException, CertificateException, CodingException, PKIException {

		// Unlike addCompleteCertificateRefs, the certificates come from the caller rather than the
		// certificate store, and signedData and signaturePolicy are not used.
		CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certVals);

		CompleteCertificateRefs ccr = new CompleteCertificateRefs(
				certVals.toArray(new java.security.cert.X509Certificate[0]));

		Attribute attr = new Attribute(pl.pelritec.android.cryptoapi.ObjectID.id_aa_ets_certificaterefs,
				new ASN1Object[] { ccr.toASN1Object() });
		// A CounterSignature takes the attribute through addUnsignedAttributes with a one-element
		// array. Any other signer type is silently ignored, after the attribute has been built.
		if (signer instanceof SignerInfo) {
			((SignerInfo) signer).addUnSignedAttribute(attr);
		} else if (signer instanceof CounterSignature) {
			((CounterSignature) signer).addUnsignedAttributes(new Attribute[] { attr });
		}
	}

	/**
	 * Metoda dodaje atrybut CertificateValues.
	 */
	static void addCertificateValues(SignedDataStream signedData, SignerInfo signerInfo, SignaturePolicy signaturePolicy)
			throws CertificateException, KeyStoreException, UniCertificateStoreManagerException, IOException,
			PKIException, NoSuchAlgorithmException, CodingException, InvalidKeyException, NoSuchProviderException {

		// Uses the same lookup and path building as addCompleteCertificateRefs, but stores the
		// full certificates instead of references to them.
		X509Certificate cert = UniETSIUtils.getCertificate(signedData, signerInfo.getSignerIdentifier());

		UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
		CertificationPath path = csm.getCertificationPath(cert);
		CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(path.getPath());

		// The path array goes straight into CertificateValues, in the same order used for
		// CompleteCertificateRefs.
		CertificateValues certificateValues = new CertificateValues(path.toArray());

		Attribute attr = new Attribute(pl.pelritec.android.cryptoapi.ObjectID.id_aa_ets_certValues,
				new ASN1Object[] { certificateValues.toASN1Object() });
		signerInfo.addUnSignedAttribute(attr);
	}

	/**
	 * Metoda dodaje atrybut CertificateValues.
	 */
	static void addCertificateValues2(SignedDataStream signedData, Object signer, SignaturePolicy signaturePolicy,
			List<java.security.cert.X509Certificate> certVals) throws NoSuchAlgorithmException, CertificateException,
			CodingException, PKIException {

		// The caller supplies the list, which is checked the same way as in
		// addCompleteCertificateRefs2. Passing the same list to both keeps the references and the
		// values in step.
		CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certVals);

		CertificateValues certificateValues = new CertificateValues(
				certVals.toArray(new java.security.cert.X509Certificate[0]));

		Attribute attr = new Attribute(pl.pelritec.android.cryptoapi.ObjectID.id_aa_ets_certValues,
				new ASN1Object[] { certificateValues.toASN1Object() });
		// SignerInfo and CounterSignature use different IAIK methods to append, and any other
		// signer type is ignored.
		if (signer instanceof SignerInfo) {
			((SignerInfo) signer).addUnSignedAttribute(attr);
		} else if (signer instanceof CounterSignature) {
			((CounterSignature) signer).addUnsignedAttributes(new Attribute[] { attr });
		}
	}

	/**
	 * Rebuilds the unsigned attributes without every attribute whose type equals oid. For example,
	 * [A(x), B(y), C(x)] with oid x becomes [B].
	 */
	public static void removeUnSignedAttribute(CounterSignature cs, ObjectID oid) {
		List<Attribute> newAttrs = new ArrayList<Attribute>();
		// When the counter-signature has no unsigned attributes, the loop is skipped and an empty
		// array is set.
		Attribute[] attrs = cs.getUnsignedAttributes();
		if (attrs != null) {
			for(int i = 0; i < attrs.length; i++) {
				if (!attrs[i].getType().equals(oid)) {
					newAttrs.add(attrs[i]);
				}
			}
		}
		// Replaces the whole attribute set with the filtered copy, so attributes of other types
		// keep their relative order.
		cs.setUnsignedAttributes(newAttrs.toArray(new Attribute[newAttrs.size()]));
	}

	/**
	 * Returns the first unsigned attribute of the given type, or null if there is none, if the
	 * signer has no unsigned attributes, or if the signer is neither a SignerInfo nor a
	 * CounterSignature.
	 */
	public static Attribute getUnsignedAttribute(Object signer, ObjectID oid) {
		Attribute attr = null;
		Attribute[] attrs = (Attribute[]) null;
		if (signer instanceof SignerInfo) {
			attrs = ((SignerInfo)signer).getUnsignedAttributes();
		} else if (signer instanceof CounterSignature) {
			attrs = ((CounterSignature) signer).getUnsignedAttributes();
		}
		if (attrs != null) {
			for(int i = 0; i < attrs.length; i++) {
				// The break keeps the first match, so later attributes of the same type are not
				// returned.
				if (attrs[i].getType().equals(oid)) {
					attr = attrs[i];
					break;
				}
			}
		}
		return attr;
	}

	/**
	 * Returns every unsigned attribute of the given type, in their stored order.
	 */
	public static Attribute[] getUnsignedAttributes(Object signer, ObjectID oid) {
		Attribute[] attributes = null;
		Attribute[] attrs = (Attribute[]) null;
		if (signer instanceof SignerInfo) {
			attrs = ((SignerInfo)signer).getUnsignedAttributes();
		} else if (signer instanceof CounterSignature) {
			attrs = ((CounterSignature)signer).getUnsignedAttributes();
		}
		// Null means the signer has no unsigned attributes or is an unsupported type, while an
		// empty array means attributes exist but none has this type.
		if (attrs != null) {
			List<Attribute> filteredAttrs = new ArrayList<Attribute>();
			for(int i = 0; i < attrs.length; i++) {
				if (attrs[i].getType().equals(oid)) {
					filteredAttrs.add(attrs[i]);
				}
			}
			attributes = filteredAttrs.toArray(new Attribute[filteredAttrs.size()]);
		}
		return attributes;
	}
}
