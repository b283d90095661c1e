package pl.pelritec.pki.cryptomanager;

import iaik.utils.Base64OutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Klasa <code>CerService</code> odpowiada za wspó³dzia³anie z plikami z rozszerzeniem cer.<br>
 * Udostêpnia nastêpuj¹ce metody:<br>
 *	
 *	<code>CerService(cerFile)</code> <br>
 *	<code>getCertificates()</code> <br>
 *	<code>setCertificates(certificate_table, BASE64_ENC or BINARY_ENC)</code> <br>
 *
 */
public class CerService {
	
	/** Binary encoding */
	public static final int BINARY_ENC = 0;
	
	/** Base64 encoding */
	public static final int BASE64_ENC = 1;
	
	private File file;
	private InputStream is;
	private OutputStream os;
	private X509Certificate[] certificates;
	
	/**
	 * @param file
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws CertificateException
	 */
	public CerService(File file) throws FileNotFoundException, IOException, CertificateException {
		this.file = file;
		// czytanie z pliku
		is = new FileInputStream(file);
		CertificateFactory cf = CertificateFactory.getInstance("");
		Vector certificateVector = new Vector();
		while(is.available() > 0) {
			certificateVector.add((X509Certificate)cf.generateCertificate(is));
		}
		is.close();
		certificates = new X509Certificate[certificateVector.size()];
		for(int i = 0; i < certificateVector.size() ; i++) {
			certificates[i] = (X509Certificate)certificateVector.get(i);
		}
	}
	
	/**
	 * @param file
	 * @param certificates
	 * @param encodingType
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws CertificateEncodingException
	 */
	public CerService(
		File file,
		X509Certificate[] certificates,
		int encodingType
	) throws FileNotFoundException, IOException, CertificateEncodingException {
		this.file = file;
		setCertificates(certificates, encodingType);
	}
		
	/**
	 * Metoda zwraca wszystkie certyfikat z pliku.<br>
	 */
	public X509Certificate[] getCertificates() {
	   return certificates;
	}
	
	/**
	 * Metoda zapisuje certyfikaty z podanie tablicy certyfikatów<br> 
	 * z podan¹ koduj¹c¹ w pliku encoding.<br>
	 * @param certificates
	 * @param encoding
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws CertificateEncodingException
	 */
	public void setCertificates(
		X509Certificate[] certificates,
		int encoding
	) throws FileNotFoundException, IOException, CertificateEncodingException {
		
		this.certificates = certificates;
		os = new FileOutputStream(file);
		switch(encoding) {
			case BINARY_ENC:
				for(int i = 0; i < certificates.length ; i++) {
					os.write(certificates[i].getEncoded());
				}
				break;
			case BASE64_ENC:
			default: 
				Base64OutputStream base64OS = new Base64OutputStream(os);
				os.write("".getBytes());
				os.write(new byte[] {});
				
				for(int i = 0; i < certificates.length ; i++) {
					base64OS.write(certificates[i].getEncoded());							
				} 
				
				base64OS.flush();
				os.write(new byte[] {});
				os.write("-----END CERTIFICATE-----".getBytes()); 
				os.write(new byte[] {});
				base64OS.close();
				break;
		}
		os.close();
	}
}
