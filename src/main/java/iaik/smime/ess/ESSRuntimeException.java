package iaik.smime.ess;

import iaik.smime.SMimeRuntimeException;

/**
 * Runtime exception for ESS-related errors.
 */
public class ESSRuntimeException extends SMimeRuntimeException {

  /**
   * Constructor.
   */
  public ESSRuntimeException() {
    // As a subclass of SMimeRuntimeException, ESS failures can also be caught as that type.
    super();
  }


  /**
   * Constructor.
   * @param wrappedException The Exception to wrap into this exception.
   */
  public ESSRuntimeException(Exception wrappedException) {
    // Keeps the given exception as the cause so the original failure stays available.
    super(wrappedException);
  }


  /**
   * Constructor.
   * @param message The message which describes this exception.
   */
  public ESSRuntimeException(String message) {
    super(message);
  }


  /**
   * Constructor.
   * @param message The message which describes this exception.
   * @param wrappedException The Exception to wrap into this exception.
   */
  public ESSRuntimeException(String message, Exception wrappedException) {
    // Both the message and the wrapped cause are preserved.
    super(message, wrappedException);
  }


}
