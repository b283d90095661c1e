/*
 * Tests Enhanced Security Services on signed mail. Each message is signed by signer with content
 * type and signing time attributes plus any extra ones, written with javax.mail and parsed back.
 * An MLA resolves parsed messages into layers, taking certificates from a KeyStoreDatabase it is
 * given. Receipts, security labels, expansion history, content hints and signing certificate
 * attributes are then read from the parsed signer infos. SenderAndReceiptContentDigest keeps
 * digests in a static store shared by every test in the JVM, which the receipt test clears after
 * use.
 */
package iaik.smime.ess;

import static org.junit.Assert.*;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CertificateNotFoundException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignerInfo;
import iaik.cms.TestKeys;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.SigningTime;
import iaik.smime.SignedContent;
import iaik.smime.ess.utils.ESSLayerException;
import iaik.smime.ess.utils.ESSLayers;
import iaik.smime.ess.utils.ESSUtil;
import iaik.smime.ess.utils.KeyStoreDatabase;
import iaik.smime.ess.utils.MLA;
import iaik.smime.ess.utils.SenderAndReceiptContentDigest;
import iaik.smime.ess.utils.SignedESSLayer;
import iaik.smime.ess.utils.SignedReceipt;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** ESS: signed receipts, security labels, mail list expansion and signing certificate attributes. */
public class ESSTest {

  static final Session SESSION = Session.getInstance(new Properties());
  static final String TEXT = "Text of the ESS test.\r\n";

  /** A message signed by "signer" with the given extra signed attributes, written and parsed again. */
  static MimeMessage signedMessage(Attribute... extra) throws Exception {
    TestKeys k = TestKeys.get("signer");
    SignedContent sc = new SignedContent(false);
    sc.setText(TEXT);
    sc.setCertificates(new X509Certificate[] { k.cert });
    SignerInfo si = new SignerInfo(new IssuerAndSerialNumber(k.cert), AlgorithmID.sha256, k.key);
    // Content type and signing time always fill slots 0 and 1 and the extras follow; two extras
    // give an array of four, with them at 2 and 3.
    Attribute[] attrs = new Attribute[extra.length + 2];
    attrs[0] = new Attribute(new CMSContentType(ObjectID.cms_data));
    attrs[1] = new Attribute(new SigningTime());
    System.arraycopy(extra, 0, attrs, 2, extra.length);
    si.setSignedAttributes(attrs);
    sc.addSigner(si);
    return write(sc, "signer@example.org", "recipient@example.org");
  }

  static MimeMessage write(SignedContent sc, String from, String to) throws Exception {
    MimeMessage msg = new MimeMessage(SESSION);
    msg.setFrom(new InternetAddress(from));
    msg.setRecipients(Message.RecipientType.TO, to);
    msg.setSubject("ESS test");
    msg.setContent(sc, sc.getContentType());
    // setHeaders comes after setContent and before reparse, which saves the changes and writes the
    // message.
    sc.setHeaders(msg);
    return reparse(msg);
  }

  static MimeMessage reparse(MimeMessage msg) throws Exception {
    msg.saveChanges();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    msg.writeTo(out);
    return new MimeMessage(SESSION, new ByteArrayInputStream(out.toByteArray()));
  }

  /** The layers of a message from "signer", whose certificate the MLA takes from its database. */
  static ESSLayers resolve(MLA mla, MimeMessage msg) throws Exception {
    KeyStoreDatabase db = new KeyStoreDatabase();
    // Without this certificate the MLA could not verify the signature;
    // unknownSignerCertificateIsReported shows that case.
    db.addCertificate(TestKeys.get("signer").cert, null);
    mla.setCertificateDatabase(db);
    ESSLayers layers = mla.resolve(msg);
    // Every caller expects a validly signed message, so a failed check stops the test here.
    assertTrue(((SignedESSLayer) layers.getOutermostLayer()).allSignaturesValid());
    return layers;
  }

