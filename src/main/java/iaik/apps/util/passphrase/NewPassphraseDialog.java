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
import java.lang.reflect.Array;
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

/**
 * A dialog used to set a new passphrase to a protected resource, usually a
 * PKCS#11 token. It holds all of the functionality necessary for prompting for
 * a passphrase. It implements the {@link NewPassphrasePrompt} interface.
 */
public final class NewPassphraseDialog extends JDialog implements
	NewPassphrasePrompt {

    public static final String LINE_SEPARATOR;
    static {
	LINE_SEPARATOR = System.getProperty("line.separator");
    }
    protected static ResourceBundle res_;
    static {
	try {
	    // If the bundle fails to load, res_ stays null and every later getString call in the
	    // constructor or dialogInit() throws.
	    res_ = ResourceBundle
		    .getBundle("iaik.apps.util.passphrase.NewPassphraseDialog",
			    Locale.getDefault());
	} catch (Throwable ex) {
	    System.err.println("Error loading resources:");
	    ex.printStackTrace(System.err);
	}
    }

    protected JLabel jLOldPassphrase_;

    protected JPasswordField jPFOldPassphrase_;

    protected JLabel jLPassphrase_;

    protected JPasswordField jPFPassphrase_;

    protected JLabel jLConfirmation_;

    protected JPasswordField jPFConfirmation_;

    protected JButton jButtonOK_;

    protected GridBagLayout gridBagLayout1_;

    protected JTextArea jTAMsg_;

    protected JPanel panel1_;

    protected boolean cancelAllowed_;

    protected String title_;

    protected String message_;

    protected Object protectedResourceInfo_;

    protected char[] oldPassphrase_ = null;

    protected char[] passphrase_ = null;

    boolean isFirstPaint;

    protected boolean oldPassphraseRequired_;

    protected PassphraseConstraints cons_;

    protected JFrame dummyOwner_;

    /**
     * The default constraints class which does no constraint checking.
     */
    protected class DefaultConstraints implements PassphraseConstraints {

	/**
	 * @see PassphraseConstraints#isPassphraseValid(char[]).
	 */
	public String isPassphraseValid(final char[] passphrase) {
	    // Null means the passphrase is accepted. Any non-null string is shown to the user as the
	    // error.
	    return null;
	}

    }

    /**
     * Constructor.
     * 
     * @param owner
     *                the owner frame of this dialog or null if no owner shall
     *                be set.
     * @param title
     *                the title of this dialog or null if the default dialog
     *                title shall be set.
     * @param message
     *                the message to display before the user selects the
     *                passphrase or null if the default message shall be
     *                displayed. The object is converted to a string by means
     *                of the toString() method.
     */
    public NewPassphraseDialog(final Frame owner, final String title,
	    final Object message) {
	super(owner, title, true);
	setTitle(title == null ? res_.getString("TITLE") : title);
	setMessage(message != null ? message.toString() : res_
		.getString("MESSAGE"));
	setConstraints(null);
	setCancelAllowed(true);
	setResizable(false);
	if (owner != null) {
	    // the owner exists
	    setLocationRelativeTo(owner);
	} else {
	    // the owner does not exist, so a dummy owner is created
	    dummyOwner_ = new JFrame("Password Dialog");
	    // Placed off screen so that showing this owner in show() puts nothing visible on the
	    // screen.
	    dummyOwner_.setLocation(-1000, -1000);
	    dummyOwner_.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}
    }

    /**
     * Constructor.
     */
    public NewPassphraseDialog() {
	// Passes a new JFrame rather than null, so the off-screen dummy owner is only created when a
	// caller passes null explicitly.
	this(new JFrame(), null, null);
    }

    /**
     * Constructor.
     * 
     * @param title
     *                the title of this dialog or null if the default dialog
     *                title shall be set.
     */
    public NewPassphraseDialog(final String title) {
	this(new JFrame(), title, null);
    }

    /**
     * Constructor.
     * 
     * @param title
     *                the title of this dialog or null if the default dialog
     *                title shall be set.
     * @param message
     *                the message to display before the user selects the
     *                passphrase or null if the default message shall be
     *                displayed. The object is converted to a string by means
     *                of the toString() method.
     */
    public NewPassphraseDialog(final String title, final Object message) {
	this(new JFrame(), title, message);
    }

    /**
     * Constructor.
     * 
     * @param owner
     *                the owner frame of this dialog or null if no owner shall
     *                be set.
     */
    public NewPassphraseDialog(final Frame owner) {
	this(owner, null, null);
    }

    /**
     * Constructor.
     * 
     * @param owner
     *                the owner frame of this dialog or null if no owner shall
     *                be set.
     * @param title
     *                the title of this dialog or null if the default dialog
     *                title shall be set.
     */
    public NewPassphraseDialog(final Frame owner, final String title) {
	this(owner, title, null);
    }

    /**
     * Determinates whether an old passphrase is required for authentication.
     * 
     * @param required
     *                true if the user must supply the old passphrase for user
     *                authentication, false otherwise
     */
    public void setOldPassphraseRequired(final boolean required) {
	oldPassphraseRequired_ = required;
	// A null panel makes the next show() rebuild the layout with or without the old passphrase
	// row.
	panel1_ = null; // force to re-construct GUI
    }

    /**
     * Sets a user defined message to be displayed.
     * 
     * @param message
     *                the user message or null if the default message shall be
     *                displayed. The object is converted to a string by means
     *                of the toString() method.
     */
    public void setMessage(final Object message) {
	message_ = message != null ? message.toString() : null;
	fillMessage();
    }

    /**
     * Sets a user defined object describing the resource to protect.
     * 
     * @param protectedResourceInfo
     *                the object describing the resource or null if the default
     *                message shall be displayed.
     */
    public void setProtectedResourceInfo(Object protectedResourceInfo) {
	this.protectedResourceInfo_ = protectedResourceInfo;
	fillMessage();
    }

    /**
     * Shows the dialog and prompts for the new passphrase.
     * 
     * @return char[][] The user passphrases. The 1st element is the old
     *         passphrase, the second one is the new passphrase. Returns null
     *         if no new passphrase has been entered.
     */
    public char[][] promptNewPassphrase() {

	// If the user closes the dialog (allowed only when cancel is allowed), passphrase_ stays null
	// and this method returns null.
	show();
	char[] newPassphrase = getNewPassphrase();
	char[][] passphrases = null;

	if (newPassphrase != null) {
	    // passphrase has been set
	    passphrases = (char[][]) Array.newInstance(char[].class,
		    new int[] { 2 });
	    // This is read even when the old passphrase field was not shown. In that case it is the
	    // field's content, normally an empty array rather than null.
	    passphrases[0] = getOldPassphrase();
	    passphrases[1] = newPassphrase;
	}

	return passphrases;
    }

    /**
     * Returns the old user passphrase. The passphrase is available only once!
     * 
     * @return the user's old passphrase or null if no passphrase is set at the
     *         moment. The caller should clone the returned array for later
     *         (re)use.
     */
    public char[] getOldPassphrase() {
	// One-shot read: the field is cleared, so a second call returns null until the dialog is
	// confirmed again.
	char[] oldPassphrase = oldPassphrase_;
	oldPassphrase_ = null;
	return oldPassphrase;
    }

    /**
     * Returns the new user passphrase. The passphrase is available only once!
     * 
     * @return the user's passphrase or null if no passphrase is set at the
     *         moment. The caller should clone the returned array for later
     *         (re)use.
     */
    public char[] getNewPassphrase() {
	// One-shot read, the same as getOldPassphrase().
	char[] pw = passphrase_;
	passphrase_ = null;
	return pw;
    }

    /**
     * Checks if the passphrase prompt can be canceled by the user.
     * 
     * @return true if the user is allowed to cancel the passphrase prompt,
     *         false otherwise.
     */
    public boolean isCancelAllowed() {
	return cancelAllowed_;
    }

    /**
     * Sets whether the user is allowed to cancel the passphrase input
     * procedure.
     * 
     * @param cancelAllowed
     *                true if the user is allowed to cancel, false otherwise.
     */
    public synchronized void setCancelAllowed(final boolean cancelAllowed) {
	cancelAllowed_ = cancelAllowed;
	if (cancelAllowed_) {
	    // Closing the window leaves passphrase_ null, which promptNewPassphrase() reports as no
	    // passphrase.
	    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	} else {
	    // The close button then does nothing, and the dialog can only be left through OK with a
	    // passphrase that passes the checks.
	    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	}
    }

    /**
     * Sets the constraints which have to be fullfilled by the new passphrase.
     * Passing null for a PassphraseConstraints objects will again cause that no
     * constraints will be checked.
     * 
     * @param cons
     *                the constraints of the new passphrase or null if no
     *                constraints shall be checked.
     */
    public void setConstraints(PassphraseConstraints cons) {
	// Null becomes DefaultConstraints, which accepts every passphrase, so cons_ is never null in
	// checkPassphrase().
	cons_ = cons == null ? new DefaultConstraints() : cons;
    }

    /**
     * Cares for that the component will be drawn.
     */
    public void show() {
	// Focus is requested on the first paint, once the window is showing. Requesting it earlier may
	// have no effect.
	isFirstPaint = true;
	if (panel1_ == null)
	    initContentPane();
	if (dummyOwner_ != null)
	    dummyOwner_.show();
	Dimension totalScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
	// Centres the dialog using the size from the last pack(). For example, a 1920x1080 screen and
	// a 300x200 dialog give the location (810, 440).
	setLocation((totalScreenSize.width - getSize().width) / 2,
		(totalScreenSize.height - getSize().height) / 2);
	// The dialog is modal, so this call blocks until hide() or a close. Callers read the results
	// only after it returns.
	super.show();
    }

    /**
     * Cares for that the passphrase text field has the focus so that a user can
     * immediately start typing.
     */
    public void paint(Graphics g) {
	if (isFirstPaint) {
	    if (oldPassphraseRequired_) {
		if (!jPFOldPassphrase_.hasFocus())
		    jPFOldPassphrase_.requestFocus();
	    } else {
		if (!jPFPassphrase_.hasFocus())
		    jPFPassphrase_.requestFocus();
	    }
	    isFirstPaint = false;
	}
	super.paint(g);
    }

    /**
     * Fills the message text area of the dialog.
     */
    protected void fillMessage() {
	StringBuffer sb = new StringBuffer(64);
	// An explicit message replaces the default text. The resource description is still appended
	// after whichever text is used.
	if (message_ != null)
	    sb.append(message_);
	else if (protectedResourceInfo_ != null) {
	    sb.append(res_.getString("MESSAGE_WITH_RESOURCE"));
	    sb.append(LINE_SEPARATOR);
	    sb.append(LINE_SEPARATOR);
	} else
	    sb.append(res_.getString("MESSAGE"));

	if (protectedResourceInfo_ != null) {
	    if (protectedResourceInfo_ instanceof TokenInfo) {
		sb.append(Util.fixString(
			((TokenInfo) protectedResourceInfo_).getLabel()));
	    } else
		sb.append(protectedResourceInfo_.toString());
	}
	jTAMsg_.setText(sb.toString());
	// Re-packs so the dialog grows or shrinks to the new message text.
	pack();
    }

    /**
     * This method is called by the super class constructor.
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

	// Runs after the components are created but before initContentPane(), which needs the content
	// pane that the superclass sets up here.
	super.dialogInit();

	jTAMsg_.setEditable(false);
	jTAMsg_.setBackground(Color.lightGray);

	jLPassphrase_.setText(res_.getString("L_PASSPHRASE"));
	jLPassphrase_.setForeground(Color.black);
	// The mnemonic resources must be non-empty, because charAt(0) is taken from them.
	jLPassphrase_.setDisplayedMnemonic(res_.getString("KEY_PASSPHRASE")
		.charAt(0));
	jLPassphrase_.setLabelFor(jPFPassphrase_);

	jLConfirmation_.setText(res_.getString("L_CONFIRMATION"));
	jLConfirmation_.setForeground(Color.black);
	jLConfirmation_.setDisplayedMnemonic(res_.getString("KEY_CONFIRMATION")
		.charAt(0));
	jLConfirmation_.setLabelFor(jPFConfirmation_);

	jButtonOK_.setText(res_.getString("L_OK"));
	jButtonOK_.setMnemonic(res_.getString("KEY_OK").charAt(0));

	jPFPassphrase_.setToolTipText(res_.getString("TT_PASSPHRASE"));
	jPFPassphrase_.setPreferredSize(new Dimension(150, 21));

	jPFConfirmation_.setToolTipText(res_.getString("TT_CONFIRMATION"));
	jPFConfirmation_.setPreferredSize(new Dimension(150, 21));

	// action listeners
	jPFOldPassphrase_.addActionListener(new ActionListener() {

	    public void actionPerformed(ActionEvent e) {
		// Enter in each field moves focus to the next one, and Enter in the confirmation field
		// submits.
		jPFPassphrase_.requestFocus();
	    }
	});

	jPFPassphrase_.addActionListener(new ActionListener() {

	    public void actionPerformed(ActionEvent e) {
		jPFConfirmation_.requestFocus();
	    }
	});

	jPFConfirmation_.addActionListener(new ActionListener() {

	    public void actionPerformed(ActionEvent e) {
		okActionPerformed();
	    }
	});

	jButtonOK_.addActionListener(new ActionListener() {

	    public void actionPerformed(ActionEvent e) {
		okActionPerformed();
	    }
	});

	// The default layout includes the old passphrase row. The constructors then call setMessage(),
	// which reaches fillMessage() and needs jTAMsg_ to exist already.
	oldPassphraseRequired_ = true;

	initContentPane();

    }

    protected void initContentPane() {
	panel1_ = new JPanel();
	panel1_.setLayout(gridBagLayout1_);

	// With the old passphrase, the rows are 0 message, 1 old, 2 new, 3 confirmation and 4 OK.
	// Without it, every row after the message moves up by one. The first field row gets the top
	// inset of 20.
	if (oldPassphraseRequired_) {
	    // initialize the old passphrase label & field

	    jLOldPassphrase_.setText(res_.getString("L_OLD_PASSPHRASE"));
	    jLOldPassphrase_.setForeground(Color.black);
	    jLOldPassphrase_.setDisplayedMnemonic(res_.getString(
		    "KEY_OLD_PASSPHRASE").charAt(0));
	    jLOldPassphrase_.setLabelFor(jPFOldPassphrase_);

	    jPFOldPassphrase_.setToolTipText(res_.getString("TT_OLD_PASSPHRASE"));
	    jPFOldPassphrase_.setPreferredSize(new Dimension(150, 21));

	    panel1_.add(jLOldPassphrase_, new GridBagConstraints2(0, 1, 1, 1,
		    0.0, 0.0, GridBagConstraints.EAST,
		    GridBagConstraints.NONE, new Insets(20, 20, 0, 0), 0, 0));
	    panel1_.add(jLPassphrase_, new GridBagConstraints2(0, 2, 1, 1, 0.0,
		    0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
		    new Insets(10, 20, 0, 0), 0, 0));
	    panel1_.add(jTAMsg_, new GridBagConstraints2(0, 0, 2, 1, 1.0, 0.0,
		    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		    new Insets(20, 20, 0, 20), 0, 0));
	    panel1_.add(jLConfirmation_, new GridBagConstraints2(0, 3, 1, 1,
		    0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
		    new Insets(10, 20, 20, 0), 0, 0));
	    panel1_.add(jPFOldPassphrase_, new GridBagConstraints2(1, 1, 1, 1,
		    1.0, 0.0, GridBagConstraints.WEST,
		    GridBagConstraints.HORIZONTAL, new Insets(20, 10, 0, 20), 0,
		    0));
	    panel1_.add(jPFPassphrase_, new GridBagConstraints2(1, 2, 1, 1, 1.0,
		    0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
		    new Insets(10, 10, 0, 20), 0, 0));
	    panel1_.add(jPFConfirmation_, new GridBagConstraints2(1, 3, 1, 1,
		    1.0, 0.0, GridBagConstraints.WEST,
		    GridBagConstraints.HORIZONTAL, new Insets(10, 10, 20, 20), 0,
		    0));
	    panel1_.add(jButtonOK_, new GridBagConstraints2(0, 4, 2, 1, 0.0,
		    0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		    new Insets(0, 0, 15, 0), 0, 0));

	} else {
	    // initialize without old passphrase label & field
	    panel1_.add(jLPassphrase_, new GridBagConstraints2(0, 1, 1, 1, 0.0,
		    0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
		    new Insets(20, 20, 0, 0), 0, 0));
	    panel1_.add(jTAMsg_, new GridBagConstraints2(0, 0, 2, 1, 1.0, 0.0,
		    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		    new Insets(20, 20, 0, 20), 0, 0));
	    panel1_.add(jLConfirmation_, new GridBagConstraints2(0, 2, 1, 1,
		    0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
		    new Insets(10, 20, 20, 0), 0, 0));
	    panel1_.add(jPFPassphrase_, new GridBagConstraints2(1, 1, 1, 1, 1.0,
		    0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
		    new Insets(20, 10, 0, 20), 0, 0));
	    panel1_.add(jPFConfirmation_, new GridBagConstraints2(1, 2, 1, 1,
		    1.0, 0.0, GridBagConstraints.WEST,
		    GridBagConstraints.HORIZONTAL, new Insets(10, 10, 20, 20), 0,
		    0));
	    panel1_.add(jButtonOK_, new GridBagConstraints2(0, 3, 2, 1, 0.0,
		    0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		    new Insets(0, 0, 15, 0), 0, 0));
	}
	// show
	Container container = getContentPane();
	// Removes any earlier panel, so a rebuild replaces the layout instead of adding a second one.
	if (container.getComponentCount() > 0)
	    container.removeAll();
	container.add(panel1_);
	container.validate();
	// Enter on a component that does not consume it triggers OK.
	getRootPane().setDefaultButton(jButtonOK_);
	pack();
    }

    /**
     * The "ok" button has been pressed. Retrieve the passwords.
     */
    protected void okActionPerformed() {
	try {
	    // On failure the dialog stays open and nothing is stored. The user corrects the input and
	    // presses OK again.
	    checkPassphrase();
	} catch (PassphraseException ex) {
	    displayError(ex.getMessage());
	    jPFPassphrase_.requestFocus();
	    return;
	}
	retrievePassphrase();
	// Ends the modal show(), so the passphrases must already be stored.
	hide();
    }

    /**
     * Checks if the entered passphrase and the confirmation passphrase are
     * equal and if the passphrase fulfills the constraints.
     * 
     * @exception PassphraseException
     *                if the passwords does not fulfill the constraints or if
     *                they are not equal.
     */
    protected void checkPassphrase() throws PassphraseException {
	char[] passphrase = jPFPassphrase_.getPassword();
	char[] confirmation = jPFConfirmation_.getPassword();

	// Mismatch is checked before the constraints, so the constraints only see a passphrase that
	// was typed twice the same way.
	if (!equals(passphrase, confirmation)) {
	    throw new PassphraseException(res_.getString("MSG_NOT_EQUAL"));
	}

	// check constraints
	String constraintsMsg = cons_.isPassphraseValid(passphrase);
	if (constraintsMsg != null) {
	    throw new PassphraseException(constraintsMsg);
	}
    }

    /**
     * Retrieves the old and the new entered password(s). The text fields
     * passwords and the confirmation passphrase are cleared.
     */
    protected void retrievePassphrase() {
	oldPassphrase_ = jPFOldPassphrase_.getPassword();
	// Clearing the fields means that showing the dialog again starts with empty inputs.
	jPFOldPassphrase_.setText("");
	passphrase_ = jPFPassphrase_.getPassword();
	jPFPassphrase_.setText("");
	// Only the confirmation copy is wiped here. The other two arrays are kept for the one-shot
	// getters.
	fill(jPFConfirmation_.getPassword(), (char) 0);
	jPFConfirmation_.setText("");
    }

    /**
     * Displays an error.
     */
    protected void displayError(String msg) {
	JOptionPane.showMessageDialog(this, msg, res_.getString("TITLE_ERROR"),
		JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Compares two char[] arrays for equality.
     * 
     * @return boolean True if the both passphrases are equal, else false.
     */
    protected boolean equals(char[] a, char[] b) {
	boolean equal = false;
	int i = 0;
	// Also covers both arrays being null. Exactly one null, or different lengths, gives false.
	if (a == b) {
	    equal = true;
	} else if (a == null || b == null || a.length != b.length) {
	    equal = false;
	} else {
	    equal = true;
	    for (i = 0; i < a.length; i++) {
		if (a[i] != b[i]) {
		    equal = false;
		    break;
		}
	    }
	}
	return equal;
    }

    /**
     * Fills a character array with a given single character.
     * 
     * @param c
     *                the array with the characters.
     * @param fillChar
     *                the character used to overwrite the characters in the
     *                given array.
     */
    protected void fill(final char[] c, final char fillChar) {
	// Null or empty arrays are left as they are.
	if (c == null || c.length == 0) {
	    return;
	}

	for (int i = 0; i < c.length; i++) {
	    c[i] = fillChar;
	}
    }

    public static void main(String argv[]) {

	// Use native look and feel
	try {
	    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	} catch (Exception e) {
	    System.err.println("Warning: Could not set look and feel:");
	    System.err.println(e);
	}

	NewPassphraseDialog dlg = new NewPassphraseDialog();
	dlg.show();
	char[] pc = dlg.getNewPassphrase();
	JOptionPane.showMessageDialog(null, pc != null ? new String(pc) : null);
	// Needed to end the JVM, because the frame created by the no-argument constructor is never
	// disposed.
	System.exit(0);
    }

}
