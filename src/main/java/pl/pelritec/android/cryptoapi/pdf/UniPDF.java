/*
 * Signs PDF documents with an embedded detached signature and checks existing signatures, using
 * iText (com.lowagie) for the PDF structure and UniETSI for the signature bytes. The four public
 * sign variants validate their inputs and all converge on signInternal. It builds the certificate
 * chain, opens the document (with a password when one is configured), optionally encrypts it,
 * prepares the appearance and reserves space, has UniETSI sign the byte-range stream, then writes
 * the result into the reserved slot. Options come from one SignProperties object created lazily by
 * getSignProperties, which every getter for passwords, reason, location, visibility, page,
 * rectangle and image reads. Validation opens the document, lists its signature fields and
 * verifies one named field or each of them with iText's PdfPKCS7.
 */
package pl.pelritec.android.cryptoapi.pdf;

import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.exceptions.InvalidPdfException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RandomAccessFileOrArray;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.SignProperties;
import pl.pelritec.android.cryptoapi.SignedDataReference;
import pl.pelritec.android.cryptoapi.certificatestoremanager.CertificationPath;
import pl.pelritec.android.cryptoapi.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.android.cryptoapi.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.android.cryptoapi.etsi.UniETSI;
import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.exception.PKIException;
import pl.pelritec.android.cryptoapi.util.Digest;
import pl.pelritec.android.cryptoapi.util.SignatureType;
import pl.pelritec.android.cryptoapi.util.cert.CertificateInfoUtil;
import pl.pelritec.android.cryptoapi.util.cert.CertificateUsage;

public class UniPDF {

    /**
     * Used only by getHashAlg when the digest-algorithm property is blank or absent.
     */
    private static final String DEFAULT_HASH_ALGORITHM_NAME = "SHA-1";

    private static final Logger log = LoggerFactory.getLogger(UniPDF.class.getSimpleName());

    /**
     * Options for every operation; always read through getSignProperties, which substitutes a
     * PDFSignProperties when this is null.
     */
    private SignProperties signProperties;

    private byte[] signaturePolicy;

    /**
     * Passed to PdfStamper.createSignature; the char value 0 tells iText to keep the document's
     * own PDF version.
     */
    private char pdfVersion = 0;

