/*
 * Detects the format and type of signature files and pairs signature files with the data files
 * beside them. Format detection tries ETSI parsing first, then PDF, and PDF is tried only for .pdf
 * names. Type detection asks UniETSI for ETSI files and treats every PDF as IMPLICIT. The file
 * helpers open and close their own streams and mostly turn parse and I/O failures into UNKNOWN,
 * false or null. The export is the exception: it throws after checking type and then format,
 * before writing the embedded content to a file.
 */
package pl.pelritec.android.cryptoapi.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.etsi.UniETSI;
import pl.pelritec.android.cryptoapi.etsi.UniETSIException;
import pl.pelritec.android.cryptoapi.pdf.PDFUtil;

public class SignatureUtils {

  protected static final Logger log = LoggerFactory.getLogger(SignatureUtils.class.getSimpleName());
  /**
   * Extensions tried in order when looking for an ETSI signature beside a data file; a missing
   * leading dot is added at lookup.
   */
  public static final String[] ETSI_SIG_EXTS = { "sig" };

  /**
   * ETSI is checked first, so a file that both parsers accept is reported as ETSI; each check
   * opens the file separately.
   */
  public static SignatureFormat getSignatureFormat(File signatureFile) {
    if (isETSISignature(signatureFile)) {
      return SignatureFormat.ETSI;
    } else if (isPDFSignature(signatureFile)) {
      return SignatureFormat.PDF;
    } else {
      return SignatureFormat.UNKNOWN;
    }
  }

  public static SignatureType getSignatureType(File signatureFile) {
    return getSignatureType(signatureFile, null);
  }

  /**
   * A non-null fmt skips format detection, so callers can reuse a format they already have. For
   * ETSI the file is parsed again to read its type, and a parse error gives UNKNOWN instead of an
   * exception.
   */
  public static SignatureType getSignatureType(File signatureFile, SignatureFormat fmt) {
    final SignatureFormat sf;
    if (fmt != null) {
      sf = fmt;
    } else {
      sf = getSignatureFormat(signatureFile);
    }
    switch (sf) {
    case ETSI:
      FileInputStream is = null;
      try {
        is = new FileInputStream(signatureFile);
        final UniETSI u = UniETSI.getInstance();
        final SignatureType signatureType = u.getSignatureType(is);
        switch (signatureType) {
        case EXPLICIT:
          return SignatureType.EXPLICIT;
        case IMPLICIT:
          return SignatureType.IMPLICIT;
        default:
          return SignatureType.UNKNOWN;
        }
      } catch (Exception ex) {
        log.error("Bład podczas sprawdzania typu podpisu", ex);
        return SignatureType.UNKNOWN;
      } finally {
        IOUtils.closeQuietly(is);
      }
    case PDF:
      return SignatureType.IMPLICIT;
    // XADES and UNKNOWN formats both end here as UNKNOWN.
    default:
      return SignatureType.UNKNOWN;
    }
  }

  /**
   * A stream counts as ETSI whenever getSignatureType returns without throwing; the returned type
   * is ignored, and the stream is left open and partly read.
   */
  public static boolean isETSISignature(InputStream is) {
    final UniETSI u = UniETSI.getInstance();
    try {
      u.getSignatureType(is);
      return true;
    } catch (Exception e) {
      log.debug("Błąd podczas parsowania podpisu ETSI", e);
      return false;
    }
  }

  /**
   * Any failure to open or parse the file returns false, and the stream is closed in every case.
   */
  public static boolean isETSISignature(File file) {
    FileInputStream fis = null;
    try {
      fis = FileUtils.openInputStream(file);
      return isETSISignature(fis);
    } catch (Exception ex) {
      log.debug("Błąd podczas otwierania strumienia danych pliku podpisu ETSI/CAdES", ex);
    } finally {
      IOUtils.closeQuietly(fis);
    }
    return false;
  }

  /**
   * True only when the PDF parser lists at least one signature name; a PDF without signatures, a
   * null list or a parse error all give false.
   */
  public static boolean isPDFSignature(InputStream is) {
    boolean result = false;
    try {
      final List<String> fNames = PDFUtil.getSignatureNames(is);
      if (fNames != null && !fNames.isEmpty()) {
        result = true;
      }
    } catch (Exception e) {
      log.debug("Błąd podczas parsowania podpisu ETSI", e);
    }
    return result;
  }

