/*
 * Signals failures of the ETSI signing and parsing operations in UniETSI, carrying PKIException's
 * error code and message parameters; each constructor only forwards to the matching PKIException
 * constructor.
 */
package pl.pelritec.android.cryptoapi.etsi;

import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.exception.PKIException;

public class UniETSIException extends PKIException {

    public UniETSIException(PKIException exception) {
        super(exception);
    }

    public UniETSIException(Exception exception) {
        super(exception);
    }

    public UniETSIException(Exception exception, PKIErrorCode errorCode, String... params) {
        super(exception, errorCode, params);
    }

    /**
     * UniETSI passes the certificate subject and serial string here for
     * CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE.
     */
    public UniETSIException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }
}
