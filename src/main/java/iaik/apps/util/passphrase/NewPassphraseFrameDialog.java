/*
 * Shows a Swing frame that collects an optional old passphrase, a new passphrase and its
 * confirmation, and returns them as char arrays. The constructor builds the widgets through
 * dialogInit, then sets the message text and installs the default constraints. show() rebuilds the
 * layout when needed, centers the frame, and blocks the caller on dialogClosedLock_. It returns
 * once okActionPerformed (after checkPassphrase passes) or dispose sets dialogClosed_ and calls
 * notify. getNewPassphrase and getOldPassphrase each hand out the stored array once and then clear
 * the reference. promptNewPassphrase combines these steps into an {old, new} pair.
 */
package iaik.apps.util.passphrase;

import iaik.apps.util.GridBagConstraints2;
import iaik.pkcs.pkcs11.TokenInfo;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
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

/**
 * Dialog for entering a new passphrase as frame window.
 */
public final class NewPassphraseFrameDialog extends JFrame implements NewPassphrasePrompt {

  private static final boolean DEBUG = true;

  /**
   * fillMessage uses this to put two line breaks between the default resource message and the
   * protected resource info.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");

  /**
   * Selects one of the two layouts in initContentPane; dialogInit sets it to true, so a new dialog
   * shows the old passphrase field.
   */
  protected boolean oldPassphraseRequired_;

  protected String message_;

  protected String title_;

  protected Object protectedResourceInfo_;

  /**
   * A null value tells show() that the content pane must be rebuilt before the frame is displayed.
   */
  protected JPanel panel1_;

  protected GridBagLayout gridBagLayout1_;

  protected JTextArea jTAMsg_;

  protected JLabel jLPassphrase_;

  protected JPasswordField jPFPassphrase_;

  protected JLabel jLOldPassphrase_;

  protected JPasswordField jPFOldPassphrase_;

  protected JLabel jLConfirmation_;

  protected JPasswordField jPFConfirmation_;

  protected JButton jButtonOK_;

  protected boolean cancelAllowed_;

  /**
   * Never null after construction, because setConstraints replaces null; checkPassphrase consults
   * it.
   */
  protected PassphraseConstraints cons_;

  /**
   * This field and passphrase_ hold the result of the last successful OK until a getter takes
   * them.
   */
  protected char[] oldPassphrase_ = null;

  protected char[] passphrase_ = null;

  /**
   * Guards dialogClosed_. show() waits on it, and okActionPerformed and dispose notify it.
   */
  protected Object dialogClosedLock_ = new Object();

  /**
   * Set by either closing path; show() resets it to false after waking, so the next show() blocks
   * again.
   */
  protected boolean dialogClosed_ = false;

  /**
   * Left null when loading fails; every label, tooltip and message text is read from it.
   */
  protected static ResourceBundle res_;

  static {
    // Loading errors are printed to stderr rather than rethrown, so loading the class does not
    // fail.
    try {
      res_ = ResourceBundle
          .getBundle("iaik.apps.util.passphrase.NewPassphraseDialog", Locale.getDefault());
    }
    catch (Throwable e) {
      System.err.println("Error loading resources:");
      e.printStackTrace(System.err);
    }
  }

  public NewPassphraseFrameDialog() {
    this(null, null);
  }

  public NewPassphraseFrameDialog(String title) {
    this(title, null);
  }

  public NewPassphraseFrameDialog(String title, Object message) {
    super(title);
    // Must run before setMessage, because fillMessage writes into jTAMsg_ and packs the frame.
    dialogInit();
    String messageStr = null;
    if (message != null) {
      messageStr = message.toString();
    }
    else {
      // Because messageStr is never null, fillMessage always takes its message_ branch. A later
      // setProtectedResourceInfo therefore appends the info directly after this text, without the
      // blank lines.
      messageStr = res_.getString("MESSAGE");
    }
    setTitle((title != null) ? title : res_.getString("TITLE"));
    setMessage(messageStr);
    setConstraints(null);
    // DISPOSE_ON_CLOSE makes closing the window call dispose, which wakes a blocked show().
    setCancelAllowed(true);

    setResizable(false);
  }

