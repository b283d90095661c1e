/*
 * Round-trips several CMS content types through their DER encodings: AuthenticatedData with an
 * HMAC for an RSA recipient, DigestedData, CompressedData with a custom security provider,
 * password-encrypted EncryptedData, ContentInfo and CMSCertList. Each test builds a structure,
 * encodes it, parses it back and checks the content. Where it helps, a test flips one bit of the
 * content inside the encoding to show that verification then fails. The helpers authenticated and
 * macVerifies are a write/read pair keyed by the same "recipient" test key. The certificate list
 * is also checked with the openssl command line.
 */
package iaik.cms;

import static org.junit.Assert.*;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** AuthenticatedData, DigestedData, EncryptedData, ContentInfo and CMSCertList round trips. */
public class ContentTypesTest {

  /**
   * Runs before every test, so each test starts with the IAIK classes installed whatever order
   * JUnit picks.
   */
  @org.junit.Before
  public void installIaik() {
    TestKeys.installIaik();
  }

  /**
   * The repeated tail gives the content a run of bytes that a bit flip can land in. The tamper
   * tests locate this exact byte sequence inside encodings.
   */
  static final byte[] DATA = "Content of the CMS content type test, repeated: abcabcabcabcabcabcabcabc".getBytes();

  /**
   * mode selects whether the content travels inside the encoding (IMPLICIT) or is left out
   * (EXPLICIT). The -1 is passed as given to the constructor.
   */
  static byte[] authenticated(int mode) throws Exception {
    TestKeys k = TestKeys.get("recipient");
    AuthenticatedDataStream ad = new AuthenticatedDataStream(ObjectID.cms_data, new ByteArrayInputStream(DATA),
        AlgorithmID.hMAC_SHA1, -1, null, mode);
    ad.addRecipientInfo(new KeyTransRecipientInfo(k.cert, AlgorithmID.rsaEncryption));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ad.writeTo(out);
    return out.toByteArray();
  }

  /**
   * Parses the encoding, unwraps the MAC key with the recipient's RSA key and reads the content
   * through the stream so the MAC is computed over it. Only then can verifyMac give an answer. It
   * returns true only if the MAC matches and the content read back equals DATA.
   */
  static boolean macVerifies(byte[] encoded) throws Exception {
    TestKeys k = TestKeys.get("recipient");
    AuthenticatedDataStream ad = new AuthenticatedDataStream(new ByteArrayInputStream(encoded));
    ad.setupMac(k.key, k.cert);
    byte[] content = ad.getInputStream().readAllBytes();
    return ad.verifyMac() && java.util.Arrays.equals(DATA, content);
  }

  @Test
  public void authenticatedDataMacVerifies() throws Exception {
    byte[] enc = authenticated(AuthenticatedDataStream.IMPLICIT);
    assertTrue(macVerifies(enc));
    // Flips the lowest bit of the sixth content byte inside the implicit encoding. The parsed
    // content then differs from the data the MAC was computed over, so verification must fail.
    enc[SignedDataTest.indexOf(enc, DATA) + 5] ^= 1;
    assertFalse(macVerifies(enc));
  }

  @Test
  public void detachedAuthenticatedDataMacVerifies() throws Exception {
    TestKeys k = TestKeys.get("recipient");
    AuthenticatedDataStream sent = new AuthenticatedDataStream(ObjectID.cms_data, new ByteArrayInputStream(DATA),
        AlgorithmID.hMAC_SHA1, -1, null, AuthenticatedDataStream.EXPLICIT);
    sent.addRecipientInfo(new KeyTransRecipientInfo(k.cert, AlgorithmID.rsaEncryption));
    // The content has to be read through the stream before writeTo so that the MAC covers it. In
    // EXPLICIT mode the content itself is not written.
    sent.getInputStream().readAllBytes();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    sent.writeTo(out);

    // the content comes apart from the message, after the key is set up
    AuthenticatedDataStream ad = new AuthenticatedDataStream(new ByteArrayInputStream(out.toByteArray()));
    ad.setupMac(k.key, k.cert);
    // The detached content is supplied only after setupMac and then read in full, so the MAC is
    // computed over bytes that never came from the encoding.
    ad.setInputStream(new ByteArrayInputStream(DATA));
    ad.getInputStream().readAllBytes();
    assertTrue(ad.verifyMac());
  }

