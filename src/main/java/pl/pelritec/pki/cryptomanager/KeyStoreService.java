package pl.pelritec.pki.cryptomanager;

import iaik.security.provider.IAIK;
import iaik.x509.extensions.KeyUsage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Serwis obs³uguj¹cy magazyn dla jce.ks 
 *
 * Podane funkcjonalnoœci
 * <br>
 * <code>Constructor</coode>;
 * <code>getNextAlias()</code>;
 * <code>findBySerialNo(serialNumber)</code>;
 * <code>findAlias(X509Certificate )</code>;
 * <code>getAliases()</code>;
 * <code>getCertificate(alias)</code>;
 * <code>getCertificates(trusted)</code>;
 * <code>getCertificateChain(alias)</code>;
 * <code>getPrivateKey(alias)</code>;
 * <code>setCertificate(alias, X509Certificate)</code>;
 * <code>setPrivateKey(alias, PrivateKey)</code>;
 * <code>removeCertificate(alias)</code>;
 * <code>removeCertificate(X509Certificate)</code>;
 * <code>isCertificateEntry(alias)</code>;
 * <code>isKeyEntry(alias)</code>;
 * 
 *
 */
public class KeyStoreService {

	private InputStream  is;
	private OutputStream os;
	private File file;
	private char[] password;
	private KeyStore keyStore;
	
	public static int KEYUSAGE_digitalSignature = 
		1; 		//w31
	public static int KEYUSAGE_nonRepudiation = 
		2;		//w30
	public static int KEYUSAGE_keyEncipherment = 
		4;		//w29
	public static int KEYUSAGE_dataEncipherment = 
		8;		//w28
	public static int KEYUSAGE_keyAgreement = 
		16;			//w27
	public static int KEYUSAGE_keyCertSign = 
		32;			//w26
	public static int KEYUSAGE_cRLSign = 
		64;				//w25
	public static int KEYUSAGE_encipherOnly = 
		128;			//w24
	public static int KEYUSAGE_decipherOnly = 
		256;			//w23 
	
	/**
	 * Otwiera plik z certyfikatami i kluczami u¿ytkownika.
	 * Jeœli plik nie istnieje zostaje utworzony.
	 * @param file
	 * @param keyStorePassword
	 */
	public KeyStoreService(File file, char[] keyStorePassword)
		throws FileNotFoundException, IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {

		this.file = file;
		this.password = keyStorePassword;
		
		try {
			keyStore = KeyStore.getInstance("", "");
		}catch (Exception _ex){
			throw new KeyStoreException();
		}

		if(file.exists()) {
			FileInputStream fileIn = null;
			try {
				InputStream is  = fileIn = new FileInputStream(file);
				keyStore.load(is, keyStorePassword);
			}
			catch (IOException ex) {
				throw ex;
			}
			finally {
				if (fileIn != null) {
					fileIn.close();
				}
			}
		} else { // jak nie ma pliku to create
			FileOutputStream fileOut = null;
			try {
				OutputStream os = fileOut = new FileOutputStream(file);
				keyStore.load(null, null);
				keyStore.store(os, keyStorePassword);
			} 
			catch (IOException ex) {
				throw ex;
			}
			finally {
				if (fileOut != null) {
					fileOut.close();
				}
			}
		}
	}
	