  /**
   * Specifies whether the old passphrase has to be entered.
   */
  public void setOldPassphraseRequired(boolean oldPassphraseRequired) {
    this.oldPassphraseRequired_ = oldPassphraseRequired;
    // make sure init is called
    panel1_ = null;
  }

  public void setMessage(Object message) {
    message_ = (message != null) ? message.toString() : null;
    fillMessage();
  }

  public void setProtectedResourceInfo(Object protectedResourceInfo) {
    protectedResourceInfo_ = protectedResourceInfo;
    fillMessage();
  }

  /**
   * Blocks in show(). Returns null when no new passphrase was stored, otherwise an array whose
   * index 0 holds what the old field contained and index 1 the new passphrase.
   */
  public char[][] promptNewPassphrase() {
    show();
    char[][] passphrase = null;
    char[] newPassphrase = getNewPassphrase();
    if (newPassphrase != null) {
      passphrase = new char[2][];
      passphrase[0] = getOldPassphrase();
      passphrase[1] = newPassphrase;
    }

    return passphrase;
  }

  /**
   * Hands the array out once. A second call returns null until another OK stores a value.
   */
  public char[] getOldPassphrase() {
    char[] ret = oldPassphrase_;
    oldPassphrase_ = null;
    return ret;
  }

  public char[] getNewPassphrase() {
    char[] ret = passphrase_;
    passphrase_ = null;
    return ret;
  }

  public boolean isCancelAllowed() {
    return cancelAllowed_;
  }

  public synchronized void setCancelAllowed(boolean cancelAllowed) {
    this.cancelAllowed_ = cancelAllowed;
    if (cancelAllowed_) {
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }
    else {
      // With this setting the window's close button does nothing, so only a successful OK (or an
      // explicit dispose) ends show().
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }
  }

  public void setConstraints(PassphraseConstraints cons) {
    if (cons == null) {
      cons = new DefaultConstraints();
    }
    this.cons_ = cons;
  }

  /**
   * Show the dialog.
   * <p>
   * This method blocks until the <code>dispose()</code> method is called or the dialog window
   * is closed.
   */
  public void show() {
    // The whole method runs under the lock. wait() releases it, so the event thread can enter
    // okActionPerformed or dispose and notify.
    synchronized (dialogClosedLock_) {
      // paint reads this flag to move keyboard focus once per showing.
      isFirstPaint = true;
      if (panel1_ == null) {
        // init contentPane
        initContentPane();
      }

      Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
      // Centers the frame; for example, a 1920x1080 screen and a 300x200 frame give the location
      // (810, 440).
      setLocation((dim.width - getSize().width) / 2, (dim.height - getSize().height) / 2);

      super.show();

      try {
        // The loop repeats wait() on wakeups that did not set the flag, such as spurious ones.
        while (!dialogClosed_) {
          dialogClosedLock_.wait();
        }
      }
      catch (InterruptedException ex) {
        ex.printStackTrace();
        // Restores the interrupt status; the method then falls through and returns with whatever
        // the passphrase fields hold.
        Thread.currentThread().interrupt();
      }
      dialogClosed_ = false;

      super.hide();
    }
  }

  /**
   * On the first paint after show(), focus goes to the old passphrase field when it is shown,
   * otherwise to the new passphrase field.
   */
  public void paint(Graphics g) {
    if (isFirstPaint) {
      if (oldPassphraseRequired_) {
        if (!jPFOldPassphrase_.hasFocus()) {
          jPFOldPassphrase_.requestFocus();
        }
      }
      else {
        if (!jPFPassphrase_.hasFocus()) {
          jPFPassphrase_.requestFocus();
        }
      }
      isFirstPaint = false;
    }
    super.paint(g);
  }

  /**
   * Disposes the dialog and wakes up a blocked <code>show()</code>.
   */
  public void dispose() {
    synchronized (dialogClosedLock_) {
      // Sets the flag and notifies after disposing, so a caller blocked in show() returns; no
      // passphrase is stored on this path.
      super.dispose();
      dialogClosed_ = true;
      dialogClosedLock_.notify();
    }
  }

