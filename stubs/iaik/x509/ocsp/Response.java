/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.ocsp;

/** The response carried in the responseBytes of an OCSPResponse. */
public interface Response {
  /** The DER encoding of the response. */
  byte[] getEncoded();
}
