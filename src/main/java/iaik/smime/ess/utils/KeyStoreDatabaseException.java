/*
 * Passes a detail message up to KeyDatabaseException and adds no state of its own.
 */
package iaik.smime.ess.utils;

/**
 * Exception thrown by the KeyStoreDatabase.
 *
 */
public class KeyStoreDatabaseException extends KeyDatabaseException {

	/**
	 * Constructs a KeyStoreDatabaseException with the specified detail message.
	 *
	 * @param s the detailed message
	 */
	public KeyStoreDatabaseException(String s) {
		super(s);
	}

}
