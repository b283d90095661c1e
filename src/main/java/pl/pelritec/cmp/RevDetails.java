/*
 * Pairs a certificate template with optional CRL entry extensions and converts them to and from an
 * ASN.1 SEQUENCE. The SEQUENCE holds the template first, followed by the extensions when they are
 * present.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import pl.pelritec.crmf.CertTemplate;

public class RevDetails implements ASN1Type {
    
	private CertTemplate certDetails;
	private X509Extensions crlEntryDetails;
    
	public RevDetails(){
	}
	
	public RevDetails(CertTemplate certDetails){
		this.certDetails = certDetails;
	}
	
	public RevDetails(ASN1Object asn1) throws CodingException{
		decode(asn1);
	}
	
	/**
	 * Return the value of the certDetails field.
	 */
	public CertTemplate getCertDetails(){
		return certDetails;
	}

	/**
	 * Set the value of the crlEntryDetails field.
	 */
	public void setCrlEntryDetails(X509Extensions crlEntryDetails){
		this.crlEntryDetails = crlEntryDetails;
	}
	
	/**
	 * Return the value of the crlEntryDetails field.
	 */
	public X509Extensions getCrlEntryDetails(){
		return crlEntryDetails;
	}

	/**
	 * 
	 * @see iaik.asn1.ASN1Type#toASN1Object()
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE revDetails = new SEQUENCE();
		// certDetails must be set through the constructor or decode before encoding; the
		// no-argument constructor leaves it null.
		revDetails.addComponent(certDetails.toASN1Object());
		if (crlEntryDetails != null){
			try {
				revDetails.addComponent(crlEntryDetails.toASN1Object());
			}catch (X509ExtensionException ex){
				throw new CodingException();  
			}
		}
		return revDetails;
	}

	/**
	 * 
	 * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
	 */
	public void decode(ASN1Object revDetails) throws CodingException {
		int i = 0;
		int size = revDetails.countComponents();
		// The first component is always parsed as the template. The extensions are taken only if
		// the next component is a SEQUENCE; otherwise that component is ignored.
		certDetails = new CertTemplate(revDetails.getComponentAt(i++));
		if (i < size && revDetails.getComponentAt(i) instanceof SEQUENCE){
			try {
				crlEntryDetails = new X509Extensions(revDetails.getComponentAt(i));
			} catch (X509ExtensionException ex){
				throw new CodingException();
			}
		}

	}

	/**
	 * @return String
	 */
	public String toString() {
		// Extensions appear in the text only when present, so the output for details without them
		// ends after the template.
		StringBuffer sb = new StringBuffer();
		sb.append("\nstatus: " + certDetails.toString());
		if (crlEntryDetails != null){
			sb.append("\ncrlEntryDetails: " + crlEntryDetails.toString());
		}
		return sb.toString();
	}
}
