/*
 * Checked exception for a wrong key file password, with a message only.
 */
package pl.pelritec.pki.cryptomanager;

/**
 * Niepoprawne hasło do pliku z kluczami.
 */
public class PasswordException extends Exception {

	private static final long serialVersionUID = 1L;

	public PasswordException(String message) {
		super(message);
	}
}
