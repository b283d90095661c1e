/*
 * Encrypts DATA into EnvelopedData for four kinds of recipient and decrypts it back. These are key
 * transport to an RSA certificate, ESDH key agreement with an X9.42 DH certificate made by
 * openssl, a PBKDF2 password and a DESede key-encryption key. Each test encodes, reparses with
 * read and decrypts with the matching secret. Most tests also show that a wrong key or password is
 * rejected. For the RSA and DH cases the openssl cms command decrypts the library's output, and
 * for DH the library also decrypts openssl's output. Files are exchanged through TestKeys.DIR.
 */
package iaik.cms;

import static org.junit.Assert.*;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.spec.PBEKeyAndParameterSpec;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Test;

/** EnvelopedData encrypted to a certificate, a password and a KEK, and decrypted back. */
public class EnvelopedDataTest {

  @org.junit.Before
  public void installIaik() {
    TestKeys.installIaik();
  }

  static final byte[] DATA = "Secret content of the enveloped data test.".getBytes();
  static final char[] PASSWORD = "test password".toCharArray();
  /**
   * The shared PBKDF2 algorithm id. It is always cloned before use, because deriving a key writes
   * the chosen salt, count and key length into the id, and that would leak into later tests.
   */
  static final AlgorithmID PBKDF2 = new AlgorithmID("1.2.840.113549.1.5.12", "PBKDF2", "PBKDF2");

  /**
   * Each call parses a fresh object, so a failed setupCipher on one copy cannot affect another.
   */
  static EnvelopedData read(byte[] encoded) throws Exception {
    return new EnvelopedData(new ByteArrayInputStream(encoded));
  }

  @Test
  public void encryptedToCertificateDecrypts() throws Exception {
    TestKeys k = TestKeys.get("recipient");
    EnvelopedData ed = new EnvelopedData(DATA, AlgorithmID.des_EDE3_CBC);
    ed.addRecipientInfo(new KeyTransRecipientInfo(k.cert, AlgorithmID.rsaEncryption));
    byte[] enc = ed.getEncoded();

    EnvelopedData read = read(enc);
    read.setupCipher(k.key, k.cert);
    assertArrayEquals(DATA, read.getContent());

    // openssl decrypts what the library writes
    File in = new File(TestKeys.DIR, "enveloped.der"), out = new File(TestKeys.DIR, "decrypted");
    // openssl needs the EnvelopedData wrapped in a ContentInfo.
    Files.write(in.toPath(), new ContentInfo(read(enc)).toByteArray());
    TestKeys.openssl("cms", "-decrypt", "-binary", "-inform", "DER", "-in", in.getPath(), "-recip", k.certPem.getPath(),
        "-inkey", k.keyPem.getPath(), "-out", out.getPath());
    assertArrayEquals(DATA, Files.readAllBytes(out.toPath()));

    // another key does not decrypt it
    try {
      // The signer's private key is tried against recipient index 0, which is the only recipient.
      // Unwrapping the content key with it has to throw.
      read(enc).setupCipher(TestKeys.get("signer").key, 0);
      fail("decrypted with a wrong key");
    } catch (Exception expected) {
    }
  }

