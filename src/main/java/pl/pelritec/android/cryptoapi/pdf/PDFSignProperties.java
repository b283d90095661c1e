/*
 * Defines the property keys under which PDF signing settings are stored, as string constants added
 * to those inherited from SignProperties; values are looked up by these exact strings.
 */
package pl.pelritec.android.cryptoapi.pdf;

import pl.pelritec.android.cryptoapi.SignProperties;

/**
 * Dodanie stałych używanych przy podpisywaniu dokumentów PDF
 */
public class PDFSignProperties extends SignProperties {

	private static final long serialVersionUID = 41750031295247541L;

	// Zestaw właściwości do podpisywania dokumentów PDF
	public static final String SIGNATURE_PAGE_NO = "pdf.signature.page.no";
	public static final String SIGNATURE_NAME = "pdf.signature.name";
	public static final String SIGNATURE_RECTANGLE = "pdf.signature.rectangle";
	public static final String USER_PASSWORD = "pdf.user.password";
	public static final String OWNER_PASSWORD = "pdf.owner.password";
	public static final String SIGNATURE_IMAGE = "pdf.signature.image";
	public static final String SIGNATURE_VISIBLE = "pdf.signature.visible";
	public static final String USE_TIMESTAMP = "pdf.signature.use.timestamp";
	/**
	 * This key and the next use a different prefix from the "pdf." keys above, so any lookup must
	 * use the full string as written.
	 */
	public static final String PADES_PROFILE = "pl.pelritec.procertum.pdf.pades.profile";
	public static final String SIGNATURE_HASH_ALGORITHM_NAME = "pl.pelritec.procertum.pdf.defaultDigestAlg";
}
