package pl.pelritec.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;

import java.math.BigInteger;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** <p>
 * An object denoting a CMPv2 SinglePubInfo.
 * </p>
 * <p>
 * Corresponding ASN1-type:<br>
 * <p>
 *   <p><code>
 *   SinglePubInfo :: = SEQUENCE{
 *   pubMethod INTEGER {
 *      DontCare (0),
 *      x500 (1),
 *      web (2),
 *      ldap (3) },
 *      pubLocation GeneralName OPTIONAL }
 *   </code></p>
 * @see iaik.asn1.ASN1Type
 */
public class SinglePubInfo implements ASN1Type {
  /**
   * These codes match the pubMethod INTEGER values in the ASN.1 definition.
   */
  public static final int DONT_CARE = 0;
  public static final int X500      = 1;
  public static final int WEB       = 2;
  public static final int LDAP      = 3;  
  
  /**
   * The default constructor leaves this null. Set it with the int constructor or decode before
   * calling getPubMethod, toASN1Object or toString.
   */
  private INTEGER pubMethod;
  private GeneralName pubLocation;



  /**
   * Default Constructor.
   */
  public SinglePubInfo () {

  }
 

  /**
   * Create a new SinglePubInfo with this pubMethod.
   * @param pubMethod the pubMethod of this SinglePubInfo.
   */
  public SinglePubInfo (int pubMethod) {
    // Any int is accepted. Codes outside 0..3 are shown as "unknown" by toString.
    this.pubMethod = new INTEGER (pubMethod);
  }



  /**
   * Create a new SinglePubInfo from the given ASN.1 object.
   *
   * @param singlePubInfo the ASN.1 object.
   * @exception CodingException if the object can not  be decoded into
   * a SinglePubInfo.
   */
  public SinglePubInfo (ASN1Object singlePubInfo) throws CodingException {
    decode(singlePubInfo);
  }
 


  /**
   * Get the pubMethod of this SinglePubInfo.
   *
   * @return the pubMethod of this SinglePubInfo.
   */
  public int getPubMethod () {
    // BigInteger.intValue keeps only the low 32 bits, so a decoded value outside the int range
    // comes back changed.
    return ((BigInteger)this.pubMethod.getValue()).intValue();
  }

 
  /**
   * Set the pubLocation of this SinglePubInfo.
   *
   * @param pubLocation the pubLocation of this SinglePubInfo.
   */
  public void setPubLocation (GeneralName pubLocation) {
    this.pubLocation = pubLocation;
  }

 

  /**
   * Get the pubLocation of this SinglePubInfo.
   *
   * @return the pubLocation of this SinglePubInfo.
   */
  public GeneralName getPubLocation () {
    return this.pubLocation;
  }

 

  /**
   * Get the ASN1-object for this SinglePubInfo.
   *
   * @return this SinglePubInfo as ASN.1 object.
   */
  public ASN1Object toASN1Object () throws CodingException {
    SEQUENCE sequence = new SEQUENCE ();

    sequence.addComponent (this.pubMethod);

    if (pubLocation != null) {
      sequence.addComponent(this.pubLocation.toASN1Object());
    }
 
    return sequence;
  }



  /**
   * Decode the ASN.1 object as SinglePubInfo.
   *
   * @param singlePubInfo The ASN.1 structure to take the values from.
   * @exception CodingException if this SinglePubInfo can not be decoded from the
   * given ASN.1 structure <code>singlePubInfo</code>.
   */
  public void decode (ASN1Object singlePubInfo) throws CodingException {
    // Component 0 must be an INTEGER or a ClassCastException is thrown.
    this.pubMethod = (INTEGER)singlePubInfo.getComponentAt(0);
              
    // pubLocation is set only when present. Decoding into an existing object without a location
    // keeps the earlier pubLocation.
    if (singlePubInfo.countComponents() > 1) {
      this.pubLocation = new GeneralName (singlePubInfo.getComponentAt(1));
    }
  }



 
  /**
   * Get the string representation of this SinglePubInfo.
   * @return this SinglePubInfo as string.
   */
  public String toString () {
    // getBundle is outside the try, so a missing bundle throws MissingResourceException. Only a
    // missing key falls back to "unknown".
    ResourceBundle res = ResourceBundle.getBundle("pl.pelritec.crmf.pubMethod");    
	StringBuffer sb = new StringBuffer();
	sb.append("\npubMethod: ");
	int pubMethodCode = getPubMethod();
	try {
	  sb.append(res.getString(String.valueOf(pubMethodCode)) + " (" + pubMethodCode + ")");
	} catch (MissingResourceException e) {
	  sb.append("unknown (" + pubMethodCode + ")");
	}                                           
	if (this.pubLocation != null) {
      sb.append("\npubLocation: ");
      sb.append (this.pubLocation.toString ());
    }
    return sb.toString ();
  }
}
