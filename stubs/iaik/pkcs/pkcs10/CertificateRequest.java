/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.pkcs.pkcs10;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.pkcs.CertificationRequest;

import iaik.pkcs.PKCSParsingException;

/** A PKCS#10 certification request, read from and written as DER. */
public class CertificateRequest {
  /**
   * Only the DER encoding is kept; IAIK's CertificateRequest also gives the subject and public
   * key, and can verify the request.
   */
  private final byte[] encoded;

  public CertificateRequest(InputStream is) throws IOException, PKCSParsingException {
    try {
      encoded = new CertificationRequest(
          (org.bouncycastle.asn1.ASN1Sequence) new ASN1InputStream(is).readObject()).getDEREncoded();
    } catch (RuntimeException ex) {
      throw new PKCSParsingException("Invalid PKCS#10 certification request: " + ex);
    }
  }

  public void writeTo(OutputStream os) throws IOException {
    os.write(encoded);
  }
}
