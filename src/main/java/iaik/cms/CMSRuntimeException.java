package iaik.cms;

/**
 * Runtime exception signalling an error during CMS - processing.
 * 
 */
public class CMSRuntimeException extends RuntimeException {
	
	/**
	 * The wrapped exception.
	 */
	protected Exception exception_;
	
	/**
	 * Generic constructor.
	 */
	public CMSRuntimeException() {
		super();
	}
	
	/**
	 * CMSRuntimeException constructor.
	 * 
	 * @param e Exception.
	 */
	public CMSRuntimeException(Exception e) {
		super(e.toString());
		exception_ = e;
	}
	
	/**
	 * CMSRuntimeException constructor.
	 * 
	 * @param m String - message to explain exception.
	 */
	public CMSRuntimeException(String m) {
		super(m);
	}
	
	/**
	 * CMSRuntimeException constructor.
	 *
	 * Stores the message and the wrapped <code>exception</code>.
	 * 
	 * @param e Exception, m String.
	 */
	public CMSRuntimeException(String m, Exception e) {
		super(m);
		exception_ = e;
	}
	
	/**
	 * Get the exception.
	 * 
	 * @return the exception.
	 */
	public Exception getException() {
		return exception_;
	}
}
