/*
 * Lazily creates one UniCertificateStoreManagerImpl and calls reset() on it to load the
 * certificate stores. If reset fails, the error is logged and the instance is still kept and
 * returned, so later calls do not retry reset.
 */
package pl.pelritec.android.cryptoapi.certificatestoremanager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.exception.PKIException;

public class UniCertificateStoreManagerFactory
{
	private static final Logger log = LoggerFactory.getLogger(UniCertificateStoreManagerFactory.class.getSimpleName());
	
	/**
	 * Obiekt menadzera magazynow certyfikatow.
	 */
	private static UniCertificateStoreManager ucsm = null;
	
	/**
	 * Metoda zwraca singleton menadzera magazynow certyfikatow.
	 * 
	 * @return Singleton menadzera magazynow certyfikatow.
	 */
	public static synchronized UniCertificateStoreManager getInstance()
	 {
		// getInstance is synchronized, so threads calling it at the same time create only one
		// manager.
		if(ucsm == null)
		{
			ucsm = new UniCertificateStoreManagerImpl();

			try
			{
				ucsm.reset();
			}
			catch (PKIException e)
			{
				log.error("Nie udało się wczytać standardowych magazynów certyfikatów", e);
			}
		}

		return ucsm;
	}
}
