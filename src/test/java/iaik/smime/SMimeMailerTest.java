/*
 * Runs an end-to-end mail test. A Python aiosmtpd server with its Mailbox handler is started on a
 * free loopback port, and the test waits until it accepts connections. javax.mail is pointed at it
 * through the mail.smtp.port system property, and SMimeMailer sends a signed and encrypted
 * message. The single file the server stores is parsed, decrypted with the recipient's key and its
 * signature checked with the signer's certificate. The finally block restores the property and
 * stops the server whatever the outcome.
 */
package iaik.smime;

import static org.junit.Assert.*;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.TestKeys;
import iaik.x509.X509Certificate;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** SMimeMailer sends a signed and encrypted mail to an SMTP server on the loopback interface. */
public class SMimeMailerTest {

  @Test
  public void signedAndEncryptedMailIsReceived() throws Exception {
    TestKeys s = TestKeys.get("signer"), r = TestKeys.get("recipient");
    File maildir = new File(Files.createTempDirectory("smtp").toFile(), "maildir");
    int port;
    // Port 0 lets the operating system pick a free port; the socket is closed at once so the
    // server can bind it.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    Process server = new ProcessBuilder("/usr/bin/python3", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:" + port,
        "-c", "aiosmtpd.handlers.Mailbox", maildir.getPath()).inheritIO().start();
    // setProperty returns the earlier value, which is kept so the finally block can restore or
    // clear it.
    String oldPort = System.setProperty("mail.smtp.port", String.valueOf(port));
    try {
      // Polls for the server: up to 102 connection attempts 100 ms apart, about ten seconds,
      // rethrowing the last failure once i passes 100.
      for (int i = 0; ; i++) {
        try (Socket probe = new Socket("127.0.0.1", port)) {
          break;
        } catch (java.io.IOException e) {
          if (i > 100) throw e;
          Thread.sleep(100);
        }
      }
      SMimeMailer mailer = new SMimeMailer("127.0.0.1", SMimeMailer.SIGNED_AND_ENCRYPTED);
      mailer.setFrom("Signer", "signer@example.org", new X509Certificate[] { s.cert }, s.cert, null, null, s.key,
          AlgorithmID.sha256, AlgorithmID.rsaEncryption);
      mailer.addTo("Recipient", "recipient@example.org", r.cert, AlgorithmID.rsaEncryption);
      mailer.setEncryption(AlgorithmID.des_EDE3_CBC, 192);
      mailer.setText("Mail body of the SMimeMailer test.");
      mailer.addAdditionalField("Subject: SMimeMailer test");
      assertTrue(mailer.sendMail());

      // The Mailbox handler stores each delivered message as one file in the maildir's new
      // subdirectory.
      File[] received = new File(maildir, "new").listFiles();
      assertEquals(1, received.length);
      MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()), Files.newInputStream(received[0].toPath()));
      // The header carries the envelope recipient the server received.
      assertEquals("recipient@example.org", msg.getHeader("X-RcptTo", null));
      assertEquals("SMimeMailer test", msg.getSubject());
      // Encryption is the outer layer and the signed content sits inside it, so the symmetric key
      // must be decrypted before the inner content can be read.
      EncryptedContent ec = (EncryptedContent) msg.getContent();
      ec.decryptSymmetricKey(r.key, r.cert);
      SignedContent sc = (SignedContent) ec.getContent();
      assertTrue(String.valueOf(sc.getContent()).contains("Mail body of the SMimeMailer test."));
      sc.verify(s.cert);
    } finally {
      if (oldPort == null) System.clearProperty("mail.smtp.port"); else System.setProperty("mail.smtp.port", oldPort);
      server.destroy();
    }
  }
}
