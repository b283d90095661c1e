/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.ecc;

/** Signals an error in elliptic curve arithmetic or data. */
public class ECCException extends Exception {
  private static final long serialVersionUID = 1L;

  public ECCException(String message) {
    super(message);
  }
}
