package iaik.apps.util.passphrase;

import iaik.pkcs.pkcs11.TokenInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class implements the NewPassphrasePrompt and provides a passphrase prompt for
 * new passphrases through the console.
 *
 */
 public class NewPassphraseConsoleDialog implements NewPassphrasePrompt
 {

  /**
   * The resource bundle for retrieving the input prompts.
   */
  protected static ResourceBundle res_;

  /**
   * The line separator.
   */
  public final static String LINE_SEPARATOR= System.getProperty("line.separator");

  /**
   * Writer of this prompt instance.
   */
  protected PrintWriter output_;

  /**
   * Reader of this prompt instance.
   */
  protected BufferedReader input_;

  /**
   * Message to prompt to the user.
   */
  protected String message_;

  /**
   * true if the cancel operation should be enabled, false else.
   */
  protected boolean cancelAllowed_;

  /**
   * true if an oldPassphrase should be read in, false else.
   */
  protected boolean oldPassphraseRequired_;

  /**
   * The object that is used to identify the resource protected with the new passphrase.
   */
  protected Object protectedResourceInfo_;

  /**
   * The title of the dialog.
   */
  protected String title_;

  /* (non-Javadoc)
   * @see iaik.apps.util.passphrase.NewPassphrasePrompt#setOldPassphraseRequired(boolean)
   */
  @Override
  public void setOldPassphraseRequired(boolean oldPassphraseRequired)
  {
    oldPassphraseRequired_= oldPassphraseRequired;
  }

  /* (non-Javadoc)
   * @see iaik.apps.util.passphrase.NewPassphrasePrompt#promptNewPassphrase()
   */
  @Override
  public char[][] promptNewPassphrase()
  {
    // Stays null if reading fails, so callers must handle a null result.
    char[][] result= null;
    StringBuffer buffer = new StringBuffer(64);
    if(message_ != null)
      buffer.append(message_);

    if (protectedResourceInfo_ != null) {
    	if (protectedResourceInfo_ instanceof TokenInfo) {
    		// Tokens are shown by their label, and any other object by toString().
    		buffer.append(Util.fixString(((TokenInfo)protectedResourceInfo_).getLabel()));
    	} else {
    		buffer.append(protectedResourceInfo_.toString());
    	}
    }

    buffer.append(LINE_SEPARATOR).append(LINE_SEPARATOR);

    output_.print(buffer);
    // The PrintWriter is not auto-flushing, so each prompt is flushed before the blocking
    // readLine.
    output_.flush();

    try {
      char[] oldPassphrase= null;
      if (oldPassphraseRequired_) {
        String oldPinLabel_= res_.getString("L_OLD_PASSPHRASE");
        if (oldPinLabel_ != null) {
          output_.print(oldPinLabel_);
          output_.print(' ');
          output_.flush();
        }
        String line= input_.readLine();
        // At end of input the old passphrase is null.
        oldPassphrase= (line != null) ? line.toCharArray() : null;
      }
      String pinLabel= res_.getString("L_PASSPHRASE");
      String confirmationLabel_= res_.getString("L_CONFIRMATION");
      boolean end= false;
      char[] newPassphrase= null;
      // Prompts repeat until the entry and the confirmation match. Arrays.equals treats two nulls
      // as equal, so end of input ends the loop with a null new passphrase.
      while (!end) {
        if (pinLabel != null) {
          output_.print(pinLabel);
          output_.print(' ');
          output_.flush();
        }
        String line= input_.readLine();
        newPassphrase= (line != null) ? line.toCharArray() : null;
        
        if (confirmationLabel_ != null) {
          output_.print(confirmationLabel_);
          output_.print("   ");
          output_.flush();
        }
        line= input_.readLine();
        char[] confirmation= (line != null) ? line.toCharArray() : null ;
        end= Arrays.equals(newPassphrase,confirmation);
        if (!end) {
        	String msgNotEqual= res_.getString("MSG_NOT_EQUAL");
        	if(msgNotEqual!= null) {
            output_.print(msgNotEqual);
            output_.print(LINE_SEPARATOR);
            output_.flush();
        	}
        }
      }
      
      // The order is {old, new}. Old is null when it was not required.
      result= new char[][] {oldPassphrase, newPassphrase};
    } catch (IOException ex) {
    	ex.printStackTrace();
    }

    return result;
  }

  /* (non-Javadoc)
   * @see iaik.apps.util.passphrase.NewPassphrasePrompt#isCancelAllowed()
   */
  @Override
  public boolean isCancelAllowed()
  {
    return cancelAllowed_;
  }

  /* (non-Javadoc)
   * @see iaik.apps.util.passphrase.NewPassphrasePrompt#setCancelAllowed(boolean)
   */
  @Override
  public void setCancelAllowed(boolean cancelAllowed)
  {
    cancelAllowed_= cancelAllowed;
  }

  /* (non-Javadoc)
   * @see iaik.apps.util.passphrase.NewPassphrasePrompt#setMessage(java.lang.Object)
   */
  @Override
  public void setMessage(Object msg)
  {
    message_= (msg != null) ? msg.toString() : null;
  }

  /* (non-Javadoc)
	 * @see iaik.apps.util.passphrase.NewPassphrasePrompt#setProtectedResourceInfo(java.lang.Object)
	 */
	@Override
	public void setProtectedResourceInfo(Object protectedResourceInfo) {
		this.protectedResourceInfo_ = protectedResourceInfo;
	}
	
  static {
    try {
      // A load failure is only reported on System.err, and res_ stays null.
      res_= ResourceBundle.getBundle("iaik.apps.util.passphrase.NewPassphraseConsoleDialog", Locale.getDefault());
    } catch (Throwable ex) {
      System.err.println("Error loading resources:");
      ex.printStackTrace(System.err);
    }
	}
	
  public NewPassphraseConsoleDialog()
  {
    // Every instance reads and writes the process's standard streams.
    output_= new PrintWriter(System.out);
    input_= new BufferedReader(new InputStreamReader(System.in));
  }


}
