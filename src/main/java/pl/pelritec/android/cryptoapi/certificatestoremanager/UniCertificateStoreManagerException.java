/*
 * Signals errors from certificate store management as a PKIException subtype. Each constructor
 * passes its arguments unchanged to the matching PKIException constructor.
 */
package pl.pelritec.android.cryptoapi.certificatestoremanager;

import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.exception.PKIException;

public class UniCertificateStoreManagerException extends PKIException
{
	public UniCertificateStoreManagerException(PKIException e)
	{
		super(e);
	}
	
	public UniCertificateStoreManagerException(Exception e)
	{
		super(e);
	}
	
	/**
	 * Keeps the cause together with an error code and the string arguments for that code.
	 */
	public UniCertificateStoreManagerException(Exception e, PKIErrorCode code, String... argument)
	{
		super(e, code, argument);
	}
	
	public UniCertificateStoreManagerException(PKIErrorCode code, String... argument)
	{
		super(code, argument);
	}
	
}