    private UniPDF() {
        // Loading the iText Document class here makes a missing library fail at construction with
        // a RuntimeException rather than partway through signing.
        try {
            Class.forName("com.lowagie.text.Document");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a fresh object on each call, so properties and policy set on one instance are not
     * seen by another.
     */
    public static UniPDF getInstance() {
        return new UniPDF();
    }

    /**
     * Method used to sign pdf document
     */
    public void sign(InputStream document, X509Certificate cert,
                     PrivateKey privateKey, OutputStream os)
            throws IOException, UniPDFException, IllegalArgumentException {

        // Rejects null arguments, and certificates that CertificateUsage does not accept for
        // digital signature, before any document bytes are read.
        validateSignInputs(document, cert, privateKey, os);

        // append=false, so signInternal refuses a document that already has signature fields.
        signInternal(document, cert, privateKey, os, false, false);
    }

    /**
     * Method used to sign pdf document with a qualified certificate
     */
    public void signQualified(InputStream document, X509Certificate cert,
                     PrivateKey privateKey, OutputStream os)
            throws IOException, UniPDFException {

        validateSingQualifiedInputs(document, cert, privateKey, os);

        // The certificate check here is CertificateUsage.isQualified instead of the
        // digital-signature usage test; the signing itself is identical to sign().
        signInternal(document, cert, privateKey, os, false, true);
    }

    /**
     * Method used to sign pdf documents with new signature fields
     */
    public void addSign(InputStream document, X509Certificate cert,
                        PrivateKey privateKey, OutputStream os)
            throws IOException, UniPDFException {

        validateSignInputs(document, cert, privateKey, os);

        // append=true makes iText write the signature as an incremental update, so existing
        // signatures are kept and already signed documents are accepted.
        signInternal(document, cert, privateKey, os, true, false);
    }

    /**
     * Method used to sign pdf documents with new signature fields with a qualified certificate
     */
    public void addSignQualified(InputStream document, X509Certificate cert,
                                 PrivateKey privateKey, OutputStream os)
            throws IOException, UniPDFException {

        validateSingQualifiedInputs(document, cert, privateKey, os);

        signInternal(document, cert, privateKey, os, true, true);
    }

    protected void signInternal(InputStream document, X509Certificate cert,
                                PrivateKey privateKey, OutputStream os, boolean append, boolean qualified)
            throws UniPDFException {

        // The same filter goes to setCrypto and to the custom signature dictionary below, so the
        // two agree.
        PdfName pdfFilter = PdfSignatureAppearance.WINCER_SIGNED;
        // No revocation lists are embedded; null is passed straight to setCrypto.
        java.security.cert.CRL[] crlList = null;

        try {
            UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
            // setCrypto receives the whole path returned by the store manager, converted from a
            // list to an array.
            CertificationPath path = csm.getCertificationPath(cert);
            java.security.cert.Certificate[] chainFull = (java.security.cert.Certificate[]) path.getPath().toArray(new java.security.cert.Certificate[0]);

            // Both passwords come only from byte[] property values; any other value type counts as
            // absent.
            byte[] ownerPassword = getOwnerPassword();
            byte[] userPassword = getUserPassword();

            PdfReader reader = null;

            // jezeli jest zadane haslo wlasciciela to otwieramy dokument uzyvajac tego hasla
            if (ownerPassword != null) {
                // When both passwords are set only the owner password opens the document; both are
                // still passed to setEncryption below.
                reader = new PdfReader(document, ownerPassword);
            }
            // jezeli jest zadane haslo uzytkownika to otwieramy dokument uzyvajac tego hasla
            else if (userPassword != null) {
                reader = new PdfReader(document, userPassword);
            }

            // Jezeli hasla nie zostaly ustawione to otwieramy bez hasla
            else {
                reader = new PdfReader(document);
            }
            reader.setViewerPreferences(256);

            // Checked before the stamper is created. This IllegalArgumentException, like the one
            // below, is caught by the generic handler at the end and reaches the caller wrapped in
            // a UniPDFException.
            if (!append && reader.getAcroFields().getSignatureNames().size() > 0) {
                throw new IllegalArgumentException("Can't sign signed PDF with sign() method. Please use addSign() method.");
            }

            // Order matters from here: the stamper must exist before encryption and appearance
            // settings, preClose must follow all of them, and close must come last.
            PdfStamper stamper = PdfStamper.createSignature(reader, os, pdfVersion, null, append);

            /* Jesli hasla zostaly ustawione to zabezpieczamy dokument. Jezeli dokument jest
             * juz zabezpieczony to przyjmuje sie, ze mozna podpisac tylko po znajomosci hasel to
             * operacja zabezpieczania pominieta */
            if (!reader.isEncrypted() && (userPassword != null || ownerPassword != null)) {
                // Encrypted output allows only printing and screen-reader access; the final true
                // in setEncryption selects iText's 128-bit key strength.
                int permissions = PdfWriter.AllowPrinting | PdfWriter.AllowScreenReaders;

                /* Nie mozna zabezpieczac dokumentu haslem jesli jest podpisany */
                if (reader.getAcroFields().getSignatureNames().size() > 0) {
                    // Reached only when append is true, because the earlier check already stopped
                    // signed documents in non-append mode.
                    throw new IllegalArgumentException("Nie można zabezpieczyć hasłem podpisanego dokument PDF");
                }

                stamper.setEncryption(userPassword, ownerPassword, permissions, true);
            }

            PdfSignatureAppearance signatureAppearance = stamper.getSignatureAppearance();

            // The visible text uses a TrueType file from the assets path with Identity-H encoding,
            // embedded in the output, so characters outside a single-byte encoding can render; if
            // the file cannot be loaded the whole signing fails.
            BaseFont baseFont = BaseFont.createFont("assets/times.ttf", "Identity-H", true);
            Font layer2Font = new Font(baseFont);
            signatureAppearance.setLayer2Font(layer2Font);
            // Must precede preClose; hands the key, chain and filter to the appearance.
            signatureAppearance.setCrypto(privateKey, chainFull, crlList, pdfFilter);
            String reason = getSignersDeclaration();
            signatureAppearance.setReason(reason);
            String location = getSignatureProductionPlace();
            signatureAppearance.setLocation(location);

            // Invisible by default: only pdf.signature.visible with the text true (trimmed, any
            // case) adds a field rectangle and an optional image.
            if (isSignatureVisible()) {
                addSignatureVisualization(signatureAppearance);
            }

            // A custom signature dictionary replaces the one iText would build from setCrypto, so
            // reason, location and date are copied into it explicitly. The subfilter is the
            // constant taken from PdfNames.
            PdfSignature pdfSignature = new PdfSignature(pdfFilter, PdfNames.ETSI_CADES_DETACHED );
            pdfSignature.setReason(signatureAppearance.getReason());
            pdfSignature.setLocation(signatureAppearance.getLocation());
            pdfSignature.setDate(new PdfDate(signatureAppearance.getSignDate()));
            signatureAppearance.setCryptoDictionary(pdfSignature);

            // Bytes reserved for the encoded signature. The /Contents exclusion is 2*15000+2 =
            // 30002 characters: two hex digits per byte plus the angle brackets of the hex string.
            int contentEstimated = 15000;
            //Preallocate excluded space for signature
            HashMap exclusions = new HashMap();
            exclusions.put(PdfName.CONTENTS, 2 * contentEstimated + 2);
            // preClose writes the document with the /Contents gap left open; getRangeStream is
            // valid only after it and yields every byte except that gap.
            signatureAppearance.preClose(exclusions);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            UniETSI uniETSI = UniETSI.getInstance();
            // UniETSI signs the byte-range stream with the signer's key and certificate and writes
            // the encoded signature into out.
            uniETSI.sign(signatureAppearance.getRangeStream(), cert, privateKey, SignatureType.EXPLICIT, out);

            byte encodedSig[] = out.toByteArray();

            // Rejects results longer than the reserved space; a 12000-byte result passes, and the
            // remaining 3000 bytes of paddedSig stay zero.
            if (contentEstimated + 2 < encodedSig.length) {
                throw new Exception("Not enough space");
            }

            // The padded array is exactly contentEstimated bytes, so its hex form fills the
            // 30002-character gap reserved at preClose.
            byte[] paddedSig = new byte[contentEstimated];
            System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);

            PdfDictionary contentsDict = new PdfDictionary();
            contentsDict.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
            // Writes the final /Contents value into the gap and completes the output to os.
            signatureAppearance.close(contentsDict);
        } catch (InvalidPdfException ex) {
            // Unparsable PDF becomes IllegalArgumentException, a rejected password becomes
            // UNI_PDF_DOCUMENT_IS_PROTECTED, and anything else, including the
            // IllegalArgumentExceptions thrown above, is wrapped in a plain UniPDFException.
            throw new IllegalArgumentException("Unsupported PDF file", ex);
        }
        catch (BadPasswordException ex) {
            throw new UniPDFException(ex, PKIErrorCode.UNI_PDF_DOCUMENT_IS_PROTECTED);
        } catch (Exception e) {
            throw new UniPDFException(e);
        }
    }

    /**
     * Three-valued: null when there is no properties object or no value for the key; otherwise
     * true only if the value's text, trimmed, equals true ignoring case, so " TRUE " gives true
     * and "yes" gives false.
     */
    private Boolean isPropertySetToTrue(String keyName) {
        Boolean b = null;
        SignProperties signProperties = getSignProperties();
        if (signProperties != null) {
            Object value = signProperties.get(keyName);
            if (value != null) {
                b = StringUtils.trimToEmpty(value.toString()).equalsIgnoreCase("true");
            }
        }
        return b;
    }

    /**
     * Turns the null from isPropertySetToTrue into false, so a missing key counts as not set.
     */
    protected boolean isTrue(String keyName) {
        Boolean value = isPropertySetToTrue(keyName);
        return value == null ? false : value.booleanValue();
    }

    protected boolean isSignatureVisible() {
        return isTrue("pdf.signature.visible");
    }

    protected void addSignatureVisualization(PdfSignatureAppearance signatureAppearance) {
        Rectangle rectangle = getSignatureRectangle();
        int showSignatureOnPageNo = getSignaturePageNo();
        // A random UUID suffix gives each visible signature its own field name, so an appended
        // signature does not reuse an existing field.
        String fieldName = "Signature-" + UUID.randomUUID().toString();
        signatureAppearance.setVisibleSignature(rectangle, showSignatureOnPageNo, fieldName);
        // The image is applied after the field is placed; with no image the appearance keeps its
        // default text rendering.
        addGrapthicToSignature(signatureAppearance);
    }

    protected void addGrapthicToSignature(PdfSignatureAppearance signatureAppearance) {
        Image signatureImage = getSignatureImage();

        if (signatureImage != null) {
            // Acro6 layers and graphic-plus-description rendering together put both the image and
            // the signature text into the field.
            signatureAppearance.setAcro6Layers(true);
            signatureAppearance.setSignatureGraphic(signatureImage);
            signatureAppearance.setRender(PdfSignatureAppearance.SignatureRenderGraphicAndDescription);
        }
    }

    protected Image getSignatureImage() {
        // Accepts a String (passed to Image.getInstance as a file name or URL), a URL, or raw
        // image bytes. Any other type, or a load failure, which is only logged, leaves the
        // signature without an image.
        Object value = getSignProperties().get("pdf.signature.image");
        Image image = null;
        if (value != null) {
            try {
                if (value instanceof String) {
                    image = Image.getInstance((String) value);
                } else if (value instanceof URL) {
                    image = Image.getInstance((URL) value);
                } else if (value instanceof byte[]) {
                    image = Image.getInstance((byte[]) value);
                }
            } catch (Exception e) {
                log.warn("Nie można załadować grafiki do wyświetlenia w polu wizualizacji podpisu", e);
            }
        }
        return image;
    }

    /**
     * Result is always at least 1: absent, unparsable or non-numeric values stay 1, and values of
     * 0 or below are reset to 1, so "0" and -3 both give 1. A Number is truncated by intValue, so
     * 2.9 gives page 2.
     */
    protected int getSignaturePageNo() {
        Object value = getSignProperties().get("pdf.signature.page.no");

        Integer pageNo = 1;
        if (value != null) {
            boolean showWarning = true;
            if (value instanceof String) {
                try {
                    String valueString = (String) value;
                    pageNo = Integer.parseInt(valueString);
                } catch (NumberFormatException e) {
                    log.warn("Niepoprawna wartość parametru pdf.signature.page.no. Oczekiwano wartości liczbowej, a otrzymano inną. Przekazana wartość: " + value);
                }
            } else if (value instanceof Number) {
                pageNo = ((Number) value).intValue();
            } else {
                log.warn("Niepoprawna wartość parametru pdf.signature.page.no. Oczekiwano wartości liczbowej, a otrzymano inną. Przekazana wartość: " + value);
            }

            if ((pageNo == null) || (pageNo <= 0)) {
                pageNo = 1;
                if (showWarning) {
                    log.warn("Ustawiam parametr pdf.signature.page.no na wartość domyślną (1).");
                }
            }
        }
        return pageNo;
    }

    /**
     * Only a Rectangle instance is used. Anything else, like an absent key, falls back to
     * lower-left corner (100,100) and upper-right (300,200), a field 200 units wide and 100 high.
     */
    protected Rectangle getSignatureRectangle() throws ClassCastException {
        Rectangle rectangle = null;
        Object value = getSignProperties().get("pdf.signature.rectangle");
        if (value != null && value instanceof Rectangle) {
            rectangle = (Rectangle)value;
        }

        if (rectangle == null)
        {
            log.debug("Using default signature rectangle dimmenstions");
            rectangle = new Rectangle(100, 100, 300, 200);
        }
        return rectangle;
    }

    /**
     * Validates all signatures in the document
     */
    public void validate(InputStream document)
            throws IOException, UniPDFException {
        if (document == null) {
            throw new IllegalArgumentException("Document input stream is null");
        }

        // A null id makes validateSignature check every signature field.
        validateSignature(document, null);
    }

    /**
     * Validates specified signature in the document
     */
    public void validate(InputStream document, String id)
            throws IOException, UniPDFException {

        if (document == null) {
            throw new IllegalArgumentException("Document input stream is null");
        }

        // Blank ids are refused here because validateSignature treats a blank id as a request to
        // validate all fields.
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("Signature id is null");
        }

        validateSignature(document, id);
    }

