/*
 * Keeps one process-wide Properties object, created on the first getInstance call. Its constructor
 * seeds the value "false" for the time-stamping certificate usage check key.
 */
package pl.pelritec.android.cryptoapi.internal;

import java.util.Properties;

/**
 * Ustawienia wspólne całej biblioteki; BaseProperties sięga tu po brakujące klucze.
 * Jedna instancja na proces. Klucze, które kod odczytuje bez wartości domyślnej i bez
 * sprawdzenia null, mają tu swoje wartości domyślne.
 */
public class CommonProperties extends Properties {

	private static final long serialVersionUID = 1L;

	private static CommonProperties instance = null;

	private CommonProperties() {
		setProperty("pl.pelritec.android.cryptoapi.disableTimeStampingCertUsageCheck", "false");
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized CommonProperties getInstance() {
		if (instance == null) {
			instance = new CommonProperties();
		}
		return instance;
	}
}
