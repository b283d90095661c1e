package pl.pelritec.android.mobilesign.acr32.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.apache.commons.lang3.StringUtils;

import pl.pelritec.android.cryptoapi.util.SignatureType;

/**
 * Klasa ułatwiająca dostęp do preferencji użytkownika
 */
public class Preferences {

	public static final String SIGN_TYPE_KEY = "sign.type";
	public static final String KEY_STORE_TYPE_KEY = "keystore.type";
	public static final String KEY_STORE_PATH_KEY = "keystore.path";
	public static final String SIGN_PDF_AS_PADES_KEY = "sign.pades.enabled";
	public static final String SIGN_SET_PADES_PASSWORD_KEY = "sign.pades.password.enabled";
	public static final String SIGN_PDF_VISUALISATION_KEY = "sign.pades.visualisation.enabled";
	public static final String SIGN_PDF_VISUALISATION_LOCATION_KEY = "sign.pades.visualisation.location";
	public static final String SIGN_PDF_VISUALISATION_GRAPHIC_KEY = "sign.pades.visualisation.graphics.enabled";
	public static final String SIGN_REASON_KEY = "sign.reason";

	public static final SignatureType SIGN_TYPE_DEFAULT = SignatureType.EXPLICIT;
	public static final boolean SIGN_PDF_AS_PADES_VALUE = true;
	public static final boolean SIGN_SET_PADES_PASSWORD_VALUE = false;
	public static final boolean SIGN_PDF_VISUALISATION_VALUE = true;
	public static final boolean SIGN_PDF_VISUALISATION_GRAPHIC_VALUE = true;
	public static final SignatureLocation SIGN_PDF_VISUALISATION_LOCATION_VALUE = SignatureLocation.B12;
	public static final KeyStoreType KEY_STORE_TYPE_DEFAULT = KeyStoreType.FILE_STORE;

	public static final String LOGGER_LOG_TO_FILE_KEY = "logger.logToFile";
	public static final String LOGGER_ACRA_CRASHREPORT_TO_FILE_KEY = "logger.acra.crashReportToFile";
	public static final String LOGGER_ACRA_CRASHREPORT_TO_EMAIL_KEY = "logger.acra.crashReportToEmail";
	
	public static final boolean LOGGER_LOG_TO_FILE_VALUE = false;
	public static final boolean LOGGER_ACRA_CRASHREPORT_TO_FILE_VALUE = false;
	/**
	 * With these defaults a fresh install has email crash reports on, file reports off and file
	 * logging off, which puts ACRA in DIALOG mode.
	 */
	public static final boolean LOGGER_ACRA_CRASHREPORT_TO_EMAIL_VALUE = true;
	
	/** Domyślne preferencje współdzielone aplikacji. */
	private SharedPreferences preferences;

