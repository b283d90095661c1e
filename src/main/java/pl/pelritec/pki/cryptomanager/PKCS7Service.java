package pl.pelritec.pki.cryptomanager;

import iaik.pkcs.PKCS7CertList;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;

/**
 * Klasa zapewnia IO z listami certyfikatów w plikach PKCS7 <br>
 *
 */
public class PKCS7Service {

	private File file;
	private InputStream is;
	private OutputStream os;
	private PKCS7CertList pKCS7CertList;
	
	/**
	 * jest czytanie
	 * @param file
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws PKCSParsingException
	 */
	public PKCS7Service(File file) throws FileNotFoundException, IOException, PKCSParsingException {
		this.file = file;
		is = new FileInputStream(file);
		pKCS7CertList = new PKCS7CertList(is);
		is.close(); // inny catch i finaly by sie przydał pod kątem otwartego streama
	}
	
	/**
	 * to jest zapis
	 * @param file
	 */
	public PKCS7Service(File file, X509Certificate[] certificates) throws FileNotFoundException, IOException {
		this.file = file;
		
		iaik.x509.X509Certificate[] iAIKCertificates = new iaik.x509.X509Certificate[certificates.length];
		for(int i = 0; i < certificates.length ; i++) {
			iAIKCertificates[i] = (iaik.x509.X509Certificate)certificates[i];
		}
				
		pKCS7CertList = new PKCS7CertList();
		pKCS7CertList.setCertificateList(iAIKCertificates);
		os = new FileOutputStream(file);
		pKCS7CertList.writeTo(os);
		os.close();
	}
	

	/**
	 * Funckja pobierająca certyfikat z pliku PKCS7
	 * @return
	 */
	public X509Certificate[] getCertificate() {
		return pKCS7CertList.getCertificateList();
	}
	
	/**
	 * Funckja dodająca certyfikat do pliku PKCS7
	 * @param certificates
	 * @throws Exception
	 */
	public void setCerticicate(X509Certificate[] certificates) throws FileNotFoundException, IOException, PKCSException {
		iaik.x509.X509Certificate[] iAIKCertificates = new iaik.x509.X509Certificate[certificates.length];
		for(int i = 0; i < certificates.length ; i++) {
			iAIKCertificates[i] = (iaik.x509.X509Certificate)certificates[i];
		}
		
		pKCS7CertList.setCertificateList(iAIKCertificates);
		os = new FileOutputStream(file);
		pKCS7CertList.writeTo(os);
		os.close();
	}
}
