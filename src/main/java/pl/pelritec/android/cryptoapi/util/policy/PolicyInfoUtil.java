package pl.pelritec.android.cryptoapi.util.policy;

import iaik.asn1.structures.GeneralName;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.etsi.UniETSIException;
import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.exception.PKIException;
import pl.pelritec.android.cryptoapi.x509.EnuRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.CommitmentRules;
import pl.pelritec.pki.electronicsignaturepolicies.revocation.CertRevReq;

/**
 * Static helpers that read revocation-check requirements and trust points from a signature policy.
 * The SignaturePolicy overloads throw when a section is missing. The getApplicable* overloads over
 * PolicyInfo fall back instead: TTS values fall back to the signer's values, and signer values
 * fall back to the DEFAULT_* constants chosen by verifyQualified.
 */
public class PolicyInfoUtil {

	/** Logger klasy {@link PolicyInfoUtil}. */
	protected static final Logger log = LoggerFactory.getLogger(PolicyInfoUtil.class.getSimpleName());

	/**
	 * Domyslny stan wymagan sprawdzania cert. koncowego podpisujacego, gdy polityka go nie okresla
	 * i nie jest weryfikowana kwalifikowanosc podpisu.
	 * @see EnuRevReq
	 */
	private static final EnuRevReq DEFAULT_NONQUALIFIED_END_REV_REQ = EnuRevReq.eitherCheck;

	/**
	 * Domyslny stan wymagan sprawdzania cert. CA podpisujacego, gdy polityka go nie okresla
	 * i nie jest weryfikowana kwalifikowanosc podpisu.
	 * @see EnuRevReq
	 */
	private static final EnuRevReq DEFAULT_NONQUALIFIED_CA_REV_REQ = EnuRevReq.eitherCheck;

	/**
	 * Domyslny stan wymagan sprawdzania cert. koncowego podpisujacego, gdy polityka go nie okresla
	 * i weryfikowana jest kwalifikowanosc podpisu.
	 * @see EnuRevReq
	 */
	private static final EnuRevReq DEFAULT_QUALIFIED_END_REV_REQ = EnuRevReq.clrCheck;

	/**
	 * Domyslny stan wymagan sprawdzania cert. CA podpisujacego, gdy polityka go nie okresla
	 * i weryfikowana jest kwalifikowanosc podpisu.
	 * @see EnuRevReq
	 */
	private static final EnuRevReq DEFAULT_QUALIFIED_CA_REV_REQ = EnuRevReq.clrCheck;

	/**
	 * Returns the first policy issuer name whose type is one of the three listed below. Returns
	 * null when no entry has one of these types.
	 */
	public static String getPolicyURL(SignaturePolicy signaturePolicy) {
		String policyURL = null;
		Enumeration names =
				signaturePolicy.getSignPolicyInfo().getPolicyIssuerName().getNames();
		// All three types have equal priority. The first matching entry in getNames() order wins,
		// and a later entry never overrides it.
		while (names.hasMoreElements()) {
			GeneralName name = (GeneralName) names.nextElement();
			// typy GeneralName: 2 - dNSName, 7 - iPAddress, 6 - uniformResourceIdentifier
			if (name.getType() == 2) {
				policyURL = name.getName().toString();
				break;
			} else if (name.getType() == 7) {
				policyURL = name.getName().toString();
				break;
			} else if (name.getType() == 6) {
				policyURL = name.getName().toString();
				break;
			}
		}

		return policyURL;
	}

