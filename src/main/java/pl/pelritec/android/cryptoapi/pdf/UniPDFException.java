/*
 * Checked exception for PDF signing and validation, carrying a PKIErrorCode with message
 * parameters, a wrapped PKIException, a cause with a code, or only a cause; each constructor
 * forwards to the matching PKIException constructor.
 */
package pl.pelritec.android.cryptoapi.pdf;

import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.exception.PKIException;

public class UniPDFException extends PKIException {
    private static final long serialVersionUID = 4169810044258276303L;

    /**
     * PKIErrorCode constructor
     *
     * @param code PKIErrorCode
     */
    public UniPDFException(PKIErrorCode code, String... params) {
        super(code, params);
    }

    /**
     * PKIException constructor
     *
     * @param e PKIException
     */
    public UniPDFException(PKIException e) {
        super(e);
    }

    public UniPDFException(Throwable e, PKIErrorCode code, String... params) {
        super(e, code, params);
    }

    public UniPDFException(Throwable e) {
        super(e);
    }
}
