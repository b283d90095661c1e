/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

/** Called by the encoder when it reaches an object that registered this listener. */
public interface EncodeListener {
  void encodeCalled(ASN1Object object, int id) throws CodingException;
}