	/**
	 * Metoda ustala wymaganie znacznika czasu z elementu 'TimestampTrustCondition', dotyczace weryfikowania certyfikatow
	 * urzedow certyfikacji. Gdy metoda nie znajdzie odpowiedniego wymagania, rzucony zostanie wyjatek {@link UniETSIException}.
	 * @param signaturePolicy polityka podpisu, z ktorej odczytane zostana zasady weryfikacji.
	 * @return jako int znaleziona wartosc ze stalych w {@link EnuRevReq}. 
	 * @throws UniETSIException w przypadku, gdy nie odnaleziono sekcji SignPolicyInfo lub SignatureValidationPolicy lub CommonRules lub TimestampTrustCondition lub ttsRevReq
	 */
	public static int getCAEnuRevReqTTS(SignaturePolicy signaturePolicy) throws UniETSIException {
		// A null policy is a caller error (IllegalArgumentException). A policy with a missing
		// section raises UniETSIException instead.
		if (signaturePolicy == null)
			throw new IllegalArgumentException("'signaturePolicy' mustn't be null");
		if (log.isDebugEnabled())
			log.debug("Pobieram z polityki podpisu zasady weryfikacji certyfikatów urzędów certyfikacji z CommonRules->TimestampTrustCondition"); 

		// Any missing link in this chain raises the same error code and field name. The message
		// does not say which section is absent.
		if (signaturePolicy.getSignPolicyInfo() == null ||
			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() == null ||
			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() == null ||
			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition() == null ||
			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq() == null){
			throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "TimestampTrustCondition::ttsRevReq::caCerts"); 
		}

