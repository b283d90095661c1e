package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import iaik.x509.attr.IssuerSerial;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;

/**
 * identyfikator pewnych certyfikatów, innych niż te wymienione w ESS
 * (certyfikat jednostki certyfikacji, która wystawiła certyfikat, który powinien byćzidentyfikowany).
 * <br>Definicja ASN.1:<br>
 * OtherCertID ::= SEQUENCE {<br>
	 * otherCertHash OtherHash,<br>
	 * issuerSerial IssuerSerial OPTIONAL<br>}<br><br>

OtherHash ::= CHOICE {<br>
	 * sha1Hash OtherHashValue, -- This contains a SHA-1 hash<br>
	 * otherHash OtherHashAlgAndValue}<br><br>

OtherHashValue ::= OCTET STRING<br><br>

OtherHashAlgAndValue ::= SEQUENCE {<br>
	 * hashAlgorithm AlgorithmIdentifier,<br>
	 * hashValue OtherHashValue }<br>
 * 
 */
public class OtherCertID implements ASN1Type {
	
	/**
	 * skrót funkcją SHA-1
	 */
	private OCTET_STRING sha1Hash;
	
	/**
	 * pozostałe rodzaje skrótów
	 */
	private AlgorithmID hashAlgorithm;
	
	/**
	 * skrót certyfikatu
	 */
	private OCTET_STRING hashValue;

