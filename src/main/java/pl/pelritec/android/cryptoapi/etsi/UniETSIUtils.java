/*
 * Static helpers for CMS/CAdES signatures built on the IAIK CMS classes. They parse a signature
 * stream into a SignedDataStream and look up a signer certificate, first among the certificates
 * inside the structure and then in the store returned by UniCertificateStoreManagerFactory. They
 * address signers and nested counter signatures by one depth-first index, read ETSI unsigned
 * attributes and compare digests. The index search keeps its running counter in a static field, so
 * it is synchronized on the class and its private recursive helper relies on that lock.
 */
package pl.pelritec.android.cryptoapi.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.ContentInfoStream;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.SubjectKeyID;
import iaik.cms.attributes.CounterSignature;
import iaik.utils.ASN1InputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.ocsp.BasicOCSPResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.ObjectID;
import pl.pelritec.android.cryptoapi.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.android.cryptoapi.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.android.cryptoapi.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.exception.PKIException;
import pl.pelritec.android.cryptoapi.util.HexUtil;

import pelritec.x509.attr.CompleteCertificateRefs;
import pelritec.x509.attr.CompleteRevocationRefs;
import pelritec.x509.attr.RevocationValues;

public class UniETSIUtils {

	private static final Logger log = LoggerFactory.getLogger(UniETSIUtils.class.getSimpleName());
	
	
	/**
	 * Metoda zwraca obiekt typu X509Certificate z podpisu. Najpierw przeszukiwana jest struktura podpisu.
	 * Jeśli nie znaleziono certyfikatu w strukturze podpisu (SignedData) metoda wyszukuje certyfikat w magazynie certyfikatów.
	 * @param signedData
	 * @param certificateIdentifier
	 * @return
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws UniCertificateStoreManagerException
	 * @throws IOException
	 * @throws PKIException 
	 */
	public static X509Certificate getCertificate(SignedDataStream signedData, 
			CertificateIdentifier certificateIdentifier) throws CertificateException, KeyStoreException, UniCertificateStoreManagerException, IOException, PKIException {
		// found is tracked separately from foundCert so the store lookup runs only when neither
		// matching rule succeeded.
		boolean found = false;
		X509Certificate foundCert = null;
		
		// szukaj certyfikatu w strukturze podpisu
		for (X509Certificate cert : signedData.getX509Certificates()) {
			// The library's own matching is tried first; the truncated key identifier comparison
			// below is a second rule applied to the same certificate before moving on.
			if (certificateIdentifier.identifiesCert(cert)) {
				found = true;
				foundCert = cert;
				break;
			}
			if (certificateIdentifier instanceof SubjectKeyID) {
				// identyfikator z podpisu porownywany jest bez pierwszych 4 bajtow
				SubjectKeyID skiFromSignature = (SubjectKeyID) certificateIdentifier;
				try {
					SubjectKeyIdentifier skiFromCertificate = 
							(SubjectKeyIdentifier) cert.getExtension(SubjectKeyIdentifier.oid);
						
					if (skiFromCertificate!=null) {
						byte[] skiFromSignatureBytes = skiFromSignature.getKeyIdentifier();
						
						// The first 4 bytes of the identifier from the signature are dropped
						// before comparing with the certificate's SubjectKeyIdentifier value, e.g.
						// a 24-byte identifier leaves 20 bytes that must equal the extension bytes
						// exactly.
						byte[] skiFromSignatureBytesTruncated = ArrayUtils.subarray(skiFromSignatureBytes, 4, skiFromSignatureBytes.length);
						
						if (Arrays.equals(skiFromSignatureBytesTruncated, 
								skiFromCertificate.get())) 
						{
							found = true;
							foundCert = cert;
							break;
						}
					}
				} catch (X509ExtensionInitException e) {
					// A certificate whose extension cannot be read is logged and skipped, so the
					// loop continues with the remaining certificates.
					log.error("Błąd podczas pobierania SubjectKeyIdentifier z certyfikatu", e);
				}
			}
		}
		if (!found && log.isDebugEnabled()) {
			log.debug("Nie znaleziono certyfikatu w SignedData (" + certificateIdentifier.toString() + ")");
		}
		
		// jesli nie znaleziono certyfikatu wyszukaj w systemie
		if (!found) {
			// The store returns a java.security certificate, which is re-encoded into the IAIK
			// X509Certificate type this method returns.
			UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
			java.security.cert.X509Certificate jFoundCert = csm.getCertificate(certificateIdentifier);
			if (jFoundCert==null) {
				if (log.isDebugEnabled()) {
					log.debug("Nie znaleziono certyfikatu w magazynie certyfikatów (" + certificateIdentifier.toString() + ")");
				}
			}
			else {
				foundCert = new X509Certificate(jFoundCert.getEncoded());
			}
		}
		
		// Returns null when neither the SignedData certificates nor the store hold a match.
		return foundCert;
	}

	
	
	
	/**
	 * Metoda szuka podpisu o danym id. Id numerowane jest od 0.
	 * @param signedData
	 * @param id
	 * @return
	 */
	public static Object searchForSignById(SignedDataStream signedData, int id){
		// Element 0 of the pair is the signature itself (a SignerInfo or a CounterSignature); null
		// comes back when the index exceeds the number of signatures.
		Object[] signnerAndParent = searchForSignnerAndParentById(signedData, id);		
		return signnerAndParent == null ? null : signnerAndParent[0];
	}
	
