/*
 * Builds S/MIME signed, encrypted, certs-only and PKCS#10 messages with the IAIK content classes,
 * then checks what comes back after each one is written to bytes and parsed again. message gives a
 * base message and roundTrip sets the content and its headers, serializes the message and parses
 * the bytes, so every check runs on content rebuilt from bytes rather than on the object that was
 * built. signed and signedMessage supply the signing side. bytes gives the raw form so tests can
 * search or alter it. Keys and certificates come from TestKeys by name.
 */
package iaik.smime;

import static org.junit.Assert.*;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.EnvelopedDataTest;
import iaik.cms.InvalidContentHashException;
import iaik.cms.TestKeys;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.Consumer;

import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** S/MIME messages made with javax.mail, written out, read back and checked. */
public class SMimeTest {

  /**
   * Line ends are CRLF, the form MIME text takes when written, so the parsed content can be
   * compared to this string as it stands.
   */
  static final String TEXT = "Hello from the S/MIME test.\r\nSecond line.\r\n";
  /**
   * A session with empty properties, used only to build and parse messages; nothing is sent.
   */
  static final Session SESSION = Session.getInstance(new Properties());

  /**
   * Gives a base message with sender, one recipient and subject; the caller sets the content.
   */
  static MimeMessage message() throws Exception {
    MimeMessage msg = new MimeMessage(SESSION);
    msg.setFrom(new InternetAddress("signer@example.org"));
    msg.setRecipients(Message.RecipientType.TO, "recipient@example.org");
    msg.setSubject("S/MIME test");
    return msg;
  }

  /** Sets the content on a new message, writes it and parses the bytes again. */
  static MimeMessage roundTrip(Object content, String contentType, Consumer<Part> headers) throws Exception {
    MimeMessage msg = message();
    msg.setContent(content, contentType);
    // The consumer, for example SignedContent::setHeaders, adds the S/MIME content's own headers
    // after setContent. saveChanges then brings the headers in line with the content before
    // writeTo.
    headers.accept(msg);
    msg.saveChanges();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    msg.writeTo(out);
    // Parsing from bytes makes getContent rebuild the content object from the stream, which is
    // what the tests check.
    return new MimeMessage(SESSION, new ByteArrayInputStream(out.toByteArray()));
  }

