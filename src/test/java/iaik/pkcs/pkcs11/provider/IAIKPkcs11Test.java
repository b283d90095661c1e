package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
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
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The provider on the SoftHSM2 token that stubs/softhsm/setup-token.sh makes, reached under the
 * app's driver name (SOFTHSM2_CONF set, the script's lib folder on java.library.path).
 */
public class IAIKPkcs11Test {

  static final String DRIVER = "libcrypto3PKCS-2.0.0.39-ACR.so";
  static final String PIN = "123456";
  static final String ALIAS = "MobileSign Test";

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

  static KeyStore loadKeyStore() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS11KeyStore", provider);
    // the stream names the provider whose token is opened
    keyStore.load(new ByteArrayInputStream(provider.getName().getBytes("UTF-8")), PIN.toCharArray());
    return keyStore;
  }

  static boolean signatureOfDataVerifies(PrivateKey privateKey, PublicKey publicKey, byte[] claimedData) throws Exception {
    Signature signer = Signature.getInstance("SHA256withRSA", provider);
    signer.initSign(privateKey);
    signer.update("data".getBytes());
    byte[] signature = signer.sign();
    Signature verifier = Signature.getInstance("SHA256withRSA", "SunRsaSign");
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
    assertEquals(1, chain.length);
    assertTrue(signatureOfDataVerifies((PrivateKey) key, chain[0].getPublicKey(), "data".getBytes()));
    assertFalse(signatureOfDataVerifies((PrivateKey) key, chain[0].getPublicKey(), "Data".getBytes()));
  }

  @Test
  public void storesAndDeletesACertificateAndAKey() throws Exception {
    File dir = Files.createTempDirectory("p11").toFile();
    Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:1024", "-nodes", "-subj",
        "/CN=Stored", "-keyout", "key.pem", "-out", "cert.pem").directory(dir).redirectErrorStream(true).start();
    openssl.getInputStream().readAllBytes();
    assertEquals(0, openssl.waitFor());
    InputStream in = new FileInputStream(new File(dir, "cert.pem"));
    Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
    in.close();
    String pem = new String(Files.readAllBytes(new File(dir, "key.pem").toPath())).replaceAll("-----[A-Z ]+-----|\\s", "");
    PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));

    KeyStore keyStore = loadKeyStore();
    keyStore.setCertificateEntry("stored certificate", certificate);
    keyStore.setKeyEntry("stored key", privateKey, null, new Certificate[] {certificate});
    List<String> aliases = Collections.list(loadKeyStore().aliases());
    assertTrue(aliases.contains("stored certificate") && aliases.contains("stored key"));
    assertEquals(certificate, keyStore.getCertificate("stored certificate"));
    assertTrue(signatureOfDataVerifies((PrivateKey) keyStore.getKey("stored key", null), certificate.getPublicKey(), "data".getBytes()));

    keyStore.deleteEntry("stored certificate");
    keyStore.deleteEntry("stored key");
    aliases = Collections.list(loadKeyStore().aliases());
    assertFalse(aliases.contains("stored certificate") || aliases.contains("stored key"));
    assertTrue(aliases.contains(ALIAS));
  }

  @Test
  public void aesKeyGeneratedOnTheTokenEncryptsAndDecrypts() throws Exception {
    KeyGenerator generator = KeyGenerator.getInstance("AES", provider);
    generator.init(128);
    SecretKey key = generator.generateKey();
    assertTrue(key instanceof IAIKPKCS11Key);
    byte[] plain = "twenty bytes of text".getBytes();
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
    cipher.init(Cipher.ENCRYPT_MODE, key);
    byte[] encrypted = cipher.doFinal(plain);
    assertEquals(32, encrypted.length);
    Cipher decipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
    decipher.init(Cipher.DECRYPT_MODE, key, cipher.getParameters());
    assertArrayEquals(plain, decipher.doFinal(encrypted));
  }

  @Test
  public void rsaCipherDecryptsWithTheTokenKey() throws Exception {
    KeyStore keyStore = loadKeyStore();
    Cipher encrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
    encrypt.init(Cipher.ENCRYPT_MODE, keyStore.getCertificate(ALIAS).getPublicKey());
    byte[] encrypted = encrypt.doFinal("secret".getBytes());
    Cipher decrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
    decrypt.init(Cipher.DECRYPT_MODE, keyStore.getKey(ALIAS, null));
    assertEquals("secret", new String(decrypt.doFinal(encrypted)));
  }

  @Test
  public void hmacSha256OnTheTokenEqualsTheJdks() throws Exception {
    byte[] keyBytes = new byte[32];
    new SecureRandom().nextBytes(keyBytes);
    SecretKey key = SecretKeyFactory.getInstance("Generic", provider).generateSecret(
        new PKCS11KeySpec(new SecretKeySpec(keyBytes, "Generic"), provider.getTokenManager(), null, false, true));
    assertTrue(key instanceof IAIKPKCS11Key);
    Mac mac = Mac.getInstance("HmacSHA256", provider);
    mac.init(key);
    Mac jdkMac = Mac.getInstance("HmacSHA256", "SunJCE");
    jdkMac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
    assertArrayEquals(jdkMac.doFinal("message".getBytes()), mac.doFinal("message".getBytes()));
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

  @Test
  public void secureRandomOnTheToken() throws Exception {
    SecureRandom random = SecureRandom.getInstance("PKCS11", provider);
    byte[] first = new byte[32];
    byte[] second = new byte[32];
    random.nextBytes(first);
    random.nextBytes(second);
    assertFalse(java.util.Arrays.equals(first, second));
  }

  @Test
  public void defaultLoginManagerAsksForThePinOnTheConsole() throws Exception {
    Properties properties = new Properties();
    properties.setProperty("PKCS11_NATIVE_MODULE", DRIVER);
    properties.setProperty("SLOT_ID", Long.toString(provider.getTokenManager().getSlot().getSlotID()));
    IAIKPkcs11 withoutPin = new IAIKPkcs11(properties);
    Properties login = new Properties();
    login.setProperty("DEFAULT_PROMPT_DIALOG", "iaik.apps.util.passphrase.PassphraseConsoleDialog");
    login.setProperty("USE_PROTECTED_AUTHENTICATION_PATH", "false");
    withoutPin.setLoginManager(new DefaultLoginManager(login));
    withoutPin.getTokenManager().logout(null);

    InputStream stdin = System.in;
    PrintStream stdout = System.out;
    ByteArrayOutputStream shown = new ByteArrayOutputStream();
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
    assertTrue(shown.toString().contains("MobileSign"));
  }
}