	/**
	 * identyfikator certyfikatu
	 */
	private IssuerSerial issuerSerial;

	
	/**
	 * @param cert certyfikat 
	 */
	public OtherCertID(X509Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException{
		// The SHA-1 path fills only sha1Hash. hashAlgorithm and hashValue stay null, so
		// toASN1Object writes the bare OCTET STRING (the sha1Hash choice).
		setCertHash(cert);
		issuerSerial=new IssuerSerial(cert);
	}
	
	
	/**
	 * @param cert certyfikat 
	 */
	public OtherCertID(X509Certificate cert, AlgorithmID alg) throws CertificateEncodingException, NoSuchAlgorithmException{
		// This path fills hashAlgorithm and hashValue and leaves sha1Hash null.
		setCertHash(cert, alg);
		issuerSerial=new IssuerSerial(cert);
	}
	
	
	public OtherCertID(ASN1Object obj) throws CodingException{
		decode(obj);
	}
	
	
	public void decode(ASN1Object obj) throws CodingException{
		SEQUENCE seq=(SEQUENCE) obj;
		int length=seq.countComponents();
		int index=0;
		
		// The type of component 0 selects the OtherHash choice: a SEQUENCE means algorithm plus
		// value, an OCTET STRING means sha1Hash. Any other type leaves all three hash fields null.
		if (seq.getComponentAt(0) instanceof SEQUENCE) {
			SEQUENCE otherHash=(SEQUENCE)seq.getComponentAt(0);
			hashAlgorithm=new AlgorithmID(otherHash.getComponentAt(0));
			hashValue=(OCTET_STRING) otherHash.getComponentAt(1);
		}
		else if (seq.getComponentAt(0) instanceof OCTET_STRING)
			sha1Hash=(OCTET_STRING) seq.getComponentAt(0);
		
		// issuerSerial is optional and is read only from position 1.
		index=1;
		if (length>index)
			issuerSerial=new IssuerSerial (seq.getComponentAt(index));
	}
	
	
	/** 
	 * Metoda wylicza skrot SHA-1 zawartego w zmiennej cert certyfikatu i go ustawia.
	 * @param cert			Certyficat, na podstawie ktorego tworzone sa atrybuty
	 */
	public void setCertHash(X509Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException {
		// "SHA1" is resolved through the installed JCA providers. An unknown name raises
		// NoSuchAlgorithmException.
		MessageDigest md =  MessageDigest.getInstance("SHA1");

		byte[] hash = md.digest(cert.getEncoded());
		sha1Hash = new OCTET_STRING(hash);
	}


	/**
	 * @return hash certyfikatu
	 * @throws CodingException 
	 */
	public byte[] getOtherHashValue() throws CodingException{
		try {
			// Returns null when the ID was built or decoded with the sha1Hash choice.
			return (hashValue!=null)?hashValue.getWholeValue():null;
		} catch (IOException e) {
			throw new CodingException(e.getMessage());
		}
	}

	
	/**
	 * @return hash certyfikatu, zakodowany SHA-1
	 * @throws CodingException 
	 */
	public byte[] getSha1HashValue() throws CodingException{
		try {
			// Returns null when the ID uses an explicit hash algorithm.
			return (sha1Hash!=null)?sha1Hash.getWholeValue():null;
		} catch (IOException e) {
			throw new CodingException(e.getMessage());
		}
	}
	
	
	/**
	 * @return identyfikator uzytego algorytmu skrotu
	 */
	public AlgorithmID getOtherHashAlgorithm(){
		return hashAlgorithm;
	}
	
	
	/**
	 * Metoda zwraca obiekt zawierajacy identyfikator certyfikatu.
	 */
	public IssuerSerial getIssuerSerial(){
		return issuerSerial;
	}

	
	
	/** 
	 * Metoda wylicza skrot zawartego w zmiennej cert certyfikatu podanym algorytmem i go ustawia.
	 * @param cert			 Certyficat, na podstawie ktorego tworzone sa atrybuty
	 * @param hashAlgorithm  Identyfikator algorytmu skrotu
	 */
	public void setCertHash(X509Certificate cert, AlgorithmID hashAlgorithm) throws CertificateEncodingException, NoSuchAlgorithmException{
		this.hashAlgorithm = hashAlgorithm;
		// The string form of hashAlgorithm is passed as the JCA algorithm name. A name no provider
		// knows raises NoSuchAlgorithmException after hashAlgorithm has already been assigned.
		MessageDigest md = MessageDigest.getInstance(hashAlgorithm.toString());

		byte[] hash = md.digest(cert.getEncoded());
		hashValue = new OCTET_STRING(hash);
	}

	
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		// sha1Hash takes precedence when both hash forms are set. With neither set, only
		// issuerSerial (if any) is written.
		if (sha1Hash!=null)
			seq.addComponent(sha1Hash);
		else if (hashAlgorithm!=null){
			SEQUENCE otherHash = new SEQUENCE();
			otherHash.addComponent(hashAlgorithm.toASN1Object());
			otherHash.addComponent(hashValue);
			seq.addComponent(otherHash);
		}
		
		if (issuerSerial!=null)
			seq.addComponent(issuerSerial.toASN1Object());
		
		return seq;
	}

	
	
	/** 
	 * Metoda sprawdza czy certyfikat przekazany w parametrze cert jest tym, ktorego identyfikacja jest zawarta w obecnym obiekcie.
	 * @param cert Certyfikat do sprawdzenia
	 */
	public boolean identifiesCert(X509Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException, CodingException{
		try {
			// The certificate's full encoding is hashed again with the same choice used in this
			// ID. With no hash stored, the result is always false; issuerSerial is never compared.
			if (sha1Hash!=null){
				MessageDigest md = MessageDigest.getInstance("SHA1");

				byte[] hash = md.digest(cert.getEncoded());
				if (Arrays.equals(sha1Hash.getWholeValue(), hash)) 
					return true;
			}
			else if (hashValue!=null){
				MessageDigest md = MessageDigest.getInstance(hashAlgorithm.toString());
	
				byte[] hash = md.digest(cert.getEncoded());
				if (Arrays.equals(hashValue.getWholeValue(), hash)) 
					return true;
			}
		} catch (IOException e) {
			throw new CodingException(e.getMessage());
		}

		return false;
	}
	
	
	/**
	 * @return tekst zawierajacy identyfikator certyfikatu (IssuerSerial)
	 */
	public String toString(){
		// Only issuerSerial is printed. The result is an empty string when it is absent.
		StringBuffer sb=new StringBuffer();

		if (issuerSerial!=null){
			if (!sb.toString().equals(""))
				sb.append(", ");
			sb.append(issuerSerial.toString());
		}

		return sb.toString();
	}
}
