/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

/** Thrown when an ASN.1 structure cannot be encoded or decoded. */
public class CodingException extends Exception {
  public CodingException() {}
  public CodingException(String msg) { super(msg); }
}
