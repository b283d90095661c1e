package iaik.pkcs.pkcs11.provider;

import iaik.apps.util.passphrase.NewPassphrasePrompt;
import iaik.apps.util.passphrase.PassphrasePrompt;
import iaik.apps.util.passphrase.Util;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Default implementation of the <code>LoginManager</code> interface that uses
 * the <code>PassphrasePrompts</code> from the utility package
 * <code>iaik.apps.util.passphrase</code>.
 * <p>
 * 
 * This class reads its default configuration from
 * "iaik/pkcs/pkcs11/provider/default/DefaultLoginManager.properties". If
 * "iaik/pkcs/pkcs11/provider/DefaultLoginManager.properties" is found in the
 * classpath, its entries override these defaults. <br>
 * In detail, the following properties can be set: <BR>
 * <table border=1 cellspacing=0 cellpadding=0>
 * <tr>
 * <td height=18><b>Property</b></td>
 * <td height=18><b>Description</b></td>
 * <td height=18><b>Accepted</b></td>
 * </tr>
 * <tr>
 * <td height=18><a name="DefaultLoginManager.NUMBER_OF_USER_LOGIN_RETRIES"></a><font
 * color="#000000"><b>
 * NUMBER_OF_USER_LOGIN_RETRIES</b></font></td>
 * <td height=18>number of times the user may
 * enter his PIN</td>
 * <td height=18>1-Integer.MAX_VALUE</td>
 * </tr>
 * <tr>
 * <td height=18><a name="DefaultLoginManager.DEFAULT_PROMPT_DIALOG"></a><font
 * color="#000000"><b>
 * DEFAULT_PROMPT_DIALOG</b></font></td>
 * <td height=18>default dialog to use if the user
 * enters the user PIN</td>
 * <td height=18>full qualified class name of a dialog implementing
 * iaik.apps.util.passphrase.PassphrasePrompt</td>
 * </tr>
 * <tr>
 * <td height=18><a name="DefaultLoginManager.DEFAULT_CHANGE_DIALOG"></a><font
 * color="#000000"><b>
 * DEFAULT_CHANGE_DIALOG</b></font></td>
 * <td height=18>default dialog to use if the user
 * wants to change his PIN</td>
 * <td height=18>full qualified class name of a dialog implementing
 * iaik.apps.util.passphrase.NewPassphrasePrompt</td>
 * </tr>
 * <tr>
 * <td height=18><a name="DefaultLoginManager.USE_PROTECTED_AUTHENTICATION_PATH"></a><font
 * color="#000000"><b>
 * USE_PROTECTED_AUTHENTICATION_PATH</b></font></td>
 * <td height=18>whether to use a protected
 * authentication path (reported by the token), if the token reports such a path</td>
 * <td height=18>true, false</td>
 * </tr>
 * <tr>
 * <td height=18><a name="DefaultLoginManager.DEFAULT_PROMPT_MESSAGE_PREFIX"></a><font
 * color="#000000"><b>
 * DEFAULT_PROMPT_MESSAGE_PREFIX</b></font></td>
 * <td height=18>prefix of the message to display
 * in the PIN-prompt</td>
 * <td height=18>any</td>
 * </tr>
 * <tr>
 * <td height=18><a name="DefaultLoginManager.PIN_FINAL_TRY_WARNING"></a><font
 * color="#000000"><b>
 * PIN_FINAL_TRY_WARNING</b></font></td>
 * <td height=18>warning message to display, if token reports that this is the
 * last try</td>
 * <td height=18>any</td>
 * </tr>
 * <tr>
 * <td height=18><a name="DefaultLoginManager.WRONG_PIN_WARNING"></a><font
 * color="#000000"><b>
 * WRONG_PIN_WARNING</b></font></td>
 * <td height=18>warning message to display, if user enters wrong PIN. May
 * contain the <a href="#remarks2">keywords </a></td>
 * <td height=18>any</td>
 * </tr>
 * <tr>
 * <td height=18><a name="DefaultLoginManager.FORCE_PROTECTED_AUTHENTICATION_PATH"></a><font
 * color="#000000"><b>
 * FORCE_PROTECTED_AUTHENTICATION_PATH</b></font></td>
 * <td height=18>whether to use a protected
 * authentication path, even if the token doesn't report the use of such a path</td>
 * <td height=18>true, false</td>
 * </tr>
 * <tr>
 * <td height=18><a name="DefaultLoginManager.DEFAULT_NEW_PROMPT_MESSAGE_PREFIX"></a><font
 * color="#000000"><b>
 * DEFAULT_NEW_PROMPT_MESSAGE_PREFIX</b></font></td>
 * <td height=18>prefix of the message to display
 * in the PIN-change prompt</td>
 * <td height=18>any</td>
 * </tr>
 * <tr>
 * <td height=18><a name="DefaultLoginManager.NEW_PIN_LENGTH_WARNING"></a><font
 * color="#000000"><b>
 * NEW_PIN_LENGTH_WARNING</b></font></td>
 * <td height=18>warning message to display, if
 * token rejected new PIN because of its length</td>
 * <td height=18>any</td>
 * </tr>
 * <tr>
 * <td height=18><a name="DefaultLoginManager.INVALID_NEW_PIN_WARNING"></a><font
 * color="#000000"><b>
 * INVALID_NEW_PIN_WARNING</b></font></td>
 * <td height=18>warning message to display, if
 * token rejected new PIN as invalid</td>
 * <td height=18>any</td>
 * </tr>
 * </table>
 * <p>
 * <br>
 * <font class="subhead">Keywords</font><a name="remarks2"></a><br>
 * You can use a certain set of keywords within the
 * <a href="#DefaultLoginManager.PIN_FINAL_TRY_WARNING"><font color="#000000">PIN_FINAL_TRY_WARNING
 * </font></a><font color="#000000">and</font>
 * <a href="#DefaultLoginManager.WRONG_PIN_WARNING"><font color="#000000">WRONG_PIN_WARNING
 * </font></a>
 * messages. The keywords will be replaced by their corresponding values by the
 * <code>DefaultLoginManager</code>. The following table gives an overview which
 * keywords can be used within the <a
 * href="#DefaultLoginManager.WRONG_PIN_WARNING"><font color="#000000">WRONG_PIN_WARNING
 * </font></a> message: <br>
 * <table border="1">
 * <tr>
 * <td height="18"><b>keyword</b></td>
 * <td width="127"><b>description</b></td>
 * </tr>
 * <tr>
 * <td height="18">$(TOKEN_LABEL)</td>
 * <td width="127">label of the token</td>
 * </tr>
 * <tr>
 * <td height="18">$(TRIALS_LEFT)</td>
 * <td width="127">amount of PIN entry trials left</td>
 * </tr>
 * </table>
 * <p>
 * 
 */
