/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

import java.io.IOException;

/** Malformed DER/BER input. */
public class DerInputException extends IOException {
  public DerInputException(String msg) { super(msg); }
}
