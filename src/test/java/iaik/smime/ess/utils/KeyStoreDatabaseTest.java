/*
 * Exports the recipient's key and certificate into a PKCS#12 file with openssl's -legacy option.
 * The file is loaded into KeyStoreDatabase twice, once through addKey and once through init with
 * the PKCS12 key store type. Each time the key must be found by the issuer and serial number of
 * its certificate. Finally an MLA given the database resolves an encrypted message to the
 * recipient and decrypts its enveloped layer.
 */
package iaik.smime.ess.utils;

import static org.junit.Assert.*;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.TestKeys;
import iaik.smime.EncryptedContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** A KeyStoreDatabase loaded from a legacy-format PKCS#12 file made by openssl finds the key of a recipient. */
public class KeyStoreDatabaseTest {

  @Test
  public void keyFromPkcs12DecryptsMessageForRecipient() throws Exception {
    TestKeys r = TestKeys.get("recipient");
    File p12 = new File(TestKeys.DIR, "recipient.p12");
    TestKeys.openssl("pkcs12", "-export", "-inkey", r.keyPem.getPath(), "-in", r.certPem.getPath(), "-name", "recipient",
        "-legacy", "-passout", "pass:p12pass", "-out", p12.getPath());
    KeyStoreDatabase db = new KeyStoreDatabase();
    try (InputStream in = Files.newInputStream(p12.toPath())) {
      // A wrong password must fail with KeyStoreDatabaseException, and the same database is then
      // loaded again with the right one.
      db.addKey(in, "wrong".toCharArray(), null);
      fail("wrong password accepted");
    } catch (KeyStoreDatabaseException expected) {
    }
    try (InputStream in = Files.newInputStream(p12.toPath())) {
      db.addKey(in, "p12pass".toCharArray(), null);
    }
    // Keys are looked up by issuer and serial number; a certificate with no key in the database
    // yields null.
    assertArrayEquals(r.key.getEncoded(), db.getKey(new IssuerAndSerialNumber(r.cert)).getEncoded());
    assertNull(db.getKey(new IssuerAndSerialNumber(TestKeys.get("signer").cert)));
    // the same legacy file through the platform's PKCS#12 key store, with the IAIK provider first
    db = new KeyStoreDatabase();
    try (InputStream in = Files.newInputStream(p12.toPath())) {
      db.init(in, "p12pass".toCharArray(), "PKCS12", null);
    }
    assertArrayEquals(r.key.getEncoded(), db.getKey(new IssuerAndSerialNumber(r.cert)).getEncoded());

    // an encrypted message to the recipient is opened with the key the database finds
    Session session = Session.getInstance(new Properties());
    EncryptedContent ec = new EncryptedContent();
    ec.setText("For the recipient only.");
    ec.addRecipient(r.cert, AlgorithmID.rsaEncryption);
    ec.setEncryptionAlgorithm(AlgorithmID.des_EDE3_CBC, 192);
    MimeMessage msg = new MimeMessage(session);
    msg.setContent(ec, ec.getContentType());
    ec.setHeaders(msg);
    msg.saveChanges();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    msg.writeTo(out);
    MLA mla = new MLA();
    // With a key database set, resolve decrypts the enveloped layer itself, so isDecrypted is true
    // and the plain text can be read.
    mla.setKeyDatabase(db);
    ESSLayers layers = mla.resolve(new MimeMessage(session, new ByteArrayInputStream(out.toByteArray())));
    EnvelopedESSLayer layer = (EnvelopedESSLayer) layers.getLayerAtIndex(layers.getIndexOfEnvelopedLayer());
    assertTrue(layer.isDecrypted());
    assertEquals("For the recipient only.", ((EncryptedContent) layer.getContent()).getContent());
  }
}
