/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

/**
 * OCSPResponse ::= SEQUENCE { responseStatus ENUMERATED, responseBytes [0] EXPLICIT SEQUENCE {
 * responseType OBJECT IDENTIFIER, response OCTET STRING } OPTIONAL }. The encoding is kept as read.
 */
public class OCSPResponse {
  private static final ObjectID id_pkix_ocsp_basic = new ObjectID("1.3.6.1.5.5.7.48.1.1", "id-pkix-ocsp-basic");
  private final byte[] encoding;
  private Response response;

  public OCSPResponse(byte[] encoding) throws CodingException {
    this.encoding = encoding;
    ASN1Object obj = DerCoder.decode(encoding);
    // The responseStatus is neither checked nor offered, unlike IAIK's OCSPResponse with
    // getResponseStatus; only whether responseBytes is present decides whether getResponse is
    // null.
    if (obj.countComponents() > 1) {
      ASN1Object bytes = (ASN1Object) obj.getComponentAt(1).getValue();
      if (id_pkix_ocsp_basic.equals(bytes.getComponentAt(0)))
        response = new BasicOCSPResponse((byte[]) bytes.getComponentAt(1).getValue());
    }
  }

  /** The BasicOCSPResponse, or null if the response has no (basic) responseBytes. */
  public Response getResponse() { return response; }

  public byte[] getEncoded() { return encoding; }

  public String toString() { return "OCSPResponse: " + response; }
}
