/*
 * Models a revocation response: a SEQUENCE of PKIStatusInfo entries, then an optional [0]-tagged
 * list of CertId and an optional [1]-tagged list of CRLs. Each list is kept as an ASN.1 SEQUENCE.
 * The constructor and setters build it from arrays with ASN.createSequenceOf, and the getters
 * parse it back with ASN.parseSequenceOf, so encoding and decoding only move these SEQUENCE
 * objects around.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509CRL;

import pl.pelritec.crmf.CertId;

public class RevRepContent implements ASN1Type {
	
	private SEQUENCE status;
	private SEQUENCE revCerts;
	private SEQUENCE crls;
	
	public RevRepContent(){
	}
	
	public RevRepContent(PKIStatusInfo[] status) throws CodingException{
		// Status entries can be supplied only here or by decode; no setter exists for them.
		this.status = (SEQUENCE) ASN.createSequenceOf(status);
	}
	
	public RevRepContent(ASN1Object asn1) throws CodingException{
		decode(asn1);
	}
	
	/**
	 * Return the value of the status field.
	 */
	public PKIStatusInfo[] getStatus() throws CodingException{
		// An unset list gives null rather than an empty array; getRevCerts and getCrls behave the
		// same way.
		if (status == null){
			return null;
		}
		else
		{
			PKIStatusInfo[] s;
			ASN1Type[] ts;
			// Each call parses the stored SEQUENCE into PKIStatusInfo instances, so a parse error
			// surfaces as CodingException from this getter.
			ts = ASN.parseSequenceOf(status, PKIStatusInfo.class);
			s = new PKIStatusInfo[ts.length];
			for(int i = 0; i < ts.length; i++)
				s[i] = (PKIStatusInfo) ts[i];
			return s;
		}
		
	}
	
	/**
	 * Set the revCerts field.
	 */
	public void setRevCerts(CertId[] revCerts) throws CodingException{
		this.revCerts = (SEQUENCE) ASN.createSequenceOf(revCerts);
	}
	
	/**
	 * Return the value of the revCerts field.
	 */
	public CertId[] getRevCerts() throws CodingException{
		if (revCerts == null){
			return null;
		}
		else
		{
			CertId[] r;
			ASN1Type[] ts;
			ts = ASN.parseSequenceOf(revCerts, CertId.class);
			r = new CertId[ts.length];
			for(int i = 0; i < ts.length; i++)
				r[i] = (CertId) ts[i];
			return r;
		}
	}
	
	/**
	 * Set the crls field.
	 */
	public void setCrls(X509CRL[] crls) throws CodingException{
		this.crls = (SEQUENCE) ASN.createSequenceOf(crls);
	}
	
	/**
	 * Return the value of the crls field.
	 */
	public X509CRL[] getCrls() throws CodingException{
		if (crls == null){
			return null;
		}
		else
		{
			X509CRL[] c;
			ASN1Type[] ts;
			ts = ASN.parseSequenceOf(crls, X509CRL.class);
			c = new X509CRL[ts.length];
			for(int i = 0; i < ts.length; i++)
				c[i] = (X509CRL) ts[i];
			return c;
		}
	}
	
	/**
	 * 
	 * @see iaik.asn1.ASN1Type#toASN1Object()
	 */
	public ASN1Object toASN1Object() throws CodingException{
		SEQUENCE revRepContent = new SEQUENCE();
		
		// status is added without a null check, so it must first be set by the array constructor
		// or by decode.
		revRepContent.addComponent(status);
		
		if(revCerts != null)
			revRepContent.addComponent(new CON_SPEC(0, revCerts));
		
		if(crls != null)
			revRepContent.addComponent(new CON_SPEC(1, crls));
		
		return revRepContent;
	}
	
	/**
	 * 
	 * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
	 */
	public void decode(ASN1Object revRepContent) throws CodingException{
		int i = 0;
		int size = revRepContent.countComponents();
		
		status = (SEQUENCE) revRepContent.getComponentAt(i++);
		
		// The tag decides which optional list a context-specific element holds. i advances only
		// when [0] matched, so for a message holding only status and [1], the check below examines
		// the same element and stores it as crls.
		if (i < size && revRepContent.getComponentAt(i) instanceof CON_SPEC){
			CON_SPEC rC = (CON_SPEC) revRepContent.getComponentAt(i);
			if(rC.getAsnType().getTag() == 0){
				revCerts = (SEQUENCE) rC.getValue();
				i++;
			}
		}
		// Only the element directly after status, or after [0], is examined here; any later
		// element is ignored.
		if (i < size && revRepContent.getComponentAt(i) instanceof CON_SPEC){
			CON_SPEC rC = (CON_SPEC) revRepContent.getComponentAt(i);
			if(rC.getAsnType().getTag() == 1){
				crls = (SEQUENCE) rC.getValue();
			}
		}
	}
	
	/**
	 * @return String
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer("\nstatus: ");
		try {
			PKIStatusInfo[] status = getStatus();
			// If status is null, getStatus returns null and this loop fails. The catch turns that
			// failure, or a parse error, into "unknown".
			for (int i = 0; i < status.length; i++){
				sb.append("\n" + (i + 1) + ") " + status[i].toString());
			}
			
		} catch (Exception ex){
			sb.append("unknown");
		}
		if (revCerts != null){
			sb.append("\nrevCerts: ");
			// Each optional list is printed in its own try block, so a failure in one appends
			// "error" without hiding the others.
			try {
				CertId[] revCerts = getRevCerts();
				for (int i = 0; i < revCerts.length; i++){
					sb.append("\n" + (i + 1) + ") " + revCerts[i].toString());
				}
				
			} catch (Exception ex){
				sb.append("error");
			}
		}
		
		if (crls != null){
			sb.append("\ncrls: ");
			try {
				X509CRL[] crls = getCrls();
				for (int i = 0; i < crls.length; i++){
					sb.append("\n" + (i + 1) + ") " + crls[i].toString());
				}
				
			} catch (Exception ex){
				sb.append("error");
			}
		}
		return sb.toString();
	}
}
