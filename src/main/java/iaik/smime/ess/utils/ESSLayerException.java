/*
 * Checked ESS error that records which ESSLayer failed, a numeric reason code from the constants
 * below and, for some constructors, the exception that caused it. Three constructors build the
 * message from getReasonMsg, which maps each code to fixed text. The four-argument form takes its
 * message as given. ESSLayers creates one at each failure point and also stores it on the affected
 * layer through ESSLayer.setException, so the error can be read from either side.
 */
package iaik.smime.ess.utils;

import iaik.smime.ess.ESSException;

public class ESSLayerException extends ESSException
{
	public final static int CONTENT_PARSING_PROBLEM = 0;
	
	public final static int NO_DECRYPTION_KEY = 1;

    public final static int CEK_DECRYPTION_ERROR = 2;

    public final static int ATTRIBUTE_PARSING_ERROR = 3;
	
	public final static int ATTRIBUTE_MISMATCH = 4;
	
	public final static int MAIL_LIST_EXPANSION_LOOP = 5;
	
	public final static int SECURITY_LABEL = 6;
	
	public final static int RECEIPT_REQUEST_IN_OUTER_LAYER = 7;
	
	public final static int SIGNATURE_VERIFICATION_ERROR = 8;
	
	/**
	 * Holds whatever int the constructor received; it is not checked against the constants above.
	 */
	private int reason;
	
	private ESSLayer layer;
	
	private Exception wrappedException;
	
	public ESSLayerException(int reason, ESSLayer layer)
	{
		super(getReasonMsg(reason));
		this.reason = reason;
		this.layer = layer;
	}

	public ESSLayerException(int reason, Exception ex, ESSLayer layer)
	{
		// The message is the reason text, a space and the cause's message; a null ex makes this
		// line throw NullPointerException. Example: reason 2 with a cause message "bad padding"
		// gives "Error decrypting content encryption key. bad padding".
		super(getReasonMsg(reason) + " " + ex.getMessage());
		this.reason = reason;
		this.wrappedException = ex;
		this.layer = layer;
	}

	public ESSLayerException(int reason, String msg, ESSLayer layer)
	{
		super(getReasonMsg(reason) + " " + msg);
		this.reason = reason;
		this.layer = layer;
	}

	/**
	 * Unlike the other constructors, the message is msg alone with no reason text, so callers pass
	 * a message that already names the problem.
	 */
	public ESSLayerException(int reason, String msg, Exception ex, ESSLayer layer)
	{
		super(msg);
		this.reason = reason;
		this.wrappedException = ex;
		this.layer = layer;
	}
		
	/**
	 * Codes outside 0 to 8 match no case and yield an empty string, so a constructor given such a
	 * code produces only the appended text.
	 */
	public static String getReasonMsg(int reason)
	{
		String msg = ""; 
		switch (reason)
		{
			case CONTENT_PARSING_PROBLEM:
			{
				msg = "Error parsing content.";
				break;
			}	
			case NO_DECRYPTION_KEY:
			{
				msg = "No decryption key.";
				break;
			}	
			case CEK_DECRYPTION_ERROR:
            {
                msg = "Error decrypting content encryption key.";
                break;
            }           
            case ATTRIBUTE_PARSING_ERROR:
            {
                msg = "Error parsing attribute.";
                break;
            }   
			case ATTRIBUTE_MISMATCH:
			{
				msg = "Attributes not identical as required.";
				break;
			}
			case MAIL_LIST_EXPANSION_LOOP:
			{
				msg = "Mail list expansion loop deteceted!";
				break;
			}
			case SECURITY_LABEL:
			{
				msg = "Access denied by SecurityLabel attribute.";
				break;
			}
			case RECEIPT_REQUEST_IN_OUTER_LAYER:
			{
				msg = "ReceipRequest attribute not allowed in outer layer.";
				break;
			}
			case SIGNATURE_VERIFICATION_ERROR:
			{
				msg = "Signature verification error.";
				break;
			}
		}
		return msg;

		
	}

	/**
	 * Sets the ESSLayer where this exception occurred.
	 * @param esslayer the layer
	 */
	void setLayer(ESSLayer esslayer)
	{
		layer = esslayer;
	}
	
	/**
	 * Returns the ESSLayer where this this exception occurred.
	 * @return ESSLayer 
	 */
	public ESSLayer getLayer()
	{
		return layer;
	}
	
	/**
	 * @return int - the reason code of this exception
	 */
	public int getReason()
	{
		return reason;
	}
	
	/**
	 * Returns the wrapped exception or null if no exception is wrapped in this 
	 * ESSLayerException. 
	 * @return Exception
	 */
	public Exception getWrappedException()
	{
		return wrappedException;
	}
}
