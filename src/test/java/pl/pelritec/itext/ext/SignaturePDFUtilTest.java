/*
 * Tests that add long-term validation data and signature timestamps to signed PDFs.
 * UniPDFTest.signedPdf gives a document with two signatures when passed true and one signature
 * when passed false. extendSignature takes a map from signature field name to certificates, CRLs
 * and OCSP responses, and writes a new PDF whose DSS holds them. getDSSFromPDF reads the DSS back,
 * either whole or as one signature's VRI entry. Every result must also pass UniPDF.validate, and
 * the class installs providers and adds the CA to the stores before any test.
 */
package pl.pelritec.itext.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.TestPki;
import pl.pelritec.android.cryptoapi.pdf.PDFUtil;
import pl.pelritec.android.cryptoapi.pdf.UniPDF;
import pl.pelritec.android.cryptoapi.pdf.UniPDFException;
import pl.pelritec.android.cryptoapi.pdf.UniPDFTest;
import pl.pelritec.android.cryptoapi.provider.ProviderManager;
import pl.pelritec.tsa.LocalTimeStampServer;

public class SignaturePDFUtilTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // Providers are installed before TestPki adds the CA to the stores. cleanup removes them
        // after the last test.
        ProviderManager.getInstance().setupProviders();
        TestPki.addCaToStores();
    }

    @AfterClass
    public static void cleanup() {
        ProviderManager.getInstance().cleanupProviders();
    }

    @Test
    public void dssHoldsGivenCertificatesCrlsAndOcspResponses() throws Exception {
        // Only the first of the two signatures is given validation data.
        byte[] signed = UniPDFTest.signedPdf(true);
        TestPki ca = TestPki.get("ca");
        X509V2CRLGenerator crlGen = new X509V2CRLGenerator();
        crlGen.setIssuerDN(ca.cert.getSubjectX500Principal());
        crlGen.setThisUpdate(new Date());
        // nextUpdate is one day (86,400,000 ms) after thisUpdate.
        crlGen.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
        crlGen.setSignatureAlgorithm("SHA256WithRSAEncryption");
        // One revoked serial, 7, with reason 0. It is checked in the DSS below to show that the
        // CRL passes through unchanged.
        crlGen.addCRLEntry(BigInteger.valueOf(7), new Date(), 0);
        BasicOCSPRespGenerator ocspGen = new BasicOCSPRespGenerator(ca.cert.getPublicKey());
        // The OCSP response reports GOOD for pdf-first's serial under a SHA-1 CertificateID built
        // with the CA certificate as issuer. It is signed by the CA key with no certificate chain
        // (null) through BC.
        ocspGen.addResponse(new CertificateID(CertificateID.HASH_SHA1, ca.cert,
                TestPki.get("pdf-first").cert.getSerialNumber()), CertificateStatus.GOOD);
        BasicOCSPResp ocsp = ocspGen.generate("SHA256WithRSA", ca.key, null, new Date(), "BC");

        List<String> names = PDFUtil.getSignatureNames(new ByteArrayInputStream(signed));
        // One list mixes all three kinds. The assertions below show that they land in separate
        // certificate, CRL and OCSP lists.
        Map<String, Collection<Object>> input = Collections.singletonMap(names.get(0),
                (Collection<Object>) Arrays.<Object>asList(ca.cert, crlGen.generate(ca.key, "BC"), ocsp));
        ByteArrayOutputStream extended = new ByteArrayOutputStream();
        SignaturePDFUtil.extendSignature(new ByteArrayInputStream(signed), extended, input);

        PdfDSSObject dss = SignaturePDFUtil.getDSSFromPDF(new ByteArrayInputStream(extended.toByteArray()));
        // The DSS holds exactly the one certificate given, and no chain certificates are added.
        assertEquals(Arrays.asList(ca.cert), dss.getCertList());
        assertEquals(BigInteger.valueOf(7), dss.getCrlList().get(0).getRevokedCertificates().iterator().next().getSerialNumber());
        assertEquals(1, dss.getOcspList().size());
        UniPDF.getInstance().validate(new ByteArrayInputStream(extended.toByteArray()));
    }

    /** Validation data added for the signature a second time comes on top of what the DSS already holds. */
    @Test
    public void dssKeepsEarlierCertificatesWhenExtendedAgain() throws Exception {
        byte[] signed = UniPDFTest.signedPdf(false);
        String name = PDFUtil.getSignatureNames(new ByteArrayInputStream(signed)).get(0);
        TestPki ca = TestPki.get("ca");
        TestPki signer = TestPki.get("pdf-first");
        ByteArrayOutputStream once = new ByteArrayOutputStream();
        // The first pass adds only the CA certificate. The second pass, reading the first's
        // output, adds only the signer's certificate.
        SignaturePDFUtil.extendSignature(new ByteArrayInputStream(signed), once,
                Collections.singletonMap(name, (Collection<Object>) Arrays.<Object>asList(ca.cert)));
        ByteArrayOutputStream twice = new ByteArrayOutputStream();
        SignaturePDFUtil.extendSignature(new ByteArrayInputStream(once.toByteArray()), twice,
                Collections.singletonMap(name, (Collection<Object>) Arrays.<Object>asList(signer.cert)));

        PdfDSSObject dss = SignaturePDFUtil.getDSSFromPDF(new ByteArrayInputStream(twice.toByteArray()));
        // Two distinct certificates remain, so the second pass kept the CA certificate instead of
        // replacing it.
        assertEquals(2, dss.getCertList().size());
        assertTrue(dss.getCertList().contains(ca.cert));
        assertTrue(dss.getCertList().contains(signer.cert));
    }

    /** A document signed three times, with validation data for its two earlier signatures. */
    @Test
    public void extendsTheEarlierSignaturesOfAThriceSignedDocument() throws Exception {
        ByteArrayOutputStream thrice = new ByteArrayOutputStream();
        TestPki signer = TestPki.get("pdf-first");
        // pdf-first adds a third signature to the two-signature document.
        UniPDF.getInstance().addSign(new ByteArrayInputStream(UniPDFTest.signedPdf(true)), signer.cert, signer.key, thrice);
        final AcroFields fields = new PdfReader(thrice.toByteArray()).getAcroFields();
        List<String> names = PDFUtil.getSignatureNames(new ByteArrayInputStream(thrice.toByteArray()));
        // Names are sorted by the revision each signature covers, earliest first. Index 0 and 1
        // are then the earlier two signatures, and 2 is the newest.
        Collections.sort(names, (a, b) -> fields.getRevision(a) - fields.getRevision(b));
        assertEquals(3, names.size());

        TestPki ca = TestPki.get("ca");
        // The second signature is put before the first, so the result must not depend on the map
        // following document order.
        Map<String, Collection<Object>> input = new LinkedHashMap<String, Collection<Object>>();
        input.put(names.get(1), Arrays.<Object>asList(ca.cert));
        input.put(names.get(0), Arrays.<Object>asList(ca.cert));
        ByteArrayOutputStream extended = new ByteArrayOutputStream();
        SignaturePDFUtil.extendSignature(new ByteArrayInputStream(thrice.toByteArray()), extended, input);

        for (String name : names.subList(0, 2)) {
            // The two-argument form reads the VRI entry of the named signature, and each must hold
            // exactly the CA certificate.
            PdfDSSObject vri = SignaturePDFUtil.getDSSFromPDF(new ByteArrayInputStream(extended.toByteArray()), name);
            assertEquals(Arrays.asList(ca.cert), vri.getCertList());
        }
        UniPDF.getInstance().validate(new ByteArrayInputStream(extended.toByteArray()));
    }

    @Test
    public void signatureTimestampFromLocalTsa() throws Exception {
        byte[] signed = UniPDFTest.signedPdf(false);
        // The local TSA is stopped in the finally block, even when a call or fail throws.
        LocalTimeStampServer tsa = new LocalTimeStampServer();
        ByteArrayOutputStream stamped = new ByteArrayOutputStream();
        ByteArrayOutputStream token = new ByteArrayOutputStream();
        try {
            try {
                // Arguments are the source, the output for the PDF, the output for the raw token,
                // and the TSA URL. A two-signature document is rejected with
                // IllegalArgumentException.
                SignaturePDFUtil.addSignatureTimestamp(new ByteArrayInputStream(UniPDFTest.signedPdf(true)), stamped,
                        token, tsa.getUrl());
                fail("a document with two signatures was time-stamped");
            } catch (IllegalArgumentException expected) {
            }
            SignaturePDFUtil.addSignatureTimestamp(new ByteArrayInputStream(signed), stamped, token, tsa.getUrl());
        } finally {
            tsa.stop();
        }

        // The field name is taken from the unstamped document, and stamping keeps it.
        String name = PDFUtil.getSignatureNames(new ByteArrayInputStream(signed)).get(0);
        SignerInformation signer = (SignerInformation) new CMSSignedData(
                SignaturePDFUtil.getSignatureFromPDF(stamped.toByteArray(), name)).getSignerInfos().getSigners().iterator().next();
        Attribute attr = signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        // Both sides are compared as DER re-encodings of the parsed token, so the stored attribute
        // must carry the same token that was returned.
        assertArrayEquals(ASN1Object.fromByteArray(token.toByteArray()).getDEREncoded(), attr.getAttrValues().getObjectAt(0).getDERObject().getDEREncoded());
        TimeStampToken tst = new TimeStampToken(new CMSSignedData(token.toByteArray()));
        // The token must validate against the local TSA certificate through BC.
        tst.validate(tsa.getCertificate(), "BC");
        // The message imprint must be SHA-1 over the signature value bytes, not over the document.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(signer.getSignature()),
                tst.getTimeStampInfo().getMessageImprintDigest());

        // The time-stamped signature validates, and no longer after a byte of the signed page content changed.
        byte[] pdf = stamped.toByteArray();
        UniPDF.getInstance().validate(new ByteArrayInputStream(pdf));
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets in pdf.
        String text = new String(pdf, "ISO-8859-1");
        // Finds the first "stream" after the first "/Length". "stream" is 6 bytes long, so +10
        // lands 4 bytes past the keyword, beyond its line end and inside the stream data, where
        // XOR 1 flips the lowest bit.
        pdf[text.indexOf("stream", text.indexOf("/Length")) + 10] ^= 1;
        try {
            // Validating the changed bytes must fail with UniPDFException.
            UniPDF.getInstance().validate(new ByteArrayInputStream(pdf));
            fail("a changed time-stamped document validated");
        } catch (UniPDFException expected) {
        }
    }
}