  /**
   * Gives the whole written message, headers included, as bytes.
   */
  static byte[] bytes(MimeMessage msg) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    msg.writeTo(out);
    return out.toByteArray();
  }

  /**
   * The opaque flag picks the form: true gives application/pkcs7-mime and false gives
   * multipart/signed, as the check in signedMessagesVerify expects. The signer uses SHA-256 with
   * RSA, and its certificate is embedded in the message.
   */
  static SignedContent signed(boolean opaque, String text) throws Exception {
    TestKeys k = TestKeys.get("signer");
    SignedContent sc = new SignedContent(opaque);
    sc.setText(text);
    sc.setCertificates(new X509Certificate[] { k.cert });
    sc.addSigner(k.key, k.cert, AlgorithmID.sha256, AlgorithmID.rsaEncryption);
    return sc;
  }

  static MimeMessage signedMessage(boolean opaque) throws Exception {
    SignedContent sc = signed(opaque, TEXT);
    // The content type comes from the signed content, because setContent needs it alongside the
    // object.
    return roundTrip(sc, sc.getContentType(), sc::setHeaders);
  }

  @Test
  public void signedMessagesVerify() throws Exception {
    // The detached form (false) is checked first, then the opaque form (true), in one loop.
    for (boolean opaque : new boolean[] { false, true }) {
      MimeMessage read = signedMessage(opaque);
      assertTrue(read.getContentType(), read.getContentType().startsWith(opaque ? "application/pkcs7-mime" : "multipart/signed"));
      SignedContent sc = (SignedContent) read.getContent();
      assertEquals(TEXT, sc.getContent());
      sc.verify(TestKeys.get("signer").cert);
    }
  }

  @Test
  public void signedMessageReadInSmallPiecesVerifies() throws Exception {
    // a data source whose stream hands out one byte per read, as a slow connection may
    MimeMessage read = signedMessage(false);
    // getRawInputStream gives the body without transfer decoding. The body is kept in memory so
    // the data source can serve it again.
    byte[] body = read.getRawInputStream().readAllBytes();
    javax.activation.DataSource ds = new javax.activation.DataSource() {
      public java.io.InputStream getInputStream() {
        return new java.io.FilterInputStream(new ByteArrayInputStream(body)) {
          @Override
          public int read(byte[] b, int off, int len) throws java.io.IOException {
            // Each bulk read is capped at one byte, so a parser that expects read to fill its
            // buffer would lose data. A zero len stays zero.
            return super.read(b, off, Math.min(len, 1));
          }
        };
      }
      public java.io.OutputStream getOutputStream() {
        // Only reading is needed here.
        throw new UnsupportedOperationException();
      }
      public String getContentType() {
        try {
          // The content type carries the multipart boundary, which is needed to split the body
          // into its parts.
          return read.getContentType();
        } catch (javax.mail.MessagingException e) {
          throw new IllegalStateException(e);
        }
      }
      public String getName() {
        return "signed";
      }
    };
    // The content is built straight from the data source, not through the message's getContent.
    SignedContent sc = new SignedContent(ds);
    assertEquals(TEXT, sc.getContent());
    sc.verify(TestKeys.get("signer").cert);
  }

  @Test
  public void changedSignedTextFailsVerification() throws Exception {
    // ISO-8859-1 maps each byte to one char and back, so the replace changes only the one letter
    // and every other byte stays as it was.
    String raw = new String(bytes(signedMessage(false)), "ISO-8859-1").replace("Second line.", "Second linE.");
    SignedContent sc = (SignedContent) new MimeMessage(SESSION, new ByteArrayInputStream(raw.getBytes("ISO-8859-1"))).getContent();
    // Reading the content first follows the same call order as the passing tests, so only the
    // changed text differs.
    sc.getContent();
    try {
      sc.verify(TestKeys.get("signer").cert);
      fail("changed text verified");
    } catch (InvalidContentHashException expected) {
    }
  }

  @Test
  public void encryptedMessageDecrypts() throws Exception {
    TestKeys k = TestKeys.get("recipient");
    EncryptedContent ec = new EncryptedContent();
    ec.setText(TEXT);
    ec.addRecipient(k.cert, AlgorithmID.rsaEncryption);
    // 3DES in CBC mode with a 192-bit key.
    ec.setEncryptionAlgorithm(AlgorithmID.des_EDE3_CBC, 192);
    MimeMessage read = roundTrip(ec, ec.getContentType(), ec::setHeaders);
    // The written message must not hold any plain line of TEXT.
    assertFalse(new String(bytes(read), "ISO-8859-1").contains("Second line"));

    EncryptedContent rec = (EncryptedContent) read.getContent();
    // The content key is decrypted with the recipient's private key. Only after that does
    // getContent return the plain text.
    rec.decryptSymmetricKey(k.key, k.cert);
    assertEquals(TEXT, rec.getContent());
    // A fresh round trip is decrypted with the signer's key, which does not match the recipient
    // certificate, so either exception counts as a pass.
    try {
      ((EncryptedContent) roundTrip(ec, ec.getContentType(), ec::setHeaders).getContent())
          .decryptSymmetricKey(TestKeys.get("signer").key, k.cert);
      fail("decrypted with a wrong key");
    } catch (SMimeException | java.security.InvalidKeyException expected) {
    }
  }

  /** A second recipient with the same key agreement algorithms joins the first one's RecipientInfo. */
  @Test
  public void keyAgreementRecipientsShareOneRecipientInfo() throws Exception {
    EncryptedContent ec = new EncryptedContent();
    ec.setText(TEXT);
    // Both recipients use ESDH with 3DES key wrap at 192 bits.
    for (String name : new String[] { "dh-first", "dh-second" }) {
      ec.addRecipient(EnvelopedDataTest.dhCertificate(name), AlgorithmID.esdhKeyAgreement, AlgorithmID.cms_3DES_wrap, 192);
    }
    ec.setEncryptionAlgorithm(AlgorithmID.des_EDE3_CBC, 192);
    assertEquals(1, ec.getRecipientInfos().length);
  }

  @Test
  public void certsOnlyAndPkcs10Messages() throws Exception {
    X509Certificate[] certs = { TestKeys.get("signer").cert, TestKeys.get("recipient").cert };
    // With CERTS_ONLY in the opaque form there is no signer, only the certificates.
    SignedContent sc = new SignedContent(true, SignedContent.CERTS_ONLY);
    sc.setCertificates(certs);
    SignedContent read = (SignedContent) roundTrip(sc, sc.getContentType(), sc::setHeaders).getContent();
    assertEquals(SignedContent.CERTS_ONLY, read.getSMimeType());
    // The certificates must come back in the same order.
    assertArrayEquals(certs, read.getCertificates());

    File csr = new File(TestKeys.DIR, "request.der");
    // The openssl tool writes the request, so the final comparison checks the library's parse and
    // re-encoding against bytes that the library did not write.
    TestKeys.openssl("req", "-new", "-key", TestKeys.get("signer").keyPem.getPath(), "-subj", "/CN=requester",
        "-outform", "DER", "-out", csr.getPath());
    PKCS10Content pc = new PKCS10Content();
    pc.setCertRequest(new CertificateRequest(Files.newInputStream(csr.toPath())));
    PKCS10Content readReq = (PKCS10Content) roundTrip(pc, pc.getContentType(), pc::setHeaders).getContent();
    ByteArrayOutputStream der = new ByteArrayOutputStream();
    readReq.getCertRequest().writeTo(der);
    // Parsing the request and writing it again must give the original DER byte for byte.
    assertArrayEquals(Files.readAllBytes(csr.toPath()), der.toByteArray());
  }
}
