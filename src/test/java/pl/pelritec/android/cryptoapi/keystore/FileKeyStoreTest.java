/*
 * Opens the PKCS#12 files that TestPki makes through FileKeyStoreManager, and through
 * FileAndPkcs11KeyStoreSpi with no PKCS#11 drivers. In both cases it checks that the one
 * certificate is listed, that the right password returns the same private key bytes, and that a
 * wrong password throws IOException.
 */
package pl.pelritec.android.cryptoapi.keystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

import pl.pelritec.TestPki;
import pl.pelritec.android.cryptoapi.pkcs11.CertificateEntry;

public class FileKeyStoreTest {

    @Test
    public void pkcs12FileStore() throws Exception {
        TestPki ee = TestPki.get("ks-ee");
        // "secret" matches the export password TestPki uses for every PKCS#12 file.
        FileKeyStoreManager manager = new FileKeyStoreManager(ee.p12.getPath(), "secret".toCharArray());
        Collection<CertificateEntry> entries = manager.getCertificatesExt();
        assertEquals(1, entries.size());
        assertEquals(ee.cert, entries.iterator().next().getCertificate());
        assertArrayEquals(ee.key.getEncoded(), manager.getPrivateKey(ee.cert).getEncoded());
        try {
            // With FileKeyStoreManager the password is checked when the store is opened, so the
            // wrong password fails in the constructor.
            new FileKeyStoreManager(ee.p12.getPath(), "wrong".toCharArray());
            fail("a wrong password opened the store");
        } catch (IOException expected) {
        }
    }

    @Test
    public void fileAndPkcs11StoreWithoutTokens() throws Exception {
        TestPki ee = TestPki.get("ks-ee");
        // Certificates stored unencrypted, so they are listed before any password is given.
        File p12 = new File(TestPki.DIR, "ks-plain-certs.p12");
        // Runs in TestPki.DIR, so "ks-ee.key" resolves to the key written when "ks-ee" was created
        // above.
        TestPki.openssl("pkcs12", "-export", "-inkey", "ks-ee.key", "-in", ee.certPem.getPath(), "-certpbe", "NONE",
                "-out", p12.getPath(), "-passout", "pass:secret");
        FileAndPkcs11KeyStoreSpi store = new FileAndPkcs11KeyStoreSpi(new String[] { p12.getPath() }, new String[0]);
        // Loaded without any password; with this class the password is supplied per private key
        // request below.
        store.engineLoad(null, null);
        List<CertificateEntry> entries = new ArrayList<CertificateEntry>(store.getCertificates());
        assertEquals(1, entries.size());
        assertEquals(ee.cert, entries.get(0).getCertificate());
        assertArrayEquals(ee.key.getEncoded(), store.getPrivateKey(entries.get(0), "secret".toCharArray()).getEncoded());
        try {
            store.getPrivateKey(entries.get(0), "wrong".toCharArray());
            fail("a wrong password gave the key");
        } catch (IOException expected) {
        }
        store.logout();
    }
}
