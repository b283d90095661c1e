/*
 * Builds a one-page PDF with iText, signs it through UniPDF with a visible signature and an image,
 * adds a second signature, and checks listing, validation and file-level detection through PDFUtil
 * and SignatureUtils. A second test signs with only an owner password set and expects an encrypted
 * document that needs no user password. setUp must register the providers and the test CA before
 * any signing.
 */
package pl.pelritec.android.cryptoapi.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.TestPki;
import pl.pelritec.android.cryptoapi.provider.ProviderManager;
import pl.pelritec.android.cryptoapi.util.SignatureFormat;
import pl.pelritec.android.cryptoapi.util.SignatureUtils;

public class UniPDFTest {

    @BeforeClass
    public static void setUp() throws Exception {
        ProviderManager.getInstance().setupProviders();
        TestPki.addCaToStores();
    }

    @AfterClass
    public static void cleanup() {
        ProviderManager.getInstance().cleanupProviders();
    }

    /** An unsigned one-page PDF made with iText. */
    public static byte[] unsignedPdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter.getInstance(doc, out);
        doc.open();
        doc.add(new Paragraph("Umowa do podpisu"));
        doc.close();
        return out.toByteArray();
    }

    /** The document signed by "pdf-first" with a visible signature and image, then, if asked, by "pdf-second". */
    public static byte[] signedPdf(boolean twice) throws Exception {
        UniPDF first = UniPDF.getInstance();
        first.getSignProperties().put(PDFSignProperties.SIGNATURE_VISIBLE, "true");
        // The image path is relative, so the tests must run with the project root as the working
        // directory.
        first.getSignProperties().put(PDFSignProperties.SIGNATURE_IMAGE,
                Files.readAllBytes(Paths.get("src/main/res/raw/signature.png")));
        ByteArrayOutputStream once = new ByteArrayOutputStream();
        TestPki signer = TestPki.get("pdf-first");
        first.sign(new ByteArrayInputStream(unsignedPdf()), signer.cert, signer.key, once);
        if (!twice) {
            return once.toByteArray();
        }
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        signer = TestPki.get("pdf-second");
        // Signs the output of the first signing rather than the original, which is why two
        // signatures are expected below.
        UniPDF.getInstance().addSign(new ByteArrayInputStream(once.toByteArray()), signer.cert, signer.key, both);
        return both.toByteArray();
    }

    @Test
    public void signAddSignListAndValidate() throws Exception {
        byte[] signed = signedPdf(true);
        UniPDF pdf = UniPDF.getInstance();
        assertEquals(2, pdf.getSignatures(new ByteArrayInputStream(signed)).size());
        // A failed validation raises UniPDFException, so returning normally is the pass condition
        // here.
        pdf.validate(new ByteArrayInputStream(signed));

        File file = new File(TestPki.DIR, "signed.pdf");
        Files.write(file.toPath(), signed);
        assertEquals(2, PDFUtil.getSignatureNames(file).size());
        assertTrue(SignatureUtils.isPDFSignature(file));
        assertEquals(SignatureFormat.PDF, SignatureUtils.getSignatureFormat(file));
        assertFalse(PDFUtil.isEncrypted(file));

        // A byte of the page content stream (covered by both signatures) changed.
        String text = new String(signed, "ISO-8859-1");
        // Finds the first "/Length", then the next "stream" keyword after it, and adds 10. With
        // "stream\n" that lands 3 bytes into the stream data, and with "stream\r\n" 2 bytes in.
        // ISO-8859-1 keeps the char index equal to the byte index.
        signed[text.indexOf("stream", text.indexOf("/Length")) + 10] ^= 1;
        try {
            pdf.validate(new ByteArrayInputStream(signed));
            fail("a changed document validated");
        } catch (UniPDFException expected) {
        }
    }

    @Test
    public void ownerPasswordEncrypts() throws Exception {
        UniPDF pdf = UniPDF.getInstance();
        // With no user password set, the encrypted file still opens for reading, so its signature
        // names can be listed below without a password.
        pdf.getSignProperties().put(PDFSignProperties.OWNER_PASSWORD, "owner".getBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TestPki signer = TestPki.get("pdf-first");
        pdf.sign(new ByteArrayInputStream(unsignedPdf()), signer.cert, signer.key, out);

        File file = new File(TestPki.DIR, "encrypted.pdf");
        Files.write(file.toPath(), out.toByteArray());
        assertTrue(PDFUtil.isEncrypted(file));
        assertFalse(PDFUtil.isUserPass(file));
        assertEquals(1, PDFUtil.getSignatureNames(file).size());
    }
}
