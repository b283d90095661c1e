/*
 * Writes and reads long-term validation data in signed PDFs, and rewrites a signature in place so
 * it carries a time stamp. extendSignature first runs validateSignatures, which writes every
 * supplied certificate, CRL and OCSP response as a PDF stream. It records each stream's reference
 * both in shared arrays of a ResultSets and per signature. integrateDSSElements then merges those
 * arrays into the catalog's DSS dictionary, and integrateSignaturesVRIElements builds one VRI
 * entry per signature, keyed by the uppercase hex SHA-1 of its /Contents bytes. getDSSFromPDF
 * reads the same structures back into a PdfDSSObject using that key, while addSignatureTimestamp
 * and the ByteRange helpers work directly on raw file bytes.
 */
package pl.pelritec.itext.ext;

import com.lowagie.text.DocumentException;
import com.lowagie.text.exceptions.TSAClientException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDeveloperExtension;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.TSAClientBouncyCastle;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.ContentInfo;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.util.encoders.Hex;

/**
 * Holds only static methods and no fields, so calls share no state beyond the iText objects and
 * streams passed in.
 */
public class SignaturePDFUtil {

	/**
	 * Get object with name specified in nameToLookFor from dictionary and
	 * insert into list If element is not present or it is not PRStream object
	 * nothing happens.
	 * 
	 * @param dssObject
	 * @param dictionary
	 * @param nameToLookFor
	 * @throws IOException
	 */
	private static void addObjectsFromDSSDictionary(PdfDSSObject dssObject,
			PdfDictionary dictionary, PdfName nameToLookFor) throws IOException {
		// Only array entries that resolve to a PRStream, a stream read from an existing file, are
		// copied; null slots and other types are passed over silently, and a missing name leaves
		// dssObject unchanged.
		PdfArray array = dictionary.getAsArray(nameToLookFor);
		if (array != null) {
			for (int i = 0; i < array.size(); i++) {
				PdfObject pdfObject = array.getDirectObject(i);
				if (pdfObject != null) {
					if (pdfObject instanceof PRStream) {
						// getStreamBytes returns the decoded stream content, so filters are undone
						// before the bytes reach dssObject under the same name used for the
						// lookup.
						byte[] bytes = PdfReader.getStreamBytes((PRStream) pdfObject);
						dssObject.addBytesAs(bytes, nameToLookFor);
					}
				}
			}
		}
	}

