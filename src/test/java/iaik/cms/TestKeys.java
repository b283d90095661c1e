/*
 * Makes an RSA key pair and a self-signed certificate for each name with openssl, and caches them
 * for the life of the process. All files live in one temporary folder, DIR, which is also
 * openssl's working directory, so bare file names in openssl arguments resolve there. get installs
 * the IAIK provider first, builds an entry on the first request for a name and returns that same
 * instance afterwards.
 */
package iaik.cms;

import iaik.x509.X509Certificate;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

/** RSA keys and self-signed certificates made by /usr/bin/openssl in a temporary folder. */
public final class TestKeys {

  /**
   * Created once when the class loads; a failure there becomes ExceptionInInitializerError and
   * leaves the class unusable.
   */
  public static final File DIR;
  static {
    try {
      DIR = Files.createTempDirectory("cmstest").toFile();
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Guarded by the synchronized get; entries are never removed, so repeated calls for a name
   * return the same keys.
   */
  private static final Map<String, TestKeys> CACHE = new HashMap<>();

  public final PrivateKey key;
  public final X509Certificate cert;
  public final File keyPem, certPem;

  private TestKeys(String name) throws Exception {
    keyPem = new File(DIR, name + ".key");
    certPem = new File(DIR, name + ".pem");
    File der = new File(DIR, name + ".p8");
    // Writes an unencrypted RSA key and a certificate valid for 30 days. The subject is named by
    // CN and an email address, and the address also appears in subjectAltName.
    openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-keyout", keyPem.getPath(),
        "-out", certPem.getPath(), "-subj", "/CN=" + name + "/emailAddress=" + name + "@example.org",
        "-addext", "subjectAltName=email:" + name + "@example.org");
    // PKCS8EncodedKeySpec takes unencrypted PKCS#8 DER, so the PEM key is converted; the PEM files
    // are kept for openssl command lines.
    openssl("pkcs8", "-topk8", "-nocrypt", "-in", keyPem.getPath(), "-outform", "DER", "-out", der.getPath());
    key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(der.toPath())));
    cert = new X509Certificate(Files.newInputStream(certPem.toPath()));
  }

  /**
   * A CMS user installs the IAIK provider first; other tests' ProviderManager may have removed it, or
   * left one loaded by Robolectric's class loader.
   */
  public static void installIaik() {
    // Checks the class of the registered provider, not only its presence, so a provider of that
    // name from another class loader still leads to addAsProvider being called.
    if (!(java.security.Security.getProvider("IAIK") instanceof iaik.security.provider.IAIK)) {
      iaik.security.provider.IAIK.addAsProvider();
    }
  }

  /** The key and certificate for the given name, made on first use. */
  public static synchronized TestKeys get(String name) throws Exception {
    installIaik();
    TestKeys k = CACHE.get(name);
    if (k == null) {
      CACHE.put(name, k = new TestKeys(name));
    }
    return k;
  }

  /** Runs openssl with the given arguments in DIR and returns its output; fails on a non-zero exit. */
  public static String openssl(String... args) throws Exception {
    // Delegates to TestPki.openssl with DIR as the working folder.
    return pl.pelritec.TestPki.openssl(DIR, args);
  }
}
