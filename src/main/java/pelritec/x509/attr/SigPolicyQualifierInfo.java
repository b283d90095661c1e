/*
 * Pairs a qualifier object identifier with its value and converts the pair to and from an ASN.1
 * SEQUENCE. Encoding supports only the two identifiers declared here: uri writes the stored
 * IA5String, unotice writes an empty SEQUENCE, and any other identifier fails. Decoding reads the
 * identifier and keeps the second element only for uri, so no unotice content is retained.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * Atrybut zawiera sigPolicyQualifiers obiektu SEQUENCE; Może on stanowić listę innych URI
 * <br/>Definicja ASN.1:
 * <br/>SigPolicyQualifierInfo ::= SEQUENCE {
 * <br/>    sigPolicyQualifierId   SigPolicyQualifierId,
 * <br/>    qualifier              ANY DEFINED BY sigPolicyQualifierId }
 */
public class SigPolicyQualifierInfo implements ASN1Type{
	public static final ObjectID uri = new ObjectID("1.2.840.113549.1.9.16.5.1", "uri");
	public static final ObjectID unotice = new ObjectID("1.2.840.113549.1.9.16.5.2", "unotice");
	
	private ObjectID sigPolicyQualifierId;
	/**
	 * Set only for the uri qualifier; stays null after decoding any other identifier.
	 */
	private IA5String SPuri;
	
	public SigPolicyQualifierInfo() { };

	public SigPolicyQualifierInfo(ObjectID sigPolicyQualifierId, IA5String SPuri){
		this.sigPolicyQualifierId = sigPolicyQualifierId;
		this.SPuri = SPuri;
	}
	
	public SigPolicyQualifierInfo(ASN1Object obj) throws CodingException{
		decode(obj);
	}

	public ObjectID getSigPolicyQualifierId(){
		return this.sigPolicyQualifierId;
	}
	
	public IA5String getSPuri(){
		return SPuri;
	}
	
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		// The identifier always comes first and the qualifier value second.
		seq.addComponent(sigPolicyQualifierId);

		if((sigPolicyQualifierId).equals(uri))
			seq.addComponent(SPuri);
		else if((sigPolicyQualifierId).equals(unotice))
			// unotice
			seq.addComponent(new SEQUENCE());
		else
			throw new CodingException("Nie zdefiniowany sigPolicyQualifierId!");
		
		return seq;
	}

	public void decode(ASN1Object obj) throws CodingException {
		SEQUENCE seq = (SEQUENCE)obj;
		sigPolicyQualifierId = (ObjectID)seq.getComponentAt(0);

		// For uri the second element must be an IA5String, otherwise the cast fails.
		if(sigPolicyQualifierId.equals(uri))
			SPuri = (IA5String)seq.getComponentAt(1);
	}
	
	
	public String toString(){
		StringBuffer sb=new StringBuffer();
		// Calls equals on the identifier, so an identifier must have been set by a constructor or
		// by decode.
		sb.append("\nsigPolicyQualifierId: "+sigPolicyQualifierId);
			if(sigPolicyQualifierId.equals(uri)) sb.append(""+SPuri.toString());
			else if(sigPolicyQualifierId.equals(unotice)) sb.append(""+unotice);
		return sb.toString();
	}
}
