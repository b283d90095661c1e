package iaik.cms;

/**
 * Superclass for all Exceptions occured during CMS - processing.
 * 
 */
public class CMSException extends Exception {
	
	/**
	 * Generic constructor.
	 */
	public CMSException() {
		super();
	}
	
	/**
	 * CMSException constructor.
	 * 
	 * @param m String - message to explain exception.
	 */
	public CMSException(String m) {
		super(m);
	}
	
}
