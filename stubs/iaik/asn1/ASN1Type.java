/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

/** An object that converts itself to and from ASN.1. */
public interface ASN1Type {
  ASN1Object toASN1Object() throws CodingException;
  void decode(ASN1Object obj) throws CodingException;
}
