package pl.pelritec.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * The PKIPublicationInfo structure:
 * 
 * <ul>
 * PKIPublicationInfo ::= SEQUENCE {
 * <li>action INTEGER {
 * <li>dontPublish (0),
 * <li>pleasePublish (1) },
 * <li>pubInfos SEQUENCE SIZE (1..MAX) OF SinglePubInfo OPTIONAL }
 * </ul>
 * 
 */
public class PKIPublicationInfo implements ASN1Type {

	/**
	 * Object identifier of the PKIPublicationInfo structure. Possible
	 * action values are: dontPublish / pleasePublish.
	 * 
	 * <ul>
	 * PKIPublicationInfo ::= SEQUENCE {
	 * <li>action INTEGER {
	 * <li>dontPublish (0),
	 * <li>pleasePublish (1) },
	 * <li>pubInfos SEQUENCE SIZE (1..MAX) OF SinglePubInfo OPTIONAL }
	 * </ul>
	 */
	public static final ObjectID OID = new
            ObjectID("1.3.6.1.5.5.7.5.1.3");
	
	/**
	 * Callers of the INTEGER constructor must pass these exact instances, since it compares by
	 * identity rather than by value.
	 */
	public static final INTEGER DONT_PUBLISH   = new INTEGER(0);
	public static final INTEGER PLEASE_PUBLISH = new INTEGER(1);

	
	/**
	 * pubInfos SEQUENCE SIZE (1..MAX) OF SinglePubInfo OPTIONAL }
	 */
	private SEQUENCE pubInfos;

	/**
	 * action INTEGER {
	 * <ul> 
	 * <li> dontPublish (0),
	 * <li> pleasePublish (1) }
	 * </ul>
	 */
	private INTEGER action;
	
	/**
	 * Creates new PKIPublicationInfo structure
	 */
	public PKIPublicationInfo() {}
	
	/**
	 * Creates new PKIPublicaionInfo
	 * 
	 * @param action - action attribute - {@link PKIPublicationInfo#DONT_PUBLISH} or
	 * {@link PKIPublicationInfo#PLEASE_PUBLISH}
	 * @throws CodingException - if action is incorrect
	 */
	public PKIPublicationInfo(INTEGER action) throws CodingException {
		// Only the two shared constants are accepted, because they are compared by reference. An
		// INTEGER with value 0 or 1 built elsewhere is rejected.
		if (action == DONT_PUBLISH || action == PLEASE_PUBLISH) {
			this.action = action;
		} else {
			throw new CodingException("Incorrect action value.");
		}
	}
	
	/**
	 * Decodes instance of this class from <code>ASN1Object</code>
	 * 
	 * @param der - encoded <code>ASN1Object</code>
	 * @throws CodingException - when error occurs
	 */
	public PKIPublicationInfo(ASN1Object der) throws CodingException {
	    decode(der);
	}
	
	/**
	 * Gets action attribute of this instance
	 * 
	 * @return action attribute
	 */
	public INTEGER getAction() {
		return action;
	}
	
	/**
	 * Sets PubInfos for this instance
	 * 
	 * @param pubInfos - publication infos to be stored as a SEQUENCE
	 */
	public void setPubInfos(SinglePubInfo[] pubInfos) throws CodingException {
		// The array is kept in encoded form; getPubInfos parses it again on every call.
		this.pubInfos = (SEQUENCE) ASN.createSequenceOf(pubInfos);
	}
	
	/**
	 * Gets pubInfos attribute of this instance
	 * 
	 * @return pubInfos
	 * @throws CodingException - if pubInfos is present in this instance, but the
	 * process of decoding array of this attribute failed
	 */
	public SinglePubInfo[] getPubInfos() throws CodingException {
		// An absent pubInfos gives null rather than an empty array.
		if (pubInfos == null) return null;
		ASN1Type[] objs = ASN.parseSequenceOf(pubInfos, SinglePubInfo.class);
		SinglePubInfo[] infos = new SinglePubInfo[objs.length];
		for (int i = 0; i < objs.length; i++) {
			infos[i] = (SinglePubInfo) objs[i];
		}
		return infos;
	}
	
	/* (non-Javadoc)
     * @see iaik.asn1.ASN1Type#toASN1Object()
     */
    public ASN1Object toASN1Object() throws CodingException {
    	
    	SEQUENCE seq = new SEQUENCE();
    	
    	if (action == null) throw new CodingException("Action is not set.");
    	seq.addComponent(action);

		// pubInfos are only encoded when publication is not refused
		if (!DONT_PUBLISH.getValue().equals(action.getValue())) {
			// Unlike the constructor, this compares by value, so a decoded action of 0 also drops
			// pubInfos.
			if (pubInfos != null) seq.addComponent(pubInfos);
		}
    	
    	return seq;
    }

    /* (non-Javadoc)
     * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
     */
    public void decode(ASN1Object der) throws CodingException {
    	
    	// Component 0 is the action and pubInfos can only sit at index 1. Any further components
    	// are ignored, and a non-SEQUENCE at index 1 is skipped without error.
    	int i = 1;
        int size = der.countComponents();

		// The decoded action is not checked against 0 and 1. A non-INTEGER here fails with
		// ClassCastException, not CodingException.
		action = (INTEGER) der.getComponentAt(0);
		
		 if (i < size) {
	            if (der.getComponentAt(i) instanceof SEQUENCE) {
	            	pubInfos = (SEQUENCE) der.getComponentAt(i);
	            }
	        }
    }
    
    /**
     * Returns string representation of this instance
     */
    public String toString() {

    	StringBuffer actionBuff = new StringBuffer("\naction: ");
    	if (action != null) actionBuff.append(getAction().getValue().toString());
    	
    	StringBuffer pubInfosBuff =  new StringBuffer("\npubInfos: ");
    	if (pubInfos != null) {
    		try {
    			for (int i = 0; i < pubInfos.countComponents(); i++) {
    		    	SinglePubInfo info = new SinglePubInfo(pubInfos.getComponentAt(i));
					pubInfosBuff.append(info.toString());
    			}
    		} catch (CodingException ex) {
    			// toString cannot throw a checked exception, so a SinglePubInfo that fails to
    			// decode surfaces as an unchecked exception without the cause.
    			throw new RuntimeException();
    		}
    	}
    	
    	String result = actionBuff.toString() +
    					pubInfosBuff.toString();
    	
    	return result;
    }
}
