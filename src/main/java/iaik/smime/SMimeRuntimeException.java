/*
 * Unchecked exception for S/MIME processing that adds no state or behaviour to
 * CMSRuntimeException. Each of its four constructors hands its message, its cause or both straight
 * to the matching superclass constructor, so callers can catch it either as this type or as the
 * CMS runtime exception.
 */
package iaik.smime;

import iaik.cms.CMSRuntimeException;

public class SMimeRuntimeException extends CMSRuntimeException {

  /**
   * Creates a new SMimeRuntimeException with no detailed message.
   */
  public SMimeRuntimeException() {
    super();
  }

  /**
   * Creates a new SMimeRuntimeException with the Exception as root cause
   * that forced this exception to be thrown.
   *
   * @param cause    the root cause that forced this exception to be thrown.
   */
  public SMimeRuntimeException(Exception cause) {
    super(cause);
  }

  /**
   * Creates a new SMimeRuntimeException with the given detailed message.
   *
   * @param message   the detailed message.
   */
  public SMimeRuntimeException(String message) {
    super(message);
  }

  /**
   * Creates a new SMimeRuntimeException with the given detailed message
   * and the Exception as root cause that forced this
   * exception to be thrown.
   *
   * @param message  the detailed message.
   * @param cause    the root cause that forced this exception to be thrown.
   */
  public SMimeRuntimeException(String message, Exception cause) {
    super(message, cause);
  }

}
