/*
 * Wraps X.509 failures in the PKIException hierarchy by passing an underlying exception, an error
 * code with message options, or both straight to the superclass constructors.
 */
package pl.pelritec.android.cryptoapi.x509;

import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.exception.PKIException;

public class UniX509Exception extends PKIException {

	private static final long serialVersionUID = 6474730806095551209L;
	
	public UniX509Exception(PKIException ex) {
		super(ex);
	}
	
	public UniX509Exception(Exception ex) {
		super(ex);
	}
	
	public UniX509Exception(Exception ex, PKIErrorCode errorCode, String... options) {
		super(ex, errorCode, options);
	}
	
	public UniX509Exception(PKIErrorCode errorCode, String... options) {
		super(errorCode, options);
	}
}