  /** ESDH (RFC 2631) to an X9.42 DH certificate made by openssl, both ways. */
  @Test
  public void encryptedToDhCertificateWithEsdh() throws Exception {
    X509Certificate cert = dhCertificate("dh");
    File certPem = new File(TestKeys.DIR, "dh.pem");
    PrivateKey key = KeyFactory.getInstance("DH", "IAIK")
        .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(new File(TestKeys.DIR, "dh.p8").toPath())));

    EnvelopedData ed = new EnvelopedData(DATA, AlgorithmID.des_EDE3_CBC);
    // 192 is the key length in bits passed along with the CMS 3DES key wrap.
    KeyAgreeRecipientInfo kari = new KeyAgreeRecipientInfo(AlgorithmID.esdhKeyAgreement, AlgorithmID.cms_3DES_wrap, 192);
    kari.addRecipient(cert, KeyIdentifier.ISSUER_AND_SERIALNUMBER);
    ed.addRecipientInfo(kari);
    byte[] enc = ed.getEncoded();
    EnvelopedData read = read(enc);
    read.setupCipher(key, cert);
    assertArrayEquals(DATA, read.getContent());

    File in = new File(TestKeys.DIR, "esdh.der"), out = new File(TestKeys.DIR, "esdh.out");
    Files.write(in.toPath(), new ContentInfo(read(enc)).toByteArray());
    // dh.key is the relative file name that dhCertificate gave openssl for the private key, so it
    // resolves in the same directory.
    TestKeys.openssl("cms", "-decrypt", "-binary", "-inform", "DER", "-in", in.getPath(), "-recip", certPem.getPath(),
        "-inkey", "dh.key", "-out", out.getPath());
    assertArrayEquals(DATA, Files.readAllBytes(out.toPath()));

    // The reverse direction: openssl encrypts DATA to the same certificate, and the library must
    // unwrap it with the PKCS#8 copy of the key.
    Files.write(out.toPath(), DATA);
    TestKeys.openssl("cms", "-encrypt", "-des3", "-binary", "-in", out.getPath(), "-outform", "DER", "-out", in.getPath(),
        certPem.getPath());
    EnvelopedData fromOpenssl = (EnvelopedData) new ContentInfo(new ByteArrayInputStream(Files.readAllBytes(in.toPath())))
        .getContent();
    fromOpenssl.setupCipher(key, cert);
    assertArrayEquals(DATA, fromOpenssl.getContent());
  }

  /** An X9.42 DH certificate made by openssl under the recipient CA, as name.pem; its key is name.key and name.p8. */
  public static X509Certificate dhCertificate(String name) throws Exception {
    TestKeys ca = TestKeys.get("recipient");
    // The parameters come from an openssl named RFC 5114 group rather than being generated, and
    // the key is then generated from that parameter file.
    TestKeys.openssl("genpkey", "-genparam", "-algorithm", "DHX", "-pkeyopt", "dh_rfc5114:2", "-out", "dhx.params");
    TestKeys.openssl("genpkey", "-paramfile", "dhx.params", "-out", name + ".key");
    TestKeys.openssl("pkey", "-in", name + ".key", "-pubout", "-out", name + ".pub");
    // -force_pubkey lets the recipient CA sign a certificate for a DH public key, which cannot
    // sign its own request.
    TestKeys.openssl("x509", "-new", "-subj", "/CN=" + name, "-force_pubkey", name + ".pub", "-CA", ca.certPem.getPath(),
        "-CAkey", ca.keyPem.getPath(), "-days", "30", "-out", name + ".pem");
    // The unencrypted PKCS#8 DER copy is the form that KeyFactory reads in the ESDH test.
    TestKeys.openssl("pkcs8", "-topk8", "-nocrypt", "-in", name + ".key", "-outform", "DER", "-out", name + ".p8");
    return new X509Certificate(Files.newInputStream(new File(TestKeys.DIR, name + ".pem").toPath()));
  }

  /** Without a given spec, PBKDF2's random salt, count and key length go into the algorithm id for the recipient. */
  @Test
  public void pbkdf2WithoutGivenParametersDerivesTheSameKeyAgain() throws Exception {
    AlgorithmID sent = (AlgorithmID) PBKDF2.clone();
    SecurityProvider provider = SecurityProvider.getSecurityProvider();
    Key key = provider.deriveKey(PASSWORD, sent, null);
    // Encoding and decoding the id acts as the recipient's view. The key is derived again from the
    // parameters stored in the id and must equal the first key byte for byte.
    AlgorithmID received = new AlgorithmID(DerCoder.decode(DerCoder.encode(sent.toASN1Object())));
    assertArrayEquals(key.getEncoded(), provider.deriveKey(PASSWORD, received, null).getEncoded());
  }

  @Test
  public void encryptedToPasswordDecrypts() throws Exception {
    EnvelopedData ed = new EnvelopedData(DATA, AlgorithmID.des_EDE3_CBC);
    // a 24 byte key is derived with PBKDF2 and wraps the content key with the CMS 3DES key wrap
    ed.addRecipientInfo(new PasswordRecipientInfo(PASSWORD, (AlgorithmID) PBKDF2.clone(),
        new PBEKeyAndParameterSpec(new String(PASSWORD).getBytes("UTF-8"), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, 2000, 24),
        AlgorithmID.cms_3DES_wrap, null));
    byte[] enc = ed.getEncoded();

    EnvelopedData read = read(enc);
    // decryptKey derives the KEK from the password and unwraps the content key. setupCipher then
    // takes that key directly.
    PasswordRecipientInfo pri = (PasswordRecipientInfo) read.getRecipientInfos()[0];
    read.setupCipher(pri.decryptKey(PASSWORD));
    assertArrayEquals(DATA, read.getContent());

    try {
      pri = (PasswordRecipientInfo) read(enc).getRecipientInfos()[0];
      // A key derived from the wrong password fails to unwrap with the 3DES key wrap, which
      // surfaces as CMSException.
      pri.decryptKey("wrong password".toCharArray());
      fail("decrypted with a wrong password");
    } catch (CMSException expected) {
    }
  }

  @Test
  public void encryptedToKekDecrypts() throws Exception {
    KeyGenerator gen = KeyGenerator.getInstance("DESede");
    SecretKey kek = gen.generateKey();
    byte[] kekId = { 7, 7, 7 };
    EnvelopedData ed = new EnvelopedData(DATA, AlgorithmID.des_EDE3_CBC);
    ed.addRecipientInfo(new KEKRecipientInfo(new KEKIdentifier(kekId), AlgorithmID.cms_3DES_wrap, kek));
    byte[] enc = ed.getEncoded();

    EnvelopedData read = read(enc);
    // The KEKIdentifier selects the recipient info whose identifier matches; the bytes were chosen
    // only to match the one above.
    read.setupCipher(kek, new KEKIdentifier(kekId));
    assertArrayEquals(DATA, read.getContent());

    try {
      // A freshly generated DESede key cannot unwrap the content key, so recipient 0 must raise
      // CMSException.
      read(enc).setupCipher(gen.generateKey(), 0);
      fail("decrypted with a wrong KEK");
    } catch (CMSException expected) {
    }
  }
}
