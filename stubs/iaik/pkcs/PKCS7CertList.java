/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.pkcs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.util.encoders.Base64;

import iaik.x509.X509Certificate;

/**
 * A list of certificates in a PKCS#7 SignedData without content and signers ("certs-only", as in
 * .p7b/.p7c files). Reads DER or PEM, writes DER.
 */
public class PKCS7CertList {
  private X509Certificate[] certificates = new X509Certificate[0];

  public PKCS7CertList() {
  }

  public PKCS7CertList(InputStream is) throws IOException, PKCSParsingException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    for (int n; (n = is.read(chunk)) > 0;) {
      buffer.write(chunk, 0, n);
    }
    byte[] encoded = buffer.toByteArray();
    String text = new String(encoded, StandardCharsets.ISO_8859_1);
    if (text.trim().startsWith("-----BEGIN")) {
      encoded = Base64.decode(text.replaceAll("-----[^-]*-----", "").replaceAll("\\s", ""));
    }
    try {
      ContentInfo contentInfo = ContentInfo.getInstance(ASN1Object.fromByteArray(encoded));
      if (!PKCSObjectIdentifiers.signedData.equals(contentInfo.getContentType())) {
        throw new PKCSParsingException("Not a PKCS#7 SignedData: " + contentInfo.getContentType());
      }
      ASN1Set certs = SignedData.getInstance(contentInfo.getContent()).getCertificates();
      certificates = new X509Certificate[certs == null ? 0 : certs.size()];
      for (int i = 0; i < certificates.length; i++) {
        certificates[i] = new X509Certificate(certs.getObjectAt(i).getDERObject().getDEREncoded());
      }
    } catch (IOException | RuntimeException | CertificateException ex) {
      throw new PKCSParsingException("Invalid PKCS#7 certificate list: " + ex);
    }
  }

  public void setCertificateList(X509Certificate[] certificates) {
    this.certificates = certificates.clone();
  }

  public X509Certificate[] getCertificateList() {
    return certificates.clone();
  }

  /** Writes the DER encoded ContentInfo holding the SignedData. */
  public void writeTo(OutputStream os) throws IOException {
    ASN1EncodableVector certs = new ASN1EncodableVector();
    for (X509Certificate certificate : certificates) {
      certs.add(ASN1Object.fromByteArray(certificate.getEncoded()));
    }
    SignedData signedData = new SignedData(new DERInteger(1), new DERSet(),
        new ContentInfo(PKCSObjectIdentifiers.data, null), new DERSet(certs), null, new DERSet());
    os.write(new ContentInfo(PKCSObjectIdentifiers.signedData, signedData).getDEREncoded());
  }
}
