/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.utils;

public class SmtpException extends Exception {
  public SmtpException(String message) { super(message); }
}
