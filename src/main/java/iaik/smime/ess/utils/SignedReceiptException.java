package iaik.smime.ess.utils;

import iaik.smime.ess.ESSException;

/**
 * This class encapsulates the reasons why no receipt should be generated.
 *
 */
public class SignedReceiptException extends ESSException {
    
    /**
     * In RFC2634, no receipt (signed or otherwise) was requested by
     * the message originator.
     */
    public static final int NO_RECEIPT_REQUEST = 0;
    
    /**
     * In RFC2634, no signed receipt was requested from this recipient.
     */
    public static final int NOT_IN_RECEIPTS_FROM_LIST = 1;
    
    /**
     * In RFC2634, the mail list receipt policy directs to not send a receipt. 
     */
    public static final int ML_RECEIPT_POLICY_VALUE_NONE = 2;
    
    /**
     * In RFC2634, this recipient is not stated on the path of the MLExpansionHistory 
     * attribute. In this processing step an recipient on the last path entry of the
     * MLExpansionHistory attribute is considered a first tier recipient.
     */
    public static final int NOT_A_FIRST_TIER_RECIPIENT = 3;
    
    /**
     * In RFC2634, the ReceiptRequest attribute does not have the same value in every
     * SignerInfo. According to the rules ReceiptRequest attributes SHALL have identical
     * values.
     */
    public static final int RECEIPT_REQUEST_ATTRIBUTES_MISMATCH = 4;
    
    /**
     * ReceiptRequest or MLExpansionHistory attribute might be absent or elements of
     * those attributes have not been parsed.
     */
    public static final int ATTRIBUTE_PARSING_ERROR = 5;
    
	/**
	 * The reason for this exception.
	 */
	protected int reason_;

	/**
	 * The empty constructor.
	 */
	public SignedReceiptException()
	{
	}

	/**
	 * Creates a SignedReceiptException. The message is set to the message
	 * for the given reason.
	 * 
	 * @param reason The reason for this exception.
	 */
	public SignedReceiptException(int reason) {
		// The message comes from getReasonMsg. A reason outside 0 to 5 yields a message with no
		// text.
		super(getReasonMsg(reason));
		reason_=reason;
	}

	/**
	 * Creates a SignedReceiptException with the given reason and message.
	 * 
	 * @param reason The reason for this exception.
	 * @param message The message.
	 */
	public SignedReceiptException(int reason, String message) {
		// The caller's message replaces the standard text for the reason.
		super(message);
		reason_=reason;
	}

	/**
	 * Creates a SignedReceiptException with the given message.
	 * 
	 * @param message The message.
	 */
	public SignedReceiptException(String message)
	{
		// reason_ keeps its default of 0 here, which equals NO_RECEIPT_REQUEST. The empty
		// constructor behaves the same way.
		super(message);
	}

	/**
	 * Returns the message for the given reason.
	 * @param reason The reason for this exception.
	 * @return The mesage for the given reason. 
	 */
	public static String getReasonMsg(int reason)
	{
		// Reason codes without a case fall through and return this initial value.
		String key = "";
        
        switch (reason) {

            case NO_RECEIPT_REQUEST:
                key = "No signed receipt requested by the sender.";
                break;

            case NOT_IN_RECEIPTS_FROM_LIST:
                key = "No signed receipt requested from this recipient (not in receiptsFrom list).";
                break;
                
            case ML_RECEIPT_POLICY_VALUE_NONE:
                key = "Mail list receipt policy directs to not send a receipt (MLReceiptPolicy value of none).";
                break;

            case NOT_A_FIRST_TIER_RECIPIENT:
                key = "Receipts only requested from first tier recipients.";
                break;

            case RECEIPT_REQUEST_ATTRIBUTES_MISMATCH:
                key = "There are ReceiptRequest attributes in the SignedData layer that are not identical.";
                break;

            case ATTRIBUTE_PARSING_ERROR:
                key = "Error parsing required attribute.";
                break;
        }
		return key;
	}
    
	/**
	 * Returns the reason for this exception.
	 * @return The reason.
	 */
	public int getReason()
	{
		return reason_;
	}
}
