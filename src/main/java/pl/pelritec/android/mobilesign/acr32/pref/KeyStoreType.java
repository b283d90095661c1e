package pl.pelritec.android.mobilesign.acr32.pref;

/**
 * Typ keystrore'a używanego do podpisu.
 */
public enum KeyStoreType {
	/**
	 * Karta.
	 */
	CRYPTO_CARD_STORE, 
	/**
	 * Plik keystore'a.
	 */
	FILE_STORE;
}
