/*
 * Keeps an ordered list of named key stores and a deduplicated certificate cache, and searches
 * them for certificates by subject, issuer and serial, SHA1 digest, key identifiers or CMS
 * certificate identifier, for private keys, and for certification paths. Lookups search a caller
 * collection first when one is given, then the cache, then each store in insertion order. Store
 * hits from subject and single-certificate searches are copied into the cache. Path building asks
 * for the issuer of each certificate until a self-issued one is reached, then checks path length
 * constraints and certificate policies. reset() rebuilds the stores from bundled resources.
 */
package pl.pelritec.android.cryptoapi.certificatestoremanager;

import iaik.asn1.CodingException;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.CertificateIdentifier;
import iaik.pkcs.pkcs11.provider.TokenKeyStore;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.certpolicies.CertPoliciesProcessor;
import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.exception.PKIException;
import pl.pelritec.android.cryptoapi.util.Digest;
import pl.pelritec.android.cryptoapi.util.cert.CertificateInfoUtil;
import pl.pelritec.android.cryptoapi.util.cert.CertificateUsage;
import pl.pelritec.android.cryptoapi.util.cert.CertificateUtils;
import pl.pelritec.android.cryptoapi.util.certpolicies.exceptions.CertPoliciesException;
import pl.pelritec.android.cryptoapi.util.key.KeyUtils;
import pl.pelritec.android.cryptoapi.util.principal.PrincipalUtils;

/**
 * Shared state is the certificateCache Vector and the certificateStores list, and code
 * synchronizes on whichever collection it walks or changes. Where both locks are taken, the stores
 * lock is held first and the cache lock second: store searches call addCertificateToCache, and
 * store removal calls clearCertificateCache. No method here takes them the other way round, so new
 * code should keep that order to avoid deadlock. Every cache entry is an iaik.x509.X509Certificate
 * built from DER by addCertificateToCache, which is the only method that adds to the cache.
 */
class UniCertificateStoreManagerImpl implements UniCertificateStoreManager {
    private static final Logger log = LoggerFactory.getLogger(UniCertificateStoreManagerImpl.class.getSimpleName());
    /**
     * Pamiec podreczna certyfikatow
     */
    private Vector<X509Certificate> certificateCache = new Vector<X509Certificate>();
    
    /**
     * Magazyny certyfikatow
     */
    private List<KeyStoreHandler> certificateStores = new ArrayList<KeyStoreHandler>();

    /**
     * Returns the first handler whose alias equals the argument exactly (case-sensitive
     * String.equals), or null. A null argument matches nothing because equals(null) is false. The
     * add, get and remove store methods call it while holding the certificateStores lock, so the
     * check-then-add in addCertificateStore cannot interleave with another add.
     */
    private KeyStoreHandler findCertificateStore(String alias) {
        for (KeyStoreHandler keyStoreHandler : certificateStores) {
            if (keyStoreHandler.getAlias().equals(alias)) {
                return keyStoreHandler;
            }
        }

        return null;
    }

    /**
     * Appends the certificate only if no element has the same DER encoding. This keeps each
     * certificate once in the result Vectors of getCertificates, even when the cache and several
     * stores return different objects for it. Null arguments are ignored silently rather than
     * rejected. Each call rescans the target, so merging n certificates costs on the order of n
     * squared encoding comparisons.
     */
    private void addCertificateToCollection(X509Certificate certificate, Collection<X509Certificate> certificateCollection) throws CertificateEncodingException {
        if (certificate == null) return;
        if (certificateCollection == null) return;

        synchronized (certificateCollection) {
            if (!findCertificateInCollection(certificate, certificateCollection)) {
                certificateCollection.add(certificate);
            }
        }
    }