public class DefaultLoginManager implements LoginManager {
	// ---------------------------------------------------------------------------
	// Members
	// ---------------------------------------------------------------------------

	/**
	 * Debug switch.
	 */
	private static final boolean DEBUG = false;

	/**
	 * The system line separator.
	 */
	protected static String LINE_SEPARATOR = Constants.LINE_SEPARATOR;

	/**
	 * Name of the configuration properties for this class.
	 */
	protected static final String CONFIGURATION_PROPERTIES = "iaik/pkcs/pkcs11/provider/DefaultLoginManager.properties";

	/**
	 * Name of the default configuration properties for this class.
	 */
	protected static final String DEFAULT_CONFIGURATION_PROPERTIES = "iaik/pkcs/pkcs11/provider/default/DefaultLoginManager.properties";

	/**
	 * Entry in the configuration properties file containing the maximum
	 * allowable number of user PIN input retries.
	 */
	protected static final String NUMBER_OF_USER_LOGIN_RETRIES = "NUMBER_OF_USER_LOGIN_RETRIES";

	/**
	 * Entry in the configuration properties file containing the dialog to use
	 * when the user has to enter the user PIN.
	 */
	protected static final String DEFAULT_PROMPT_DIALOG = "DEFAULT_PROMPT_DIALOG";

	/**
	 * Entry in the configuration properties file containing the dialog to use
	 * when the user has to change his PIN.
	 */
	protected static final String DEFAULT_CHANGE_DIALOG = "DEFAULT_CHANGE_DIALOG";

	/**
	 * Entry in the configuration properties file containing the prefix of the
	 * message to present in the PIN-Prompt.
	 */
	protected static final String DEFAULT_PROMPT_MESSAGE_PREFIX = "DEFAULT_PROMPT_MESSAGE_PREFIX";

	/**
	 * Entry in the configuration properties file containing the warning message
	 * to present in the PIN-Prompt, if the token reported the final try.
	 */
	protected static final String PIN_FINAL_TRY_WARNING = "PIN_FINAL_TRY_WARNING";

	/**
	 * Entry in the configuration properties file containing the warning message
	 * to present in the PIN-Prompt, if the user entered the wrong PIN.
	 */
	protected static final String WRONG_PIN_WARNING = "WRONG_PIN_WARNING";

	/**
	 * Entry in the configuration properties file containing the flag whether a
	 * protected authentication path should be used if the token reports one.
	 */
	protected static final String USE_PROTECTED_AUTHENTICATION_PATH = "USE_PROTECTED_AUTHENTICATION_PATH";

	/**
	 * Entry in the configuration properties file containing the flag whether a
	 * protected authentication path should be used without question.
	 */
	protected static final String FORCE_PROTECTED_AUTHENTICATION_PATH = "FORCE_PROTECTED_AUTHENTICATION_PATH";

	/**
	 * Entry in the configuration properties file containing the prefix of the
	 * message to present in the new-PIN-Prompt.
	 */
	protected static final String DEFAULT_NEW_PROMPT_MESSAGE_PREFIX = "DEFAULT_NEW_PROMPT_MESSAGE_PREFIX";

	/**
	 * Entry in the configuration properties file containing the warning message
	 * to present in the new-PIN-Prompt, if the token rejected the new PIN
	 * because of its invalid length.
	 */
	protected static final String NEW_PIN_LENGTH_WARNING = "NEW_PIN_LENGTH_WARNING";

	/**
	 * Entry in the configuration properties file containing the warning message
	 * to present in the new-PIN-Prompt, if the token rejected the new PIN for
	 * some invalid reason.
	 */
	protected static final String INVALID_NEW_PIN_WARNING = "INVALID_NEW_PIN_WARNING";

	/**
	 * Keyword for the TOKEN_LABEL.
	 */
	protected static final String KEY_WORD_TOKEN_LABEL = "$(TOKEN_LABEL)";

	/**
	 * Keyword for the number of trials left during PIN input.
	 */
	protected static final String KEY_WORD_TRIALS_LEFT = "$(TRIALS_LEFT)";

	/**
	 * Cached class objects are looked up by name on first use and reused afterwards.
	 */
	static Class iaikPkcs11Class;

	/** Cached class object used to locate the default configuration. */
	static Class defaultLoginManagerClass;

