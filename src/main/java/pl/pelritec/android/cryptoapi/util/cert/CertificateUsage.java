package pl.pelritec.android.cryptoapi.util.cert;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AVA;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.smime.ess.utils.ESSUtil;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.qualified.structures.QCStatement;
import iaik.x509.extensions.qualified.structures.QCSyntaxV1;
import iaik.x509.extensions.qualified.structures.QCSyntaxV2;
import iaik.x509.extensions.qualified.structures.etsi.QcEuCompliance;
import iaik.x509.extensions.qualified.structures.etsi.QcEuLimitValue;
import iaik.x509.extensions.qualified.structures.etsi.QcEuRetentionPeriod;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.certificatestoremanager.CertificationPath;
import pl.pelritec.android.cryptoapi.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.android.cryptoapi.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.android.cryptoapi.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.exception.PKIException;
import pl.pelritec.android.cryptoapi.internal.CommonProperties;
import pl.pelritec.android.cryptoapi.util.keyidentifier.KIGenerator;
import pl.pelritec.android.cryptoapi.util.principal.PrincipalUtils;
import pl.pelritec.x509.extensions.qualified.structures.SubjectSignatureTypeQCStatement;

/**
 * Static checks of what an X.509 certificate may be used for, based on KeyUsage, ExtendedKeyUsage,
 * BasicConstraints, AKI/SKI and QCStatements. Several checks depend on CommonProperties entries,
 * which are read again on every call, so a configuration change applies to the next check.
 */
public class CertificateUsage {

	/**
	 * Nazwa parametru konfiguracyjnego decydujacego, czy przy dopasowaniu AKI do certyfikatu
	 * sprawdzac zarowno keyIdentifier, jak i authorityCertIssuer z authorityCertSerialNumber.
	 */
	public static final String CHECK_AKI_BOTH_KI_AND_ISSUER_SERIAL_PROPERTY_STRING = "pl.pelritec.android.cryptoapi.checkAkiBothKiAndIssuerSerial";

	protected static final Logger log = LoggerFactory.getLogger(CertificateUsage.class.getSimpleName());

	private static boolean getCheckAkiBothKiAndIssuerSerial() {
		// The literal must stay equal to CHECK_AKI_BOTH_KI_AND_ISSUER_SERIAL_PROPERTY_STRING.
		// BooleanUtils.toBoolean accepts true, on, yes, y and t in any case; any other value,
		// including the default "false", turns the extra check off.
		String prop = CommonProperties.getInstance().getProperty("pl.pelritec.android.cryptoapi.checkAkiBothKiAndIssuerSerial", "false").trim();
		boolean res = BooleanUtils.toBoolean(prop);
		return res;
	}

