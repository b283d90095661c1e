/*
 * Checked CMSException subtype that CMSMacException extends, so catching it also catches MAC
 * errors.
 */
package iaik.cms;

public class CMSCryptoException extends CMSException {

	public CMSCryptoException() {
		super();
	}

	public CMSCryptoException(String msg) {
		super(msg);
	}

}
