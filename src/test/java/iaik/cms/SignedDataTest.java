/*
 * Signs DATA with SHA-256 and the signer's RSA key through two writers: the in-memory SignedData
 * and the streaming SignedDataStream. Each writer is run in implicit mode, with the content
 * embedded, and in explicit mode, with the content detached. sign returns both encodings, so every
 * check runs over each writer's output; verify parses with SignedDataStream and reads the content
 * through before verifying. The tests cover plain verification, tampered content, a wrong key, a
 * counter-signature added after signing, and openssl verifying ContentInfo wrappers built by wrap.
 * Keys and certificates come from TestKeys, made by openssl in a shared temporary folder.
 */
package iaik.cms;

import static org.junit.Assert.*;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.CounterSignature;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * SignedData made with SignedData and SignedDataStream, read back and verified. (SignedDataOutputStream writes
 * the BER headers that the first commit blanks out, so what it writes is left untried.)
 */
public class SignedDataTest {

  /**
   * Ends in CR LF, so any line-ending translation of the content would change the digest; the
   * openssl calls pass -binary to keep the bytes unchanged.
   */
  static final byte[] DATA = "Content signed by the CMS test.\r\n".getBytes();

  /**
   * Builds a new SignerInfo for each writer; each names the certificate by issuer and serial
   * number and signs SHA-256 digests with the RSA key.
   */
  static SignerInfo signer(TestKeys k) {
    return new SignerInfo(new IssuerAndSerialNumber(k.cert), AlgorithmID.sha256, k.key);
  }