    protected void validateSignature(InputStream input, String id) throws IllegalArgumentException, IOException, UniPDFException {
        try {
            // Opened without a password, unlike signing, which can use the configured passwords.
            PdfReader reader = new PdfReader(input);
            AcroFields acroFields = reader.getAcroFields();
            ArrayList<String> signatureNames = acroFields.getSignatureNames();
            // An empty list is an error, not a silent pass. This and other
            // IllegalArgumentExceptions are rethrown unwrapped by the handler below, unlike in
            // signInternal.
            if (signatureNames.isEmpty()) throw new IllegalArgumentException("PDF document doesn't have any signatures to be validate");
            if (StringUtils.isNotBlank(id)) {
                validateSelectedSignatureIntegrityInternal(acroFields, id);
            } else {
                // Fields are checked in the order iText lists them, and the first failure ends the
                // loop, so later signatures are not reported.
                for (String name : signatureNames) {
                    validateSelectedSignatureIntegrityInternal(acroFields, name);
                }
            }
        } catch (InvalidPdfException ex) {
            throw new IllegalArgumentException("Unsupported PDF file", ex);
        } catch (IllegalArgumentException ex) {
            throw ex;
        } catch (Exception e ) {
            throw new UniPDFException(e);
        }
    }

    /**
     * A null from verifySignature is reported as "not found". A PdfPKCS7 whose verify() is false,
     * or a SignatureException during verification, both become UNI_ETSI_INTEGRITY_VALIDATION_ERROR
     * with the field name. validateSignature ignores the returned certificate.
     */
    protected java.security.cert.X509Certificate validateSelectedSignatureIntegrityInternal(AcroFields acroFields, String signatureName) throws UniPDFException {
        try {
            log.debug("Signature name: " + signatureName);
            // These debug values, such as whole-document coverage and revision number, are only
            // logged and do not affect the result.
            log.debug("Signature covers whole document: " + acroFields.signatureCoversWholeDocument(signatureName));
            log.debug("Document revision: " + acroFields.getRevision(signatureName) + " of " + acroFields.getTotalRevisions());

            PdfPKCS7 pkcs7 = acroFields.verifySignature(signatureName);

            if (pkcs7 != null) {
                log.debug("Subject: " + PdfPKCS7.getSubjectFields(pkcs7.getSigningCertificate()));
                if (!pkcs7.verify()) {
                    throw new UniPDFException(PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, signatureName);
                }
            } else {
                throw new IllegalArgumentException("Signature '" + signatureName + "' not found");
            }
            return pkcs7.getSigningCertificate();
        } catch (SignatureException ex) {
            throw new UniPDFException(ex, PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, signatureName);
        }
    }

