package iaik.smime;

import iaik.cms.CMSException;

/**
 * The SMimeException is thrown by the S/MIME classes if
 * some error was encountered.
 */
public class SMimeException extends CMSException {
    
    /**
     * The constructor.
     */
    public SMimeException() {
        super();
    }

    /**
     * The constructor.
     * @param message the message for the exception.
     */
    public SMimeException (String message) {
        // Being a CMSException, it is also caught by handlers written for CMS errors.
        super(message);
    }
}
