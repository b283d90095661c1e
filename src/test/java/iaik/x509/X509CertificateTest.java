/*
 * Has openssl issue an end-entity certificate from the test CA with a set of extensions. The DER
 * is parsed with X509Certificate, and the encoding, serial number, signature and each extension's
 * decoded value are checked. The extension file is written first, then the key and request, then
 * the signed certificate, since each openssl step reads the previous step's output. A copy with
 * one byte of the subject name changed must then fail signature verification.
 */
package iaik.x509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.PolicyInformation;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.qualified.structures.etsi.QcEuCompliance;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import pl.pelritec.TestPki;

public class X509CertificateTest {

    /**
     * Computes SHA-1 over the RSA key's encode() output. The test expects this to equal the
     * identifiers openssl wrote for subjectKeyIdentifier=hash and authorityKeyIdentifier=keyid.
     */
    private static byte[] keyId(X509Certificate cert) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(((RSAPublicKey) cert.getPublicKey()).encode());
    }

    @Test
    public void opensslCertificateWithExtensions() throws Exception {
        TestPki ca = TestPki.get("ca");
        File ext = new File(TestPki.DIR, "x509-ee.ext");
        // One extension per line in openssl's config syntax. The certificate policy is in the
        // [pol] section, referenced by @pol, with a CPS qualifier. The line with a dotted OID adds
        // a raw DER extension that is read back as QC statements.
        Files.write(ext.toPath(), ("subjectAltName=email:ee@example.org,DNS:ee.example.org,URI:http://ee.example.org/\n"
                + "keyUsage=critical,digitalSignature,nonRepudiation\nextendedKeyUsage=clientAuth,emailProtection\n"
                + "basicConstraints=critical,CA:FALSE\nsubjectKeyIdentifier=hash\nauthorityKeyIdentifier=keyid\n"
                + "certificatePolicies=@pol\ncrlDistributionPoints=URI:http://crl.example.org/ca.crl\n"
                + "authorityInfoAccess=OCSP;URI:http://ocsp.example.org/,caIssuers;URI:http://ca.example.org/ca.cer\n"
                + "1.3.6.1.5.5.7.1.3=DER:300A3008060604008E460101\n[pol]\npolicyIdentifier=1.2.3.4\n"
                + "CPS.1=http://cps.example.org/\n").getBytes());
        // Creates a new 2048-bit RSA key without a passphrase and a request for CN=x509-ee.
        TestPki.openssl("req", "-newkey", "rsa:2048", "-nodes", "-keyout", "x509-ee.key", "-out", "x509-ee.csr",
                "-subj", "/CN=x509-ee");
        // Signs with the CA key, using serial 4660 and 30 days of validity, with DER output.
        TestPki.openssl("x509", "-req", "-in", "x509-ee.csr", "-CA", ca.certPem.getPath(), "-CAkey", "ca.key",
                "-set_serial", "4660", "-days", "30", "-extfile", ext.getPath(), "-outform", "DER", "-out", "x509-ee.der");
        byte[] der = Files.readAllBytes(new File(TestPki.DIR, "x509-ee.der").toPath());

        X509Certificate cert = new X509Certificate(der);
        // Re-encoding must give back exactly the parsed bytes.
        assertArrayEquals(der, cert.getEncoded());
        assertEquals(4660, cert.getSerialNumber().intValue());
        // Throws if the CA's public key does not verify the signature.
        cert.verify(ca.cert.getPublicKey());

        List<String> names = new ArrayList<String>();
        // Each name is collected as type:name, in the order of the config line.
        for (GeneralName n : Collections.list(((SubjectAltName) cert.getExtension(SubjectAltName.oid)).getGeneralNames().getNames()))
            names.add(n.getType() + ":" + n.getName());
        // Type codes 1, 2 and 6 are those of email, DNS and URI names in the GeneralName of RFC
        // 5280.
        assertEquals("[1:ee@example.org, 2:ee.example.org, 6:http://ee.example.org/]", names.toString());
        KeyUsage ku = (KeyUsage) cert.getExtension(KeyUsage.oid);
        assertTrue(ku.isCritical());
        // Both bits must be set and no others.
        assertEquals(KeyUsage.digitalSignature | KeyUsage.nonRepudiation, ku.get());
        ExtendedKeyUsage eku = (ExtendedKeyUsage) cert.getExtension(ExtendedKeyUsage.oid);
        assertEquals("[" + ExtendedKeyUsage.clientAuth + ", " + ExtendedKeyUsage.emailProtection + "]",
                java.util.Arrays.toString(eku.getKeyPurposeIDs()));
        assertFalse(((BasicConstraints) cert.getExtension(BasicConstraints.oid)).ca());
        assertArrayEquals(keyId(cert), ((SubjectKeyIdentifier) cert.getExtension(SubjectKeyIdentifier.oid)).get());
        assertArrayEquals(keyId(ca.cert),
                ((AuthorityKeyIdentifier) cert.getExtension(AuthorityKeyIdentifier.oid)).getKeyIdentifier());
        // The first policy carries the OID and CPS URI from the [pol] section.
        PolicyInformation policy = ((CertificatePolicies) cert.getExtension(CertificatePolicies.oid)).getPolicyInformation()[0];
        assertEquals("1.2.3.4", policy.getPolicyIdentifier().getID());
        assertEquals("http://cps.example.org/", policy.getPolicyQualifiers()[0].getCPSuri());
        DistributionPoint dp = (DistributionPoint) ((CRLDistributionPoints) cert.getExtension(CRLDistributionPoints.oid))
                .getDistributionPoints().nextElement();
        assertArrayEquals(new String[] { "http://crl.example.org/ca.crl" }, dp.getDistributionPointNameURIs());
        List<String> access = new ArrayList<String>();
        // Access descriptions are collected as method OID and URI, in config order: OCSP first,
        // then caIssuers.
        for (Object o : Collections.list(((AuthorityInfoAccess) cert.getExtension(AuthorityInfoAccess.oid)).getAccessDescriptions()))
            access.add(((AccessDescription) o).getAccessMethod().getID() + " " + ((AccessDescription) o).getUriAccessLocation());
        assertEquals("[1.3.6.1.5.5.7.48.1 http://ocsp.example.org/, 1.3.6.1.5.5.7.48.2 http://ca.example.org/ca.cer]",
                access.toString());
        // The first QC statement must read as QcEuCompliance.
        assertEquals(QcEuCompliance.statementID,
                ((QCStatements) cert.getExtension(QCStatements.oid)).getQCStatements()[0].getStatementID());

        // one byte of the subject name changed: the signature no longer holds
        byte[] altered = der.clone();
        // ISO-8859-1 maps bytes to chars one to one, so the index is a byte offset. The subject
        // follows the issuer in the encoding and no extension value holds x509-ee, so the last
        // match is in the subject name.
        int at = new String(altered, "ISO-8859-1").lastIndexOf("x509-ee");
        // One byte changes and the length stays the same, so parsing still succeeds and only the
        // signature check fails.
        altered[at] = 'y';
        try {
            new X509Certificate(altered).verify(ca.cert.getPublicKey());
            fail("an altered certificate verified");
        } catch (SignatureException expected) {
        }
    }
}
