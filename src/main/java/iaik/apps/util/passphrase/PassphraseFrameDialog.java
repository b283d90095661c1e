package iaik.apps.util.passphrase;

import iaik.apps.util.GridBagConstraints2;
import iaik.pkcs.pkcs11.TokenInfo;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * A class that prompts the user for a password/passphrase. In contrast to the PassphraseDialog
 * this version uses a JFrame. This leads to slightly different thread behaviour.
 * You may still use the show() method. When the dialog is displayed and you call the show method
 * again you will get your cursor frozen until you call dispose to hide the dialog.
 * In order to wake up the calling thread you must still call dispose().
 * To work around this use a new GUI Thread to instanciate and hence to show() this dialog
 */
public final class PassphraseFrameDialog extends JFrame
  implements PassphrasePrompt {

  /**
   * Set to true to activate debugging of this class
   */
  private static final boolean DEBUG = true;

  /**
   * The system dependant line separator.
   */

  public final static String LINE_SEPARATOR = System.getProperty("line.separator");

  /**
   * Resource bundle.
   */

  protected static ResourceBundle res_;

  static {
    try {
      res_ = ResourceBundle.getBundle("iaik.apps.util.passphrase.PassphraseDialog", Locale.getDefault());
    } catch(Throwable t) {
      System.err.println("Error loading resources:");
      t.printStackTrace(System.err);
    }
  }

  /**
   * The passphrase.
   */

  protected char[] passphrase_;

  /**
   * The message to display.
   */

  protected String message_;

  /**
   * Description of the protected resource.
   */

  protected Object protectedResourceInfo_;

  /**
   * Is cancelling allowed.
   */

  protected boolean cancelAllowed_;

  protected JTextArea jTAMsg_;
  protected JPanel panel1_;
  protected JButton jButtonOK_;
  protected GridBagLayout gridBagLayout1_;
  protected JLabel jLPassphrase_;
  protected JPasswordField jPFPassphrase_;

  /**
   * Set again by each show() so that paint() moves focus to the passphrase field.
   */
  boolean isFirstPaint;

  /**
   * Ensures that this is only called from one thread a time
   */
  protected Object dialogClosedLock_ = new Object();
  /**
   * Notify value, which is set when dispose() or the OK action closes the dialog
   */
  protected boolean dialogClosed_ = false;

  /**
   * Creates a passphrase prompt.
   *
   * @param title The title of the prompt.
   * @param message The message in the prompt.
   */

  public PassphraseFrameDialog(String title, Object message)
  {
    // The JFrame constructor does not call dialogInit(), so it is called here, before setMessage()
    // needs jTAMsg_.
    super(title);
    passphrase_ = null;
    dialogInit();
    setTitle((title == null) ? res_.getString("TITLE") : title);
    setMessage((message != null) ? message.toString() : res_.getString("MESSAGE"));
    setCancelAllowed(true);
    setResizable(false);
  } // PassphraseFrameDialog

  /**
   * Creates a passphrase prompt.
   * Uses default title and no message text.
   */

  public PassphraseFrameDialog()
  {
    this((String)null, (Object)null);
  } // PassphraseFrameDialog

  /**
   * Creates a passphrase prompt.
   * Uses default message text.
   *
   * @param title The title of the prompt.
   */

  public PassphraseFrameDialog(String title)
  {
    this(title, (Object)null);
  } // PassphraseFrameDialog

  /**
   * Sets the message of the prompt.
   *
   * @param message The message.
   */

  public void setMessage(Object message)
  {
    message_ = ((message != null) ? message.toString() : null);
    fillMessage();
  } // setMessage

  /**
   * Sets the description of the protected resource.
   *
   * @param protectedResourceInfo An object describing the protected resource,
   *   may be null.
   */

  public void setProtectedResourceInfo(Object protectedResourceInfo)
  {
    protectedResourceInfo_ = protectedResourceInfo;
    fillMessage();
  } // setProtectedResourceInfo

  /**
   * Shows the dialog and prevents calling threads from further processing.
   * This is realized with the Object.wait() and notify() methods.
   * @see Object#wait()
   * @see Object#notify()
   */
  public void show()
  {
    // Call this from a thread other than the event dispatch thread. The OK and close events that
    // end this wait are delivered on that thread, so waiting there would block them forever.
    synchronized(dialogClosedLock_) {
      isFirstPaint = true;

      Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension dim = getSize();
      setLocation((screenDim.width - dim.width) / 2, (screenDim.height - dim.height) / 2);

      // The frame is not modal, so this returns at once; the blocking comes from the wait below.
      super.show();

      try {
        // The loop ignores wakeups that arrive before dispose() or okActionPerformed() has set
        // dialogClosed_. wait() releases the lock so that those methods can enter.
        while (!dialogClosed_) {
          dialogClosedLock_.wait();
        }
      } catch (InterruptedException e) {
        // An interrupt ends the wait early, and passphrase_ may still be null. The interrupt flag
        // is restored for the caller.
        e.printStackTrace();
        // SHOULD set the interrupt state again
        Thread.currentThread().interrupt();
      }

      // reset dialog closed
      dialogClosed_ = false;

      // Hides the frame after every kind of wakeup, including an interrupt, so it is not left
      // visible on return.
      super.hide();
    }
  }

  /**
   * Handles the first paint.
   *
   * @param g the graphics context
   */

  public void paint(Graphics g)
  {
    if (isFirstPaint) {
      // give the passphrase field the focus on the first paint
      if (!jPFPassphrase_.hasFocus())
        jPFPassphrase_.requestFocus();

      isFirstPaint = false;
    }

    super.paint(g);
  } // paint

  /**
   * Retrieves and forgets the user passphrase.
   *
   * @return The passphrase as array of characters.
   */

  public char[] getPassphrase()
  {
    char[] mypass = passphrase_;
    passphrase_ = null; // a second call will return null
    return mypass;
  } // getPassphrase

  /**
   * Checks whether cancelling is allowed.
   *
   * @return <CODE>true</CODE>, if cancelling the dialog is allowed;
   *   <CODE>false</CODE>, otherwise.
   */

  public boolean isCancelAllowed()
  {
    return cancelAllowed_;
  } // isCancelAllowed

  /**
   * Sets whether cancelling is allowed.
   *
   * @param cancelAllowed <CODE>true</CODE>, if cancelling should be allowed;
   *   <CODE>false</CODE>, otherwise.
   */

  public synchronized void setCancelAllowed(boolean cancelAllowed)
  {
    cancelAllowed_ = cancelAllowed;
    if (cancelAllowed_) {
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    } else {
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }
  } // setCancelAllowed

  /**
   * Prompts for a passphrase.
   *
   * @return The passphrase as array of characters.
   */

  public char[] promptPassphrase()
  {
    // Returns null when the wait ended through dispose() or an interrupt rather than OK.
    show();
    return getPassphrase();
  } // promptPassphrase

  /**
   * Fills the message text.
   */

  protected void fillMessage()
  {
    StringBuffer msg = new StringBuffer(64);
    if (message_ != null) {
      msg.append(message_);
    } else if (protectedResourceInfo_ != null) {
      msg.append(res_.getString("MESSAGE_WITH_RESOURCE"));
      msg.append(LINE_SEPARATOR);
      msg.append(LINE_SEPARATOR);
    } else {
      msg.append(res_.getString("MESSAGE"));
    }

    if (protectedResourceInfo_ != null) {
      if (protectedResourceInfo_ instanceof TokenInfo) {
        msg.append(Util.fixString(((TokenInfo)protectedResourceInfo_).getLabel()));
      } else {
        msg.append(protectedResourceInfo_.toString());
      }
    }

    jTAMsg_.setText(msg.toString());
    pack();
  } // fillMessage

  /**
   * Creates and lays out the components of the dialog.
   */

  protected void dialogInit()
  {
    panel1_ = new JPanel();
    gridBagLayout1_ = new GridBagLayout();
    jTAMsg_ = new JTextArea();
    jLPassphrase_ = new JLabel();
    jPFPassphrase_ = new JPasswordField();
    jButtonOK_ = new JButton();
    panel1_.setLayout(gridBagLayout1_);
    jTAMsg_.setEditable(false);
    jTAMsg_.setBackground(Color.lightGray);
    jLPassphrase_.setText(res_.getString("L_PASSPHRASE"));
    jLPassphrase_.setForeground(Color.black);
    jLPassphrase_.setDisplayedMnemonic(res_.getString("KEY_PASSPHRASE").charAt(0));
    jLPassphrase_.setLabelFor(jPFPassphrase_);
    jButtonOK_.setText(res_.getString("L_OK"));
    jButtonOK_.setMnemonic(res_.getString("KEY_OK").charAt(0));
    jPFPassphrase_.setToolTipText(res_.getString("TT_PASSPHRASE"));
    jPFPassphrase_.setPreferredSize(new Dimension(150, 21));

    // panel1_ is added here and again below. The content pane is emptied before the second add, so
    // panel1_ ends up present once.
    getContentPane().add(panel1_);

    panel1_.add(jTAMsg_, new GridBagConstraints2(0, 0, 2, 1, 1.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(20, 20, 0, 20), 0, 0));

    panel1_.add(jLPassphrase_, new GridBagConstraints2(0, 1, 1, 1, 0.0, 0.0,
      GridBagConstraints.EAST, GridBagConstraints.NONE,
      new Insets(20, 20, 10, 0), 0, 0));

    panel1_.add(jPFPassphrase_, new GridBagConstraints2(1, 1, 1, 1, 1.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
      new Insets(20, 10, 10, 20), 0, 0));

    panel1_.add(jButtonOK_, new GridBagConstraints2(0, 2, 2, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE,
      new Insets(20, 0, 15, 0), 0, 0));

    jPFPassphrase_.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        okActionPerformed();
      }
    });

    jButtonOK_.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        okActionPerformed();
      }
    });

    Container contentPane = getContentPane();
    if (contentPane.getComponentCount() > 0) {
      contentPane.removeAll();
    }
    contentPane.add(panel1_);
    contentPane.validate();
    
    getRootPane().setDefaultButton(jButtonOK_);

    pack();
  } // dialogInit

  /**
   * Hides and disposes this dialog so that some other thread may be notified that
   * we are finished
   * @see Object#notify()
   */
  public void dispose() {
    // Closing the window with cancel allowed (DISPOSE_ON_CLOSE) ends up here and releases show().
    // notify() wakes only one waiting thread.
    synchronized(dialogClosedLock_) {
      super.dispose();
      dialogClosed_ = true;
      dialogClosedLock_.notify();
    }
  }

  /**
   * handles the "ok" event (equal to pressing the "ok" button)
   * calls hide
   */
  private void okActionPerformed() {
    synchronized(dialogClosedLock_) {
      // An unfetched passphrase is not replaced by a second OK.
      if (passphrase_ == null) {
        char[] pass = jPFPassphrase_.getPassword();

        passphrase_ = new char[pass.length];
        System.arraycopy(pass, 0, passphrase_, 0, pass.length);
        // clear array for security
        for (int i = 0; i < pass.length; i++) {
          pass[i] = 0;
        }
        jPFPassphrase_.setText("");
      }

      // set the dialogClosed_ field to true and notify the waiting thread
      dialogClosed_ = true;

      dialogClosedLock_.notify();
      // hide() leaves the frame reusable, so show() can be called again for another prompt.
      hide();

      // use hide() and let programmer care about disposing
    }
  }

  public static void main(String[] args)
  {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch(Exception ex) {
      System.err.println("Warning: Could not set look and feel:");
      System.err.println(ex);
    }

    PassphraseFrameDialog dialog = new PassphraseFrameDialog();

    dialog.show();

    char[] pass = dialog.getPassphrase();

    // Demo only: it shows the entered passphrase in plain text.
    JOptionPane.showMessageDialog(null, pass != null ? new String(pass) : null);

    System.exit(0);
  }

} // PassphraseFrameDialog
