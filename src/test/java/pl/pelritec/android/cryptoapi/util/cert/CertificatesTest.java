/*
 * Checks certificate helpers against a test PKI: building a certification path from the
 * certificate stores, reading usage and info fields, converting between JDK and IAIK certificate
 * objects, reading a policy user notice and keeping policy sets apart per processor. Providers are
 * set up once before all tests and cleaned up after them. TestPki supplies certificates by name
 * and puts the CA into the stores. Tests that change shared state, such as the store list or the
 * default policy set, restore it in a finally block so later tests find it as before.
 */
package pl.pelritec.android.cryptoapi.util.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.TestPki;
import pl.pelritec.android.cryptoapi.certificatestoremanager.CertificationPath;
import pl.pelritec.android.cryptoapi.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.android.cryptoapi.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.android.cryptoapi.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.android.cryptoapi.certpolicies.CertPoliciesProcessor;
import pl.pelritec.android.cryptoapi.provider.ProviderManager;

public class CertificatesTest {

    @BeforeClass
    public static void setUp() {
        ProviderManager.getInstance().setupProviders();
    }

    @AfterClass
    public static void cleanup() {
        ProviderManager.getInstance().cleanupProviders();
    }

    @Test
    public void certificationPathFromStoreHoldingCa() throws Exception {
        TestPki ee = TestPki.get("cert-plain");
        // The path can only be completed with the CA in the stores. The path then lists the
        // end-entity certificate first and the CA second.
        TestPki.addCaToStores();
        UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
        CertificationPath path = csm.getCertificationPath(ee.cert);
        assertTrue(path.isComplete());
        assertEquals(Arrays.asList(ee.cert, TestPki.get("ca").cert), path.getPath());

        // Clearing the cache too means the second lookup cannot be served from what the first one
        // found.
        csm.removeCertificateStore("TEST");
        csm.clearCertificateCache();
        try {
            csm.getCertificationPath(ee.cert);
            fail("a path was built without the CA");
        } catch (UniCertificateStoreManagerException expected) {
        } finally {
            // The CA is put back so that other tests needing the path still get it.
            TestPki.addCaToStores();
        }
    }

    @Test
    public void qualifiedAndPlainCertificates() throws Exception {
        X509Certificate qualified = TestPki.get("cert-qualified", true).cert;
        X509Certificate plain = TestPki.get("cert-plain").cert;
        assertTrue(CertificateUsage.isQualified(qualified));
        assertFalse(CertificateUsage.isQualified(plain));
        assertTrue(CertificateUsage.isForDigitalSignature(plain));
        assertFalse(CertificateUsage.isCaCert(plain));
        assertTrue(CertificateUsage.isCaCert(TestPki.get("ca").cert));
        // The qualified certificate yields exactly one key usage string, the library's Polish
        // label.
        assertEquals(Arrays.asList("Realizacja usług niezaprzeczalności"),
                Arrays.asList(CertificateUsage.getKeyUsageStrings(qualified)));

        // The serial is expected as uppercase hex without leading zeros. For example, a serial of
        // 255 gives "FF".
        assertEquals(plain.getSerialNumber().toString(16).toUpperCase(), CertificateInfoUtil.getSerialNumberString(plain));
        // Key length in bits. The helper takes the IAIK form, so the certificate is converted
        // first.
        assertEquals(2048, CertificateInfoUtil.getPublicKeyLength(CertificateUtils.convert(qualified)));
        assertTrue(CertificateInfoUtil.getSubjectAndSerialNumberString(qualified).contains("cert-qualified"));
    }

    @Test
    public void convertBothWays() throws Exception {
        TestPki ee = TestPki.get("cert-plain");
        FileInputStream in = new FileInputStream(ee.certPem);
        X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        in.close();
        iaik.x509.X509Certificate iaik = CertificateUtils.convert(jdk);
        // Both objects must carry the same DER encoding.
        assertArrayEquals(jdk.getEncoded(), iaik.getEncoded());
        X509Certificate back = CertificateUtils.convert(iaik);
        assertFalse(back instanceof iaik.x509.X509Certificate);
        // The converted-back certificate is a plain JDK object, and it must still equal the
        // original, which for certificates compares the encoded forms.
        assertEquals(jdk, back);
    }

    /** The PKCS#1 form of the key of a certificate that the JDK read is that of the library's copy. */
    @Test
    public void pkcs1PublicKeyOfAJdkCertificate() throws Exception {
        iaik.x509.X509Certificate iaik = TestPki.get("cert-plain").cert;
        X509Certificate jdk = CertificateUtils.convert(iaik);
        assertArrayEquals(CertificateInfoUtil.getPkcs1PublicKeyTLV(iaik), CertificateInfoUtil.getPkcs1PublicKeyTLV(jdk));
        assertArrayEquals(CertificateInfoUtil.getPkcs1PublicKeyV(iaik), CertificateInfoUtil.getPkcs1PublicKeyV(jdk));
    }

    /** A user notice that holds only its explicit text gives that text. */
    @Test
    public void userNoticeWithOnlyExplicitText() throws Exception {
        // The result is unused. The call comes before the openssl command, which signs with
        // cert-plain.key in TestPki.DIR.
        TestPki.get("cert-plain");
        // The config holds one policy whose user notice has only explicitText, with no notice
        // reference.
        Files.write(new File(TestPki.DIR, "notice.cnf").toPath(), ("[ext]\ncertificatePolicies=@pol\n[pol]\n"
                + "policyIdentifier=1.2.3.4\nuserNotice.1=@notice\n[notice]\nexplicitText=\"Test notice\"\n").getBytes());
        TestPki.openssl("x509", "-new", "-subj", "/CN=notice", "-key", "cert-plain.key", "-extfile", "notice.cnf",
                "-extensions", "ext", "-out", "notice.pem");
        // Parsed by IAIK but held as the JDK type, so the helper is called through its JDK-typed
        // signature.
        X509Certificate cert = new iaik.x509.X509Certificate(Files.newInputStream(new File(TestPki.DIR, "notice.pem").toPath()));
        assertEquals("Test notice", CertificateInfoUtil.getPolicyQualifierUserNotice(cert));
    }

    /** Policies added to one processor leave the default set, and so the next processor, as they were. */
    @Test
    public void policiesAddedToOneProcessorStayInIt() throws Exception {
        // The default policy set is static and shared. reloadPolicies in finally restores it for
        // other tests.
        CertPoliciesProcessor.setDefaultPolicySet(new HashSet<String>(Arrays.asList("1.2.3.4")));
        try {
            new CertPoliciesProcessor().addToUserInitialPolicySet("1.2.3.5");
            // A processor made afterwards starts from the default set alone.
            assertEquals(Collections.singleton("1.2.3.4"), new CertPoliciesProcessor().getUserInitialPolicySet());
        } finally {
            CertPoliciesProcessor.reloadPolicies();
        }
    }
}
