package iaik.smime.ess;

/**
 * <P>The <code>SecurityLabelException</code> class and subclasses
 * will be thrown if the SecurityLabel does not correspond to the requirements.
 *
 *
 * <P>[ESS]
 */
public class SecurityLabelException extends ESSRuntimeException {

  /**
   * Creates an exception without a detail message.
   */
  public SecurityLabelException() {
    super();
  }

  /**
   * Constructs a SecurityLabelException with the specified detail message.
   * A detail message is a String that describes this particular exception.
   * @param descr the detail message.
   */
  public SecurityLabelException(String descr) {
    super(descr);
  }

}