  @Test
  public void signedReceiptIsValidatedBySenderDigest() throws Exception {
    TestKeys r = TestKeys.get("recipient");
    ReceiptRequest request = new ReceiptRequest(new ContentIdentifier(TestKeys.get("signer").cert.getPublicKey()),
        new ReceiptsFrom(ReceiptsFrom.ALL_RECIPIENTS), new String[] { "signer@example.org" });
    MimeMessage sent = signedMessage(new Attribute(request));
    SignedContent sentContent = (SignedContent) sent.getContent();
    // The content is read before the digest entry is made from the first signer info.
    sentContent.getContent();
    // The entry goes into the static store, where the later validation looks for the sent message.
    SenderAndReceiptContentDigest.storeEntry(new SenderAndReceiptContentDigest(sentContent.getSignerInfos()[0]));

    // the recipient answers with a signed receipt
    SignedReceipt receipt = new SignedReceipt(resolve(new MLA(), sent), "recipient@example.org");
    // The receipt's addresses come from the request's receiptsTo list.
    assertArrayEquals(new String[] { "signer@example.org" }, receipt.getReceiptsToAddresses());
    MimeMessage answer = reparse(receipt.createReceiptMessage(r.key, new X509Certificate[] { r.cert }, r.cert,
        AlgorithmID.sha256, AlgorithmID.rsaEncryption, r.cert, true, SESSION, "Receipt"));

    ReceiptContent rc = (ReceiptContent) answer.getContent();
    // The receipt is signed with the recipient's key, so it verifies with the recipient's
    // certificate.
    rc.verify(r.cert);
    // Gives a non-null result once the receipt matches the stored digest of the sent message.
    assertNotNull(SenderAndReceiptContentDigest.validateReceiptContent(rc));

    // a receipt for another message does not validate
    SenderAndReceiptContentDigest.clearDigestStore();
    try {
      SenderAndReceiptContentDigest.validateReceiptContent((ReceiptContent) reparse(answer).getContent());
      fail("receipt validated without a stored digest");
    } catch (ESSException expected) {
    }
  }

  @Test
  public void securityLabelReachesHandler() throws Exception {
    ESSSecurityLabel label = new ESSSecurityLabel(new ObjectID("1.3.6.1.4.1.99999.1"));
    label.setSecurityClassification(ESSSecurityLabel.CONFIDENTIAL);
    MimeMessage msg = signedMessage(new Attribute(label));
    List<ESSSecurityLabel> seen = new ArrayList<>();
    SignedContent sc = (SignedContent) msg.getContent();
    // The handler receives the label and the signers and rejects any classification above
    // UNCLASSIFIED, which CONFIDENTIAL is.
    sc.setSecurityLabelHandler((l, signers) -> {
      seen.add(l);
      if (l.getSecurityClassification() > ESSSecurityLabel.UNCLASSIFIED) {
        throw new SecurityLabelException("classified");
      }
    });
    try {
      // getContent runs the handler, so its exception surfaces here instead of the content being
      // returned.
      sc.getContent();
      fail("handler rejection ignored");
    } catch (SecurityLabelException expected) {
    }
    // The handler must have run exactly once, with the label that was signed.
    assertEquals(1, seen.size());
    assertEquals(label.getSecurityPolicyIdentifier(), seen.get(0).getSecurityPolicyIdentifier());
  }

  @Test
  public void mlaExpansionAddsHistory() throws Exception {
    TestKeys m = TestKeys.get("mla");
    // The MLA identifies itself by the issuer and serial number of its certificate.
    MLA mla = new MLA(new EntityIdentifier(new IssuerAndSerialNumber(m.cert)));
    ESSLayers layers = resolve(mla, signedMessage());
    // Wraps the resolved layers in a new signature made with the MLA's key; its signer info
    // carries the expansion history.
    SignedContent outer = mla.createSignedContent(m.key, null, m.cert, new X509Certificate[] { m.cert },
        AlgorithmID.sha256, AlgorithmID.rsaEncryption, null, false, true, layers);
    // The list address sends the expanded message on to a member.
    MimeMessage expanded = write(outer, "list@example.org", "member@example.org");

    SignedContent read = (SignedContent) expanded.getContent();
    read.verify(m.cert);
    MLExpansionHistory history = (MLExpansionHistory) read.getSignerInfos()[0]
        .getSignedAttributeValue(MLExpansionHistory.oid);
    // The latest history entry must name the MLA as the list that expanded the message.
    assertEquals(new EntityIdentifier(new IssuerAndSerialNumber(m.cert)), history.getLastMLData().getMailListIdentifier());
    // the originator's signed message is inside
    SignedContent inner = (SignedContent) read.getContent();
    // Verifying the inner layer with the signer's certificate shows the originator's signature
    // survives the expansion.
    inner.verify(TestKeys.get("signer").cert);
  }

