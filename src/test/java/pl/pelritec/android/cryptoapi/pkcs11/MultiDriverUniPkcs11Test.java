/*
 * Drives MultiDriverUniPkcs11 against a SoftHSM2 token through the app's driver names. Each test
 * gets a fresh instance from open, built from the drivers Pkcs11Utils finds, and close finalizes
 * it afterwards. The tests list the token's certificate with its token info, repeat that listing
 * after a finalize and reopen, sign with the token key only after the right PIN is given, and look
 * the token up in the token info list. Providers are set up once for the whole class and cleaned
 * up at the end.
 */
package pl.pelritec.android.cryptoapi.pkcs11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;

import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.android.cryptoapi.provider.ProviderManager;

/**
 * The app's PKCS#11 drivers on the SoftHSM2 token that stubs/softhsm/setup-token.sh makes: the
 * first driver name is linked to SoftHSM2 (SOFTHSM2_CONF set, the script's lib folder on
 * java.library.path), the second is absent.
 */
public class MultiDriverUniPkcs11Test {

  /** The drivers named by SignActivity and CertificateManager. */
  static final String[] APP_DRIVERS = {"libcrypto3PKCS-2.0.0.39-ACR.so", "libcryptoCertum3PKCS-2.0.0.43-ACR.so"};

  /**
   * PIN of the test token; the signing test expects any other value to be rejected.
   */
  static final char[] PIN = "123456".toCharArray();

  MultiDriverUniPkcs11 pkcs11;

  /** As CertificateManager does before it reads the token. */
  @BeforeClass
  public static void setupProviders() {
    ProviderManager.getInstance().setupProviders();
  }

  @AfterClass
  public static void cleanupProviders() {
    ProviderManager.getInstance().cleanupProviders();
  }

  @Before
  public void open() {
    List<String> drivers = Pkcs11Utils.getOnlyExistingDrivers(Arrays.asList(APP_DRIVERS));
    // Driver names that getOnlyExistingDrivers drops are never passed to the constructor.
    pkcs11 = new MultiDriverUniPkcs11(drivers.toArray(new String[0]));
  }

  /** As CertificateManager does when it discards the key store. */
  @After
  public void close() {
    pkcs11.finalize(null);
  }

  @Test
  public void listsTheCertificateWithItsTokenInfoAgainAfterFinalize() throws Exception {
    // The second round lists again from a new instance created after finalize. The open at the end
    // of round two leaves an instance for the @After close to finalize.
    for (int round = 0; round < 2; round++) {
      List<CertificateEntry> entries = pkcs11.getCertificatesExt();
      // Both drivers reach the one token, and a certificate is listed once per driver.
      assertEquals(APP_DRIVERS.length, entries.size());
      assertEquals("CN=MobileSign Test,O=MobileSign Test,C=PL",
          entries.get(0).getCertificate().getSubjectX500Principal().getName());
      // PKCS#11 token labels are fixed-length, blank-padded fields, so they are trimmed before
      // comparing.
      assertEquals("MobileSign", entries.get(0).getTokenInfo().getLabel().trim());
      close();
      open();
    }
  }

  @Test
  public void privateKeyOfTheCertificateSignsOnlyWithTheRightPin() throws Exception {
    X509Certificate certificate = pkcs11.getCertificates().get(0);
    try {
      pkcs11.getPrivateKey(certificate, "654321".toCharArray());
      fail("wrong PIN accepted");
    } catch (IAIKPkcs11AuthenticationException expected) {
    }
    PrivateKey key = pkcs11.getPrivateKey(certificate, PIN);
    // The key is a token key, so the signature is made with the provider of that key's own token
    // manager.
    Signature signer = Signature.getInstance("SHA256withRSA", ((IAIKPKCS11Key) key).getTokenManager().getProvider());
    signer.initSign(key);
    signer.update("document".getBytes());
    byte[] signature = signer.sign();

    // Verifying with the JDK's software RSA provider checks the token's signature without going
    // through the PKCS#11 code.
    Signature verifier = Signature.getInstance("SHA256withRSA", "SunRsaSign");
    verifier.initVerify(certificate);
    verifier.update("document".getBytes());
    assertTrue(verifier.verify(signature));
    signature[10] ^= 1;
    // A verify call resets the Signature object to its state after initVerify, so the data must be
    // fed again before the changed signature is checked.
    verifier.update("document".getBytes());
    assertFalse(verifier.verify(signature));
  }

  @Test
  public void tokenInfoListHoldsTheToken() throws Exception {
    boolean found = false;
    for (TokenInfo info : pkcs11.getTokenInfoList()) {
      // Using |= keeps scanning every entry, so the token is found wherever it sits in the list.
      found |= info.getLabel().trim().equals("MobileSign");
    }
    assertTrue(found);
  }
}
