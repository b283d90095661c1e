/*
 * Checked exception that carries only a message, with no cause attached.
 */
package pl.pelritec.cmp;

/**
 * Thrown when a PKIMessage is not protected or its protection does not verify.
 */
public class ProtectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProtectionException(String message) {
		super(message);
	}
}