	protected static Properties defaultConfiguration_;
	// load the configuration properties
	static {
		// Runs once per class load. An IOException leaves defaultConfiguration_ null, so managers
		// then start without defaults and each getter falls back to its own literal default.
		try {
			// read the default properties from the library
			Class c = (defaultLoginManagerClass != null) ? defaultLoginManagerClass : (defaultLoginManagerClass = classForName("iaik.pkcs.pkcs11.provider.DefaultLoginManager"));
			InputStream in = c.getClassLoader().getResource(
				DEFAULT_CONFIGURATION_PROPERTIES).openStream();
			Properties properties = new Properties();
			properties.load(in);

			// look for an optional configuration file in the classpath
			c = (iaikPkcs11Class != null) ? iaikPkcs11Class : (iaikPkcs11Class = classForName("iaik.pkcs.pkcs11.provider.IAIKPkcs11"));
			URL configURL = c.getClassLoader().getResource(CONFIGURATION_PROPERTIES);
			if (configURL != null) {
				in = configURL.openStream();
				// The default properties become the defaults of the new object, so entries in the
				// optional classpath file override them and missing entries fall back to them.
				Properties newProperties = new Properties(properties);
				newProperties.load(in);
				in.close();
				properties = newProperties;
			}
			defaultConfiguration_ = properties;
		} catch (IOException e) {
			IAIKPkcs11.errorStream_
				.println("Could not load DefaultLoginManager configuration properties.");
			e.printStackTrace(IAIKPkcs11.errorStream_);
			defaultConfiguration_ = null;
		}

	}

	/**
	 * Maps class names to classes
	 * 
	 * @param name
	 *            The class name.
	 * @return The class with the given name.
	 * @throws NoClassDefFoundError
	 *             if the class cannot be found.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			// The checked exception is turned into an Error. The static initializer catches only
			// IOException, so a missing class makes loading this class fail.
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * The properties specifying the behaviour of this manager.
	 */
	protected Properties properties_;

	/**
	 * The prompt to use for passphrase acquisition.
	 */
	protected PassphrasePrompt passphrasePrompt_;

	/**
	 * The prompt to use for passphrase change.
	 */
	protected NewPassphrasePrompt passphraseChangePrompt_;

	// ---------------------------------------------------------------------------
	// constructors
	// ---------------------------------------------------------------------------

	/**
	 * Creates a new instance of this LoginManager with the default
	 * configuration.
	 */
	public DefaultLoginManager() {
		this(null);
	}

	/**
	 * Creates a new instance of this loginManager using the properties
	 * provided as argument as configuration. Any settings which are not
	 * contained in the provided properties are taken from the default
	 * configuration.
	 * 
	 * @param settings
	 *            overwriting global settings
	 */
	public DefaultLoginManager(Properties settings) {
		// The shared defaults are chained, not copied, so later changes to defaultConfiguration_
		// show through in every manager. putAll copies only the direct entries of settings and not
		// its own defaults, and later changes to settings are not seen.
		properties_ = new Properties(defaultConfiguration_);
		if (settings != null) {
			properties_.putAll(settings);
		}
	}

	// ---------------------------------------------------------------------------
	// public methods
	// ---------------------------------------------------------------------------

	/**
	 * Returns this managers properties.
	 * 
	 * @return this managers properties.
	 */
	public Properties getProperties() {
		return properties_;
	}

	/**
	 * Reuses the provided properties struct as properties. If null, a copy of
	 * the default configuration is used.
	 * 
	 * @param newProperties
	 *            the provided properties struct as properties
	 */
	public void setProperties(Properties newProperties) {
		// A null argument gives a clone of the defaults as direct entries. A non-null argument is
		// used as it is, without the defaults behind it, so the getters then fall back to their
		// literal defaults for missing keys.
		this.properties_ = newProperties == null ? (Properties) defaultConfiguration_.clone() : newProperties;
	}

	/**
	 * Returns the prompt used during the PIN input.
	 * 
	 * @return the prompt used during the PIN input.
	 */
	public PassphrasePrompt getPassphrasePrompt() {
		// Created lazily and only once. If the class cannot be loaded or instantiated, the trace
		// is printed, null is returned and the next call tries again.
		if (passphrasePrompt_ == null) {
			String className = properties_.getProperty(DEFAULT_PROMPT_DIALOG, "iaik.apps.util.passphrase.PassphraseDialog");
			try {
				Class passphrasePromptClass = Class.forName(className);
				passphrasePrompt_ = (PassphrasePrompt) passphrasePromptClass
					.newInstance();
			} catch (Exception ex) {
				ex.printStackTrace(IAIKPkcs11.errorStream_);
			}
		}
		return passphrasePrompt_;
	}

	/**
	 * Sets the prompt used during the PIN input.
	 * 
	 * @param newPrompt
	 *            the prompt to use during the PIN input.
	 */
	public void setPassphrasePrompt(PassphrasePrompt newPrompt) {
		passphrasePrompt_ = newPrompt;
	}

	/**
	 * Returns the prompt presented to the user if he wants to change the PIN.
	 * 
	 * @return the prompt presented to the user if he wants to change the PIN.
	 */
	public NewPassphrasePrompt getPassphraseChangePrompt() {
		// Same lazy creation as the PIN prompt: built once from DEFAULT_CHANGE_DIALOG, or null
		// when that class cannot be created.
		if (passphraseChangePrompt_ == null) {
			String className = properties_.getProperty(DEFAULT_CHANGE_DIALOG, "iaik.apps.util.passphrase.NewPassphraseDialog");
			try {
				Class passphrasePromptClass = Class.forName(className);
				passphraseChangePrompt_ = (NewPassphrasePrompt) passphrasePromptClass.newInstance();

			} catch (Exception ex) {
				ex.printStackTrace(IAIKPkcs11.errorStream_);
			}
		}
		return passphraseChangePrompt_;
	}

