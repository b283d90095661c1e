/*
 * Gathers certificates, token information and private keys across several PKCS#11 drivers, each
 * handled by its own UniPkcs11 instance. Drivers are kept in constructor order in a map whose
 * values hold the certificate entries last read from that driver. The certificate getters refresh
 * those lists, and getPrivateKey searches only drivers whose list has been filled, so a
 * certificate listing must come first. UniPkcs11 instances are reused from a per-driver cache
 * unless caching is turned off, in which case the reading methods finalize each instance after
 * use.
 */
package pl.pelritec.android.cryptoapi.pkcs11;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Obsługa wielu sterowników PKCS11 opartych o UniPkcs11.
 * 
 */
public class MultiDriverUniPkcs11 {

    private final static Logger log = LoggerFactory.getLogger(MultiDriverUniPkcs11.class.getSimpleName());

	/**
	 * Keyed by driver name in insertion order; a null value means certificates have not yet been
	 * read from that driver.
	 */
	protected Map<String, List<CertificateEntry>> pkcs11s = null;

	protected Map<String, UniPkcs11> uniPkcs11Cache = new LinkedHashMap<String, UniPkcs11>();

	private boolean cachePkcs11Instances = true;

	/**
	 * Each driver starts with a null list; a driver name given twice becomes a single key.
	 */
	public MultiDriverUniPkcs11(String[] drivers) {
		pkcs11s = new LinkedHashMap<String, List<CertificateEntry>>();

		for (int i = 0; i < drivers.length; i++) {
			pkcs11s.put(drivers[i], null);
		}
	}

	/**
	 * With caching on, the first request for a driver creates the instance and later requests
	 * return that same one; with caching off every call creates a fresh instance and nothing is
	 * stored.
	 */
	private UniPkcs11 getUniPkcs11(String driver) throws IOException, TokenException {
		UniPkcs11 uniPkcs11;

		if (cachePkcs11Instances && uniPkcs11Cache.containsKey(driver)) {
			uniPkcs11 = uniPkcs11Cache.get(driver);
		} else {
			uniPkcs11 = UniPkcs11.getInstance(driver);
			if (cachePkcs11Instances) {
				uniPkcs11Cache.put(driver, uniPkcs11);
			}
		}

		return uniPkcs11;

	}

	/**
	 * Pobiera wszystkie certyfikaty ze wszystkich kontenerów jakie są
	 * obsługiwane. Patrz UniPkcs11
	 * 
	 * @return lista certyfikatów
	 * @throws IOException
	 * @throws TokenException
	 * @throws CertificateException
	 */
	public List<X509Certificate> getCertificates() throws TokenException, CertificateException, IOException {
		// Pobranie kontenerów. Dla każdego kontenera pozyskanie certyfikatów i
		// umieszczenie w obiekcie na liście
		
		Iterator<String> iter = pkcs11s.keySet().iterator();
		while (iter.hasNext()) {
			String element = iter.next();
			UniPkcs11 pkcs11 = getUniPkcs11(element);			
			List<CertificateEntry> certs = pkcs11.getCertificatesExt();
			// The stored list replaces any earlier one, so each call reflects the tokens present
			// now, and getPrivateKey later searches these entries.
			pkcs11s.put(element, certs);

			if (!cachePkcs11Instances) {
				pkcs11.finalize(null);
			}
		}

		// The result is flattened in driver order, then in the order each driver returned its
		// entries.
		List<X509Certificate> certs_all = new ArrayList<X509Certificate>();
		Iterator<List<CertificateEntry>> iter1 = pkcs11s.values().iterator();
		while (iter1.hasNext()) {
			List<CertificateEntry> element = iter1.next();
			Iterator<CertificateEntry> iterator = element.iterator();
			while (iterator.hasNext()) {
                CertificateEntry entry = iterator.next();
                certs_all.add(entry.getCertificate());
			}
		}
		return certs_all;
	}

