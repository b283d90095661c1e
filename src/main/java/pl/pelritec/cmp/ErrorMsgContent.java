/*
 * Carries the status information of an error report, with an optional numeric error code and
 * optional free-text details, and converts it to and from an ASN.1 SEQUENCE. toASN1Object writes
 * the status first and then whichever optional parts are set. decode reads the same order back and
 * tells the optional parts apart by their ASN.1 type. toString shows all three parts.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

public class ErrorMsgContent
	implements ASN1Type 
{
	/**
	 * Set only by the status constructor or by decode; toASN1Object and toString both call methods
	 * on it, so it must be present before either runs.
	 */
	private PKIStatusInfo pKIStatusInfo;
	private INTEGER errorCode;
	private PKIFreeText errorDetails;
		
	/**
	 * Creates empty <code>ErrorMsgContent</code>
	 */
	public ErrorMsgContent() {
	}

	public ErrorMsgContent(PKIStatusInfo pKIStatusInfo) {
		this.pKIStatusInfo = pKIStatusInfo;
	}
	
	/**
	 * Creates ErrorMsgContent and decodes it from ASN1Object.
	 * @param errorMsgContent
	 * @throws CodingException
	 */
	public ErrorMsgContent(ASN1Object errorMsgContent)
		throws CodingException
	{
		decode(errorMsgContent);
	}

	/**
	 * @param errorCode The errorCode to set.
	 */
	public void setErrorCode(INTEGER errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * @param errorDetails The errorDetails to set.
	 */
	public void setErrorDetails(PKIFreeText errorDetails) {
		this.errorDetails = errorDetails;
	}
    
    /**
     * @return Returns the pkiStatusInfo.
     */
    public PKIStatusInfo getPKIStatusInfo() {
        return pKIStatusInfo;
    }
	/**
	 * @return Returns the errorCode.
	 */
	public INTEGER getErrorCode() {
		return errorCode;
	}
	/**
	 * @return Returns the errorDetails.
	 */
	public PKIFreeText getErrorDetails() {
		return errorDetails;
	}

	/* (non-Javadoc)
	 * @see iaik.asn1.ASN1Type#toASN1Object()
	 */
	public ASN1Object toASN1Object()
		throws CodingException 
	{
		// The order status, code, details is the order decode expects; an unset optional part is
		// left out rather than encoded as a placeholder.
		SEQUENCE ret = new SEQUENCE();
		ret.addComponent(pKIStatusInfo.toASN1Object());
		if(errorCode != null){
			ret.addComponent(errorCode);
		}
		if(errorDetails != null){
			ret.addComponent(errorDetails.toASN1Object());
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
	 */
	public void decode(ASN1Object errorMsgContent)
		throws CodingException 
	{
		// nc is the index of the next unread component; the status always sits at index 0, so the
		// optional parts start at 1.
		int nc = 1;
		int cc = errorMsgContent.countComponents();
		pKIStatusInfo = new PKIStatusInfo(errorMsgContent.getComponentAt(0));
		// Trace: for SEQUENCE {status, INTEGER 5, SEQUENCE ...}, cc is 3, so the INTEGER becomes
		// errorCode and nc moves to 2; for {status, SEQUENCE ...}, nc stays 1 and that SEQUENCE is
		// tried as details instead.
		if(nc < cc){	
			if(errorMsgContent.getComponentAt(nc) instanceof INTEGER){
				errorCode = (INTEGER)errorMsgContent.getComponentAt(nc);
				nc++;
			}			
		}
		if(nc < cc){		
			// Details are recognised only as a SEQUENCE; a component of any other type in either
			// slot is passed over without error.
			if(errorMsgContent.getComponentAt(nc) instanceof SEQUENCE){
				errorDetails = new PKIFreeText(errorMsgContent.getComponentAt(nc));
			}
		}	
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		StringBuffer string_pKIStatusInfo = new StringBuffer("\npKIStatusInfo: ");
		string_pKIStatusInfo.append(getPKIStatusInfo().toString());
		
		// When the code or the details are unset, the label is still printed with nothing after
		// it.
		StringBuffer string_errorCode = new StringBuffer("\nerrorCode: ");
                if (errorCode != null)
                {
                  string_errorCode.append(getErrorCode().getValue().toString());
                }
		
		StringBuffer string_errorDetails = new StringBuffer("\nerrorDetails: ");
                if (errorDetails != null)
                {
                  string_errorDetails.append(getErrorDetails().toString());
                }

		String result = string_pKIStatusInfo.toString() + string_errorCode.toString() + string_errorDetails.toString() ;
		
		return result;
	}
}
