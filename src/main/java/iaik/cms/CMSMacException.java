package iaik.cms;

/**
 * Signals a MAC related error.
 * 
 */
public class CMSMacException extends CMSCryptoException {

	public CMSMacException(String msg) {
		super(msg);
	}

    public CMSMacException() {
		super();
	}

}
