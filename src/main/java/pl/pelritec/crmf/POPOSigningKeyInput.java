package pl.pelritec.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.x509.PublicKeyInfo;

import java.security.InvalidKeyException;

/**
 * The POPOSigningKeyInput structure:
 * 
 * <pre>
 * POPOSigningKeyInput ::= SEQUENCE 
 * {
 *     authInfo CHOICE    
 *     {
 *            sender              [0] GeneralName,
 *            publicKeyMAC        PKMACValue },
 *     publicKey           SubjectPublicKeyInfo
 * }
 * 
 * </pre>
 */
public class POPOSigningKeyInput implements ASN1Type {

	/**
	 * Constructor
	 */
	public POPOSigningKeyInput() {}

	/**
	 * A <code>GeneralName</code> object as defined in X509 v3 which contains
	 * alternative subject name of certificate which is used to sign request.<br>
	 */
	private GeneralName sender;

	/**
	 * A <code>PublicKeyInfo</code> object which contains public key that
	 * belongs to private key with which request is signed.
	 */
	private PublicKeyInfo publicKey;
	
	/**
	 * A <code>PKMACValue></code> object which contains authenticator calculated from
	 * public key using MAC algorithm.
	 */
	private PKMACValue publicKeyMAC;
	
	/**
	 * Creates POPOSigningKeyInput from objects.
	 * 
	 * @param authInfo - sender tagged [0] or publicKeyMAC
	 * @param publicKey
	 * @throws CodingException
	 */
	public POPOSigningKeyInput(ASN1Object authInfo, PublicKeyInfo publicKey) throws CodingException {
		
		if (authInfo instanceof CON_SPEC) {
			
			CON_SPEC with = (CON_SPEC) authInfo;
			if (with.getAsnType().getTag() == 0) {
				sender = new GeneralName((ASN1Object) with.getValue());
			}
		
		} else {
			publicKeyMAC = new PKMACValue(authInfo);
		}
		
		this.publicKey = publicKey;
	}
	
	
	/**
	 * Decodes instance of this class from <code>ASN1Object</code>
	 * 
	 * @param der - encoded <code>ASN1Object</code>
	 * @throws CodingException - when error occurs
	 */
	public POPOSigningKeyInput(ASN1Object der) throws CodingException {
	    decode(der);
	}

	/**
	 * returns publicKey
	 * 
	 * @return publicKey
	 */
	public PublicKeyInfo getPublicKey() {
		return publicKey;
	}
	
	/**
	 * Returns the inner value without the [0] tag used in toASN1Object. Returns null when neither
	 * choice is set or when encoding fails; the failure is only printed.
	 */
	public ASN1Object getAuthInfo() {
		ASN1Object result = null;
		try {
			if (sender != null) {
				result = sender.toASN1Object();
			} else if (publicKeyMAC != null) {
				result = publicKeyMAC.toASN1Object();
			}
		} catch (CodingException ex) {
			ex.printStackTrace();
		}
		return result;
	}

    /* (non-Javadoc)
     * @see iaik.asn1.ASN1Type#toASN1Object()
     */
    public ASN1Object toASN1Object() throws CodingException {

    	SEQUENCE seq = new SEQUENCE();
    	
    	ASN1Object authInfo = null;
    	if (sender != null) {
    		// Explicit tagging (false), because GeneralName is itself a CHOICE and cannot take an
    		// implicit tag. decode therefore reads the value without forcing a type.
    		authInfo = new CON_SPEC(0, sender.toASN1Object(), false);
    	} else if (publicKeyMAC != null) {
    		authInfo = publicKeyMAC.toASN1Object();
    	}
    	
    	seq.addComponent(authInfo);
    	seq.addComponent(publicKey.toASN1Object());
    	
    	return seq;
    }

    /* (non-Javadoc)
     * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
     */
    public void decode(ASN1Object der) throws CodingException {

    	ASN1Object authInfo = der.getComponentAt(0);
    	
		if (authInfo instanceof CON_SPEC) {
	    	try {
	    		
	    		CON_SPEC with = (CON_SPEC) authInfo;
	    		if (with.getAsnType().getTag() == 0) {
	    			sender = new GeneralName((ASN1Object) with.getValue());
	    		} else {
	    			throw new CodingException("B\u0142\u0119dny CON_SPEC. Wymagany [0].");
	    		}
	    	} catch (CodingException ex) {
	    		ex.printStackTrace();
	    	}
		} else {
			publicKeyMAC = new PKMACValue(authInfo);
		}
		
    	try {
    		// The public key is always at index 1. A key that cannot be parsed is reported as a
    		// CodingException carrying only the message.
    		publicKey = (PublicKeyInfo) PublicKeyInfo.getPublicKey(der.getComponentAt(1));
    	} catch (InvalidKeyException ex) {
    		throw new CodingException(ex.getMessage());
    	}
    }
    
    /**
     * returns string representation of POPOSigningKeyInput
     * 
     * @return POPOSigningKeyInput as string
     */
    public String toString() {
    	
    	
    	StringBuffer authInfo = new StringBuffer("\nauthInfo: ");
		// Throws NullPointerException if no authInfo choice or no publicKey is set.
		authInfo.append(getAuthInfo().toString());
				
		StringBuffer publicKey = new StringBuffer("\npublicKey: ");
		publicKey.append(getPublicKey().toString());
		
    	String result = authInfo.toString() + 
    					publicKey.toString();
    	
    	return result;
    }
}
