/*
 * Creates RSA test keys and certificates on demand by running the openssl binary in one temporary
 * folder shared by all tests, and caches each result by name for the life of the JVM. An end
 * entity can only be issued once the CA certificate and ca.key exist in that folder, so the
 * constructor builds the CA first through get. Every entity is written out as a PEM key and
 * certificate, a PKCS#12 file and a DER PKCS#8 key, then loaded back as a JCA private key and an
 * IAIK certificate. addCaToStores registers the CA with the certificate store manager so that
 * chain building can find it.
 */
package pl.pelritec;

import iaik.x509.X509Certificate;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import pl.pelritec.android.cryptoapi.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.android.cryptoapi.certificatestoremanager.UniCertificateStoreManagerFactory;

/**
 * RSA keys and certificates made by /usr/bin/openssl in a temporary folder: a CA ("ca"), and end
 * entities it issues, plain (digitalSignature, nonRepudiation) or qualified (nonRepudiation only,
 * QCStatements with QcCompliance). Each entity also has a PKCS#12 file (password "secret").
 */
public final class TestPki {

    /**
     * Created once when the class loads. A failure there is rethrown as
     * ExceptionInInitializerError, and every later use of the class then fails with
     * NoClassDefFoundError.
     */
    public static final File DIR;
    static {
        try {
            DIR = Files.createTempDirectory("pltest").toFile();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Keyed by entity name and never emptied, so its size also counts the entities made so far; it
     * is read and written only under the synchronized get.
     */
    private static final Map<String, TestPki> CACHE = new HashMap<String, TestPki>();

    public final PrivateKey key;
    public final X509Certificate cert;
    public final File certPem, p12;

    private TestPki(String name, boolean qualified) throws Exception {
        File keyPem = new File(DIR, name + ".key");
        certPem = new File(DIR, name + ".pem");
        p12 = new File(DIR, name + ".p12");
        String subj = "/C=PL/O=Test/CN=" + name;
        if (name.equals("ca")) {
            openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-keyout", keyPem.getPath(),
                    "-out", certPem.getPath(), "-subj", subj, "-addext", "basicConstraints=critical,CA:TRUE",
                    "-addext", "keyUsage=critical,keyCertSign,cRLSign");
        } else {
            // Reentrant call into the synchronized get, which caches the CA before the serial
            // below is computed.
            TestPki ca = get("ca");
            File ext = new File(DIR, name + ".ext");
            Files.write(ext.toPath(), (qualified ? "keyUsage=critical,nonRepudiation\n"
                    + "1.3.6.1.5.5.7.1.3=DER:300A3008060604008E460101\n"
                    : "keyUsage=critical,digitalSignature,nonRepudiation\n").getBytes());
            openssl("req", "-newkey", "rsa:2048", "-nodes", "-keyout", keyPem.getPath(), "-out", name + ".csr",
                    "-subj", subj);
            // The serial is the cache size plus 100. With only the CA cached, the first end entity
            // gets 101 and the next gets 102, so serials under this CA stay distinct. "ca.key"
            // resolves inside DIR.
            openssl("x509", "-req", "-in", name + ".csr", "-CA", ca.certPem.getPath(), "-CAkey", "ca.key",
                    "-set_serial", String.valueOf(CACHE.size() + 100), "-days", "30", "-extfile", ext.getPath(),
                    "-out", certPem.getPath());
        }
        // The export password "secret" is the one the key store tests open these files with.
        openssl("pkcs12", "-export", "-inkey", keyPem.getPath(), "-in", certPem.getPath(), "-out", p12.getPath(),
                "-passout", "pass:secret");
        // Unencrypted DER PKCS#8 is the form PKCS8EncodedKeySpec parses directly, so no PEM
        // parsing is needed.
        openssl("pkcs8", "-topk8", "-nocrypt", "-in", keyPem.getPath(), "-outform", "DER", "-out", name + ".p8");
        key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Files.readAllBytes(new File(DIR, name + ".p8").toPath())));
        cert = new X509Certificate(Files.newInputStream(certPem.toPath()));
    }

    /** The CA ("ca") or a plain end entity of the given name, made on first use. */
    public static TestPki get(String name) throws Exception {
        return get(name, false);
    }

    /**
     * Returns the cached entity when the name is already known, so the qualified flag only takes
     * effect on the first call for a given name.
     */
    public static synchronized TestPki get(String name, boolean qualified) throws Exception {
        TestPki k = CACHE.get(name);
        if (k == null) {
            k = new TestPki(name, qualified);
            CACHE.put(name, k);
        }
        return k;
    }

    /** Puts the CA into a BKS store "TEST" of the certificate store manager, once. */
    public static synchronized void addCaToStores() throws Exception {
        UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
        // Checking for the store first lets tests call this repeatedly, and lets a test that
        // removed "TEST" put it back.
        if (csm.getCertificateStore("TEST") == null) {
            KeyStore ks = KeyStore.getInstance("BKS", new BouncyCastleProvider());
            // Loading with a null stream and a null password creates an empty in-memory store.
            ks.load(null, null);
            ks.setCertificateEntry("ca", get("ca").cert);
            csm.addCertificateStore(ks, "TEST");
        }
    }

    /** Runs openssl in DIR and returns its output; fails on a non-zero exit. */
    public static String openssl(String... args) throws Exception {
        return openssl(DIR, args);
    }

    /** Runs openssl in the given folder and returns its output; fails on a non-zero exit. */
    public static String openssl(File dir, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "/usr/bin/openssl";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // Standard error is merged into the output stream, so openssl's error text is included in
        // the exception message.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a process writing more than the pipe
        // buffer holds cannot stall. ISO-8859-1 maps every byte to one char, so decoding never
        // fails.
        String out = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
        }
        return out;
    }
}