	/**
	 * Zwraca informacje czy certyfikat jest przeznaczony do TimeStamping<br><br>
	 * W przypadku braku w konfiguracji
	 * <code>pl.pelritec.android.cryptoapi.disableTimeStampingCertUsageCheck</code> (lub z parametrem rownym "false"),
	 * nastapi sprawdzenie czy rozszerzenie ExtendedKeyUsage zawiera OID <code>id-kp-timeStamping</code>. Jesli
	 * nie, metoda zwroci false, w przeciwnym wypadku - true.<br><br>
	 * W przypadku wylaczonego sprawdzania ExtendedKeyUsage (property
	 * <code>pl.pelritec.android.cryptoapi.disableTimeStampingCertUsageCheck</code>
	 * ustawione na "true") metoda zwraca zawsze true.
	 * 
	 * @param cert certyfikat
	 * @return true - jesli ustawione rozszerzenie ExtendedKeyUsage pozwala na uzycie certyfikatu dla TimeStamping,
	 * false - w przeciwnym wypadku
	 */
	public static boolean isForTimeStamping(X509Certificate cert) {
		boolean result = true;
		// Only the exact value "true", after trimming, skips the check.
		if (!CommonProperties.getInstance().getProperty("pl.pelritec.android.cryptoapi.disableTimeStampingCertUsageCheck", "false").trim().equals("true")) {
			try {
				// Any value other than exactly "false", after trimming, selects the strict mode
				// below.
				if (CommonProperties.getInstance().getProperty("pl.pelritec.android.cryptoapi.enableStrictRfc3161TsaCertUsageCheck", "false").trim().equals("false")) {
					ObjectID[] usages = getExtendedKeyUsages(cert);
					// Default mode: timeStamping may appear among other purposes, and the
					// extension may be non-critical.
					result = usages == null ? false : Arrays.asList(getExtendedKeyUsages(cert)).contains(ExtendedKeyUsage.timeStamping);
				} else { // 'strict' mode
					// Strict mode needs a critical extension whose only purpose is timeStamping.
					// anyExtendedKeyUsage makes the constraints null, so it fails here.
					ObjectID[] usages = getExtendedKeyUsageConstraints(cert);
					if (usages == null) {
						if (log.isDebugEnabled())
							log.debug( "'extendedKeyUsage' nie jest krytyczne lub nie jest określone - cert nie nadaje się dla TSA" + "(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
						result = false;
					} else if (usages.length != 1) {
						if (log.isDebugEnabled())
							log.debug( "'extendedKeyUsage' zawiera więcej niż jedno użycie - cert nie nadaje się dla TSA" + "(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
						result = false;
					} else if (!ExtendedKeyUsage.timeStamping.equals(usages[0])) {
						if (log.isDebugEnabled())
							log.debug( "'extendedKeyUsage' nie zawiera użycia 'id-kp-timeStamping' - cert nie nadaje się dla TSA" + "(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
						result = false;
					} else {
						log.info("'extendedKeyUsage' spełnia warunki dla TSA (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
					}
				}
			} catch (CertificateException e) {
				if (log.isDebugEnabled())
					log.debug("nie można odczytać 'extendedKeyUsage' - cert nie nadaje się dla TSA");
				// An unreadable extension makes the certificate unfit instead of propagating an
				// exception.
				result = false;
			}
		}
		return result;
	}

	/**
	 * True only if ExtendedKeyUsage lists ocspSigning, whether or not the extension is critical. A
	 * missing or unparsable extension gives false.
	 */
	public static boolean isForOCSPSigning(X509Certificate cert) {
		boolean result = false;

		ExtendedKeyUsage extKeyUsage;
		try {
			extKeyUsage = (ExtendedKeyUsage) cert.getExtension(ExtendedKeyUsage.oid);
		} catch (X509ExtensionInitException e) {
			log.error("", e);
			return result;
		}
		if (extKeyUsage != null) {
			ObjectID[] ids = extKeyUsage.getKeyPurposeIDs();
			for (int i = 0; i < ids.length; i++) {
				if (ExtendedKeyUsage.ocspSigning.equals(ids[i]))
					return true;
			}
			return result;
		} else {
			log.debug("Brak rozszerzenia ExtendedKeyUsage w certyfikacie (cert: " +
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			return result;
		}
	}

	/**
	 * True only if ExtendedKeyUsage lists the DVCS signing purpose, whether or not the extension
	 * is critical. A missing or unparsable extension gives false.
	 */
	public static boolean isForDVCS(X509Certificate cert) {
		ExtendedKeyUsage extKeyUsage;
		try {
			extKeyUsage = (ExtendedKeyUsage) cert.getExtension(ExtendedKeyUsage.oid);
		} catch (X509ExtensionInitException e) {
			log.error("", e);
			return false;
		}
		if (extKeyUsage != null) {
			ObjectID[] ids = extKeyUsage.getKeyPurposeIDs();
			for (int i = 0; i < ids.length; i++) {
				if (ids[i].equals(pl.pelritec.android.cryptoapi.ObjectID.dvcsSigning))
					return true;
			}
			return false;
		} else {
			log.debug("Brak ExtKeyUsage w certyfikacie: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			return false;
		}
	}

	/**
	 * Accepts only a certificate whose KeyUsage has nonRepudiation as its single bit and whose
	 * ExtendedKeyUsage does not restrict usage. A null certificate throws instead of returning
	 * false.
	 */
	public static boolean isForNonRepudiationOnly(java.security.cert.X509Certificate cert) throws CertificateException {
		boolean result = false;

		if (cert == null) {
			throw new IllegalArgumentException("cert is null");
		}

		boolean[] keyUsage = cert.getKeyUsage();
		// A certificate without KeyUsage is never non-repudiation-only.
		if (keyUsage == null) {
			log.debug("Certyfikat nie jest certyfikatem kwalifikowanym, brak rozszerzenia KeyUsage (" +
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			return result;
		}
		// KeyUsage bit order: 0 digitalSignature, 1 nonRepudiation, 2 keyEncipherment, 3
		// dataEncipherment, 4 keyAgreement, 5 keyCertSign, 6 cRLSign, 7 encipherOnly, 8
		// decipherOnly.
		if (keyUsage[0] == false && keyUsage[1] == true && keyUsage[2] == false
				&& keyUsage[3] == false && keyUsage[4] == false && keyUsage[5] == false
				&& keyUsage[6] == false && keyUsage[7] == false && keyUsage[8] == false
				&& extKeyUsageAllowsNonRepudationOnly(cert)) {
			result = true;
		} else {
			log.debug("Certyfikat nie jest certyfikatem kwalifikowanym, nieprawidłowa wartość KeyUsage (" + 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}

		return result;
	}

	/**
	 * Zwraca informacje czy certyfikat jest kwalifikowany.
	 * 
	 * @param cert certyfikat
	 * @return true - jesli certyfikat jest kwalifikowany, false - w przeciwnym wypadku
	 */
	public static boolean isQualified(java.security.cert.X509Certificate cert) throws CertificateException {
		boolean result = false;

		if (cert == null) {
			throw new IllegalArgumentException("cert is null");
		}

		// Non-repudiation-only is a precondition, so QCStatements are parsed only for certificates
		// that pass it.
		if (isForNonRepudiationOnly(cert) == false) {
			return result;
		}

		// Every statement present must appear in this list. A single statement outside it makes
		// the certificate non-qualified.
		List<ObjectID> qualifiedQcStatementsOids = new ArrayList<ObjectID>();
		//zbior oidow statement QC odpowiadajacych certyfikatowi qualified
		qualifiedQcStatementsOids.add(QCSyntaxV1.statementID);
		qualifiedQcStatementsOids.add(QCSyntaxV2.statementID);
		qualifiedQcStatementsOids.add(QcEuCompliance.statementID);
		qualifiedQcStatementsOids.add(QcEuLimitValue.statementID);
		qualifiedQcStatementsOids.add(QcEuRetentionPeriod.statementID);
		qualifiedQcStatementsOids.add(new ObjectID("0.4.0.1862.1.4"));
		// The SubjectSignatureTypeQCStatement is accepted only when the issuer's country attribute
		// is PL, compared case-insensitively.
		if (isCertFromCountry(cert, "PL")) {
			qualifiedQcStatementsOids.add(SubjectSignatureTypeQCStatement.statementID);
		}

		X509Certificate iaikCert = ESSUtil.convertCertificate(cert);
		try {
			// brak rozszerzenia QCStatements jest dopuszczalny
			QCStatements qcStatementsAttr = (QCStatements) iaikCert.getExtension(QCStatements.oid);
			// Without the QCStatements extension, or with an empty one, the certificate passes on
			// the KeyUsage and ExtendedKeyUsage test alone.
			if (qcStatementsAttr != null) {
				QCStatement[] qcStatements = qcStatementsAttr.getQCStatements();
				for (QCStatement qcStatement : qcStatements) {
					ObjectID statementID = qcStatement.getStatementID();
					boolean qualifiedQCStatement = false;
					for (ObjectID oid : qualifiedQcStatementsOids) {
						if (oid.equals(statementID)) {
							qualifiedQCStatement = true;
							break;
						}
					}
					if (qualifiedQCStatement == false) {
						return result;
					}
				}
			}

		} catch (X509ExtensionInitException e) {
			log.error("Błąd podczas parsowania certyfikatu", e);
			// An unreadable QCStatements extension is reported as an exception, not as a false
			// result.
			throw new CertificateException(e);
		}

		result = true;
		return result;
	}

	/**
	 * Zwraca informacje czy wystawca certyfikatu jest z danego kraju.
	 * 
	 * @param cert certyfikat
	 * @param countryCode kod kraju
	 */
	private static boolean isCertFromCountry(java.security.cert.X509Certificate cert, String countryCode) throws CertificateException {
		boolean result = false;
		if (cert == null) {
			throw new IllegalArgumentException("cert is null");
		}

		if (cert instanceof X509Certificate) {
			cert = CertificateUtils.convert((X509Certificate)cert);
		}

		// A blank country code matches no certificate.
		if (StringUtils.isBlank(countryCode)) {
			return result;
		}

		List<AVA> avAs;
		String country = null;
		try {
			avAs = PrincipalUtils.getAVAs(new Name(cert.getIssuerX500Principal().getEncoded()));
		} catch (CodingException e) {
			log.error("Błąd podczas parsowania certyfikatu", e);
			throw new CertificateException(e);
		}
		// If the issuer name has several country attributes, the last one wins. With none, country
		// stays null and the result is false.
		for (AVA ava : avAs) {
			if (ava.getType().equals(ObjectID.country)) {
				country = ava.getValue().toString();
			}
		}
		if (countryCode.equalsIgnoreCase(country)) {
			result = true;
		}
		return result;
	}

	/**
	 * Zwraca informacje czy certyfikat moze byc uzywany przy podpisywaniu list CRL.<br><br>
	 * Sprawdzane jest pole cRLSign rozszerzenia KeyUsage. Jesli rozszerzenie nie wystepuje
	 * lub pole jest ustawione, wowczas metoda zwraca true, w przeciwnym wypadku - false.
	 * 
	 * @param cert certyfikat
	 * @return true - jesli rozszerzenie KeyUsage pozwala na uzycie certyfikatu do podpisywania list CRL,
	 * false - w przeciwnym wypadku
	 */
	public static boolean isForCRLSign(X509Certificate cert) {
		boolean result = true;
		boolean[] keyUsage = cert.getKeyUsage();

		// Bit 6 is cRLSign. A missing KeyUsage extension permits CRL signing.
		if ((keyUsage != null) && (!keyUsage[6])) {
			log.debug("Nieprawidłowy certyfikat podpisujący listy CRL (" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			result = false;
		}

		return result;
	}

	/**
	 * Sprawdza czy certyfikat moze byc uzyty do podpisania innych certyfikatow.
	 * 
	 * @param cert sprawdzany certyfikat
	 * @return true - jesli certyfikat moze byc uzyty do podpisu innego certyfikatu, false - w przeciwnym wypadku
	 */
	public static boolean isForKeyCertSign(java.security.cert.X509Certificate cert) {
		boolean res = false;
		boolean[] keyUsage = cert.getKeyUsage();

		// Bit 5 is keyCertSign.
		if (keyUsage == null) {
			//Jesli brak rozszerzenia keyUsage, wowczas certyfikat moze podpisywac certyfikaty
			res = true;
		} else if (keyUsage[5]) {
			res = true;
		}

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Rozszerzenie 'keyUsage' ").append(res ? "" : "NIE ").
					append("pozwala na podpisywanie certyfikatów (cert: ").
					append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert)).
					append(")").toString());}

		return res;
	}

	/**
	 * Sprawdza czy certyfikat ma ustawiona flage cA.<br><br>
	 * W przypadku braku w konfiguracji <code>pl.pelritec.android.cryptoapi.util.cert.allowCaWithoutCaFlag</code> 
	 * (lub z parametrem rownym "false"), badana jest wartosc flagi
	 * cA w rozszerzeniu BasicConstraints.<br><br>
	 * Jesli parametr ma wartosc logiczna true, wowczas sprawdzenie jest pomijane, metoda bezwarunkowo zwraca wartosc true
	 * 
	 * @param cert certyfikat
	 * @return true - jesli rozszerzenie BasicConstraints ma ustawiona wartosc pola cA = true,
	 * true - w przypadku ustawienia w konfiguracji <code>pl.pelritec.android.cryptoapi.util.cert.allowCaWithoutCaFlag</code>
	 * na "true", false - w przeciwnym wypadku
	 */
	public static boolean isCaCert(java.security.cert.X509Certificate cert) {
		boolean isCa = true;

		// With the option set, the result is true without looking at the certificate.
		if (BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.android.cryptoapi.util.cert.allowCaWithoutCaFlag", "false"))) {
			log.debug("Sprawdzanie czy certyfikat ma ustawioną flagę cA w BasicConstraints wyłączone");
		} else {
			// getBasicConstraints is -1 when the certificate is not a CA, including when
			// BasicConstraints is absent. Values of 0 and above count as a CA.
			if (cert.getBasicConstraints() < 0) {
				isCa = false;
			}
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("Sprawdzany certyfikat (").
						append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert)).append(") ").
						append(isCa ? "MA ustawioną flagę" : "NIE MA ustawionej flagi").
						append(" cA w BasicConstraints na TRUE)").toString());
			}
		}

		return isCa;
	}

	/**
	 * Metoda weryfikuje czy certyfikat przystosowany jest do skladania podpisu kwalifikowanego 
	 * oraz czy wydawany jest przez kwalifikowana jednostke certyfikacji
	 */
	public static void checkIsInQualifiedPath(java.security.cert.X509Certificate cert) throws 
	CertificateException, 
	UniCertificateStoreManagerException, 
	IOException, 
	PKIException {

		if (!isQualified(cert)) {
			throw new PKIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}

		UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
		CertificationPath path = null;
		// A PKIException while building the path is only logged. It is treated like a missing
		// path, so the caller gets the not-issued-by-qualified error instead.
		try {
			path = csm.getCertificationPath(cert);
		} catch (PKIException e) {
			log.error("", e);
		}
		if (path == null || path.isQualified() == false) {
			throw new PKIException(PKIErrorCode.CERTIFICATE_IS_NOT_ISSUED_BY_QUALIFIED_DISTRIBUTION_POINT, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
		return;
	}

	/**
	 * Zwraca tablice identyfikatow dozwolonych uzyc kluczy z certyfikatu.
	 * 
	 * @param cert certyfikat
	 * @return tablica identyfikatow (pusta, jesli brak rozszerzenia lub nie mozna go odczytac)
	 * @throws CertificateException
	 */
	public static ObjectID[] getExtendedKeyUsages(java.security.cert.X509Certificate cert) throws CertificateException {
		X509Certificate iaikCert = CertificateUtils.convert(cert);

		List<ObjectID> keyUsages = new ArrayList<ObjectID>();
		ExtendedKeyUsage extKeyUsage;
		try {
			extKeyUsage = (ExtendedKeyUsage) iaikCert.getExtension(ExtendedKeyUsage.oid);
		} catch (X509ExtensionInitException e) {
			log.error("", e);
			// A missing or unreadable extension gives an empty array, never null. Criticality is
			// ignored here.
			return keyUsages.toArray(new ObjectID[keyUsages.size()]);
		}
		if (extKeyUsage != null) {
			ObjectID[] ids = extKeyUsage.getKeyPurposeIDs();
			for (int i = 0; i < ids.length; i++) {
				keyUsages.add(ids[i]);
			}
			return keyUsages.toArray(new ObjectID[keyUsages.size()]);
		} else {
			log.debug("Brak ExtKeyUsage w certyfikacie: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			return keyUsages.toArray(new ObjectID[keyUsages.size()]);
		}
	}

	/**
	 * Zwraca tablice opisów dozwolonych uzyc kluczy z certyfikatu w locale domyslnym JVM
	 * 
	 * @param cert certyfikat
	 * @return tablica opisow
	 * @throws CertificateException
	 */
	public static String[] getExtendedKeyUsageStrings(java.security.cert.X509Certificate cert)
			throws CertificateException {
		return getExtendedKeyUsageStrings(cert, Locale.getDefault());
	}

	/**
	 * Zwraca tablice opisow dozwolonych uzyc kluczy z certyfikatu.
	 * 
	 * @param cert certyfikat
	 * @param locale jezyk, w ktorym ma byc zwrocony opis
	 * @return tablica opisow
	 * @throws CertificateException
	 */
	public static String[] getExtendedKeyUsageStrings(java.security.cert.X509Certificate cert, Locale locale)
			throws CertificateException {
		// A null locale falls back to the JVM default.
		if (locale == null) {
			locale = Locale.getDefault();
		}
		String[] extendedKeyUsages;
		ObjectID[] oids = CertificateUsage.getExtendedKeyUsages(cert);
		extendedKeyUsages = pl.pelritec.android.cryptoapi.ExtendedKeyUsage.getDescriptions(oids, locale);
		return extendedKeyUsages;
	}

	/**
	 * Zwraca opisy dozwolonych uzyc kluczy z certyfikatu
	 * 
	 * @param cert certyfikat
	 * @return tablica opisow
	 * @throws CertificateException
	 */
	public static String[] getKeyUsageStrings(java.security.cert.X509Certificate cert) throws CertificateException {
		return getKeyUsageStrings(cert, Locale.getDefault());
	}

	/**
	 * Zwraca opisy pol rozszerzenia KeyUsage certyfikatu (opisy sa zawsze po polsku).
	 * 
	 * @param cert certyfikat
	 * @param locale jezyk opisow
	 * @return tablica opisow
	 * @throws CertificateException
	 */
	public static String[] getKeyUsageStrings(java.security.cert.X509Certificate cert, Locale locale)
			throws CertificateException {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		X509Certificate iaikCert = CertificateUtils.convert(cert);

		List<String> keyUsages = new ArrayList<String>();

		boolean[] keyUsage = iaikCert.getKeyUsage();
		if (keyUsage != null) {
			// Indexes follow the KeyUsage bit order. Only set bits produce a label, and a missing
			// extension gives an empty array.
			if (keyUsage[0])
				keyUsages.add("Podpis cyfrowy");
			if (keyUsage[1])
				keyUsages.add("Realizacja usług niezaprzeczalności");
			if (keyUsage[2])
				keyUsages.add("Wymiana kluczy");
			if (keyUsage[3])
				keyUsages.add("Szyfrowanie danych");
			if (keyUsage[4])
				keyUsages.add("Uzgadnianie kluczy");
			if (keyUsage[5])
				keyUsages.add("Podpisywanie certyfikatu");
			if (keyUsage[6])
				keyUsages.add("Podpisywanie list CRL");
			if (keyUsage[7])
				keyUsages.add("Tylko szyfrowanie");
			if (keyUsage[8])
				keyUsages.add("Tylko deszyfrowanie");
		}

		return keyUsages.toArray(new String[keyUsages.size()]);
	}

	/**
	 * Sprawdza czy podana sciezka certyfikacji zachowuje sie zgodnie z rozszerzeniem BasicConstraints i ograniczeniem
	 * <code>pathLenConstraint</code>.
	 * 
	 * @param certPath sciezka certyfikacji
	 * @return pierwszy certyfikat niespelniajacy warunkow rozszerzenia 'BasicConstraints' lub null (zerowa dlugosc sciezki
	 * lub <code>pathLenConstraint</code> nie naruszone).
	 */
	public static java.security.cert.X509Certificate verifyPathLenConstraint(CertificationPath certPath) {
		if (log.isDebugEnabled()) {
			log.debug("Sprawdzanie zachowania zgodności ścieżki z ograniczeniem pathLenConstraint");
		}

		java.security.cert.X509Certificate res = null;

		// An empty path has no violation and yields null.
		if (certPath.getPath().isEmpty()) {
			if (log.isDebugEnabled()) {
				log.debug("Ścieżka certyfikacji jest pusta");
			}

			return res;
		}

		// The budget starts at the path size and is consumed from the root end (index size-1) down
		// to the end-entity at index 0. Whenever a certificate carries a smaller
		// pathLenConstraint, that value replaces the budget.
		int intermediateCertsAllowed = certPath.getPath().size();
		Vector<java.security.cert.X509Certificate> pathVector = certPath.getPath();

		//start od ostatniego elementu - root
		for (int i = certPath.getPath().size() - 1; i >= 0; i--) {
			java.security.cert.X509Certificate currCert = pathVector.elementAt(i);

			//certyfikaty self-issued nie sa wliczane do dlugosci sciezki
			if (!isSelfIssued(currCert)) {
				// Self-issued certificates, including a self-issued root, leave the budget
				// unchanged.
				intermediateCertsAllowed--;
			}

			// The budget may reach -1 because the end-entity consumes one too; only going below -1
			// counts as a violation. The certificate reported is the one that overdrew the budget,
			// not the CA whose constraint was exceeded. Example for [leaf, subCA, self-issued
			// root] with root pathLen 1: the root keeps 3 and then caps it at 1, the subCA brings
			// it to 0 and the leaf to -1, so there is no violation. With root pathLen 0 the leaf
			// reaches -2 and is returned.
			if (intermediateCertsAllowed < -1) {
				res = currCert;
				if (log.isDebugEnabled()) {
					log.debug("Naruszono ograniczenie na długość ścieżki 'pathLenConstraint' w certyfikacie " +
							CertificateInfoUtil.getSubjectAndSerialNumberString(currCert));
				}
				break;
			}

			// getBasicConstraints gives -1 for a non-CA, which the >= 0 test skips. A CA without a
			// limit reports Integer.MAX_VALUE, which never lowers the budget.
			int currPathLenConstraint = currCert.getBasicConstraints();
			if ((currPathLenConstraint >= 0) && (currPathLenConstraint < intermediateCertsAllowed)) {
				intermediateCertsAllowed = currPathLenConstraint;
			}
		}

		if (res == null) {
			if (log.isDebugEnabled()) {
				log.debug("'pathLenConstraint' nienaruszone w ścieżce");
			}
		}

		return res;
	}

	/**
	 * Sprawdza czy ograniczenie ścieżki certyfikacji jest zachowywane
	 * 
	 * @param certPath Ścieżka certyfikacji
	 * @return True - jeżeli ograniczenie jest zachowywane, False jeżeli nie
	 */
	public static boolean isPathLengthConstraintObeyed(CertificationPath certPath) {
		return verifyPathLenConstraint(certPath) == null;
	}

	/**
	 * Sprawdza czy certyfikat jest wystawiony na niego samego.
	 * Brane pod uwage sa Subject i Issuer (Issuer nie moze byc pusty).
	 * 
	 * @param cert certyfikat
	 * @return true - jesli Issuer jest rowny Subject, false - w przeciwnym wypadku
	 */
	private static boolean isSelfIssued(java.security.cert.X509Certificate cert) {
		if(cert instanceof X509Certificate){
			cert = CertificateUtils.convert((X509Certificate) cert);
		}
		
		// Subject and issuer must be equal and the issuer name non-empty, so two empty names do
		// not count as self-issued. The signature is not checked.
		return (cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) &&
				!("".equals(cert.getIssuerX500Principal().getName()));
	}

	/**
	 * Sprawdza czy certyfikat jest rootem: jest wystawiony na samego siebie, moze podpisywac
	 * certyfikaty, a rozszerzenie AuthorityKeyIdentifier nie istnieje lub pasuje do samego certyfikatu.
	 * 
	 * @param cert sprawdzany certyfikat
	 * @return true - jesli certyfikat jest rootem, false - w przeciwnym wypadku
	 * @throws CertificateException
	 * @throws PKIException 
	 * @throws CodingException 
	 */
	public static boolean isRoot(java.security.cert.X509Certificate cert) throws CertificateException, PKIException, CodingException {
		if (log.isDebugEnabled()) {
			log.debug("Sprawdzanie czy certyfikat jest rootem (cert: " +
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}

		boolean res = false;

		// A root must be self-issued and able to sign certificates. Its AKI, when present, must
		// match the certificate itself; a self-issued CA whose AKI points elsewhere is treated as
		// a self-signed intermediate, see isSelfSignedSubCa.
		if (isSelfIssued(cert) && canSignCerts(cert)) {
			AuthorityKeyIdentifier aki = getAuthorityKeyIdentifier(cert);
			// A malformed AKI throws from isAkiMatched rather than giving false.
			if ((aki == null) || ((aki != null) && isAkiMatched(aki, cert))) {
				res = true;
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Certyfikat " + (res ? "" : "NIE ") + "jest rootem (cert:" +
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}

		return res;
	}

	/**
	 * Sprawdza zgodnosc keyIdentifier z rozszerzenia 'AuthorityKeyIdentifier'
	 * z wartoscia rozszerzenia 'SubjectKeyIdentifier' certyfikatu 'cert'.<br><br>
	 * Jesli certyfikat nie zawiera SKI, keyIdentifier porownywany jest z identyfikatorami
	 * wygenerowanymi z klucza publicznego certyfikatu.
	 * 
	 * @param aki obiekt 'AuthorityKeyIdentifier'
	 * @param cert Sprawdzany certyfikat
	 * @return True - 'keyIdentifier' zgodny ze 'SubjectKeyIdentifier' w 'cert',
	 * False - w przeciwnym wypadku
	 * 
	 * @throws CertificateException
	 * @throws PKIException
	 */
	private static boolean isKeyIdentifierMatched(AuthorityKeyIdentifier aki, X509Certificate cert)
			throws PKIException, CertificateException {

		boolean res;

		if (aki.getKeyIdentifier() == null) {
			throw new IllegalArgumentException("'keyIdentifier' mustn't be null");
		}

		if (cert == null) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}

		SubjectKeyIdentifier ski = CertificateUsage.getSubjectKeyIdentifier(cert);
		// When SKI is present the comparison is byte-exact, and no generated identifier is tried
		// even on a mismatch.
		if (ski != null) {
			res = Arrays.equals(aki.getKeyIdentifier(), ski.get());
		} else {
			if (log.isDebugEnabled()) {
				log.debug("W certyfikacie wystawcy brak SKI. Próbuję dopasowac keyIdentifier z AKI do wygenerowanego SKI");}
			res = isGeneratedSkiMatched(cert, aki.getKeyIdentifier());
		}

		if (log.isDebugEnabled()) {
			log.debug("SKI (" + ((ski != null) ? ski.toString() : "null") + ") " +
					(res ? "" : "nie ") + "pasuje do keyIdentifier z AKI (" + aki.toString() +
					"), cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}

		return res;
	}

	/**
	 * Sprawdza czy podany keyIdentifier pasuje do identyfikatora wygenerowanego z klucza
	 * publicznego certyfikatu. Najpierw probowany jest SHA-1 z pelnej struktury klucza
	 * publicznego, a potem SHA-1 z samej wartosci klucza.
	 * 
	 * @param cert Certyfikat, z ktorego klucza publicznego generowany jest identyfikator
	 * @param ki keyIdentifier do porownania
	 * @return True - jesli wygenerowany identyfikator jest identyczny z podanym.
	 * False - jesli sie nie udalo wygenerowac identyfikatora lub ten wygenerowany nie pasuje
	 */
	private static boolean isGeneratedSkiMatched(X509Certificate cert, byte[] ki) {
		boolean res = false;

		try {
			// A failure or mismatch here falls through to the second method.
			byte[] generatedSki = KIGenerator.generatePkTlvSha1(cert);
			res = Arrays.equals(ki, generatedSki);
			if (res) {
				return res;
			}
		} catch (NoSuchAlgorithmException e) {
			log.warn("Nie udało się próba wygenerowania SKI dla certyfikatu w celu sprawdzenia dopasowania AKI" +
					"(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
		} catch (IOException e) {
			log.warn("Nie udało się próba wygenerowania SKI dla certyfikatu w celu sprawdzenia dopasowania AKI" +
					"(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
		}

		// The result comes from this last attempt. Generation errors are logged and leave the
		// result false.
		try {
			byte[] generatedSki = KIGenerator.generatePkValueSha1(cert);
			res = Arrays.equals(ki, generatedSki);
		} catch (NoSuchAlgorithmException e) {
			log.warn("Nie udało się próba wygenerowania SKI dla certyfikatu w celu sprawdzenia dopasowania AKI" +
					"(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
		} catch (IOException e) {
			log.warn("Nie udało się próba wygenerowania SKI dla certyfikatu w celu sprawdzenia dopasowania AKI" +
					"(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
		}

		return res;
	}

	/**
	 * Sprawdza zgodnosc parametrow 'authorityCertIssuer' i 'authorityCertSerialNumber'
	 * z Issuer i SerialNumber certyfikatu docelowego
	 * 
	 * @param authorityCertIssuer Wartosc pola 'authorityCertIssuer' obiektu 'AuthorityKeyIdentifier'
	 * @param authorityCertSerial Wartosc pola 'authorityCertSerial' obiektu 'AuthorityKeyIdentifier'
	 * @param cert Certyfikat docelowy
	 * @return True - wystawca i numer seryjny zgodne, False - w przeciwnym wypadku
	 */
	private static boolean isIssuerAndSerialMatched(GeneralNames authorityCertIssuer,
			BigInteger authorityCertSerial, java.security.cert.X509Certificate cert) throws PKIException, CodingException {
		boolean res = false;

		if (authorityCertIssuer == null) {
			throw new IllegalArgumentException("'authorityCertIssuer' mustn't be null");
		}
		if (authorityCertSerial == null) {
			throw new IllegalArgumentException("'authorityCertSerial' mustn't be null");
		}

		if(cert instanceof X509Certificate){
			cert = CertificateUtils.convert((X509Certificate) cert);
		}
		
		// Only directoryName entries take part, and one matching entry is enough. The AKI names
		// the issuer of the issuing certificate, so the name is compared with cert's issuer, while
		// the serial is compared with cert's own serial number.
		for (GeneralName currGenName : authorityCertIssuer.getNames(GeneralName.directoryName)) {
			if (PrincipalUtils.equals(currGenName.getName().toString(), cert.getIssuerX500Principal().toString()) &&
					(authorityCertSerial.equals(cert.getSerialNumber()))) {
				res = true;
				break;
			}
		}

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("authorityCertIssuer i authorityCertSerialNumber ").append(
					res ? "" : "NIE ").append("pasują do certyfikatu ").append(
							"(cert: ").append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert)).append(
									"; authorityCertIssuer: ").append(authorityCertIssuer).append(
											"; authorityCertSerialNumber: ").append(authorityCertSerial).append(")").toString());}

		return res;
	}

	/**
	 * Sprawdza czy rozszerzenie AuthorityKeyIdentifier pasuje do certyfikatu wystawcy.<br><br>
	 * 
	 * Parametr <code>pl.pelritec.android.cryptoapi.checkAkiBothKiAndIssuerSerial</code>
	 * ({@linkplain CertificateUsage#CHECK_AKI_BOTH_KI_AND_ISSUER_SERIAL_PROPERTY_STRING}) decyduje o tym,
	 * czy przy obecnosci obu rodzajow informacji o wystawcy w AKI weryfikowac oba. Domyslna wartosc to "false".
	 * <ul>
	 * 	<li>AKI zawiera tylko keyIdentifier lub tylko authorityCertIssuer i authorityCertSerialNumber:
	 * 		sprawdzane jest dopasowanie dostepna metoda
	 * 	<li>AKI zawiera keyIdentifier oraz authorityCertIssuer i authorityCertSerialNumber:
	 * 		<ul>
	 * 			<li>jesli keyIdentifier nie pasuje do certyfikatu, zwracany jest wynik porownania
	 * 				authorityCertIssuer i authorityCertSerialNumber z certyfikatem wystawcy
	 * 			<li>jesli keyIdentifier pasuje, a parametr ma wartosc logiczna true, zwracany jest wynik
	 * 				porownania authorityCertIssuer i authorityCertSerialNumber, w przeciwnym wypadku true
	 * 		</ul>
	 * </ul>
	 * 
	 * @param aki "AuthorityKeyIdentifier" sprawdzanego certyfikatu
	 * @param cert Certyfikat wystawcy
	 * @return True - jezeli dane w AKI pasuja do wystawcy certyfikatu docelowego,
	 * False - jesli nie
	 * 
	 * @throws CertificateException
	 * @throws PKIException gdy AKI ma nieprawidlowa postac
	 * @throws CodingException 
	 */
	public static boolean isAkiMatched(AuthorityKeyIdentifier aki,
			java.security.cert.X509Certificate cert) throws PKIException, CertificateException, CodingException {
		
		if(log.isDebugEnabled()){
			log.debug("Sprawdzanie dopasowania AKI do certyfikatu " +
					"(aki: " + aki + "; cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}
		
		if (aki == null) {
			throw new IllegalArgumentException("'aki' mustn't be null");
		}
		if (cert == null) {
			throw new IllegalArgumentException("'authorityCert mustn't be null'");
		}

		boolean res = false;

		boolean hasKeyIdentifier;
		byte[] keyIdentifier = aki.getKeyIdentifier();
		if ((keyIdentifier != null)) {
			hasKeyIdentifier = true;
		} else {
			hasKeyIdentifier = false;
		}

		boolean hasIssuerAndSerial;
		boolean issuerAndSerialInvalid;
		GeneralNames authorityCertIssuer = aki.getAuthorityCertIssuer();
		BigInteger authorityCertSerial = aki.getAuthorityCertSerialNumber();
		if (((authorityCertIssuer != null) && (authorityCertSerial != null))) {
			hasIssuerAndSerial = true;
		} else {
			hasIssuerAndSerial = false;
		}
		// Exactly one of issuer and serial being present is malformed. It is rejected below even
		// when a keyIdentifier is present.
		if ((authorityCertIssuer == null) && (authorityCertSerial != null) ||
				((authorityCertIssuer != null) && (authorityCertSerial == null))) {
			issuerAndSerialInvalid = true; // 1 z obiektow jest nullem
		} else {
			issuerAndSerialInvalid = false;
		}

		//jesli brak i keyIdentifier i pol oznaczajacych wystawce certyfikatu
		if ((!hasKeyIdentifier && !hasIssuerAndSerial) || issuerAndSerialInvalid) {
			log.warn("Nieprawidłowa postać rozszerzenia 'AuthorityKeyIdentifier' - brak pola 'keyIdentifier' i/" +
					"lub obu pól 'authorityCertIssuer' i 'authorityCertSerialNumber' (AKI: " + aki+ ")");
			throw new PKIException(PKIErrorCode.INVALID_EXTENSION_VALUE_AKI, aki.toString());
		}

		X509Certificate iaikCert = CertificateUtils.convert(cert);
		
		if (hasKeyIdentifier) {
			// A keyIdentifier mismatch is not final. When issuer and serial are both present they
			// decide the result; otherwise the result stays false.
			if (isKeyIdentifierMatched(aki, iaikCert)) {
				//Jesli weryfikacja obu parametrow wlaczona, wowczas musi byc
				//wykonane dopasowanie wystawcy i numeru seryjnego
				if (getCheckAkiBothKiAndIssuerSerial() && hasIssuerAndSerial) {
					res = isIssuerAndSerialMatched(authorityCertIssuer, authorityCertSerial, iaikCert);
				} else {
					res = true;
				}
			} else if (hasIssuerAndSerial) {
				res = isIssuerAndSerialMatched(authorityCertIssuer, authorityCertSerial, iaikCert);
			}
		} else {
			// Only reached with both issuer and serial present, because every other combination
			// without a keyIdentifier threw above.
			res = isIssuerAndSerialMatched(authorityCertIssuer, authorityCertSerial, iaikCert);
		}

		return res;
	}

	/**
	 * Sprawdza czy podana sciezka certyfikacji zachowuje sie zgodnie z rozszerzeniem BasicConstraints i ograniczeniem
	 * <code>pathLenConstraint</code>
	 * 
	 * @param certPath sciezka certyfikacji
	 * @throws PKIException w przypadku znalezienia certyfikatu w sciezce certyfikacji naruszajacego
	 * ograniczenie na dlugosc sciezki 'pathLenConstraint'
	 */
	public static void checkPathLenConstraintObedience(CertificationPath certPath) throws PKIException {
		java.security.cert.X509Certificate cert = verifyPathLenConstraint(certPath);
		if (cert != null) {
			throw new PKIException(PKIErrorCode.PATH_LEN_CONSTRAINT_VIOLATION, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
	}

	/**
	 * Metoda dokonuje podstawowej weryfikacji, czy certyfikat moze sluzyc
	 * do walidacji innych certyfikatow.<br><br>
	 * Uzywa do tego trzech metod:
	 * <ul>
	 * 	<li>{@linkplain pl.pelritec.android.cryptoapi.util.cert.CertificateUsage#isCaCert(java.security.cert.X509Certificate)}
	 * 		<ul>Weryfikuje, czy certyfikat ma ustawiona flage CA w rozszerzeniu BasicConstraints</ul>
	 *  <li>{@linkplain pl.pelritec.android.cryptoapi.util.cert.CertificateUsage#isForKeyCertSign(java.security.cert.X509Certificate)}
	 * 		<ul>Weryfikuje, czy certyfikat jest dozwolony do potwierdzania certyfikatow (keyCertSign:true lub
	 * 			brak rozszerzenia)</ul>
	 *  <li>{@linkplain pl.pelritec.android.cryptoapi.util.cert.CertificateUsage#extKeyUsageAllowsCertSign(java.security.cert.X509Certificate)}
	 * 		<ul>Weryfikuje, czy rozszerzenie ExtendedKeyUsage nie ogranicza uzycia certyfikatu</ul>
	 * </ul>
	 * 
	 * @param cert certyfikat
	 * @return True - certyfikat sie nadaje do podpisywania innych certyfikatow, False - nie
	 * @throws CertificateException
	 * @throws PKIException
	 */
	public static boolean canSignCerts(java.security.cert.X509Certificate cert) throws CertificateException, PKIException {
		boolean res;

		if (log.isDebugEnabled()) {
			log.debug("Sprawdzanie czy certyfikat może służyć do walidacji certyfikatów" +
					" (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}

		if (cert == null) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}

		if (isCaCert(cert) && isForKeyCertSign(cert) && extKeyUsageAllowsCertSign(cert)) {
			res = true;
		} else {
			res = false;
		}

		if (log.isDebugEnabled()) {log.debug("Certyfikat " + (res ? "" : "NIE ") + "może służyć do walidacji certyfikatów" +
				" (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");}

		return res;
	}

	/**
	 * Sprawdza czy rozszerzenie Extended Key Usage pozwala na podpisywanie innych certyfikatow.
	 * Jesli rozszerzenie istnieje, jest krytyczne i nie zawiera anyExtendedKeyUsage,
	 * metoda zwraca false. W przeciwnym wypadku metoda zwraca true.
	 * 
	 * @param cert certyfikat
	 * @return True - certyfikat moze byc uzyty do podpisu innych certyfikatow, False - nie
	 * @throws CertificateException 
	 * @throws PKIException
	 */
	private static boolean extKeyUsageAllowsCertSign(java.security.cert.X509Certificate cert) throws CertificateException, PKIException {
		boolean res;

		if (cert == null) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}

		// The listed purposes are never inspected. Any critical ExtendedKeyUsage without
		// anyExtendedKeyUsage gives false, even one that names a suitable purpose.
		if (getExtendedKeyUsageConstraints(CertificateUtils.convert(cert)) == null) {
			res = true;
		} else {
			res = false;
		}

		if (log.isDebugEnabled()) {
			if (res) {
				log.debug("Rozszerzenie Extended Key Usage pozwala na użycie certyfikatu do podpisywania " +
						"innych certyfikatów lub może być zignorowane" +
						" (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			} else {
				log.debug("Rozszerzenie Extended Key Usage NIE pozwala na użycie certyfikatu do podpisywania " +
						"innych certyfikatów" +
						" (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
		}

		return res;
	}

	/**
	 * Sprawdza czy rozszerzenie Extended Key Usage pozwala na skladanie podpisu cyfrowego (digitalSignature).
	 * Jesli rozszerzenie istnieje, jest krytyczne i nie zawiera anyExtendedKeyUsage,
	 * metoda zwraca false. W przeciwnym wypadku metoda zwraca true.
	 * 
	 * @param cert certyfikat
	 * @return True - certyfikat moze byc uzyty do podpisu cyfrowego, False - nie
	 * @throws CertificateException 
	 * @throws PKIException
	 */
	private static boolean extKeyUsageAllowsDigitalSignature(java.security.cert.X509Certificate cert) throws CertificateException, PKIException {
		boolean res;

		if (cert == null) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}

		// Same rule as extKeyUsageAllowsCertSign: the listed purposes are not inspected, only
		// whether the extension restricts usage.
		if (getExtendedKeyUsageConstraints(CertificateUtils.convert(cert)) == null) {
			res = true;
		} else {
			res = false;
		}

		if (log.isDebugEnabled()) {
			if (res) {
				log.debug("Rozszerzenie Extended Key Usage pozwala na użycie certyfikatu do podpisu cyfrowego " +
						"(digitalSignature) lub może być zignorowane" +
						" (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			} else {
				log.debug("Rozszerzenie Extended Key Usage NIE pozwala na użycie certyfikatu do podpisu cyfrowego " +
						"(digitalSignature)" +
						" (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
		}

		return res;
	}

	/**
	 * Sprawdza czy rozszerzenie Extended Key Usage pozwala na szyfrowanie kluczy tajnych
	 * i prywatnych (keyEncipherment). Jesli rozszerzenie istnieje, jest krytyczne i nie zawiera
	 * anyExtendedKeyUsage, metoda zwraca false. W przeciwnym wypadku metoda zwraca true.
	 * 
	 * @param cert certyfikat
	 * @return True - certyfikat moze byc uzyty do szyfrowania kluczy, False - nie
	 * @throws CertificateException 
	 * @throws PKIException
	 */
	private static boolean extKeyUsageAllowsKeyEncipherment(java.security.cert.X509Certificate cert) throws CertificateException, PKIException {
		boolean res;

		if (cert == null) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}

		// Same rule as extKeyUsageAllowsCertSign: the listed purposes are not inspected, only
		// whether the extension restricts usage.
		if (getExtendedKeyUsageConstraints(CertificateUtils.convert(cert)) == null) {
			res = true;
		} else {
			res = false;
		}

		if (log.isDebugEnabled()) {
			if (res) {
				log.debug("Rozszerzenie ExtendedKeyUsage pozwala na użycie certyfikatu do szyfrowania kluczy tajnych " +
						"i prywatnych (keyEncipherment) lub może być zignorowane" +
						" (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			} else {
				log.debug("Rozszerzenie ExtendedKeyUsage NIE pozwala na użycie certyfikatu do szyfrowania kluczy tajnych " +
						"i prywatnych (keyEncipherment)" +
						" (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
		}

		return res;
	}

	/**
	 * Sprawdza czy rozszerzenie Extended Key Usage pozwala na uzycie certyfikatu tylko do
	 * niezaprzeczalnosci (nonRepudiation). Jesli rozszerzenie istnieje, jest krytyczne i nie zawiera
	 * anyExtendedKeyUsage, metoda zwraca false. W przeciwnym wypadku metoda zwraca true.
	 * 
	 * @param cert certyfikat
	 * @return True - certyfikat moze byc uzyty do niezaprzeczalnosci, False - nie
	 * @throws CertificateException 
	 */
	private static boolean extKeyUsageAllowsNonRepudationOnly(java.security.cert.X509Certificate cert) throws CertificateException {
		boolean res;

		if (cert == null) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}

		// Same rule as extKeyUsageAllowsCertSign: the listed purposes are not inspected, only
		// whether the extension restricts usage.
		if (getExtendedKeyUsageConstraints(CertificateUtils.convert(cert)) == null) {
			res = true;
		} else {
			res = false;
		}

		if (log.isDebugEnabled()) {
			if (res) {
				log.debug("Rozszerzenie Extended Key Usage pozwala na użycie certyfikatu tylko do usługi niezaprzeczalności (nonRepudiation) lub może być zignorowane" +
						" (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			} else {
				log.debug("Rozszerzenie Extended Key Usage NIE pozwala na użycie certyfikatu tylko do usługi niezaprzeczalności " +
						"(nonRepudiation)" +
						"(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
		}

		return res;
	}

	/**
	 * Pobiera ograniczenia Extended Key Usage certyfikatu.
	 * 
	 * @param cert Sprawdzany certyfikat
	 * @return Tablica ograniczen lub null jesli rozszerzenie 'ExtendedKeyUsage'
	 * nie istnieje, nie jest krytyczne lub zawiera OID 'anyExtendedKeyUsage'.
	 * 
	 * @throws CertificateException gdy nie mozna odczytac rozszerzenia
	 */
	private static ObjectID[] getExtendedKeyUsageConstraints(X509Certificate cert) throws CertificateException {

		ObjectID[] res = null;
		ExtendedKeyUsage eku;

		try {
			log.debug("Pobranie rozszerzenia ExtendedKeyUsage certyfikatu");
			eku = (ExtendedKeyUsage) cert.getExtension(ExtendedKeyUsage.oid);
		} catch (X509ExtensionInitException e) {
			throw new CertificateException(e);
		}

		// A non-critical extension is treated as not restricting usage. Callers only distinguish
		// null (unrestricted) from non-null (restricted).
		if ((eku == null) || (!eku.isCritical())) {
			log.debug("Certyfikat nie zawiera rozszerzenia ExtendedKeyUsage lub nie jest ono krytyczne");
			log.debug("Rozszerzenie ExtendedKeyUsage nie ogranicza użycia certyfikatu");
			return res;
		}

		res = eku.getKeyPurposeIDs();
		// anyExtendedKeyUsage anywhere in the list lifts every restriction, even when specific
		// purposes sit alongside it.
		for (ObjectID oid : res) {
			if (oid.equals(ExtendedKeyUsage.anyExtendedKeyUsage)) {
				log.debug("Rozszerzenie ExtendedKeyUsage zawiera identyfikator anyExtendedKeyUsage");
				log.debug("Rozszerzenie ExtendedKeyUsage nie ogranicza użycia certyfikatu");
				res = null;
				break;
			}
		}

		log.debug("Rozszerzenie ExtendedKeyUsage może ograniczac użycie certyfikatu");
		return res;
	}

	/**
	 * Zwraca rozszerzenie 'AuthorityKeyIdentifier' certyfikatu lub null, jesli rozszerzenie nie istnieje.
	 * 
	 * @param cert Sprawdzany certyfikat
	 * @return Obiekt 'AuthorityKeyIdentifier' lub null
	 * @throws PKIException gdy nie mozna odczytac rozszerzenia
	 */
	public static AuthorityKeyIdentifier getAuthorityKeyIdentifier(java.security.cert.X509Certificate cert) throws PKIException, CertificateException {
		if (log.isDebugEnabled()) {
			log.debug("Pobieranie AuthorityKeyIdentifier (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}

		if (cert == null) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}

		AuthorityKeyIdentifier res;
		try {
			X509Certificate iaikCert = CertificateUtils.convert(cert);
			res = (AuthorityKeyIdentifier) iaikCert.getExtension(AuthorityKeyIdentifier.oid);
		} catch (X509ExtensionInitException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION,
					"Nie można odczytać rozszerzenia 'AuthorityKeyIdentifier' (cert: " + CertificateInfoUtil.
					getSubjectAndSerialNumberString(cert) + ")");
		}

		if (log.isDebugEnabled()) {
			log.debug("Odczytano AKI. AKI: " + res + "; cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}

		return res;
	}

	/**
	 * Zwraca rozszerzenie 'SubjectKeyIdentifier' certyfikatu lub null, jesli rozszerzenie nie istnieje.
	 * 
	 * @param cert Sprawdzany certyfikat
	 * @return Obiekt 'SubjectKeyIdentifier' lub null
	 * @throws PKIException gdy nie mozna odczytac rozszerzenia
	 */
	public static SubjectKeyIdentifier getSubjectKeyIdentifier(java.security.cert.X509Certificate cert) throws PKIException, CertificateException {
		if (log.isDebugEnabled()) {
			log.debug("Pobieranie SubjectKeyIdentifier (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}

		if (cert == null) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}

		SubjectKeyIdentifier res;
		try {
			X509Certificate iaikCert = CertificateUtils.convert(cert);
			res = (SubjectKeyIdentifier) iaikCert.getExtension(SubjectKeyIdentifier.oid);
		} catch (X509ExtensionInitException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION,
					"Nie można odczytać rozszerzenia 'SubjectKeyIdentifier' (cert: " + CertificateInfoUtil.
					getSubjectAndSerialNumberString(cert) + ")");
		}

		if (log.isDebugEnabled()) {
			log.debug("Odczytano SKI. SKI: " + res + "; cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}

		return res;
	}

	/**
	 * Sprawdza czy certyfikat 'cert' jest podpisany przez wystawce 'issuer'
	 * 
	 * @param cert certyfikat
	 * @param issuer potencjalny wystawca
	 * @return True - jesli podpis jest poprawny, False - w przeciwnym wypadku
	 * 
	 * @throws InvalidKeyException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	public static boolean isSignedBy(java.security.cert.X509Certificate cert, java.security.cert.X509Certificate issuer) throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException {
		boolean res;
		try {
			// Only a signature mismatch returns false. Key, algorithm, provider and encoding
			// problems propagate to the caller.
			cert.verify(issuer.getPublicKey());
			res = true;
		} catch (SignatureException e) {
			log.error("Błąd weryfikacji podpisu pod certyfikatem!",e);
			res = false;
		}

		return res;
	}

	/**
	 * Sprawdza czy certyfikat 'potentialIssuer' jest wystawca drugiego certyfikatu.<br><br>
	 * Wymagane jest, aby:
	 * <ul>
	 * 	<li>Issuer certyfikatu byl zgodny z Subject potencjalnego wystawcy (chyba ze w konfiguracji ustawiono
	 * 		<code>pl.pelritec.android.cryptoapi.allowDifferentSubjectIssuerNames</code>)
	 * 	<li>AKI certyfikatu nie istnialo lub pasowalo do potencjalnego wystawcy
	 * 	<li>potencjalny wystawca mogl podpisywac certyfikaty i nie byl samopodpisanym certyfikatem posredniego CA
	 * 	<li>podpis certyfikatu byl poprawny wzgledem klucza publicznego potencjalnego wystawcy
	 * </ul>
	 * 
	 * @param potentialIssuer certyfikat wystawcy
	 * @param cert weryfikowany certyfikat
	 * @return true - jesli jest wystawca, false - w przeciwnym wypadku
	 * 
	 * @throws PKIException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws NoSuchProviderException
	 * @throws CertificateException
	 */
	public static boolean isLegalIssuer(java.security.cert.X509Certificate potentialIssuer,
			java.security.cert.X509Certificate cert) throws PKIException, InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, CodingException {
		if (log.isDebugEnabled()) {
			log.debug("Sprawdzanie czy certyfikat jest wystawcą drugiego certyfikatu " +
					"(potentialIssuer: " + CertificateInfoUtil.getSubjectAndSerialNumberString(potentialIssuer) + "; " +
					"cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}

		if (potentialIssuer == null) {
			throw new IllegalArgumentException("'potentialIssuer' mustn't be null");
		}
		if (cert == null) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}

		boolean res = false;

		if(cert instanceof X509Certificate){
			cert = CertificateUtils.convert((X509Certificate) cert);
		}
		if(potentialIssuer instanceof X509Certificate){
			potentialIssuer = CertificateUtils.convert((X509Certificate) potentialIssuer);
		}
		
		log.debug("Cert Issuer:      " + cert.getIssuerX500Principal());
		log.debug("Potential Issuer: " + potentialIssuer.getSubjectX500Principal());
		
		// zgodnosc Issuer certyfikatu z Subject potencjalnego wystawcy (o ile nie dopuszczono roznych nazw)
		boolean allowDifferentSubjectIssuerNames = BooleanUtils.toBoolean(
				CommonProperties.getInstance().getProperty("pl.pelritec.android.cryptoapi.allowDifferentSubjectIssuerNames", "false"));
		// Even when differing names are allowed, the AKI, CA-capability and signature checks below
		// still apply.
		boolean subjectIssuerNamesEqual = PrincipalUtils.equals(
				cert.getIssuerX500Principal(),
				potentialIssuer.getSubjectX500Principal());
		if (!subjectIssuerNamesEqual && !allowDifferentSubjectIssuerNames) {
			res = false;
		} else {
			AuthorityKeyIdentifier aki = getAuthorityKeyIdentifier(cert);
			// The conditions short-circuit in this order, so the signature is verified only after
			// the cheaper checks pass. A missing AKI counts as a match. A self-issued CA whose AKI
			// points elsewhere can never be the issuer.
			if (((aki == null) || isAkiMatched(aki, potentialIssuer)) && canSignCerts(potentialIssuer)
					&& !isSelfSignedSubCa(potentialIssuer) && isSignedBy(cert, potentialIssuer)) {
				res = true;
			}
		}

		if (log.isDebugEnabled()) {log.debug("'potentialIssuer' "  + (res ? "" : "NIE ") + "jest wystawcą 'cert'" +
				" (potentialIssuer: " + CertificateInfoUtil.getSubjectAndSerialNumberString(potentialIssuer) + "; " +
				"cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");}

		return res;
	}

	/**
	 * Sprawdza czy certyfikat jest samopodpisanym certyfikatem posredniego CA (subCA)<br>
	 * 
	 * Metoda wykonuje trzy kroki:<br>
	 * 1) Sprawdzenie czy certyfikat jest wystawiony na niego samego<br>
	 * 2) Sprawdzenie czy certyfikat nadaje sie do podpisywania nowych certyfikatow<br>
	 * 3) Sprawdzenie czy AKI w certyfikacie istnieje i nie pasuje do samego certyfikatu<br>
	 * 
	 * @param cert sprawdzany certyfikat
	 * @return true - jesli jest samopodpisany certyfikat posredniego CA,
	 * false - w przeciwnym wypadku
	 * 
	 * @throws CertificateException 
	 * @throws PKIException 
	 * @throws CodingException 
	 */
	private static boolean isSelfSignedSubCa(java.security.cert.X509Certificate cert) throws CertificateException, PKIException, CodingException {
		boolean res = false;

		if (isSelfIssued(cert) && canSignCerts(cert)) {
			AuthorityKeyIdentifier aki = CertificateUsage.getAuthorityKeyIdentifier(cert);
			// brak AKI oznacza roota; w przeciwnym razie decyduje dopasowanie AKI
			if ((aki != null) && (!isAkiMatched(aki, cert))) {
				// A self-issued CA whose AKI does not match itself is an intermediate, not a root.
				// A malformed AKI throws from isAkiMatched instead.
				res = true;
			}
		}

		if (log.isDebugEnabled()) {
			if (res) {
				log.debug("Certyfikat jest samopodpisanym certyfikatem pośredniego CA (cert:" +
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			} else {
				log.debug("Certyfikat nie jest samopodpisanym certyfikatem pośredniego CA (cert:" +
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
		}

		return res;
	}

	/**
	 * Sprawdza, czy certyfikat jest dozwolony do skladania podpisow cyfrowych.<br><br>
	 * Jesli w konfiguracji ustawiono <code>pl.pelritec.android.cryptoapi.util.cert.allowIgnoreExtendedKeyUsage</code>,
	 * a keyUsage zawiera digitalSignature, metoda zwraca true.<br>
	 * W przeciwnym wypadku, jesli certyfikat nie zawiera pola keyUsage lub ma ustawione digitalSignature,
	 * sprawdzane jest rozszerzenie extendedKeyUsage. Jesli to sprawdzenie nie powiedzie sie,
	 * metoda zwraca true tylko dla certyfikatu przeznaczonego wylacznie do niezaprzeczalnosci.
	 * 
	 * @param cert certyfikat
	 * @return True - certyfikat dozwolony do skladania podpisow, False - nie
	 * 
	 * @throws CertificateException
	 * @throws PKIException
	 */
	public static boolean isForDigitalSignature(java.security.cert.X509Certificate cert) throws CertificateException, PKIException {
		boolean res = false;

		X509Certificate iaikCert = CertificateUtils.convert(cert);
		boolean[] keyUsage = iaikCert.getKeyUsage();

		// With the option set and digitalSignature (bit 0) present, ExtendedKeyUsage is skipped.
		// Without KeyUsage the option has no effect, and the extension is still checked.
		if (BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.android.cryptoapi.util.cert.allowIgnoreExtendedKeyUsage")) &&
				(keyUsage != null) && (keyUsage[0])) {
			res = true;
		} else {
			// A KeyUsage without digitalSignature leaves res false without consulting
			// ExtendedKeyUsage.
			if ((keyUsage == null) || (keyUsage[0])) {
				res = extKeyUsageAllowsDigitalSignature(cert);
			}

			// Fallback: a certificate whose KeyUsage is nonRepudiation alone, and whose
			// ExtendedKeyUsage does not restrict it, is accepted even without digitalSignature.
			if (!res && isForNonRepudiationOnly(cert)) {
				res = true;
			}
		}

		return res;
	}

	/**
	 * Sprawdza, czy certyfikat moze byc uzyty do szyfrowania kluczy prywatnych i tajnych (keyEncipherment).
	 * 
	 * @param cert certyfikat
	 * @return True - certyfikat moze byc uzyty do szyfrowania kluczy, False - nie
	 * @throws CertificateException
	 * @throws PKIException
	 */
	public static boolean isForKeyEncipherment(java.security.cert.X509Certificate cert) throws CertificateException, PKIException {
		boolean res = false;

		log.debug("Sprawdzenie czy certyfikat może byc użyty do szyfrowania kluczy prywatnych i tajnych");
		X509Certificate iaikCert = CertificateUtils.convert(cert);
		log.debug("Pobranie pola KeyUsage certyfikatu");
		boolean[] keyUsage = iaikCert.getKeyUsage();

		// Bit 2 is keyEncipherment. A missing KeyUsage permits it.
		if (keyUsage == null) {
			log.debug("Certyfikat nie zawiera pola KeyUsage");
			res = true;
		} else if (keyUsage[2]) {
			log.debug("Pole keyUsage certyfikatu pozwala na jego wykorzystanie do szyfrowania kluczy tajnych i prywatnych");
			res = true;
		} else {
			log.debug("Pole keyUsage certyfikatu nie pozwala na jego wykorzystanie do szyfrowania kluczy tajnych i prywatnych");
		}

		boolean allowIgnoreExtendedKeyUsage = BooleanUtils.toBoolean(CommonProperties.getInstance().
				getProperty("pl.pelritec.android.cryptoapi.util.cert.allowIgnoreExtendedKeyUsage"));

		// The option skips only the ExtendedKeyUsage check. A refusal by KeyUsage stays final.
		if (res && allowIgnoreExtendedKeyUsage) {
			res = true;
		} else if (res) {
			res = extKeyUsageAllowsKeyEncipherment(cert);
		}

		return res;
	}

	/**
	 * Sprawdza, czy certyfikat jest dozwolony do wystawiania znacznikow czasu.<br><br>
	 * W przypadku wylaczonego
	 * sprawdzenia (property pl.pelritec.android.cryptoapi.disableTimeStampingCertUsageCheck
	 * ustawione na "true") metoda zwraca zawsze true<br><br>
	 * W przeciwnym wypadku wymagane jest, aby rozszerzenie extendedKeyUsage pozwalalo na timeStamping,
	 * a keyUsage (jesli istnieje) nie zawieralo flag innych niz digitalSignature i nonRepudiation.
	 * Dla kwalifikowanego TSA wymagana jest dodatkowo flaga nonRepudiation.
	 * 
	 * @param cert certyfikat
	 * @param qualified czy sprawdzac pod katem kwalifikowanego TSA
	 * @return true - jesli certyfikat moze byc uzyty dla TSA, false - w przeciwnym wypadku
	 * @throws CertificateException
	 */
	public static boolean isTsa(java.security.cert.X509Certificate cert, boolean qualified) throws CertificateException {

		boolean result = true;

		X509Certificate iaikCert = CertificateUtils.convert(cert);
		String propStr;

		// isForTimeStamping reads the same property. With checking on, it also applies the strict
		// or default ExtendedKeyUsage mode.
		propStr = CommonProperties.getInstance().getProperty("pl.pelritec.android.cryptoapi.disableTimeStampingCertUsageCheck", "false");
		if (propStr.trim().equals("true")) {
			// nie sprawdzac nic, blindly trust
			result = true;
		} else if (isForTimeStamping(iaikCert) == false) {
			result = false;
		} else {
			KeyUsage keyUsage = null;
			try {
				// An unreadable KeyUsage is logged and treated as absent. That passes the
				// non-qualified test but fails the qualified one.
				keyUsage = (KeyUsage) iaikCert.getExtension(KeyUsage.oid);
			} catch (X509ExtensionInitException e) {
				log.warn("Nie można odczytać 'keyUsage'", e);
			}
			// keyUsage moze dopuszczac wylacznie digitalSignature i nonRepudiation
			if ((keyUsage != null) &&
					(keyUsage.isSet(KeyUsage.cRLSign) ||
							keyUsage.isSet(KeyUsage.dataEncipherment) ||
							keyUsage.isSet(KeyUsage.decipherOnly) ||
							keyUsage.isSet(KeyUsage.encipherOnly) ||
							keyUsage.isSet(KeyUsage.keyAgreement) ||
							keyUsage.isSet(KeyUsage.keyCertSign) ||
							keyUsage.isSet(KeyUsage.keyEncipherment))) {
				log.warn("Rozszerzenie 'keyUsage' certyfikatu nie pozwala na użycie go dla TSA (cert:" +
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
				result = false;
			} else if (qualified && ((keyUsage == null) || (keyUsage.isSet(KeyUsage.nonRepudiation) == false))) {
				// A qualified TSA needs KeyUsage to exist and to carry nonRepudiation;
				// digitalSignature alone is not enough.
				log.warn("Rozszerzenie 'keyUsage' certyfikatu nie pozwala na użycie go dla kwalifikowanego TSA - brak flagi '" +
						"nonRepudiation' (cert:" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
				result = false;
			} else {
				log.debug("'keyUsage' i 'extendedKeyUsage' pozwala na użycie certyfikatu dla " + (qualified ? "kwalifikowanego " : "niekwalifikowanego ") +
						"TSA " + 
						"(cert:" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
				result = true;
			}
		}

		return result;
	}

	/**
	 * Sprawdza, czy certyfikat jest dozwolony do podpisywania odpowiedzi OCSP.<br><br>
	 * W przypadku wylaczonego
	 * sprawdzenia (property pl.pelritec.android.cryptoapi.disableOcspSigningCertUsageCheck
	 * ustawione na "true") metoda zwraca zawsze true<br><br>
	 * W przeciwnym wypadku wymagane jest, aby rozszerzenie extendedKeyUsage zawieralo 'ocspSigning',
	 * a keyUsage (jesli istnieje) zawieralo digitalSignature lub nonRepudiation.
	 * 
	 * @param cert certyfikat
	 * @return true - jesli certyfikat moze byc uzyty dla OCSP, false - w przeciwnym wypadku
	 * @throws CertificateException
	 */
	public static boolean isOCSP(java.security.cert.X509Certificate cert) throws CertificateException {

		X509Certificate iaikCert= CertificateUtils.convert(cert);
		boolean result = false;
		String propStr;

		// A missing property leaves checking on.
		propStr = CommonProperties.getInstance().getProperty("pl.pelritec.android.cryptoapi.disableOcspSigningCertUsageCheck");
		if ((propStr != null) && (propStr.trim().equals("true"))) {
			// nie sprawdzac nic, blindly trust
			result = true;
		} else {
			if (isForOCSPSigning(iaikCert) == false) {
				result = false;
			} else {
				KeyUsage keyUsage = null;
				try {
					keyUsage = (KeyUsage) iaikCert.getExtension(KeyUsage.oid);
				} catch (X509ExtensionInitException e) {
					log.warn("nie można odczytać 'keyUsage'", e);
				}
				// KeyUsage, when present, needs digitalSignature or nonRepudiation. When it is
				// absent or unreadable it does not block.
				if ((keyUsage != null) && ((keyUsage.isSet(KeyUsage.digitalSignature) || keyUsage.isSet(KeyUsage.nonRepudiation)) == false)) {
					log.warn("Rozszerzenie 'keyUsage' certyfikatu nie pozwala na użycie go dla OCSP (cert:" +
							CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
					result = false;
				} else {
					log.debug("'keyUsage' i 'extendedKeyUsage' pozwala na użycie certyfikatu dla OCSP " + 
							"(cert:" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
					result = true;
				}
			}
		}
		return result;
	}
	
}
