package pl.pelritec.android.cryptoapi.pdf;

import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.exceptions.InvalidPdfException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfEncryptor;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Klasa narzędziowa udostępniająca funkcje umożliwiające weryfikowanie typu
 * pliku, sprawdzanie zaszyfrowania i pobranie informacji o podpisie z dokumentu PDF
 * 
 */
public class PDFUtil {

    /**
     * Metoda pozwala zweryfikować czy plik ma rozszerzenie PDF
     * 
     * @param pdfFile
     *            Plik PDF.
     * 
     * @return True, gdy plik jest plikem PDF, False w przeciwnym przypadku.
     */
    public static boolean isPDFFile(File pdfFile) {
        // Upper-casing makes the check case-insensitive, so "doc.pdf" becomes "DOC.PDF" and
        // matches. Only the name is checked, not the content, and a null file throws
        // NullPointerException.
        return FilenameUtils.isExtension(pdfFile.getName().toUpperCase(), "PDF");
    }

    /**
     * Metoda pozwala określić czy plik PDF jest chroniony hasłem.
     * 
     * @param pdfFile
     *            Plik PDF.
     * @return True, gdy plik jest plikem zabezpieczonym hasłem, False w
     *         przeciwnym przypadku.
     * @throws IOException
     */
    public static boolean isUserPass(File pdfFile) throws IOException {
        // Returns true only when opening without a password throws BadPasswordException. A file
        // that opens without one gives false, even if it is encrypted. Other I/O errors propagate.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(pdfFile);
            PdfReader reader = new PdfReader(fis);
            reader.close();
            return false;
        } catch (BadPasswordException e) {
            return true;
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Metoda sprawdza czy plik PDF jest zaszyfrowany
     * 
     * @param pdfFile
     *            Plik PDF
     * @return True, gdy plik jest zaszyfrowany, False w przeciwnym przypadku.
     * @throws IOException
     */
    public static boolean isEncrypted(File pdfFile) throws IOException {
        return isEncrypted(pdfFile, null);
    }

    /**
     * Metoda sprawdza czy plik PDF jest zaszyfrowany hasłem
     * 
     * @param pdfFile
     *            Plik PDF
     * @param userpass
     *            Hasło do PDF
     * @return True, gdy plik jest zaszyfrowany, False w przeciwnym przypadku.
     * @throws IOException
     */
    public static boolean isEncrypted(File pdfFile, byte[] userpass) throws IOException {
        byte[] usrpass = userpass;
        FileInputStream fis = null;
        PdfReader reader = null;
        try {
            fis = new FileInputStream(pdfFile);
            // ArrayUtils.isNotEmpty treats both null and a zero-length array as "no password", so
            // either one opens the file plainly.
            if (ArrayUtils.isNotEmpty(usrpass))
                reader = new PdfReader(fis, usrpass);
            else
                reader = new PdfReader(fis);
            String s = PdfEncryptor.getPermissionsVerbose(reader.getPermissions());
            System.out.println(s);
            boolean isEncrypted = reader.isEncrypted();
            reader.getPermissions();
            reader.close();
            return isEncrypted;
        } finally {
            IOUtils.closeQuietly(fis);
            if (reader != null)
                reader.close();
        }
    }

    /**
     * Metoda umożliwia pobranie listy identyfikatorów podpisów znajdujących się
     * w dokumencie.
     * 
     * @param pdfFile
     *            Dokument, z którego mają zostać odczytane dane o
     *            identyfikatorach podpisów.
     * 
     * @return Lista identyfikatorów podpisów.
     * @throws IOException
     */
    public static List<String> getSignatureNames(File pdfFile) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(pdfFile);
            // This overload opened the stream, so it closes it. The stream overload leaves its
            // argument open.
            return getSignatureNames(fis);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Metoda umożliwia pobranie listy identyfikatorów podpisów znajdujących się
     * w dokumencie.
     * 
     * @param pdf
     *            Strumień danych dokumentu, z którego mają zostać odczytane dane o
     *            identyfikatorach podpisów.
     * 
     * @return Lista identyfikatorów podpisów.
     * @throws IOException
     */
    public static List<String> getSignatureNames(InputStream pdf) throws IOException {
    	// Document timestamp entries are left out, so only ordinary signatures are returned, in
    	// the order AcroFields reports them. A dictionary without /Type gives null, which never
    	// equals DOCUMENT_TIMESTAMP, so that entry is kept. A non-name /Type fails the cast.
    	// Neither the reader nor the stream is closed here.
    	List<String> result = new ArrayList<String>();
        try {
            PdfReader reader = new PdfReader(pdf);
            AcroFields fields = reader.getAcroFields();
            ArrayList<String> names = fields.getSignatureNames();
            for (String name : names) {
                PdfDictionary signatureDictionary = fields.getSignatureDictionary(name);
                PdfName type = (PdfName) signatureDictionary.get(PdfName.TYPE);
                if (!PdfNames.DOCUMENT_TIMESTAMP.equals(type)) {
                	result.add(name);
                }
            }
        } catch (InvalidPdfException ignored) {
        	// An unparsable PDF yields an immutable empty list instead of an exception. Other
        	// IOExceptions still propagate.
        	result = Collections.emptyList();
        }
        
        return result;
    }

    /**
     * Metoda umożliwia pobranie miejsca złożenia podpisu w dokumencie pdf.
     * 
     * @param pdf
     *            Dokument PDF, z którego mają zostać odczytane informacje o
     *            miejscu podpisu.
     * @param signatureName
     *            Identyfikator podpisu, z którego ma zostać odczytane miejsce
     *            jego złożenia.
     * 
     * @return Miejsce złożenia podpisu w dokumencie
     * @throws IOException
     * @throws UniPDFException
     */
    public static String getLocation(InputStream pdf, String signatureName) throws IOException, UniPDFException {
        try {
            PdfReader reader = new PdfReader(pdf);
            AcroFields af = reader.getAcroFields();

            ArrayList<String> names = af.getSignatureNames();
            if (names.isEmpty()) {
                throw new IllegalArgumentException("No signatures found in document");
            }
            // Names are compared exactly and case-sensitively. Unlike getSignatureNames, document
            // timestamp entries can match here.
            for (String name : names) {
                if (name.equals(signatureName)) {
                    PdfDictionary dic = af.getSignatureDictionary(name);
                    return dic.getAsString(PdfName.LOCATION).toString();

                }
            }
            throw new IllegalArgumentException("No signatures with id '" + signatureName + "' found in document");

        } catch (IllegalArgumentException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UniPDFException(ex);
        }
    }

    /**
     * 
     * Metoda pobierająca przyczynę podpisania dokumentu
     * 
     * @param pdf
     *            Dokument PDF, z którego ma zostać odczytana przyczyna podpisu.
     * @param signatureName
     *            Identyfikator podpisu.
     * @return Przyczyna podpisania dokumentu
     * @throws IOException
     * @throws UniPDFException
     */
    public static String getReason(InputStream pdf, String signatureName) throws IOException, UniPDFException {
        try {
            PdfReader reader = new PdfReader(pdf);
            AcroFields af = reader.getAcroFields();

            ArrayList<String> names = af.getSignatureNames();
            if (names.isEmpty()) {
                throw new IllegalArgumentException("No signatures found in document");
            }
            for (String name : names) {
                if (name.equals(signatureName)) {
                    PdfDictionary dic = af.getSignatureDictionary(name);
                    return dic.getAsString(PdfName.REASON).toString();

                }
            }
            throw new IllegalArgumentException("No signatures with id '" + signatureName + "' found in document");

        } catch (IllegalArgumentException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UniPDFException(ex);
        }
    }

    /**
     * Metoda umożliwia wyszukanie podpisu w formacie PKCS#7 z dokumentu PDF
     * 
     * @param pdf
     *            Dokument PDF, z którego mają zostać odczytane informacje o
     *            podpisie.
     * @param signatureId
     *            Identyfikator podpisu, z którego ma zostać odczytany podpisu
     *            wyrażony w strukturze PKCS#7.
     * 
     * @return Tablica bajtów podpisu wyrażona w formacie PKCS#7.
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws UniPDFException
     */
    public static byte[] getSignature(InputStream pdf, String signatureId) throws IllegalArgumentException, IOException,
            UniPDFException {

        PdfReader reader;
        try {
            reader = new PdfReader(pdf);
            return getSignature(reader, signatureId);
        } catch (InvalidPdfException ex) {
            throw new IllegalArgumentException("Unsupported PDF file", ex);
        }

    }

    /**
     * Metoda umożliwia wyszukanie podpisu w formacie PKCS#7 z dokumentu PDF
     * 
     * @param reader Reader dokumentu PDF, z którego mają zostać odczytane informacje o
     *            podpisie.
     * @param signatureId
     *            Identyfikator podpisu, z którego ma zostać odczytany podpisu
     *            wyrażony w strukturze PKCS#7.
     * 
     * @return Tablica bajtów podpisu wyrażona w formacie PKCS#7.
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws UniPDFException
     */
    public static byte[] getSignature(PdfReader reader, String signatureId) throws IllegalArgumentException, IOException,
            UniPDFException {
        try {
            AcroFields af = reader.getAcroFields();

            ArrayList<String> names = af.getSignatureNames();
            if (names.isEmpty()) {
                throw new IllegalArgumentException("No signatures found in document");
            }
            for (String name : names) {
                if (name.equals(signatureId)) {
                    PdfDictionary dic = af.getSignatureDictionary(name);
                    // Returns the raw bytes of /Contents without decoding. A missing entry ends as
                    // UniPDFException through the catch-all.
                    byte[] pkcs7EncodedStructure = dic.getAsString(PdfName.CONTENTS).getOriginalBytes();
                    return pkcs7EncodedStructure;
                }
            }
            throw new IllegalArgumentException("No signatures with id '" + signatureId + "' found in document");
        } catch (IllegalArgumentException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UniPDFException(ex);
        }
    }

    /**
     * Metoda poszukująca w dokumencie PDF pierwszego znacznika czasu po podanym
     * podpisie.
     * 
     * @param reader
     *            Czytnik dokumentu PDF, zawierającego pierwszy znacznik czasu
     *            do odszukania.
     * @param signatureName
     *            Identyfikator podpisu, po którym ma nastąpić szukanie
     *            znacznika czasu.
     * 
     * @return Identyfikator odszukanego znacznika czasu w formacie
     *         {@link java.lang.String}.
     */
    public static String getFirstDocumentTimeStampName(PdfReader reader, String signatureName) {
    	// Returns null when the name is absent, when it is the last entry, or when no document
    	// timestamp follows it. Only entries after the signature are searched. For example, with
    	// names [s1, ts1, s2, ts2], s1 gives ts1, s2 gives ts2, and ts2 gives null.
    	String result = null;
        AcroFields acroFields = reader.getAcroFields();
        ArrayList<String> names = acroFields.getSignatureNames();
        int signatureIndex = names.indexOf(signatureName);
        // The size check is only an early exit. An iterator starting past the last entry would
        // find nothing anyway.
        if (signatureIndex != -1 && signatureIndex != names.size() - 1) {
            ListIterator<String> it = names.listIterator(signatureIndex + 1);
            while (it.hasNext()) {
                String name = it.next();
                PdfDictionary signatureDictionary = acroFields.getSignatureDictionary(name);
                PdfName type = (PdfName) signatureDictionary.get(PdfName.TYPE);
                if (PdfNames.DOCUMENT_TIMESTAMP.equals(type)) {
                    result = name;
                	break;
                }
            }
        }

        return result;
    }
}
