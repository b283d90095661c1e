/*
 * A SignatureException subtype whose four constructors pass an optional message and cause straight
 * to the superclass, so callers can catch it alone or as any SignatureException.
 */
package pl.pelritec.itext.ext.exception;

import java.security.SignatureException;

public class SigningCertificateAttributeException extends SignatureException {
	private static final long serialVersionUID = -6275256092295227292L;

	public SigningCertificateAttributeException() {
		super();
	}

	public SigningCertificateAttributeException(String msg) {
		super(msg);
	}

	public SigningCertificateAttributeException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public SigningCertificateAttributeException(Throwable cause) {
		super(cause);
	}
}