	public static Object searchForSignParentById(SignedDataStream signedData, int id){
		// Returns null both for an unknown index and for a top-level signer, whose parent slot is
		// null.
		Object[] signnerAndParent = searchForSignnerAndParentById(signedData, id);		
		return signnerAndParent == null ? null : signnerAndParent[1];
	}
	
	
	
	/**
	 * Running depth-first counter shared by the synchronized search and its recursive helper; it
	 * is reset to -1 at the start of every search so the first SignerInfo gets index 0.
	 */
	private static int signatureIndex = -1;
	/**
	 * Sends back 2 elements array, where:
	 * od[0] - signature of given ID (or null)
	 * od[1] - signer's parent or null. Parent is SignerInfo for level1 signnatures.
	 * @param signedData
	 * @param id
	 * @return
	 */
	 public synchronized static Object[] searchForSignnerAndParentById(SignedDataStream signedData, int id){
		
		
		 // Numbering is pre-order: each SignerInfo, then its counter signatures and their
		 // descendants, before the next SignerInfo. Example: signer A with counter signature C,
		 // which has child D, then signer B gives A=0, C=1, D=2, B=3.
		 signatureIndex = -1;
		Object[] sigerAndParent = new Object[2];
		
		SignerInfo[] signer_infos = signedData.getSignerInfos();
		for (int i = 0; i < signer_infos.length; i++) {

			SignerInfo signerInfo = signer_infos[i];
			signatureIndex++;
			
			// podpis glowny
			if (id == signatureIndex){
				sigerAndParent[1] = null;
				sigerAndParent[0] = signerInfo;
				return sigerAndParent;
			}

			// kontrasygnaty danego podpisu
			Attribute[] counterSignatures = signerInfo.getUnsignedAttributes(ObjectID.countersignature);

			// Only countersignature-typed unsigned attributes are requested here, so a SignerInfo
			// without any is skipped without consuming extra indexes.
			if (counterSignatures == null)
				continue;

			for (int j = 0; j < counterSignatures.length; j++) {

				CounterSignature counterSignature;
				try {
					counterSignature = (CounterSignature) counterSignatures[j].getAttributeValue();
				} catch (CodingException e) {
					log.error("Błąd wyszukiwania podpisu o id = " + id, e);
					// A counter signature that cannot be decoded aborts the whole search with an
					// unchecked exception instead of skipping it, which keeps the numbering
					// consistent.
					throw new RuntimeException(e);
				}
				
				signatureIndex++;
				if (id == signatureIndex){
					sigerAndParent[1] = signerInfo;
					sigerAndParent[0] = counterSignature;
					return sigerAndParent;
				}
				// kontrasygnaty kontrasygnat
				Object[] o = searchForSignById(id, sigerAndParent, counterSignature);
				// A hit anywhere in the subtree is returned at once; otherwise the counter has
				// advanced past the whole subtree and the next counter signature continues from
				// there.
				if (o != null){
					sigerAndParent = o;
					return sigerAndParent;
				}
			}
		}
		return null;
		
	}
	
	 
	 private static Object[] searchForSignById(int id, Object[] sigerAndParent, CounterSignature counterSignature){
				// Unlike the top level, all unsigned attributes are read here, so other attribute
				// types are filtered out below without advancing the index.
				Attribute[] childCounterSignatures = counterSignature.getUnsignedAttributes();
				if (childCounterSignatures == null)
					return null;

				for (int j = 0; j < childCounterSignatures.length; j++) {

					if(!childCounterSignatures[j].getType().equals(ObjectID.countersignature))
						continue;
					CounterSignature childCounterSignature;
					try {
						childCounterSignature = (CounterSignature) childCounterSignatures[j].getAttributeValue();
					} catch (CodingException e) {
						log.error("Błąd wyszukiwania podpisu o id = " + id, e);
						throw new RuntimeException(e);
					}
					
					signatureIndex++;
					if (signatureIndex == id){
						// For a nested counter signature the parent recorded is the counter
						// signature it is attached to, not the top-level SignerInfo.
						sigerAndParent[1] = counterSignature;
						sigerAndParent[0] = childCounterSignature;
						return sigerAndParent;
					}
					// Recursion goes depth-first into the child before its later siblings,
					// matching the pre-order numbering used by the caller.
					Object[] o = searchForSignById(id, sigerAndParent, childCounterSignature);
					if (o != null){
						sigerAndParent = o;
						return sigerAndParent;
					}
				}
				return null;
	 }
	
	
	/**
	 * Jesli parametr signatureStream jest podpisem explicit mozna podac parametr explicitDataStream
	 * Jesli explicitDataStream to null uzywana jest pusta struktura
	 * @param signatureStream
	 * @param explicitDataStream
	 * @return
	 * @throws UniETSIException
	 * @throws IOException
	 */
	public static SignedDataStream inputStream2SignedDataStream(InputStream signatureStream, InputStream explicitDataStream) 
			throws UniETSIException, IOException 
			{
		if (signatureStream==null) {
			throw new IllegalArgumentException("'signatureStream' mustn't be null");
		}
		SignedDataStream signedDataStream = null;
		try {
			signedDataStream = new SignedDataStream(new ASN1InputStream(signatureStream));
			// In EXPLICIT (detached) mode the content is not inside the structure, so the supplied
			// stream, or an empty one when null, is attached. The content is then read to the end
			// into a discarding stream so that the digests become available for later
			// verification.
			if (SignedDataStream.EXPLICIT == signedDataStream.getMode()) {
				if (explicitDataStream==null) {
					explicitDataStream = new ByteArrayInputStream(new byte[0]);
				}
				signedDataStream.setInputStream(explicitDataStream);
			}
			// wczytanie zawartosci, aby mozna bylo ja sprawdzic
			IOUtils.copy(signedDataStream.getInputStream(), new NullOutputStream());
		} 
		catch (CMSParsingException e) {
			// A parsing failure is reported as an unsigned input (UNI_ETSI_SIGNATURE_NOT_SIGNED);
			// I/O errors propagate unchanged.
			log.warn("Bład podczas wczytywania podpisu CAdES", e);
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}
			
			return signedDataStream;
			}

/**
 * Stworzenie obiektu CompleteCertificateRefs z SignerInfo.
 * @param signer - SignerInfo lub CounterSignature
 * @return null gdy nie ma atrybutu CompleteCertificateRefs - obiekt CompleteCertificateRefs w przeciwynym razie
 */
public static CompleteCertificateRefs getCompleteCertificateRefs(Object signer) throws CodingException {
	Attribute attr = null;
	// An argument that is neither a SignerInfo nor a CounterSignature leaves attr null, so the
	// result is null just as when the attribute is absent.
	if (signer instanceof SignerInfo) {
		attr = ((SignerInfo)signer).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs);
	}else if (signer instanceof CounterSignature) {
		attr = ((CounterSignature)signer).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs);
	}
	return attr == null ? null : new CompleteCertificateRefs(attr.getAttributeValue().toASN1Object());
	
}