    /**
     * Drops fields whose signature dictionary /Type equals PdfNames.DOCUMENT_TIMESTAMP. A
     * dictionary without /Type yields null, which does not match, so that field is kept; the order
     * follows getSignatureNames.
     */
    public List<String> getSignatureOnlyNames(PdfReader reader) {
        List<String> result = new ArrayList<String>();
        AcroFields acroFields = reader.getAcroFields();
        ArrayList<String> signatureNames = acroFields.getSignatureNames();
        for (String name : signatureNames) {
            PdfDictionary signatureDictionary = acroFields.getSignatureDictionary(name);
            PdfName type = (PdfName) signatureDictionary.get(PdfName.TYPE);
            if (!(PdfNames.DOCUMENT_TIMESTAMP.equals(type))) {
                result.add(name);
            }
        }
        return result;
    }

    /**
     * Unlike validate, a document without signatures gives an empty list rather than an error.
     */
    public List<PDFSignatureInfo> getSignatures(InputStream document) throws IOException, UniPDFException, IllegalArgumentException {
        List<PDFSignatureInfo> signatureInfos = new ArrayList<PDFSignatureInfo>();
        try {
            PdfReader reader = new PdfReader(document);
            AcroFields acroFields = reader.getAcroFields();

            List<String> signatureNames = getSignatureOnlyNames(reader);
            for (String name : signatureNames) {
                PDFSignatureInfo pdfSignatureInfo = new PDFSignatureInfo();
                pdfSignatureInfo.setId(name);
                // Each entry gets a single SignedDataReference with an empty URI and null other
                // arguments.
                pdfSignatureInfo.getSignedDataReferences().add(new SignedDataReference(new URI(""), null, null));
                // The position is built from the float array iText returns for the field's
                // widgets.
                pdfSignatureInfo.setSignaturePosition(new PDFSignatureInfo.SignaturePosition(acroFields.getFieldPositions(name)));
                signatureInfos.add(pdfSignatureInfo);
            }
        } catch (InvalidPdfException ex) {
            throw new IllegalArgumentException("Unsupported PDF file", ex);
        } catch (IllegalArgumentException ex) {
            throw ex;
        } catch (Exception e) {
            log.error("Błąd podczas pobierania informacji o podpisie PDF", e);
            throw new UniPDFException(e);
        }

        return signatureInfos;
    }