		CertRevReq certRevReq = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq();
		return certRevReq.getCACerts().getEnuRevReq().getEnuRevReq();
	}

	/**
	 * Metoda ustala wymaganie znacznika czasu z elementu 'TimestampTrustCondition', dotyczace weryfikowania certyfikatu
	 * koncowego znacznika. Gdy metoda nie znajdzie odpowiedniego wymagania, rzucony zostanie wyjatek {@link UniETSIException}.
	 * @param signaturePolicy polityka podpisu, z ktorej odczytane zostana zasady weryfikacji.
	 * @return jako int znaleziona wartosc ze stalych w {@link EnuRevReq}.
	 * @throws UniETSIException w przypadku, gdy nie odnaleziono sekcji SignPolicyInfo lub SignatureValidationPolicy lub CommonRules lub TimestampTrustCondition lub ttsRevReq
	 */
	public static int getEndEnuRevReqTTS(SignaturePolicy signaturePolicy) throws UniETSIException {
		if (signaturePolicy == null)
			throw new IllegalArgumentException("'signaturePolicy' mustn't be null");
		if (log.isDebugEnabled())
			log.debug("Pobieram z polityki podpisu zasady weryfikacji certyfikatu końcowego TST z CommonRules->TimestampTrustCondition");

		// As above, the reported field name stays the same whichever section is missing.
		if (signaturePolicy.getSignPolicyInfo() == null ||
			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() == null ||
			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() == null ||
			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition() == null ||
			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq() == null){
			throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "TimestampTrustCondition::ttsRevReq::endCertRevReq"); 
		}

		CertRevReq certRevReq = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq();
		return certRevReq.getEndCertRevReq().getEnuRevReq().getEnuRevReq();
	}

	/**
	 * Metoda ustala wymaganie z elementu 'SigningCertTrustCondition', dotyczace weryfikowania certyfikatow urzedow certyfikacji.
	 * Gdy metoda nie znajdzie odpowiedniego wymagania, rzucony zostanie wyjatek {@link UniETSIException}.
	 * @param signaturePolicy polityka podpisu, z ktorej odczytane zostana zasady weryfikacji.
	 * @return jako int znaleziona wartosc ze stalych w {@link EnuRevReq}.
	 * @throws UniETSIException w przypadku, gdy nie odnaleziono sekcji SignPolicyInfo lub SignatureValidationPolicy lub CommonRules lub SigningCertTrustCondition lub signerRevReq
	 */
	public static int getCAEnuRevReqSigner(SignaturePolicy signaturePolicy) throws UniETSIException {
		if (signaturePolicy == null)
			throw new IllegalArgumentException("'signaturePolicy' mustn't be null");

		if (log.isDebugEnabled())
			log.debug("Pobieram z polityki podpisu zasady weryfikacji certyfikatów urzędów certyfikacji z CommonRules->SigningCertTrustCondition");

		// As above, the reported field name stays the same whichever section is missing.
		if (signaturePolicy.getSignPolicyInfo() == null ||
			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() == null ||
			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() == null ||
			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition() == null ||
			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq() == null){
			throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SigningCertTrustCondition::signerRevReq::caCerts");
		}

		CertRevReq certRevReq = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq();
		return certRevReq.getCACerts().getEnuRevReq().getEnuRevReq();
	}

	/**
	 * Metoda ustala wymaganie z elementu 'SigningCertTrustCondition', dotyczace weryfikowania certyfikatu podpisujacego.
	 * Gdy metoda nie znajdzie odpowiedniego wymagania, rzucony zostanie wyjatek {@link UniETSIException}.
	 * @param signaturePolicy polityka podpisu, z ktorej odczytane zostana zasady weryfikacji.
	 * @return jako int znaleziona wartosc ze stalych w {@link EnuRevReq}.
	 * @throws UniETSIException w przypadku, gdy nie odnaleziono sekcji SignPolicyInfo lub SignatureValidationPolicy lub CommonRules lub SigningCertTrustCondition lub signerRevReq
	 */
	public static int getEndEnuRevReqSigner(SignaturePolicy signaturePolicy) throws UniETSIException {
		if (signaturePolicy == null)
			throw new IllegalArgumentException("'signaturePolicy' mustn't be null");
		if (log.isDebugEnabled())
			log.debug("Pobieram z polityki podpisu zasady weryfikacji certyfikatu końcowego z CommonRules->SigningCertTrustCondition");

		// As above, the reported field name stays the same whichever section is missing.
		if (signaturePolicy.getSignPolicyInfo() == null ||
			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() == null ||
			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() == null ||
			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition() == null ||
			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq() == null){
			throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SigningCertTrustCondition::signerRevReq::endCertRevReq");
		}

		CertRevReq certRevReq = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq();
		return certRevReq.getEndCertRevReq().getEnuRevReq().getEnuRevReq();
	}

	/**
	 * Zwraca sekcje 'CommitmentRules' z 'SignatureValidationPolicy' polityki podpisu.
	 * @param signaturePolicy polityka podpisu, z ktorej odczytane zostana zasady weryfikacji.
	 * @return sekcja 'CommitmentRules' polityki podpisu.
	 * @throws IllegalArgumentException jesli parametr 'signaturePolicy' jest rowny null
	 * @throws UniETSIException w przypadku, gdy nie odnaleziono sekcji SignPolicyInfo lub SignatureValidationPolicy
	 */
	public static CommitmentRules getCommitmentRules(SignaturePolicy signaturePolicy) throws UniETSIException {
		if (signaturePolicy == null)
			throw new IllegalArgumentException("'signaturePolicy' mustn't be null");

		// Unlike the EnuRevReq readers above, each missing section here gets its own field name in
		// the error.
		if (signaturePolicy.getSignPolicyInfo() == null)
			throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignPolicyInfo");

		if (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() == null)
			throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignatureValidationPolicy");

		// Only the two enclosing sections are checked. The CommitmentRules value is returned as
		// the policy holds it.
		return signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommitmentRules();
	}

	/**
	 * Ustala wymagany stan sprawdzenia dla certyfikatu koncowego znacznika, wedlug polityki {@link PolicyInfo}.
	 * Wymaganie odczytywane jest z 'TimestampTrustCondition'; jesli nie jest tam okreslone (lub jest 'noCheck'),
	 * przyjmowane jest wymaganie dla certyfikatu podpisujacego ({@link #getApplicableEndEnuRevReqSigner(PolicyInfo, boolean)}).
	 *
	 * @param policyInfo polityka podpisu, ktorej zasady weryfikacji zostana przyjete jak podano w opisie.
	 * @param verifyQualified flaga decydujaca o tym, czy weryfikowana jest kwalifikowanosc podpisu; wplywa na wymaganie domyslne.
	 * @return wymagany stan sprawdzenia certyfikatu zgodnie z polityka podpisu.
	 * @throws UniETSIException gdy polityka zawiera niepusta sekcje 'CommitmentRules'
	 */
	public static EnuRevReq getApplicableEndEnuRevReqTTS(PolicyInfo policyInfo, boolean verifyQualified) throws PKIException {
		if (policyInfo == null)
			throw new IllegalArgumentException("'policyInfo' can't be null");

		// This runs before any requirement is read, so a policy with non-empty CommitmentRules is
		// rejected even when its TimestampTrustCondition is complete. The signer fallback below
		// does not repeat this check.
		if (policyInfo.hasNonEmptyCommitmentRules())
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "CommitmentRules");

		EnuRevReq res = null;
		// Only UniETSIException is caught and treated as "not specified". Any other exception from
		// the read or from fromInt propagates to the caller.
		try {
			res = EnuRevReq.fromInt(policyInfo.getEndEnuRevReqTTS());
		} catch (UniETSIException e1) {
			// jesli pozostanie null - zostanie przekazany wniosek o przyjecie wymagan sprawdzania
			// takich jak dla certyfikatu podpisujacego
			log.warn("Nie mozna odczytać 'endCertRevReq' z polityki podpisu z TimestampTrustCondition.", e1);
		}

		// res is still null here after a caught exception or a null from fromInt. The signer
		// fallback ends in a DEFAULT_* constant, so this method never returns null. Example: if
		// both the TTS read and the signer read throw UniETSIException and verifyQualified is
		// false, the result is eitherCheck.
		if (res == null) {
			if (log.isDebugEnabled())
				log.debug("Wymaganie 'endEnuRevReq' dla cert. TSA nie jest określone w polityce podpiu lub jest 'noCheck'; odczytuję z zasad dla podpisującego");
			res = getApplicableEndEnuRevReqSigner(policyInfo, verifyQualified);
		}

		if (log.isDebugEnabled())
			log.debug("Przyjęto wymaganie 'endEnuRevReq' dla cert. TSA: " + res);

		return res;
	}

	/**
	 * Ustala wymagany stan sprawdzenia dla certyfikatu CA wystawiajacego certyfikaty koncowe znacznika, wedlug polityki {@link PolicyInfo}.
	 * Wymaganie odczytywane jest z 'TimestampTrustCondition'; jesli nie jest tam okreslone (lub jest 'noCheck'),
	 * przyjmowane jest wymaganie dla CA podpisujacego ({@link #getApplicableCAEnuRevReqSigner(PolicyInfo, boolean)}).
	 *
	 * @param policyInfo polityka podpisu, ktorej zasady weryfikacji zostana przyjete jak podano w opisie.
	 * @param verifyQualified flaga decydujaca o tym, czy weryfikowana jest kwalifikowanosc podpisu; wplywa na wymaganie domyslne.
	 * @return wymagany stan sprawdzenia certyfikatu zgodnie z polityka podpisu.
	 * @throws UniETSIException gdy polityka zawiera niepusta sekcje 'CommitmentRules'
	 */
	public static EnuRevReq getApplicableCAEnuRevReqTTS(PolicyInfo policyInfo, boolean verifyQualified) throws PKIException {
		if (policyInfo == null)
			throw new IllegalArgumentException("'policyInfo' can't be null");

		// Same rejection as in getApplicableEndEnuRevReqTTS, and likewise placed before the read.
		if (policyInfo.hasNonEmptyCommitmentRules())
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "CommitmentRules");
		
		EnuRevReq res = null;
		try{
			// Only UniETSIException is swallowed; other exceptions propagate.
			res = EnuRevReq.fromInt(policyInfo.getCAEnuRevReqTTS());
		} catch (UniETSIException e1) {
			// jesli pozostanie null - zostanie przekazany wniosek o przyjecie wymagan sprawdzania
			// takich jak dla certyfikatu podpisujacego
			log.warn("Nie mozna odczytać zasad weryfikacji 'caCert' z polityki podpisu z TimestampTrustCondition.", e1);
		}

		// Falls back to the signer CA requirement, which always resolves to a value, so the result
		// is never null.
		if (res == null) {
			if (log.isDebugEnabled())
				log.debug("Wymaganie 'CAEnuRevReq' dla cert. TSA nie jest określone w polityce podpiu lub jest 'noCheck'; odczytuję z zasad dla podpisującego");
			res = getApplicableCAEnuRevReqSigner(policyInfo, verifyQualified);
		}

		if (log.isDebugEnabled())
			log.debug("Przyjęto wymaganie 'CAEnuRevReq' dla cert. TSA: " + res);

		return res;
	}

	/**
	 * Ustala wymagany stan sprawdzenia dla certyfikatu koncowego (czyli podpisujacego),
	 * wedlug polityki {@link PolicyInfo} i zawartosci flagi 'verifyQualified'.
	 * Wymaganie odczytywane jest z 'SigningCertTrustCondition'; jesli nie jest tam okreslone, przyjmowane jest
	 * DEFAULT_QUALIFIED_END_REV_REQ (gdy 'verifyQualified' jest true) lub DEFAULT_NONQUALIFIED_END_REV_REQ.
	 *
	 * @param policyInfo polityka podpisu, ktorej zasady weryfikacji zostana przyjete jak podano w opisie.
	 * @param verifyQualified flaga decydujaca o tym, czy weryfikowana jest kwalifikowanosc podpisu.
	 * @return wymagany stan sprawdzenia certyfikatu podpisujacego zgodnie z polityka podpisu.
	 * @throws PKIException rzucony w przypadku bledu przy odczycie wymagan z polityki
	 */
	public static EnuRevReq getApplicableEndEnuRevReqSigner(PolicyInfo policyInfo, boolean verifyQualified) throws PKIException {
		if (policyInfo == null)
			throw new IllegalArgumentException("'signaturePolicy' can't be null");

		EnuRevReq res = null;
		try	{
			// Only UniETSIException is caught. It leaves res null, which then selects a default.
			res = EnuRevReq.fromInt(policyInfo.getEndEnuRevReqSigner());
		} catch (UniETSIException e) {
			// jesli pozostanie null - zostanie przyjete wymaganie domyslne
			log.warn("Nie mozna odczytać 'endCertRevReq' z polityki podpisu z SigningCertTrustCondition.", e);
		}

		if (res == null) {
			if (log.isDebugEnabled())
				log.debug("Wymaganie 'EndEnuRevReq' dla cert. podpisującego nie jest określone w polityce podpisu");
			
			// Example: if the read throws UniETSIException, verifyQualified=true gives clrCheck
			// and false gives eitherCheck.
			if (verifyQualified)
				res = DEFAULT_QUALIFIED_END_REV_REQ;
			else
				res = DEFAULT_NONQUALIFIED_END_REV_REQ;
		}

		if (log.isDebugEnabled())
			log.debug("Przyjęto wymaganie 'EndEnuRevReq' dla cert. podpisującego: " + res);
		return res;
	}

	/**
	 * Ustala wymagany stan sprawdzenia dla certyfikatu CA wystawiajacego certyfikat podpisujacy, wedlug polityki {@link PolicyInfo}.
	 * Wymaganie odczytywane jest z 'SigningCertTrustCondition'; jesli nie jest tam okreslone, przyjmowane jest
	 * DEFAULT_QUALIFIED_CA_REV_REQ (gdy 'verifyQualified' jest true) lub DEFAULT_NONQUALIFIED_CA_REV_REQ.
	 *
	 * @param policyInfo polityka podpisu, ktorej zasady weryfikacji zostana przyjete jak podano w opisie.
	 * @param verifyQualified flaga decydujaca o tym, czy weryfikowana jest kwalifikowanosc podpisu.
	 * @return wymagany stan sprawdzenia certyfikatu zgodnie z polityka podpisu.
	 * @throws PKIException rzucony w przypadku bledu przy odczycie wymagan z polityki
	 */
	public static EnuRevReq getApplicableCAEnuRevReqSigner(PolicyInfo policyInfo, boolean verifyQualified) throws PKIException {
		if (policyInfo == null)
			throw new IllegalArgumentException("'policyInfo' can't be null");

		EnuRevReq res = null;
		try{
			// Only UniETSIException is caught. It leaves res null, which then selects a default.
			res = EnuRevReq.fromInt(policyInfo.getCAEnuRevReqSigner());
		} catch (UniETSIException e){
			// jesli pozostanie null - zostanie przyjete wymaganie domyslne
			log.warn("Nie mozna odczytać zasad weryfikacji 'caCert' z polityki podpisu z SigningCertTrustCondition.", e);
		}

		if (res == null) {
			if (log.isDebugEnabled())
				log.debug("Wymaganie 'CAEnuRevReq' dla cert. podpisującego nie jest określone w polityce podpisu");

			// The same mapping as for the end certificate: true gives clrCheck, false gives
			// eitherCheck.
			if (verifyQualified)
				res = DEFAULT_QUALIFIED_CA_REV_REQ;
			else 
				res = DEFAULT_NONQUALIFIED_CA_REV_REQ;
		}

		if (log.isDebugEnabled())
			log.debug("Przyjęto wymaganie 'caEnuRevReq' dla cert. podpisującego: " + res);

		return res;
	}

	/**
	 * Ustala w polityce podpisu liste trust points dla weryfikacji certyfikatu podpisujacego
	 * (z 'SigningCertTrustCondition'). Gdy nie mozna ich odczytac, zwracana jest pusta lista.
	 *
	 * @param policyInfo polityka podpisu, z ktorej odczytane zostana trust points.
	 * @return lista zaufanych certyfikatow z polityki podpisu; nigdy null.
	 */
	public static Collection<X509Certificate> getApplicableTrustPointsSigner(PolicyInfo policyInfo) throws PKIException {
		if (policyInfo == null)
			throw new IllegalArgumentException("'policyInfo' can't be null");

		Collection<X509Certificate> res = null;
		// Both CertificateException and PKIException are swallowed, so unreadable trust points
		// yield an empty list rather than an error.
		try {
			res = policyInfo.getSignerTrustPoints();
		} catch (CertificateException e) {
			if (log.isDebugEnabled())
			// jesli pozostanie null - zostanie zwrocona pusta lista
			log.debug("Nie udało się odczytać 'SigningCertTrustCondition-CertificateTrustTrees-trustpoint' z polityki podpisu", e);
		} catch (PKIException e) {
			if (log.isDebugEnabled())
			// jesli pozostanie null - zostanie zwrocona pusta lista
			log.debug("Nie udało się odczytać 'SigningCertTrustCondition-CertificateTrustTrees-trustpoint' z polityki podpisu", e);
		}

		// Only null is replaced. An empty collection from the policy is returned unchanged. The
		// replacement is a new mutable ArrayList on every call.
		if (res == null) {
			if (log.isDebugEnabled())
				log.debug("W polityce podpisu 'SigningCertTrustCondition-CertificateTrustTrees-trustpoint' nie występuje lub jest puste.");
			res = new ArrayList<X509Certificate>();
		}
		return res;
	}

	/**
	 * Ustala w polityce podpisu liste trust points dla weryfikacji certyfikatu podpisujacego znacznik
	 * (z 'TimestampTrustCondition'). Jesli nie mozna ich odczytac lub lista jest pusta, zwracane sa
	 * trust points dla certyfikatu podpisujacego ({@link #getApplicableTrustPointsSigner(PolicyInfo)}).
	 *
	 * @param policyInfo polityka podpisu, z ktorej odczytane zostana trust points.
	 * @return lista zaufanych certyfikatow z polityki podpisu.
	 */
	public static Collection<X509Certificate> getApplicableTrustPointsTts(PolicyInfo policyInfo) throws PKIException {
		if (policyInfo == null)
			throw new IllegalArgumentException("'policyInfo' can't be null");

		Collection<X509Certificate> res = null;
		try {
			// Read errors here are swallowed, and the signer list is used instead.
			res = policyInfo.getTtsTrustPoints();
		} catch (CertificateException e) {
			if (log.isDebugEnabled())
				log.debug("Nie udało się odczytać 'TimestampTrustCondition-CertificateTrustTrees-trustpoint' z polityki podpisu; próbuje odczytać z SigningCertTrustCondition", e);
		} catch (PKIException e) {
			if (log.isDebugEnabled())
				log.debug("Nie udało się odczytać 'TimestampTrustCondition-CertificateTrustTrees-trustpoint' z polityki podpisu; próbuje odczytać z SigningCertTrustCondition", e);
		}

		// An empty TTS list also falls back to the signer list, not only a failed read. The
		// fallback swallows its own read errors, so the result is never null but can be empty.
		if (res == null || res.isEmpty()) {
			res = getApplicableTrustPointsSigner(policyInfo);
		}
		return res;
	}

}