  public static boolean isPDFSignature(File file) {
    boolean result = false;
    // A file without a .pdf extension, checked case-insensitively by lower-casing the name, is
    // never opened and gives false.
    if (FilenameUtils.isExtension(file.getName().toLowerCase(), "pdf")) {
      FileInputStream fis = null;
      try {
        fis = FileUtils.openInputStream(file);
        result = isPDFSignature(fis);
      } catch (Exception ex) {
        log.error("Błąd podczas otwierania strumienia danych pliku podpisu PDF", ex);
      } finally {
        IOUtils.closeQuietly(fis);
      }
    }
    return result;
  }

  /**
   * Builds a candidate by appending each extension to the full path, so /d/a.txt gives
   * /d/a.txt.sig. It returns the first candidate that exists and parses as ETSI, else null.
   */
  public static File findETSISignatureForFile(File ipFile) {
    if (ipFile == null || !ipFile.isFile()) {
      return null;
    }
    final String filePath = ipFile.getAbsolutePath();
    for (String ext : ETSI_SIG_EXTS) {
      // buduj ścieżkę pliku
      // provide dot prefix to extensions, if not present
      if (!ext.startsWith(".")) {
        ext = "." + ext;
      }
      final File inputFile = new File(filePath + ext);
      if (!inputFile.exists()) {
        continue;
      }
      if (isETSISignature(inputFile)) {
        return inputFile;
      }
    }

    return null;

  }

  /**
   * Strips the last extension from a file that parses as ETSI, so /d/a.txt.sig gives /d/a.txt. The
   * stripped file is returned only if it exists; a non-ETSI or missing input yields null.
   */
  public static File findSignedFileForSignature(File ipFile) {
    if (ipFile == null || !ipFile.isFile()) {
      return null;
    }
    final String filePath;
    // próbuj jako podpis ETSI
    if (isETSISignature(ipFile)) {
      filePath = ipFile.getAbsolutePath();
      final String newPath = FilenameUtils.removeExtension(filePath);
      File f = new File(newPath);
      if (f.exists()) {
        return f;
      } else {
        return null;
      }
    }

    return null;
  }

  /**
   * Writes the content embedded in an ETSI signature of IMPLICIT type to outputFile, and can
   * schedule that file for deletion at JVM exit. Type is checked before format, so a PDF passes
   * the type check as IMPLICIT and is then rejected by the format check.
   */
  public static void exportETSISignatureContent(File signatureFile, File outputFile, boolean deleteOnExit) throws IOException,
      UniETSIException {
    final SignatureType signatureType = getSignatureType(signatureFile);
    if (signatureType.isUnknown()) {
      throw new IOException("Unknown signature type");
    }
    if (!signatureType.isInternal()) {
      throw new IOException("Could export data only from internal signature");
    }

    final SignatureFormat sf = getSignatureFormat(signatureFile);
    if (sf.isUnknown()) {
      throw new IOException("Unknown signature format");
    }
    if (!sf.isEtsi()) {
      throw new IOException("Could export data only from ETSI signature");
    }
    FileInputStream istream = null;
    ByteArrayOutputStream ostream = null;
    FileOutputStream fos = null;
    try {
      final UniETSI u = UniETSI.getInstance();
      istream = new FileInputStream(signatureFile);
      ostream = new ByteArrayOutputStream();
      // The whole content is buffered in memory before outputFile is created, so a failure while
      // reading the content leaves no output file behind.
      u.getContent(istream, ostream);
      // Releases the input before writing; closing it again in finally does no harm, since
      // closeQuietly ignores errors.
      IOUtils.closeQuietly(istream);
      fos = new FileOutputStream(outputFile);
      IOUtils.write(ostream.toByteArray(), fos);
      IOUtils.closeQuietly(fos);
      if (deleteOnExit) {
        FileUtils.forceDeleteOnExit(outputFile);
      }
    } finally {
      IOUtils.closeQuietly(istream);
      IOUtils.closeQuietly(ostream);
      IOUtils.closeQuietly(fos);
    }
  }

}