    /**
     * Pobiera wszystkie certyfikaty ze wszystkich kontenerów jakie są
     * obsługiwane. Patrz UniPkcs11
     * 
     * @return lista obiektów CertificateEntry
     * @throws IOException
     * @throws TokenException
     * @throws CertificateException
     */
	public List<CertificateEntry> getCertificatesExt() throws TokenException, CertificateException, IOException {
		// Pobranie kontenerów. Dla każdego kontenera pozyskanie certyfikatów i
		// umieszczenie w obiekcie na liście
		
		Iterator<String> iter = pkcs11s.keySet().iterator();
		while (iter.hasNext()) {
			String element = iter.next();
			UniPkcs11 pkcs11 = getUniPkcs11(element);			
			List<CertificateEntry> certs = pkcs11.getCertificatesExt();
			pkcs11s.put(element, certs);

			if (!cachePkcs11Instances) {
				pkcs11.finalize(null);
			}
		}

		List<CertificateEntry> certs_all = new ArrayList<CertificateEntry>();
		Iterator<List<CertificateEntry>> iter1 = pkcs11s.values().iterator();
		while (iter1.hasNext()) {
			List<CertificateEntry> element = iter1.next();
			certs_all.addAll(element);
		}
		return certs_all;
	}

	/**
	 * Pobiera PrivateKey dla podanego certyfikatu. Poszukiwanie klucza jest
	 * dokonywane we wszystkich kontenerach po tokenach
	 * 
	 * @param cert
	 *            certyfikat
	 * @return PrivateKey
	 * @throws Exception
	 * @throws TokenException
	 */
	public PrivateKey getPrivateKey(X509Certificate cert, char[] pin) throws Exception, TokenException {
		// Drivers are tried in constructor order. The first one whose stored list contains the
		// certificate and that returns a non-null key wins, and null is returned when no driver
		// yields a key.
		Iterator<String> iter = pkcs11s.keySet().iterator();
		PrivateKey privateKey = null;
		while (iter.hasNext()) {
			String element = iter.next();
			List<CertificateEntry> certs = pkcs11s.get(element);
			if (certs != null && isCertInCertsCollection(certs, cert)) {
				UniPkcs11 privKeyFacade = getUniPkcs11(element);
				privateKey = privKeyFacade.getPrivateKey(cert, pin);
				if (privateKey != null) {
					return privateKey;
				}
			}
		}
		return null;
	}

	private boolean isCertInCertsCollection(List<CertificateEntry> certs, X509Certificate cert) {
		// -------------------------------------------------------------------
		// Bierzemy tylko pierwszy znaleziony certyfikat, nie uzywamy
		// kolekcji.
		// -------------------------------------------------------------------
		Iterator<CertificateEntry> iter = certs.iterator();
		// Comparison uses X509Certificate.equals, which matches certificates by their encoded
		// form; the scan stops at the first match.
		boolean found = false;
		while (iter.hasNext()) {
			CertificateEntry element = iter.next();
			if (element.getCertificate().equals(cert)) {
				found = true;
				break;
			}
		}
		return found;
	}

	@Deprecated
	public void doneUsingPrivateKey() throws TokenException {
	}

	/**
	 * Wywołuje finalize na wszystkich zbuforowanych instancjach UniPkcs11.
	 * Błędy są logowane.
	 * 
	 */
	public void finalize(Object o) {
		// Only cached instances are reached here. Each failure is logged and caught, so the
		// remaining instances are still finalized; the cache itself is left as it is.
		Iterator<UniPkcs11> iter = uniPkcs11Cache.values().iterator();
		while (iter.hasNext()) {
			UniPkcs11 pkcs = iter.next();
			try {
				pkcs.finalize(null);
			} catch (Exception e) {
                log.error("", e);
			}
		}
	}

	public boolean isCachePkcs11Instances() {
		return cachePkcs11Instances;
	}

	public void setCachePkcs11Instances(boolean cachePkcs11Instances) {
		this.cachePkcs11Instances = cachePkcs11Instances;
	}

    /**
     * Token information from all drivers is concatenated in driver order, with instances created
     * or reused the same way as in the certificate methods.
     */
    public List<TokenInfo> getTokenInfoList() throws IOException, TokenException, UniPkcs11Exception {
        List<TokenInfo> allTokenInfos = new ArrayList<TokenInfo>();
        
        Iterator<String> iter = pkcs11s.keySet().iterator();
        while (iter.hasNext()) {
            String element = iter.next();
            UniPkcs11 pkcs11 = getUniPkcs11(element);      
            List<TokenInfo> singleTokenInfos = pkcs11.getTokenInfoList();
            allTokenInfos.addAll(singleTokenInfos);
            
            if (!cachePkcs11Instances) pkcs11.finalize(null);
        }
        
        return allTokenInfos;
    }

}