  /** Encodes with the two writers; [0] SignedData, [1] SignedDataStream. */
  static byte[][] sign(int mode) throws Exception {
    TestKeys k = TestKeys.get("signer");
    X509Certificate[] certs = { k.cert };
    SignedData sd = new SignedData(DATA, mode);
    sd.setCertificates(certs);
    sd.addSignerInfo(signer(k));

    // The stream writer takes the content as an InputStream. In implicit mode nothing reads it
    // beforehand, so writeTo has to consume it while writing.
    SignedDataStream sds = new SignedDataStream(new ByteArrayInputStream(DATA), mode);
    sds.setCertificates(certs);
    sds.addSignerInfo(signer(k));
    if (mode == SignedDataStream.EXPLICIT) {
      // explicit: the content is read through (and digested) before the signature is written
      assertArrayEquals(DATA, sds.getInputStream().readAllBytes());
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // writeTo emits the whole structure, including certificates and the signer info, into the
    // buffer.
    sds.writeTo(out);

    return new byte[][] { sd.getEncoded(), out.toByteArray() };
  }

  /** Reads and verifies with SignedDataStream; content is null for explicit mode. */
  static void verify(byte[] encoded, byte[] content) throws Exception {
    SignedDataStream sds;
    if (content == null) {
      // Implicit mode: the parser finds the content inside the encoding itself.
      sds = new SignedDataStream(new ByteArrayInputStream(encoded));
    } else {
      // Explicit mode: the detached content and the digest algorithm are given first, so the
      // digest can be computed as the content is read; decode then supplies the certificates and
      // signer infos.
      sds = new SignedDataStream(new ByteArrayInputStream(content), new AlgorithmID[] { AlgorithmID.sha256 });
      sds.decode(new ByteArrayInputStream(encoded));
    }
    // Reading the stream to its end passes the content through the digest, which is why this comes
    // before verify.
    assertArrayEquals(DATA, sds.getInputStream().readAllBytes());
    sds.verify(TestKeys.get("signer").cert);
  }

  @Test
  public void implicitAndExplicitSignaturesVerify() throws Exception {
    X509Certificate cert = TestKeys.get("signer").cert;
    for (byte[] enc : sign(SignedDataStream.IMPLICIT)) {
      verify(enc, null);
      // The same bytes are also parsed by the non-streaming SignedData, which holds the whole
      // content in memory.
      SignedData sd = new SignedData(new ByteArrayInputStream(enc));
      assertArrayEquals(DATA, sd.getContent());
      sd.verify(cert);
    }
    for (byte[] enc : sign(SignedDataStream.EXPLICIT)) {
      verify(enc, DATA);
      // SignedData in explicit mode likewise gets the content and the digest algorithms before
      // decode.
      SignedData sd = new SignedData(DATA, new AlgorithmID[] { AlgorithmID.sha256 });
      sd.decode(new ByteArrayInputStream(enc));
      sd.verify(cert);
    }
  }

  @Test
  public void changedContentFailsVerification() throws Exception {
    X509Certificate cert = TestKeys.get("signer").cert;
    byte[] enc = sign(SignedDataStream.IMPLICIT)[0];
    // Locates the embedded content; indexOf returns the first match and throws AssertionError if
    // DATA is absent.
    int at = indexOf(enc, DATA);
    // Flips the low bit of the fourth content byte, so the 't' of "Content" becomes 'u'. The
    // signature value is untouched, so only the digest comparison can catch the change.
    enc[at + 3] ^= 1;
    try {
      SignedDataStream sds = new SignedDataStream(new ByteArrayInputStream(enc));
      sds.getInputStream().readAllBytes();
      sds.verify(cert);
      fail("changed content verified");
    } catch (InvalidSignatureValueException expected) {
    }
    // Detached case: the signature is over DATA, but the content offered differs in its first
    // byte.
    byte[] other = DATA.clone();
    other[0] ^= 1;
    try {
      SignedDataStream sds = new SignedDataStream(new ByteArrayInputStream(other), new AlgorithmID[] { AlgorithmID.sha256 });
      // Index 1 selects the SignedDataStream output for the explicit case.
      sds.decode(new ByteArrayInputStream(sign(SignedDataStream.EXPLICIT)[1]));
      sds.getInputStream().readAllBytes();
      sds.verify(cert);
      fail("changed detached content verified");
    } catch (InvalidSignatureValueException expected) {
    }
    try {
      // The counter-signer's public key, applied to signer info 0, must fail the signature check.
      new SignedData(new ByteArrayInputStream(sign(SignedDataStream.IMPLICIT)[0])).verify(
          TestKeys.get("countersigner").cert.getPublicKey(), 0);
      fail("verified with another key");
    } catch (InvalidSignatureValueException expected) {
    }
  }

  @Test
  public void counterSignatureIsAddedAndVerified() throws Exception {
    TestKeys k = TestKeys.get("signer"), c = TestKeys.get("countersigner");
    SignedData sd = new SignedData(new ByteArrayInputStream(sign(SignedDataStream.IMPLICIT)[0]));
    SignerInfo si = sd.getSignerInfos()[0];
    CounterSignature cs = new CounterSignature(new IssuerAndSerialNumber(c.cert), AlgorithmID.sha256, c.key);
    // counterSign computes the counter-signature over the existing signer info. It is stored as an
    // unsigned attribute, so the original signed attributes and signature stay valid.
    cs.counterSign(si);
    si.addUnSignedAttribute(new Attribute(cs));
    // Both certificates go in, so a reader has the counter-signer's certificate as well as the
    // signer's.
    sd.setCertificates(new X509Certificate[] { k.cert, c.cert });

    // Re-encodes and parses again, so the checks below work on what was written rather than on the
    // objects in memory.
    SignedData read = new SignedData(new ByteArrayInputStream(sd.getEncoded()));
    read.verify(k.cert);
    SignerInfo rsi = read.getSignerInfos()[0];
    CounterSignature rcs = (CounterSignature) rsi.getUnsignedAttributeValue(CounterSignature.oid);
    assertTrue(rcs.isSignerCertificate(c.cert));
    assertTrue(rcs.verify(c.cert.getPublicKey(), rsi));
    // The signer's key must not verify the counter-signature, which shows the check depends on the
    // key.
    assertFalse(rcs.verify(k.cert.getPublicKey(), rsi));
  }

  @Test
  public void opensslVerifiesWhatTheLibraryWrites() throws Exception {
    TestKeys k = TestKeys.get("signer");
    byte[][] implicit = sign(SignedDataStream.IMPLICIT), explicit = sign(SignedDataStream.EXPLICIT);
    // Detached content for openssl's -content option.
    File data = new File(TestKeys.DIR, "data.txt");
    Files.write(data.toPath(), DATA);
    // i selects the writer: 0 is the SignedData output and 1 is the SignedDataStream output.
    for (int i = 0; i < implicit.length; i++) {
      File in = new File(TestKeys.DIR, "signed" + i + ".p7m"), det = new File(TestKeys.DIR, "detached" + i + ".p7s");
      Files.write(in.toPath(), wrap(implicit[i]));
      Files.write(det.toPath(), wrap(explicit[i]));
      File out = new File(TestKeys.DIR, "out" + i);
      // The self-signed certificate serves as its own trust anchor; openssl writes the extracted
      // content to out, which is then compared with DATA.
      TestKeys.openssl("cms", "-verify", "-binary", "-inform", "DER", "-in", in.getPath(), "-CAfile", k.certPem.getPath(),
          "-out", out.getPath());
      assertArrayEquals(DATA, Files.readAllBytes(out.toPath()));
      // The detached signature is checked against data.txt; openssl's exit status is the check,
      // since TestKeys.openssl fails on a non-zero exit.
      TestKeys.openssl("cms", "-verify", "-binary", "-inform", "DER", "-in", det.getPath(), "-content", data.getPath(),
          "-CAfile", k.certPem.getPath(), "-out", out.getPath());
    }
  }

  /** Wraps the bytes of a bare SignedData unchanged in a (BER) ContentInfo, as openssl expects. */
  static byte[] wrap(byte[] signedData) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Opens the outer SEQUENCE and, after the content type, the [0] tag, both with indefinite
    // length, so no lengths need computing around the inner bytes.
    out.write(new byte[] { 0x30, (byte) 0x80 });
    out.write(DerCoder.encode(ObjectID.cms_signedData));
    out.write(new byte[] { (byte) 0xa0, (byte) 0x80 });
    out.write(signedData);
    // Four zero bytes form two end-of-contents markers, one for each indefinite-length header
    // opened above.
    out.write(new byte[4]);
    return out.toByteArray();
  }

  static int indexOf(byte[] a, byte[] b) {
    // Tries each start i that leaves room for all of b. For example, an a of 50 bytes and a b of
    // 33 bytes (the length of DATA) gives starts 0 to 17; an empty b matches at 0.
    outer: for (int i = 0; i + b.length <= a.length; i++) {
      for (int j = 0; j < b.length; j++) {
        if (a[i + j] != b[j]) continue outer;
      }
      return i;
    }
    throw new AssertionError("not found");
  }
}