	/**
	 * 
	 * @param ctx
	 *            Context
	 */
	private Preferences(Context ctx) {
		// This fails early with a message rather than inside PreferenceManager.
		if (ctx == null) {
			throw new NullPointerException("Activity must be not null");
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/**
	 * Zwraca preferowany typ podpisu. <br>
	 * <strong>Nie null </strong>
	 * 
	 * @return preferowany typ podpisu
	 */
	public SignatureType getSignatureType() {
		// A blank or missing value gives EXPLICIT. A non-blank value that names no SignatureType
		// constant makes valueOf throw IllegalArgumentException.
		String signTypeStr = getString(SIGN_TYPE_KEY);
		return StringUtils.isNotBlank(signTypeStr) ? SignatureType
				.valueOf(signTypeStr) : SIGN_TYPE_DEFAULT;
	}

	/**
	 * Zwraca typ wybranego keystore
	 * 
	 * @return typ keystore'a lub null gdy brak wartości
	 */
	public KeyStoreType getKeyStoreType() {
		// A blank or missing value gives null, with no default. An unknown name throws
		// IllegalArgumentException.
		String keyStoreType = getString(KEY_STORE_TYPE_KEY);
		return StringUtils.isNotBlank(keyStoreType) ? KeyStoreType
				.valueOf(keyStoreType) : null;
	}

	/**
	 * Zwraca ścieżkę wybranego keystore
	 * 
	 * @return ścieżka do keystore'a lub null gdy brak wartości
	 */
	public String getKeyStorePath() {
		return getString(KEY_STORE_PATH_KEY);
	}

	/**
	 * Zwraca informację czy podpisywać plik PDF jako PAdES
	 * 
	 * @return true gdy podpisywać PDF jako PAdES
	 */
	public boolean isSignPDFAsPAdESEnabled() {
		return getBoolean(SIGN_PDF_AS_PADES_KEY, SIGN_PDF_AS_PADES_VALUE);
	}

	/**
	 * Zwraca informację czy wizualizować podpis PAdES
	 * 
	 * @return true gdy wizualizować podpis PAdES
	 */
	public boolean isPDFSignatureVisualisationEnabled() {
		return getBoolean(SIGN_PDF_VISUALISATION_KEY, SIGN_PDF_VISUALISATION_VALUE);
	}
	
	/**
	 * Zwraca informację czy wizualizować podpis PAdES graficznie
	 * 
	 * @return true gdy wizualizować podpis PAdES graficznie
	 */
	public boolean isPDFSignatureVisualisationGraphicEnabled() {
		return getBoolean(SIGN_PDF_VISUALISATION_GRAPHIC_KEY, SIGN_PDF_VISUALISATION_GRAPHIC_VALUE);
	}

	/**
	 * Zwraca informację czy ustawiać hasło dla podpisu PAdES
	 * 
	 * @return true gdy ustawiać hasło dla podpisu PAdES
	 */
	public boolean isSecurePAdESWithPasswordEnabled() {
		return getBoolean(SIGN_SET_PADES_PASSWORD_KEY, SIGN_SET_PADES_PASSWORD_VALUE);
	}

	/**
	 * Zwraca powód dokonywanego podpisu
	 * 
	 * @return powód dokonywanego podpisu
	 */
	public String getSignReason() {
		// This is null when nothing was stored.
		return getString(SIGN_REASON_KEY);
	}
	
	public boolean isLogToFileEnabled() {
		return getBoolean(LOGGER_LOG_TO_FILE_KEY, LOGGER_LOG_TO_FILE_VALUE);
	}
		
	public boolean isCrashReportSaveToFileEnabled() {
		return getBoolean(LOGGER_ACRA_CRASHREPORT_TO_FILE_KEY, LOGGER_ACRA_CRASHREPORT_TO_FILE_VALUE);
	}
	
	public boolean isCrashReportSendByEmailEnabled() {
		return getBoolean(LOGGER_ACRA_CRASHREPORT_TO_EMAIL_KEY, LOGGER_ACRA_CRASHREPORT_TO_EMAIL_VALUE);
	}
	

	public SignatureLocation getPDFSignatureVisualisationLocation() {
		// Any failure falls back to B12. This includes a null stored value, where valueOf throws,
		// and an unknown name.
		String visualisationLocationPreference = getString(SIGN_PDF_VISUALISATION_LOCATION_KEY);
		SignatureLocation result;
		try {
			result = SignatureLocation.valueOf(visualisationLocationPreference);
		} catch (Exception e) {
			result = SIGN_PDF_VISUALISATION_LOCATION_VALUE;
		}
		return result;
	}


	/**
	 * Getters
	 */

	protected String getString(String key) {
		// All string reads default to null, so callers must handle a missing value.
		return preferences.getString(key, null);
	}

	protected boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	protected boolean getBoolean(String key, boolean def) {
		// A value stored under this key with a non-boolean type makes SharedPreferences throw
		// ClassCastException.
		return preferences.getBoolean(key, def);
	}

	protected int getInteger(String key, int def) {
		return preferences.getInt(key, def);
	}

	/* Static factory methods */

	/**
	 * 
	 * @param ctx
	 *            Context
	 * @return nowa instancja preferencji dla danego kontekstu
	 */
	
	public static Preferences getPreferences(Context ctx) {
		// Each call wraps the default SharedPreferences in a new instance; nothing is cached.
		return new Preferences(ctx);
	}

}
