/*
 * Checks certificate policies along a certification path against a set of expected policy OIDs. A
 * static default set is read from a comma-separated property when the class loads, and again on
 * each reloadPolicies call. Each processor built without arguments copies that default.
 * checkPoliciesInPath walks the path from its last element to index 0. It checks each certificate
 * against the current expected set, then narrows that set for the next one. A null expected set
 * switches all checks off.
 */
package pl.pelritec.android.cryptoapi.certpolicies;

import iaik.asn1.ObjectID;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.certificatestoremanager.CertificationPath;
import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.internal.CommonProperties;
import pl.pelritec.android.cryptoapi.util.cert.CertificateInfoUtil;
import pl.pelritec.android.cryptoapi.util.cert.CertificateUtils;
import pl.pelritec.android.cryptoapi.util.certpolicies.exceptions.CertPoliciesException;
import pl.pelritec.pki.util.Certs;

/**
 * Klasa sluzy do procesowania polityk certyfikacji w lancuchu CertPath
 */
public class CertPoliciesProcessor {

    private static final Logger log = LoggerFactory.getLogger(CertPoliciesProcessor.class.getSimpleName());
    
    /**
     * Shared by every processor created afterwards with the no-arg constructor; null means those
     * processors skip policy checking.
     */
    private static Set<String> defaultPolicySet;

    static {
        // Runs once when the class loads, so the property is read before any processor exists.
        reloadPolicies();
    }
    
    /**
     * Replaces the shared default from the property, e.g. "1.2.3, ,4.5" splits into "1.2.3", " "
     * and "4.5". The blank piece is dropped and the rest trimmed, giving {1.2.3, 4.5}. A read
     * error is only logged and leaves the value null, so the default becomes null.
     */
    public static void reloadPolicies() {
        CommonProperties commProp = CommonProperties.getInstance();
        String userInitialPolicySet = null;
        String propName = "pl.pelritec.procertum.util.certpolicies.defaultUserInitialPolicySet";
        try {
            userInitialPolicySet = commProp.getProperty(propName);    
        }
        catch (Exception e) {
            log.warn("Błąd w czasie odczytu '"+propName+"' z pliku ustawień");
        }
        if (userInitialPolicySet != null && !StringUtils.isBlank(userInitialPolicySet)) {
            Set<String> temp = new HashSet<String>();
            String[] policyArray = StringUtils.split(userInitialPolicySet, ",");
            for (String policy : policyArray) {
                if (!StringUtils.isBlank(policy)) {
                    temp.add(policy.trim());
                }    
            }
            // A value made only of commas and spaces yields an empty set; it is turned into null,
            // which disables checking rather than demanding anyPolicy only.
            if (temp.isEmpty()) {
                temp = null;
            }
            defaultPolicySet = temp;
        } else {
            defaultPolicySet = null;
        }

        log.info(propName+" = " + defaultPolicySet);
    }
    
    /**
     * Returns the shared set itself, so changing it changes what later no-arg processors copy.
     */
    public static Set<String> getDefaultPolicySet() {
        return defaultPolicySet;
    }
    
    /**
     * Stored without copying; null turns off checks for processors created afterwards, while
     * existing ones keep their own copies.
     */
    public static void setDefaultPolicySet(Set<String> defaultStartingPoint) {
        CertPoliciesProcessor.defaultPolicySet = defaultStartingPoint;
    }
    
    /**
     * Per-instance expected set; null disables the check in checkPoliciesInPath.
     */
    private Set<String> userInitialPolicySet;
    
    
    /**
     * Zbior polityk certyfikacji, ktore musza w calym lancuchu wystapic. Domyslnie jest wartosc
     * defaultPolicySet. Jesli ta wartosc równa jest null to nie sprawdza polityk certyfikacji w
     * lancuchu. Wartosc pusta (new HashSet()), powoduje, ze w lancuchu wystepowac musza TYLKO {@link ObjectID#anyPolicy}
     */
    public Set<String> getUserInitialPolicySet() {
        return userInitialPolicySet;
    }
    
    public void setUserInitialPolicySet(Set<String> userPolicySet) {
        this.userInitialPolicySet = userPolicySet;
    }
    
    /**
     * Needs a non-null set, since addAll is called on it directly; the set passed to the one-arg
     * constructor is the one that grows.
     */
    public void addToUserInitialPolicySet(String ... policies) {
        userInitialPolicySet.addAll(Arrays.asList(policies));
    }
    
    public CertPoliciesProcessor() {
        // Copies the static default set, so adding policies to this instance leaves the default as
        // it is.
        setUserInitialPolicySet(defaultPolicySet == null ? null : new HashSet<String>(defaultPolicySet));
    }
    