    /**
     * Gets hash algoritm value from SignProperties. If property wasn't set default value is returned.
     * @throws IllegalArgumentException when property value doesn't represent algorithm from {@link AlgorithmID}
     */
    public String getHashAlg() throws IllegalArgumentException {
        // A non-String value fails this cast with ClassCastException. Whitespace only counts as
        // unset and gives SHA-1. A non-blank name must be known to AlgorithmID and is returned
        // trimmed but otherwise as given.
        String value = (String) getSignProperties().get("pl.pelritec.procertum.pdf.defaultDigestAlg");

        value = StringUtils.trimToNull(value);

        if (value == null) {
            log.debug("Using default hash algorithm: " + DEFAULT_HASH_ALGORITHM_NAME);
            value = DEFAULT_HASH_ALGORITHM_NAME;
        } else {
            AlgorithmID algorithmId = AlgorithmID.getAlgorithmID(value);
            if (algorithmId == null) {
                throw new IllegalArgumentException("Invalid PDF signature algorithm name: " + value);
            }
        }

        return value;
    }

    /**
     * Building place where singature was produced (city, postal code, state, country)
     */
    public String getSignatureProductionPlace() {
        // Blank parts are skipped and the rest are joined with "; " in the order city, postal
        // code, state, country: city X and country Y give "X; Y", and all blank gives null for
        // setLocation.
        SignProperties signProperties = getSignProperties();
        String city = (String) signProperties.get("pl.pelritec.procertum.sign.signatureProductionPlace.city");
        String postalCode = (String) signProperties.get("pl.pelritec.procertum.sign.signatureProductionPlace.postalCode");
        String state = (String) signProperties.get("pl.pelritec.procertum.sign.signatureProductionPlace.stateOrProvince");
        String country = (String) signProperties.get("pl.pelritec.procertum.sign.signatureProductionPlace.countryName");

        StringBuilder sb = new StringBuilder();
        appendLocation(sb, city);
        appendLocation(sb, postalCode);
        appendLocation(sb, state);
        appendLocation(sb, country);

        return StringUtils.trimToNull(sb.toString());
    }

