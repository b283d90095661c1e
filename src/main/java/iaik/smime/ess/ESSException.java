package iaik.smime.ess;

import iaik.smime.SMimeException;

/**
 * Exceptions that occur while processing ESS security attributes.
 */
public class ESSException extends SMimeException {

  /**
   * Creates an empty new ESSException.
   */
  public ESSException() {
    super();
  }

  /**
   * Creates a new ESSException with the given explanation string.
   * @param explanation
   *          a string explaining the exception.
   */
  public ESSException(String explanation) {
    // The explanation is passed on to SMimeException as the message.
    super(explanation);
  }

}
