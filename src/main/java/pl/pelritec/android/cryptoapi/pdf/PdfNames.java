package pl.pelritec.android.cryptoapi.pdf;

import com.lowagie.text.pdf.PdfName;

/**
 * Klasa zawierająca nazwy obiektów PDF używane przy obsłudze podpisów,
 * w postaci statycznych instancji klasy {@link PdfName}.
 */
public class PdfNames {

	/**
	 * Typ słownika podpisu będącego znacznikiem czasu dokumentu.
	 */
	public static final PdfName DOCUMENT_TIMESTAMP = new PdfName("DocTimeStamp");

	/**
	 * These must match the PDF name text exactly, since PdfName comparison is character-exact.
	 */
	public static final PdfName ETSI_RFC3161 = new PdfName("ETSI.RFC3161");

	public static final PdfName ADBE_PKCS7_DETACHED = new PdfName("adbe.pkcs7.detached");

	public static final PdfName ETSI_CADES_DETACHED = new PdfName("ETSI.CAdES.detached");
}