    private StringBuilder appendLocation(StringBuilder sb, String value) {
        if (StringUtils.isNotBlank(value)) {
            // No separator follows a part that already ends in ";", so "X;" then "Y" gives "X;Y".
            if (sb.length() > 0 && !sb.toString().endsWith(";")) {
                sb.append("; ");
            }
            sb.append(value);
        }
        return sb;
    }

    /**
     * Returns signatory declaration about signature made
     */
    public String getSignersDeclaration() {
        // Used as the signature reason; a missing property yields null, which is passed to
        // setReason as is.
        return (String) getSignProperties().get("pl.pelritec.procertum.sign.signer.declaration");
    }

    /**
     * Null checks in a fixed order; the first null argument decides the message.
     */
    private void validateInputs(InputStream document, X509Certificate cert,
                     PrivateKey privateKey, OutputStream os)
            throws IllegalArgumentException {

        if (document == null) {
            throw new IllegalArgumentException("document input stream is null");
        }

        if (cert == null) {
            throw new IllegalArgumentException("signing certificate is null");
        }

        if (privateKey == null) {
            throw new IllegalArgumentException("privateKey is null");
        }

        if (os == null) {
            throw new IllegalArgumentException("document output stream is null");
        }
    }

    /**
     * The usage IllegalArgumentException is not caught by the handlers below and reaches the
     * caller unchanged; only CertificateException and PKIException from CertificateUsage are
     * wrapped.
     */
    private void validateSignInputs(InputStream document, X509Certificate cert,
                                    PrivateKey privateKey, OutputStream os)
            throws IllegalArgumentException, UniPDFException {

        validateInputs(document, cert, privateKey, os);

        try {
            if (!CertificateUsage.isForDigitalSignature(cert)) {
                throw new IllegalArgumentException("Certificate is not for digital signature purpose");
            }
        } catch (CertificateException e) {
            throw new UniPDFException(e);
        }
        catch (PKIException e) {
            throw new UniPDFException(e);
        }
    }

