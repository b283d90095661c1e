/*
 * Exception type for the UniPkcs11 layer; each constructor passes its arguments straight to
 * PKIException, so wrapping, error codes and message parameters behave as in the parent.
 */
package pl.pelritec.android.cryptoapi.pkcs11;

import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.exception.PKIException;

public class UniPkcs11Exception extends PKIException {
    
    public UniPkcs11Exception(PKIException e) {
        super(e);
    }
    
    public UniPkcs11Exception(Exception e) {
        super(e);
    }

    public UniPkcs11Exception(Exception e, PKIErrorCode code, String... params) {
        super(e, code, params);
    }

    public UniPkcs11Exception(PKIErrorCode code, String... params) {
        super(code, params);
    }

}
