package iaik.apps.util.passphrase;

import iaik.pkcs.pkcs11.TokenInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * An implementation of a <code>PassphrasePrompt</code> prompting the user for a passphrase on
 * the console. The prompt does not return until a line has been entered.
 */
public final class PassphraseConsoleDialog implements PassphrasePrompt {

  public static final String LINE_SEPARATOR = System.getProperty("line.separator");

  protected boolean cancelAllowed_;

  protected String message_;

  protected String title_;

  protected Object protectedResourceInfo_;

  protected PrintWriter output_;

  protected BufferedReader input_;

  /**
   * Creates a new instance with default values.
   */
  public PassphraseConsoleDialog() {
    // The PrintWriter is created without autoflush, so the prompt text needs the explicit flush
    // below.
    output_ = new PrintWriter(System.out);
    input_ = new BufferedReader(new InputStreamReader(System.in));
  }

  public void setMessage(Object message) {
    message_ = (message != null) ? message.toString() : null;
  }

  public void setProtectedResourceInfo(Object protectedResourceInfo) {
    protectedResourceInfo_ = protectedResourceInfo;
  }

  public boolean isCancelAllowed() {
    return cancelAllowed_;
  }

  public void setCancelAllowed(boolean cancelAllowed) {
    this.cancelAllowed_ = cancelAllowed;
  }

  /**
   * Prompts the user for a passphrase on the console.
   * <p>
   * This method blocks until a line has been entered.
   * 
   * @return a <code>char</code> array containing the password, or <code>null</code> if the
   *         password could not be retrieved.
   */
  public synchronized char[] promptPassphrase() {
    // Synchronized, so concurrent prompts do not interleave their output and line reads. With no
    // message and no info, only two blank lines are printed.
    StringBuffer message = new StringBuffer(64);

    if (message_ != null) {
      message.append(message_);
    }
    if (protectedResourceInfo_ != null) {
      if (protectedResourceInfo_ instanceof TokenInfo) {
        message.append(Util.fixString(((TokenInfo) protectedResourceInfo_).getLabel()));
      }
      else
        message.append(protectedResourceInfo_.toString());
    }
    // The resource info follows the message with no separator. The two line breaks end the prompt.
    message.append(LINE_SEPARATOR).append(LINE_SEPARATOR);

    output_.print(message);
    output_.flush();
    String passphrase = null;
    try {
      // readLine returns null at end of input. That, like an IOException, makes the method return
      // null.
      passphrase = input_.readLine();
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }

    return (passphrase != null) ? passphrase.toCharArray() : null;
  }

}
