/*
 * Tests for the key store and certificate file services: PKCS#12 reading, writing and checking,
 * PKCS#7 and .cer output, and RSA key generation. Where possible the files are cross-checked with
 * the openssl command line through TestPki, and written files go into TestPki.DIR.
 */
package pl.pelritec.pki.cryptomanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.security.provider.IAIK;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.TestPki;

public class CryptoManagerTest {

    @BeforeClass
    public static void provider() {
        IAIK.addAsProvider();
    }

    /** Checking a file leaves no handle on it open. */
    @Test
    public void verifyPKCS12ClosesTheFile() throws Exception {
        File p12 = TestPki.get("cm-ee").p12;
        assertTrue(PKCS12Service.verifyPKCS12(p12));
        String path = p12.getCanonicalPath();
        // Each entry under /proc/self/fd is a symbolic link to a file this process has open, so
        // the test relies on Linux procfs.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            for (Path fd : (Iterable<Path>) fds::iterator) {
                // A descriptor may close between listing and reading its link, such as the one the
                // listing itself uses, so the IOException is ignored.
                try {
                    assertNotEquals(path, Files.readSymbolicLink(fd).toString());
                } catch (IOException closedMeanwhile) {
                }
            }
        }
    }

    @Test
    public void pkcs12ReadWriteAndVerify() throws Exception {
        TestPki ee = TestPki.get("cm-ee");
        PKCS12Service fromOpenssl = new PKCS12Service(ee.p12, "secret".toCharArray());
        assertEquals(ee.cert, fromOpenssl.getCertificate()[0]);

        File written = new File(TestPki.DIR, "cm-written.p12");
        // This constructor writes a new file under the password "other", holding the key and the
        // chain end entity then CA.
        new PKCS12Service(written, "other".toCharArray(), fromOpenssl.getPrivateKey(),
                new X509Certificate[] { ee.cert, TestPki.get("ca").cert });
        assertTrue(PKCS12Service.verifyPKCS12(written));
        PKCS12Service read = new PKCS12Service(written, "other".toCharArray());
        assertArrayEquals(ee.key.getEncoded(), read.getPrivateKey().getEncoded());
        // openssl reads the written file with the new password, checking the format with a tool
        // outside this library.
        TestPki.openssl("pkcs12", "-in", written.getPath(), "-passin", "pass:other", "-noout");

        try {
            new PKCS12Service(written, "wrong".toCharArray());
            fail("a wrong password was accepted");
        } catch (PasswordException expected) {
        }
        // A PEM certificate file is not PKCS#12, and verifyPKCS12 reports that by returning false.
        assertFalse(PKCS12Service.verifyPKCS12(ee.certPem));
    }

    @Test
    public void pkcs7AndCerFilesWritten() throws Exception {
        X509Certificate[] certs = { TestPki.get("cm-ee").cert, TestPki.get("ca").cert };
        File p7 = new File(TestPki.DIR, "cm.p7b");
        new PKCS7Service(p7, certs);
        // Reading the PKCS#7 file back must return the certificates in the order they were
        // written.
        assertArrayEquals(certs, new PKCS7Service(p7).getCertificate());
        assertTrue(TestPki.openssl("pkcs7", "-inform", "DER", "-in", p7.getPath(), "-print_certs")
                .contains("CN = cm-ee"));
        File fromOpenssl = new File(TestPki.DIR, "openssl.p7b");
        // crl2pkcs7 -nocrl wraps the single certificate in a PKCS#7 file with no CRL, which the
        // service must read as well.
        TestPki.openssl("crl2pkcs7", "-nocrl", "-certfile", TestPki.get("cm-ee").certPem.getPath(), "-outform", "DER",
                "-out", fromOpenssl.getPath());
        assertArrayEquals(new X509Certificate[] { certs[0] }, new PKCS7Service(fromOpenssl).getCertificate());

        File cer = new File(TestPki.DIR, "cm.cer");
        new CerService(cer, new X509Certificate[] { certs[0] }, CerService.BINARY_ENC);
        // BINARY_ENC writes raw DER, identical to the certificate's getEncoded.
        assertArrayEquals(certs[0].getEncoded(), Files.readAllBytes(cer.toPath()));
    }

    @Test
    public void rsaKeyPairGenerated() throws Exception {
        KeyPairProducer producer = new KeyPairProducer(2048, "RSA");
        producer.generate();
        KeyPair pair = producer.getKeyPair();
        assertEquals(2048, ((RSAPublicKey) pair.getPublic()).getModulus().bitLength());
        // getPrivateKey must return the same private key as the pair from getKeyPair.
        assertEquals(pair.getPrivate(), producer.getPrivateKey());
    }
}
