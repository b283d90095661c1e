/*
 * Exception type for signature verification failures; each of its four constructors passes its
 * arguments unchanged to the matching UniETSIException constructor.
 */
package pl.pelritec.android.cryptoapi.etsi;

import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.exception.PKIException;

public class UniETSIVerifyException extends UniETSIException {
	private static final long serialVersionUID = 9067316674983541543L;

	public UniETSIVerifyException(PKIException e) {
		super(e);
	}
	
	public UniETSIVerifyException(Exception e) {
		super(e);
	}
	
	public UniETSIVerifyException(Exception e, PKIErrorCode errorCode, String ... parameters) {
		super(e, errorCode, parameters);
	}

	public UniETSIVerifyException(PKIErrorCode code, String ... parameters) {
		super(code, parameters);
	}
	
}
