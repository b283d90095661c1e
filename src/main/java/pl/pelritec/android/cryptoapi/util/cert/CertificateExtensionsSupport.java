/*
 * Decides whether X.509 certificates carry critical extensions that are not on a fixed list of
 * handled ones, and turns a positive finding into a PKIException. A static flag switches the whole
 * check on or off; it is read once from CommonProperties when the class loads and defaults to
 * true. When the flag is off, the checks still validate their arguments but report no unsupported
 * extension. Each critical OID is looked up in the IAIK form of the certificate and compared with
 * five accepted extensions. The collection check calls the single-certificate check, which calls
 * hasUnsupportedCriticalExtension, which in turn calls the per-OID check.
 */
package pl.pelritec.android.cryptoapi.util.cert;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.qualified.QCStatements;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.exception.PKIException;
import pl.pelritec.android.cryptoapi.internal.CommonProperties;

/**
 * Dodatkowe sprawdzanie nie-kryptograficznych ustawień certyfikatu
 *
 *
 */
public class CertificateExtensionsSupport {

	// logger
	protected static final Logger log = LoggerFactory.getLogger(CertificateExtensionsSupport.class.getSimpleName());

	/**
	 * Set only in the static initializer, so changes to the property after class loading are not
	 * seen.
	 */
	private static boolean unsupportedCriticalExtensionsCheckingEnabled;

	static {
		CommonProperties commProp = CommonProperties.getInstance();
		// Checking defaults to enabled; a failed property read is logged and keeps this default.
		Boolean checkUnsupportedCritExt = true;
		String propName = "pl.pelritec.procertum.util.cert.CertificateExtensionsSupport.unsupportedCriticalExtensionsCheckingEnabled";
		try
		{
			// Boolean.valueOf gives true only for the text "true" in any letter case, so any other
			// configured value disables checking.
			checkUnsupportedCritExt = Boolean.valueOf(commProp.getProperty(propName, checkUnsupportedCritExt.toString())).booleanValue();
		}
		catch (Exception e)
		{
			log.warn("Błąd w czasie odczytu '" + propName + "' z pliku ustawień", e);
		}
		unsupportedCriticalExtensionsCheckingEnabled = checkUnsupportedCritExt;
		if(log.isDebugEnabled()) log.debug(propName + " = " + unsupportedCriticalExtensionsCheckingEnabled);
	}

	/**
	 * Metoda zwracająca informację o tym, czy włączone jest sprawdzanie nieobsługiwanych rozszerzeń krytycznych.
	 */
	public static synchronized boolean isUnsupportedCriticalExtensionsCheckingEnabled() {
		log.debug("Sprawdzam 'unsupportedCriticalExtensionsCheckingEnabled': "+unsupportedCriticalExtensionsCheckingEnabled);
		return unsupportedCriticalExtensionsCheckingEnabled;
	}
	
	/**
	 * Metoda sprawdzająca czy wewnątrz certyfikatu istnieje nieobsługiwane rozszerzenie krytyczne.
	 * Jeżeli tak to metoda zwraca true, w innym wypadku zwraca false.
	 */
	public static boolean hasUnsupportedCriticalExtension(X509Certificate cert) throws CertificateException {

		if (log.isDebugEnabled()) log.debug("Sprawdzanie czy w certyfikacie występują nieobsługiwane rozszerzenia krytyczne"
				+ " (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");

		if(cert==null) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}

		boolean retValue = false;

		// When checking is disabled, the certificate's extensions are not inspected at all.
		if(!CertificateExtensionsSupport.isUnsupportedCriticalExtensionsCheckingEnabled()) {
			if (log.isDebugEnabled()) log.debug("Sprawdzanie nieobsługiwanych rozszerzeń krytycznych wyłączone. Zwracam 'false'");
			retValue = false;
		}
		else {
			// getCriticalExtensionOIDs returns null when the certificate has no extensions, which
			// leaves the result false.
			Set<String> criticalOids = cert.getCriticalExtensionOIDs();
			if(criticalOids!=null) {
				// The loop stops at the first unsupported critical OID; the iteration order of the
				// set does not change the result.
				for (String oid : criticalOids) {
					boolean unsupported = CertificateExtensionsSupport.isUnsupportedCriticalExtension(cert, oid);
					if(unsupported) {
						retValue = true;
						break;
					}
				}              
			}
		}//else [if (!CertificateExtensionsSupport.isUnsupportedCriticalExtensionsCheckingEnabled()]

