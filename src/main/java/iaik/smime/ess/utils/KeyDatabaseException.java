package iaik.smime.ess.utils;

/**
 * Exception class for exceptions thrown by KeyDatabase methods.
 *
 */
public class KeyDatabaseException extends CertificateDatabaseException {

	/**
	 * Default constructor.
	 *
	 */
	public KeyDatabaseException() {
		// Extends CertificateDatabaseException, so handlers for that type also catch this one.
		super();
	}

	/**
	 * Constructs a KeyDatabaseException with the specified detail message.
	 *
	 * @param s the detailed message
	 */
	public KeyDatabaseException(String s) {
		super(s);
	}

}
