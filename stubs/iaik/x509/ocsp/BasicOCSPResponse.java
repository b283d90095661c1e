/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.ChoiceOfTime;
import java.util.Date;

/**
 * BasicOCSPResponse ::= SEQUENCE { tbsResponseData ResponseData, signatureAlgorithm, signature
 * BIT STRING, certs [0] EXPLICIT SEQUENCE OF Certificate OPTIONAL }, with ResponseData ::=
 * SEQUENCE { version [0] EXPLICIT DEFAULT v1, responderID, producedAt GeneralizedTime, responses,
 * responseExtensions [1] OPTIONAL }. The encoding is kept as read.
 */
public class BasicOCSPResponse implements Response, ASN1Type {
  private ASN1Object asn;
  private byte[] encoding;
  private ResponderID responderID;
  private Date producedAt;
  private byte[] signature;

  public BasicOCSPResponse() {}

  public BasicOCSPResponse(byte[] encoding) throws CodingException {
    decode(DerCoder.decode(encoding));
    this.encoding = encoding;
  }

  /**
   * Only responderID, producedAt and the signature value are read; the single responses, the
   * certificates and the extensions are left unparsed, where IAIK's BasicOCSPResponse decodes and
   * returns them.
   */
  public void decode(ASN1Object obj) throws CodingException {
    try {
      ASN1Object tbs = obj.getComponentAt(0);
      int i = tbs.getComponentAt(0) instanceof CON_SPEC && tbs.getComponentAt(0).getAsnType().getTag() == 0 ? 1 : 0;
      responderID = new ResponderID(tbs.getComponentAt(i));
      producedAt = new ChoiceOfTime(tbs.getComponentAt(i + 1)).getDate();
      signature = (byte[]) obj.getComponentAt(2).getValue();
    } catch (RuntimeException e) {
      throw new CodingException("Invalid BasicOCSPResponse: " + e);
    }
    asn = obj;
    encoding = DerCoder.encode(obj);
  }

  public ASN1Object toASN1Object() { return asn; }

  public byte[] getEncoded() { return encoding; }

  public ResponderID getResponderID() { return responderID; }

  public Date getProducedAt() { return producedAt; }

  /** The signature value (content of the BIT STRING). */
  public byte[] getSignature() { return signature; }

  public String toString() { return "BasicOCSPResponse: responderID=" + responderID + ", producedAt=" + producedAt; }
}
