package pl.pelritec.android.cryptoapi;

import java.util.Properties;

/**
 * Keys not set here fall back through BaseProperties to CommonProperties.
 */
public class VerifyProperties extends BaseProperties {

	/**
	 * Włącza ścisłe sprawdzanie atrybutu certyfikatu podpisującego.
	 */
	public final static String STRICT_SIGNING_CERTIFICATE_ATTRIBUTE_CHECK =
		"pl.pelritec.procertum.strictSigningCertificateAttributeCheck";
	
	/**
	 * Weryfikacja podpisu w oparciu o skróty z podpisu
	 * zamiast o oryginalne dane.
	 */
	public final static String VERIFY_BY_HASH =
		"pl.pelritec.procertum.verifyByHash";
	

	public VerifyProperties() {
	}

	/**
	 * These defaults are consulted before CommonProperties.
	 */
	public VerifyProperties(Properties defaults) {
		super(defaults);
	}

}
