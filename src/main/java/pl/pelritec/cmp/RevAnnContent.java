/*
 * Models a revocation announcement as an ASN.1 SEQUENCE of a status INTEGER, a CertId, two
 * GeneralizedTime values and optional CRL extensions, and converts it in both directions. Build
 * objects with the four-value constructor or with decode, because toASN1Object and toString
 * dereference certId and both times. crlDetails is the only part that can be added afterwards,
 * through its setter.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.math.BigInteger;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import pl.pelritec.crmf.CertId;

public class RevAnnContent implements ASN1Type {

	/**
	 * Loaded once when the class initializes and shared by every instance. toString uses it to
	 * turn a numeric status into its label, so the bundle must be on the classpath before this
	 * class is first used.
	 */
	static ResourceBundle res = ResourceBundle.getBundle("pl.pelritec.cmp.PKIStatus");
    
	private INTEGER status;
	private CertId certId;
	private GeneralizedTime willBeRevokedAt;
	private GeneralizedTime badSinceDate;
	private X509Extensions crlDetails;
	
	public RevAnnContent(){}
	
	public RevAnnContent(INTEGER status, CertId certId, GeneralizedTime willBeRevokedAt, GeneralizedTime badSinceDate){
		this.status = status;
		this.certId = certId;
		this.willBeRevokedAt = willBeRevokedAt;
		this.badSinceDate = badSinceDate;
	}
	
	public RevAnnContent(ASN1Object asn1) throws CodingException{
		decode(asn1);
	}
	
	/**
	 * Return the value of the status field.
	 */
	public INTEGER getStatus(){
		return status;
	}
	
	/**
	 * Return the value of the certId field.
	 */
	public CertId getCertId(){
		return certId;
	}
	
	/**
	 * Return the value of the willBeRevokedAt field.
	 */
	public GeneralizedTime getWillBeRevokedAt(){
		return willBeRevokedAt;
	}
	
	/**
	 * Return the value of the badSinceDate field.
	 */
	public GeneralizedTime getBadSinceDate(){
		return badSinceDate;
	}
	
	/**
	 * Set the value of the crlDetails field.
	 */
	public void setCrlDetails(X509Extensions crlDetails){
		this.crlDetails = crlDetails;
	}

	/**
	 * Return the value of the crlDetails field.
	 */
	public X509Extensions getCrlDetails(){
		return crlDetails;
	}

	/**
	 * 
	 * @see iaik.asn1.ASN1Type#toASN1Object()
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE revAnnContent = new SEQUENCE();
		revAnnContent.addComponent(status);
		// certId is encoded through its own toASN1Object, so a null certId fails here; the other
		// required parts are added as stored.
		revAnnContent.addComponent(certId.toASN1Object());
		revAnnContent.addComponent(willBeRevokedAt);
		revAnnContent.addComponent(badSinceDate);
		if (crlDetails != null){
			try {
				revAnnContent.addComponent(crlDetails.toASN1Object());
			}catch(X509ExtensionException ex){
				throw new CodingException();
			}
		}
		return revAnnContent;
	}

	/**
	 * 
	 * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
	 */
	public void decode(ASN1Object revAnnContent) throws CodingException {
		int i = 0;
		int size = revAnnContent.countComponents();
		// The first four components are read by position and cast, so a message that lacks one or
		// holds another type there fails with an exception instead of leaving a field unset.
		this.status = (INTEGER)revAnnContent.getComponentAt(i++);
		this.certId = new CertId(revAnnContent.getComponentAt(i++));
		this.willBeRevokedAt = (GeneralizedTime)revAnnContent.getComponentAt(i++);
		this.badSinceDate = (GeneralizedTime)revAnnContent.getComponentAt(i++);
		// Only a SEQUENCE in the fifth slot is taken as crlDetails; anything else there is
		// ignored.
		if (i < size && revAnnContent.getComponentAt(i) instanceof SEQUENCE){
			try {
				crlDetails = new X509Extensions(revAnnContent.getComponentAt(i));
			}catch (X509ExtensionException ex){
				throw new CodingException();
			}
		}
	}

	/**
	 * @return String
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("\nstatus: ");
		BigInteger bi = (BigInteger)getStatus().getValue();
		// The status is used as a decimal key, so status 3 looks up key "3". A missing key gives
		// "unknown (3)" instead of an exception.
		try {
			sb.append(res.getString(String.valueOf(bi.intValue())) + " (" + bi.intValue() + ")");
		} catch (MissingResourceException ex){
			sb.append("unknown (" + bi.intValue() + ")");
		}
		sb.append("\ncertId: " + certId.toString());
		sb.append("\nwillBeRevokedAt: " + willBeRevokedAt.getValue().toString());
		sb.append("\nbadSinceDate: " + badSinceDate.getValue().toString());
		if (crlDetails != null){
			sb.append("\ncrlDetails: " + crlDetails.toString());
		}
		return sb.toString();
	}
}
