package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Attribute;

import java.util.ArrayList;

/** 
 * signer-location atrybut podpisu S/MIME, służący do określenia 
 * miejsca, w którym podpis został wygenerowany.
 * <br> Definicja ASN.1:
 * <br> SignerLocation ::= SEQUENCE {
     * <br> -- as used to address a letter for delivery
    * <br> countryName        [0] DirectoryString OPTIONAL,
    * <br> -- a codified national name of geographical region
    * <br> localityName       [1] DirectoryString OPTIONAL,
    * <br> -- used to give the address associated with the locality to where
    * <br> -- a letter could be sent, rather than the physical location of
    * <br> -- the locality
    * <br> postalAdddress     [2] PostalAddress OPTIONAL }
 * <br> PostalAddress ::= DirectoryString SIZE(1..SignerLocationMax) OF 
 *     							DirectoryString
 * <br> SignerLocationMax INTEGER ::= 6  
 * <br>
 * <br> Parameters:
 * <br>     countryName         countryName fields are specified using
    * <br>                     alpha-3 country code as specified in ISO 3166
    * <br>                     and should be PrintableStrings
 * <br>     localityName        localityName
 * <br>     postalAddress       postalAddress -  A postal address consists
    * <br>                     of at most 6 lines with each line being a 
    * <br>                     Printable String.
 * 
 */
public class SignerLocation {
	/**
	 * This class is not an ASN1Type. It only produces an Attribute under this OID.
	 */
	private ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.17", "signerLocation");
	private String countryName;
	private String localityName;
	private String[] postalAdddress;

	public SignerLocation (String countryName, String localityName, String[] postalAdddress) throws CodingException{
		// Values are trimmed. A value that is empty after trimming counts as absent.
		if (countryName!=null) this.countryName = countryName.trim();
		if (localityName!=null) this.localityName = localityName.trim();
		if (postalAdddress!=null){
			ArrayList<String> ps = new ArrayList<String>();
			for (int i=0; i<postalAdddress.length; i++){
				// Null and blank lines are dropped before the limit is checked. For example, 8
				// entries with 2 blank ones pass the 6-line limit.
				if (postalAdddress[i] != null && postalAdddress[i].trim().length()!=0 )
					ps.add(postalAdddress[i].trim());
			}
			
			if(ps.size()>6) throw new CodingException("Dane atrybutu \"Adres pocztowy\" mogą być zapisane co najwyżej w sześciu wierszach.");
			// With no non-blank line, postalAdddress stays null and the field is left out.
			if (ps.size()>0){
				this.postalAdddress = new String[ps.size()];
				ps.toArray(this.postalAdddress);
			}
		}
		
		// At least one of the three fields must carry data; otherwise construction fails.
		if ((this.countryName==null || this.countryName.length()==0) && 
			(this.localityName==null || this.localityName.length()==0) && 
			this.postalAdddress==null)
			throw new CodingException("Brak wystarczających danych do utworzenia atrybutu \"Signer Location\"");
	}

	public Attribute getAttribute(){
		SEQUENCE seq = new SEQUENCE();
		// Tags 0, 1 and 2 mark countryName, localityName and postalAddress. Absent fields are left
		// out, and every value is written as a UTF8String.
		if (countryName!=null && countryName.length()>0)
			seq.addComponent(new iaik.asn1.CON_SPEC(0, new UTF8String(countryName)));
		if (localityName!=null && localityName.length()>0)
			seq.addComponent(new iaik.asn1.CON_SPEC(1, new UTF8String(localityName)));
		if (postalAdddress!=null){
			SEQUENCE ps = new SEQUENCE();
			for (int i=0; i<postalAdddress.length; i++)
				ps.addComponent(new UTF8String(postalAdddress[i]));
			
			seq.addComponent(new iaik.asn1.CON_SPEC(2, ps));
		}
		// The attribute holds a single value, the SignerLocation SEQUENCE.
		return new Attribute(oid, new ASN1Object[]{seq});
	}
}