	/**
	 * Zwraca najlepszy dostêpny alias <br>
	 * (czyli kolejny wolny numer) <br>
	 * @return
	 */
	public String getNextAlias() {
		String nextAlias = "0";
		try {
			Vector aliases = (Vector)getAliases();
			if((aliases == null) || (aliases.size() == 0)) {
				nextAlias = "0";
			} else {
				// przegladaj¹c zwrócone aliasy szukamy tego co aktualnie najwiêkszy i odwzorowuje liczbe
				int nextAliasInt = 0;
				for(int i = 0; i < aliases.size(); i++) {
					Integer tempInt;
					try {
						tempInt = new Integer((String)aliases.get(i));
					} catch(NumberFormatException ex) {
						// an alias that is no number cannot clash with a numbered one
						continue;
					}
					if(tempInt.intValue() > nextAliasInt) {
						nextAliasInt = tempInt.intValue();
					} 
				}
				nextAliasInt++;
				nextAlias = Integer.toString(nextAliasInt);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			nextAlias = "0";
		}
		return nextAlias;
	}
	
	/**
	 * Korzysta tylko z metod getCertificates.<br>
	 * @param serialNo
	 * @return
	 */
	public Certificate findBySerialNo(BigInteger serialNo) {
		Certificate certificate = null;
		Certificate[] certificates = getCertificates();
		for(int i = 0; i < certificates.length; i++) {
			X509Certificate iAIKCert = (X509Certificate)certificates[i];
			if(iAIKCert.getSerialNumber().equals(serialNo)) {
				certificate = certificates[i];
				break;
			}
		}
		return certificate;
	}
	
	/**
	 * Zwraca alias dla podanego certyfikatu
	 * @param certificate
	 * @return
	 */ 
	public String findAlias(Certificate certificate) {
		try {
			
			Vector aliases = (Vector)getAliases();
			for(int i = 0; i < aliases.size(); i++) {
				String alias = (String)aliases.get(i);
				Certificate cert = keyStore.getCertificate(alias);
				if(cert.equals(certificate)) {
					return alias;
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Zwraca wszystkie aliasy dostêpne w pliku
	 * @return
	 * @throws Exception
	 */
	public Collection getAliases() throws KeyStoreException {
			Enumeration aliasesEnum = keyStore.aliases();

			Vector aliases = new Vector();
			while(aliasesEnum.hasMoreElements()) {
				aliases.add(aliasesEnum.nextElement());
			}
			return aliases;
	}

	/**
	 * Pobiera certyfikat z powo³ywaniem siê na podany alias
	 * @param alias
	 * @throws Exception
	 */
	public Certificate getCertificate(String alias) throws KeyStoreException {
			return keyStore.getCertificate(alias);
	}
	
	/**
	 * pobiera wszystkie certyfikaty z pliku niezaleznie jaki key usage
	 * wykorzytywuje getCertificates(boolean)
	 *
	 */
	public Certificate[] getCertificates() {
		Certificate[] trustedCerts = getCertificates(true);
		Certificate[] personalCerts = getCertificates(false);
		Certificate[] allCerts = new Certificate[trustedCerts.length + personalCerts.length];
		System.arraycopy(trustedCerts, 0, allCerts, 0, trustedCerts.length);
		System.arraycopy(personalCerts, 0, allCerts, trustedCerts.length, personalCerts.length);
		return allCerts;
	}
	
	/**
	 * Zwraca certyfikaty wszystkich aliasów jako tablicê X509Certificate
	 * @return
	 */
	public X509Certificate[] getX509Certificates() {
		Vector aliases;
		try { aliases = (Vector)getAliases(); }
		catch(KeyStoreException ex) { ex.printStackTrace(); return null; }

		Vector certs = new Vector();
		for(int i = 0; i < aliases.size(); i++) {
			try {
				String alias = (String)aliases.elementAt(i);
				certs.add(getCertificate(alias));
			} catch(KeyStoreException ex) { ex.printStackTrace(); }
		}
		X509Certificate[] x509Certificates = new X509Certificate[certs.size()];
		certs.toArray(x509Certificates);
		
		return x509Certificates;
	}
	
	/**
	 * Pobiera certyfikaty z pliku z podaniem jaki rodzaj niezaleznie od key usage
	 * Korzysta z keyStore
	 * @param trusted true by pobrac ca certy false by uzytkownika certy
	 * @return certyfikaty
	 */
	public Certificate[] getCertificates(boolean trusted)  {
		Vector aliases;
		try { aliases = (Vector)getAliases(); }
		catch(KeyStoreException ex) { ex.printStackTrace(); return null; }

		Vector certs = new Vector();
		for(int i = 0; i < aliases.size(); i++) {
			try {
				String alias = (String)aliases.elementAt(i);
				Certificate certificate = getCertificate(alias);
				if(isCertificateEntry(alias) == trusted) {
					certs.add(certificate);
				}
			} catch(KeyStoreException ex) { ex.printStackTrace(); }
		}
		Certificate[] certificates = new Certificate[certs.size()];
		certs.toArray(certificates);
		return certificates;
	}
	
	/**
	 * Pobiera ³añcuch certyfikatów dla podanego aliasu
	 * @param alias
	 * @return
	 * @throws Exception
	 */


	public Certificate[] getCertificateChain(String alias) throws KeyStoreException, CertificateException {
			return keyStore.getCertificateChain(alias);
	}

	/**
	 * Pobiera prywatny klucz dla podanego aliasu
	 * @param alias
	 * @return
	 * @throws Exception
	 */
	public PrivateKey getPrivateKey(String alias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
			return (PrivateKey)keyStore.getKey(alias, password);
	}

	/**
	 * Pobiera parê kluczy na podstawie aliasu
	 * @param alias
	 * @return also KeyPair
	 */
	public KeyPair getKeyPair(String alias) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException {
		PrivateKey privateKey = getPrivateKey(alias);
		Certificate[] certificateTable = getCertificateChain(alias);
		
		if (certificateTable != null) {
			Certificate certifikat = certificateTable[0];
			PublicKey publicKey = certifikat.getPublicKey();
			return new KeyPair(publicKey, privateKey); 
		} else {
			throw new KeyStoreException("Keystore has no certificate under this alias.");
		}
	}
	
	/**
	* Dodaje certyfikat do pliku jce.ks
	* no normalnie
	* @param alias
	* @param certificate
	* @throws Exception
	*/
 	public void setCertificate(String alias, Certificate certificate) throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException {

		keyStore.setCertificateEntry(alias, certificate);
		os = new FileOutputStream(file);
		keyStore.store(os, password);
 		// zamykamy ¿eby os wyszyl przed znowu otwieraniem
		os.close();
	}

 	/**
 	 * Dodaje klucz prywatny z parê certyfikatów na podstawie aliasu
 	 * @param alias
 	 * @param privateKey
 	 * @param certificates
 	 * @throws KeyStoreException
 	 * @throws FileNotFoundException
 	 * @throws IOException
 	 */
	public void setPrivateKey(String alias, PrivateKey privateKey, X509Certificate[] certificates) throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException {

		keyStore.setKeyEntry(alias, privateKey, password, certificates);
		os = new FileOutputStream(file);
		keyStore.store(os, password);
		// zamykamy ¿eby os wyszyl przed znowu otwieraniem
		os.close();
	}
		
	/**
	 * Usuwa cerytfikaty z aliasem
	 * @param alias
	 */
	public void removeCertificate(String alias) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
		keyStore.deleteEntry(alias);
		os = new FileOutputStream(file);
		keyStore.store(os, password);
		// zamykamy ¿eby os wyszyl przed znowu otwieraniem
		os.close();
	}

	/**
	 * Usuwa z keystora dane certyfikaty
	 * @param certificate
	 */
	public void removeCertificate(Certificate certificate)  throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException  {
		String alias = findAlias(certificate);
		if(alias != null) {
			removeCertificate(alias);
		}
	}
		
	/**
	 * Sprawdza czy alias jest wpisem typu certyfikat zaufany (bez klucza prywatnego)
	 * @param alias
	 * @return
	 */
	public boolean isCertificateEntry(String alias)  throws KeyStoreException {
			return keyStore.isCertificateEntry(alias);
	}
				
	/**
	 * Czy posiada wpis typu klucz
	 * @param alias
	 * @return
	 * @throws Exception
	 */
	public boolean isKeyEntry(String alias)  throws KeyStoreException {
			return keyStore.isKeyEntry(alias);
	}

	/**
	 * Pobiera klucz prywatny na podstawie certyfikatu
	 * @param certificate
	 * @return
	 */
	public PrivateKey getPrivateKey(Certificate certificate) {
		PrivateKey key = null;

		String alias = findAlias(certificate);
		if(alias != null) {
			try {
				key = getPrivateKey(alias);
			} catch(Exception ex) { }
		}
		return key;		
	}
	
	/**
	 * Pobiera z keystora certyfikaty wg. ich keyUsage
	 * @param keyUsage
	 * @return
	 * @throws Exception
	 */
	public Certificate[] getCertificatesWithKeyUsage(int keyUsage) throws CertificateException /*powinno byc jakies enumem*/ {
		 Certificate[] certificates = null;
		switch(keyUsage) {
			case 1:   //w31
			case 2:   //w30
			case 4:   //w29
			case 8:   //w28
			case 16:  //w27
			case 32:  //w26
			case 64:  //w25
			case 128: //w24
			case 256: //w23
				certificates = getCertificates();
				if(certificates != null) {
					Vector validCerts = new Vector();
					for(int i = 0; i < certificates.length; i++) {
						iaik.x509.X509Certificate certificate = (iaik.x509.X509Certificate)certificates[i];
						try {
							KeyUsage certKeyUsage = (KeyUsage) certificate.getExtension(KeyUsage.oid);
							if((certKeyUsage.get() & keyUsage) != 0) {
								validCerts.add(certificates[i]);
							}
						} catch(Exception ex) { }
					}
					if(validCerts.size() != 0) {
						certificates = new Certificate[validCerts.size()];
						for(int i = 0; i < certificates.length; i++) {
							certificates[i] = (Certificate)validCerts.get(i);
						}
					} else {
						certificates = null;
					}
				}
				break;
			default:
				throw new CertificateException("");
		}
			return certificates;
	}
	
	/**
	 * Przyk³ad u¿ycia
	 * @param args
     */
	public static void main(String[] args) {

		IAIK.addAsProvider(true);

		try {
			File file = new File("N:\\SE_WebSigner\\jce.ks");
			KeyStoreService keyStoreService = new KeyStoreService(file, ("123456").toCharArray());
			Vector aliases = (Vector)keyStoreService.getAliases();
			for(int i = 0; i < aliases.size(); i++) {
				System.out.println(aliases.get(i));
				keyStoreService.getCertificate((String)aliases.get(i));
				PrivateKey pk = keyStoreService.getPrivateKey("2");
				System.out.println(pk != null ? pk.getAlgorithm() : null);
			}
			System.out.println("");
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