/**
 * Stworzenie obiektu CompleteRevocationRefs z SignerInfo.
 * @param signer - SignerInfo lub CounterSignature
 * @return null gdy nie ma atrybutu CompleteRevocationRefs - obiekt CompleteRevocationRefs w przeciwynym razie
 */
public static CompleteRevocationRefs getCompleteRevocationRefs(Object signer) throws CodingException{
	Attribute attr = null;
	// The same null rule applies as for certificate refs: unknown signer types and a missing
	// attribute both give null.
	if (signer instanceof SignerInfo) {
		attr = ((SignerInfo)signer).getUnsignedAttribute(ObjectID.id_aa_ets_revocationRefs);
	}else if (signer instanceof CounterSignature){
		attr = ((CounterSignature)signer).getUnsignedAttribute(ObjectID.id_aa_ets_revocationRefs);
	}
	return attr == null? null : new CompleteRevocationRefs(attr.getAttributeValue().toASN1Object());
}

/**
 * Stworzenie List<X509CRL> z SignerInfo.
 * @param signer - SignerInfo lub CounterSignature
 * @return List<X509CRL> z atrybutu RevocationValues
 */
public static List<X509CRL> getCRLVals(Object signer) throws CodingException {
	Attribute revocationValuesAttr = null;
	if (signer instanceof SignerInfo) {
		revocationValuesAttr = ((SignerInfo)signer).getUnsignedAttribute(ObjectID.id_aa_ets_revocationValues);
	}else if (signer instanceof CounterSignature){
		revocationValuesAttr = ((CounterSignature)signer).getUnsignedAttribute(ObjectID.id_aa_ets_revocationValues);
	}else{
		// Unlike the refs getters, an unsupported signer type is rejected here rather than
		// returning null.
		throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
	}
	
	RevocationValues revocationValues = new RevocationValues();
	// The CRL list and the OCSP list come from the same RevocationValues attribute; each getter
	// decodes it anew.
	revocationValues.decode(revocationValuesAttr.getAttributeValue().toASN1Object());
	List<X509CRL> crlVals = revocationValues.getCRLs();
	return crlVals;
}

