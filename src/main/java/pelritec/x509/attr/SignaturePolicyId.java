/*
 * Represents the signature policy identifier attribute: a policy OID, the hash algorithm and hash
 * value of the policy, and an optional sequence of qualifiers. toASN1Object writes the OID, then a
 * nested SEQUENCE of algorithm and hash, then the qualifier sequence if one exists. decode reads
 * the same three positions back. Qualifiers are stored as already-encoded SigPolicyQualifierInfo
 * sequences, built by the two setters and parsed again by getSigQualifiers to extract URI values.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.util.ArrayList;

public class SignaturePolicyId implements ASN1Type{
	public static ObjectID objectID = new ObjectID("1.2.840.113549.1.9.16.2.15","sigPolicyId");
	
	private ObjectID sigPolicyId;
	private AlgorithmID hashAlgorithm;
	private OCTET_STRING hashValue;
	
	/**
	 * Holds encoded qualifier entries rather than SigPolicyQualifierInfo objects; null means the
	 * optional element is omitted.
	 */
	private SEQUENCE sigPolicyQualifiers;
	
	public SignaturePolicyId() {};

	/**
	 * Qualifiers stay null here; call a setter before encoding to include them.
	 */
	public SignaturePolicyId(ObjectID sigPolicyId, AlgorithmID hashAlgorithm, OCTET_STRING hashValue){
		this.sigPolicyId = sigPolicyId;
		this.hashAlgorithm = hashAlgorithm;
		this.hashValue = hashValue;
	}

	public SignaturePolicyId(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	/** 
	 * Metoda ustawia wartość parametru sigPolicyQualifiers (który jest opcjonalny) 
	 * jego wartoscia jest sekwencja obiektow typu SigPolicyQualifierInfo
	 */
	public void setSigPolicyQualifiers(SigPolicyQualifierInfo[] spqi) throws CodingException{
		// Both setters append to any existing sequence instead of replacing it: setting two infos
		// and then one URI gives three entries.
		if (sigPolicyQualifiers==null)
			sigPolicyQualifiers = new SEQUENCE();

		// Each info is encoded immediately, so one with an unknown identifier throws
		// CodingException after the earlier entries have already been appended.
		for(int i=0;i<spqi.length;i++)
			sigPolicyQualifiers.addComponent(spqi[i].toASN1Object());
	}

	/** 
	 * Metoda ustawia wartość parametru sigPolicyQualifiers (który jest opcjonalny) 
	 * jego wartoscia jest sekwencja obiektow typu IA5String, w tym przypadku jest to 
	 * spuri w postaci HTTP URL wskazujaca na polisy
	 */
	public void setSigPolicyQualifiers(IA5String[] spuri) throws CodingException{
		if (sigPolicyQualifiers==null)
			sigPolicyQualifiers = new SEQUENCE();

		// Each string is wrapped as a uri-typed qualifier and encoded at once.
		for(int i=0;i<spuri.length;i++)
			sigPolicyQualifiers.addComponent((new SigPolicyQualifierInfo(SigPolicyQualifierInfo.uri,spuri[i])).toASN1Object());
	}

	public SEQUENCE getSigPolicyQualifiers(){
		return sigPolicyQualifiers;
	}

	/*** Getter for hashValue
	 * @return hashValue
	 */
	public byte[] getHashValue() throws IOException {
		// Requires a hash value from the three-argument constructor or from decode.
		return hashValue.getWholeValue();
	}

	/*** Getter for hashAlgorithm
	 * @return hashAlgorithm
	 */
	public AlgorithmID getHashAlgorithm() {
		return hashAlgorithm;
	}

	/*** Getter for sigPolicyId
	 * @return sigPolicyId
	 */
	public ObjectID getSigPolicyID() {
		return sigPolicyId;
	}
	
	/** 
	 * Metoda zwraca liste SPUri polisy dla podpisu; lista jest pusta, jezeli takiego URI nie znaleziono
	 */
	public ArrayList<IA5String> getSigQualifiers() throws CodingException{
		SEQUENCE seq = getSigPolicyQualifiers();
		ArrayList<IA5String> spuris = new ArrayList<IA5String>();
		if(seq!=null){
			SigPolicyQualifierInfo spqi = null;
			// Every entry is decoded back into a SigPolicyQualifierInfo. Entries without a URI,
			// such as unotice, are skipped, so the list holds only URI values, in sequence order.
			for(int i=0;i<seq.countComponents();i++){
				spqi = new SigPolicyQualifierInfo(seq.getComponentAt(i));
				if(spqi.getSPuri()!=null)
					spuris.add(spqi.getSPuri());
			}
		}
		
		return spuris;
	}

	public ASN1Object toASN1Object() throws CodingException{
		SEQUENCE seq=new SEQUENCE();
		seq.addComponent(sigPolicyId);

		SEQUENCE sigPolicyHash = new SEQUENCE();
		// hashAlgorithm and hashValue must both be set; the no-argument constructor leaves them
		// null.
		sigPolicyHash.addComponent(hashAlgorithm.toASN1Object());
		sigPolicyHash.addComponent(hashValue);
		seq.addComponent(sigPolicyHash);
		if (sigPolicyQualifiers != null)
			seq.addComponent(sigPolicyQualifiers);

		return seq;
	}


	public void decode(ASN1Object obj) throws CodingException {
		SEQUENCE seq = (SEQUENCE)obj;
		int length=seq.countComponents();
		int index=0;
		sigPolicyId = (ObjectID)seq.getComponentAt(index);
		index++;
		// The second element is a SEQUENCE of the algorithm and then the hash value, mirroring
		// toASN1Object.
		SEQUENCE sigPolicyHash = (SEQUENCE)seq.getComponentAt(index);
		hashAlgorithm = new AlgorithmID(sigPolicyHash.getComponentAt(0));
		hashValue = (OCTET_STRING)sigPolicyHash.getComponentAt(1);
		index++;

		// A third element, when present, is taken as the qualifiers; with only two elements the
		// field keeps whatever value it had before.
		if (length>index)
			sigPolicyQualifiers = (SEQUENCE)seq.getComponentAt(index);
	}

	public String toString(){
		StringBuffer sb=new StringBuffer();
		sb.append("\nsigPolicyId: "+sigPolicyId);
		sb.append("\nhashAlgorithm: "+hashAlgorithm);
		sb.append("\nhashValue: "+hashValue.toString(true));

		// Qualifiers are printed as encoded ASN.1 objects, indexed from 0.
		if (sigPolicyQualifiers!=null)
			for(int i=0; i<sigPolicyQualifiers.countComponents(); i++)
				sb.append("sigPolicyQulifier "+i+": "+sigPolicyQualifiers.getComponentAt(i).toString());

		return sb.toString();
	}
}
