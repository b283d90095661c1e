/*
 * Holds an optional hash algorithm, an optional certificate identifier and a required bit-string
 * hash value, and converts them to and from an ASN.1 SEQUENCE. In that SEQUENCE the two optional
 * fields carry context-specific tags [0] and [1] and come before the untagged hash. decode reads
 * components in the same order that toASN1Object writes them. toString joins one labelled line per
 * field.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import pl.pelritec.crmf.CertId;

/**
 * Class representing the OOBCertHash.
 *
 *
 */
public class OOBCertHash implements ASN1Type 
{
	private AlgorithmID  hashAlg;  //OPTIONAL 		AlgorithmID,

	private CertId       certId;   //OPTIONAL		CertId,

	/**
	 * Required: toASN1Object adds it without a null check and toString dereferences it, yet the
	 * no-argument constructor leaves it null.
	 */
	private BIT_STRING   hashVal;  //					BIT STRING

	/**
     * Constructor
     *
     */
	public OOBCertHash() {}

 	/**
     * Constructor
     *
     */
	public OOBCertHash(BIT_STRING hashVal) {
		this.hashVal = hashVal;
	}

 	/**
     * Constructor
     *
     */
	public OOBCertHash(ASN1Object oOBCertHash) throws CodingException {
		decode(oOBCertHash);
	}

   /**
    * Sets the hashAlg
    */
	public void setHashAlg(AlgorithmID hashAlg) {
		this.hashAlg = hashAlg;
	}

   /**
    * Sets the certId
    */
	public void setCertId(CertId certId) {
		this.certId = certId;
	}

   /**
    * Gets the hashVal
    */
	public BIT_STRING getHashVal() {
		return hashVal;
	}

   /**
    * Gets the hashAlg
    */
	public AlgorithmID getHashAlg() {
		return hashAlg;
	}

   /**
    * Gets the certId
    */
	public CertId getCertId() {
		return certId;
	}
	
    /**
    * Coding
    *
    */
	public ASN1Object toASN1Object() throws CodingException 
	{
		ASN1Object  sequenceObj = new SEQUENCE();

		// Each optional field is written only when set, so an absent field leaves no gap in the
		// SEQUENCE.
		if (hashAlg != null)
			((SEQUENCE)sequenceObj).addComponent(new CON_SPEC(0, hashAlg.toASN1Object()));

		if (certId != null)
			((SEQUENCE)sequenceObj).addComponent(new CON_SPEC(1, certId.toASN1Object()));

		((SEQUENCE)sequenceObj).addComponent(hashVal);

		return sequenceObj;
	}

	/**
     * Decoding 
     *
     */
	public void decode(ASN1Object oOBCertHash) throws CodingException 
	{
		// i is the index of the next unread component, and each optional field found moves it
		// forward, so hashVal is read at index 0, 1 or 2. Example: a SEQUENCE holding [1] certId
		// and then the hash fails the tag-0 test with i = 0, matches tag 1, sets i to 1 and reads
		// hashVal at index 1.
		int         	i    = 0, sequenceSize = oOBCertHash.countComponents();
		CON_SPEC    	conSpecObj; 

	//------------------------------------------------------------------------------------------
		if ((i < sequenceSize) && (oOBCertHash.getComponentAt(i) instanceof CON_SPEC)) {
			conSpecObj = (CON_SPEC)oOBCertHash.getComponentAt(i);
			// A CON_SPEC with a different tag is not consumed, so the next check can still match
			// it.
			if (conSpecObj.getAsnType().getTag() == 0) { 
				hashAlg = new AlgorithmID((ASN1Object)conSpecObj.getValue());
				i++;
			}
		}

	//------------------------------------------------------------------------------------------
		if ((i < sequenceSize) && (oOBCertHash.getComponentAt(i) instanceof CON_SPEC)) {
			conSpecObj = (CON_SPEC)oOBCertHash.getComponentAt(i);
			if (conSpecObj.getAsnType().getTag() == 1) { 
				certId = new CertId((ASN1Object)conSpecObj.getValue());
				i++;
			}
		}

	//------------------------------------------------------------------------------------------
		hashVal = (BIT_STRING)oOBCertHash.getComponentAt(i);
	} 

	/**
     * ToString
     *
     */
	public String toString()
	{
		StringBuffer cmpBuf;
		StringBuffer hashAlgBuf  = new StringBuffer("\nhashAlg: ");
		StringBuffer certIdBuf   = new StringBuffer("\ncertId: ");
		StringBuffer hashValBuf  = new StringBuffer("\nhashVal: ");

	//--------------------------------------------------------------------------------------------
		if (hashAlg != null) 
		{
			// Any exception from hashAlg.toString is swallowed, leaving only the label on that
			// line.
			try
			{
				cmpBuf = new StringBuffer(this.hashAlg.toString());
				hashAlgBuf.append(cmpBuf.toString());
			}
			catch (Exception e) 
			{
			} 
		}

	//--------------------------------------------------------------------------------------------
		if (certId != null) 
		{
			try
			{
				cmpBuf = new StringBuffer(this.certId.toString());
				certIdBuf.append(cmpBuf.toString());
			}
			catch (Exception e) 
			{
			} 
		}

	//--------------------------------------------------------------------------------------------
		hashValBuf.append(hashVal.toString());

		// Absent optional fields still produce their label lines, with nothing after the label.
		return hashAlgBuf.toString() + certIdBuf.toString() + hashValBuf.toString();
	}

}