/**
 * Reads the OCSP responses from the RevocationValues unsigned attribute of a SignerInfo or
 * CounterSignature, decoding it the same way as getCRLVals.
 */
public static List<BasicOCSPResponse> getOCSPVals(Object signer) throws CodingException {
	Attribute revocationValuesAttr = null;
	if (signer instanceof SignerInfo) {
		revocationValuesAttr = ((SignerInfo)signer).getUnsignedAttribute(ObjectID.id_aa_ets_revocationValues);
	}else if (signer instanceof CounterSignature){
		revocationValuesAttr = ((CounterSignature)signer).getUnsignedAttribute(ObjectID.id_aa_ets_revocationValues);
	}else{
		throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
	}
	RevocationValues revocationValues = new RevocationValues();
	revocationValues.decode(revocationValuesAttr.getAttributeValue().toASN1Object());
	List<BasicOCSPResponse> ocspVals = revocationValues.getOCSPs();
	return ocspVals;
}

/**
 * Metoda porownuje algorytm i wartosc skrotu kazdego SignerInfo z pierwszym SignerInfo.
 * Jezeli ktorys rozni sie wyrzucany jest wyjatek.
 * @param signedData
 * @throws CMSException
 *            - jesli nie mozna pobrac skrotu
 * @throws UniETSIException
 *            - jesli skroty nie zgadzaja sie
 */
public static void checkSignerInfoDigests(SignedDataStream signedData) throws CMSException, UniETSIException {
	SignerInfo[] signerInfos = signedData.getSignerInfos();
	// Every later SignerInfo is compared with the first one, not with its predecessor, so a single
	// differing signer fails the check.
	byte[] lastHash = signerInfos[0].getSignedDigest();
	AlgorithmID lastHashAlg = signerInfos[0].getDigestAlgorithm();
	
	log.debug("Hash[0]: "+HexUtil.bytesToHex(lastHash));
	for (int i = 1; i < signerInfos.length; i++) {
		SignerInfo si = signerInfos[i];
		byte[] currentHash = si.getSignedDigest();
		log.debug("Hash["+i+"]: "+HexUtil.bytesToHex(currentHash));
		AlgorithmID currentHashAlg = si.getDigestAlgorithm();
		
		// The algorithm is compared before the digest bytes; both mismatches use the same
		// INVALID_HASH_VALUE code.
		if (!currentHashAlg.equals(lastHashAlg)) {
			log.error("Algorytmy skrótów są różne");
			throw new UniETSIException(PKIErrorCode.INVALID_HASH_VALUE);
		} 
		
		if (!Arrays.equals(lastHash, currentHash)) 
		{
			log.error("Skróty w podpisach są różne");
			throw new UniETSIException(PKIErrorCode.INVALID_HASH_VALUE);
		}	
	}	
}