  @Test
  public void unknownSignerCertificateIsReported() throws Exception {
    // the message carries no certificate, and the MLA has no database to look it up
    TestKeys k = TestKeys.get("signer");
    SignedContent sc = new SignedContent(false);
    sc.setText(TEXT);
    sc.addSigner(k.key, k.cert, AlgorithmID.sha256, AlgorithmID.rsaEncryption);
    MimeMessage msg = write(sc, "signer@example.org", "recipient@example.org");
    try {
      new MLA().resolve(msg);
      fail("unverified signature accepted");
    } catch (ESSLayerException expected) {
      // The layer exception wraps its cause, here the missing certificate.
      assertTrue(expected.getWrappedException() instanceof CertificateNotFoundException);
    }
    MLA lenient = new MLA();
    // With stopping disabled, resolve returns the layers and reports the signature as not valid
    // instead of throwing.
    lenient.setStopOnInvalidSignature(false);
    assertFalse(((SignedESSLayer) lenient.resolve(reparse(msg)).getOutermostLayer()).allSignaturesValid());
  }

  /** The signer infos of a message signed by "signer" and "recipient", each with content hints of its own. */
  static SignerInfo[] signedWithHints(String first, String second) throws Exception {
    SignedContent sc = new SignedContent(false);
    sc.setText(TEXT);
    // Each pair names the TestKeys entry and the content description its signer info gets.
    String[][] signers = { { "signer", first }, { "recipient", second } };
    for (String[] s : signers) {
      TestKeys k = TestKeys.get(s[0]);
      ContentHints hints = new ContentHints(ObjectID.cms_data);
      hints.setContentDescription(s[1]);
      SignerInfo si = new SignerInfo(new IssuerAndSerialNumber(k.cert), AlgorithmID.sha256, k.key);
      si.setSignedAttributes(new Attribute[] { new Attribute(new CMSContentType(ObjectID.cms_data)), new Attribute(hints) });
      sc.addSigner(si);
    }
    sc.setCertificates(new X509Certificate[] { TestKeys.get("signer").cert, TestKeys.get("recipient").cert });
    return ((SignedContent) write(sc, "signer@example.org", "recipient@example.org").getContent()).getSignerInfos();
  }

  @Test
  public void contentHintsRequiredInAllSignersMustBeEqual() throws Exception {
    // The flag asks for the attribute from all signers; when their hints are equal, the one shared
    // value is returned.
    ContentHints hints = (ContentHints) ESSUtil.getAttributeValue(signedWithHints("Contract", "Contract"),
        ContentHints.oid, true);
    assertEquals("Contract", hints.getContentDescription());
    try {
      // Different descriptions for the two signers make the lookup throw ESSException.
      ESSUtil.getAttributeValue(signedWithHints("Contract", "Invoice"), ContentHints.oid, true);
      fail("different content hints accepted");
    } catch (ESSException expected) {
    }
  }

  @Test
  public void signingCertificateAttributesMatchTheirCertificate() throws Exception {
    X509Certificate signer = TestKeys.get("signer").cert, other = TestKeys.get("recipient").cert;
    // Both attribute versions are built from the signer's certificate and added as signed
    // attributes.
    SigningCertificate v1 = new SigningCertificate(new X509Certificate[] { signer });
    SigningCertificateV2 v2 = new SigningCertificateV2(new X509Certificate[] { signer });
    MimeMessage msg = signedMessage(new Attribute(v1), new Attribute(v2));
    SignerInfo si = ((SignedContent) msg.getContent()).getSignerInfos()[0];
    SigningCertificate readV1 = (SigningCertificate) si.getSignedAttributeValue(SigningCertificate.oid);
    SigningCertificateV2 readV2 = (SigningCertificateV2) si.getSignedAttributeValue(SigningCertificateV2.oid);
    // Each attribute must match the certificate it was made from and reject the recipient's.
    assertTrue(readV1.isSignerCertificate(signer));
    assertTrue(readV2.isSignerCertificate(signer));
    assertFalse(readV1.isSignerCertificate(other));
    assertFalse(readV2.isSignerCertificate(other));
  }
}
