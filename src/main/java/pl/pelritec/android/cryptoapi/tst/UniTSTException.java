/*
 * Exception for the tst package that adds no state of its own: each of its four constructors
 * passes its arguments unchanged to PKIException, wrapping another exception, carrying an error
 * code with message parameters, or doing both.
 */
package pl.pelritec.android.cryptoapi.tst;

import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.exception.PKIException;

public class UniTSTException extends PKIException {

    private static final long serialVersionUID = 4206191008313254822L;

    public UniTSTException(PKIException ex) {
        super(ex);
    }

    public UniTSTException(Exception e) {
        super(e);
    }

    public UniTSTException(Exception e, PKIErrorCode errCode, String... messageParams) {
        super(e, errCode, messageParams);
    }

    public UniTSTException(PKIErrorCode errCode, String... messageParams) {
        super(errCode, messageParams);
    }
}
