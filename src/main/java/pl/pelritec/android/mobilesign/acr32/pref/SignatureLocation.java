/*
 * Names a signature position as a column letter followed by a row number, and decodes both parts
 * from the constant's name.
 */
package pl.pelritec.android.mobilesign.acr32.pref;

/**
 * Miejsce wizualizacji podpisu na pierwszej stronie dokumentu PDF: kolumna A (lewa) lub B (prawa)
 * i numer wiersza liczony od góry strony. B12 to prawy dolny róg.
 */
public enum SignatureLocation {
	A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, A11, A12,
	B1, B2, B3, B4, B5, B6, B7, B8, B9, B10, B11, B12;

	/**
	 * @return numer wiersza, od 1 u góry strony.
	 */
	public int getPosition() {
		// Parses the digits after the letter, e.g. B12 gives 12 and A3 gives 3.
		return Integer.parseInt(name().substring(1));
	}

	/**
	 * @return czy miejsce leży w lewej kolumnie (A).
	 */
	public boolean isColumnA() {
		return name().charAt(0) == 'A';
	}
}