	/**
	 * Sets the prompt presented to the user if he wants to change the PIN.
	 * 
	 * @param newPrompt
	 *            the prompt presented to the user if he wants to change the PIN.
	 */
	public void setPassphraseChangePrompt(NewPassphrasePrompt newPrompt) {
		passphraseChangePrompt_ = newPrompt;
	}

	/**
	 * Returns the number of allowed retries for user login, which is at least 1.
	 * 
	 * @return the number of allowed retries for user login.
	 */
	public int getNumberOfLoginRetries() {
		// "3" is used only when no level of the properties has the key. A non-numeric value throws
		// NumberFormatException. Values below 1 become 1, so "0" and "-5" both give one try.
		return Math.max(Integer.parseInt(properties_.getProperty(NUMBER_OF_USER_LOGIN_RETRIES, "3")), 1);
	}

	/**
	 * Sets the number of allowed retries for user login. Values below 1 are
	 * set to 1.
	 * 
	 * @param retries
	 *            the number of allowed retries for user login.
	 */
	public void setNumberOfLoginRetries(int retries) {
		int toSet = Math.max(retries, 1);
		properties_.setProperty(NUMBER_OF_USER_LOGIN_RETRIES, String.valueOf(toSet));
	}

	/**
	 * Checks whether to use a protected authentication path if the token
	 * provides one.
	 * 
	 * @return <b>true </b>if a protected authentication path is used, false
	 *         otherwise.
	 */
	public boolean isUseProtectedAuthenticationPath() {
		// Boolean.valueOf is true only for "true" in any case; any other text reads as false.
		return Boolean.valueOf(properties_.getProperty(USE_PROTECTED_AUTHENTICATION_PATH, "true"));
	}

	/**
	 * Sets whether a protected authentication path will be used automatically.
	 * 
	 * @param toSet
	 *            specifies whether to use a protected authentication path if the token
	 *            reports one
	 */
	public void setUseProtectedAuthenticationPath(boolean toSet) {
		properties_.setProperty(USE_PROTECTED_AUTHENTICATION_PATH, String.valueOf(toSet));
	}

	/**
	 * Checks whether to use a protected authentication path always.
	 * 
	 * @return <b>true </b>if a protected authentication path is used, false
	 *         otherwise.
	 */
	public boolean isForceProtectedAuthenticationPath() {
		return Boolean.valueOf(properties_.getProperty(FORCE_PROTECTED_AUTHENTICATION_PATH, "false"));
	}

	/**
	 * Sets whether a protected authentication path will be used automatically always.
	 * 
	 * @param toSet
	 *            specifies whether to use a protected authentication path always
	 */
	public void setForceProtectedAuthenticationPath(boolean toSet) {
		properties_.setProperty(FORCE_PROTECTED_AUTHENTICATION_PATH, String.valueOf(toSet));
	}