	/**
	 * This function adds signature timestamp to signatures in pdf. Time stamps
	 * got from the TSA are written to osTimeStampToken. If there is more than
	 * one signature in the document or no signatures it throws
	 * IllegalArgumentException
	 * 
	 * @param is
	 *            - input stream, signed pdf document
	 * @param os
	 *            - output stream, document with extended signature
	 * @param osTimeStampToken
	 *            - output stream for the raw time stamp tokens, may be null
	 * @param tsaUrl
	 *            - address of the TSA which is able to issue time stamps
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws TSAClientException
	 * @throws CodingException
	 * @throws CMSException
	 */
	public static void addSignatureTimestamp(InputStream is, OutputStream os, OutputStream osTimeStampToken,
			String tsaUrl) throws IOException, NoSuchAlgorithmException,
			TSAClientException, CodingException, CMSException {
		PdfReader reader = null;
		try {
			// The whole document is buffered because the result is produced by patching these same
			// bytes, not by re-serializing through iText, which keeps every byte outside /Contents
			// as it was.
			byte[] inputBytes = IOUtils.toByteArray(is);
			reader = new PdfReader(inputBytes);
			AcroFields acroFields = reader.getAcroFields();

			ArrayList<?> signaturesNames = acroFields.getSignatureNames();
			// Exactly one signature is accepted; zero or several names end the call with
			// IllegalArgumentException before anything is written to os.
			if (signaturesNames.size() == 0) {
				throw new IllegalArgumentException("iText: No signatures found in PDF Document");
			} else if (signaturesNames.size() > 1) {
				throw new IllegalArgumentException("iText: More than one signature found in PDF Document");
			}

			String signatureName = (String) signaturesNames.get(0);
			PdfDictionary sigDictionary = acroFields.getSignatureDictionary(signatureName);
			Set<?> sigDictKeys = sigDictionary.getKeys();
			Iterator<?> i = sigDictKeys.iterator();
			byte[] signatureBytes = null;
			byte[] signatureHex = null;
			int signatureOffset = -1;

			while (i.hasNext()) {
				PdfName key = (PdfName) i.next();
				PdfObject val = sigDictionary.getDirectObject(key);
				// The key is compared by its string form; the first string-valued /Contents ends
				// the loop, and its decoded bytes are re-encoded to hex so they can be searched
				// for in the file, where a signature value is stored as a hex string.
				if (key.toString().equals("/Contents") && val instanceof PdfString) {
					signatureBytes = ((PdfString) val).getBytes();
					signatureHex = Hex.encode(signatureBytes);
					// findPositionOfBytes returns the offset of the first hex digit, which is
					// where the new value is copied later.
					signatureOffset = findPositionOfBytes(inputBytes, signatureHex);
					break;
				}
			}

			// Reached when no string /Contents exists or its hex form does not occur byte for byte
			// in the file.
			if (signatureOffset == -1) {
				throw new IllegalStateException("iText: Cannot find signature in bytes of PDF file");
			}

			// signatureBytes is parsed as a CMS ContentInfo and its SignedData content decoded,
			// giving the signer infos whose signature values get time stamped.
			ContentInfo contentInfo = new ContentInfo(new ByteArrayInputStream(signatureBytes));
			SignedData signedData = new SignedData(contentInfo.getContentInputStream());
			SignerInfo[] signerInfos = signedData.getSignerInfos();

			for (SignerInfo signerInfo : signerInfos) {
				TSAClientBouncyCastle tsaClient = new TSAClientBouncyCastle(tsaUrl);

				// Each token covers the SHA-1 digest of that signer's signature value, not the
				// document; a new TSA client is made per signer, so n signers mean n TSA requests.
				byte[] digestSignature = MessageDigest.getInstance("SHA-1").digest(signerInfo.getSignatureValue());
				byte[] timeStampToken = tsaClient.getTimeStampToken(null, digestSignature);

				// With several signers every token is appended to osTimeStampToken in turn, with
				// no separator between them.
				if (osTimeStampToken != null) {
					IOUtils.write(timeStampToken, osTimeStampToken);
				}

				// The DER token is wrapped as a signature time stamp attribute and added to the
				// unsigned attributes, leaving the signed attributes and the signature value
				// unchanged.
				SignatureTimeStampToken signatureTimeStampToken = new SignatureTimeStampToken(
						DerCoder.decode(timeStampToken));
				Attribute timeStampAttribute = new Attribute(signatureTimeStampToken);
				signerInfo.addUnSignedAttribute(timeStampAttribute);
			}

			// The extended SignedData is re-encoded inside a fresh ContentInfo and hex encoded,
			// since it must replace the hex text found earlier.
			byte[] newSignatureHex = Hex.encode(new ContentInfo(signedData).getEncoded());

			// The new hex must fit into the space of the old one; for example a /Contents holding
			// 8192 bytes offers 16384 hex digits, so a new encoding of 9000 bytes, 18000 digits,
			// raises this exception.
			if (signatureHex.length < newSignatureHex.length) {
				throw new IllegalArgumentException(
						"iText: This PDF document doesn't allow to add more timestamps to signature");
			}
			// The copy overwrites inputBytes from signatureOffset for exactly
			// newSignatureHex.length bytes, so the file length and every offset in it, ByteRange
			// included, stay the same.
			System.arraycopy(newSignatureHex, 0, inputBytes, signatureOffset, newSignatureHex.length);
			IOUtils.write(inputBytes, os);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * Adds the VRI dictionary to file
	 * 
	 * @param stamper
	 * @param inputObject
	 * @throws IOException
	 */
	private static PdfIndirectReference buildVRIDict(PdfStamper stamper, Object inputObject) throws IOException {
		// A fresh indirect reference is taken from the writer and the dictionary is added under it
		// at once, so each call adds one new object to the output.
		PdfIndirectReference vriRef = stamper.getWriter().getPdfIndirectReference();
		PdfDictionary vriDict = new PdfDictionary();
		// /TU holds the current time as a PDF date in GMT, taken anew on each call.
		PdfDate nowPdfDate = new PdfDate(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
		vriDict.put(new PdfName("TU"), nowPdfDate);
		stamper.getWriter().addToBody(vriDict, vriRef, false);
		return vriRef;
	}

	/**
	 * @param reader
	 * @param stamper
	 * @param inputObjects
	 * @throws DocumentException
	 * @throws IOException
	 * @throws CertificateEncodingException
	 * @throws CRLException
	 * @throws NoSuchAlgorithmException
	 */
	public static void extendSignature(PdfReader reader, PdfStamper stamper, Map<String, Collection<Object>> inputObjects)
			throws DocumentException, IOException, CertificateEncodingException, CRLException, NoSuchAlgorithmException {

		// ResultSets collects what validateSignatures writes; integrateDSSElements and
		// integrateSignaturesVRIElements only read it, so that call must come first.
		ResultSets resultSet = new ResultSets();
		resultSet.inputObjects = inputObjects;

		// Writes each supplied validation object as a stream and stores its reference; names in
		// inputObjects that have no signature dictionary are skipped.
		validateSignatures(reader, stamper, resultSet);

		PdfDictionary dssDict = null;

		// An existing DSS dictionary is reused and extended, so data from earlier extensions is
		// merged into the new arrays; otherwise a new dictionary with /Type DSS is started.
		PdfObject _dss = reader.getCatalog().getDirectObject(PdfDSSObject.OBJECT_DSS);
		if (_dss != null) {
			dssDict = (PdfDictionary) _dss;
		} else {
			dssDict = new PdfDictionary(PdfDSSObject.OBJECT_DSS);
		}

		// The same holds for VRI: existing per-signature keys are kept, and a signature processed
		// again has its key overwritten by integrateSignaturesVRIElements.
		PdfObject _vri = dssDict.getDirectObject(PdfDSSObject.OBJECT_VRI);
		PdfDictionary vriDict = null;
		if (_vri != null) {
			vriDict = (PdfDictionary) _vri;
		} else {
			vriDict = new PdfDictionary(PdfDSSObject.OBJECT_VRI);
		}

		// Integrate signatures and related objects
		integrateDSSElements(resultSet, stamper, dssDict);
		// This reads only signatureMap while integrateDSSElements works on the shared arrays, so
		// swapping the two calls would not change the result.
		integrateSignaturesVRIElements(resultSet, stamper, vriDict);

		// VRI
		PdfIndirectReference vriReference = stamper.getWriter().getPdfIndirectReference();
		// vriDict is added as a new indirect object and its reference put into DSS before DSS
		// itself is written, because addToBody serializes a dictionary as it is at that moment.
		stamper.getWriter().addToBody(vriDict, vriReference, false);
		dssDict.put(PdfDSSObject.OBJECT_VRI, vriReference);

		// DSSDictionary
		PdfIndirectReference dssDictReference = stamper.getWriter().getPdfIndirectReference();
		stamper.getWriter().addToBody(dssDict, dssDictReference, false);
		// The catalog now points at the new DSS object; the change reaches the output only because
		// the catalog is written again below.
		reader.getCatalog().put(PdfDSSObject.OBJECT_DSS, dssDictReference);

		// Update ISO Extension Level
		PdfDeveloperExtension isoExtension = new PdfDeveloperExtension(PdfName.ADBE, new PdfName("1.7"), 5);
		// Declares the Adobe developer extension with base version 1.7 and level 5 in the
		// catalog's extensions.
		stamper.getWriter().addDeveloperExtension(isoExtension);
		// The modified catalog is written again under its own existing reference, so in the
		// appended revision it supersedes the old catalog and carries both /DSS and the extension.
		stamper.getWriter().addToBody(reader.getCatalog(), reader.getCatalog().getIndRef(), false);
	}

	/**
	 * @param is
	 * @param os
	 * @param inputObjects
	 * @throws DocumentException
	 * @throws IOException
	 * @throws CertificateEncodingException
	 * @throws CRLException
	 * @throws NoSuchAlgorithmException
	 */
	public static void extendSignature(InputStream is, OutputStream os, Map<String, Collection<Object>> inputObjects)
			throws DocumentException, IOException, CertificateEncodingException, CRLException, NoSuchAlgorithmException {
		PdfStamper stamper = null;
		try {
			PdfReader reader = new PdfReader(is);
			// Append mode, the last argument true, writes changes as an incremental update after
			// the original bytes, so existing signatures keep covering their ranges; '\0' keeps
			// the source PDF version.
			stamper = new PdfStamper(reader, os, '\0', true);
			extendSignature(reader, stamper, inputObjects);
		} finally {
			if (stamper != null) {
				// Closing the stamper completes the update and writes it to os; doing it in
				// finally closes it even when extendSignature throws.
				stamper.close();
			}
		}
	}

	/**
	 * Searches for the first index where arrayToFind occurs in sourceArray and returns -1 when
	 * none is found; an empty arrayToFind makes arrayToFind[0] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int findPositionOfBytes(byte[] sourceArray, byte[] arrayToFind) {
		byte[] sourceArrayPart = new byte[ arrayToFind.length ];
		
		for (int i = 0; i < sourceArray.length - arrayToFind.length; i++) {
			
				// The first byte is compared before copying, so only positions that start like the
				// pattern cost an arraycopy; sourceArrayPart is reused for every candidate.
				if (arrayToFind[0] == sourceArray[ i ]) {
					System.arraycopy(sourceArray, i, sourceArrayPart, 0, sourceArrayPart.length);
					if (Arrays.equals(arrayToFind, sourceArrayPart)) {
						return i;
					}
				}

		}


		return -1;
	}

	/**
	 * Goes through the Bouncy Castle encoding; the checked IOException from getEncoded becomes an
	 * unchecked RuntimeException so callers need not declare it.
	 */
	private static final OCSPResp fromBasicToResp(BasicOCSPResp basic) {
		try {
			return fromBasicToResp(basic.getEncoded());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static final OCSPResp fromBasicToResp(byte[] ocspBasicResp) {
		
		// Wraps the basic response in a full OCSPResponse with status successful and response type
		// id-pkix-ocsp-basic, the form written to the OCSP streams; the basic bytes travel
		// unchanged inside an octet string.
		OCSPResponse response = new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL), new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic, new DEROctetString(ocspBasicResp)));
		OCSPResp ocspResp = new OCSPResp(response);
		
		return ocspResp;
	}

	

	/**
	 * Generates DSS Object from PDF, It jus simple transfers data form PDF,
	 * without any validation
	 * 
	 * @param reader
	 */
	public static PdfDSSObject getDSSFromPDF(PdfReader reader) throws IOException {
		// Returns null, not an empty object, when the catalog has no DSS entry or it is not a
		// dictionary, so callers can tell no DSS from an empty one.
		PdfDSSObject dssObject = null;
		PdfDictionary dssDict = null;
		PdfObject _dss = reader.getCatalog().getDirectObject(PdfDSSObject.OBJECT_DSS);
		if (_dss == null)
			return dssObject;
		if (!(_dss instanceof PdfDictionary))
			return dssObject;
		dssDict = (PdfDictionary) _dss;

		// DSS dicitionary has been found, create dss object
		dssObject = new PdfDSSObject();
		// Reads the document-wide plural arrays; each category is stored in dssObject under the
		// name it was read from, and absent names add nothing.
		addObjectsFromDSSDictionary(dssObject, dssDict, PdfDSSObject.OBJECT_CRLS);
		addObjectsFromDSSDictionary(dssObject, dssDict, PdfDSSObject.OBJECT_OCSPS);
		addObjectsFromDSSDictionary(dssObject, dssDict, PdfDSSObject.OBJECT_CERTIFCIATES);

		return dssObject;
	}

	/**
	 * Generates DSS Object from PDF, It jus simple transfers data form PDF,
	 * without any validation
	 * 
	 * @param reader
	 *            - PDF document
	 * @param signatureName
	 *            - sig name to get data
	 * @throws NoSuchAlgorithmException
	 */
	public static PdfDSSObject getDSSFromPDF(PdfReader reader, String signatureName) throws IOException,
			NoSuchAlgorithmException {
		PdfDSSObject dssObject = null;
		PdfDictionary dssDict = null;
		// Each missing step, whether no DSS, no VRI, no AcroForm, no signature dictionary or no
		// VRI entry for this signature, yields null.
		PdfDictionary _dssDict = reader.getCatalog().getAsDict(PdfDSSObject.OBJECT_DSS);
		if (_dssDict == null)
			return dssObject;

		PdfDictionary tmpDss = _dssDict;
		PdfDictionary vriDict = null;

		PdfDictionary _vriDict = tmpDss.getAsDict(PdfDSSObject.OBJECT_VRI);
		if (_vriDict == null)
			return dssObject;
		vriDict = _vriDict;

		AcroFields acroFields = reader.getAcroFields();
		if (acroFields == null)
			return null;
		PdfDictionary sigDict = acroFields.getSignatureDictionary(signatureName);
		if (sigDict == null)
			return null;
		byte[] sigContents = sigDict.get(PdfName.CONTENTS).getBytes();

		// The VRI key is the SHA-1 of the signature's /Contents bytes as 40 uppercase hex digits,
		// the same key integrateSignaturesVRIElements writes, so a signature extended by
		// extendSignature is found again here.
		MessageDigest md5 = MessageDigest.getInstance("SHA-1");
		String hashKey = new String(org.apache.commons.codec.binary.Hex.encodeHex(md5.digest(sigContents)))
				.toUpperCase();

		PdfDictionary sigData = vriDict.getAsDict(new PdfName(hashKey));
		if (sigData == null)
			return null;

		dssDict = sigData;

		dssObject = new PdfDSSObject();
		// Reads the per-signature singular arrays from the VRI entry instead of the document-wide
		// plural ones.
		addObjectsFromDSSDictionary(dssObject, dssDict, PdfDSSObject.OBJECT_CERTIFCIATE);
		addObjectsFromDSSDictionary(dssObject, dssDict, PdfDSSObject.OBJECT_CRL);
		addObjectsFromDSSDictionary(dssObject, dssDict, PdfDSSObject.OBJECT_OCSP);

		return dssObject;
	}

	public static PdfDSSObject getDSSFromPDF(InputStream is) throws IOException {
		// The reader built here is handed on and is not closed by this method.
		PdfReader reader = new PdfReader(is);
		return getDSSFromPDF(reader);
	}

	public static PdfDSSObject getDSSFromPDF(InputStream is, String signatureName) throws IOException,
			NoSuchAlgorithmException {
		PdfReader reader = new PdfReader(is);
		return getDSSFromPDF(reader, signatureName);
	}

	/**
	 * Get certain signature from PDF document and return the raw bytes
	 * 
	 * @param inputBytes
	 *            - PDF document as bytes
	 * @param signatureName
	 *            - name of signature
	 * @return raw bytes of signature
	 * @throws IOException
	 */
	public static byte[] getSignatureFromPDF(byte[] inputBytes, String signatureName) throws IOException {
		byte[] signatureBytes = null;
		PdfReader reader = new PdfReader(inputBytes);

		PdfDictionary sigDict = reader.getAcroFields().getSignatureDictionary(signatureName);

		if (sigDict == null) {
			throw new IllegalStateException("Cannot find signature named [" + signatureName + "] in PDF document");
		}

		// Keys are scanned for "/Contents"; the first string value found is returned as the
		// decoded bytes of its whole value.
		Object[] keys = sigDict.getKeys().toArray();
		for (int i = 0; i < keys.length; i++) {
			PdfObject val = sigDict.getDirectObject((PdfName) keys[i]);
			if (keys[i].toString().equals("/Contents") && val instanceof PdfString) {
				signatureBytes = ((PdfString) val).getBytes();
				break;
			}
		}

		// The same exception and message are used when the field exists but has no string
		// /Contents.
		if (signatureBytes == null) {
			throw new IllegalStateException("Cannot find signature named [" + signatureName + "] in PDF document");
		}

		return signatureBytes;
	}

	public static void getSignedPartOfPDF(InputStream is, String signatureName, OutputStream os) throws IOException {
		PdfReader reader = null;
		try {
			// The full file is buffered so ByteRange offsets can be applied directly to its bytes.
			byte[] inputBytes = IOUtils.toByteArray(is);
			reader = new PdfReader(inputBytes);
			PdfDictionary sigDict = reader.getAcroFields().getSignatureDictionary(signatureName);
			if (sigDict == null) {
				throw new IllegalStateException("Cannot find signature named [" + signatureName
						+ "] in PDF document");
			}
			Object[] keys = sigDict.getKeys().toArray();

			for (int i = 0; i < keys.length; i++) {
				PdfObject val = sigDict.getDirectObject((PdfName) keys[i]);
				// /ByteRange lists offset and length pairs, and each covered part is written in
				// order: for [0 1000 3000 500], os receives bytes 0 to 999, then 3000 to 3499,
				// 1500 bytes without the /Contents gap. Without the key nothing is written.
				if (keys[i].toString().equals("/ByteRange")) {
					PdfArray ar = (PdfArray) val;
					int n = ar.size();
					for (int j = 0; j < n; j += 2) {
						int offset = ar.getAsNumber(j).intValue();
						int length = ar.getAsNumber(j + 1).intValue();
						// Negative values and offsets at or past the end are rejected before any
						// copying.
						if (offset < 0 || length < 0 || offset >= inputBytes.length) {
							throw new IOException("Out of PDF document size");
						}
						// The length is checked against the remaining bytes by subtraction, which
						// cannot overflow the way offset + length could; in a 5000-byte file,
						// offset 4000 allows at most 1000 bytes.
						if (length > inputBytes.length - offset) {
							throw new IOException("Out of PDF document size");
						}
						byte[] partialBytes = new byte[length];
						System.arraycopy(inputBytes, offset, partialBytes, 0, partialBytes.length);
						IOUtils.write(partialBytes, os);
					}
				}
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * Address data to DSS directory
	 * 
	 * @param resultSet
	 * @param stamper
	 * @param dssDict
	 * @throws IOException
	 */
	private static void integrateDSSElements(ResultSets resultSet, PdfStamper stamper, PdfDictionary dssDict)
			throws IOException {
		// CRLs
		if (resultSet.crlsArray.size() > 0) {
			// References from the existing DSS array are appended after the new ones, so the array
			// written below holds both and replaces the previous entry; when no new CRLs were
			// collected, the existing entry is left as it is.
			addExistingEntries(dssDict, PdfDSSObject.OBJECT_CRLS, resultSet.crlsArray);
			PdfIndirectReference crlsReferences = stamper.getWriter().getPdfIndirectReference();
			// The merged array becomes a new indirect object, and DSS points at it by reference.
			stamper.getWriter().addToBody(resultSet.crlsArray, crlsReferences, false);
			dssDict.put(PdfDSSObject.OBJECT_CRLS, crlsReferences);
		}
		// OCSPS
		if (resultSet.ocspsArray.size() > 0) {
			// OCSP responses are merged the same way as the CRLs above.
			addExistingEntries(dssDict, PdfDSSObject.OBJECT_OCSPS, resultSet.ocspsArray);
			PdfIndirectReference ocspsReferences = stamper.getWriter().getPdfIndirectReference();
			stamper.getWriter().addToBody(resultSet.ocspsArray, ocspsReferences, false);
			dssDict.put(PdfDSSObject.OBJECT_OCSPS, ocspsReferences);
		}
		// Certificates
		if (resultSet.certsArray.size() > 0) {
			// Certificates are merged the same way as well.
			addExistingEntries(dssDict, PdfDSSObject.OBJECT_CERTIFCIATES, resultSet.certsArray);
			PdfIndirectReference certificatesReferences = stamper.getWriter().getPdfIndirectReference();
			stamper.getWriter().addToBody(resultSet.certsArray, certificatesReferences, false);
			dssDict.put(PdfDSSObject.OBJECT_CERTIFCIATES, certificatesReferences);
		}
	}

	/**
	 * getPdfObject returns the stored element without resolving it, so indirect references to
	 * existing streams are copied as references and those streams are not written again.
	 */
	private static void addExistingEntries(PdfDictionary dssDict, PdfName name, PdfArray target) {
		PdfArray existing = dssDict.getAsArray(name);
		if (existing != null) {
			for (int i = 0; i < existing.size(); i++) {
				target.add(existing.getPdfObject(i));
			}
		}
	}

	/**
	 * Address data to VRI direcotry
	 * 
	 * @param inputSet
	 * @param stamper
	 * @param vriDict
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	private static void integrateSignaturesVRIElements(ResultSets inputSet, PdfStamper stamper, PdfDictionary vriDict)
			throws NoSuchAlgorithmException, IOException {
		// VRI dictionary
		for (Map.Entry<String, SignatureResultSet> entry : inputSet.signatureMap.entrySet()) {
			SignatureResultSet signatureData = entry.getValue();
			// Hash signature value and use it as name of key in VRI dictionary
			MessageDigest md5 = MessageDigest.getInstance("SHA-1");
			// The 20-byte SHA-1 of signatureBlock gives 40 hex digits, upper-cased to match the
			// lookup in getDSSFromPDF.
			String signatureHashValue = new String(org.apache.commons.codec.binary.Hex.encodeHex(md5
					.digest(signatureData.signatureBlock))).toUpperCase();

			PdfDictionary internalDict = new PdfDictionary();
			// The reference is reserved now, but the dictionary is written only at the end, after
			// its arrays and entries exist.
			PdfIndirectReference internalDictReference = stamper.getWriter().getPdfIndirectReference();

			Set<Map.Entry<Object, PdfIndirectReference>> entiresES = signatureData.objectRefs.entrySet();

			PdfArray crlsArray = new PdfArray();
			PdfArray ocspsArray = new PdfArray();
			PdfArray certsArray = new PdfArray();
			for (Map.Entry<Object, PdfIndirectReference> entryES : entiresES) {
				// Get the key value (hashed value) of data object
				// Store it in dict and use as a key
				Object inputObject = entryES.getKey();

				// A separate /TU dictionary is created for every validation object and stored
				// under that object's hash key in internalDict.
				PdfIndirectReference vriReference = buildVRIDict(stamper, inputObject);

				// Objects are keyed by the SHA-1 of their own signature bits, not of their full
				// encoding, and the reference recorded by validateSignatures is sorted into the
				// array for its type.
				MessageDigest objectMD5 = MessageDigest.getInstance("SHA-1");
				byte[] objectHashValue = null;
				if (inputObject instanceof BasicOCSPResp) {
					BasicOCSPResp response = (BasicOCSPResp) inputObject;
					objectHashValue = objectMD5.digest(response.getSignature());
					ocspsArray.add(entryES.getValue());
				} else if (inputObject instanceof BasicOCSPResponse) {
					BasicOCSPResponse response = (BasicOCSPResponse) inputObject;
					objectHashValue = objectMD5.digest(response.getSignature());
					ocspsArray.add(entryES.getValue());
				} else if (inputObject instanceof X509CRL) {
					X509CRL crl = (X509CRL) inputObject;
					objectHashValue = objectMD5.digest(crl.getSignature());
					crlsArray.add(entryES.getValue());
				} else if (inputObject instanceof iaik.x509.ocsp.OCSPResponse) {
					iaik.x509.ocsp.OCSPResponse oc = (iaik.x509.ocsp.OCSPResponse) inputObject;
					Response response = oc.getResponse();
					// An IAIK OCSPResponse is keyed by its basic response's signature; any other
					// response type throws IllegalStateException.
					if (response instanceof BasicOCSPResponse) {
						BasicOCSPResponse bocsp = (BasicOCSPResponse) response;
						objectHashValue = objectMD5.digest(bocsp.getSignature());
						ocspsArray.add(entryES.getValue());
					} else {
						throw new IllegalStateException("Unknown type of inputObject");
					}
				} else if (inputObject instanceof X509Certificate) {
					X509Certificate x509 = (X509Certificate) inputObject;
					objectHashValue = objectMD5.digest(x509.getSignature());
					certsArray.add(entryES.getValue());
				} else {
					// Types outside these five throw before this signature's VRI entry is written,
					// while streams added earlier remain in the writer.
					throw new IllegalStateException("Unknown type of inputObject");
				}

				String objectHashKey = new String(org.apache.commons.codec.binary.Hex.encodeHex(objectHashValue))
						.toUpperCase();
				internalDict.put(new PdfName(objectHashKey), vriReference);
			}

			// The three arrays are written even when empty, so every VRI entry carries all three
			// category keys.
			PdfIndirectReference crlsReferences = stamper.getWriter().getPdfIndirectReference();
			stamper.getWriter().addToBody(crlsArray, crlsReferences, false);
			internalDict.put(PdfDSSObject.OBJECT_CRL, crlsReferences);

			PdfIndirectReference ocspsReferences = stamper.getWriter().getPdfIndirectReference();
			stamper.getWriter().addToBody(ocspsArray, ocspsReferences, false);
			internalDict.put(PdfDSSObject.OBJECT_OCSP, ocspsReferences);

			PdfIndirectReference certsReferences = stamper.getWriter().getPdfIndirectReference();
			stamper.getWriter().addToBody(certsArray, certsReferences, false);
			internalDict.put(PdfDSSObject.OBJECT_CERTIFCIATE, certsReferences);

			stamper.getWriter().addToBody(internalDict, internalDictReference, false);
			// The entry is put under the signature hash, replacing any entry with the same key
			// from an earlier run.
			vriDict.put(new PdfName(signatureHashValue), internalDictReference);
		}
	}

	/**
	 * Collects the validation data of signatures present in PDF file
	 * 
	 * @param reader
	 * @param stamper
	 * @param resultSet
	 * @throws IOException
	 * @throws CRLException
	 * @throws CertificateEncodingException
	 */
	private static void validateSignatures(PdfReader reader, PdfStamper stamper, ResultSets resultSet)
			throws IOException, CRLException, CertificateEncodingException {
		// Starts with no catalog and an empty list of processed revision numbers, shared by all
		// recursive calls.
		validateSignatures(reader, stamper, resultSet, null, new ArrayList<String>());
	}

	private static void validateSignatures(PdfReader reader, PdfStamper stamper, ResultSets resultSet,
			PdfDictionary inputDocDict, List<String> processedSignatures) throws IOException, CRLException,
			CertificateEncodingException {

		AcroFields acroFields = reader.getAcroFields();

		Map<String, Collection<Object>> inputObjects = resultSet.inputObjects;

		// Walks every requested signature name; a recursive call walks all of them again against
		// the older revision.
		for (Map.Entry<String, Collection<Object>> entry : inputObjects.entrySet()) {
			String signatureToCheck = entry.getKey();
			PdfDictionary signatureDictionary = acroFields.getSignatureDictionary(signatureToCheck);
			// Names with no signature dictionary in the reader at hand are skipped.
			if (signatureDictionary == null) {
				continue;
			}
			// Create container for data
			SignatureResultSet dataResultset = new SignatureResultSet();
			// Registered only in the whole-document branch, after the processed check. For a
			// signature that does not cover the whole document, the recursive call on the
			// extracted revision registers it.
			

			// Check if signature covers whole document
			boolean fullGit = acroFields.signatureCoversWholeDocument(signatureToCheck);
			// For A signed in revision 1 and B in revision 2 covering the whole file, B is handled
			// here and marks "2", while A goes to the else branch and is handled inside its
			// extracted revision, marking "1".
			if (fullGit) {
				// The revision number, not the name, marks a signature as done, so each revision
				// is handled once, whether reached directly or through an extracted revision.
				int signatureRevision = acroFields.getRevision(signatureToCheck);
				String signatureRevisionName = Integer.toString(signatureRevision);
				if (processedSignatures.contains(signatureRevisionName)) {
					// this signature has been processed
					continue;
				}
				resultSet.signatureMap.put(signatureToCheck, dataResultset);

				// Get signature value. Data will be used in VRI map
				dataResultset.signatureBlock = signatureDictionary.get(PdfName.CONTENTS).getBytes();

				// A null collection still registers the signature, which then gets a VRI entry
				// with empty arrays.
				Collection<Object> data = entry.getValue();
				if (data != null) {
					for (Object o : data) {
						// Every object is written as its own stream, and its reference is stored
						// twice: in the shared array for DSS and in objectRefs keyed by the
						// object, which integrateSignaturesVRIElements later hashes.
						if (o instanceof BasicOCSPResp) {
							BasicOCSPResp response = (BasicOCSPResp) o;

							PdfIndirectReference ref = stamper.getWriter().getPdfIndirectReference();

							// Basic responses from either library are wrapped by fromBasicToResp
							// into a full OCSPResponse before writing.
							PdfStream ps = new PdfStream(fromBasicToResp(response).getEncoded());
							stamper.getWriter().addToBody(ps, ref, false);
							resultSet.ocspsArray.add(ref);
							dataResultset.objectRefs.put(response, ref);
						} else if (o instanceof X509CRL) {
							X509CRL crl = (X509CRL) o;

							PdfIndirectReference ref = stamper.getWriter().getPdfIndirectReference();

							PdfStream ps = new PdfStream(crl.getEncoded());
							stamper.getWriter().addToBody(ps, ref, false);
							resultSet.crlsArray.add(ref);
							dataResultset.objectRefs.put(crl, ref);
						} else if (o instanceof BasicOCSPResponse) {
							BasicOCSPResponse bresponse = (BasicOCSPResponse) o;

							PdfIndirectReference ref = stamper.getWriter().getPdfIndirectReference();
							PdfStream ps = new PdfStream(fromBasicToResp(bresponse.getEncoded()).getEncoded());
							stamper.getWriter().addToBody(ps, ref, false);
							resultSet.ocspsArray.add(ref);
							dataResultset.objectRefs.put(bresponse, ref);
						} else if (o instanceof iaik.x509.ocsp.OCSPResponse) {
							iaik.x509.ocsp.OCSPResponse oresponse = (iaik.x509.ocsp.OCSPResponse) o;

							PdfIndirectReference ref = stamper.getWriter().getPdfIndirectReference();
							// An IAIK OCSPResponse is already a full response and is written from
							// its own encoding.
							PdfStream ps = new PdfStream(oresponse.getEncoded());
							stamper.getWriter().addToBody(ps, ref, false);
							resultSet.ocspsArray.add(ref);
							dataResultset.objectRefs.put(oresponse, ref);
						} else if (o instanceof Certificate) {
							Certificate c = (Certificate) o;

							PdfIndirectReference ref = stamper.getWriter().getPdfIndirectReference();
							PdfStream ps = new PdfStream(c.getEncoded());
							stamper.getWriter().addToBody(ps, ref, false);
							resultSet.certsArray.add(ref);
							dataResultset.objectRefs.put(c, ref);
						} else {
							// Unknown types throw after earlier objects have already been added to
							// the writer.
							throw new IllegalStateException("Unknown type of inputObject");
						}
					}
				}
				// Mark signature as processed
				processedSignatures.add(signatureRevisionName);
			} else {
				// Get document catalog
				PdfDictionary dictCatalog = reader.getCatalog();
				// STRIP document
				ByteArrayOutputStream revisionBuffer = new ByteArrayOutputStream();
				// extractRevision yields the file bytes up to the end of this signature's
				// revision; there the signature covers the whole document, so the recursive call
				// handles it in the branch above.
				InputStream is = acroFields.extractRevision(signatureToCheck);
				IOUtils.copy(is, revisionBuffer);
				revisionBuffer.close();
				is.close();
				// The extracted revision is read from memory by a new reader, but references still
				// come from the outer stamper, so every stream lands in the one output.
				PdfReader reader0 = new PdfReader(revisionBuffer.toByteArray());
				// CALL VALIDATE
				validateSignatures(reader0, stamper, resultSet, dictCatalog, processedSignatures);
			}
		}
	}

	public static void writeRangedPDF(File pdf, OutputStream os) throws IOException {
		PdfReader reader = null;
		try {
			// Reads the whole file so ByteRange offsets apply to its bytes; only the first
			// signature name is used, and with none the method returns without writing.
			byte[] inputBytes = FileUtils.readFileToByteArray(pdf);
			reader = new PdfReader(inputBytes);
			AcroFields acroFields = reader.getAcroFields();
			ArrayList<?> signaturesNames = acroFields.getSignatureNames();

			String sigName = null;
			if (signaturesNames.size() > 0 && 0 < signaturesNames.size()) {
				sigName = signaturesNames.get(0).toString();
			} else {
				return;
			}

			PdfDictionary sigDict = acroFields.getSignatureDictionary(sigName.toString());
			Object[] keys = sigDict.getKeys().toArray();

			for (int i = 0; i < keys.length; i++) {
				PdfObject val = sigDict.getDirectObject((PdfName) keys[i]);
				// Handles pairs as getSignedPartOfPDF does: for [0 1000 3000 500] it writes 1500
				// bytes.
				if (keys[i].toString().equals("/ByteRange")) {
					PdfArray ar = (PdfArray) val;
					int n = ar.size();
					for (int j = 0; j < n; j += 2) {
						int off = ar.getAsNumber(j).intValue();
						int len = ar.getAsNumber(j + 1).intValue();
						// Unlike in getSignedPartOfPDF, an offset equal to the file length passes
						// here when its length is 0, and nothing is written for that pair.
						if (off < 0 || len < 0 || off > inputBytes.length || len > inputBytes.length - off) {
							throw new IOException("Out of PDF document size");
						}
						byte[] tmp = new byte[len];
						System.arraycopy(inputBytes, off, tmp, 0, tmp.length);
						IOUtils.write(tmp, os);
					}
				}
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}
}
