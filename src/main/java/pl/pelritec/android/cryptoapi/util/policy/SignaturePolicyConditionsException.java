/*
 * A PKIException subtype for signature policy condition failures. Its constructors only pass a
 * cause, a wrapped PKIException, or an error code with string parameters to the superclass.
 */
package pl.pelritec.android.cryptoapi.util.policy;

import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.exception.PKIException;

public class SignaturePolicyConditionsException extends PKIException {

	private static final long serialVersionUID = -2821301054293138840L;

    public SignaturePolicyConditionsException(Throwable e) {
		super(e);
	}

	public SignaturePolicyConditionsException(PKIException e) {
		super(e);
	}

	public SignaturePolicyConditionsException(Throwable e, PKIErrorCode code, String... params) {
		super(e, code, params);
	}

	/**
	 * Takes an error code and its parameters but no underlying cause.
	 */
	public SignaturePolicyConditionsException(PKIErrorCode code, String... params) {
		super(code, params);
	}
}