	/**
	 * Perform the login of the user. A logged in security officer is logged
	 * out first. If the user is already logged in, no login is performed.
	 * 
	 * @param tokenManager
	 *            The managing object for the target token.
	 * @param session
	 *            The session to use, or null to use a temporary session.
	 * @param pin
	 *            A pre-specified PIN. If provided, no user interaction will be performed to gather the PIN.
	 * @throws TokenException
	 *             wrapper for any hardware problems.
	 * @throws IAIKPkcs11AuthenticationException
	 *             for authentication problems.
	 * @throws IAIKPkcs11AuthenticationCanceledException
	 *             If the user canceled PIN entry.
	 */
	public void loginUser(TokenManager tokenManager, Session session, char[] pin)
		throws TokenException, IAIKPkcs11AuthenticationCanceledException,
		IAIKPkcs11AuthenticationException {
		PKCS11Exception reason = null;

		if (tokenManager == null) {
			throw new NullPointerException(
				"Argument \"tokenManager\" must not be null");
		}

		// a session obtained here is disposed at the end
		boolean sessionProvided = true;

		if (session == null) {
			session = tokenManager.getSession(false);
			sessionProvided = false;
		}

		try {
			// log out a security officer first
			State state = session.getSessionInfo().getState();
			// PKCS#11 allows only one user type per token, so a security officer has to be logged
			// out before the user can log in. state keeps the value read before the logout, so the
			// user-login branch below still runs.
			if (state.equals(State.RW_SO_FUNCTIONS)) {
				session.logout();
			}

			// only log in if the user is not logged in already
			if (!state.equals(State.RO_USER_FUNCTIONS)
				&& !state.equals(State.RW_USER_FUNCTIONS)) {

				// decide on the form of user authentication path
				boolean entryOnKeyPad;
				int maxPINTrials = getNumberOfLoginRetries();

				TokenInfo actualTokenInfo = session.getToken().getTokenInfo();

				entryOnKeyPad = useNullPINs(tokenManager, session);

				// get the user to enter her PIN via the token keyPad
				if (entryOnKeyPad) {
					// Post-decrement in the test: a limit of 3 runs the body three times and
					// leaves the counter at -1. Running out of tries leaves the loop without an
					// exception; the state check after the branch then reports the failure.
					while (maxPINTrials-- > 0) {
						try {
							session.login(true, null);
							break;
						} catch (PKCS11Exception exc) {
							// Only a wrong PIN is retried. Any other token error ends the login at
							// once.
							if (exc.getErrorCode() != PKCS11Constants.CKR_PIN_INCORRECT) {
								throw new IAIKPkcs11AuthenticationException(
									"Failed to login the user: " + exc.toString());
							}
						}
					}

				} else {

					// get the user to enter her PIN via a GUI
					if (pin == null) {

						PassphrasePrompt prompt = getPassphrasePrompt();
						// The prefix is followed by two line separators so that warnings can be
						// put in front of it. The label from the token is filled in for
						// TOKEN_LABEL.
						String promptMessage = properties_.getProperty(DEFAULT_PROMPT_MESSAGE_PREFIX, "Plaese enter User-PIN for this token");
						promptMessage = new StringBuffer(promptMessage)
							.append(LINE_SEPARATOR).append(LINE_SEPARATOR).toString();
						promptMessage = replaceKeyWord(promptMessage, KEY_WORD_TOKEN_LABEL,
							Util.fixString(actualTokenInfo.getLabel()));
						prompt.setMessage(promptMessage);
						prompt.setProtectedResourceInfo(actualTokenInfo);

						while (maxPINTrials-- > 0) {
							// Token info is fetched again on every pass because the lock and
							// final-try flags change after failed attempts.
							actualTokenInfo = session.getToken().getTokenInfo();
							if (actualTokenInfo.isUserPinLocked()) {
								throw new IAIKPkcs11AuthenticationException("Cannot login user, the user PIN is locked.");
							}
							if (actualTokenInfo.isUserPinFinalTry()) {
								String warningMessage = properties_.getProperty(PIN_FINAL_TRY_WARNING, "Warning! The token reported that this will be the final try before the PIN gets blocked.");
								// The warning is put in front of the base message. It stays on the
								// prompt until another warning replaces it.
								warningMessage = new StringBuffer(warningMessage).append(LINE_SEPARATOR).append(promptMessage).toString();
								warningMessage = replaceKeyWord(warningMessage, KEY_WORD_TOKEN_LABEL,
									Util.fixString(actualTokenInfo.getLabel()));
								prompt.setMessage(warningMessage);
							}

							pin = prompt.promptPassphrase();
							if (pin == null) {
								throw new IAIKPkcs11AuthenticationCanceledException("User canceled PIN entry.");
							}

							try {
								session.login(true, pin);
								break;
							} catch (PKCS11Exception exc) {
								reason = exc;
								if (reason.getErrorCode() != PKCS11Constants.CKR_PIN_INCORRECT) {
									throw reason;
								}
								String warningMessage = properties_.getProperty(WRONG_PIN_WARNING, "Wrong PIN! You have $(TRIALS_LEFT) trials left.");
								// TRIALS_LEFT is replaced before promptMessage is appended, so
								// only the warning text is searched for it. maxPINTrials was
								// already decremented by the loop test, so with 3 retries the
								// first wrong PIN reports 2 trials left and the third reports 0.
								warningMessage = replaceKeyWord(warningMessage, KEY_WORD_TRIALS_LEFT, String.valueOf(maxPINTrials));
								warningMessage = new StringBuffer(warningMessage).append(LINE_SEPARATOR).append(promptMessage).toString();
								warningMessage = replaceKeyWord(warningMessage, KEY_WORD_TOKEN_LABEL,
									Util.fixString(actualTokenInfo.getLabel()));
								prompt.setMessage(warningMessage);
							}
						}
					} else {//pin != null case
						// A given PIN is tried exactly once. A wrong PIN becomes an authentication
						// exception; other token errors pass through unchanged.
						try {
							session.login(true, pin);
						} catch (PKCS11Exception exc) {
							if (exc.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
								throw new IAIKPkcs11AuthenticationException(
									"PIN Incorrect. Failed to login the user: " + exc.toString());
							} else {
								throw exc;
							}
						}
					}
				}
			}
			// verify that the user is logged in now
			state = session.getSessionInfo().getState();
			// The state is read again because every path above may end without a login, for
			// example when all trials failed. The last token error, if any, goes into the message.
			if (!state.equals(State.RO_USER_FUNCTIONS)
				&& !state.equals(State.RW_USER_FUNCTIONS)) {
				String reasonMessage = "Failed to login the user.";
				if (reason != null) {
					reasonMessage = "Failed to login the user: " + reason.toString();
				}
				throw new IAIKPkcs11AuthenticationException(reasonMessage);
			}
		} finally {
			// Only a session obtained here is disposed; a caller's session stays open, still
			// logged in.
			if (!sessionProvided) {
				tokenManager.disposeSession(session);
			}
		}
	}

