package pl.pelritec.android.cryptoapi.util.certpolicies.exceptions;

import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.exception.PKIException;

/**
 * Checked exception for certificate-policy processing. Every constructor passes its arguments to
 * PKIException unchanged.
 */
public class CertPoliciesException extends PKIException {
	private static final long serialVersionUID = -5216903398001708472L;
	
    public CertPoliciesException(Throwable e) {
        super(e);
    }

    /**
     * A PKIException argument binds to this overload rather than the Throwable one, because Java
     * picks the more specific parameter type.
     */
    public CertPoliciesException(PKIException e) {
        super(e);
    }
	
	/**
	 * Ogólny wyjątek generowany przy przetwarzaniu certyfikatów
	 * 
	 * @param	prev	Poprzednika wyjątek
	 * @param	info	Informacja o wyjątku
	 * @param	args	Opcjonalnie parametry wyjątku
	 */
	public CertPoliciesException(Throwable prev, PKIErrorCode info, String ... args)
	{
		super(prev, info, args);
	}



	/**
	 * Ogólny wyjątek generowany przy przetwarzaniu certyfikatów
	 * 
	 * @param	info	Informacja o wyjątku
	 * @param	args	Opcjonalnie parametry wyjątku
	 */
	public CertPoliciesException(PKIErrorCode info, String ... args)
	{
		super(info, args);
	}
}
