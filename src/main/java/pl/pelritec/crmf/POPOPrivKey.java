/*
 * Holds one alternative of the POPOPrivKey CHOICE (thisMessage or dhMAC as BIT STRING,
 * subsequentMessage as INTEGER), selected by context tags 0 to 2. Instances are filled from a tag
 * and value or by decoding a context-specific object; toASN1Object wraps the set field in an
 * implicit tag, and decode reverses it per tag. getTag, getPOPOPrivKey, toASN1Object and toString
 * all check fields in the same order, so the first non-null field wins.
 */
package pl.pelritec.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.utils.Util;

/**
 * The POPOPrivKey structure:
 * 
 * <ul>
 * POPOPrivKey ::= CHOICE {
 * <li>thisMessage [0] BIT STRING, -- Deprecated
 * <li>subsequentMessage [1] SubsequentMessage,
 * <li>dhMAC [2] BIT STRING, -- Deprecated
 * <li>agreeMAC [3] PKMACValue,
 * <li>encryptedKey [4] EnvelopedData }
 * </ul>
 * 
 */
public class POPOPrivKey implements ASN1Type {

	public static final int THIS_MESSAGE = 0;
	public static final int SUBSEQUENT_MESSAGE = 1;
	public static final int DH_MAC = 2;
	
	private BIT_STRING thisMessage;
	private INTEGER subsequentMessage;
	private BIT_STRING dhMAC;
	
	public POPOPrivKey () {}
	
	/**
	 * The tag picks the field, and the value is cast to that field's type, so tag 1 with a
	 * BIT_STRING throws ClassCastException. Tags outside 0 to 2 raise CodingException, including
	 * agreeMAC (3) and encryptedKey (4) from the grammar.
	 */
	public POPOPrivKey (	int tag,
							ASN1Object ASN1Object) throws CodingException {
		
		switch (tag) {
			case THIS_MESSAGE:
				thisMessage = (BIT_STRING) ASN1Object;
				break;
			case SUBSEQUENT_MESSAGE:
				subsequentMessage = (INTEGER) ASN1Object;
				break;
			case DH_MAC:
				dhMAC = (BIT_STRING) ASN1Object;
				break;
			default:
				throw new CodingException("Uknown tag: " + String.valueOf(tag) );
		}
	}
	
	/**
	 * Decodes instance of this class from <code>ASN1Object</code>
	 * 
	 * @param der - encoded <code>ASN1Object</code>
	 * @throws CodingException - when error occurs
	 */
	public POPOPrivKey(ASN1Object der) throws CodingException {
	    decode(der);
	}
	
	/**
	 * Throws when no field is set, for example after the no-argument constructor or after decoding
	 * something that is not a CON_SPEC.
	 */
	public int getTag() throws CodingException {
		if (thisMessage != null) return THIS_MESSAGE;
		else if	(subsequentMessage != null) return SUBSEQUENT_MESSAGE; 
		else if (dhMAC != null) return DH_MAC;
		throw new CodingException("None field is set.");
	}
	
	public ASN1Object getPOPOPrivKey() throws CodingException {
		if (thisMessage != null) return thisMessage;
		else if	(subsequentMessage != null) return subsequentMessage; 
		else if (dhMAC != null) return dhMAC;
		throw new CodingException("None field is set.");
	}
	
	/* (non-Javadoc)
     * @see iaik.asn1.ASN1Type#toASN1Object()
     */
    public ASN1Object toASN1Object() throws CodingException {
    	
    	// Stays null when no field is set, whereas getTag and getPOPOPrivKey throw in that case.
    	ASN1Object result = null;
    	
    	if (thisMessage != null) {
    		// Implicit tagging replaces the BIT STRING tag with [0], so decode must restore the
    		// type with forceImplicitlyTagged.
    		result = new CON_SPEC(THIS_MESSAGE, thisMessage , true);
    	}
    	else if (subsequentMessage != null) { 
    		result = new CON_SPEC(SUBSEQUENT_MESSAGE, subsequentMessage, true);
    	}
    	else if (dhMAC != null) {
    		result = new CON_SPEC(DH_MAC, dhMAC, true);
    	}
    	
    	return result;
    }

    /* (non-Javadoc)
     * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
     */
    public void decode(ASN1Object der) throws CodingException {

    	// Non-CON_SPEC input and tags other than 0 to 2 are ignored without error, and existing
    	// field values are kept.
    	if (der instanceof CON_SPEC) {
    		CON_SPEC with = (CON_SPEC) der;
		
    		if (with.getAsnType().getTag() == THIS_MESSAGE) {
    			// The implicit tag hides the universal type, so it is forced to BIT STRING before
    			// getValue is cast.
    			with.forceImplicitlyTagged(ASN.BIT_STRING);
    			thisMessage = (BIT_STRING) with.getValue();
    		} else if (with.getAsnType().getTag() == SUBSEQUENT_MESSAGE) {
    			with.forceImplicitlyTagged(ASN.INTEGER);
    			subsequentMessage = (INTEGER) with.getValue();
    		} else if (with.getAsnType().getTag() == DH_MAC) {
    			with.forceImplicitlyTagged(ASN.BIT_STRING);
    			dhMAC = (BIT_STRING) with.getValue();
    		}
    	}
    }
    
    public String toString() {

    	
    	StringBuffer POPOPrivKeyBuff = new StringBuffer();
		if (thisMessage != null) {
			// getValue gives the raw signature bytes, which are printed as their count followed by
			// Util.toString of them.
			byte[] omitAsn1 = (byte[]) thisMessage.getValue();
			String str = String.valueOf(omitAsn1.length) + " bytes=" + Util.toString(omitAsn1);
			POPOPrivKeyBuff.append("\nthisMessage: " + str);
		} else if	(subsequentMessage != null) {
			POPOPrivKeyBuff.append("\nsubsequentMessage: " + subsequentMessage.getValue().toString());
		} else if (dhMAC != null) {
			byte[] omitAsn1 = (byte[]) dhMAC.getValue();
			String str = String.valueOf(omitAsn1.length) + " bytes=" + Util.toString(omitAsn1);
			POPOPrivKeyBuff.append("\ndhMAC: " + str);
		}


    	
    	
        return POPOPrivKeyBuff.toString();
    }
}
