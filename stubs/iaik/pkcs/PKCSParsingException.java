/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.pkcs;

/** Signals that a PKCS structure cannot be decoded. */
public class PKCSParsingException extends PKCSException {
  private static final long serialVersionUID = 1L;

  public PKCSParsingException(String message) {
    super(message);
  }
}