    /**
     * Equality is byte-for-byte on getEncoded(), not object equality, so a JCA certificate and an
     * IAIK copy of the same certificate match. Null for either argument gives false. The lock is
     * on the collection passed in; callers that already hold it simply re-enter it, because Java
     * monitors are reentrant.
     */
    private boolean findCertificateInCollection(X509Certificate soughtCertificate, Collection<X509Certificate> certificateCollection) throws CertificateEncodingException {
        if (soughtCertificate == null) return false;
        if (certificateCollection == null) return false;

        boolean result = false;

        synchronized (certificateCollection) {
            for (X509Certificate certificate : certificateCollection) {
                if (Arrays.equals(soughtCertificate.getEncoded(), certificate.getEncoded())) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Collects every certificate in the collection whose subject equals the given name under
     * PrincipalUtils.equals; the returned Vector is empty, not null, when nothing matches. The
     * subject must be an IAIK Name or an X500Principal, because any other Principal fails the cast
     * with ClassCastException. IAIK certificates are passed through CertificateUtils.convert
     * first, and the converted object, not the original element, is what ends up in the result.
     */
    private Collection<X509Certificate> getCertificatesBySubjectFromCollection(Principal subject, Collection<X509Certificate> certificateCollection) throws CodingException, PKIException, SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (subject == null)
            throw new IllegalArgumentException("Parameter subject is null");

        if (certificateCollection == null)
            throw new IllegalArgumentException("Parameter certificateCollection is null");

        if (!(subject instanceof Name)) {
            // Re-parses the DER form of the X500Principal into an IAIK Name, so both sides of the
            // comparison below are Name objects.
            subject = new Name(((X500Principal) subject).getEncoded());
        }

        Vector<X509Certificate> result = new Vector<X509Certificate>();

        synchronized (certificateCollection) {
            for (X509Certificate certificate : certificateCollection) {
                // Every cache entry is an IAIK certificate, so this branch is taken for each
                // element when the cache is searched.
                if (certificate instanceof iaik.x509.X509Certificate) {
                    certificate = CertificateUtils.convert((iaik.x509.X509Certificate) certificate);
                }
                // The subject is read as DER from getSubjectX500Principal and parsed into a Name,
                // so names are compared in parsed form rather than through a provider's string
                // rendering.
                Name subjectName = new Name(certificate.getSubjectX500Principal().getEncoded());
                if (PrincipalUtils.equals(subjectName, (Name) subject)) {
                    result.add(certificate);
                }
            }
        }

        return result;
    }

    /**
     * Returns the first certificate whose issuer matches and whose serial number equals serialNo
     * under BigInteger.equals, or null. Unlike the subject searches, the issuer test compares DN
     * strings (getIssuerDN().getName() against Name.getName()) through PrincipalUtils.equals, and
     * elements are not converted first. Serial matching is numeric, so a certificate with serial
     * 0x0A matches BigInteger.TEN. The issuer must be a Name or an X500Principal, as in the
     * subject search.
     */
    private X509Certificate getCertificateByIssuerAndSerialFromCollection(Principal issuer, BigInteger serialNo, Collection<X509Certificate> certificateCollection) throws CodingException, PKIException, SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (issuer == null)
            throw new IllegalArgumentException("Parameter issuer is null");

        if (serialNo == null)
            throw new IllegalArgumentException("Parameter serialNo is null");

        if (certificateCollection == null)
            throw new IllegalArgumentException("certificateCollection is null");


        if (!(issuer instanceof Name)) {
            issuer = new Name(((X500Principal) issuer).getEncoded());
        }

        X509Certificate result = null;

        synchronized (certificateCollection) {
            for (X509Certificate certificate : certificateCollection) {
                if (PrincipalUtils.equals(certificate.getIssuerDN().getName(), issuer.getName())) {
                    if (serialNo.equals(certificate.getSerialNumber())) {
                        result = certificate;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Uses the same subject matching as the subject search, but stops at the first certificate
     * that also has the given serial number and returns it, or null. A failure to parse a
     * certificate's subject is rethrown as PKIException with CODING_ERROR, which also ends the
     * scan of the remaining elements. The authority key identifier lookups call it with the
     * directory name and serial number taken from the identifier.
     */
    private X509Certificate getCertificateBySubjectAndSerialFromCollection(Principal subject, BigInteger serialNo, Collection<X509Certificate> certificateCollection) throws CodingException, PKIException, SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (subject == null)
            throw new IllegalArgumentException("Parameter subject is null");

        if (serialNo == null)
            throw new IllegalArgumentException("Parameter serialNo is null");

        if (certificateCollection == null)
            throw new IllegalArgumentException("Parameter certificateCollection is null");

        if (!(subject instanceof Name)) {
            subject = new Name(((X500Principal) subject).getEncoded());
        }

        X509Certificate result = null;

        synchronized (certificateCollection) {
            for (X509Certificate certificate : certificateCollection) {
                if (certificate instanceof iaik.x509.X509Certificate) {
                    certificate = CertificateUtils.convert((iaik.x509.X509Certificate) certificate);
                }

                Name subjectName;
                try {
                    subjectName = new Name(certificate.getSubjectX500Principal().getEncoded());
                } catch (Exception e) {
                    throw new PKIException(e, PKIErrorCode.CODING_ERROR, "X500Principal");
                }
                if (PrincipalUtils.equals(subjectName, (Name) subject)) {
                    if (serialNo.equals(certificate.getSerialNumber())) {
                        result = certificate;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Scans for the first certificate whose SubjectKeyIdentifier extension value equals
     * keyIdentifier byte for byte, and returns the original element, not the parsed copy. Each
     * element is re-parsed from DER into an IAIK certificate because the extension is read through
     * the IAIK API, whichever provider produced the element. Because the try surrounds the whole
     * loop, an extension that fails to initialise in any element ends the search with
     * UniCertificateStoreManagerException.
     */
    private X509Certificate getCertificateByKeyIdentifierFromCollection(byte[] keyIdentifier, Collection<X509Certificate> certificateCollection) throws CertificateException, UniCertificateStoreManagerException {
        if (keyIdentifier == null)
            throw new IllegalArgumentException("Parameter keyIdentifier is null");

        if (certificateCollection == null)
            throw new IllegalArgumentException("Parameter certificateCollection is null");

        X509Certificate result = null;

        iaik.x509.X509Certificate iaikCertificate;

        try {
            synchronized (certificateCollection) {

                for (X509Certificate certificate : certificateCollection) {
                    iaikCertificate = new iaik.x509.X509Certificate(certificate.getEncoded());

                    // A null result means the certificate carries no subject key identifier, and
                    // the certificate is skipped.
                    SubjectKeyIdentifier identifier = (SubjectKeyIdentifier) iaikCertificate.getExtension(SubjectKeyIdentifier.oid);
                    if (identifier != null) {
                        if (Arrays.equals(keyIdentifier, identifier.get())) {
                            result = certificate;
                            break;
                        }
                    }
                }
            }
        } catch (X509ExtensionInitException e) {
            throw new UniCertificateStoreManagerException(e, PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_EXTENSION_INIT_ERROR, e.getMessage());
        }

        return result;
    }

    /**
     * Returns the first certificate whose digest equals the given bytes, or null. The digest is
     * computed by Digest.digest with the algorithm name SHA1 over the full DER encoding, so the
     * sought value must be computed the same way; a digest made with another algorithm, or over
     * only part of the certificate, does not match. An IOException from digesting is wrapped as
     * PKIException with CODING_ERROR.
     */
    private X509Certificate getCertificateByDigestFromCollection(byte[] digest, Collection<X509Certificate> certificateCollection) throws CertificateException, NoSuchAlgorithmException, PKIException {
        if (digest == null)
            throw new IllegalArgumentException("Parameter digest is null");

        if (certificateCollection == null)
            throw new IllegalArgumentException("Parameter certificateCollection is null");

        X509Certificate result = null;

        byte[] certDigest;

        synchronized (certificateCollection) {
            for (X509Certificate certificate : certificateCollection) {
                try {
                    certDigest = Digest.digest(certificate.getEncoded(), "SHA1");
                } catch (IOException e) {
                    throw new PKIException(e, PKIErrorCode.CODING_ERROR, "X509Certificate");
                }

                if (Arrays.equals(digest, certDigest)) {
                    result = certificate;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Delegates the match test to CertificateIdentifier.identifiesCert, so this works for whatever
     * kind of identifier the CMS structure carries. identifiesCert takes an IAIK certificate, so
     * each element is rebuilt from its DER encoding. The original element is returned on the first
     * match, and null is returned when nothing matches.
     */
    private X509Certificate getCertificateByCertificateIdentifierFromCollection(CertificateIdentifier certificateIdentifier, Collection<X509Certificate> certificateCollection) throws CertificateException, KeyStoreException, CodingException {
        if (certificateIdentifier == null)
            throw new IllegalArgumentException("Parameter certificateIdentifier is null");

        if (certificateCollection == null)
            throw new IllegalArgumentException("Parameter certificateCollection is null");

        X509Certificate result = null;

        synchronized (certificateCollection) {

            for (X509Certificate certificate : certificateCollection) {
                if (certificateIdentifier.identifiesCert(new iaik.x509.X509Certificate(certificate.getEncoded()))) {
                    result = certificate;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the first element accepted by CertificateUsage.isLegalIssuer(candidate, cert), so
     * when several candidates are acceptable the collection's iteration order decides. Nothing is
     * cached here. The path builders test a certificate for self-issuance with the same predicate
     * before asking for its issuer, so they never ask this method for the issuer of a root.
     */
    private X509Certificate getIssuerCertificateFromCollection(X509Certificate cert, Collection<X509Certificate> certCollection) throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, CodingException, UniCertificateStoreManagerException, PKIException {
        if (cert == null)
            throw new IllegalArgumentException("Parameter cert is null");

        if (certCollection == null)
            throw new IllegalArgumentException("Parameter certCollection is null");

        synchronized (certCollection) {
            for (X509Certificate certificate : certCollection) {
                if (CertificateUsage.isLegalIssuer(certificate, cert)) {
                    return certificate;
                }
            }
        }

        return null;
    }

    /**
     * Walks every store in insertion order and every alias in the order the KeyStore reports. The
     * first certificate accepted as issuer is added to the cache, so the next lookup for the same
     * issuer is answered from the cache, and then returned. An alias whose entry holds no
     * certificate gives null from getCertificate and is skipped. Entries are cast to
     * X509Certificate, so the stores are expected to hold only X.509 certificates.
     */
    private X509Certificate getIssuerCertificateFromStore(X509Certificate cert) throws KeyStoreException, InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, CodingException, UniCertificateStoreManagerException, PKIException {
        if (cert == null)
            throw new IllegalArgumentException("Parameter cert is null");

        synchronized (certificateStores) {
            for (KeyStoreHandler keyStoreHandler : certificateStores) {
                KeyStore keyStore = keyStoreHandler.getKeyStore();
                // aliases() throws KeyStoreException for a KeyStore that was never loaded, and the
                // public callers wrap that exception into PKIException.
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    X509Certificate certificate = null;

                    String alias = aliases.nextElement();

                    certificate = (X509Certificate) keyStore.getCertificate(alias);

                    if (certificate != null) {
                        if (CertificateUsage.isLegalIssuer(certificate, cert)) {
                            addCertificateToCache(certificate);
                            return certificate;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Lists every certificate entry of one store, without caching and without converting IAIK
     * certificates. An unknown alias gives an empty Vector rather than an error. A null alias is
     * rejected, but only after the debug line has been written.
     */
    private Collection<X509Certificate> getAllCertificatesFromStore(String keyStoreAlias) throws KeyStoreException {
        log.debug("Pobieranie wszystkich certyfikatów z magazynu '" + keyStoreAlias + "'");
        if (keyStoreAlias == null) throw new IllegalArgumentException("Parameter alias is null");

        Vector<X509Certificate> result = new Vector<X509Certificate>();

        KeyStoreHandler keyStoreHandler = findCertificateStore(keyStoreAlias);
        if (keyStoreHandler != null) {
            KeyStore keyStore = keyStoreHandler.getKeyStore();
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                X509Certificate certificate = null;

                String alias = aliases.nextElement();

                certificate = (X509Certificate) keyStore.getCertificate(alias);

                if (certificate != null) {
                    result.add(certificate);
                }
            }
        }
        log.debug("Zwracanie wszystkich certyfikatów z magazynu '" + keyStoreAlias + "'");
        return result;
    }

    /**
     * Scans all stores to the end with no early exit, and both returns and caches every
     * certificate whose subject matches. The result may hold the same certificate more than once
     * when several stores contain it; the public getCertificates methods drop such duplicates by
     * encoding. The subject must be a Name or an X500Principal, as in the collection search.
     */
    private Collection<X509Certificate> getCertificatesBySubjectFromStore(Principal subject) throws CertificateException, KeyStoreException, CodingException, PKIException, SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (subject == null)
            throw new IllegalArgumentException("Parameter subject is null");

        if (!(subject instanceof Name)) {
            subject = new Name(((X500Principal) subject).getEncoded());
        }

        Vector<X509Certificate> result = new Vector<X509Certificate>();

        synchronized (certificateStores) {
            for (KeyStoreHandler keyStoreHandler : certificateStores) {
                KeyStore keyStore = keyStoreHandler.getKeyStore();
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    X509Certificate certificate = null;

                    String alias = aliases.nextElement();

                    certificate = (X509Certificate) keyStore.getCertificate(alias);

                    // instanceof is false for null, so converting before the null test does not
                    // dereference a missing entry.
                    if (certificate instanceof iaik.x509.X509Certificate) {
                        certificate = CertificateUtils.convert((iaik.x509.X509Certificate) certificate);
                    }

                    if (certificate != null) {
                        Name subjectName = new Name(certificate.getSubjectX500Principal().getEncoded());
                        if (PrincipalUtils.equals(subjectName, (Name) subject)) {
                            result.add(certificate);
                            addCertificateToCache(certificate);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Store counterpart of the issuer-and-serial collection search, with the same DN-string
     * comparison and numeric serial match. The first hit across all stores is cached and returned,
     * and null is returned when there is none.
     */
    private X509Certificate getCertificateByIssuerAndSerialFromStore(Principal issuer, BigInteger soughtSerialNo) throws CertificateException, KeyStoreException, CodingException, PKIException, SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (issuer == null)
            throw new IllegalArgumentException("Parameter subject is null");

        if (soughtSerialNo == null)
            throw new IllegalArgumentException("Parameter serialNo is null");

        if (!(issuer instanceof Name)) {
            issuer = new Name(((X500Principal) issuer).getEncoded());
        }

        synchronized (certificateStores) {
            for (KeyStoreHandler keyStoreHandler : certificateStores) {
                KeyStore keyStore = keyStoreHandler.getKeyStore();
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    X509Certificate certificate = null;

                    String alias = aliases.nextElement();

                    certificate = (X509Certificate) keyStore.getCertificate(alias);

                    if (certificate != null) {
                        BigInteger serialNo = certificate.getSerialNumber();
                        if (PrincipalUtils.equals(certificate.getIssuerDN().getName(), issuer.getName())) {
                            if (serialNo.equals(soughtSerialNo)) {
                                addCertificateToCache(certificate);
                                return certificate;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Store counterpart of the subject-and-serial collection search, and the last resort of the
     * authority key identifier lookups. The first match across all stores is cached and returned.
     * Subjects are parsed without the PKIException wrapping used by the collection version, so a
     * parse failure surfaces as the CodingException declared by the method.
     */
    private X509Certificate getCertificateBySubjectAndSerialFromStore(Principal subject, BigInteger soughtSerialNo) throws CertificateException, KeyStoreException, CodingException, PKIException, SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (subject == null)
            throw new IllegalArgumentException("Parameter subject is null");

        if (soughtSerialNo == null)
            throw new IllegalArgumentException("Parameter serialNo is null");

        if (!(subject instanceof Name)) {
            subject = new Name(((X500Principal) subject).getEncoded());
        }

        synchronized (certificateStores) {
            for (KeyStoreHandler keyStoreHandler : certificateStores) {
                KeyStore keyStore = keyStoreHandler.getKeyStore();
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    X509Certificate certificate = null;

                    String alias = aliases.nextElement();

                    certificate = (X509Certificate) keyStore.getCertificate(alias);

                    if (certificate instanceof iaik.x509.X509Certificate) {
                        certificate = CertificateUtils.convert((iaik.x509.X509Certificate) certificate);
                    }

                    if (certificate != null) {
                        Name subjectName = new Name(certificate.getSubjectX500Principal().getEncoded());
                        BigInteger serialNo = certificate.getSerialNumber();
                        if (PrincipalUtils.equals(subjectName, (Name) subject)) {
                            if (serialNo.equals(soughtSerialNo)) {
                                addCertificateToCache(certificate);
                                return certificate;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Store counterpart of the key identifier search. Entries are parsed from DER into IAIK
     * certificates and, unlike the collection version, the IAIK copy is what is cached and
     * returned. Entries without a certificate are skipped. An extension that fails to initialise
     * ends the whole search, including the remaining stores, with
     * UniCertificateStoreManagerException.
     */
    private X509Certificate getCertificateByKeyIdentifierFromStore(byte[] soughtKeyIdentifier) throws KeyStoreException, CertificateException, UniCertificateStoreManagerException, PKIException {
        if (soughtKeyIdentifier == null)
            throw new IllegalArgumentException("Parameter keyIdentifier is null");

        synchronized (certificateStores) {
            for (KeyStoreHandler keyStoreHandler : certificateStores) {

                KeyStore keyStore = keyStoreHandler.getKeyStore();

                try {
                    Enumeration<String> aliases = keyStore.aliases();
                    while (aliases.hasMoreElements()) {
                        String alias = aliases.nextElement();
                        Certificate storedCertificate = keyStore.getCertificate(alias);
                        if (storedCertificate == null) continue;
                        // The copy is built from the stored encoding, so the extension can be read
                        // whichever provider produced the stored certificate.
                        iaik.x509.X509Certificate certificate = new iaik.x509.X509Certificate(storedCertificate.getEncoded());

                        if (certificate != null) {
                            SubjectKeyIdentifier keyIdentifier = (SubjectKeyIdentifier) certificate.getExtension(SubjectKeyIdentifier.oid);
                            if (keyIdentifier != null) {
                                if (Arrays.equals(soughtKeyIdentifier, keyIdentifier.get())) {
                                    addCertificateToCache(certificate);
                                    return certificate;
                                }
                            }
                        }
                    }
                } catch (X509ExtensionInitException e) {
                    throw new UniCertificateStoreManagerException(e, PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_EXTENSION_INIT_ERROR, e.getMessage());
                }
            }
        }

        return null;
    }

    /**
     * Store counterpart of the digest search: the first certificate whose SHA1 digest matches is
     * cached and returned. Here the IOException is wrapped without the X509Certificate label that
     * the collection version adds.
     */
    private X509Certificate getCertificateByDigestFromStore(byte[] soughtDigest) throws CertificateException, KeyStoreException, NoSuchAlgorithmException, CertificateEncodingException, PKIException {
        if (soughtDigest == null)
            throw new IllegalArgumentException("Parameter digest is null");

        byte[] digest;

        synchronized (certificateStores) {
            for (KeyStoreHandler keyStoreHandler : certificateStores) {
                KeyStore keyStore = keyStoreHandler.getKeyStore();
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    X509Certificate certificate = null;

                    String alias = aliases.nextElement();

                    certificate = (X509Certificate) keyStore.getCertificate(alias);

                    if (certificate != null) {
                        try {
                            digest = Digest.digest(certificate.getEncoded(), "SHA1");
                            if (Arrays.equals(soughtDigest, digest)) {
                                addCertificateToCache(certificate);
                                return certificate;
                            }
                        } catch (IOException e) {
                            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Store counterpart of the CertificateIdentifier search. Each certificate entry is rebuilt as
     * an IAIK certificate for identifiesCert, and the original entry is cached and returned on the
     * first match.
     */
    private X509Certificate getCertificateByCertificateIdentifierFromStore(CertificateIdentifier certificateIdentifier) throws CertificateException, KeyStoreException, CodingException, PKIException {
        if (certificateIdentifier == null)
            throw new IllegalArgumentException("Parameter certificateIdentifier is null");

        synchronized (certificateStores) {
            for (KeyStoreHandler keyStoreHandler : certificateStores) {
                KeyStore keyStore = keyStoreHandler.getKeyStore();
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    X509Certificate certificate = null;

                    String alias = aliases.nextElement();

                    certificate = (X509Certificate) keyStore.getCertificate(alias);

                    if (certificate != null) {
                        if (certificateIdentifier.identifiesCert(new iaik.x509.X509Certificate(certificate.getEncoded()))) {
                            addCertificateToCache(certificate);
                            return certificate;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Answers whether any store holds a certificate with exactly the same DER encoding, and caches
     * nothing. With pOnlyQualified true only stores registered as qualified are searched; after
     * reset() these are QROOT and QCA. On a miss, the debug message that names the searched store
     * kind is built only when debug logging is on, because it formats the subject and serial
     * number.
     */
    private boolean findCertificateInStore(X509Certificate soughtCertificate, boolean pOnlyQualified) throws PKIException, KeyStoreException, CertificateEncodingException {
        synchronized (certificateStores) {

            for (KeyStoreHandler keyStoreHandler : certificateStores) {
                log.debug("Przeszukiwanie magazynu o aliasie " + keyStoreHandler.getAlias());
                if (pOnlyQualified) {
                    if (!keyStoreHandler.isQualified()) {
                        continue;
                    }
                }

                KeyStore keyStore = keyStoreHandler.getKeyStore();

                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    X509Certificate certificate = null;

                    String alias = aliases.nextElement();

                    certificate = (X509Certificate) keyStore.getCertificate(alias);

                    if (certificate != null) {
                        if (Arrays.equals(soughtCertificate.getEncoded(), certificate.getEncoded())) {
                            if (log.isDebugEnabled())
                                log.debug("Znaleziono poszukiwany certyfikat w magazynie");
                            return true;
                        }
                    }
                }
            }
        }
        if (log.isDebugEnabled())
            log.debug(new StringBuilder()
                    .append("Nie znaleziono poszukiwanego certyfikatu w magazynie ")
                    .append(pOnlyQualified ? "kwalifikowanych" : "niekwalifikowanych")
                    .append(" wystawców (")
                    .append(CertificateInfoUtil.getSubjectAndSerialNumberString(soughtCertificate))
                    .append(')')
                    .toString());

        return false;
    }

    /**
     * Package-private variant of removeCertificateStores that lets the caller keep the cache. When
     * clearCache is true the cache is cleared while the stores lock is still held, which keeps the
     * stores-then-cache lock order.
     */
    void removeCertificateStores(boolean clearCache) {
        synchronized (certificateStores) {
            certificateStores.clear();

            if (clearCache) {
                clearCertificateCache();
            }
        }
    }

    /**
     * Package-private variant of removeCertificateStore that makes clearing the cache optional. A
     * null alias matches no handler, so nothing is removed, but the cache is still cleared when
     * clearCache is true.
     */
    void removeCertificateStore(String alias, boolean clearCache) {
        synchronized (certificateStores) {
            KeyStoreHandler keyStoreHandler = findCertificateStore(alias);
            if (keyStoreHandler != null) {
                certificateStores.remove(keyStoreHandler);
            }

            if (clearCache) {
                clearCertificateCache();
            }
        }
    }

    /**
     * Adds an IAIK copy parsed from the certificate's DER encoding unless an entry with the same
     * encoding is already cached. This is why every cache entry is an IAIK certificate, and why
     * the subject searches convert IAIK certificates before reading names. Parsing and encoding
     * failures, including CertificateEncodingException, which is a CertificateException, become
     * PKIException with EXTERNAL_EXCEPTION and the exception class name.
     */
    @Override
    public void addCertificateToCache(X509Certificate certificate) throws PKIException {
        if (certificate == null) throw new IllegalArgumentException("Parameter certificate is null");
        try {
            synchronized (certificateCache) {
                // The duplicate check and the insertion run under one lock, so two threads adding
                // the same certificate cannot both insert it.
                if (!findCertificateInCollection(certificate, certificateCache)) {
                    certificateCache.add(new iaik.x509.X509Certificate(certificate.getEncoded()));
                }
            }
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Only empties the cache; the registered stores remain.
     */
    @Override
    public void clearCertificateCache() {
        synchronized (certificateCache) {
            certificateCache.clear();
        }
    }

    /**
     * Registers the store as not qualified, so findCertificate(cert, true) skips it.
     */
    @Override
    public void addCertificateStore(KeyStore keyStore, String alias) throws UniCertificateStoreManagerException {
        addCertificateStore(keyStore, alias, false);
    }

    /**
     * Appends the store under a unique alias; an alias already in use raises
     * UniCertificateStoreManagerException with ALIAS_ALREADY_EXISTS. Because the store is
     * appended, it is searched after all stores added earlier. The KeyStore should already be
     * loaded, because every later scan calls aliases(), which throws KeyStoreException on an
     * uninitialised store. The cache is left unchanged.
     */
    @Override
    public void addCertificateStore(KeyStore keyStore, String alias, boolean qualified) throws UniCertificateStoreManagerException {
        if (keyStore == null)
            throw new IllegalArgumentException("Parameter keyStore is null");

        if (alias == null)
            throw new IllegalArgumentException("Parameter alias is null");
        log.debug("Dodawanie magazynu o aliasie " + alias);
        synchronized (certificateStores) {
            // The check and the add run under the same lock, which keeps aliases unique when
            // several threads register stores.
            if (findCertificateStore(alias) != null) {
                throw new UniCertificateStoreManagerException(PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_ALIAS_ALREADY_EXISTS, "'" + alias + "'");
            }
            certificateStores.add(new KeyStoreHandler(alias, keyStore, qualified));
        }
    }

    /**
     * Returns the registered KeyStore object itself, so changes made through it are seen by every
     * later lookup. An unknown alias gives null.
     */
    @Override
    public KeyStore getCertificateStore(String alias) {
        if (alias == null)
            throw new IllegalArgumentException("Parameter alias is null");

        synchronized (certificateStores) {
            KeyStore result = null;
            KeyStoreHandler keyStoreHandler = findCertificateStore(alias);

            if (keyStoreHandler != null) {
                result = keyStoreHandler.getKeyStore();
            }
            return result;
        }
    }

    /**
     * Unlike the package-private variant, this rejects a null alias and clears the cache on every
     * call, even when no store had that alias. As a result, no certificate cached from the removed
     * store is returned by later lookups.
     */
    @Override
    public void removeCertificateStore(String alias) {
        if (alias == null)
            throw new IllegalArgumentException("Parameter alias is null");

        synchronized (certificateStores) {
            KeyStoreHandler keyStoreHandler = findCertificateStore(alias);
            if (keyStoreHandler != null) {
                certificateStores.remove(keyStoreHandler);
            }

            clearCertificateCache();
        }
    }

    /**
     * Returns every certificate of the named store, or an empty collection for an unknown alias. A
     * KeyStoreException from an unloaded store becomes PKIException.
     */
    @Override
    public Collection<X509Certificate> getCertificates(String alias) throws PKIException {
        try {
            return getAllCertificatesFromStore(alias);
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Empties the store list and then the cache, holding the stores lock around both; reset()
     * calls this before loading its stores.
     */
    @Override
    public void removeCertificateStores() {
        synchronized (certificateStores) {
            certificateStores.clear();
            clearCertificateCache();
        }
    }

    /**
     * Merges subject matches from the cache and from every store into one Vector and drops
     * duplicates by DER encoding. Cache entries are added first, so when a certificate is both
     * cached and stored, the cached IAIK copy is the one kept. For example, a certificate cached
     * earlier and also held in ROOT is returned once. Store matches are cached as a side effect,
     * and the result is empty, not null, when nothing matches.
     */
    @Override
    public Collection<X509Certificate> getCertificates(Principal subject) throws PKIException {
        try {
            Vector<X509Certificate> result = new Vector<X509Certificate>();

            Collection<X509Certificate> foundCertificates;

            synchronized (certificateCache) {
                foundCertificates = getCertificatesBySubjectFromCollection(subject, certificateCache);
            }

            for (X509Certificate certificate : foundCertificates) {
                addCertificateToCollection(certificate, result);
            }

            // The store scan runs after the cache lock is released; it takes the stores lock and
            // then, inside addCertificateToCache, the cache lock.
            foundCertificates = getCertificatesBySubjectFromStore(subject);

            for (X509Certificate certificate : foundCertificates) {
                addCertificateToCollection(certificate, result);
            }

            return result;
        } catch (CodingException e) {
            // CodingException, which is a name-parsing failure, maps to CODING_ERROR, while every
            // other checked failure maps to EXTERNAL_EXCEPTION with the exception's class name.
            // The other lookup methods follow the same pattern.
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchMethodException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (IllegalAccessException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvocationTargetException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Same merge as the subject-only overload, but the caller's collection is searched first, so
     * its objects take precedence over cached and stored copies of the same certificate. Matches
     * found only in the caller's collection are not added to the cache. The collection must not be
     * null.
     */
    @Override
    public Collection<X509Certificate> getCertificates(Collection<X509Certificate> certificateCollection, Principal subject) throws PKIException {
        try {
            Vector<X509Certificate> result = new Vector<X509Certificate>();

            Collection<X509Certificate> foundCertificates;

            foundCertificates = getCertificatesBySubjectFromCollection(subject, certificateCollection);
            for (X509Certificate certificate : foundCertificates) {
                addCertificateToCollection(certificate, result);
            }

            synchronized (certificateCache) {
                foundCertificates = getCertificatesBySubjectFromCollection(subject, certificateCache);
            }
            for (X509Certificate certificate : foundCertificates) {
                addCertificateToCollection(certificate, result);
            }

            foundCertificates = getCertificatesBySubjectFromStore(subject);

            for (X509Certificate certificate : foundCertificates) {
                addCertificateToCollection(certificate, result);
            }

            return result;
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchMethodException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (IllegalAccessException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvocationTargetException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Searches the cache first, then the stores. A store hit is cached, so a repeated call for the
     * same issuer and serial is answered from the cache. Returns null when neither has the
     * certificate.
     */
    @Override
    public X509Certificate getCertificate(Principal issuer, BigInteger serialNo) throws PKIException {
        try {
            X509Certificate result;
            synchronized (certificateCache) {
                result = getCertificateByIssuerAndSerialFromCollection(issuer, serialNo, certificateCache);
            }

            if (result == null)
                result = getCertificateByIssuerAndSerialFromStore(issuer, serialNo);

            return result;
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchMethodException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (IllegalAccessException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvocationTargetException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Searches the caller's collection, then the cache, then the stores. A match in the caller's
     * collection is copied into the cache before it is returned, so later lookups made without the
     * collection can find it too.
     */
    @Override
    public X509Certificate getCertificate(Collection<X509Certificate> certificateCollection, Principal issuer, BigInteger serialNo) throws PKIException {
        try {
            X509Certificate result = getCertificateByIssuerAndSerialFromCollection(issuer, serialNo, certificateCollection);

            if (result != null) {
                addCertificateToCache(result);
            } else {
                synchronized (certificateCache) {
                    result = getCertificateByIssuerAndSerialFromCollection(issuer, serialNo, certificateCache);
                }

                if (result == null)
                    result = getCertificateByIssuerAndSerialFromStore(issuer, serialNo);
            }

            return result;
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchMethodException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (IllegalAccessException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvocationTargetException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Looks up by the SHA1 digest of the DER encoding, searching the cache first and then the
     * stores. A null digest is rejected by the helper with IllegalArgumentException, which is not
     * wrapped.
     */
    @Override
    public X509Certificate getCertificate(byte[] digest) throws PKIException {
        try {
            X509Certificate result;

            synchronized (certificateCache) {
                result = getCertificateByDigestFromCollection(digest, certificateCache);
            }

            if (result == null)
                result = getCertificateByDigestFromStore(digest);

            return result;
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Searches the caller's collection, then the cache, then the stores. A hit in the caller's
     * collection is cached.
     */
    @Override
    public X509Certificate getCertificate(Collection<X509Certificate> certificateCollection, byte[] digest) throws PKIException {
        try {
            X509Certificate result = getCertificateByDigestFromCollection(digest, certificateCollection);

            if (result != null) {
                addCertificateToCache(result);
            } else {
                synchronized (certificateCache) {
                    result = getCertificateByDigestFromCollection(digest, certificateCache);
                }

                if (result == null)
                    result = getCertificateByDigestFromStore(digest);
            }
            return result;
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Finds the CA certificate that an AuthorityKeyIdentifier points at, and returns null unless
     * the final candidate passes CertificateUsage.isCaCert. The key identifier is tried first, in
     * the cache and then the stores. If that gives no CA certificate, the identifier's directory
     * name and serial number are tried the same way. For example, if the cache holds an end-entity
     * certificate with the sought key identifier, isCaCert rejects it, the stores are searched,
     * and a CA certificate with that identifier found there is returned.
     */
    @Override
    public X509Certificate getCertificate(AuthorityKeyIdentifier pAuthorityKeyIdentifier) throws PKIException {
        if (pAuthorityKeyIdentifier == null)
            throw new IllegalArgumentException("Parameter authorityKeyIdentifier is null");

        try {
            X509Certificate result = null;

            byte[] keyIdentifier = pAuthorityKeyIdentifier.getKeyIdentifier();
            if (keyIdentifier != null) {
                synchronized (certificateCache) {
                    result = getCertificateByKeyIdentifierFromCollection(keyIdentifier, certificateCache);
                }

                // A cache hit that is not a CA certificate counts as a miss, and the store result
                // replaces it even when the store returns null.
                if (result == null || !CertificateUsage.isCaCert(result)) {
                    result = getCertificateByKeyIdentifierFromStore(keyIdentifier);
                }
            }

            // Reached when there was no key identifier, or when the key identifier led to no CA
            // certificate.
            if (result == null || !CertificateUsage.isCaCert(result)) {
                Name certificateIssuerName = null;
                GeneralNames generalNames = pAuthorityKeyIdentifier.getAuthorityCertIssuer();
                if (generalNames != null) {
                    Enumeration<GeneralName> certificateIssuerNames = generalNames.getNames();
                    if (certificateIssuerNames != null) {
                        while (certificateIssuerNames.hasMoreElements()) {
                            GeneralName generalName = certificateIssuerNames.nextElement();
                            // Only directoryName entries are used, and each one overwrites the
                            // previous one, so with several directory names the last is taken.
                            // Other name types are ignored.
                            if (generalName.getType() == GeneralName.directoryName) {
                                certificateIssuerName = (Name) generalName.getName();
                            }
                        }
                    }
                }

                BigInteger serialNo = pAuthorityKeyIdentifier.getAuthorityCertSerialNumber();

                // The fallback needs both the name and the serial number. If either is missing,
                // the key identifier result, which may be a non-CA certificate or null, goes
                // straight to the final filter.
                if (certificateIssuerName != null && serialNo != null) {
                    synchronized (certificateCache) {
                        result = getCertificateBySubjectAndSerialFromCollection(certificateIssuerName, serialNo, certificateCache);
                    }

                    if (result == null || !CertificateUsage.isCaCert(result)) {
                        result = getCertificateBySubjectAndSerialFromStore(certificateIssuerName, serialNo);
                    }
                }
            }

            // Final filter: a certificate found by either step that is not a CA certificate is
            // reported as not found.
            if (result == null) return null;

            if (CertificateUsage.isCaCert(result)) {
                return result;
            } else {
                return null;
            }
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchMethodException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (IllegalAccessException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvocationTargetException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Same two-step search as the identifier-only overload, with the caller's collection tried
     * before the cache at each step. A CA certificate found in the caller's collection is cached.
     * A non-CA certificate found there is ignored, and the cache and stores are consulted instead.
     */
    @Override
    public X509Certificate getCertificate(Collection<X509Certificate> certificateCollection, AuthorityKeyIdentifier pAuthorityKeyIdentifier) throws UniCertificateStoreManagerException, PKIException {
        if (pAuthorityKeyIdentifier == null)
            throw new IllegalArgumentException("Parameter authorityKeyIdentifier is null");

        try {
            X509Certificate result = null;

            byte[] keyIdentifier = pAuthorityKeyIdentifier.getKeyIdentifier();
            if (keyIdentifier != null) {
                result = getCertificateByKeyIdentifierFromCollection(keyIdentifier, certificateCollection);
                if (result != null && CertificateUsage.isCaCert(result)) {
                    addCertificateToCache(result);
                } else {
                    synchronized (certificateCache) {
                        result = getCertificateByKeyIdentifierFromCollection(keyIdentifier, certificateCache);
                    }


                    if (result == null || !CertificateUsage.isCaCert(result)) {
                        result = getCertificateByKeyIdentifierFromStore(keyIdentifier);
                    }
                }
            }

            if (result == null || !CertificateUsage.isCaCert(result)) {
                Name certificateIssuerName = null;
                if (pAuthorityKeyIdentifier.getAuthorityCertIssuer() != null) {
                    Enumeration<GeneralName> certificateIssuerNames = pAuthorityKeyIdentifier.getAuthorityCertIssuer().getNames();
                    if (certificateIssuerNames != null) {
                        while (certificateIssuerNames.hasMoreElements()) {
                            GeneralName generalName = certificateIssuerNames.nextElement();
                            if (generalName.getType() == GeneralName.directoryName) {
                                certificateIssuerName = (Name) generalName.getName();
                            }
                        }
                    }
                }

                BigInteger serialNo = pAuthorityKeyIdentifier.getAuthorityCertSerialNumber();

                if (certificateIssuerName != null && serialNo != null) {
                    result = getCertificateBySubjectAndSerialFromCollection(certificateIssuerName, serialNo, certificateCollection);

                    // As in the key identifier step, only a CA match from the caller's collection
                    // is cached.
                    if (result != null && CertificateUsage.isCaCert(result)) {
                        addCertificateToCache(result);
                    } else {
                        synchronized (certificateCache) {
                            result = getCertificateBySubjectAndSerialFromCollection(certificateIssuerName, serialNo, certificateCache);
                        }
                        if (result == null || !CertificateUsage.isCaCert(result)) {
                            result = getCertificateBySubjectAndSerialFromStore(certificateIssuerName, serialNo);
                        }
                    }
                }
            }

            // A non-CA result is turned into null, as in the identifier-only overload.
            if (result != null) {
                if (!CertificateUsage.isCaCert(result)) {
                    result = null;
                }
            }

            return result;
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchMethodException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (IllegalAccessException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvocationTargetException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Resolves a CMS certificate identifier from the cache, then from the stores, and caches a
     * store hit. A null identifier is rejected by the helper with IllegalArgumentException.
     */
    @Override
    public X509Certificate getCertificate(CertificateIdentifier certificateIdentifier) throws UniCertificateStoreManagerException, PKIException {
        try {
            X509Certificate result;

            synchronized (certificateCache) {
                result = getCertificateByCertificateIdentifierFromCollection(certificateIdentifier, certificateCache);
            }

            if (result == null)
                result = getCertificateByCertificateIdentifierFromStore(certificateIdentifier);

            return result;
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Searches the caller's collection, then the cache, then the stores. A hit in the caller's
     * collection is cached.
     */
    @Override
    public X509Certificate getCertificate(Collection<X509Certificate> certificateCollection, CertificateIdentifier certificateIdentifier) throws UniCertificateStoreManagerException, PKIException {
        try {
            X509Certificate result = getCertificateByCertificateIdentifierFromCollection(certificateIdentifier, certificateCollection);

            if (result != null) {
                addCertificateToCache(result);
            } else {
                synchronized (certificateCache) {
                    result = getCertificateByCertificateIdentifierFromCollection(certificateIdentifier, certificateCache);
                }

                if (result == null)
                    result = getCertificateByCertificateIdentifierFromStore(certificateIdentifier);
            }

            return result;
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Returns the first cached certificate accepted by isLegalIssuer. Failing that, it returns the
     * first acceptable store certificate, which is then cached; otherwise it returns null.
     * getCertificationPath calls this once per level, so after one path build the intermediate and
     * root certificates it found are answered from the cache.
     */
    @Override
    public X509Certificate getIssuerCertificate(X509Certificate certificate) throws UniCertificateStoreManagerException, PKIException {
        if (certificate == null)
            throw new IllegalArgumentException("Parameter certificate is null");

        try {
            X509Certificate result = getIssuerCertificateFromCollection(certificate, certificateCache);

            if (result == null)
                result = getIssuerCertificateFromStore(certificate);

            return result;
        } catch (InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Searches the caller's collection, then the cache, then the stores. An issuer found in the
     * caller's collection is not cached, unlike a store hit.
     */
    @Override
    public X509Certificate getIssuerCertificate(Collection<X509Certificate> certificateCollection, X509Certificate certificate) throws UniCertificateStoreManagerException, PKIException {
        if (certificateCollection == null)
            throw new IllegalArgumentException("Parameter certificateCollection is null");

        if (certificate == null)
            throw new IllegalArgumentException("Parameter certificate is null");

        try {
            X509Certificate result = getIssuerCertificateFromCollection(certificate, certificateCollection);

            if (result == null) {
                result = getIssuerCertificateFromCollection(certificate, certificateCache);

                if (result == null)
                    result = getIssuerCertificateFromStore(certificate);
            }

            return result;
        } catch (InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Searches each store in insertion order for a private key that pairs with the certificate,
     * and returns the first one found, or null. In each store up to three strategies run in turn
     * until one succeeds: the entry holding this certificate, then every key entry, then, for a
     * PKCS#11 TokenKeyStore only, an alias found through a certificate-to-alias map. The same
     * password is used for every entry, and an UnrecoverableKeyException from any entry ends the
     * whole search with PKIException.
     */
    @Override
    public PrivateKey getPrivateKey(X509Certificate certificate, char[] password) throws PKIException {
        if (log.isDebugEnabled())
            log.debug("Przeszukiwanie magazynów w poszukiwaniu klucza prywatnego (" + CertificateInfoUtil.getSubjectAndSerialNumberString(certificate) + ")");

        if (certificate == null)
            throw new IllegalArgumentException("Parameter certificate is null");
        PrivateKey result = null;

        Key key;
        String foundAlias;
        try {
            synchronized (certificateStores) {
                for (KeyStoreHandler keyStoreHandler : certificateStores) {
                    KeyStore keyStore = keyStoreHandler.getKeyStore();

                    log.debug("Przeszkiwanie magazynu o aliasie " + keyStoreHandler.getAlias());

                    log.debug("Szukanie aliasu obiektu zawierającego podany certyfikat");

                    // KeyStore.getCertificateAlias returns the alias of the first entry whose
                    // certificate equals the given one, or null when no entry does.
                    foundAlias = keyStore.getCertificateAlias(certificate);
                    if (foundAlias == null) {
                        log.debug("Żaden obiekt magazynu certyfikatów nie zawiera podanego certyfikatu");
                    } else {
                        log.debug("Znaleziony obiekt (alias: " + foundAlias + ") zawierający podany certyfikat");
                        // Only key entries hold a key, so an alias of a certificate-only entry is
                        // not read with getKey.
                        if (keyStore.isKeyEntry(foundAlias)) {
                            key = keyStore.getKey(foundAlias, password);
                            if (key != null) {
                                log.debug("Znaleziony obiekt zawiera klucz");
                                if (key instanceof PrivateKey) {
                                    log.debug("Klucz jest prywatny");
                                    // The pairing test runs even though this alias holds the
                                    // certificate, so a key that does not match the certificate's
                                    // public key is not returned.
                                    if (KeyUtils.isKeyPair(key, certificate.getPublicKey(), false)) {
                                        log.debug("Klucze stanowią parę");
                                        result = (PrivateKey) key;
                                    } else log.debug("Klucze nie stanowią pary");
                                } else log.debug("Klucz nie jest prywatny");
                            } else log.debug("Znaleziony obiekt nie zawiera klucza");
                        } else log.debug("Znaleziony alias " + foundAlias + " nie jest aliasem klucza");
                    }

                    // Fallback for stores where the key is not kept in the same entry as this
                    // certificate. The loop does not stop at a match, so if several key entries
                    // pair with the public key, the last one in alias order is kept.
                    if (result == null) {
                        log.debug("Szukanie klucza prywatnego stanowiącego parę z kluczem publicznym podanego certyfikatu.");
                        Enumeration<String> aliases = keyStore.aliases();
                        while (aliases.hasMoreElements()) {
                            String alias = aliases.nextElement();
                            log.debug("Znaleziono alias: " + alias);
                            if (keyStore.isKeyEntry(alias)) {
                                key = keyStore.getKey(alias, password);
                                if (key != null) {
                                    log.debug("Alias " + alias + " zawiera klucz");
                                    if (key instanceof PrivateKey) {
                                        log.debug("Klucz jest prywatny");
                                        if (KeyUtils.isKeyPair(key, certificate.getPublicKey(), false)) {
                                            log.debug("Klucze stanowią parę");
                                            result = (PrivateKey) key;
                                        } else
                                            log.debug("Klucze nie stanowią pary");
                                    } else log.debug("Klucz nie jest prywatny");
                                } else log.debug("Alias " + alias + " nie zawiera klucza");
                            } else log.debug("Znaleziony alias " + alias + " nie jest aliasem klucza");
                        }
                    }

                    // Last fallback, used only for PKCS#11 token stores: aliases are indexed by
                    // their certificate in a HashMap, and the given certificate is looked up
                    // there. java.security.cert.Certificate bases equals and hashCode on the
                    // encoding, so an equal certificate object from elsewhere finds the alias. If
                    // two aliases hold the same certificate, the later put keeps the later alias.
                    if (result == null && keyStore instanceof TokenKeyStore) {
                        log.debug("Szukanie klucza prywatnego stanowiącego parę z kluczem publicznym podanego certyfikatu.");
                        Map<X509Certificate, String> certs = new HashMap<X509Certificate, String>();

                        Enumeration<String> aliases = keyStore.aliases();
                        while (aliases.hasMoreElements()) {
                            String alias = aliases.nextElement();
                            Certificate c = keyStore.getCertificate(alias);
                            if (c != null) {
                                certs.put((X509Certificate) c, alias);
                            }
                        }

                        String alias = certs.get(certificate);
                        key = keyStore.getKey(alias, password);
                        if (key != null) {
                            log.debug("Alias " + alias + " zawiera klucz");
                            if (key instanceof PrivateKey) {
                                log.debug("Klucz jest prywatny");
                                if (KeyUtils.isKeyPair(key, certificate.getPublicKey(), false)) {
                                    log.debug("Klucze stanowią parę");
                                    result = (PrivateKey) key;
                                } else
                                    log.debug("Klucze nie stanowią pary");
                            } else log.debug("Klucz nie jest prywatny");
                        } else log.debug("Alias " + alias + " nie zawiera klucza");

                    }

                    // No key was found in this store, so the search moves to the next store; the
                    // first store that yields a key ends the search.
                    if (result == null) {
                        log.debug("W magazynie certyfikatów o aliasie " + keyStoreHandler.getAlias() + " nie znaleziono poszukiwanego klucza");
                        continue;
                    }

                    log.debug("W magazynie certyfikatów o aliasie " + keyStoreHandler.getAlias() + " znaleziono poszukiwany klucz");
                    return result;
                }
            }
            log.debug("W magazynie certyfikatów nie znaleziono poszukiwanego klucza");
            return null;
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (UnrecoverableKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }

    }

    /**
     * Searches every store, qualified or not.
     */
    @Override
    public boolean findCertificate(X509Certificate certificate) throws PKIException {
        return findCertificate(certificate, false);
    }

    /**
     * Returns true only for an exact DER match in a store. The cache is not consulted, so a
     * certificate that is only cached counts as not found.
     */
    @Override
    public boolean findCertificate(X509Certificate soughtCertificate, boolean pOnlyQualified) throws PKIException {
        if (log.isDebugEnabled())
            log.debug("Wyszukiwanie w magazynach certyfikatu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(soughtCertificate));
        if (soughtCertificate == null)
            throw new IllegalArgumentException("Parameter certificate is null");

        try {
            return findCertificateInStore(soughtCertificate, pOnlyQualified);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    @Override
    public CertificationPath getCertificationPath(X509Certificate certificate) throws UniCertificateStoreManagerException, PKIException {
        if (certificate == null)
            throw new IllegalArgumentException("Parameter certificate is null");

        log.debug("Tworzenie ścieżki certyfikacji certyfikatu: [" + certificate.getSubjectDN().getName() + "]");

        X509Certificate pathCertificate = certificate;

        CertificationPath result = new CertificationPath();

        try {
            while (pathCertificate != null) {
                // isLegalIssuer with the same certificate on both sides is the self-issued test
                // that ends the walk.
                if (CertificateUsage.isLegalIssuer(pathCertificate, pathCertificate)) {
                    log.debug("Certyfikat jest certyfikatem końcowym");
                    // findCertificate with true searches only qualified stores, so the root's flag
                    // records whether the root is present in a store registered as qualified.
                    result.addRootCertificate(pathCertificate, findCertificate(pathCertificate, true));
                    break;
                }

                result.addCertificate(pathCertificate);
                log.debug("Dodano do ścieżki certyfikat: " + pathCertificate);

                // Each issuer found here in a store is also cached by getIssuerCertificate.
                pathCertificate = getIssuerCertificate(pathCertificate);
            }
            // Path length constraints are checked before completeness, so an incomplete path can
            // still fail here first.
            CertificateUsage.checkPathLenConstraintObedience(result);
        } catch (InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }

        if (!result.isComplete())
            throw new UniCertificateStoreManagerException(PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND, result.getRootCertificate().toString());

        // Certificate policies are processed only for a complete path, and both policy and
        // certificate failures become PKIException.
        CertPoliciesProcessor cpp = new CertPoliciesProcessor();
        try {
            cpp.checkPoliciesInPath(result);
        } catch (CertPoliciesException e) {
            throw new PKIException(e);
        } catch (CertificateException e) {
            throw new PKIException(e);
        }
        log.debug("Ścieżka certyfikacji została poprawnie zbudowana");
        return result;
    }

    /**
     * Works like the store-only path builder, but each issuer is sought in the caller's collection
     * before the cache and the stores. The root flag still depends on the qualified stores. On
     * failure, the exception carries the issuer DN of the certificate returned by
     * getRootCertificate instead of that certificate's string form.
     */
    @Override
    public CertificationPath getCertificationPath(Collection<X509Certificate> certificateCollection, X509Certificate certificate) throws UniCertificateStoreManagerException, PKIException {
        if (certificate == null)
            throw new IllegalArgumentException("Parameter certificate is null");

        if (certificateCollection == null)
            throw new IllegalArgumentException("Parameter certificateCollection is null");

        log.debug("Tworzenie ścieżki certyfikacji certyfikatu: [" + certificate.getSubjectDN().getName() + "]");

        X509Certificate pathCertificate = certificate;

        CertificationPath result = new CertificationPath();

        try {
            while (pathCertificate != null) {
                if (CertificateUsage.isLegalIssuer(pathCertificate, pathCertificate)) {
                    log.debug("Certyfikat jest certyfikatem końcowym");
                    result.addRootCertificate(pathCertificate, findCertificate(pathCertificate, true));
                    break;
                }
                result.addCertificate(pathCertificate);
                log.debug("Dodano certyfikat do ścieżki");

                pathCertificate = getIssuerCertificate(certificateCollection, pathCertificate);
            }
            CertificateUsage.checkPathLenConstraintObedience(result);
        } catch (InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }

        if (!result.isComplete()) {
            log.error("Nie można zbudować pełnej ścieżki certyfikacji");
            throw new UniCertificateStoreManagerException(PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND, result.getRootCertificate().getIssuerDN().getName());
        }

        // Any exception from policy processing, checked or unchecked, is wrapped as PKIException.
        CertPoliciesProcessor cpp = new CertPoliciesProcessor();
        try {
            cpp.checkPoliciesInPath(result);
        } catch (Exception e) {
            throw new PKIException(e);
        }
        log.debug("Ścieżka certyfikacji została poprawnie zbudowana");
        return result;
    }

    /**
     * Builds the path only from the caller's collection: no cache or store lookups are made,
     * nothing is cached, and the root is added as not qualified without checking the stores.
     */
    @Override
    public CertificationPath getCertificationPathFromCollection(Collection<X509Certificate> certificateCollection, X509Certificate certificate) throws UniCertificateStoreManagerException, PKIException {
        if (certificate == null)
            throw new IllegalArgumentException("Parameter certificate is null");

        if (certificateCollection == null)
            throw new IllegalArgumentException("Parameter certificateCollection is null");

        log.debug("Tworzenie ścieżki certyfikacji certyfikatu: [" + certificate.getSubjectDN().getName() + "]");

        X509Certificate pathCertificate = certificate;

        CertificationPath result = new CertificationPath();

        try {
            while (pathCertificate != null) {
                if (CertificateUsage.isLegalIssuer(pathCertificate, pathCertificate)) {
                    log.debug("Certyfikat jest certyfikatem końcowym");
                    // The qualified flag is set to false because this builder does not consult the
                    // stores.
                    result.addRootCertificate(pathCertificate, false);
                    break;
                }
                result.addCertificate(pathCertificate);
                log.debug("Dodano certyfikat do ścieżki");

                pathCertificate = getIssuerCertificateFromCollection(pathCertificate, certificateCollection);
            }
            CertificateUsage.checkPathLenConstraintObedience(result);
        } catch (InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }

        if (!result.isComplete()) {
            log.error("Nie można zbudować pełnej ścieżki certyfikacji");
            throw new UniCertificateStoreManagerException(PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND, result.getRootCertificate().getIssuerDN().getName());
        }

        CertPoliciesProcessor cpp = new CertPoliciesProcessor();
        try {
            cpp.checkPoliciesInPath(result);
        } catch (Exception e) {
            throw new PKIException(e);
        }
        log.debug("Ścieżka certyfikacji została poprawnie zbudowana");
        return result;
    }

    @Override
    public CertificationPath getCertificationPathFromCollection(Collection<X509Certificate> certificateCollection) throws UniCertificateStoreManagerException, PKIException {

        if (certificateCollection == null)
            throw new IllegalArgumentException("Parameter certificateCollection is null");


        log.debug("Tworzenie ścieżki certyfikacji z podanych certyfikatów");

        List<X509Certificate> sourceCertificates = new ArrayList<X509Certificate>();
        // Working on a copy lets the loop remove placed certificates without changing the caller's
        // collection.
        sourceCertificates.addAll(certificateCollection);

        CertificationPath result = new CertificationPath();

        try {

            while (sourceCertificates.size() > 0) {
                log.debug("Przeglądanie listy certyfikatów (" + sourceCertificates.size() + " certyfikatów)");
                boolean addCertificate = false;
                // After each added certificate the list is scanned again from the start
                for (X509Certificate certificate : sourceCertificates) {

                    // With an empty path the first list element is taken whatever it is, so the
                    // list order decides where building starts.
                    if (result.isEmpty()) {
                        log.debug("Ścieżka certyfikacji jest pusta");
                        log.debug("Dodawanie pierwszego certyfikatu do ścieżki");
                        log.debug("Sprawdzenie czy certyfikat jest certyfikatem wystawcy końcowego");
                        if (CertificateUsage.isLegalIssuer(certificate, certificate)) {
                            log.debug("Certyfikat jest certyfikatem wystawcy końcowego");
                            log.debug("Dodanie certyfikatu wystawcy końcowego do budowanej ścieżki");
                            result.addRootCertificate(certificate, findCertificate(certificate, true));
                        } else {
                            log.debug("Certyfikat nie jest certyfikatem wystawcy końcowego");
                            log.debug("Dodanie certyfikatu do budowanej ścieżki");
                            result.addCertificate(certificate);
                        }
                        // Each remove is followed directly by break, because continuing the
                        // for-each after removing from the ArrayList would make its iterator throw
                        // ConcurrentModificationException.
                        sourceCertificates.remove(certificate);
                        addCertificate = true;
                        break;
                    } else {
                        // Add certificate on the beginning of certification path
                        if (!result.isComplete()) {
                            log.debug("Ścieżka certyfikacji nie zawiera certyfikatu wystawcy końcowego");
                            if (CertificateUsage.isLegalIssuer(certificate, result.getRootCertificate())) {
                                log.debug("Dodawanie do ścieżki certyfikatu wystawcy pierwszego certyfikatu w ścieżce");
                                log.debug("Sprawdzenie czy certyfikat jest certyfikatem wystawcy końcowego");
                                if (CertificateUsage.isLegalIssuer(certificate, certificate)) {
                                    log.debug("Certyfikat jest certyfikatem wystawcy końcowego");
                                    log.debug("Dodanie certyfikatu wystawcy końcowego do budowanej ścieżki");
                                    result.addRootCertificate(certificate, findCertificate(certificate, true));
                                } else {
                                    log.debug("Certyfikat nie jest certyfikatem wystawcy końcowego");
                                    log.debug("Dodanie certyfikatu do budowanej ścieżki");
                                    result.addCertificate(certificate);
                                }
                                sourceCertificates.remove(certificate);
                                addCertificate = true;
                                break;
                            }
                        } else {
                            log.debug("Ścieżka certyfikacji zawiera certyfikat wystawcy końcowego");
                        }

                        // Add certificate on the end of certification path
                        if (CertificateUsage.isLegalIssuer(result.getTargetCertificate(), certificate)) {
                            log.debug("Dodawanie do ścieżki certyfikatu wystawionego przez właściciela ostatniego certyfikatu w ścieżce");
                            // Attaches the certificate below the current bottom of the path, so
                            // the path grows downward toward the end-entity certificate.
                            result.addTargetCertificate(certificate);
                            sourceCertificates.remove(certificate);
                            addCertificate = true;
                            break;
                        }
                    }
                }
                // Building stops when the list is empty or when a whole pass places nothing. Each
                // successful pass removes one certificate, so there are at most one more passes
                // than input certificates.
                if (!addCertificate) {
                    log.debug("Nie dodano żadnego certyfikatu. Koniec budowania ścieżki");
                    break;
                }
            }

            if (!result.isComplete()) {
                log.error("Nie można zbudować pełnej ścieżki certyfikacji");
                throw new UniCertificateStoreManagerException(PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND, result.getRootCertificate().getIssuerDN().getName());
            }

            // Unlike the other builders, this one does not run certificate policy processing.
            // Instead, a root that is not flagged qualified must be present in a registered store,
            // or ROOT_CERTIFICATE_IS_NOT_TRUSTED is thrown.
            if (!result.isQualified()) {
                log.debug("Certyfikat wystawcy końcowego ścieżki nie jest kwalifikowany");
                log.debug("Sprawdzanie czy certyfikat wystawcy końcowego ścieżki jest zaufany (występuje w magazynach)");
                // findCertificate without the flag searches every store, so presence in any
                // registered store is enough here.
                if (!findCertificate(result.getRootCertificate())) {
                    log.error("Certyfikat wystawcy końcowego ścieżki nie jest zaufany");
                    throw new UniCertificateStoreManagerException(PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_ROOT_CERTIFICATE_IS_NOT_TRUSTED, result.getRootCertificate().getIssuerDN().getName());
                }
                log.debug("Certyfikat wystawcy końcowego ścieżki jest zaufany");
            }

            CertificateUsage.checkPathLenConstraintObedience(result);
        } catch (InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }

        log.debug("Ścieżka certyfikacji została poprawnie zbudowana");
        return result;
    }

    /**
     * Loads a key store from a class-path resource through the class loader. Every failure is
     * logged and turned into null, which reset() treats as a store to skip. A missing resource
     * makes getResourceAsStream return null, and KeyStore.load with a null stream creates an empty
     * store instead of failing, so a missing file results in an empty registered store rather than
     * null.
     */
    private KeyStore loadKeyStore(String path, char[] password) {
        KeyStore instance;
        InputStream is = null;
        try {
            is = getClass().getClassLoader().getResourceAsStream(path);

            // The key store type is fixed to BKS, so a resource in another format fails to load
            // and that store is skipped.
            instance = KeyStore.getInstance("BKS");
            instance.load(is, password);
        } catch (KeyStoreException e) {
            log.error("Nie udało sie wczytać magazynu certyfikatów", e);
            return null;
        } catch (NoSuchAlgorithmException e) {
            log.error("Nie udało sie wczytać magazynu certyfikatów", e);
            return null;
        } catch (CertificateException e) {
            log.error("Nie udało sie wczytać magazynu certyfikatów", e);
            return null;
        } catch (FileNotFoundException e) {
            log.error("Nie udało sie wczytać magazynu certyfikatów", e);
            return null;
        } catch (IOException e) {
            log.error("Nie udało sie wczytać magazynu certyfikatów", e);
            return null;
        } finally {
            // IOUtils.closeQuietly accepts a null stream, so the missing-resource case also passes
            // through here without error.
            IOUtils.closeQuietly(is);
        }

        return instance;
    }

    /**
     * Returns a new list of aliases in search order; changing the list does not affect the
     * registered stores.
     */
    @Override
    public List<String> getCertificateStoreAliases() {

        List<String> result = new ArrayList<String>(certificateStores.size());

        for (KeyStoreHandler keyStoreHandler : certificateStores) {
            result.add(keyStoreHandler.getAlias());
        }

        return result;
    }

    /**
     * Drops every store and the cache, then registers up to five bundled stores in a fixed order:
     * ROOT, QROOT, CA, QCA, OTHER. That order becomes the search order of every store scan. Only
     * QROOT and QCA are registered as qualified, and findCertificate(cert, true) and the path root
     * flag depend on that.
     */
    @Override
    public void reset() throws PKIException {
        removeCertificateStores();
        // A store that fails to load is skipped, and the remaining stores are still registered.
        KeyStore root = loadKeyStore("res/raw/root", "".toCharArray());
        if (root != null) {
            addCertificateStore(root, "ROOT");
        }

        KeyStore qroot = loadKeyStore("res/raw/qroot", "".toCharArray());
        if (qroot != null) {
            addCertificateStore(qroot, "QROOT", true);
        }

        KeyStore ca = loadKeyStore("res/raw/ca", "".toCharArray());
        if (ca != null) {
            addCertificateStore(ca, "CA");
        }

        KeyStore qca = loadKeyStore("res/raw/qca", "".toCharArray());
        if (qca != null) {
            addCertificateStore(qca, "QCA", true);
        }

        KeyStore other = loadKeyStore("res/raw/other", "".toCharArray());
        if (other != null) {
            addCertificateStore(other, "OTHER");
        }
    }

    /**
     * Pairs a registered KeyStore with its lookup alias and its qualified flag. The alias has no
     * setter, so the key that findCertificateStore matches on stays fixed after registration. The
     * store and flag setters change the handler in place, which affects every later lookup.
     */
    static class KeyStoreHandler {

        private boolean qualified = false;

        private String alias;
        private KeyStore keyStore;

        public KeyStoreHandler(String alias, KeyStore keyStore, boolean qualified) {
            this.alias = alias;
            this.keyStore = keyStore;
            this.qualified = qualified;
        }

        public KeyStoreHandler(String alias, KeyStore keyStore) {
            this(alias, keyStore, false);
        }

        public String getAlias() {
            return alias;
        }

        public KeyStore getKeyStore() {
            return keyStore;
        }

        public void setKeyStore(KeyStore keyStore) {
            this.keyStore = keyStore;
        }

        public boolean isQualified() {
            return qualified;
        }

        public void setQualified(boolean qualified) {
            this.qualified = qualified;
        }
    }
}