    /**
     * Only the qualified test is applied here; a failure carries the certificate's subject and
     * serial number as message parameters.
     */
    private void validateSingQualifiedInputs(InputStream document, X509Certificate cert,
                                    PrivateKey privateKey, OutputStream os)
            throws IllegalArgumentException, UniPDFException {

        validateInputs(document, cert, privateKey, os);

        try {
            if (!CertificateUsage.isQualified(cert)) {
                throw new UniPDFException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION,
                                          CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
        } catch (CertificateException e) {
            throw new UniPDFException(e);
        }
    }

    protected void validateVerifyInputs(InputStream document) {
        if (document == null) {
            throw new IllegalArgumentException("document input stream is null");
        }
    }


    /**
     * The range stream is closed in finally even when digesting fails; the appearance must already
     * be preClosed for getRangeStream to work.
     */
    protected byte[] digest(PdfSignatureAppearance signatureAppearance, String algorithmName)
            throws NoSuchAlgorithmException, IOException {
        InputStream input = null;
        try {
            input = signatureAppearance.getRangeStream();
            return digest(input, algorithmName);
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * Reads 4096-byte chunks from the current position to the end and always uses SHA1, regardless
     * of getHashAlg; a null source gives null rather than an exception.
     */
    protected byte[] digest(RandomAccessFileOrArray randomAccess) throws IOException, NoSuchAlgorithmException {

        if (randomAccess != null) {
            int length = -1;

            byte[] buff = new byte[4096];
            MessageDigest md = MessageDigest.getInstance("SHA1");
            while (-1 != (length = randomAccess.read(buff, 0, buff.length))) {
                md.update(buff, 0, length);
            }

            return md.digest();
        }
        return null;
    }

    /**
     * Delegates to Digest.digest with the caller's algorithm name.
     */
    protected byte[] digest(InputStream data, String algorithmName) throws NoSuchAlgorithmException, IOException {
        return Digest.digest(data, algorithmName);
    }

    public byte[] getSignaturePolicy() {
        return signaturePolicy;
    }

    public void setSignaturePolicy(byte[] signaturePolicy) throws UniPDFException {
        this.signaturePolicy = signaturePolicy;
    }

    public void setSignProperties(SignProperties props) {
        this.signProperties = props;
    }

    /**
     * Returns SignProperties ({@link PDFSignProperties})
     */
    public SignProperties getSignProperties() {
        // Because of this lazy default the property getters never see null; after
        // setSignProperties(null) the next read creates a new default.
        if (signProperties == null) {
            this.signProperties = new PDFSignProperties();
        }
        return this.signProperties;
    }

    /**
     * Returns byte array for user password usually used for pdf document encryption
     */
    public byte[] getUserPassword() {
        // Only a byte[] value counts; a String or other type returns null, so the document is
        // opened and stamped without that password. The stored array itself is returned.
        Object value = getSignProperties().get("pdf.user.password");

        if(value != null && value instanceof byte[]) value = (byte[]) value;
        else value = null;

        return (byte[]) value;
    }

    /**
     * Returns byte array for owner password usually used for pdf document encryption
     */
    public byte[] getOwnerPassword() {
        // Same rules as getUserPassword; when set, this password takes priority over the user
        // password for opening the document.
        Object value = getSignProperties().get("pdf.owner.password");

        if(value != null && value instanceof byte[]) value = (byte[]) value;
        else value = null;

        return (byte[]) value;
    }
}
