package pl.pelritec.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;

/**
 * The ProofOfPossession structure:
 * 
 * <pre>
 * ProofOfPossession ::= CHOICE
 * {
 *     raVerified        [0] NULL,
 *     signature         [1] POPOSigningKey,
 *     keyEncipherment   [2] POPOPrivKey,
 *     keyAgreement      [3] POPOPrivKey
 * }
 * 
 * </pre>
 */
public class ProofOfPossession implements ASN1Type {

	/**
	 * These values are also the context-specific tag numbers used for each choice.
	 */
	public static final int RA_VERIFIED = 0;
	public static final int SIGNATURE = 1;
	public static final int KEY_ENCIPHERMENT = 2;
	public static final int KEY_AGREEMENT = 3;
	
	/**
	 * used if RA has already verified that the requester is in possession
	 * of the private key
	 */
    private NULL raVerified;
    
    private POPOSigningKey signature;
    
    private POPOPrivKey keyEncipherment;
    
    private POPOPrivKey keyAgreement;
	
	/**
	 * Constructor of ProofOfPossession class.
     */
    public ProofOfPossession() {}
    
	/**
	 * Constructor of ProofOfPossession class.
	 * 
	 * @param tag choice tag of the POP attribute
	 * @param proofOfPossessionAtrribute value of POPO
	 * @throws CodingException exception
	 */
    public ProofOfPossession(	int tag,
    							ASN1Object proofOfPossessionAtrribute) throws CodingException {
    	
		// Unlike POPOPrivKey, the given object is decoded into the nested type, so it must be the
		// untagged encoding of that type.
		switch (tag) {
			case RA_VERIFIED:
				raVerified = (NULL) proofOfPossessionAtrribute;
				break;
			case SIGNATURE:
				signature = new POPOSigningKey(proofOfPossessionAtrribute);
				break;
			case KEY_ENCIPHERMENT:
				keyEncipherment = new POPOPrivKey(proofOfPossessionAtrribute);
				break;
			case KEY_AGREEMENT:
				keyAgreement = new POPOPrivKey(proofOfPossessionAtrribute);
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
    public ProofOfPossession(ASN1Object der) throws CodingException {
        decode(der);
    }
    
    /**
     * Returns the tag of the POP attribute
     *
     * @return tag of the POP attribute (e.g. ProofOfPossession.RA_VERIFIED, etc.)
     */	
	public int getTag() throws CodingException {
		// The first set field in this order wins; only one is ever set by the constructors and
		// decode.
		if (  raVerified != null) return RA_VERIFIED;
		else if   (signature != null) return SIGNATURE; 
		else if (keyEncipherment != null) return KEY_ENCIPHERMENT;
		else if (keyAgreement != null) return KEY_AGREEMENT;
		throw new CodingException("None field is set.");
	}
    
    /**
     * Gives the chosen value without its choice tag, and null when nothing is set.
     */
    public ASN1Object getProofOfPossession() throws CodingException {
    	ASN1Object result = null;
    	if (raVerified != null) {
    		result = raVerified;
    	} else if (signature != null) {
    		result = signature.toASN1Object(); 
    	} else if (keyEncipherment != null) {
    		result = keyEncipherment.toASN1Object();
    	} else if (keyAgreement != null) {
    		result = keyAgreement.toASN1Object();
    	}
    	return result;
    }

    /* (non-Javadoc)
     * @see iaik.asn1.ASN1Type#toASN1Object()
     */
    public ASN1Object toASN1Object() throws CodingException {
    	
    	ASN1Object result = null;
    	
    	if (raVerified != null) {
    		// raVerified and signature are tagged implicitly, which is why decode forces NULL and
    		// SEQUENCE back.
    		result = new CON_SPEC(RA_VERIFIED, raVerified, true);
    	} else if (signature != null) {
			result = new CON_SPEC(SIGNATURE, signature.toASN1Object(), true);
    	} else if (keyEncipherment != null) {
			// The two-argument CON_SPEC tags explicitly. This is needed because POPOPrivKey
			// encodes as its own tagged CHOICE, and decode reads the value as is.
			result = new CON_SPEC(KEY_ENCIPHERMENT, keyEncipherment.toASN1Object());
    	} else if (keyAgreement != null) {
			result = new CON_SPEC(KEY_AGREEMENT, keyAgreement.toASN1Object());
    	}

    	return result;
    }

    /* (non-Javadoc)
     * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
     */
    public void decode(ASN1Object der) throws CodingException {
        
        // Input that is not a CON_SPEC, or an unknown tag, leaves all fields null, and getTag then
        // throws.
        if (der instanceof CON_SPEC) {
		
    		CON_SPEC with = (CON_SPEC) der;

    		if (with.getAsnType().getTag() == RA_VERIFIED) {
    			with.forceImplicitlyTagged(ASN.NULL);
    			raVerified = (NULL) with.getValue();
    		} else if (with.getAsnType().getTag() == SIGNATURE) {
    			with.forceImplicitlyTagged(ASN.SEQUENCE);
    			signature = new POPOSigningKey((ASN1Object)with.getValue());
    		} else if (with.getAsnType().getTag() == KEY_ENCIPHERMENT) {
    			keyEncipherment = new POPOPrivKey((ASN1Object)with.getValue());
    		} else if (with.getAsnType().getTag() == KEY_AGREEMENT) {
    			keyAgreement = new POPOPrivKey((ASN1Object)with.getValue());
    		}
        }
    }
    
    public String toString() {

    	StringBuffer sb = new StringBuffer();

    	if (raVerified != null) {
    		sb.append("\nraVerified: ");
    	} else if (signature != null) {
    		sb.append("\nsignature: ");
    	} else if (keyEncipherment != null) {
    		sb.append("\nkeyEncipherment: ");
    	} else if (keyAgreement != null) {
    		sb.append("\nkeyAgreement: ");
    	}
    	
    	try {
    		// When nothing is set, getProofOfPossession returns null and this line throws
    		// NullPointerException.
    		sb.append(getProofOfPossession().toString());
		} catch (CodingException ex) {
			throw new RuntimeException(ex.toString());
		}
		
        return sb.toString();
    }
}