	/**
	 * Perform the setting of the new user PIN. A logged in security officer is
	 * logged out first. Unless the user is already logged in, the user is
	 * logged in with the old user PIN before the PIN is changed.
	 * 
	 * @param tokenManager
	 *            The managing object for the target token.
	 * @param session
	 *            A session object for the PIN modification, or null to use a temporary session.
	 * @param oldPIN
	 *            If specified, no user interaction will be performed to obtain the old PIN.
	 * @param newPIN
	 *            If specified, no user interaction will be performed to obtain the new PIN.
	 * @throws TokenException
	 *             wrapper for any hardware problems.
	 * @throws IAIKPkcs11AuthenticationException
	 *             for authentication problems.
	 * @throws IAIKPkcs11AuthenticationCanceledException
	 *             If the user canceled PIN entry.
	 */
	public void setUserPIN(TokenManager tokenManager, Session session, char[] oldPIN, char[] newPIN)
		throws TokenException, IAIKPkcs11AuthenticationCanceledException,
		IAIKPkcs11AuthenticationException {
		// a session obtained here is disposed at the end
		boolean sessionProvided = true;

		if (session == null) {
			session = tokenManager.getSession(true);
			sessionProvided = false;
		}

		try {
			// log out a security officer first
			State state = session.getSessionInfo().getState();
			if (state.equals(State.RW_SO_FUNCTIONS)) {
				session.logout();
			}

			int maxPINTrials = getNumberOfLoginRetries();

			TokenInfo actualTokenInfo = session.getToken().getTokenInfo();

			// check whether we can set the PIN by the protected
			// authentication path
			if (useNullPINs(tokenManager, session)) {
				// retry as long as trials are left
				while (maxPINTrials-- > 0) {
					try {
						state = session.getSessionInfo().getState();
						// Login only when needed: the user may already be logged in on this
						// session, or may have logged in during an earlier pass whose setPIN then
						// failed.
						if (!state.equals(State.RO_USER_FUNCTIONS) && !state.equals(State.RW_USER_FUNCTIONS)) {
							session.login(true, null);
						}
						iaik.pkcs.pkcs11.Jdk17Session.setPIN(session, null, null);

						// successfully set the user PIN !
						return;

					} catch (PKCS11Exception exc) {
						long errCode = exc.getErrorCode();
						if (errCode == PKCS11Constants.CKR_PIN_INCORRECT
							|| errCode == PKCS11Constants.CKR_PIN_INVALID
							|| errCode == PKCS11Constants.CKR_PIN_LEN_RANGE) {
							// we were not successful, retry ...
							continue;
						}

						// any other error is fatal
						throw new IAIKPkcs11AuthenticationException(exc.toString());
					}
				}
				throw new IAIKPkcs11AuthenticationException("Failed to set the user PIN.");
			} else {
				// the user is prompted for the PINs which were not provided
				if (oldPIN != null && newPIN != null) {
					try {
						state = session.getSessionInfo().getState();
						if (!state.equals(State.RO_USER_FUNCTIONS)
							&& !state.equals(State.RW_USER_FUNCTIONS)) {
							session.login(true, oldPIN);
						}
						iaik.pkcs.pkcs11.Jdk17Session.setPIN(session, oldPIN, newPIN);

					} catch (PKCS11Exception exc) {
						if (exc.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
							throw new IAIKPkcs11AuthenticationException(
								"Old PIN Incorrect. Failed to login the user: "
									+ exc.toString());
						} else {
							// no other error codes are tolerated
							throw exc;
						}
					}
				} else if (oldPIN != null) {
					// only the old one has been provided
					NewPassphrasePrompt prompt = getPassphraseChangePrompt();
					// The old PIN is already known, so the dialog asks for the new PIN only.
					prompt.setOldPassphraseRequired(false);

					// verify the old PIN, unless the user is logged in already
					try {
						state = session.getSessionInfo().getState();
						if (!state.equals(State.RO_USER_FUNCTIONS)
							&& !state.equals(State.RW_USER_FUNCTIONS)) {
							session.login(true, oldPIN);
						}
					} catch (PKCS11Exception exc) {
						if (exc.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
							throw new IAIKPkcs11AuthenticationException("The provided user PIN is invalid.");
						}
						throw exc;
					}

					String promptMessage = properties_.getProperty(DEFAULT_NEW_PROMPT_MESSAGE_PREFIX, "Please enter new User-PIN for this token");
					promptMessage = new StringBuffer(promptMessage).append(LINE_SEPARATOR).append(LINE_SEPARATOR).toString();
					promptMessage = replaceKeyWord(promptMessage, KEY_WORD_TOKEN_LABEL,
						Util.fixString(actualTokenInfo.getLabel()));
					prompt.setMessage(promptMessage);
					prompt.setProtectedResourceInfo(actualTokenInfo);

					while (maxPINTrials-- > 0) {
						actualTokenInfo = session.getToken().getTokenInfo();
						if (actualTokenInfo.isUserPinLocked()) {
							throw new IAIKPkcs11AuthenticationException("Cannot set user PIN, the user PIN is locked.");
						}
						if (actualTokenInfo.isUserPinFinalTry()) {
							String warningMessage = properties_.getProperty(PIN_FINAL_TRY_WARNING, "Warning! The token reported that this will be the final try before the PIN gets blocked.");
							warningMessage = new StringBuffer(warningMessage).append(LINE_SEPARATOR).append(promptMessage).toString();
							warningMessage = replaceKeyWord(warningMessage, KEY_WORD_TOKEN_LABEL,
								Util.fixString(actualTokenInfo.getLabel()));
							prompt.setMessage(warningMessage);
						}

						char[][] oldAndNewPIN = prompt.promptNewPassphrase();

						if (oldAndNewPIN == null) {
							throw new IAIKPkcs11AuthenticationCanceledException(
								"User canceled new PIN entry.");
						}

						// Index 1 holds the new PIN. Index 0 is not used because the caller gave
						// the old PIN.
						newPIN = oldAndNewPIN[1];
						try {

							iaik.pkcs.pkcs11.Jdk17Session.setPIN(session, oldPIN, newPIN);
							return;

						} catch (PKCS11Exception exc) {
							long errCode = exc.getErrorCode();

							// PKCS#11 return values fit in an int, so the cast keeps the codes the
							// switch compares.
							switch ((int) errCode) {
								case (int) PKCS11Constants.CKR_PIN_LEN_RANGE :
									String  warningMessage = properties_.getProperty(NEW_PIN_LENGTH_WARNING, "The length of the new PIN is invalid.");
									warningMessage = new StringBuffer(warningMessage).append(LINE_SEPARATOR).append(promptMessage).toString();
									warningMessage = replaceKeyWord(warningMessage, KEY_WORD_TOKEN_LABEL,
										Util.fixString(actualTokenInfo.getLabel()));
									prompt.setMessage(warningMessage);
									// A rejected new PIN costs one trial. The old PIN was checked
									// by the login above and stays the same.
									continue;
								case (int) PKCS11Constants.CKR_PIN_INVALID :
									warningMessage = properties_.getProperty(INVALID_NEW_PIN_WARNING, "The entered new PIN is invalid.");
									warningMessage = new StringBuffer(warningMessage).append(LINE_SEPARATOR).append(promptMessage).toString();
									warningMessage = replaceKeyWord(warningMessage, KEY_WORD_TOKEN_LABEL,
										Util.fixString(actualTokenInfo.getLabel()));
									prompt.setMessage(warningMessage);
									continue;
								default:
									throw exc;
							}
						}
					}
					throw new IAIKPkcs11AuthenticationException("Failed to set the user PIN.");
				} else if (newPIN != null) {// new, old remains
					PassphrasePrompt prompt = getPassphrasePrompt();
					String promptMessage = properties_.getProperty(DEFAULT_PROMPT_MESSAGE_PREFIX, "Plaese enter User-PIN for this token");
					promptMessage = new StringBuffer(promptMessage).append(LINE_SEPARATOR).append(LINE_SEPARATOR).toString();
					promptMessage = replaceKeyWord(promptMessage, KEY_WORD_TOKEN_LABEL,
						Util.fixString(actualTokenInfo.getLabel()));
					prompt.setMessage(promptMessage);
					prompt.setProtectedResourceInfo(actualTokenInfo);

					while (maxPINTrials-- > 0) {
						actualTokenInfo = session.getToken().getTokenInfo();
						if (actualTokenInfo.isUserPinLocked()) {
							throw new IAIKPkcs11AuthenticationException("Cannot login user, the user PIN is locked.");
						}
						if (actualTokenInfo.isUserPinFinalTry()) {
							String warningMessage = properties_.getProperty(PIN_FINAL_TRY_WARNING, "Warning! The token reported that this will be the final try before the PIN gets blocked.");
							warningMessage = new StringBuffer(warningMessage).append(LINE_SEPARATOR).append(promptMessage).toString();
							warningMessage = replaceKeyWord(warningMessage, KEY_WORD_TOKEN_LABEL,
								Util.fixString(actualTokenInfo.getLabel()));
							prompt.setMessage(warningMessage);
						}

						// In this branch the old PIN is prompted for and the given new PIN is
						// reused on every attempt.
						oldPIN = prompt.promptPassphrase();
						if (oldPIN == null) {
							throw new IAIKPkcs11AuthenticationCanceledException("User canceled PIN entry.");
						} else {
							try {
								state = session.getSessionInfo().getState();
								if (!state.equals(State.RO_USER_FUNCTIONS) && !state.equals(State.RW_USER_FUNCTIONS)) {
									// we need to login, to verify the PIN
									session.login(true, oldPIN);
								}
								iaik.pkcs.pkcs11.Jdk17Session.setPIN(session, oldPIN, newPIN);
								return;

							} catch (PKCS11Exception exc) {
								if (exc.getErrorCode() != PKCS11Constants.CKR_PIN_INCORRECT) {
									throw exc;
								} else {
									String warningMessage = properties_.getProperty(WRONG_PIN_WARNING, "Wrong PIN! You have $(TRIALS_LEFT) trials left.");
									warningMessage = replaceKeyWord(warningMessage, KEY_WORD_TRIALS_LEFT, String
										.valueOf(maxPINTrials));
									warningMessage = new StringBuffer(warningMessage).append(LINE_SEPARATOR).append(promptMessage).toString();
									warningMessage = replaceKeyWord(warningMessage, KEY_WORD_TOKEN_LABEL, Util.fixString(actualTokenInfo.getLabel()));
									prompt.setMessage(warningMessage);
								}

							}
						}
					}
					throw new IAIKPkcs11AuthenticationException("The provided user PIN is invalid.");
				} else {//both are null
					NewPassphrasePrompt prompt = getPassphraseChangePrompt();
					prompt.setOldPassphraseRequired(true);
					PKCS11Exception setPinExc = null;

					String promptMessage = properties_.getProperty(DEFAULT_NEW_PROMPT_MESSAGE_PREFIX, "Please enter new User-PIN for this token");
					promptMessage = new StringBuffer(promptMessage).append(LINE_SEPARATOR).append(LINE_SEPARATOR).toString();
					promptMessage = replaceKeyWord(promptMessage, KEY_WORD_TOKEN_LABEL,
						Util.fixString(actualTokenInfo.getLabel()));
					prompt.setMessage(promptMessage);
					prompt.setProtectedResourceInfo(actualTokenInfo);

					// Each pass prompts for both PINs again; a rejected old PIN, a new PIN of bad
					// length and an invalid new PIN each cost one of the configured trials.
					while (maxPINTrials-- > 0) {
						actualTokenInfo = session.getToken().getTokenInfo();
						if (actualTokenInfo.isUserPinLocked()) {
							throw new IAIKPkcs11AuthenticationException("Cannot set user PIN, the user PIN is locked.");
						}
						if (actualTokenInfo.isUserPinFinalTry()) {
							String warningMessage = properties_.getProperty(PIN_FINAL_TRY_WARNING, "Warning! The token reported that this will be the final try before the PIN gets blocked.");
							warningMessage = new StringBuffer(warningMessage).append(LINE_SEPARATOR).append(promptMessage).toString();
							warningMessage = replaceKeyWord(warningMessage, KEY_WORD_TOKEN_LABEL,
								Util.fixString(actualTokenInfo.getLabel()));
							prompt.setMessage(warningMessage);
						}

						char[][] oldAndNewPIN = prompt.promptNewPassphrase();

						if (oldAndNewPIN == null) {
							throw new IAIKPkcs11AuthenticationCanceledException(
								"User canceled new PIN entry.");
						}

						// Index 0 is the old PIN and index 1 the new one, because the old
						// passphrase was required above.
						oldPIN = oldAndNewPIN[0];
						try {
							// log in first, unless the user is logged in already
							state = session.getSessionInfo().getState();
							if (!state.equals(State.RO_USER_FUNCTIONS)
								&& !state.equals(State.RW_USER_FUNCTIONS)) {
								session.login(true, oldPIN);
								// A successful login clears any earlier wrong-old-PIN failure, so
								// a later rejection of only the new PIN does not end in the
								// "provided user PIN is invalid" error.
								setPinExc = null;
							}
							newPIN = oldAndNewPIN[1];
							iaik.pkcs.pkcs11.Jdk17Session.setPIN(session, oldPIN, newPIN);
							//hereby we were successful in changing the pin
							return;

						} catch (PKCS11Exception exc) {
							long errCode = exc.getErrorCode();

							switch ((int) errCode) {
								case (int) PKCS11Constants.CKR_PIN_INCORRECT :
									String warningMessage = properties_.getProperty(WRONG_PIN_WARNING, "Wrong PIN! You have $(TRIALS_LEFT) trials left.");
									warningMessage = replaceKeyWord(warningMessage, KEY_WORD_TRIALS_LEFT, String.valueOf(maxPINTrials));
									warningMessage = new StringBuffer(warningMessage).append(LINE_SEPARATOR).append(promptMessage).toString();
									warningMessage = replaceKeyWord(warningMessage, KEY_WORD_TOKEN_LABEL,
										Util.fixString(actualTokenInfo.getLabel()));
									prompt.setMessage(warningMessage);
									setPinExc = exc;
									continue;
								case (int) PKCS11Constants.CKR_PIN_LEN_RANGE :
									warningMessage = properties_.getProperty(NEW_PIN_LENGTH_WARNING, "The length of the new PIN is invalid.");
									warningMessage = new StringBuffer(warningMessage).append(LINE_SEPARATOR).append(promptMessage).toString();
									warningMessage = replaceKeyWord(warningMessage, KEY_WORD_TOKEN_LABEL,
										Util.fixString(actualTokenInfo.getLabel()));
									prompt.setMessage(warningMessage);
									continue;
								case (int) PKCS11Constants.CKR_PIN_INVALID :
									warningMessage = properties_.getProperty(INVALID_NEW_PIN_WARNING, "The entered new PIN is invalid.");
									warningMessage = new StringBuffer(warningMessage).append(LINE_SEPARATOR).append(promptMessage).toString();
									warningMessage = replaceKeyWord(warningMessage, KEY_WORD_TOKEN_LABEL,
										Util.fixString(actualTokenInfo.getLabel()));
									prompt.setMessage(warningMessage);
									continue;
								default:
									throw exc;
							}
						}
					}

					// Reached only when the trials ran out; non-null means the last failure was a
					// wrong old PIN.
					if (setPinExc != null) {
						// the old PIN was not accepted
						throw new IAIKPkcs11AuthenticationException("The provided user PIN is invalid.");
					}
					throw new IAIKPkcs11AuthenticationException("Failed to set the user PIN.");

				}

			}
		} finally {
			// Only a session obtained here is disposed, on success as well as on failure.
			if (!sessionProvided) {
				tokenManager.disposeSession(session);
			}
		}
	}