		return retValue;
	}

	/**
	 * Metoda sprawdzająca czy wewnątrz certyfikatu istnieje nieobsługiwane rozszerzenie krytyczne.
	 * Jeżeli tak to metoda rzuca wyjątek PKIException.
	 */
	public static void checkUnsupportedCriticalExceptions(X509Certificate cert) throws CertificateException, PKIException {

		if (log.isDebugEnabled()) log.debug("Sprawdzanie czy w certyfikacie występują nieobsługiwane rozszerzenia krytyczne"
				+ " (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");

		if(cert==null) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}

		// The disabled case is tested here and again inside hasUnsupportedCriticalExtension;
		// either test alone stops the check.
		if(!CertificateExtensionsSupport.isUnsupportedCriticalExtensionsCheckingEnabled()) {
			if (log.isDebugEnabled()) log.debug("Sprawdzanie nieobsługiwanych rozszerzeń krytycznych wyłączone.");
		}
		else {
			if (CertificateExtensionsSupport.hasUnsupportedCriticalExtension(cert)) {
				// The exception carries the certificate's subject and serial number text as its
				// detail.
				throw new PKIException(PKIErrorCode.CERTIFICATE_HAS_UNSUPPORTED_CRITICAL_EXTENSION, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));                 
			}
		}//else
	}

	/**
	 * Sprawdzenie czy z podanych w parametrze certyfikatów któryś ma nieobsługiwane rozszerzenia krytyczne;
	 * w takim wypadku metoda rzuca wyjątek.
	 * @param certs kolekcja certyfikatów do sprawdzenia
	 * @throws PKIException certyfikat ma nieobsługiwane rozszerzenie krytyczne
	 */
	public static void checkUnsupportedCriticalExtensions(Collection<X509Certificate> certs) throws CertificateException, PKIException {

		// Null arguments are rejected before the flag is consulted, so they fail even when
		// checking is disabled.
		if (certs==null) {
			if (log.isDebugEnabled()) log.debug("'certs' is null");
			throw new IllegalArgumentException("'certs' is null");
		}
		else if(certs.contains(null)) {
			throw new IllegalArgumentException("'certs' collection mustn't contain null");
		}

		if (log.isDebugEnabled()) log.debug("Sprawdzanie czy w certyfikatach (" + certs.size() + ") występują nieobsługiwane rozszerzenia krytyczne");

		if(!CertificateExtensionsSupport.isUnsupportedCriticalExtensionsCheckingEnabled()) {
			if (log.isDebugEnabled()) log.debug("Sprawdzanie nieobsługiwanych rozszerzeń krytycznych wyłączone.");
		}
		else {
			// Certificates are checked in iteration order and the first offending one throws, so
			// later certificates are not examined.
			for (X509Certificate cert : certs) {
				CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(cert);
			}
		}
	}

	/**
	 * Metoda sprawdza, czy podane rozszerzenie certyfikatu jest krytyczne i nieobsługiwane przez bibliotekę.
	 * @return true jeżeli rozszerzenie jest krytyczne i nieobsługiwane
	 */
	public static boolean isUnsupportedCriticalExtension(X509Certificate cert, String oid) throws CertificateException {        
		boolean res = false;
		if( (cert==null) || (oid==null) ) {
			if (log.isDebugEnabled()) log.debug("'cert' or 'oid' is null");
			throw new IllegalArgumentException("'cert' or 'oid' is null");
		}
		else {
			if (log.isDebugEnabled()) log.debug("Sprawdzanie czy biblioteka obsługuje podane rozszerzenie krytyczne"
					+ " (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ", oid: " + oid + ")");

			if(!CertificateExtensionsSupport.isUnsupportedCriticalExtensionsCheckingEnabled()) {
				if (log.isDebugEnabled()) log.debug("Sprawdzanie nieobsługiwanych rozszerzeń krytycznych wyłączone. Zwracam 'false'");
				res = false;
			}
			else {
				iaik.x509.X509Certificate iaikCert = CertificateUtils.convert(cert);
				// The OID arrives as the dotted-decimal string reported by the JDK certificate and
				// is turned into an IAIK ObjectID for the lookup in the converted certificate.
				ObjectID objectId = new ObjectID(oid);
				V3Extension ext;
				try {
					ext = iaikCert.getExtension(objectId);
				} catch(X509ExtensionInitException e) {
					if (log.isDebugEnabled()) log.debug("Nie można odczytać rozszerzenia z certyfikatu"
							+ "(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; oid: " + oid +")",
							e);
					// wyciagamy informacje o tym, czy rozszerzenie jest krytyczne z wyjatku; jezeli nie bylo krytyczne, to
					// zwracamy false, w innym przypadku true
					if (e.isCriticalExtension()) {
						res = true;
					}
					else {
						res = false;
					}
					return res;
				}
				// No extension with this OID in the certificate means there is nothing unsupported
				// to report.
				if(ext==null) {
					res = false;
				}
				else {
					res = isUnsupportedCriticalExtension(ext);
				}//else [if(ext==null)]
			}//else [if(!CertificateExtensionsSupport.isUnsupportedCriticalExtensionsCheckingEnabled())]
		}//else
		return res;
	}

	private static boolean isUnsupportedCriticalExtension(V3Extension ext) {
		// The assertion runs only when assertions are enabled; the sole caller passes a non-null
		// extension.
		assert ext!=null:"'ext' mustn't be null";

		boolean res = false;
		// Non-critical extensions may be ignored by a verifier under X.509 rules, so they never
		// count as unsupported.
		if(!ext.isCritical()) {
			res = false;
		}
		else {
			// OIDs are compared as dotted strings against the accepted list; any critical
			// extension not on it is reported as unsupported.
			if(Arrays.asList(FULLY_SUPPORTED_CRITICAL_EXTENSIONS).contains(ext.getObjectID().getID())) {
				res = false;
			}
			else {
				res = true;
			}
		}//else

		return res;
	}

	/**
	 * The five critical extensions treated as handled are key usage, extended key usage,
	 * certificate policies, qualified certificate statements and basic constraints, each
	 * identified by the dotted OID of its IAIK extension class.
	 */
	private static final String[] FULLY_SUPPORTED_CRITICAL_EXTENSIONS =
	{
		KeyUsage.oid.getID(), 
		ExtendedKeyUsage.oid.getID() ,
		CertificatePolicies.oid.getID(), 
		QCStatements.oid.getID(), 
		BasicConstraints.oid.getID()
	};
}
