package iaik.smime.ess;

/**
 * This exception is thrown to indicate that there is probably a loop in mail
 * list expansion.
 */
public class MLExpansionLoopException extends ESSRuntimeException {

  /**
   * Identifier of the expanded mailing list.
   */
  private EntityIdentifier mailListIdentifier;

  /**
   * Creates an MLExpansionLoopException.
   * 
   * @param mailListIdentifier
   *             Identifies the mail list, which completed an expansion loop.
   */
  public MLExpansionLoopException(EntityIdentifier mailListIdentifier) {
    // No message is set here; only the identifier of the list that closed the loop is kept.
    this.mailListIdentifier = mailListIdentifier;
  }

  /**
   * Creates an MLExpansionLoopException with the given message.
   * 
   * @param message
   *             This exception's reason message.
   * 
   * @param mailListIdentifier 
   *            Identifies the mail list, which completed an expansion
   *            loop.
   */
  public MLExpansionLoopException(String message, EntityIdentifier mailListIdentifier) {
    super(message);
    // The identifier is stored as given and returned unchanged by getMailListIdentifier.
    this.mailListIdentifier = mailListIdentifier;
  }

  /**
   * Returns the mailListIdentifier of the mailing list completing a loop.
   * 
   * @return The list, which is completing an expansion loop.
   */
  public EntityIdentifier getMailListIdentifier() {
    return mailListIdentifier;
  }
}
