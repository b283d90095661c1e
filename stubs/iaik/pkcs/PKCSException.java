/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.pkcs;

/** Signals an error in processing a PKCS structure. */
public class PKCSException extends Exception {
  private static final long serialVersionUID = 1L;

  public PKCSException(String message) {
    super(message);
  }
}
