/*
 * Signs a fixed text through UniETSI with one end entity, adds a second signer, and checks the
 * result in detached (EXPLICIT) and enveloped (IMPLICIT) form. Each test first reads the signature
 * back through UniETSI, then writes it to TestPki.DIR and has the openssl cms tool verify it
 * twice: once unchanged and once after one bit of the signed data is flipped. setUp must register
 * the providers and the CA store before any signing, and cleanup undoes the provider setup.
 */
package pl.pelritec.android.cryptoapi.etsi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.TestPki;
import pl.pelritec.android.cryptoapi.provider.ProviderManager;
import pl.pelritec.android.cryptoapi.util.SignatureType;
import pl.pelritec.android.cryptoapi.util.SignatureUtils;

public class UniETSITest {

    private static final byte[] DATA = "Dokument do podpisu\n".getBytes();

    @BeforeClass
    public static void setUp() throws Exception {
        ProviderManager.getInstance().setupProviders();
        TestPki.addCaToStores();
    }

    @AfterClass
    public static void cleanup() {
        ProviderManager.getInstance().cleanupProviders();
    }

    /**
     * addSign is given the data again alongside the first signature, which it needs when that
     * signature is detached and carries no content.
     */
    private static byte[] sign(SignatureType type) throws Exception {
        TestPki first = TestPki.get("etsi-first");
        ByteArrayOutputStream sig = new ByteArrayOutputStream();
        UniETSI.getInstance().sign(new ByteArrayInputStream(DATA), first.cert, first.key, type, sig);
        TestPki second = TestPki.get("etsi-second");
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        UniETSI.getInstance().addSign(new ByteArrayInputStream(sig.toByteArray()),
                new ByteArrayInputStream(DATA), second.cert, second.key, both);
        return both.toByteArray();
    }

    /**
     * Signer order must follow signing order: index 0 is the first signer and index 1 the one
     * added later. The first signer's mode is 2 for a detached signature and 1 for an enveloped
     * one.
     */
    private static void checkTwoSigners(byte[] signature, SignatureType type) throws Exception {
        UniETSI etsi = UniETSI.getInstance();
        assertEquals(type, etsi.getSignatureType(new ByteArrayInputStream(signature)));
        List<ETSISignatureInfo> infos = etsi.getSignatures(new ByteArrayInputStream(signature));
        assertEquals(2, infos.size());
        assertEquals(TestPki.get("etsi-first").cert, infos.get(0).getCertificate());
        assertEquals(TestPki.get("etsi-second").cert, infos.get(1).getCertificate());
        assertNotNull(infos.get(1).getSigningTime());
        assertEquals(type == SignatureType.EXPLICIT ? 2 : 1, infos.get(0).getSignMode());
    }

    /** CMS as OpenSSL reads it (-noverify skips only the certificate chain); fails on changed data. */
    private static void opensslVerifies(File signature, File content, boolean accepted) throws Exception {
        try {
            // Without a content file, openssl checks the content embedded in the signature.
            // -binary stops it from changing line endings, so the bytes it checks are the bytes
            // that were signed.
            if (content == null) {
                TestPki.openssl("cms", "-verify", "-noverify", "-binary", "-inform", "DER", "-in", signature.getPath(),
                        "-out", "/dev/null");
            } else {
                TestPki.openssl("cms", "-verify", "-noverify", "-binary", "-inform", "DER", "-in", signature.getPath(),
                        "-content", content.getPath(), "-out", "/dev/null");
            }
            // Reached only when openssl exited with status zero. If rejection was expected, the
            // AssertionError thrown here is not an IllegalStateException, so it escapes the catch
            // and fails the test.
            assertTrue("changed data verified", accepted);
        } catch (IllegalStateException rejected) {
            // TestPki.openssl throws IllegalStateException on a non-zero exit, and openssl's
            // output becomes the assertion message.
            assertFalse(rejected.getMessage(), accepted);
        }
    }

    @Test
    public void detachedSignatureWithSecondSigner() throws Exception {
        byte[] signature = sign(SignatureType.EXPLICIT);
        checkTwoSigners(signature, SignatureType.EXPLICIT);

        File data = new File(TestPki.DIR, "document.txt");
        File sigFile = new File(TestPki.DIR, "document.txt.sig");
        Files.write(data.toPath(), DATA);
        Files.write(sigFile.toPath(), signature);
        // The data file and its ".sig" sibling must each be found from the other, and are compared
        // as absolute files.
        assertEquals(sigFile.getAbsoluteFile(), SignatureUtils.findETSISignatureForFile(data));
        assertEquals(data.getAbsoluteFile(), SignatureUtils.findSignedFileForSignature(sigFile));
        opensslVerifies(sigFile, data, true);
        byte[] changed = DATA.clone();
        // Flipping the low bit of the first byte turns 'D' (0x44) into 'E' (0x45): the length
        // stays the same and only the digest changes.
        changed[0] ^= 1;
        Files.write(data.toPath(), changed);
        opensslVerifies(sigFile, data, false);
    }

    @Test
    public void envelopedSignatureWithSecondSigner() throws Exception {
        byte[] signature = sign(SignatureType.IMPLICIT);
        checkTwoSigners(signature, SignatureType.IMPLICIT);

        ByteArrayOutputStream content = new ByteArrayOutputStream();
        UniETSI.getInstance().getContent(new ByteArrayInputStream(signature), content);
        assertArrayEquals(DATA, content.toByteArray());

        File sigFile = new File(TestPki.DIR, "enveloped.txt.sig");
        File exported = new File(TestPki.DIR, "exported.txt");
        Files.write(sigFile.toPath(), signature);
        SignatureUtils.exportETSISignatureContent(sigFile, exported, false);
        assertArrayEquals(DATA, Files.readAllBytes(exported.toPath()));

        opensslVerifies(sigFile, null, true);
        String text = new String(signature, "ISO-8859-1");
        // ISO-8859-1 keeps one char per byte, so the index of the first occurrence of the text is
        // also its byte offset in the signature. If the text were not embedded, indexOf would
        // return -1 and the array write would throw ArrayIndexOutOfBoundsException.
        signature[text.indexOf(new String(DATA, "ISO-8859-1"))] ^= 1;
        Files.write(sigFile.toPath(), signature);
        opensslVerifies(sigFile, null, false);
    }
}