  @Test
  public void digestedDataRoundTrip() throws Exception {
    DigestedData dd = new DigestedData(DATA, AlgorithmID.sha256, DigestedDataStream.IMPLICIT);
    byte[] enc = dd.getEncoded();
    DigestedData read = new DigestedData(new ByteArrayInputStream(enc));
    assertArrayEquals(DATA, read.getContent());
    assertTrue(read.verify());
    // Flips the first content byte, so the stored digest no longer matches the parsed content.
    enc[SignedDataTest.indexOf(enc, DATA)] ^= 1;
    assertFalse(new DigestedData(new ByteArrayInputStream(enc)).verify());
  }

  /** Explicit DigestedData made with a security provider carries id-data and verifies against its content. */
  @Test
  public void explicitDigestedDataStreamWithAProviderVerifies() throws Exception {
    DigestedDataStream dd = new DigestedDataStream(new ByteArrayInputStream(DATA), AlgorithmID.sha256,
        SecurityProvider.getSecurityProvider());
    dd.getInputStream().readAllBytes();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    dd.writeTo(out);
    DigestedDataStream read = new DigestedDataStream(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(ObjectID.cms_data, read.getEncapsulatedContentType());
    read.setInputStream(new ByteArrayInputStream(DATA));
    read.getInputStream().readAllBytes();
    assertTrue(read.verify());
  }

  /** CompressedData compresses with the security provider it is given. */
  @Test
  public void compressedDataUsesTheGivenProvider() throws Exception {
    final ByteArrayOutputStream compressed = new ByteArrayOutputStream();
    // The override records whatever data it is asked to compress and returns it unchanged. The
    // assertion below then proves that CompressedData called this provider rather than the default
    // one.
    SecurityProvider provider = new SecurityProvider() {
      @Override
      public byte[] compress(AlgorithmID algId, byte[] data, int mode) {
        compressed.write(data, 0, data.length);
        return data;
      }
    };
    new CompressedData(ObjectID.cms_data, DATA, AlgorithmID.sha256, 1, provider);
    assertArrayEquals(DATA, compressed.toByteArray());
  }

  @Test
  public void encryptedDataWithPasswordRoundTrip() throws Exception {
    char[] password = "secret".toCharArray();
    EncryptedData ed = new EncryptedData(DATA);
    ed.setupCipher(AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC, password);
    byte[] enc = ed.getEncoded();
    // The plaintext must not appear anywhere in the encoding.
    assertEquals(-1, indexOf(enc, DATA));

    EncryptedData read = new EncryptedData(new ByteArrayInputStream(enc));
    read.setupCipher(password);
    assertArrayEquals(DATA, read.getContent());

    // A wrong password may either throw, for example on bad padding, or decrypt to garbage. Both
    // outcomes pass; only getting DATA back would fail the test.
    try {
      read = new EncryptedData(new ByteArrayInputStream(enc));
      read.setupCipher("wrong".toCharArray());
      assertFalse(java.util.Arrays.equals(DATA, read.getContent()));
    } catch (Exception expected) {
    }
  }

  @Test
  public void contentInfoAndCertList() throws Exception {
    // a ContentInfo wraps each content type and gives it back by its type
    ContentInfo ci = new ContentInfo(new DigestedData(DATA, AlgorithmID.sha1, DigestedDataStream.IMPLICIT));
    // Parsed from the encoding, the ContentInfo reports digestedData as its type and returns a
    // DigestedData whose content can be read directly.
    ContentInfo read = new ContentInfo(new ByteArrayInputStream(ci.toByteArray()));
    assertEquals(ObjectID.cms_digestedData, read.getContentType());
    assertArrayEquals(DATA, ((DigestedData) read.getContent()).getContent());

    X509Certificate[] certs = { TestKeys.get("signer").cert, TestKeys.get("recipient").cert };
    CMSCertList list = new CMSCertList();
    list.setCertificateList(certs);
    CMSCertList readList = new CMSCertList(new ByteArrayInputStream(list.toByteArray()));
    // Certificates must come back in the same order as they were set.
    assertArrayEquals(certs, readList.getX509Certificates());
    // openssl reads it as a certs-only SignedData
    java.io.File f = new java.io.File(TestKeys.DIR, "certs.p7c");
    java.nio.file.Files.write(f.toPath(), list.toByteArray());
    String out = TestKeys.openssl("pkcs7", "-inform", "DER", "-in", f.getPath(), "-print_certs", "-noout");
    assertTrue(out, out.contains("CN = signer") && out.contains("CN = recipient"));
  }

  /**
   * Returns -1 where SignedDataTest.indexOf raises an AssertionError, so a caller can assert that
   * a sequence is absent rather than have the test abort.
   */
  static int indexOf(byte[] a, byte[] b) {
    try {
      return SignedDataTest.indexOf(a, b);
    } catch (AssertionError e) {
      return -1;
    }
  }
}
