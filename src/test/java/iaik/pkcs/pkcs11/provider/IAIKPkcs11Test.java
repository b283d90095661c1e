/*
 * Exercises the IAIK PKCS#11 JCA provider against a SoftHSM2 token through standard JCA engines:
 * the key store, signatures, AES and RSA ciphers, HMAC, digests, key pair generation, DH
 * agreement, PIN changes, slot events, random numbers and a console PIN prompt. One provider
 * instance is built and logged in once for the class, and every test shares it. Tests compare the
 * token's output with the JDK providers (SunRsaSign, SunJCE, SUN) rather than with fixed values.
 * Tests that change shared state, such as the PIN, the provider order or stored entries, restore
 * it before returning so later tests see the starting token.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.TestPki;

/**
 * The provider on the SoftHSM2 token that stubs/softhsm/setup-token.sh makes, reached under the
 * app's driver name (SOFTHSM2_CONF set, the script's lib folder on java.library.path).
 */
public class IAIKPkcs11Test {

  /**
   * The native module name the provider loads.
   */
  static final String DRIVER = "libcrypto3PKCS-2.0.0.39-ACR.so";
  /**
   * The user PIN set on the token. Every login in this class uses it, and
   * userPinIsChangedOnTheToken puts it back.
   */
  static final String PIN = "123456";
  /**
   * Label of the key and certificate on the prepared token. Several tests require this entry to
   * exist and to survive their changes.
   */
  static final String ALIAS = "MobileSign Test";

  /**
   * Shared by all tests. createProvider registers it and logs it in, and logout undoes both.
   */
  static IAIKPkcs11 provider;

  @BeforeClass
  public static void createProvider() throws Exception {
    Properties properties = new Properties();
    properties.setProperty("PKCS11_NATIVE_MODULE", DRIVER);
    properties.setProperty("USER_PIN", PIN);
    // SoftHSM2 lists its initialized tokens before the free slot
    properties.setProperty("SLOT_ID", "[0]");
    provider = new IAIKPkcs11(properties);
    // storing a software key on the token looks the provider up by name
    Security.addProvider(provider);
    // engines created by the JCA use the first provider instance of the process
    provider.getTokenManager().loginUser(null, PIN.toCharArray());
  }

  /** The login holds for all sessions of the process; later tests start logged out. */
  @AfterClass
  public static void logout() throws Exception {
    provider.getTokenManager().logout(null);
    Security.removeProvider(provider.getName());
  }

