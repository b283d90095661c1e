package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ResponderID;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Identyfikator danych przechowanych zgodnie z OCSPResponse.
 *
 */
public class OcspResponsesID implements ASN1Type {

	/**
	 * The pattern has no zone designator; getGeneralizedTime appends the trailing "Z" itself.
	 */
	public final static String DEFAULT_PATTERN = "yyyyMMddHHmmss.S";
	
	/**
	 * identyfikator odbiorcy odpowiedzi OCSP lub CRL oraz czas wygenerowania odpowiedzi
	 * ResponderID ::= CHOICE {
	 * 		byName [1] Name,
	 * 		byKey [2] KeyHash }
	 */
	private SEQUENCE ocspIdentifier;
	
	/**
	 * skrót typu OtherHash
	 * OtherHash ::= CHOICE {
	 *      sha1Hash OtherHashValue,
	 *      otherHash OtherHash }
	 *OtherHashValue ::= OCTET STRING
	 */
	private OCTET_STRING ocspHashValue = null;
	
	
	/**
	 *  Konstruktor do dekodowania danych przechowanych zgodnie z OCSPResponse.
	 */
	public OcspResponsesID(ASN1Object obj) throws CodingException{
		decode(obj);
	}
	
	
	/**
	 * Konstruktor tworzenia nowego obiektu z odpowiedzi OCSP
	 */
	public OcspResponsesID(BasicOCSPResponse basicOCSPResp) throws CodingException, NoSuchAlgorithmException{
		// ustawienie ResponderID
		ocspIdentifier=new SEQUENCE();
		// Component order is fixed: position 0 is the responder ID and position 1 is producedAt.
		// getResponderID and getProducedAt read them by these positions.
		ResponderID responderID=basicOCSPResp.getResponderID();
		ocspIdentifier.addComponent(responderID.toASN1Object());
		ocspIdentifier.addComponent(getGeneralizedTime(basicOCSPResp.getProducedAt()));
		
		// generowanie skrotu odpowiedzi OCSP
		MessageDigest md=AlgorithmID.sha1.getMessageDigestInstance();
		// This digest covers only the BasicOCSPResponse encoding.
		byte[] ocspHash=md.digest(basicOCSPResp.getEncoded());
		ocspHashValue=new OCTET_STRING(ocspHash);
	}

	
	/**
	 * Konstruktor tworzenia nowego obiektu z odpowiedzi OCSP
	 */
	public OcspResponsesID(OCSPResponse ocspResp) throws CodingException, NoSuchAlgorithmException{
		// The inner response bytes are parsed as a BasicOCSPResponse only to read the responder ID
		// and the production time.
		BasicOCSPResponse basic = new BasicOCSPResponse(ocspResp.getResponse().getEncoded());
		// ustawienie ResponderID
		ocspIdentifier=new SEQUENCE();
		ResponderID responderID = basic.getResponderID();
		ocspIdentifier.addComponent(responderID.toASN1Object());
		ocspIdentifier.addComponent(getGeneralizedTime(basic.getProducedAt()));
		
		// generowanie skrotu odpowiedzi OCSP
		MessageDigest md = AlgorithmID.sha1.getMessageDigestInstance();
		// This digest covers the whole OCSPResponse encoding, not the basic response. The two
		// constructors therefore give different hash values for the same reply.
		byte[] ocspHash = md.digest(ocspResp.getEncoded());
		ocspHashValue = new OCTET_STRING(ocspHash);
	}
	
	
	/**
	 * Dekodowanie danych przechowanych zgodnie z OCSPResponse
	 */
	public void decode(ASN1Object obj) throws CodingException {
		SEQUENCE seq = (SEQUENCE)obj;
		int length = seq.countComponents();
		
		// The identifier SEQUENCE is kept as decoded, so the getters later read positions 0 and 1
		// from it.
		ocspIdentifier=(SEQUENCE)seq.getComponentAt(0);
		
		// The hash is optional. When it is absent, ocspHashValue stays null and toASN1Object
		// writes the identifier alone.
		if (length>1) {
			ocspHashValue=(OCTET_STRING)seq.getComponentAt(1);
		}
	}
	
	
	/**
	 * Kodowanie danych przechowanych zgodnie z OCSPResponse
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq=new SEQUENCE();
		seq.addComponent(ocspIdentifier);
		
		if (ocspHashValue!=null){
			seq.addComponent(ocspHashValue);
		}
			
		return seq;
	}
	
	
	/**
	 * @return hash SHA-1 obiektu OCSPResponse
	 */
	public byte[] getSha1HashValue() throws CodingException{
		// Requires a hash value, i.e. an object built from a response or decoded from a
		// two-element SEQUENCE. IO errors are rethrown as CodingException.
		try {	return ocspHashValue.getWholeValue();	}
		catch (IOException e) {	throw new CodingException(e.getMessage());	}
	}
	
	
	/**
	 * @return identyfikator odbiorcy odpowiedzi OCSP lub CRL
	 */
	public ResponderID getResponderID() throws CodingException{
		return new ResponderID(ocspIdentifier.getComponentAt(0));
	}
	
	
	/**
	 * @return czas wygenerowania odpowiedzi OCSP lub CRL
	 */
	public iaik.asn1.GeneralizedTime getProducedAt(){
		return (iaik.asn1.GeneralizedTime) ocspIdentifier.getComponentAt(1);
	}
	
	
	/**
	 * Metoda zwraca obiekt GeneralizedTime zgodny z ASN1 z podanej daty wyrażonej w typie Date
	 */
	private GeneralizedTime getGeneralizedTime(Date date){
		SimpleDateFormat dateFormat=new SimpleDateFormat(DEFAULT_PATTERN);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The "Z" suffix is added after formatting. GeneralizedTime receives the string exactly as
		// formatted.
		String strDate=dateFormat.format(date)+"Z";
		GeneralizedTime time=new GeneralizedTime(strDate);
		return time;
	}
}
