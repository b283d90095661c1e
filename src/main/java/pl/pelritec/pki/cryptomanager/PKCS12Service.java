package pl.pelritec.pki.cryptomanager;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.security.provider.IAIK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * Klasa zapewnia IO z certyfikatami i kluczami w plikach pfx <br>
 *
 */
public class PKCS12Service {

	private File file;
	private char[] password;
	private InputStream is;
	private OutputStream os;
	private PKCS12 pKCS12;
	
	/**
	 * Konstruktor która zamiast <code>KeyStore</code>ma używać tylko <code>PKCS12</code> <br>
	 * tylko PKCS12Service p12Service = new PKCS12Service(new File(""), new char[] {});<br>
	 * 
	 * @param file1
	 * @param password1
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws PKCSException
	 * @throws PKCSParsingException
	 */
	public PKCS12Service(File file1, char[] password1) 
		throws FileNotFoundException, IOException, PKCSException, PKCSParsingException, PasswordException {
		
		this.file = file1;
		this.password = password1;
		is = new FileInputStream(file);
		pKCS12 = new PKCS12(is);
		is.close(); // inny catch i finaly by sie przydał pod kątem otwartego streama
		if(!pKCS12.verify(password)) {
			throw new PasswordException("Incorrecte password.");	
		}
		pKCS12.decrypt(password);
	}
	

	
	/**
	 * Sprawdza czy plik jest poprawnym PKCS12
	 * @param file
	 * @return
	 */
	public static boolean verifyPKCS12(File file) {
		boolean b = false;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);		
			new PKCS12(fis);
			b = true;
		} catch(Exception ex) { }
		finally {
			if (fis != null) {
				try { fis.close(); } catch(IOException ex) { }
			}
		}
		return b;
	}
	
	/**
	 * Konstruktor tworzący z "palucha" PKCS12 <br>
	 * no nic tak myślę więcej to chyba nie potrzeba <br>
	 * @param file2
	 * @param password2
	 * @param privkey
	 * @param certificate
	 * @throws Exception
	 */
	public PKCS12Service(File file2, char[] password2, PrivateKey privkey, X509Certificate[] certificate) 
		throws FileNotFoundException, IOException, PKCSException {

		this.file = file2;
		this.password = password2;
		byte[] keyId = null;
		
		CertificateBag[] certBags = new CertificateBag[certificate.length];
		if(certificate.length > 0) {
			keyId = certificate[0].getSerialNumber().toByteArray();
		}
		for(int i = 0; i < certificate.length; i++) {
			certBags[i] = new CertificateBag((iaik.x509.X509Certificate)certificate[i],
										 		 null,
										 		 certificate[i].getSerialNumber().toByteArray());
		}
		pKCS12 = new PKCS12(new KeyBag(privkey, null, keyId), certBags);
		os = new FileOutputStream(file);
		pKCS12.encrypt(password);
		pKCS12.writeTo(os);
		os.close();
	}


	
	/**
	 * Funckja pobierająca certyfikat z pliku PKCS12
	 * @return certificates
	 */
	public X509Certificate[] getCertificate() {
		CertificateBag[] certificateBag = pKCS12.getCertificateBags();
		return CertificateBag.getCertificates(certificateBag);
	}
	
	/**
	 * Funckja pobierająca klucz prywatny z pliku PKCS12
	 * @return PrivateKey
	 */
	public PrivateKey getPrivateKey(){
		KeyBag keyBag = pKCS12.getKeyBag();
		return keyBag.getPrivateKey();
	}
	
	/**
	 * Pobiera parę kluczy
	 * @return pair
	 * @throws CryptoManagerException
	 */
	public KeyPair getKeyPair() throws CryptoManagerException {
		PrivateKey priv = getPrivateKey();
		X509Certificate[] x509Table =  getCertificate();

		PublicKey pub = null;
		if (x509Table != null) {
			X509Certificate crt = x509Table[x509Table.length -1];	// ostatni w ³añcuchu
			pub = crt.getPublicKey();
			return new KeyPair(pub, priv);
		} else {
			throw new CryptoManagerException("PKCS12 has no certificate.");
		}
	}

	/**
	 * Funckja dodająca certyfikat do pliku PKCS12
	 * @param auCerts	Certyfikaty
	 * @throws Exception
	 */
	public void setCerticicate(X509Certificate[] auCerts) throws FileNotFoundException, IOException, PKCSException{
		CertificateBag[] certBags = new CertificateBag[auCerts.length];
		for(int i = 0; i < auCerts.length ; i++) {
			certBags[i] = new CertificateBag((iaik.x509.X509Certificate)auCerts[i]);
		}
	
		PKCS12 temPKCS12 = new PKCS12(pKCS12.getKeyBag(), certBags);
		os = new FileOutputStream(file);
		temPKCS12.encrypt(password);
		temPKCS12.writeTo(os);
		os.close();
		this.pKCS12 = temPKCS12;
	}
	
	/**
	 * Funkcja dodająca klucz prywatny do pliku PKCS12
	 * @param akey	PrivateKey
	 * @throws Exception
	 */
	public void setPrivateKey(PrivateKey akey) throws FileNotFoundException, IOException, PKCSException {
		KeyBag akeyBag = new KeyBag(akey);
		PKCS12 temPKCS12 = new PKCS12(akeyBag, pKCS12.getCertificateBags());
		os = new FileOutputStream(file);
		temPKCS12.encrypt(password);
		temPKCS12.writeTo(os);
		os.close();
		this.pKCS12 = temPKCS12;
	}
	
		
	/**
	 * Sprawdzenie zgodnosci dzialania...
	 * @param argv
	 */
	public static void main(String[] argv) {

		IAIK.addAsProvider();

	    try {			
			// klucze prywatne
			File file = new File("N:\\SE_WebSigner\\jce.ks");
			if(file.exists()) {
				file.delete();
			}
			KeyStoreService keyStoreService = new KeyStoreService(file, ("123456").toCharArray());

			File file1 = new File("N:\\SE_WebSigner\\PelritecSoft_nowy3.pfx");
			char[] password1 = ("12345678").toCharArray();
			PKCS12Service pKCS12Service = new PKCS12Service(file1, password1);
			X509Certificate[] AUChain = pKCS12Service.getCertificate();
			PrivateKey prywatny = pKCS12Service.getPrivateKey();
						
			// zapis do jce.ks
			keyStoreService.setPrivateKey("0", prywatny, AUChain);
			
			// odczyt
			PrivateKey odczytany = keyStoreService.getPrivateKey("0");
			System.out.println("Drugie czytanie\n" + (odczytany != null ? odczytany.getAlgorithm() : null));
			System.out.println("Wsio w pariadkie");	

		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