    /**
     * Keeps the caller's set as is (no copy), so later additions through addToUserInitialPolicySet
     * show up in the caller's set.
     */
    public CertPoliciesProcessor(Set<String> userPolicySet) {
        setUserInitialPolicySet(userPolicySet);
    }
    
    /**
     * Sprawdza czy certyfikaty posiadaja wlasciwe polityki.
     * @param certPath do sprawdzenia
     */
    public void checkPoliciesInPath(CertificationPath certPath) throws CertPoliciesException, CertificateException {
        if (certPath == null) {
            throw new IllegalArgumentException("'certPath' mustn't be null");
        }
        Vector<X509Certificate> certs = certPath.getPath();
        if (certs.isEmpty()) {
            throw new IllegalArgumentException("'certPath' mustn't be empty");
        }
        // Only the local variable is replaced on each step; getUpdatedExpectedPolicySet builds a
        // new set, so the instance set stays as it was.
        Set<String> expectedPolicySet = getUserInitialPolicySet();
        // Check comes before narrowing, so each certificate is judged by the set narrowed by the
        // certificates visited before it. For example, with expected {A,B}, a last certificate
        // listing A,C passes and leaves {A}. A next one listing only B then fails.
        for (int i = certs.size(); i > 0; i--) {
            X509Certificate currCert = certs.get(i-1);
            checkPoliciesFromCert(currCert, expectedPolicySet);
            expectedPolicySet = getUpdatedExpectedPolicySet(currCert, expectedPolicySet);
        }
    }
    
    /**
     * Uaktualnia zestaw oczekiwanych polityk certyfikacji w lancuchu. 
     * Jesli w certyfikacie CA wystepuje polityka anyPolicy, zestaw pozostaje bez zmian.
     * W przeciwnym razie zostaja tylko te oczekiwane polityki, ktore wystepuja w certyfikacie.
     */
    private Set<String> getUpdatedExpectedPolicySet(X509Certificate cert, Set<String> expectedPolicySet) throws CertificateException {
        // The incoming set is returned unchanged when the certificate has no policy list, when
        // checking is off, or when the certificate lists anyPolicy.
        Set<String> result = expectedPolicySet;
        Vector<String> certPolicies = Certs.getPoliciesOID(CertificateUtils.convert(cert));
        if (certPolicies != null && expectedPolicySet != null) { 
            if (!certPolicies.contains(ObjectID.anyPolicy.getID())) {
                // Intersection of the certificate's policies with the expected set; it may come
                // out empty, after which only anyPolicy certificates pass.
                result = new HashSet<String>();
                for (String policyFromCert : certPolicies) {
                    if (expectedPolicySet.contains(policyFromCert)) {
                        result.add(policyFromCert);
                    }
                }
            }
        } else {
            result = expectedPolicySet;
        }
        return result;
    }
    
    private void checkPoliciesFromCert(X509Certificate cert, Set<String> expectedPolicySet) throws CertPoliciesException, CertificateException {
        // With checking off, every certificate passes without its policies being read.
        if (expectedPolicySet != null) {
            Vector<String> certPolicies = getPoliciesInternal(CertificateUtils.convert(cert));
            if (certPolicies != null) {
                // wystarczy, ze jedna z polityk certyfikatu jest oczekiwana lub jest anyPolicy
                for (String currPolicy : certPolicies) {
                    if (expectedPolicySet.contains(currPolicy) || currPolicy.equals(ObjectID.anyPolicy.getID())) {
                        return;
                    }
                }
                // jesli nie spelnia kryterium polityki -> wyrzuc wyjatek
                log.debug("Polityki certyfikacji certyfikatu: " + certPolicies);
                log.debug("Zaufane polityki certyfikacji: " + expectedPolicySet);
                // The error carries the certificate's subject and serial number; the two sets are
                // only logged at debug level.
                throw new CertPoliciesException(PKIErrorCode.CERT_POLICY_DOES_NOT_MATCH_TRUSTED_POLICIES, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
        }
    }
    
    /**
     * Treats a certificate with no policies as carrying anyPolicy, so it passes any expected set,
     * including an empty one.
     */
    private Vector<String> getPoliciesInternal(iaik.x509.X509Certificate cert) {
        Vector<String> certPolicies = Certs.getPoliciesOID(cert);
        if (certPolicies == null) {
            certPolicies = new Vector<String>();
        }
        if (certPolicies.isEmpty()) {
            certPolicies.add(ObjectID.anyPolicy.getID());  
        }
        return certPolicies;
    }
}
