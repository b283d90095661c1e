package iaik.cms;

/**
 * This class is used in case a parsing error occurred.
 * 
 */
public class CMSParsingException extends CMSException {

    /**
     * Generic constructor.
     */
    public CMSParsingException() {
        super();
    }
    
    /**
     * CMSParsingException constructor.
     * 
     * @param m String - message to explain exception.
     */
    public CMSParsingException(String m) {
        super(m);
    }

}