/**
 * Metoda sprawdza czy dokument na podstawie, którego wygenerowano podpis to ten sam dokument.
 * @param signature
 *            podpis (strumień zawierajacy strukture PKCS#7)
 * @param document <p>
 *            dokument
 * @throws PKIException
 *             - ten sam skrót powinien być w podpisie jak i dokumencie
 * @throws IOException
 *             - wyrzucany gdy czytanie strumieni się nie powiedzie
 * @throws NoSuchAlgorithmException 
 */
public static void checkContentDigest(InputStream signature, InputStream document) throws PKIException, IOException, NoSuchAlgorithmException {
		SignedDataStream signedData;
		try {
			signedData = new SignedDataStream(
					new ASN1InputStream(signature));
		} catch (CMSParsingException e) {
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}
		
		// Only the first digest algorithm listed in the SignedData is used for hashing the
		// document.
		AlgorithmID digestAlgID = signedData.getDigestAlgorithms()[0];
		
		byte[] h1;
		
		// In EXPLICIT mode the document is fed through the SignedDataStream so the library digests
		// it while it is read. In the other mode the document is hashed independently and the
		// embedded content is left for the library to process during writeTo.
		if (SignedDataStream.EXPLICIT == signedData.getMode()) {
			if (document == null) {
				throw new IllegalArgumentException("document can't be null in explicit signature");
			}
			signedData.setInputStream(document);
			DigestOutputStream dos = new DigestOutputStream(new NullOutputStream(), 
					MessageDigest.getInstance(digestAlgID.getName()));
			
			IOUtils.copy(signedData.getInputStream(), dos);
			// h1 is the digest of the data exactly as read, computed with the algorithm's name
			// resolved through MessageDigest.getInstance.
			h1 = dos.getMessageDigest().digest();
		}
		else {
			DigestOutputStream dos = new DigestOutputStream(new NullOutputStream(), 
					MessageDigest.getInstance(digestAlgID.getName()));
			
			IOUtils.copy(document, dos);
			h1 = dos.getMessageDigest().digest();
		}

		
		signedData.setBlockSize(2048);
		ContentInfoStream contentInfo = new ContentInfoStream(signedData);
		try {
			// Writing the whole structure to a discarding stream makes the library process the
			// content, which is what makes getSignedDigest(0) available.
			contentInfo.writeTo(new NullOutputStream());
			// h2 is the digest signed by the first signer; only that signer is compared with the
			// document.
			byte[] h2 = signedData.getSignedDigest(0);
			if (!Arrays.equals(h1, h2)) {
				log.error("Skrót ("+digestAlgID.getName()+") obliczony z danych i skrót w strukturze są różne");
				log.error("Skrót obliczony z danych: " + HexUtil.bytesToHex(h1));
				log.error("Skrót w strukturze:       " + HexUtil.bytesToHex(h2));
				throw new UniETSIException(PKIErrorCode.SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA);
			}
		}
		catch (Exception e) {
			log.error("Błąd podczas sprawdzania skrótu z dokumentu i znajdującego się w podpisie", e);
			// A PKIException raised inside the block is rethrown unchanged. Any other exception is
			// wrapped with UNEXPECTED_EXCEPTION, its simple class name and its message.
			if (e instanceof PKIException) {
				throw (PKIException)e;
			}
			throw new PKIException(e, PKIErrorCode.UNEXPECTED_EXCEPTION, e.getClass().getSimpleName(), e.getMessage());
		}
	}


/**
 * Wyciaga nazwe pliku z atrybutu signedFilename
 * @param signedFilenameAttr
 * @return
 * @throws CodingException
 * @throws UnsupportedEncodingException
 */
public static String getSignedFileName(Attribute signedFilenameAttr) throws CodingException, UnsupportedEncodingException {
	// Passing an attribute of any other type is a caller error, reported as
	// IllegalArgumentException rather than CodingException.
	if (!signedFilenameAttr.getType().equals(ObjectID.signedFilename)) {
		throw new IllegalArgumentException("Illegal attribute type. Expected type: "+ 
				ObjectID.signedFilename.getNameAndID());		
	}
	ASN1Object asn1Object = signedFilenameAttr.getAttributeValue().toASN1Object();
	if (!(asn1Object instanceof OCTET_STRING)) {
		throw new CodingException("Cannot decode signedFilename attribute. Expected OCTET_STRING!");
	}
	OCTET_STRING os = (OCTET_STRING)asn1Object;
	// The raw octets are decoded with the windows-1250 charset, so the name must have been written
	// in that encoding to read back correctly.
	String filename = new String((byte[])os.getValue(),"windows-1250");
	return filename;
}

}
