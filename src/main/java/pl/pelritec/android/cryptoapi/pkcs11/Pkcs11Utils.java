/*
 * Filters a list of PKCS#11 driver names down to those whose module can be loaded. It attempts a
 * connection to each one and keeps the names that succeed, in their original order.
 */
package pl.pelritec.android.cryptoapi.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Connector;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pkcs11Utils {

    private final static Logger log = LoggerFactory.getLogger(Pkcs11Utils.class.getSimpleName());

	/**
	 * Sprawdza czy sterowniki z listy istnieją. Tworzy listę sterowników
	 * istniejących
	 * 
	 * @param driversToTest
	 *            lista sterowników do testowania
	 * @return lista istniejących sterowników
	 */
	public static List<String> getOnlyExistingDrivers(List<String> driversToTest) {
		List<String> loadedDrivers = new ArrayList<String>();
		for (String driver : driversToTest) {
			try {
				PKCS11Connector.connectToPKCS11Module(driver);
				loadedDrivers.add(driver);
				log.info("Znaleziono w systemie sterownik: " + driver);
			} catch (Throwable e) {
			    if (log.isDebugEnabled()) {
	                log.debug("Nie udało się wczytać z systemu sterownika: " + driver, e);
			    } else {
	                log.info("Nie udało się wczytać z systemu sterownika: " + driver);
	            }
			}
		}
		return loadedDrivers;
	}
}