  /**
   * Builds the message text: the explicit message if set, otherwise the resource-specific default
   * plus two line breaks when resource info exists, otherwise the plain default.
   */
  protected void fillMessage() {
    StringBuffer message = new StringBuffer(64);

    if (message_ != null) {
      message.append(message_);
    }
    else if (protectedResourceInfo_ != null) {
      // we do not display an additional message.
      // Instead we append the resource info to
      // the default message.
      message.append(res_.getString("MESSAGE_WITH_RESOURCE"));
      // add some empty lines before the protection info is appended
      message.append(LINE_SEPARATOR);
      message.append(LINE_SEPARATOR);
    }
    else
      message.append(res_.getString("MESSAGE"));

    // Appended in every case, including after a custom message. For TokenInfo the label is shown
    // through Util.fixString; any other object uses its toString.
    if (protectedResourceInfo_ != null) {
      if (protectedResourceInfo_ instanceof TokenInfo) {
        message.append(Util.fixString(((TokenInfo) protectedResourceInfo_).getLabel()));
      }
      else {
        message.append(protectedResourceInfo_.toString());
      }
    }

    jTAMsg_.setText(message.toString());

    // Resizes the frame so that a longer or shorter message fits.
    pack();
  }

  /**
   * Creates the components once. The listeners below chain the Enter key from the old field to the
   * new field, then to the confirmation field, then to the OK action.
   */
  protected void dialogInit() {
    gridBagLayout1_ = new GridBagLayout();

    jTAMsg_ = new JTextArea();
    jLPassphrase_ = new JLabel();
    jLOldPassphrase_ = new JLabel();
    jLConfirmation_ = new JLabel();
    jPFOldPassphrase_ = new JPasswordField();
    jPFPassphrase_ = new JPasswordField();
    jPFConfirmation_ = new JPasswordField();
    jButtonOK_ = new JButton();

    jTAMsg_.setEditable(false);
    jTAMsg_.setBackground(Color.lightGray);

    jLPassphrase_.setText(res_.getString("L_PASSPHRASE"));
    jLPassphrase_.setForeground(Color.black);
    jLPassphrase_.setDisplayedMnemonic(res_.getString("KEY_PASSPHRASE").charAt(0));
    jLPassphrase_.setLabelFor(jPFPassphrase_);

    jLConfirmation_.setText(res_.getString("L_CONFIRMATION"));
    jLConfirmation_.setForeground(Color.black);
    jLConfirmation_.setDisplayedMnemonic(res_.getString("KEY_CONFIRMATION").charAt(0));
    jLConfirmation_.setLabelFor(jPFConfirmation_);

    jButtonOK_.setText(res_.getString("L_OK"));
    jButtonOK_.setMnemonic(res_.getString("KEY_OK").charAt(0));

    jPFPassphrase_.setToolTipText(res_.getString("TT_PASSPHRASE"));
    jPFPassphrase_.setPreferredSize(new Dimension(150, 21));

    jPFConfirmation_.setToolTipText(res_.getString("TT_CONFIRMATION"));
    jPFConfirmation_.setPreferredSize(new Dimension(150, 21));

    initContentPane();

    jPFOldPassphrase_.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jPFPassphrase_.requestFocus();
      }
    });

    jPFPassphrase_.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jPFConfirmation_.requestFocus();
      }
    });

    jPFConfirmation_.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(ActionEvent e) {
        okActionPerformed();
      }
    });

    jButtonOK_.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        okActionPerformed();
      }
    });

    oldPassphraseRequired_ = true;
    initContentPane();
  }

  /**
   * Builds a fresh panel on a two-column grid: the message spans row 0, label/field pairs take the
   * next rows, and OK takes the last row (row 4 with the old field, row 3 without).
   */
  protected void initContentPane() {
    panel1_ = new JPanel();
    panel1_.setLayout(gridBagLayout1_);

    if (oldPassphraseRequired_) {
      jLOldPassphrase_.setText(res_.getString("L_OLD_PASSPHRASE"));
      jLOldPassphrase_.setForeground(Color.black);
      jLOldPassphrase_.setDisplayedMnemonic(res_.getString("KEY_OLD_PASSPHRASE").charAt(0));
      jLOldPassphrase_.setLabelFor(jPFOldPassphrase_);

      jPFOldPassphrase_.setToolTipText(res_.getString("TT_OLD_PASSPHRASE"));
      jPFOldPassphrase_.setPreferredSize(new Dimension(150, 21));
    }

    if (oldPassphraseRequired_) {
      panel1_.add(jLOldPassphrase_, new GridBagConstraints2(0, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints2.EAST, GridBagConstraints2.NONE, new Insets(20, 20, 0, 0), 0, 0));
      panel1_.add(jLPassphrase_, new GridBagConstraints2(0, 2, 1, 1, 0.0, 0.0,
          GridBagConstraints2.EAST, GridBagConstraints2.NONE, new Insets(10, 20, 0, 0), 0, 0));
      panel1_.add(jTAMsg_, new GridBagConstraints2(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints2.CENTER,
          GridBagConstraints2.HORIZONTAL, new Insets(20, 20, 0, 20), 0, 0));
      panel1_.add(jLConfirmation_, new GridBagConstraints2(0, 3, 1, 1, 0.0, 0.0,
          GridBagConstraints2.EAST, GridBagConstraints2.NONE, new Insets(10, 20, 20, 0), 0, 0));
      panel1_.add(jPFOldPassphrase_, new GridBagConstraints2(1, 1, 1, 1, 1.0, 0.0,
          GridBagConstraints2.WEST, GridBagConstraints2.HORIZONTAL, new Insets(20, 10, 0, 20), 0, 0));
      panel1_.add(jPFPassphrase_, new GridBagConstraints2(1, 2, 1, 1, 1.0, 0.0,
          GridBagConstraints2.WEST, GridBagConstraints2.HORIZONTAL, new Insets(10, 10, 0, 20), 0, 0));
      panel1_.add(jPFConfirmation_, new GridBagConstraints2(1, 3, 1, 1, 1.0, 0.0,
          GridBagConstraints2.WEST, GridBagConstraints2.HORIZONTAL, new Insets(10, 10, 20, 20), 0,
          0));
      panel1_.add(jButtonOK_, new GridBagConstraints2(0, 4, 2, 1, 0.0, 0.0,
          GridBagConstraints2.CENTER, GridBagConstraints2.NONE, new Insets(0, 0, 15, 0), 0, 0));
    }
    else {
      panel1_.add(jLPassphrase_, new GridBagConstraints2(0, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints2.EAST, GridBagConstraints2.NONE, new Insets(20, 20, 0, 0), 0, 0));
      panel1_.add(jTAMsg_, new GridBagConstraints2(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints2.CENTER,
          GridBagConstraints2.HORIZONTAL, new Insets(20, 20, 0, 20), 0, 0));
      panel1_.add(jLConfirmation_, new GridBagConstraints2(0, 2, 1, 1, 0.0, 0.0,
          GridBagConstraints2.EAST, GridBagConstraints2.NONE, new Insets(10, 20, 20, 0), 0, 0));
      panel1_.add(jPFPassphrase_, new GridBagConstraints2(1, 1, 1, 1, 1.0, 0.0,
          GridBagConstraints2.WEST, GridBagConstraints2.HORIZONTAL, new Insets(20, 10, 0, 20), 0, 0));
      panel1_.add(jPFConfirmation_, new GridBagConstraints2(1, 2, 1, 1, 1.0, 0.0,
          GridBagConstraints2.WEST, GridBagConstraints2.HORIZONTAL, new Insets(10, 10, 20, 20), 0,
          0));
      panel1_.add(jButtonOK_, new GridBagConstraints2(0, 3, 2, 1, 0.0, 0.0,
          GridBagConstraints2.CENTER, GridBagConstraints2.NONE, new Insets(0, 0, 15, 0), 0, 0));
    }

    final Container contentPane = getContentPane();
    // Removes any earlier panel, so that only the newly built one is shown.
    if (contentPane.getComponentCount() > 0) {
      contentPane.removeAll();
    }
    contentPane.add(panel1_);
    contentPane.validate();

    // Makes Enter in any focused field trigger the OK button.
    getRootPane().setDefaultButton(jButtonOK_);

    pack();
  }

  /**
   * On failed validation, shows the error, focuses the new passphrase field and keeps the dialog
   * open.
   */
  protected void okActionPerformed() {
    try {
      checkPassphrase();
    }
    catch (PassphraseException ex) {
      displayError(ex.getMessage());
      jPFPassphrase_.requestFocus();
      return;
    }

    synchronized (dialogClosedLock_) {
      // Stores the values before notify, so the woken show() and later getters see them.
      retrievePassphrase();
      hide();
      dialogClosed_ = true;
      dialogClosedLock_.notify();
    }
  }

  /**
   * Compares new and confirmation first, then asks cons_. The old passphrase is not checked. The
   * copies read here are not wiped.
   */
  protected void checkPassphrase() throws PassphraseException {
    char[] passphrase = jPFPassphrase_.getPassword();
    char[] confirmation = jPFConfirmation_.getPassword();

    if (!equals(passphrase, confirmation)) {
      throw new PassphraseException(res_.getString("MSG_NOT_EQUAL"));
    }

    String error = cons_.isPassphraseValid(passphrase);
    if (error != null) {
      throw new PassphraseException(error);
    }
  }

  /**
   * Moves the field contents into the fields used by the getters and clears each field, so the
   * next show() starts empty. The confirmation copy is zero-filled because it is not returned.
   */
  protected void retrievePassphrase() {
    oldPassphrase_ = jPFOldPassphrase_.getPassword();
    jPFOldPassphrase_.setText("");
    passphrase_ = jPFPassphrase_.getPassword();
    jPFPassphrase_.setText("");
    fill(jPFConfirmation_.getPassword(), (char) 0);
    jPFConfirmation_.setText("");
  }

  protected void displayError(String msg) {
    JOptionPane.showMessageDialog(this, msg, res_.getString("TITLE_ERROR"),
        JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Identical references (both null included) are equal; a single null is unequal. For example,
   * {'a','b'} and {'a','c'} differ at index 1, which gives false.
   */
  protected boolean equals(char[] c1, char[] c2) {
    boolean ret = false;

    if (c1 == c2) {
      ret = true;
    }
    else if ((c1 != null) && (c2 != null)) {
      if (c1.length == c2.length) {
        ret = true;
        for (int i = 0; i < c1.length; i++) {
          if (c1[i] != c2[i]) {
            ret = false;
            break;
          }
        }
      }
    }

    return ret;
  }

  /**
   * Does nothing for null or empty arrays; otherwise overwrites every element in place.
   */
  protected void fill(char[] c, char fillChar) {
    if ((c == null) || (c.length == 0)) {
      return;
    }

    for (int i = 0; i < c.length; i++) {
      c[i] = fillChar;
    }
  }

  /**
   * Set by show(), cleared by paint after the first focus move.
   */
  boolean isFirstPaint;

  /**
   * Runs the dialog standalone with the system look and feel, then shows the entered passphrase
   * (or null) in a message box.
   */
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception ex) {
      System.err.println("Warning: Could not set look and feel:");
      System.err.println(ex);
    }
    NewPassphraseFrameDialog dialog = new NewPassphraseFrameDialog();
    dialog.show();
    char[] passphrase = dialog.getNewPassphrase();
    String pass = (passphrase != null) ? new String(passphrase) : null;
    JOptionPane.showMessageDialog(null, pass);
    System.exit(0);
  }

  /**
   * Installed when setConstraints receives null; returning null marks every passphrase as valid.
   */
  protected class DefaultConstraints implements PassphraseConstraints {

    public String isPassphraseValid(char[] passphrase) {
      // accept anything
      return null;
    }
  }

}
