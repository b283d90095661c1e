/*
 * Checked exception that pairs an optional PKIErrorCode and its string parameters with the usual
 * cause.
 */
package pl.pelritec.android.cryptoapi.exception;

public class PKIException extends Exception
{
	protected PKIErrorCode 	errorCode;
	protected String[] 		errorCodeParams;
	
	public PKIException(Throwable t) 
	{
		super(t);
	}
	
	/**
	 * Wraps the given exception as the cause and keeps its code and the same parameter array.
	 */
	public PKIException(PKIException e)
	{
		super(e);
		errorCode = e.getErrorCode();
		errorCodeParams = e.getErrorCodeParams();
	}
	
	public PKIException(Throwable t, PKIErrorCode errorCode, String... errorCodeParams) 
	{
		super(t);
		this.errorCode = errorCode;
		this.errorCodeParams = errorCodeParams;
	}
	
	public PKIException(PKIErrorCode errorCode, String... errorCodeParams)
	{
		this.errorCode = errorCode;
		this.errorCodeParams = errorCodeParams;
	}
	
	/**
	 * Needs a non-null errorCode, which the Throwable-only constructor leaves null.
	 */
	public String getErrorCodeName()
	{
		return errorCode.name();
	}
	
	public PKIErrorCode getErrorCode()
	{
		return errorCode;
	}
	
	public String[] getErrorCodeParams() 
	{
		return errorCodeParams;
	}
	
	/**
	 * Gives the cause's toString() when built with a cause, otherwise null.
	 */
	@Override
	public String getMessage() 
	{
		return super.getMessage();
	}
}
