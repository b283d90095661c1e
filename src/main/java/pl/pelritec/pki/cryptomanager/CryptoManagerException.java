/*
 * Checked exception for failed cryptographic operations of the key manager, carrying only a
 * message.
 */
package pl.pelritec.pki.cryptomanager;

/**
 * Błąd operacji kryptograficznej menedżera kluczy.
 */
public class CryptoManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptoManagerException(String message) {
		super(message);
	}
}
