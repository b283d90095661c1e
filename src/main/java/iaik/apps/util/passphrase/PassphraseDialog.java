/*
 * Prompts the user for a passphrase in a modal Swing dialog with a message area, a password field
 * and an OK button. The JDialog constructor first invokes dialogInit, which builds the layout; the
 * constructors here then set the title, the message and the close behaviour. promptPassphrase
 * shows the dialog, which blocks until OK or closing ends it, and then hands over the typed
 * characters through getPassphrase, which forgets them after one call.
 */
package iaik.apps.util.passphrase;

import iaik.apps.util.GridBagConstraints2;
import iaik.pkcs.pkcs11.TokenInfo;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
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
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public final class PassphraseDialog extends JDialog
  implements PassphrasePrompt
{

  public final static String LINE_SEPARATOR = System.getProperty("line.separator");

  protected static ResourceBundle res_;

  static {
    // The bundle supplies every label, mnemonic and default text used below; a loading failure is
    // only printed and leaves res_ unset.
    try {
      res_ = ResourceBundle.getBundle("iaik.apps.util.passphrase.PassphraseDialog", Locale.getDefault());
    } catch(Throwable t) {
      System.err.println("Error loading resources:");
      t.printStackTrace(System.err);
    }
  }

  /**
   * Holds the characters copied on OK until getPassphrase takes them; null means nothing was
   * entered or it was already taken.
   */
  protected char[] passphrase_;

  protected String message_;

  protected Object protectedResourceInfo_;

  protected boolean cancelAllowed_;

  protected String title_;

  /**
   * These component fields carry no initializer because dialogInit fills them during the
   * superclass constructor, and an initializer would run afterwards and overwrite them.
   */
  protected JTextArea jTAMsg_;
  protected JPanel panel1_;
  protected JButton jButtonOK_;
  protected GridBagLayout gridBagLayout1_;
  protected JLabel jLPassphrase_;
  protected JPasswordField jPFPassphrase_;

  /**
   * Set by show and cleared by the first paint, so focus moves to the password field once per
   * showing.
   */
  boolean isFirstPaint;
  /**
   * Off-screen frame created only when this constructor gets a null owner; show makes it visible
   * before the dialog.
   */
  protected JFrame dummyOwner_;

  public PassphraseDialog(Frame owner, String title)
  {
    this(owner, title, null);
  } // PassphraseDialog

  public PassphraseDialog(Frame owner, String title, Object message)
  {
    // Modal; the JDialog constructor calls dialogInit, so the components exist before setTitle and
    // setMessage below use them.
    super(owner, title, true);
    passphrase_ = null;
    setTitle((title == null) ? res_.getString("TITLE") : title);
    setMessage((message != null) ? message.toString() : res_.getString("MESSAGE"));
    setCancelAllowed(true);
    setResizable(false);

    if (owner != null) {
      setLocationRelativeTo(owner);
    } else {
      dummyOwner_ = new JFrame("Password Dialog");
      dummyOwner_.setLocation(-1000, -1000);
      dummyOwner_.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }
  } // PassphraseDialog

  public PassphraseDialog()
  {
    this((String)null, (Object)null);
  } // PassphraseDialog

  public PassphraseDialog(String title)
  {
    this(title, (Object)null);
  } // PassphraseDialog

  public PassphraseDialog(String title, Object message)
  {
    // A fresh JFrame is always passed as owner, so this path never creates dummyOwner_.
    this(new JFrame(), title, message);
  } // PassphraseDialog

  public void setMessage(Object message)
  {
    // A null message lets fillMessage fall back to resource text.
    message_ = ((message != null) ? message.toString() : null);
    fillMessage();
  } // setMessage

  public void setProtectedResourceInfo(Object protectedResourceInfo)
  {
    protectedResourceInfo_ = protectedResourceInfo;
    fillMessage();
  } // setProtectedResourceInfo

  public void show()
  {
    isFirstPaint = true;
    if (dummyOwner_ != null)
      dummyOwner_.show();

    Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dim = getSize();
    // Centers using the size from the last pack; for a 1920x1080 screen and a 300x200 dialog the
    // location is (810, 440).
    setLocation((screenDim.width - dim.width) / 2, (screenDim.height - dim.height) / 2);

    // Being modal, this returns only after okActionPerformed hides the dialog or the window is
    // closed.
    super.show();
  } // show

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

  public char[] getPassphrase()
  {
    char[] mypass = passphrase_;
    passphrase_ = null; // a second call will return null
    return mypass;
  } // getPassphrase

  public boolean isCancelAllowed()
  {
    return cancelAllowed_;
  } // isCancelAllowed

  public synchronized void setCancelAllowed(boolean cancelAllowed)
  {
    cancelAllowed_ = cancelAllowed;
    // With cancelling allowed, closing the window stores nothing, so promptPassphrase returns null
    // unless an earlier OK left a passphrase untaken.
    if (cancelAllowed_)
    {
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    } else
    {
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }
  } // setCancelAllowed

  public char[] promptPassphrase()
  {
    show();
    return getPassphrase();
  } // promptPassphrase

  protected void fillMessage()
  {
    StringBuffer msg = new StringBuffer(64);
    // An explicit message wins; MESSAGE_WITH_RESOURCE is used only when message_ is null and
    // resource info exists, which needs setMessage(null) since the constructor always sets a
    // message.
    if (message_ != null) {
      msg.append(message_);
    } else if (protectedResourceInfo_ != null) {
      msg.append(res_.getString("MESSAGE_WITH_RESOURCE"));
      msg.append(LINE_SEPARATOR);
      msg.append(LINE_SEPARATOR);
    } else {
      msg.append(res_.getString("MESSAGE"));
    }

    // Resource info is appended in every case, with no separator after an explicit message: "Enter
    // PIN" plus a token labelled "Card" gives "Enter PIN" directly followed by the label as
    // returned by Util.fixString.
    if (protectedResourceInfo_ != null) {
      if (protectedResourceInfo_ instanceof TokenInfo) {
        msg.append(Util.fixString(((TokenInfo)protectedResourceInfo_).getLabel()));
      } else {
        msg.append(protectedResourceInfo_.toString());
      }
    }

    jTAMsg_.setText(msg.toString());
    // Repacks so the size follows the text before show centers it.
    pack();
  } // fillMessage

  protected void dialogInit()
  {
    // Components are created before super.dialogInit sets up the root pane, and laid out after it.
    panel1_ = new JPanel();
    gridBagLayout1_ = new GridBagLayout();
    jTAMsg_ = new JTextArea();
    jLPassphrase_ = new JLabel();
    jPFPassphrase_ = new JPasswordField();
    jButtonOK_ = new JButton();
    super.dialogInit();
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
    // Row 0 holds the message across both columns, row 1 the label and the field, row 2 the
    // centered OK button.
    panel1_.add(jLPassphrase_, new GridBagConstraints2(0, 1, 1, 1, 0.0, 0.0,
      GridBagConstraints.EAST, GridBagConstraints.NONE,
      new Insets(20, 20, 10, 0), 0, 0));
    panel1_.add(jTAMsg_, new GridBagConstraints2(0, 0, 2, 1, 1.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(20, 20, 0, 20), 0, 0));
    panel1_.add(jPFPassphrase_, new GridBagConstraints2(1, 1, 1, 1, 1.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
      new Insets(20, 10, 10, 20), 0, 0));

    panel1_.add(jButtonOK_, new GridBagConstraints2(0, 2, 2, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE,
      new Insets(20, 0, 15, 0), 0, 0));

    // Enter in the field and the OK button take the same path.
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
    // Empties the content pane so the panel becomes its only child.
    if (contentPane.getComponentCount() > 0) {
      contentPane.removeAll();
    }
    contentPane.add(panel1_);
    contentPane.validate();
    
    // Lets Enter anywhere in the dialog trigger OK.
    getRootPane().setDefaultButton(jButtonOK_);

    pack();
  } // dialogInit

  protected void okActionPerformed()
  {
    // Only stores a value when none is held; a passphrase not yet taken by getPassphrase is kept
    // and the new entry is ignored.
    if (passphrase_ == null)
    {
      // The returned array is copied into passphrase_, then zeroed, and the field is emptied so
      // the text stays neither in it nor in the widget.
      char[] pass = jPFPassphrase_.getPassword();
      passphrase_ = new char[pass.length];
      System.arraycopy(pass, 0, passphrase_, 0, pass.length);
      // clear array for security
      for (int i = 0; i < pass.length; i++)
        pass[i] = 0;
      jPFPassphrase_.setText("");
    }
    // Hiding ends the modal show call, letting promptPassphrase continue to getPassphrase.
    hide();
  } // okActionPerformed

  public static void main(String[] args)
  {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch(Exception ex) {
      System.err.println("Warning: Could not set look and feel:");
      System.err.println(ex);
    }

    // Demo: prompts with default title and message, shows the entered text in a message box and
    // exits.
    PassphraseDialog dialog = new PassphraseDialog();

    dialog.show();

    char[] pass = dialog.getPassphrase();

    JOptionPane.showMessageDialog(null, pass != null ? new String(pass) : null);

    System.exit(0);
  }

} // PassphraseDialog