  /**
   * Every call loads a new KeyStore object from the token, so tests use it to see what is stored
   * on the token rather than what one object holds in memory.
   */
  static KeyStore loadKeyStore() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS11KeyStore", provider);
    // the stream names the provider whose token is opened
    keyStore.load(new ByteArrayInputStream(provider.getName().getBytes("UTF-8")), PIN.toCharArray());
    return keyStore;
  }

  /**
   * The RSA case: SHA256withRSA on the token, verified by SunRsaSign.
   */
  static boolean signatureOfDataVerifies(PrivateKey privateKey, PublicKey publicKey, byte[] claimedData) throws Exception {
    return signatureOfDataVerifies("SHA256withRSA", "SunRsaSign", privateKey, publicKey, claimedData);
  }

  /** Signs "data" on the token with the algorithm and verifies the claimed data with the JDK's provider. */
  static boolean signatureOfDataVerifies(String algorithm, String jdkProvider, PrivateKey privateKey, PublicKey publicKey,
      byte[] claimedData) throws Exception {
    // The token always signs the fixed bytes "data" while the verifier checks claimedData. The
    // result is therefore true only when claimedData is exactly "data"; passing "Data" yields
    // false.
    Signature signer = Signature.getInstance(algorithm, provider);
    signer.initSign(privateKey);
    signer.update("data".getBytes());
    byte[] signature = signer.sign();
    Signature verifier = Signature.getInstance(algorithm, jdkProvider);
    verifier.initVerify(publicKey);
    verifier.update(claimedData);
    return verifier.verify(signature);
  }

  @Test
  public void keyStoreGivesTheTokenKeyAndItsCertificate() throws Exception {
    KeyStore keyStore = loadKeyStore();
    assertTrue(Collections.list(keyStore.aliases()).contains(ALIAS));
    Key key = keyStore.getKey(ALIAS, null);
    Certificate[] chain = keyStore.getCertificateChain(ALIAS);
    assertTrue(key instanceof IAIKPKCS11Key);
    // The token holds only the end-entity certificate, with no issuer chain.
    assertEquals(1, chain.length);
    assertTrue(signatureOfDataVerifies((PrivateKey) key, chain[0].getPublicKey(), "data".getBytes()));
    assertFalse(signatureOfDataVerifies((PrivateKey) key, chain[0].getPublicKey(), "Data".getBytes()));
  }

  /** One Signature object, initialised again after an update that is then dropped. */
  @Test
  public void signatureInitialisedAgainAfterAnUpdateSignsOnlyTheNewData() throws Exception {
    KeyStore keyStore = loadKeyStore();
    PrivateKey key = (PrivateKey) keyStore.getKey(ALIAS, null);
    Signature signer = Signature.getInstance("SHA256withRSA", provider);
    signer.initSign(key);
    signer.update("dropped".getBytes());
    // Initialising again must discard the earlier "dropped" update. Otherwise the signature would
    // cover "droppeddata" and fail to verify against "data".
    signer.initSign(key);
    signer.update("data".getBytes());
    Signature verifier = Signature.getInstance("SHA256withRSA", "SunRsaSign");
    verifier.initVerify(keyStore.getCertificate(ALIAS).getPublicKey());
    verifier.update("data".getBytes());
    assertTrue(verifier.verify(signer.sign()));
  }

  /** One RawRSA/PKCS1 object (the engine of calculateSignatureFromHash) signing twice. */
  @Test
  public void rawRsaSignatureOnTheTokenSignsTwiceEachOnlyItsData() throws Exception {
    KeyStore keyStore = loadKeyStore();
    Signature signer = Signature.getInstance("RawRSA/PKCS1", provider);
    signer.initSign((PrivateKey) keyStore.getKey(ALIAS, null));
    Signature verifier = Signature.getInstance("NONEwithRSA");
    verifier.initVerify(keyStore.getCertificate(ALIAS).getPublicKey());
    // The same signer and verifier are used for both rounds. The second signature verifies only if
    // sign() reset the signer after "first".
    for (String data : new String[] {"first", "second"}) {
      signer.update(data.getBytes());
      byte[] signature = signer.sign();
      verifier.update(data.getBytes());
      assertTrue(data, verifier.verify(signature));
    }
  }

  @Test
  public void storesAndDeletesACertificateAndAKey() throws Exception {
    File dir = Files.createTempDirectory("p11").toFile();
    // Makes a throwaway self-signed RSA-1024 certificate and unencrypted key in a temp directory.
    // The output is drained before waitFor so that a full pipe cannot block the process.
    Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:1024", "-nodes", "-subj",
        "/CN=Stored", "-keyout", "key.pem", "-out", "cert.pem").directory(dir).redirectErrorStream(true).start();
    openssl.getInputStream().readAllBytes();
    assertEquals(0, openssl.waitFor());
    InputStream in = new FileInputStream(new File(dir, "cert.pem"));
    Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
    in.close();
    // Strips the PEM armour lines and all whitespace, leaving the base64 body, which is decoded as
    // PKCS#8.
    String pem = new String(Files.readAllBytes(new File(dir, "key.pem").toPath())).replaceAll("-----[A-Z ]+-----|\\s", "");
    PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));

    KeyStore keyStore = loadKeyStore();
    keyStore.setCertificateEntry("stored certificate", certificate);
    keyStore.setKeyEntry("stored key", privateKey, null, new Certificate[] {certificate});
    // Aliases are read from a newly loaded key store, so the entries must be on the token itself.
    List<String> aliases = Collections.list(loadKeyStore().aliases());
    assertTrue(aliases.contains("stored certificate") && aliases.contains("stored key"));
    assertEquals(certificate, keyStore.getCertificate("stored certificate"));
    assertTrue(signatureOfDataVerifies((PrivateKey) keyStore.getKey("stored key", null), certificate.getPublicKey(), "data".getBytes()));

    keyStore.deleteEntry("stored certificate");
    keyStore.deleteEntry("stored key");
    aliases = Collections.list(loadKeyStore().aliases());
    assertFalse(aliases.contains("stored certificate") || aliases.contains("stored key"));
    // Deleting the test entries must leave the prepared token entry in place.
    assertTrue(aliases.contains(ALIAS));
  }

  /** An entry is deleted from a key store just loaded, before any other call read the token. */
  @Test
  public void deletesAnEntryRightAfterLoading() throws Exception {
    // Each line uses a new key store, so the delete runs on an object whose only previous call was
    // load.
    loadKeyStore().setCertificateEntry("certificate to delete", TestPki.get("ca").cert);
    loadKeyStore().deleteEntry("certificate to delete");
    assertFalse(loadKeyStore().containsAlias("certificate to delete"));
  }

  @Test
  public void aesKeyGeneratedOnTheTokenEncryptsAndDecrypts() throws Exception {
    SecretKey key = aesKeyOnTheToken();
    assertTrue(key instanceof IAIKPKCS11Key);
    byte[] plain = "twenty bytes of text".getBytes();
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
    cipher.init(Cipher.ENCRYPT_MODE, key);
    byte[] encrypted = cipher.doFinal(plain);
    // 20 bytes of plaintext padded with PKCS5 fill two 16-byte AES blocks: 20 + 12 = 32.
    assertEquals(32, encrypted.length);
    Cipher decipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
    // getParameters carries the IV the encrypting cipher made at init. Decryption needs that IV.
    decipher.init(Cipher.DECRYPT_MODE, key, cipher.getParameters());
    assertArrayEquals(plain, decipher.doFinal(encrypted));
  }

  static SecretKey aesKeyOnTheToken() throws Exception {
    KeyGenerator generator = KeyGenerator.getInstance("AES", provider);
    generator.init(128);
    return generator.generateKey();
  }

  /** The text goes in as update and doFinal; the parts' outputs together decrypt to it. */
  @Test
  public void aesCipherOnTheTokenEncryptsInParts() throws Exception {
    SecretKey key = aesKeyOnTheToken();
    byte[] plain = "forty bytes of text, given in two parts.".getBytes();
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
    cipher.init(Cipher.ENCRYPT_MODE, key);
    ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
    // update with 20 bytes outputs one 16-byte block and keeps 4 bytes. doFinal with the last 20
    // bytes outputs the remaining 32, so 48 bytes in total for 40 bytes of plain text.
    encrypted.write(cipher.update(plain, 0, 20));
    encrypted.write(cipher.doFinal(plain, 20, plain.length - 20));
    Cipher decipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
    decipher.init(Cipher.DECRYPT_MODE, key, cipher.getParameters());
    assertArrayEquals(plain, decipher.doFinal(encrypted.toByteArray()));
  }

  /** The output goes into buffers of the size getOutputSize gives, in one part and in two. */
  @Test
  public void aesCipherOnTheTokenFitsTheOutputSizeItGives() throws Exception {
    SecretKey key = aesKeyOnTheToken();
    byte[] plain = new byte[32];
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
    cipher.init(Cipher.ENCRYPT_MODE, key);
    // 32 bytes are an exact block multiple, so PKCS5 adds a whole padding block: 48 bytes must fit
    // in the getOutputSize buffer.
    assertEquals(48, cipher.doFinal(plain, 0, plain.length, new byte[cipher.getOutputSize(plain.length)], 0));
    // update outputs 16 bytes and buffers 4, and its output is discarded. doFinal then has 4 + 12
    // = 16 bytes plus a padding block, giving 32, so getOutputSize(12) must count the buffered
    // bytes too.
    cipher.update(plain, 0, 20);
    assertEquals(32, cipher.doFinal(plain, 20, 12, new byte[cipher.getOutputSize(12)], 0));
  }

  /** With the token first among the providers, a CBC cipher given no IV makes one with a software random. */
  @Test
  public void aesCipherOnTheTokenMakesItsIvWhileTheTokenIsTheFirstProvider() throws Exception {
    SecretKey key = aesKeyOnTheToken();
    // Moves the provider to first place for this test only. finally puts it back at the end of the
    // list, where addProvider placed it in createProvider.
    Security.removeProvider(provider.getName());
    Security.insertProviderAt(provider, 1);
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
      cipher.init(Cipher.ENCRYPT_MODE, key);
      // The IV is one AES block of 16 bytes.
      assertEquals(16, cipher.getIV().length);
    } finally {
      Security.removeProvider(provider.getName());
      Security.addProvider(provider);
    }
  }

  /** A cipher initialised for encryption is initialised again, for decryption, before its first use. */
  @Test
  public void aesCipherOnTheTokenIsInitialisedAgainBeforeUse() throws Exception {
    SecretKey key = aesKeyOnTheToken();
    byte[] plain = "twenty bytes of text".getBytes();
    Cipher encrypt = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
    encrypt.init(Cipher.ENCRYPT_MODE, key);
    byte[] encrypted = encrypt.doFinal(plain);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
    cipher.init(Cipher.ENCRYPT_MODE, key);
    // The second init switches the unused cipher to decryption with the other cipher's IV; nothing
    // from the encryption init may remain.
    cipher.init(Cipher.DECRYPT_MODE, key, encrypt.getParameters());
    assertArrayEquals(plain, cipher.doFinal(encrypted));
  }

  @Test
  public void rsaCipherDecryptsWithTheTokenKey() throws Exception {
    KeyStore keyStore = loadKeyStore();
    // The encryption uses the token certificate's public key in software. Only the decryption with
    // the private key runs on the token.
    Cipher encrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
    encrypt.init(Cipher.ENCRYPT_MODE, keyStore.getCertificate(ALIAS).getPublicKey());
    byte[] encrypted = encrypt.doFinal("secret".getBytes());
    Cipher decrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
    decrypt.init(Cipher.DECRYPT_MODE, keyStore.getKey(ALIAS, null));
    assertEquals("secret", new String(decrypt.doFinal(encrypted)));
  }

  /** One Mac object, initialised with a second key after its first MAC. */
  @Test
  public void hmacSha256OnTheTokenEqualsTheJdksAlsoWithASecondKey() throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256", provider);
    Mac jdkMac = Mac.getInstance("HmacSHA256", "SunJCE");
    // Two rounds on the same Mac, each with a new random 32-byte key imported as a token key. The
    // second round checks that init replaces the first key.
    for (int i = 0; i < 2; i++) {
      byte[] keyBytes = new byte[32];
      new SecureRandom().nextBytes(keyBytes);
      SecretKey key = SecretKeyFactory.getInstance("Generic", provider).generateSecret(
          new PKCS11KeySpec(new SecretKeySpec(keyBytes, "Generic"), provider.getTokenManager(), null, false, true));
      assertTrue(key instanceof IAIKPKCS11Key);
      mac.init(key);
      jdkMac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
      assertArrayEquals(jdkMac.doFinal("message".getBytes()), mac.doFinal("message".getBytes()));
    }
  }

  /** A stream read into one array that is refilled for each update. */
  @Test
  public void hmacOnTheTokenOfAnArrayRefilledBetweenUpdatesEqualsTheJdks() throws Exception {
    byte[] keyBytes = new byte[32];
    new SecureRandom().nextBytes(keyBytes);
    SecretKey key = SecretKeyFactory.getInstance("Generic", provider).generateSecret(
        new PKCS11KeySpec(new SecretKeySpec(keyBytes, "Generic"), provider.getTokenManager(), null, false, true));
    Mac mac = Mac.getInstance("HmacSHA256", provider);
    mac.init(key);
    byte[] data = "sixteen bytes ok".getBytes();
    InputStream in = new ByteArrayInputStream(data);
    byte[] buffer = new byte[8];
    // Only full 8-byte reads are passed to update, into the same buffer each time. The 16 bytes
    // give exactly two updates, then read returns -1 and the loop ends.
    while (in.read(buffer) == buffer.length) {
      mac.update(buffer);
    }
    Mac jdkMac = Mac.getInstance("HmacSHA256", "SunJCE");
    jdkMac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
    assertArrayEquals(jdkMac.doFinal(data), mac.doFinal());
  }

  @Test
  public void messageDigestOnTheToken() throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256", provider);
    digest.update("a".getBytes());
    digest.update("bc".getBytes(), 0, 2);
    // FIPS 180-2 test vector for "abc"
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
        new java.math.BigInteger(1, digest.digest()).toString(16));
  }

  @Test
  public void rsaKeyPairGeneratedOnTheTokenSigns() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
    generator.initialize(1024);
    KeyPair keyPair = generator.generateKeyPair();
    assertTrue(keyPair.getPrivate() instanceof IAIKPKCS11Key);
    assertTrue(signatureOfDataVerifies(keyPair.getPrivate(), keyPair.getPublic(), "data".getBytes()));
  }

  /** Domain parameters made by openssl (dhparam, dsaparam) as the JDK reads them. */
  static <T extends AlgorithmParameterSpec> T opensslParameters(String command, String algorithm, Class<T> spec)
      throws Exception {
    File dir = Files.createTempDirectory("p11").toFile();
    // 1024-bit domain parameters in DER, written by openssl in a fresh temp directory.
    TestPki.openssl(dir, command, "-outform", "DER", "-out", "params.der", "1024");
    AlgorithmParameters parameters = AlgorithmParameters.getInstance(algorithm);
    parameters.init(Files.readAllBytes(new File(dir, "params.der").toPath()));
    return parameters.getParameterSpec(spec);
  }

  @Test
  public void dhKeyPairOnTheTokenFromDhParameterSpecAgreesWithAJdkKeyPair() throws Exception {
    DHParameterSpec openssl = opensslParameters("dhparam", "DH", DHParameterSpec.class);
    // Keeps only p and g from openssl's spec; both sides generate their key pairs from this same
    // spec.
    DHParameterSpec params = new DHParameterSpec(openssl.getP(), openssl.getG());
    KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", provider);
    generator.initialize(params);
    KeyPair tokenPair = generator.generateKeyPair();
    assertTrue(tokenPair.getPrivate() instanceof IAIKPKCS11Key);
    KeyPairGenerator jdkGenerator = KeyPairGenerator.getInstance("DH", "SunJCE");
    jdkGenerator.initialize(params);
    KeyPair jdkPair = jdkGenerator.generateKeyPair();

    // the token's agreement takes the other side's public key as a key of the token
    DHPublicKey jdkPublic = (DHPublicKey) jdkPair.getPublic();
    // The JDK's public value y is imported into the token with the same p and g, so that the
    // token's doPhase accepts it.
    Key jdkPublicOnToken = KeyFactory.getInstance("DH", provider).generatePublic(new PKCS11KeySpec(
        new DHPublicKeySpec(jdkPublic.getY(), params.getP(), params.getG()), provider.getTokenManager(), null, false, true));
    KeyAgreement agreement = KeyAgreement.getInstance("DH", provider);
    agreement.init(tokenPair.getPrivate());
    agreement.doPhase(jdkPublicOnToken, true);
    KeyAgreement jdkAgreement = KeyAgreement.getInstance("DH", "SunJCE");
    jdkAgreement.init(jdkPair.getPrivate());
    jdkAgreement.doPhase(tokenPair.getPublic(), true);
    byte[] secret = agreement.generateSecret();
    assertNotNull(secret);
    // Each side combines its own private key with the other's public key, so the two secrets must
    // be equal.
    assertArrayEquals(jdkAgreement.generateSecret(), secret);
  }

  @Test
  public void dsaKeyPairOnTheTokenFromDsaParameterSpecSigns() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", provider);
    generator.initialize(opensslParameters("dsaparam", "DSA", DSAParameterSpec.class));
    KeyPair keyPair = generator.generateKeyPair();
    assertTrue(keyPair.getPrivate() instanceof IAIKPKCS11Key);
    assertTrue(signatureOfDataVerifies("SHA1withDSA", "SUN", keyPair.getPrivate(), keyPair.getPublic(), "data".getBytes()));
  }

  /**
   * The PIN is changed on the token (C_SetPIN in the driver) and back to PIN in the end, as the
   * other tests log in with it.
   */
  @Test
  public void userPinIsChangedOnTheToken() throws Exception {
    TokenManager tokenManager = provider.getTokenManager();
    char[] newPin = "654321".toCharArray();
    // Changes the PIN while logged in. The finally block uses newPin as the old PIN to restore
    // PIN, and then logs in again so the class-wide login holds for later tests.
    tokenManager.setUserPIN(null, PIN.toCharArray(), newPin);
    try {
      tokenManager.logout(null);
      try {
        // After logout the old PIN must be refused.
        tokenManager.loginUser(null, PIN.toCharArray());
        fail("the old PIN still logs in");
      } catch (IAIKPkcs11AuthenticationException expected) {
      }
      tokenManager.loginUser(null, newPin);
      try {
        // A wrong old PIN must be rejected by the token, and the error text must carry the PKCS#11
        // code.
        tokenManager.setUserPIN(null, PIN.toCharArray(), "111111".toCharArray());
        fail("a wrong old PIN was accepted");
      } catch (IAIKPkcs11AuthenticationException expected) {
        assertTrue(expected.getMessage(), expected.getMessage().contains("CKR_PIN_INCORRECT"));
      }
    } finally {
      tokenManager.setUserPIN(null, newPin, PIN.toCharArray());
      tokenManager.loginUser(null, PIN.toCharArray());
    }
  }

  /** C_WaitForSlotEvent reaches the driver; SoftHSM2 answers that it does not support it. */
  @Test
  public void waitForSlotEventReportsTheDriversAnswer() throws Exception {
    try {
      provider.getTokenManager().waitForSlotEvent();
      fail("SoftHSM2 reported a slot event");
    } catch (iaik.pkcs.pkcs11.wrapper.PKCS11Exception ex) {
      // The PKCS11Exception from the wrapper carries the driver's return code, which is compared
      // with the constant.
      assertEquals(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED, ex.getErrorCode());
    }
  }

  @Test
  public void secureRandomOnTheToken() throws Exception {
    SecureRandom random = SecureRandom.getInstance("PKCS11", provider);
    byte[] first = new byte[32];
    byte[] second = new byte[32];
    random.nextBytes(first);
    random.nextBytes(second);
    // Two 32-byte draws from the token's generator must differ.
    assertFalse(java.util.Arrays.equals(first, second));
  }

  @Test
  public void defaultLoginManagerAsksForThePinOnTheConsole() throws Exception {
    Properties properties = new Properties();
    properties.setProperty("PKCS11_NATIVE_MODULE", DRIVER);
    // Same slot as the shared provider, but no USER_PIN, so any login has to go through the login
    // manager set below.
    properties.setProperty("SLOT_ID", Long.toString(provider.getTokenManager().getSlot().getSlotID()));
    IAIKPkcs11 withoutPin = new IAIKPkcs11(properties);
    Properties login = new Properties();
    login.setProperty("DEFAULT_PROMPT_DIALOG", "iaik.apps.util.passphrase.PassphraseConsoleDialog");
    login.setProperty("USE_PROTECTED_AUTHENTICATION_PATH", "false");
    withoutPin.setLoginManager(new DefaultLoginManager(login));
    // The login covers every session of the process, so logging out here makes the key store
    // access below prompt for the PIN.
    withoutPin.getTokenManager().logout(null);

    InputStream stdin = System.in;
    PrintStream stdout = System.out;
    ByteArrayOutputStream shown = new ByteArrayOutputStream();
    // The console dialog reads the PIN and newline from this replaced System.in, and its prompt
    // goes to the captured System.out. Both streams are restored in finally whatever happens.
    System.setIn(new ByteArrayInputStream((PIN + "\n").getBytes()));
    System.setOut(new PrintStream(shown, true));
    try {
      KeyStore keyStore = withoutPin.getTokenManager().getKeyStore();
      // private keys are seen only after a login
      assertTrue(keyStore.isKeyEntry(ALIAS) && keyStore.getKey(ALIAS, null) instanceof PrivateKey);
    } finally {
      System.setIn(stdin);
      System.setOut(stdout);
    }
    // The prompt captured from System.out has to mention "MobileSign".
    assertTrue(shown.toString().contains("MobileSign"));
  }
}
