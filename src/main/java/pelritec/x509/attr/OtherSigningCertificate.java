package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;

/**
 * otherSigningCertificate (1.2.840.113549.1.9.16.2.19)
 *
 */
public class OtherSigningCertificate implements ASN1Type{
	/**
	 * This OID identifies the otherSigningCertificate attribute that wraps the certificate ID
	 * list.
	 */
	public static ObjectID objectID =new ObjectID("1.2.840.113549.1.9.16.2.19","otherSigCert");	
	private SEQUENCE certs;
	
	/** 
	 * otherSigningCertificate - inne certyfikaty niż składające się
	 * 							 na ścieżkę weryfikacji publicznego klucza podpisu 
	 */
	public OtherSigningCertificate(X509Certificate[] cert) throws CertificateEncodingException, NoSuchAlgorithmException, CodingException {
		// One OtherCertID (SHA-1) is made per certificate, in array order. An empty array gives an
		// empty SEQUENCE.
		certs = new SEQUENCE();
		// wygenerowanie identyfikatorów certyfikatów
		for(int i=0;i<cert.length;i++)
			certs.addComponent(new OtherCertID(cert[i]).toASN1Object());
	}


	/** 
	 * otherSigningCertificate - inne certyfikaty niż składające się
	 * 							 na ścieżkę weryfikacji publicznego klucza podpisu
	 * @param cert Certyfikaty na podstawie których tworzone sa istotne atrybuty 
	 * @param algorithm algorytm hashowania składowych identyfikatora certyfikatu
	 */
	public OtherSigningCertificate(X509Certificate[] cert, AlgorithmID algorithm) throws CertificateEncodingException, NoSuchAlgorithmException, CodingException {
		// Every certificate is hashed with the same algorithm.
		certs = new SEQUENCE();
		// wygenerowanie identyfikatorów certyfikatów
		for(int i=0;i<cert.length;i++)
			certs.addComponent(new OtherCertID(cert[i],algorithm).toASN1Object());
	}


	/**
	 * Tworzy obiekt ASN1Object w postaci iaik.asn1.SEQUENCE na podstawie aktualnie zawartych danych
	 * @return ASN1Object w postaci iaik.asn1.SEQUENCE
	 */
	public ASN1Object toASN1Object() throws CodingException{
		// certs is wrapped in an outer SEQUENCE. decode unwraps component 0, so both methods must
		// change together.
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(certs);
		return seq;
	}


	public void decode(ASN1Object obj) throws CodingException {
		certs = (SEQUENCE) ((SEQUENCE) obj).getComponentAt(0);
	}
}
