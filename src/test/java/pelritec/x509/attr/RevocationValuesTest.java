/*
 * Builds a real CRL with the openssl command-line tool, carries it through a RevocationValues
 * attribute to DER and back, and then checks the decoded CRL. It must be byte-identical to the
 * original, verify under the CA key, list exactly the one revoked certificate, and fail a
 * signature check made with another key.
 */
package pelritec.x509.attr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.DerCoder;
import iaik.x509.X509CRL;
import iaik.x509.ocsp.BasicOCSPResponse;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.SignatureException;
import java.util.Vector;

import org.junit.Test;

import pl.pelritec.TestPki;

public class RevocationValuesTest {

    @Test
    public void opensslCrlCarriedAndRead() throws Exception {
        TestPki ca = TestPki.get("ca");
        TestPki revoked = TestPki.get("crl-revoked");
        // The openssl ca command reads this configuration from TestPki.DIR, because
        // TestPki.openssl runs the tool there; it names the index database and gives the CRL a
        // 30-day lifetime.
        Files.write(new File(TestPki.DIR, "crl.cnf").toPath(),
                "[ca]\ndefault_ca=d\n[d]\ndatabase=crl-index.txt\ndefault_md=sha256\ndefault_crl_days=30\n".getBytes());
        // The index has to exist before -revoke can record an entry in it, and starting it empty
        // means the generated CRL lists only this one revocation.
        Files.write(new File(TestPki.DIR, "crl-index.txt").toPath(), new byte[0]);
        String caPem = ca.certPem.getPath();
        TestPki.openssl("ca", "-config", "crl.cnf", "-cert", caPem, "-keyfile", "ca.key", "-revoke", revoked.certPem.getPath());
        TestPki.openssl("ca", "-config", "crl.cnf", "-cert", caPem, "-keyfile", "ca.key", "-gencrl", "-out", "ca.crl");
        X509CRL crl = new X509CRL(new FileInputStream(new File(TestPki.DIR, "ca.crl")));

        Vector<X509CRL> crls = new Vector<X509CRL>();
        crls.add(crl);
        RevocationValues read = new RevocationValues();
        // Round trip: the attribute holding the single CRL and an empty OCSP response list is
        // encoded to DER, parsed again and decoded into a fresh object, so the checks below see
        // only what survived encoding.
        read.decode(DerCoder.decode(DerCoder.encode(new RevocationValues(crls, new Vector<BasicOCSPResponse>()).toASN1Object())));
        assertEquals(1, read.getCRLs().size());
        X509CRL back = read.getCRLs().get(0);
        assertArrayEquals(crl.getEncoded(), back.getEncoded());
        back.verify(ca.cert.getPublicKey());
        assertNotNull(back.getRevokedCertificate(revoked.cert.getSerialNumber()));
        assertEquals(1, back.getRevokedCertificates().size());
        assertTrue(back.isRevoked(revoked.cert));
        // "crl-valid" may be created only here, after the CRL was generated, so it cannot appear
        // in it.
        assertFalse(back.isRevoked(TestPki.get("crl-valid").cert));
        // The only accepted outcome is a SignatureException; a verify that succeeds reaches fail.
        try {
            back.verify(revoked.cert.getPublicKey());
            fail("the CRL verified with another key");
        } catch (SignatureException expected) {
        }
    }
}