	/**
	 * Performs user logout. Any currently logged in user (including SO) is
	 * logged-out.
	 * 
	 * @param tokenManager
	 *            The managing object for the target token.
	 * @param session
	 *            The session to log out, or null to use a temporary session.
	 * @throws TokenException
	 *             wrapper for any hardware problems.
	 */
	public void logout(TokenManager tokenManager, Session session)
		throws TokenException {
		boolean sessionProvided = true;

		if (session == null) {
			session = tokenManager.getSession(false);
			sessionProvided = false;
		}

		try {
			session.logout();
		} finally {
			// A caller's session is only logged out, never disposed.
			if (!sessionProvided) {
				tokenManager.disposeSession(session);
			}
		}
	}

	/**
	 * Checks whether to use NULL PINs.
	 * 
	 * @param tokenManager
	 *            The managing object for the target token.
	 * @param session
	 *            A session with the token.
	 * @return whether to use NULL PINs
	 * @throws TokenException
	 *             wrapper for any hardware problems.
	 */
	protected boolean useNullPINs(TokenManager tokenManager, Session session)
		throws TokenException {
		if (tokenManager == null) {
			throw new NullPointerException(
				"Argument \"tokenManager\" must not be null");
		}
		// The force flag wins regardless of the token. Otherwise the setting and the token's
		// protected-path flag must both be set. The token info comes from the token manager, not
		// from the session.
		return isForceProtectedAuthenticationPath() || (isUseProtectedAuthenticationPath() && tokenManager.getToken()
			.getTokenInfo().isProtectedAuthenticationPath());
	}

	/**
	 * Replaces the specified key word in a particular String with the specified value.
	 * 
	 * @param source
	 *            the source String where to replace the key word
	 * @param keyWord
	 *            the key word to replace
	 * @param value
	 *            the new value for the key word
	 * @return the resulting String
	 */
	protected String replaceKeyWord(String source, String keyWord, String value) {

		int i = 0;

		// Every occurrence is replaced and the search goes on at the insertion point; for example
		// "a$(TOKEN_LABEL)b" with "X" gives "aXb".
		while ((i = source.indexOf(keyWord, i)) >= 0) {
			source = new StringBuffer(source.substring(0, i)).append(value).append(source.substring(i + keyWord.length()))
				.toString();
		}

		return source;
	}
}
