/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.utils;

public class InternalErrorException extends RuntimeException {
  public InternalErrorException(Throwable cause) { super(cause); }
  public InternalErrorException(String message, Throwable cause) { super(message, cause); }
}
