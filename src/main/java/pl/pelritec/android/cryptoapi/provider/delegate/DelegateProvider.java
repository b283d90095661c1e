/*
 * Registers a JCA provider with a single service, mapping the SHA1withRSA signature algorithm to
 * the delegating signature class.
 */
package pl.pelritec.android.cryptoapi.provider.delegate;

import java.security.Provider;

public class DelegateProvider extends Provider {

    private static final long serialVersionUID = -8033571482061565467L;

    public DelegateProvider() {
        super("ProCertumDelegateProvider", 1.0, "ProCertum Java API delegate provider");
        put("Signature.SHA1withRSA", DelegateSignature.SHA1withRSA.class.getName());
    }
}
