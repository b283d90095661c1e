package pl.pelritec.android.cryptoapi;

import java.util.Properties;

/**
 * Właściwości negocjowane między aplikacją a biblioteką
 * Moduł: Podpis 
 * Klasa zarządzająca parametrami modułu podpisu
 * Parametry:
 * <ul> 
 * 	<li>pl.pelritec.procertum.sign.role                                      - rola używana przy podpisie
 *  <li>pl.pelritec.procertum.sign.signatureProductionPlace.city             - miasto
 *  <li>pl.pelritec.procertum.sign.signatureProductionPlace.postalCode       - kod pocztowy
 *  <li>pl.pelritec.procertum.sign.signatureProductionPlace.stateOrProvince  - stan/województwo
 *  <li>pl.pelritec.procertum.sign.signatureProductionPlace.countryName      - nazwa kraju
 *  <li>pl.pelritec.procertum.unixades.keyName       					- nazwa klucza prywatnego
 *  <li>pl.pelritec.procertum.xades.reference.canonicalizationMethod       	- Identifier of a canonicalization algorithm;
 *  <li>"pl.pelritec.procertum.xades.signedInfo.canonicalizationMethod"		- Canonicalization method algorithm (in ds:SignedInfo element);
 *  <li>"pl.pelritec.procertum.xades.envelopedReferenceRequiresId"			- Whether reference to enveloped data requires Id of ds:Signature element.
 * </ul>
 */
public class SignProperties extends BaseProperties {

	/**
	 * The place where the signature was made, with four separate keys. Any subset may be set.
	 */
	public final static String SIGNATURE_PRODUCTION_PLACE_CITY = "pl.pelritec.procertum.sign.signatureProductionPlace.city"; 
	public final static String SIGNATURE_PRODUCTION_PLACE_COUNTRY_NAME = "pl.pelritec.procertum.sign.signatureProductionPlace.countryName";
	public final static String SIGNATURE_PRODUCTION_PLACE_POSTAL_CODE = "pl.pelritec.procertum.sign.signatureProductionPlace.postalCode"; 
	public final static String SIGNATURE_PRODUCTION_PLACE_STATE_OR_PROVINCE = "pl.pelritec.procertum.sign.signatureProductionPlace.stateOrProvince";
	/**
	 * The keys here all share the prefix pl.pelritec.procertum.sign.
	 */
	public final static String COMMITMENT_TYPE_INDICATION = "pl.pelritec.procertum.sign.commitmentTypeIndication";
	public final static String SIGNER_ROLE = "pl.pelritec.procertum.sign.role";
	public final static String SIGNER_DECLARATION = "pl.pelritec.procertum.sign.signer.declaration";
	public final static String ATTRIBUTE_CERTIFICATE = "pl.pelritec.procertum.sign.attribute.certificate";
	
	/**
	 * The canonicalization applied to each reference. The next key sets the one for ds:SignedInfo.
	 */
	public final static String REFERENCE_CANONICALIZATION_METHOD = "pl.pelritec.procertum.xades.reference.canonicalizationMethod";
	public final static String SIGNED_INFO_CANONICALIZATION_METHOD = "pl.pelritec.procertum.xades.signedInfo.canonicalizationMethod";
	
	/**
	 * This key uses the unixades prefix, not xades like its neighbours.
	 */
	public final static String SIGNATURE_KEY_NAME = "pl.pelritec.procertum.unixades.keyName";
	
	/**
	 * Whether a reference to enveloped data requires the Id of the ds:Signature element.
	 */
	public final static String ENVELOPED_REFERENCE_REQUIRES_ID = "pl.pelritec.procertum.xades.envelopedReferenceRequiresId";
	
	/**
	 * These content keys carry no pl.pelritec prefix, unlike every other key here.
	 */
	public final static String CONTENT_DESCRIPTION = "content.description";
	public final static String CONTENT_TYPE = "content.type";
	public final static String CONTENT_FILENAME = "content.filename";
	
	
	/**
	 * The time-stamp authority server address. The next two keys set the client certificate and
	 * private key used with it.
	 */
	public final static String TSA_ADDRESS = "pl.pelritec.procertum.tst.tsaServerAddress";
	public final static String CLIDE_CLIENT_CERTIFICATE = "pl.pelritec.procertum.tst.clide.certificate";
	public final static String CLIDE_CLIENT_KEY = "pl.pelritec.procertum.tst.clide.privateKey";
	
	public SignProperties() {
	}

	/**
	 * Lookup order is this table, then defaults, then CommonProperties.
	 */
	public SignProperties(Properties defaults) {
		super(defaults);
	}

}
