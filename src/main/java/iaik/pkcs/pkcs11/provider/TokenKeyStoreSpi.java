/*
 * Exposes the objects on a PKCS#11 token as a Java KeyStore. Every public query first refreshes a
 * set of alias-keyed tables from the token if the token is present and the tables are stale,
 * answers from those tables, and then returns its sessions to the TokenManager. A refresh walks
 * all token objects, builds certificate chains by matching issuer names to subject names, pairs
 * private keys with leaf certificates through the PKCS#11 ID attribute, and lists the remaining
 * keys and certificates as separate entries. Writes go through a logged-in write session: token
 * objects are created from templates and recorded both in the Java-facing tables and in parallel
 * alias-to-PKCS#11-object tables. Staleness is tracked by a flag plus the token info captured at
 * the last read.
 */
package iaik.pkcs.pkcs11.provider;

import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.CharArrayAttribute;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.KEAPrivateKey;
import iaik.pkcs.pkcs11.objects.KEAPublicKey;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.objects.Storage;
import iaik.pkcs.pkcs11.objects.X509AttributeCertificate;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.crypto.SecretKeyFactory;

/**
 * This class provides implementation of the <code>engine</code> functionality for the key store of the
 * <code>TokenManager</code>. It encapsulates a token within a key store.
 */
public class TokenKeyStoreSpi extends KeyStoreSpi implements PKCS11EngineClass {

    /**
     * Debug flag.
     */
    private static final boolean DEBUG = false;

    /**
     * Key store type.
     */
    public static final String KEY_STORE_TYPE = "TokenKeyStoreSpi";

    /**
     * Cached key specification classes, loaded on first use.
     */
    static Class dsaPrivateKeySpecClass, dsaPublicKeySpecClass, pkcs8EncodedKeySpecClass,
            rsaPrivateCrtKeySpecClass, rsaPrivateKeySpecClass, rsaPublicKeySpecClass,
            x509EncodedKeySpecClass, desKeySpecClass, desedeKeySpecClass, dhPrivateKeySpecClass,
            dhPublicKeySpecClass, secretKeySpecClass;

    /**
     * Turns a missing class into NoClassDefFoundError, which is unchecked, so the spec-class
     * lookups that cache results in the static fields need no checked-exception handling.
     * Concurrent first uses can at worst both load and store the same Class object.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Treats the array as a big-endian unsigned counter and adds one in place, carrying leftwards.
     * For {0x00, 0xFF}: the last byte becomes 0x00, which is zero, so the carry moves on; the
     * first byte becomes 0x01, which is non-zero, so the loop stops with {0x01, 0x00}. An array
     * made only of 0xFF bytes wraps to all zeros.
     */
    private final static void increment(byte[] value) {
        for (int i = value.length - 1; i >= 0; i--) {
            if (++value[i] != 0) {
                break;
            }
        }
    }

    /**
     * The <code>TokenManager</code> encapsulating the token that this <code>TokenKeyStoreSpi</code>
     * provides as its <code>KeyStore</code>.
     */
    protected TokenManager tokenManager_;

    /**
     * Store the info of the recently used <code>Token</code>.
     */
    protected TokenInfo infoOfRecentToken_;

    /**
     * Store the alias that belong to the current key store content.
     */
    protected HashSet aliases_;

    /**
     * Store the keys that belong to the current key store content.
     */
    protected Hashtable keys_;

    /**
     * Store the certificate chains that belong to the current key store content.
     */
    protected Hashtable certificateChains_;

    /**
     * Store the trusted certificates that belong to the current key store content.
     */
    protected Hashtable trustedCertificates_;

    /**
     * Store the keys mapped to their associated aliases. The keys are represented through
     * <code>Object</code>s of the PKCS#11 package.
     */
    protected Hashtable keyAliasToPkcs11ObjectTable_;

    /**
     * Store the certificates chains mapped to the aliases that the belong to.
     */
    protected Hashtable certificateChainAliasToPkcs11ObjectsTable_;

    /**
     * Store trusted certificates mapped to the aliases that they belong to.
     */
    protected Hashtable trustedCertificateAliasToPkcs11ObjectTable_;

    /**
     * Is the <code>TokenKeyStoreSpi</code> up to date with respect to the <code>Token</code>s
     * contents.
     */
    protected boolean isUpToDate_;

    /**
     * The read session of the <code>TokenKeyStoreSpi</code>.
     */
    protected Session readSession_;

    /**
     * The write session of the <code>TokenKeyStoreSpi</code>.
     */
    protected Session writeSession_;

    /**
     * Should the key store use a <code>Session</code> in user mode to access properties of read
     * protected keys on demand.
     */
    protected boolean useUserSession_;

    /**
     * Used mechanisms on the recent <code>Token</code>.
     */
    protected Mechanism[] usedMechanisms_;

    /**
     * Used mechanisms infos.
     */
    protected MechanismInfo[] usedMechanismInfos_;

    /**
     * The name of the key store support provider to use.
     */
    protected String supportProviderName_;

    /**
     * The user PIN.
     */
    protected char[] userPIN_;

    /**
     * The last id the <code>TokenKeyStoreSpi</code> has generated.
     */
    protected byte[] lastNewID_;

    /**
     * Creates a new <code>TokenKeyStoreSpi</code> with no associated <code>TokenManager</code>.
     */
    public TokenKeyStoreSpi() {
        // nothing to do here.
    }

    /**
     * Creates a new <code>TokenKeyStoreSpi</code> with the given <code>TokenManager</code> as its
     * associated one.
     *
     * @param tokenManager
     *          The <code>TokenManager</code> that provided <code>TokenKeyStoreSpi</code> for its
     *          provide implementation class instance.
     */
    public TokenKeyStoreSpi(TokenManager tokenManager) {
        // The check runs before any field is assigned, so a null argument leaves the object
        // untouched and reports the argument by name.
        if (tokenManager == null) {
            throw new NullPointerException("Argument \"tokenManager\" must not be null");
        }

        tokenManager_ = tokenManager;
        // initialize builds empty tables and marks them stale, so the first query reads the
        // token's objects.
        initialize();
    }

    /**
     * Returns the <code>TokenManager</code>
     *
     * @return the <code>TokenManager</code>
     */
    public TokenManager getTokenManager() {
        return tokenManager_;
    }

    /**
     * Checks if TokenKeyStoreSpi supports the TokenManager
     *
     * @param tokenManager
     *          The TokenManager to check.
     * @return true if the provided TokenManager is supported.
     */
    public boolean isSupportedBy(TokenManager tokenManager) {
        // The argument is not examined, so every TokenManager, null included, is reported as
        // supported.
        return true;
    }

    // The following methods of this class override the super class method, or implement the
    // abstract superclass methods.

    /**
     * {@inheritDoc}
     */
    public synchronized Enumeration engineAliases() {
        // The support provider name is read from the provider configuration on each call, so a
        // configuration change applies to the next operation.
        ensureSupportProvider();

        Set aliases;

        try {
            // releaseSessions runs in the finally block, so sessions opened during the refresh are
            // returned to the TokenManager even when the refresh throws.
            ensureCurrentTables();

            // The clone turns the enumeration into a snapshot: later refreshes clear and refill
            // aliases_ in place, and that must not change what the caller is iterating.
            aliases = (Set) aliases_.clone();
        } finally {
            releaseSessions();
        }

        return Collections.enumeration(aliases);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized boolean engineContainsAlias(String alias) {
        ensureSupportProvider();

        try {
            ensureCurrentTables();
        } finally {
            releaseSessions();
        }

        // Membership is read after the sessions are released. It reflects the tables as they stood
        // right after the refresh.
        return aliases_.contains(alias);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void engineDeleteEntry(String alias) throws KeyStoreException {
        // A null alias is rejected before any session is opened or any table is touched.
        if (alias == null) {
            throw new NullPointerException("Argument \"alias\" must not be null.");
        }

        ensureSupportProvider();

        // The tables are refreshed first, so membership is checked against the token's current
        // contents.
        try {
            ensureCurrentTables();
        } finally {
            releaseSessions();
        }

        // The alias is checked against the freshly refreshed set, so deleting an unknown alias
        // fails without opening a write session.
        if (!aliases_.contains(alias)) {
            throw new KeyStoreException("No entry with alias \"" + alias + "\".");
        }

        try {
            // Every destroyObject call below goes through writeSession_, so the write session has
            // to be open and logged in before any delete helper runs.
            ensureWriteSession();

            // One alias can sit in several tables at once, for example a key together with its
            // certificate chain. Each table is checked on its own, in the order key, chain,
            // trusted certificate.
            if (keyAliasToPkcs11ObjectTable_.containsKey(alias)) {
                deleteKey(alias);
            }

            if (certificateChainAliasToPkcs11ObjectsTable_.containsKey(alias)) {
                deleteChertificateChain(alias);
            }

            if (trustedCertificateAliasToPkcs11ObjectTable_.containsKey(alias)) {
                deleteCertificate(alias);
            }

            // The alias leaves the alias set only after all destroy calls have succeeded. If a
            // TokenException is thrown partway through, the alias stays listed along with the
            // tables that were not yet processed.
            aliases_.remove(alias);
        } catch (TokenException ex) {
            // Only the text of the TokenException is carried into the KeyStoreException.
            throw new KeyStoreException(ex.toString());
        } finally {
            releaseSessions();
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized Certificate engineGetCertificate(String alias) {
        if (alias == null) {
            throw new NullPointerException("Argument \"alias\" must not be null.");
        }

        ensureSupportProvider();

        try {
            ensureCurrentTables();

            // For a key entry with a chain, the leaf at index zero is the entry's certificate.
            // Otherwise the trusted-certificate table is consulted, and null is returned when the
            // alias is in neither table.
            Certificate[] certificateChain = (Certificate[]) certificateChains_.get(alias);

            if (certificateChain != null && certificateChain.length > 0) {
                return certificateChain[0];
            }

            return (Certificate) trustedCertificates_.get(alias);
        } finally {
            releaseSessions();
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized String engineGetCertificateAlias(Certificate certificate) {
        if (certificate == null) {
            throw new NullPointerException("argument \"certificate\" must not be null");
        }

        ensureSupportProvider();

        try {
            ensureCurrentTables();

            String result = null;
            Certificate[] certificateChain;

            for (Enumeration enumeration = certificateChains_.keys(); enumeration
                    .hasMoreElements();) {
                // Certificates in key-entry chains are searched before trusted certificates.
                // Within each table the first match in Hashtable enumeration order wins, and only
                // a chain's leaf is compared.
                result = enumeration.nextElement().toString();
                certificateChain = (Certificate[]) certificateChains_.get(result);

                if (certificateChain != null && certificateChain.length > 0
                        && certificate.equals(certificateChain[0])) {
                    // It is already a User Certificate.
                    break;
                }

                // Resetting to null on each miss means that if the loop finishes without a match,
                // the trusted-certificate search below still runs.
                result = null;
            }

            if (result == null) {
                Certificate value;

                for (Enumeration enumeration = trustedCertificates_.keys(); enumeration
                        .hasMoreElements();) {
                    result = enumeration.nextElement().toString();

                    value = (Certificate) trustedCertificates_.get(result);

                    if (certificate.equals(value)) {
                        // It is already a Trusted Certificate.
                        break;
                    }

                    result = null;
                }
            }

            // Null means the certificate is neither the leaf of a chain nor a trusted certificate
            // entry.
            return result;
        } finally {
            releaseSessions();
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized Certificate[] engineGetCertificateChain(String alias) {
        if (alias == null) {
            throw new NullPointerException("Argument \"alias\" must not be null.");
        }

        ensureSupportProvider();

        try {
            ensureCurrentTables();

            X509Certificate[] certificateChain = (X509Certificate[]) certificateChains_.get(alias);

            // An alias without a chain yields an empty array instead of null, including aliases
            // that hold only a key or a trusted certificate.
            if (certificateChain == null) {
                certificateChain = new X509Certificate[0];
            }

            return certificateChain;
        } finally {
            releaseSessions();
        }
    }

    /**
     * {@inheritDoc}
     */
    public Date engineGetCreationDate(String alias) {
        // Creation dates are not tracked, so every alias yields null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
        // The password argument is not used. Access to protected keys depends on the session login
        // handled through loginSession.
        ensureSupportProvider();

        Key key;

        try {
            ensureCurrentTables();

            key = (Key) keys_.get(alias);

            // A missing key may be a private object the current session cannot see. loginSession
            // returns the result of makeAuthorizedSession; when that result is true, the tables
            // are marked stale so the second refresh rereads the token under the authorized
            // session.
            if (key == null) {
                try {
                    if (tokenManager_.isTokenPresent()) {
                        if (loginSession()) {
                            setUpToDate(false);
                        }

                        ensureCurrentTables();

                        key = (Key) keys_.get(alias);
                    }
                } catch (TokenException ex) {
                    // IAIKPkcs11Exception is unchecked, since methods that do not declare it also
                    // throw it, so the TokenException passes through the KeyStoreSpi signature
                    // without a matching declaration.
                    throw new IAIKPkcs11Exception(ex.toString());
                }
            }
        } finally {
            releaseSessions();
        }

        // Null is returned when the alias holds no key even after the login retry, and also when
        // no token is present.
        return key;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized boolean engineIsCertificateEntry(String alias) {
        ensureSupportProvider();

        try {
            ensureCurrentTables();
        } finally {
            releaseSessions();
        }

        // Only trusted certificate entries count here. A chain attached to a key entry does not
        // make its alias a certificate entry.
        return trustedCertificates_.containsKey(alias);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized boolean engineIsKeyEntry(String alias) {
        ensureSupportProvider();

        try {
            ensureCurrentTables();
        } finally {
            releaseSessions();
        }

        // A chain counts as a key entry even when no key object is recorded under the alias.
        if (keys_.containsKey(alias) || certificateChains_.containsKey(alias)) {
            return true;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void engineLoad(InputStream stream, char[] password) throws IOException,
            UnsupportedOperationException {

        // The stream is expected to hold only a provider name, written as UTF-8 by engineStore.
        // That name picks which provider instance's TokenManager this key store wraps.
        if (stream != null) {
            String providerName = readProviderName(stream);

            int tokenInstance = IAIKPkcs11.getProviderInstanceNumber(providerName);

            // Instance numbers start at one, so a result of zero or less means no provider with
            // that name is registered.
            if (tokenInstance <= 0) {
                throw new IAIKPkcs11Exception(
                        "The IAIKPkcs11 provider with the given name does not exist: "
                                + providerName);
            }

            tokenManager_ = IAIKPkcs11.getProviderInstance(tokenInstance).getTokenManager();
        } else if (tokenManager_ == null) {
            // With no stream and no TokenManager yet, the key store binds to provider instance
            // one. A TokenManager that is already set is kept as it is.
            IAIKPkcs11 iaikProvider = IAIKPkcs11.getProviderInstance(1);

            if (iaikProvider == null) {
                throw new UnsupportedOperationException(
                        "Cannot initialize key store. Could not find a IAIKPkcs11 provider.");
            }

            tokenManager_ = iaikProvider.getTokenManager();
        }

        // A non-null password is used as the user PIN and kept in userPIN_, because engineStore
        // later needs the old PIN to change it.
        if (password != null) {

            try {
                tokenManager_.loginUser(null, password);
                userPIN_ = password;
            } catch (TokenException ex) {
                throw new IAIKPkcs11Exception(
                        "Failed to login the user with the provided PIN: " + ex);
            }
        }

        // Loading always resets the tables to empty and stale, even when the same TokenManager is
        // kept, so the next query rereads the token.
        initialize();
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void engineSetCertificateEntry(String alias, Certificate certificate)
            throws KeyStoreException {
        if (alias == null) {
            throw new NullPointerException("Argument \"alias\" must not be null.");
        }

        if (certificate == null) {
            throw new NullPointerException("Argument \"certificate\" must not be null.");
        }

        ensureSupportProvider();

        try {
            // The write session is opened and logged in before the old certificate is destroyed,
            // so the destroy call and createCertificate both have an authorized session.
            ensureWriteSession();

            // The tables are not refreshed first, so replacing an existing entry relies on the
            // contents loaded by the last refresh.
            if (trustedCertificates_.containsKey(alias)) {
                // Alias already used for trusted certificate. Remove old one.
                iaik.pkcs.pkcs11.objects.Object oldCertificateObject = (iaik.pkcs.pkcs11.objects.Object) trustedCertificateAliasToPkcs11ObjectTable_
                        .get(alias);

                // When a token object is recorded for the alias, the Java-side entries are dropped
                // first and then the token object is destroyed. A failed destroy surfaces as
                // KeyStoreException with both entries already removed from the tables.
                if (oldCertificateObject != null) {
                    trustedCertificates_.remove(alias);
                    aliases_.remove(alias);

                    try {
                        writeSession_.destroyObject(oldCertificateObject);
                    } catch (TokenException ex) {
                        throw new KeyStoreException(
                                "Could not remove already existing certificate with this alias: "
                                        + ex.toString());
                    }
                } else {
                    // Without a recorded token object, only the object-table entry is cleared. The
                    // puts below then overwrite the trusted certificate and re-add the alias.
                    trustedCertificateAliasToPkcs11ObjectTable_.remove(alias);
                }
            }

            // The alias becomes the certificate's label. A later refresh builds aliases from
            // labels in createUniqueAlias, so the entry reappears under the same alias. A null ID
            // makes createCertificate derive one from the certificate's public key.
            iaik.pkcs.pkcs11.objects.Object certificateObject = createCertificate(certificate, null,
                    alias.toCharArray());

            trustedCertificateAliasToPkcs11ObjectTable_.put(alias, certificateObject);
            trustedCertificates_.put(alias, certificate);
            aliases_.add(alias);
        } catch (TokenException ex) {
            throw new KeyStoreException(ex.toString());
        } finally {
            releaseSessions();
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void engineSetKeyEntry(String alias, Key key, char[] password,
            Certificate[] certificateChain) throws KeyStoreException {
        // Holds an ID generated for an existing key object on this token that had none. The ID is
        // also written to the matching public key, so key and certificate pairing by ID works
        // later.
        byte[] keyID = null;

        if (alias == null) {
            throw new NullPointerException("Argument \"alias\" must not be null.");
        }

        if (key == null) {
            throw new NullPointerException("Argument \"key\" must not be null.");
        }

        ensureSupportProvider();

        try {
            // Opening the write session before the refresh means openReadSession reuses it as the
            // read session, so the refresh and the writes share one authorized session.
            ensureWriteSession();
            ensureCurrentTables();

            // The caller's chain is converted to IAIK certificates. Null or empty results are
            // handled below as "no chain".
            iaik.x509.X509Certificate[] pkiPathAndX509Chain = Util
                    .convertCertificateChain(certificateChain);

            iaik.x509.X509Certificate leafCertificate;

            if (pkiPathAndX509Chain != null && pkiPathAndX509Chain.length > 0) {

                // The chain is rearranged leaf-first. An empty or null arrangement leaves the
                // converted order unchanged, and index zero is then taken as the leaf either way.
                iaik.x509.X509Certificate[] arrangedChain = Util.arrangeCertificateChain(
                        pkiPathAndX509Chain, false);

                if (arrangedChain != null && arrangedChain.length > 0) {
                    pkiPathAndX509Chain = arrangedChain;
                }

                leafCertificate = pkiPathAndX509Chain[0];
            } else {
                leafCertificate = null;
            }

            // true if a key entry with this alias already exists
            boolean replaceKey = false;
            iaik.pkcs.pkcs11.objects.Object existingKeyObject = null;

            // When the alias is reused, an old chain or trusted certificate is destroyed right
            // away. An old key is only remembered, because the new key may be that very token
            // object, and the paths below decide whether to destroy it.
            if (aliases_.contains(alias)) {

                if (keys_.containsKey(alias)) {
                    replaceKey = true;
                    existingKeyObject = (iaik.pkcs.pkcs11.objects.Object) keyAliasToPkcs11ObjectTable_.get(alias);
                }

                if (certificateChains_.containsKey(alias)) {
                    deleteChertificateChain(alias);
                }

                if (trustedCertificates_.containsKey(alias)) {
                    deleteCertificate(alias);
                }
            }

            Key keyMaterial;

            iaik.pkcs.pkcs11.objects.Key keyObject;

            if (key instanceof IAIKPKCS11Key) {

                IAIKPKCS11Key iaikP11Key = (IAIKPKCS11Key) key;

                // A key from another token's TokenManager cannot be referenced here. Its
                // attributes are cloned into a creation template and a new object is created on
                // this token, with a fresh ID and the alias as its label.
                if (!iaikP11Key.getTokenManager().getToken().equals(tokenManager_.getToken())) {

                    // The given key comes from a different token. We cannot use it.
                    if (replaceKey && existingKeyObject != null) {
                        writeSession_.destroyObject(existingKeyObject);
                    }

                    iaik.pkcs.pkcs11.objects.Key keyTemplate = createKeyCreationTemplate(iaikP11Key
                            .getKeyObject());

                    // A null start makes generateNewID continue from lastNewID_, or from 20 zero
                    // bytes on first use, incrementing until no token object carries the ID.
                    byte[] newKeyID = generateNewID(null);

                    keyTemplate.getId().setByteArrayValue(newKeyID);
                    keyTemplate.getLabel().setCharArrayValue(alias.toCharArray());

                    keyObject = (iaik.pkcs.pkcs11.objects.Key) writeSession_
                            .createObject(keyTemplate);
                } else {

                    // A key already on this token is reused. The template collects only the
                    // attributes that must change: the label if it differs from the alias, and an
                    // ID if the object has none.
                    keyObject = iaikP11Key.getKeyObject();

                    GenericTemplate attributeTemplate = new GenericTemplate();
                    char[] label = keyObject.getLabel().getCharArrayValue();
                    char[] alias_chars = alias.toCharArray();

                    if (label == null || !Arrays.equals(label, alias_chars)) {
                        CharArrayAttribute labelAttribute = new CharArrayAttribute(Attribute.LABEL);

                        labelAttribute.setCharArrayValue(alias_chars);
                        attributeTemplate.addAttribute(labelAttribute);
                    }

                    if (keyObject.getId().getByteArrayValue() == null) {
                        ByteArrayAttribute idAttribute = new ByteArrayAttribute(Attribute.ID);
                        keyID = generateNewID(null);
                        idAttribute.setByteArrayValue(keyID);
                        attributeTemplate.addAttribute(idAttribute);
                    }

                    if (replaceKey && existingKeyObject != null) {

                        // The caller passed the very object already stored under this alias. A
                        // persistent token object is updated in place; a session object is copied
                        // with CKA_TOKEN set and the session original is destroyed.
                        if (existingKeyObject.equals(keyObject)) {

                            if (((Storage) keyObject).getToken().getBooleanValue().booleanValue()) {
                                if (attributeTemplate.getSetAttributes().size() > 0) {
                                    writeSession_.setAttributeValues(keyObject, attributeTemplate);

                                    // The local key object is given the new ID too, so the
                                    // certificate created below under keyObject.getId() carries
                                    // the same ID as the token object.
                                    if (keyID != null) {
                                        keyObject.getId().setByteArrayValue(keyID);
                                    }
                                }
                            } else {
                                BooleanAttribute tokenAttribute = new BooleanAttribute(
                                        Attribute.TOKEN);

                                tokenAttribute.setBooleanValue(Boolean.TRUE);

                                attributeTemplate.addAttribute(tokenAttribute);
                                keyObject = (iaik.pkcs.pkcs11.objects.Key) writeSession_.copyObject(keyObject,
                                        attributeTemplate);
                                writeSession_.destroyObject(existingKeyObject);
                            }

                            // A private key that just received a new ID passes it on to its
                            // matching public key, but only when that public key has no ID of its
                            // own. An existing public-key ID is left unchanged.
                            if (keyObject instanceof PrivateKey && keyID != null) {
                                iaik.pkcs.pkcs11.objects.Key pubKeyTemplate = (PublicKey) findCoreespondingKey(keyObject);

                                if (pubKeyTemplate != null) {

                                    if (pubKeyTemplate.getId().getByteArrayValue() == null) {

                                        GenericTemplate idAttrTemplate = new GenericTemplate();
                                        ByteArrayAttribute idAttr = new ByteArrayAttribute(
                                                Attribute.ID);

                                        idAttr.setByteArrayValue(keyID);
                                        idAttrTemplate.addAttribute(idAttr);
                                        writeSession_.setAttributeValues(pubKeyTemplate,
                                                idAttrTemplate);
                                    }
                                }
                            }
                        } else {
                            // A different key object replaces the old entry. The old token object
                            // is destroyed, and the new key is copied into a persistent token
                            // object carrying the label and ID changes.
                            writeSession_.destroyObject(existingKeyObject);

                            BooleanAttribute tokenAttr = new BooleanAttribute(Attribute.TOKEN);

                            tokenAttr.setBooleanValue(Boolean.TRUE);
                            attributeTemplate.addAttribute(tokenAttr);
                            keyObject = (iaik.pkcs.pkcs11.objects.Key) writeSession_.copyObject(keyObject,
                                    attributeTemplate);
                        }
                    } else {

                        // With no previous key under the alias, the key is copied with CKA_TOKEN
                        // set to true, together with any label and ID changes. The copy is made
                        // even if the source is already a token object.
                        BooleanAttribute tokenAttr = new BooleanAttribute(Attribute.TOKEN);

                        tokenAttr.setBooleanValue(Boolean.TRUE);
                        attributeTemplate.addAttribute(tokenAttr);
                        keyObject = (iaik.pkcs.pkcs11.objects.Key) writeSession_.copyObject(keyObject,
                                attributeTemplate);
                    }
                }

                // The resulting token object is wrapped in the provider's key class that matches
                // its PKCS#11 class. Any other class aborts the entry with KeyStoreException.
                if (keyObject instanceof PrivateKey) {
                    keyMaterial = IAIKPKCS11PrivateKey.create(tokenManager_, (PrivateKey) keyObject);
                } else if (keyObject instanceof PublicKey) {
                    keyMaterial = IAIKPKCS11PublicKey.create(tokenManager_, (PublicKey) keyObject);
                } else if (keyObject instanceof SecretKey) {
                    keyMaterial = IAIKPKCS11SecretKey.create(tokenManager_, (SecretKey) keyObject);
                } else {
                    throw new KeyStoreException("Unknown key type: "
                            + keyObject.getClass().getName());
                }

                // All three tables are filled together, so lookups by alias find the Java key and
                // the token object behind it.
                keyAliasToPkcs11ObjectTable_.put(alias, keyObject);
                keys_.put(alias, keyMaterial);
                aliases_.add(alias);
            } else {

                // From here on the key is not a PKCS#11 key of this provider. Its material is
                // extracted through a key factory and imported into a new token object. Any old
                // key under the alias is destroyed first.
                if (replaceKey && existingKeyObject != null) {
                    writeSession_.destroyObject(existingKeyObject);
                }

                byte[] newKeyID = generateNewID(null);
                String keyAlgorithm = key.getAlgorithm();
                IAIKPKCS11Key iaikP11Key;

                // Private keys are imported as token objects that are private and sensitive,
                // labelled with the alias and given a fresh ID.
                if (key instanceof java.security.PrivateKey) {

                    PrivateKey keyTemplate = new PrivateKey();

                    keyTemplate.getToken().setBooleanValue(Boolean.TRUE);
                    keyTemplate.getId().setByteArrayValue(newKeyID);
                    keyTemplate.getLabel().setCharArrayValue(alias.toCharArray());

                    keyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
                    keyTemplate.getSensitive().setBooleanValue(Boolean.TRUE);

                    // A KeySpec is extracted through a software key factory, and the token's
                    // mechanism support for the algorithm is looked up to limit the key's
                    // capability flags.
                    KeySpec keySpec = createPrivateKeySpec(key);
                    MechanismInfo mechanismInfo = getMechanismFeaturesSupport(keyAlgorithm);

                    // The leaf certificate's key usage, if any, is combined with the mechanism
                    // support to set the sign, decrypt, derive and unwrap flags on the template.
                    setKeyAttributes(keyTemplate, leafCertificate, mechanismInfo);

                    PKCS11KeySpec pkcs11KeySpec = new PKCS11KeySpec(keySpec, tokenManager_,
                            keyTemplate, false, true);
                    // The key factory of this token's provider turns the PKCS11KeySpec, meaning
                    // the extracted material plus the template, into a key object on the token.
                    KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm, tokenManager_
                            .getProvider().getName());

                    iaikP11Key = (IAIKPKCS11Key) keyFactory.generatePrivate(pkcs11KeySpec);
                } else if (key instanceof java.security.PublicKey) {

                    // Public keys are imported without the private and sensitive flags. Otherwise
                    // they go through the same steps of ID, label, spec extraction and capability
                    // flags as private keys.
                    PublicKey keyTemplate = new PublicKey();

                    keyTemplate.getToken().setBooleanValue(Boolean.TRUE);
                    keyTemplate.getId().setByteArrayValue(newKeyID);
                    keyTemplate.getLabel().setCharArrayValue(alias.toCharArray());

                    KeySpec keySpec = createPublicKeySpec(key);
                    MechanismInfo mechanismInfo = getMechanismFeaturesSupport(keyAlgorithm);

                    setKeyAttributes(keyTemplate, leafCertificate, mechanismInfo);

                    PKCS11KeySpec pkcs11KeySpec = new PKCS11KeySpec(keySpec, tokenManager_,
                            keyTemplate, false, true);
                    KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm, tokenManager_
                            .getProvider().getName());

                    iaikP11Key = (IAIKPKCS11Key) keyFactory.generatePublic(pkcs11KeySpec);
                } else if (key instanceof javax.crypto.SecretKey) {

                    // Secret keys are made private and sensitive but get no capability flags from
                    // setKeyAttributes, so those stay as the template leaves them.
                    SecretKey keyTemplate = new SecretKey();

                    keyTemplate.getToken().setBooleanValue(Boolean.TRUE);
                    keyTemplate.getId().setByteArrayValue(newKeyID);
                    keyTemplate.getLabel().setCharArrayValue(alias.toCharArray());

                    keyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
                    keyTemplate.getSensitive().setBooleanValue(Boolean.TRUE);

                    KeySpec keySpec = createSecretKeySpec((javax.crypto.SecretKey) key);
                    PKCS11KeySpec pkcs11KeySpec = new PKCS11KeySpec(keySpec, tokenManager_,
                            keyTemplate, false, true);
                    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(keyAlgorithm,
                            tokenManager_.getProvider().getName());

                    iaikP11Key = (IAIKPKCS11Key) keyFactory.generateSecret(pkcs11KeySpec);
                } else {
                    throw new KeyStoreException("Unknown key type: " + key.getClass().getName());
                }

                // The created token object is needed for its ID, which the leaf certificate must
                // share so that a later refresh pairs them.
                keyObject = iaikP11Key.getKeyObject();

                keyAliasToPkcs11ObjectTable_.put(alias, keyObject);
                keys_.put(alias, iaikP11Key);
                aliases_.add(alias);
            }

            // The leaf certificate gets the key's ID, which is how findKeysAndCertificateTables
            // reunites key and chain. The other certificates get IDs derived from their public
            // keys. All of them carry the alias as label, which deleteChertificateChain relies on
            // to destroy them.
            if (pkiPathAndX509Chain != null && pkiPathAndX509Chain.length > 0) {

                iaik.pkcs.pkcs11.objects.Object[] pkcs11Chain = new iaik.pkcs.pkcs11.objects.Object[pkiPathAndX509Chain.length];

                iaik.pkcs.pkcs11.objects.Object pkcs11Certificate = createCertificate(leafCertificate, (keyObject)
                        .getId().getByteArrayValue(), alias.toCharArray());

                pkcs11Chain[0] = pkcs11Certificate;

                for (int i = 1; i < pkiPathAndX509Chain.length; i++) {
                    pkcs11Certificate = createCertificate(pkiPathAndX509Chain[i], null, alias
                            .toCharArray());
                    pkcs11Chain[i] = pkcs11Certificate;
                }

                certificateChainAliasToPkcs11ObjectsTable_.put(alias, pkcs11Chain);
                certificateChains_.put(alias, pkiPathAndX509Chain);
            }
        } catch (TokenException ex) {
            // Token and general security failures both surface as KeyStoreException carrying only
            // the message text.
            throw new KeyStoreException(ex.toString());
        } catch (GeneralSecurityException ex) {
            throw new KeyStoreException(ex.toString());
        } finally {
            releaseSessions();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] certificateChain)
            throws KeyStoreException {
        // Protected-key bytes cannot be imported into the token, so this overload throws for every
        // input.
        throw new KeyStoreException("TokenKeyStoreSpi does not support storing encrypted keys");
    }

    /**
     * {@inheritDoc}
     */
    public synchronized int engineSize() {
        ensureSupportProvider();

        try {
            ensureCurrentTables();
        } finally {
            releaseSessions();
        }

        // The size counts distinct aliases, so a key with its chain counts once.
        return aliases_.size();
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void engineStore(OutputStream stream, char[] password) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        // Entries are written to the token when they are set, so storing does not write any
        // entries. It changes the user PIN from the one given to engineLoad to the given password,
        // and writes the provider name so engineLoad can find this provider again.
        try {
            ensureWriteSession();
            tokenManager_.setUserPIN(writeSession_, userPIN_, password);

            if (stream != null) {
                writeProviderName(tokenManager_.getProvider().getName(), stream);
            }
        } catch (TokenException ex) {
            throw new IOException("Error setting new user PIN: " + ex.toString());
        } finally {
            releaseSessions();
        }
    }

    /**
     * Deletes <code>Key</code>s from the <code>Token</code>.
     *
     * @param alias
     *          The <code>Key</code>s with this alias will be removed.
     * @exception TokenException
     *              If the operation fails.
     */
    protected synchronized void deleteKey(String alias) throws TokenException {
        // Callers must have opened the write session. A null alias makes this a no-op.
        if (alias == null) {
            return;
        }

        iaik.pkcs.pkcs11.objects.Object keyToDelete = (iaik.pkcs.pkcs11.objects.Object) keyAliasToPkcs11ObjectTable_
                .get(alias);

        if (keyToDelete != null) {
            writeSession_.destroyObject(keyToDelete);
            keyAliasToPkcs11ObjectTable_.remove(alias);
        }

        // The Java key is dropped even when no token object was recorded for the alias.
        keys_.remove(alias);
    }

    /**
     * Deletes certificates from the <code>Token</code>.
     *
     * @param alias
     *          The <code>Certificate</code>s with this alias will be removed.
     * @exception TokenException
     *              If the operation fails.
     */
    protected synchronized void deleteChertificateChain(String alias) throws TokenException {
        if (alias == null) {
            return;
        }

        iaik.pkcs.pkcs11.objects.Object[] certificateChainToDelete = (iaik.pkcs.pkcs11.objects.Object[]) certificateChainAliasToPkcs11ObjectsTable_
                .get(alias);

        // Certificates shared with other entries carry a different label, so only the ones
        // labelled with this alias are destroyed. The whole chain is still removed from both
        // tables.
        if (certificateChainToDelete != null) {
            for (int i = 0; i < certificateChainToDelete.length; i++) {
                if (certificateChainToDelete[i] != null) {
                    // only certificates labelled with this alias are destroyed on the token.
                    char[] label = ((Storage) certificateChainToDelete[i]).getLabel()
                            .getCharArrayValue();

                    if (label != null && alias.equals(new String(label))) {
                        writeSession_.destroyObject(certificateChainToDelete[i]);
                    }
                }
            }

            certificateChainAliasToPkcs11ObjectsTable_.remove(alias);
        }

        certificateChains_.remove(alias);
    }

    /**
     * Deletes trusted certificates from the <code>Token</code>.
     *
     * @param alias
     *          The <code>Certificate</code>s with this alias will be removed.
     * @exception TokenException
     *              If the operation fails.
     */
    protected synchronized void deleteCertificate(String alias) throws TokenException {
        // Callers must have opened the write session. A null alias makes this a no-op.
        if (alias == null) {
            return;
        }

        iaik.pkcs.pkcs11.objects.Object certificateToDelete = (iaik.pkcs.pkcs11.objects.Object) trustedCertificateAliasToPkcs11ObjectTable_
                .get(alias);

        // The token object is destroyed before the table entries are removed. If destroy fails,
        // both table entries stay in place.
        if (certificateToDelete != null) {
            writeSession_.destroyObject(certificateToDelete);
            trustedCertificateAliasToPkcs11ObjectTable_.remove(alias);
        }

        trustedCertificates_.remove(alias);
    }

    /**
     * Creates a <code>Certificate</code> on the <code>Token</code>.
     *
     * @param certificate
     *          The certificate to add.
     * @param certID
     *          The id of the created certificate, or null to derive a new one.
     * @param label
     *          The label of the created chertificate.
     * @return A Certificate token object.
     * @exception KeyStoreException
     *              If an error occurs.
     */
    protected synchronized iaik.pkcs.pkcs11.objects.Object createCertificate(Certificate certificate,
            byte[] certID, char[] label) throws KeyStoreException {
        if (certificate == null) {
            throw new NullPointerException("Argument \"certificate\" must not be null.");
        }

        try {
            // createCertificate can be called without an open session; ensureWriteSession opens
            // and logs in one if needed.
            ensureWriteSession();
        } catch (TokenException ex) {
            throw new KeyStoreException(ex.toString());
        }

        try {
            iaik.pkcs.pkcs11.objects.Certificate certObject;

            if (certificate instanceof X509Certificate) {
                iaik.x509.X509Certificate x509Certificate;

                // Certificates from other providers are re-parsed from their DER encoding so the
                // IAIK accessors used below are available.
                if (certificate instanceof iaik.x509.X509Certificate) {
                    x509Certificate = (iaik.x509.X509Certificate) certificate;
                } else {
                    x509Certificate = new iaik.x509.X509Certificate(certificate.getEncoded());
                }

                // With no ID given, one is derived. SHA-1 is taken over the RSA modulus or the DSA
                // public value (as two's-complement BigInteger bytes), or else the certificate's
                // SHA-1 fingerprint is used. generateNewID then increments that value until it is
                // unused, so the result is at least the digest plus one.
                if (certID == null) {
                    java.security.PublicKey publicKey = x509Certificate.getPublicKey();
                    byte[] keyFingerPrint;

                    /*
                     * We support only RSA and DSA keys for data extraction. In other cases we use
                     * the fingerprint of the certificate.
                     */
                    if (publicKey instanceof RSAPublicKey) {
                        byte[] publicKeyValue = ((RSAPublicKey) publicKey).getModulus()
                                .toByteArray();

                        MessageDigest messageDigest = null;

                        if (messageDigest == null) {
                            // The configured support provider supplies SHA-1 when set; otherwise
                            // the default provider lookup is used.
                            if (supportProviderName_ != null) {
                                messageDigest = MessageDigest.getInstance("SHA-1",
                                        supportProviderName_);
                            } else {
                                messageDigest = MessageDigest.getInstance("SHA-1");
                            }
                        }

                        keyFingerPrint = messageDigest.digest(publicKeyValue);
                    } else if (publicKey instanceof DSAPublicKey) {
                        byte[] publicKeyValue = ((DSAPublicKey) publicKey).getY().toByteArray();

                        MessageDigest messageDigest = null;

                        if (messageDigest == null) {
                            if (supportProviderName_ != null) {
                                messageDigest = MessageDigest.getInstance("SHA-1",
                                        supportProviderName_);
                            } else {
                                messageDigest = MessageDigest.getInstance("SHA-1");
                            }
                        }

                        keyFingerPrint = messageDigest.digest(publicKeyValue);
                    } else {
                        keyFingerPrint = x509Certificate.getFingerprint("SHA-1");
                    }

                    certID = generateNewID(keyFingerPrint);
                }

                X509PublicKeyCertificate certTemplate = new X509PublicKeyCertificate();
                byte[] certificateSerialNumberValue = x509Certificate.getSerialNumber()
                        .toByteArray();

                // The subject and issuer are read as IAIK Name objects; the cast requires the IAIK
                // certificate class used above.
                Name x500PrincipalOfCA = (Name) x509Certificate.getSubjectDN();
                Name x500PrincipalOfIssuer = (Name) x509Certificate.getIssuerDN();

                // Default label is built from common names. A subject CN "Server" issued by CN
                // "Root CA" gives "Server's Root CA Certificate". A missing subject CN becomes the
                // text "null" by string concatenation.
                if (label == null) {
                    String labelString = x500PrincipalOfCA.getRDN(ObjectID.commonName);
                    String certOfWhomString = x500PrincipalOfIssuer.getRDN(ObjectID.commonName);

                    labelString = labelString + "'s "
                            + (certOfWhomString != null ? certOfWhomString + " " : "")
                            + "Certificate";
                    label = labelString.toCharArray();
                }

                // Certificates are stored as public token objects, so a refresh can read them
                // without logging in.
                certTemplate.getToken().setBooleanValue(Boolean.TRUE);
                certTemplate.getPrivate().setBooleanValue(Boolean.FALSE);
                certTemplate.getLabel().setCharArrayValue(label);
                certTemplate.getId().setByteArrayValue(certID);

                // The subject and issuer are stored as DER-encoded names next to the full
                // certificate value and the serial number bytes.
                byte[] certificateValueX500Name = x500PrincipalOfCA.getEncoded();

                certTemplate.getSubject().setByteArrayValue(certificateValueX500Name);

                certificateValueX500Name = x500PrincipalOfIssuer.getEncoded();
                certTemplate.getIssuer().setByteArrayValue(certificateValueX500Name);

                certTemplate.getSerialNumber().setByteArrayValue(certificateSerialNumberValue);

                // Store X.509 certificate value.
                certTemplate.getValue().setByteArrayValue(x509Certificate.getEncoded());

                certObject = certTemplate;
            } else if (certificate instanceof AttributeCertificate) {

                // Attribute certificates store the holder and issuer as DER-encoded ASN.1, plus a
                // DER SEQUENCE of the attribute type OIDs. No ID is set for them.
                AttributeCertificate attCertificate = (AttributeCertificate) certificate;
                X509AttributeCertificate certTemplate = new X509AttributeCertificate();
                byte[] certificateSerialNumberValue = attCertificate.getSerialNumber()
                        .toByteArray();

                if (label == null) {
                    label = "Attribute Certificate".toCharArray();
                }

                byte[] certificateValue = DerCoder.encode(attCertificate.getHolder().toASN1Object());

                certTemplate.getOwner().setByteArrayValue(certificateValue);

                certificateValue = DerCoder.encode(attCertificate.getIssuer().toASN1Object());
                certTemplate.getAcIssuer().setByteArrayValue(certificateValue);

                // retrieve the attribute types from the certificate.
                ConstructedType attTypeDescriptions = new SEQUENCE();

                for (Enumeration attributes = attCertificate.getAttributes(); attributes
                        .hasMoreElements();) {
                    iaik.asn1.structures.Attribute attribute = (iaik.asn1.structures.Attribute) attributes
                            .nextElement();

                    attTypeDescriptions.addComponent(attribute.getType());
                }

                certificateValue = DerCoder.encode(attTypeDescriptions);
                certTemplate.getAttrTypes().setByteArrayValue(certificateValue);

                certTemplate.getToken().setBooleanValue(Boolean.TRUE);
                certTemplate.getPrivate().setBooleanValue(Boolean.FALSE);
                certTemplate.getLabel().setCharArrayValue(label);

                certTemplate.getSerialNumber().setByteArrayValue(certificateSerialNumberValue);
                // Store attribute certificate value.
                certTemplate.getValue().setByteArrayValue(attCertificate.getEncoded());

                certObject = certTemplate;
            } else {
                throw new KeyStoreException("Unsupported certificate type: "
                        + certificate.getClass().getName());
            }

            // The template becomes a new token object through the write session; the returned
            // object is what the alias tables record.
            return writeSession_.createObject(certObject);
        } catch (TokenException ex) {
            throw new KeyStoreException(ex.toString());
        } catch (GeneralSecurityException ex) {
            throw new KeyStoreException(ex.toString());
        }
    }

    /**
     * Finds the key on the token that corresponds to the given key, i.e. the public key of a
     * private key or the private key of a public key.
     *
     * @param key
     *          The key for which the corresponding key is searched.
     * @return the corresponding key or null if none was found.
     * @exception TokenException
     *              If the operation fails.
     */
    protected synchronized iaik.pkcs.pkcs11.objects.Key findCoreespondingKey(
            iaik.pkcs.pkcs11.objects.Key key) throws TokenException {

        // A search template of the opposite key class is built, carrying the values both halves of
        // a pair share: the RSA modulus; the DSA prime, subprime and base; the EC parameters; the
        // DH prime and base; and for public keys also the KEA values. Other classes yield null.
        iaik.pkcs.pkcs11.objects.Key keyTemplate;

        if (key instanceof PrivateKey) {

            if (key instanceof RSAPrivateKey) {

                keyTemplate = new iaik.pkcs.pkcs11.objects.RSAPublicKey();

                ((iaik.pkcs.pkcs11.objects.RSAPublicKey) keyTemplate).getModulus().setByteArrayValue(
                        ((RSAPrivateKey) key).getModulus().getByteArrayValue());
            } else if (key instanceof DSAPrivateKey) {

                // For DSA, ECDSA and DH the template holds only domain parameters, so any key
                // sharing those parameters can match, and the first object the token returns is
                // taken.
                keyTemplate = new iaik.pkcs.pkcs11.objects.DSAPublicKey();

                ((iaik.pkcs.pkcs11.objects.DSAPublicKey) keyTemplate).getBase().setByteArrayValue(
                        ((DSAPrivateKey) key).getBase().getByteArrayValue());
                ((iaik.pkcs.pkcs11.objects.DSAPublicKey) keyTemplate).getPrime().setByteArrayValue(
                        ((DSAPrivateKey) key).getPrime().getByteArrayValue());
                ((iaik.pkcs.pkcs11.objects.DSAPublicKey) keyTemplate).getSubprime().setByteArrayValue(
                        ((DSAPrivateKey) key).getSubprime().getByteArrayValue());
            } else if (key instanceof ECDSAPrivateKey) {

                keyTemplate = new ECDSAPublicKey();

                ((ECDSAPublicKey) keyTemplate).getEcdsaParams().setByteArrayValue(
                        ((ECDSAPrivateKey) key).getEcdsaParams().getByteArrayValue());
            } else if (key instanceof DHPrivateKey) {

                keyTemplate = new DHPublicKey();

                ((DHPublicKey) keyTemplate).getBase().setByteArrayValue(
                        ((DHPrivateKey) key).getBase().getByteArrayValue());
                ((DHPublicKey) keyTemplate).getPrime().setByteArrayValue(
                        ((DHPrivateKey) key).getPrime().getByteArrayValue());
            } else {
                keyTemplate = null;
            }
        } else if (key instanceof PublicKey) {

            if (key instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey) {

                keyTemplate = new RSAPrivateKey();

                ((RSAPrivateKey) keyTemplate).getModulus().setByteArrayValue(
                        ((iaik.pkcs.pkcs11.objects.RSAPublicKey) key).getModulus()
                                .getByteArrayValue());
            } else if (key instanceof iaik.pkcs.pkcs11.objects.DSAPublicKey) {

                keyTemplate = new DSAPrivateKey();

                ((DSAPrivateKey) keyTemplate).getBase().setByteArrayValue(
                        ((iaik.pkcs.pkcs11.objects.DSAPublicKey) key).getBase().getByteArrayValue());
                ((DSAPrivateKey) keyTemplate).getPrime().setByteArrayValue(
                        ((iaik.pkcs.pkcs11.objects.DSAPublicKey) key).getPrime()
                                .getByteArrayValue());
                ((DSAPrivateKey) keyTemplate).getSubprime().setByteArrayValue(
                        ((iaik.pkcs.pkcs11.objects.DSAPublicKey) key).getSubprime()
                                .getByteArrayValue());
            } else if (key instanceof ECDSAPublicKey) {

                keyTemplate = new ECDSAPrivateKey();

                ((ECDSAPrivateKey) keyTemplate).getEcdsaParams().setByteArrayValue(
                        ((ECDSAPublicKey) key).getEcdsaParams().getByteArrayValue());
            } else if (key instanceof DHPublicKey) {

                keyTemplate = new DHPrivateKey();

                ((DHPrivateKey) keyTemplate).getBase().setByteArrayValue(
                        ((DHPublicKey) key).getBase().getByteArrayValue());
                ((DHPrivateKey) keyTemplate).getPrime().setByteArrayValue(
                        ((DHPublicKey) key).getPrime().getByteArrayValue());
            } else if (key instanceof KEAPublicKey) {

                keyTemplate = new KEAPrivateKey();

                ((KEAPrivateKey) keyTemplate).getBase().setByteArrayValue(
                        ((KEAPublicKey) key).getBase().getByteArrayValue());
                ((KEAPrivateKey) keyTemplate).getPrime().setByteArrayValue(
                        ((KEAPublicKey) key).getPrime().getByteArrayValue());
                ((KEAPrivateKey) keyTemplate).getSubprime().setByteArrayValue(
                        ((KEAPublicKey) key).getSubprime().getByteArrayValue());
            } else {
                keyTemplate = null;
            }
        } else {
            keyTemplate = null;
        }

        iaik.pkcs.pkcs11.objects.Key correspondingKey;

        if (keyTemplate != null) {
            // find corresponding key.
            ensureReadSession();
            // The search is limited to one hit, and findObjectsFinal closes it so the session can
            // start another search.
            readSession_.findObjectsInit(keyTemplate);

            Object[] keyArray = readSession_.findObjects(1);

            correspondingKey = (keyArray.length > 0) ? (iaik.pkcs.pkcs11.objects.Key) keyArray[0] : null;
            readSession_.findObjectsFinal();
        } else {
            correspondingKey = null;
        }

        return correspondingKey;
    }

    /**
     * Returns the available <code>MechanismFeatures</code> for the specified
     * <code>KeyFactory</code> algorithm.
     *
     * @param mechanismName
     *          The algorithm for which the supported <code>MechanismFeatures</code> are returned.
     * @return the available <code>MechanismFeatures</code> for the specified
     *         <code>KeyFactory</code> algorithm.
     */
    protected MechanismInfo getMechanismFeaturesSupport(String mechanismName)
            throws TokenException {
        // Null is returned when there is no token or the algorithm name is not one of RSA, DSA,
        // DH, ECDSA or KEA, compared without regard to case. A known family whose mechanisms the
        // token lacks yields a MechanismInfo with nothing ORed in.
        MechanismInfo mechanismInfo = null;

        Token token = tokenManager_.getToken();

        if (token != null) {
            // The mechanism list goes into a set for membership tests. Each family then ORs
            // together the MechanismInfo of every listed mechanism the token supports, so a
            // capability counts as supported if any one of those mechanisms supports it.
            HashSet mechanisms = new HashSet(Arrays.asList(token.getMechanismList()));

            if (mechanismName.equalsIgnoreCase("RSA")) {
                mechanismInfo = new MechanismInfo();

                if (mechanisms.contains(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS))) {
                    mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS)));
                }
                if (mechanisms.contains(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_MD2_RSA_PKCS))) {
                    mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_MD2_RSA_PKCS)));
                }
                if (mechanisms.contains(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_MD5_RSA_PKCS))) {
                    mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_MD5_RSA_PKCS)));
                }
                if (mechanisms.contains(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_SHA1_RSA_PKCS))) {
                    mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_SHA1_RSA_PKCS)));
                }
                if (mechanisms.contains(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RIPEMD128_RSA_PKCS))) {
                    mechanismInfo = mechanismInfo.or(token
                            .getMechanismInfo(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RIPEMD128_RSA_PKCS)));
                }
                if (mechanisms.contains(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RIPEMD160_RSA_PKCS))) {
                    mechanismInfo = mechanismInfo.or(token
                            .getMechanismInfo(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RIPEMD160_RSA_PKCS)));
                }
                if (mechanisms.contains(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_X_509))) {
                    mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_X_509)));
                }
                if (mechanisms.contains(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_9796))) {
                    mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_9796)));
                }
                if (mechanisms.contains(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP))) {
                    mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP)));
                }
            } else if (mechanismName.equalsIgnoreCase("DSA")) {
                mechanismInfo = new MechanismInfo();

                if (mechanisms.contains(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_DSA))) {
                    mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_DSA)));
                }
                if (mechanisms.contains(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_DSA_SHA1))) {
                    mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_DSA_SHA1)));
                }
            } else if (mechanismName.equalsIgnoreCase("DH")) {
                mechanismInfo = new MechanismInfo();

                if (mechanisms.contains(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_DH_PKCS_DERIVE))) {
                    mechanismInfo = mechanismInfo.or(token
                            .getMechanismInfo(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_DH_PKCS_DERIVE)));
                }
            } else if (mechanismName.equalsIgnoreCase("ECDSA")) {
                mechanismInfo = new MechanismInfo();

                if (mechanisms.contains(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_ECDSA))) {
                    mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_ECDSA)));
                }
                if (mechanisms.contains(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_ECDSA_SHA1))) {
                    mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_ECDSA_SHA1)));
                }
                if (mechanisms.contains(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_ECDH1_COFACTOR_DERIVE))) {
                    mechanismInfo = mechanismInfo.or(token
                            .getMechanismInfo(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_ECDH1_COFACTOR_DERIVE)));
                }
                if (mechanisms.contains(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_ECDH1_DERIVE))) {
                    mechanismInfo = mechanismInfo.or(token
                            .getMechanismInfo(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_ECDH1_DERIVE)));
                }
                if (mechanisms.contains(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_ECMQV_DERIVE))) {
                    mechanismInfo = mechanismInfo.or(token
                            .getMechanismInfo(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_ECMQV_DERIVE)));
                }
            } else if (mechanismName.equalsIgnoreCase("KEA")) {
                mechanismInfo = new MechanismInfo();

                if (mechanisms.contains(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_KEA_KEY_DERIVE))) {
                    mechanismInfo = mechanismInfo.or(token
                            .getMechanismInfo(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_KEA_KEY_DERIVE)));
                }
            }
        }

        return mechanismInfo;
    }

    /**
     * Sets the attributes of a private key template.
     *
     * @param keyTemplate
     *          The template to be modified.
     * @param certificate
     *          The certificate to use to set the attributes
     * @param featureInfo
     *          The mechanism features to use to set the capabilities.
     * @exception X509ExtensionException
     *              If the key usage extension cannot be read.
     * @exception CertificateException
     *              If the certificate cannot be parsed.
     */
    protected void setKeyAttributes(PrivateKey keyTemplate, X509Certificate certificate,
            MechanismInfo featureInfo) throws X509ExtensionException, CertificateException {
        if (keyTemplate == null) {
            throw new NullPointerException("Argument \"keyTemplate\" must not be null.");
        }

        // The certificate's KeyUsage extension, if present, limits the capabilities. Without a
        // certificate or without the extension, only the mechanism support decides.
        KeyUsage keyUsage = null;

        if (certificate != null) {

            iaik.x509.X509Certificate x509Certificate;

            if (certificate instanceof iaik.x509.X509Certificate) {
                x509Certificate = (iaik.x509.X509Certificate) certificate;
            } else {
                x509Certificate = new iaik.x509.X509Certificate(certificate.getEncoded());
            }

            keyUsage = (KeyUsage) x509Certificate.getExtension(KeyUsage.oid);
        }

        if (keyUsage != null) {
            // Capabilities come from bit tests on the usage mask, each ANDed with the matching
            // mechanism flag. For usage 0x05 with all flags supported: decrypt is true (bit 4),
            // sign and sign-recover are true (bit 1), derive is false (bit 0x10 clear), unwrap is
            // true (bit 4).
            int usage = keyUsage.get();

            if (featureInfo != null) {
                keyTemplate.getDecrypt().setBooleanValue(
                        new Boolean((((usage & 8) != 0) || ((usage & 4) != 0))
                                && featureInfo.isDecrypt()));
                keyTemplate.getSign().setBooleanValue(
                        new Boolean((((usage & 1) != 0) || ((usage & 0x20) != 0)
                                || ((usage & 0x40) != 0) || ((usage & 2) != 0))
                                && featureInfo.isSign()));
                keyTemplate.getSignRecover().setBooleanValue(
                        new Boolean((((usage & 1) != 0) || ((usage & 0x20) != 0)
                                || ((usage & 0x40) != 0) || ((usage & 2) != 0))
                                && featureInfo.isSignRecover()));
                keyTemplate.getDerive().setBooleanValue(
                        new Boolean(((usage & 0x10) != 0) && featureInfo.isDerive()));
                keyTemplate.getUnwrap()
                        .setBooleanValue(
                                new Boolean(((usage & 4) != 0)
                                        && featureInfo.isUnwrap()));
            } else {
                // With no mechanism information, the same bit tests decide alone.
                keyTemplate.getDecrypt().setBooleanValue(
                        new Boolean(((usage & 8) != 0) || ((usage & 4) != 0)));
                keyTemplate.getSign().setBooleanValue(
                        new Boolean(((usage & 1) != 0) || ((usage & 0x20) != 0)
                                || ((usage & 0x40) != 0) || ((usage & 2) != 0)));
                keyTemplate.getSignRecover().setBooleanValue(
                        new Boolean(((usage & 1) != 0) || ((usage & 0x20) != 0)
                                || ((usage & 0x40) != 0) || ((usage & 2) != 0)));
                keyTemplate.getDerive().setBooleanValue(new Boolean((usage & 0x10) != 0));
                keyTemplate.getUnwrap().setBooleanValue(new Boolean((usage & 4) != 0));
            }
        } else {
            // With no key usage, each capability mirrors the token's mechanism flag. If that
            // information is missing too, all five capabilities are enabled.
            if (featureInfo != null) {
                keyTemplate.getSign().setBooleanValue(new Boolean(featureInfo.isSign()));
                keyTemplate.getSignRecover().setBooleanValue(new Boolean(featureInfo.isSignRecover()));
                keyTemplate.getDecrypt().setBooleanValue(new Boolean(featureInfo.isDecrypt()));
                keyTemplate.getDerive().setBooleanValue(new Boolean(featureInfo.isDerive()));
                keyTemplate.getUnwrap().setBooleanValue(new Boolean(featureInfo.isUnwrap()));
            } else {
                keyTemplate.getSign().setBooleanValue(Boolean.TRUE);
                keyTemplate.getSignRecover().setBooleanValue(Boolean.TRUE);
                keyTemplate.getDecrypt().setBooleanValue(Boolean.TRUE);
                keyTemplate.getDerive().setBooleanValue(Boolean.TRUE);
                keyTemplate.getUnwrap().setBooleanValue(Boolean.TRUE);
            }
        }
    }

    /**
     * Sets the attributes of a public key template.
     *
     * @param keyTemplate
     *          The template to be modified.
     * @param certificate
     *          The certificate to use to set the attributes
     * @param featureInfo
     *          The mechanism features to use to set the capabilities.
     * @exception X509ExtensionException
     *              If the key usage extension cannot be read.
     * @exception CertificateException
     *              If the certificate cannot be parsed.
     */
    protected void setKeyAttributes(PublicKey keyTemplate, X509Certificate certificate,
            MechanismInfo featureInfo) throws X509ExtensionException, CertificateException {
        if (keyTemplate == null) {
            throw new NullPointerException("Argument \"keyTemplate\" must not be null.");
        }

        KeyUsage keyUsage = null;

        if (certificate != null) {
            iaik.x509.X509Certificate x509Certificate;

            if (certificate instanceof iaik.x509.X509Certificate) {
                x509Certificate = (iaik.x509.X509Certificate) certificate;
            } else {
                x509Certificate = new iaik.x509.X509Certificate(certificate.getEncoded());
            }

            keyUsage = (KeyUsage) x509Certificate.getExtension(KeyUsage.oid);
        }

        if (keyUsage != null) {
            // The public-key tests differ from the private ones: encrypt depends only on bit 8,
            // while wrap uses bit 4. For usage 0x08 with all flags supported, encrypt is true and
            // wrap, verify and derive are false.
            int usage = keyUsage.get();

            if (featureInfo != null) {
                keyTemplate.getEncrypt().setBooleanValue(
                        new Boolean(((usage & 8) != 0)
                                && featureInfo.isEncrypt()));
                keyTemplate.getVerify().setBooleanValue(
                        new Boolean((((usage & 1) != 0) || ((usage & 0x20) != 0)
                                || ((usage & 0x40) != 0) || ((usage & 2) != 0))
                                && featureInfo.isVerify()));
                keyTemplate.getVerifyRecover().setBooleanValue(
                        new Boolean((((usage & 1) != 0) || ((usage & 0x20) != 0)
                                || ((usage & 0x40) != 0) || ((usage & 2) != 0))
                                && featureInfo.isVerifyRecover()));
                keyTemplate.getDerive().setBooleanValue(
                        new Boolean(((usage & 0x10) != 0) && featureInfo.isDerive()));
                keyTemplate.getWrap()
                        .setBooleanValue(
                                new Boolean(((usage & 4) != 0)
                                        && featureInfo.isWrap()));
            } else {
                // With no mechanism information, the bit tests decide alone.
                keyTemplate.getEncrypt().setBooleanValue(
                        new Boolean((usage & 8) != 0));
                keyTemplate.getVerify().setBooleanValue(
                        new Boolean(((usage & 1) != 0) || ((usage & 0x20) != 0)
                                || ((usage & 0x40) != 0) || ((usage & 2) != 0)));
                keyTemplate.getVerifyRecover().setBooleanValue(
                        new Boolean(((usage & 1) != 0) || ((usage & 0x20) != 0)
                                || ((usage & 0x40) != 0) || ((usage & 2) != 0)));
                keyTemplate.getDerive().setBooleanValue(new Boolean((usage & 0x10) != 0));
                keyTemplate.getWrap().setBooleanValue(new Boolean((usage & 4) != 0));
            }
        } else {
            // With no key usage, each capability mirrors the mechanism flag. If that information
            // is missing too, verify, verify-recover, encrypt, derive and wrap are all enabled.
            if (featureInfo != null) {
                keyTemplate.getVerify().setBooleanValue(new Boolean(featureInfo.isVerify()));
                keyTemplate.getVerifyRecover().setBooleanValue(
                        new Boolean(featureInfo.isVerifyRecover()));
                keyTemplate.getEncrypt().setBooleanValue(new Boolean(featureInfo.isEncrypt()));
                keyTemplate.getDerive().setBooleanValue(new Boolean(featureInfo.isDerive()));
                keyTemplate.getWrap().setBooleanValue(new Boolean(featureInfo.isWrap()));
            } else {
                keyTemplate.getVerify().setBooleanValue(Boolean.TRUE);
                keyTemplate.getVerifyRecover().setBooleanValue(Boolean.TRUE);
                keyTemplate.getEncrypt().setBooleanValue(Boolean.TRUE);
                keyTemplate.getDerive().setBooleanValue(Boolean.TRUE);
                keyTemplate.getWrap().setBooleanValue(Boolean.TRUE);
            }
        }
    }

    /**
     * Creates the key specification of a private key.
     *
     * @param key
     *          The key that is converted.
     * @return A new key specification object of the given key.
     */
    protected KeySpec createPrivateKeySpec(Key key) throws NoSuchProviderException,
            NoSuchAlgorithmException, InvalidKeySpecException, KeyStoreException {
        if (key == null) {
            throw new NullPointerException("Argument \"key\" must not be null.");
        }

        Class keySpecClass;
        String algorithm = key.getAlgorithm();

        // The algorithm name, compared without case, selects the spec class. RSA keys with CRT
        // values keep them through RSAPrivateCrtKeySpec, ECDSA keys use their PKCS#8 encoding, and
        // any other name stops the import with KeyStoreException.
        if (algorithm.equalsIgnoreCase("RSA")) {
            if (key instanceof RSAPrivateCrtKey) {
                if (rsaPrivateCrtKeySpecClass != null) {
                    keySpecClass = rsaPrivateCrtKeySpecClass;
                } else {
                    keySpecClass = rsaPrivateCrtKeySpecClass = classForName("java.security.spec.RSAPrivateCrtKeySpec");
                }
            } else {
                if (rsaPrivateKeySpecClass != null) {
                    keySpecClass = rsaPrivateKeySpecClass;
                } else {
                    keySpecClass = rsaPrivateKeySpecClass = classForName("java.security.spec.RSAPrivateKeySpec");
                }
            }
        } else if (algorithm.equalsIgnoreCase("DSA")) {

            if (dsaPrivateKeySpecClass != null) {
                keySpecClass = dsaPrivateKeySpecClass;
            } else {
                keySpecClass = dsaPrivateKeySpecClass = classForName("java.security.spec.DSAPrivateKeySpec");
            }
        } else if (algorithm.equalsIgnoreCase("ECDSA")) {
            if (pkcs8EncodedKeySpecClass != null) {
                keySpecClass = pkcs8EncodedKeySpecClass;
            } else {
                keySpecClass = pkcs8EncodedKeySpecClass = classForName("java.security.spec.PKCS8EncodedKeySpec");
            }
        } else if (algorithm.equalsIgnoreCase("DH")) {

            if (dhPrivateKeySpecClass != null) {
                keySpecClass = dhPrivateKeySpecClass;
            } else {
                keySpecClass = dhPrivateKeySpecClass = classForName("javax.crypto.spec.DHPrivateKeySpec");
            }
        } else {
            throw new KeyStoreException("No means to convert key of algorithm: " + algorithm);
        }

        return createKeySpec(key, keySpecClass);
    }

    /**
     * Creates the key specification of a public key.
     *
     * @param key
     *          The key that is converted.
     * @return A new key specification object of the given key.
     */
    protected KeySpec createPublicKeySpec(Key key) throws NoSuchProviderException,
            NoSuchAlgorithmException, InvalidKeySpecException, KeyStoreException {
        if (key == null) {
            throw new NullPointerException("Argument \"key\" must not be null.");
        }

        Class keySpecClass;
        String algorithm = key.getAlgorithm();

        // RSA, DSA and DH use parameter specs, while ECDSA uses the X.509 encoding. Any other
        // algorithm stops the import with KeyStoreException.
        if (algorithm.equalsIgnoreCase("RSA")) {
            if (rsaPublicKeySpecClass != null) {
                keySpecClass = rsaPublicKeySpecClass;
            } else {
                keySpecClass = rsaPublicKeySpecClass = classForName("java.security.spec.RSAPublicKeySpec");
            }
        } else if (algorithm.equalsIgnoreCase("DSA")) {
            if (dsaPublicKeySpecClass != null) {
                keySpecClass = dsaPublicKeySpecClass;
            } else {
                keySpecClass = dsaPublicKeySpecClass = classForName("java.security.spec.DSAPublicKeySpec");
            }
        } else if (algorithm.equalsIgnoreCase("ECDSA")) {
            if (x509EncodedKeySpecClass != null) {
                keySpecClass = x509EncodedKeySpecClass;
            } else {
                keySpecClass = x509EncodedKeySpecClass = classForName("java.security.spec.X509EncodedKeySpec");
            }
        } else if (algorithm.equalsIgnoreCase("DH")) {
            if (dhPublicKeySpecClass != null) {
                keySpecClass = dhPublicKeySpecClass;
            } else {
                keySpecClass = dhPublicKeySpecClass = classForName("javax.crypto.spec.DHPublicKeySpec");
            }
        } else {
            throw new KeyStoreException("No means to convert key of algorithm: " + algorithm);
        }

        return createKeySpec(key, keySpecClass);
    }

    /**
     * Creates a key specification object from a given key. The key specification class must be
     * supported by the <code>KeyFactory</code> with the same algorithm name as the given keys.
     *
     * @param key
     *          The key that is converted.
     * @param keySpecClass
     *          The specification of the result key specification class.
     * @return A new key specification object of the given key and class.
     */
    protected KeySpec createKeySpec(Key key, Class keySpecClass) throws NoSuchProviderException,
            NoSuchAlgorithmException, InvalidKeySpecException, KeyStoreException {

        if (key == null) {
            throw new NullPointerException("Argument \"key\" must not be null.");
        }

        if (keySpecClass == null) {
            throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
        }

        KeyFactory keyFactory;

        try {
            // The support provider's key factory is tried first. If that provider is unknown or
            // lacks the algorithm, the default provider lookup is used, and a failure there
            // propagates to the caller.
            if (supportProviderName_ != null) {
                keyFactory = KeyFactory.getInstance(key.getAlgorithm(), supportProviderName_);
            } else {
                keyFactory = KeyFactory.getInstance(key.getAlgorithm());
            }
        } catch (NoSuchAlgorithmException ex) {
            keyFactory = KeyFactory.getInstance(key.getAlgorithm());
        } catch (NoSuchProviderException ex) {
            keyFactory = KeyFactory.getInstance(key.getAlgorithm());
        }

        // The key factory extracts the key material into an instance of the requested spec class.
        // Keys the factory cannot convert raise InvalidKeySpecException.
        return keyFactory.getKeySpec(key, keySpecClass);
    }

    /**
     * Creates the key specification of a secret key.
     *
     * @param key
     *          The key that is converted.
     * @return A new key specification object of the given key.
     */
    protected KeySpec createSecretKeySpec(javax.crypto.SecretKey key) throws NoSuchProviderException,
            NoSuchAlgorithmException, InvalidKeySpecException, KeyStoreException {

        if (key == null) {
            throw new NullPointerException("Argument \"key\" must not be null.");
        }

        Class keySpecClass;
        String algorithm = key.getAlgorithm();

        // DESede and DES get their own spec classes; every other secret key algorithm uses the
        // generic SecretKeySpec.
        if (algorithm.equalsIgnoreCase("DESede")) {
            if (desedeKeySpecClass != null) {
                keySpecClass = desedeKeySpecClass;
            } else {
                keySpecClass = desedeKeySpecClass = classForName("javax.crypto.spec.DESedeKeySpec");
            }
        } else if (algorithm.equalsIgnoreCase("DES")) {
            if (desKeySpecClass != null) {
                keySpecClass = desKeySpecClass;
            } else {
                keySpecClass = desKeySpecClass = classForName("javax.crypto.spec.DESKeySpec");
            }
        } else {
            if (secretKeySpecClass != null) {
                keySpecClass = secretKeySpecClass;
            } else {
                keySpecClass = secretKeySpecClass = classForName("javax.crypto.spec.SecretKeySpec");
            }
        }

        SecretKeyFactory secretKeyFactory;

        // Unlike createKeySpec, there is no fallback to the default providers here, so a missing
        // support provider or algorithm propagates.
        if (supportProviderName_ != null) {
            secretKeyFactory = SecretKeyFactory.getInstance(algorithm, supportProviderName_);
        } else {
            secretKeyFactory = SecretKeyFactory.getInstance(algorithm);
        }

        return secretKeyFactory.getKeySpec(key, keySpecClass);
    }

    /**
     * Creates a template for creating a copy of the given key. Attributes that cannot be set on
     * object creation are removed.
     *
     * @param baseKey
     *          The template of the base key.
     * @return a <code>Key</code> template for creating a new key object.
     */
    protected iaik.pkcs.pkcs11.objects.Key createKeyCreationTemplate(iaik.pkcs.pkcs11.objects.Key baseKey) {
        if (baseKey == null) {
            throw new NullPointerException("Argument \"baseKey\" must not be null.");
        }

        // The clone keeps the source key object unchanged while attributes are removed from the
        // copy.
        iaik.pkcs.pkcs11.objects.Key keyCreationTemplate = (iaik.pkcs.pkcs11.objects.Key) baseKey.clone();

        // setPresent(false) keeps each listed attribute out of the template sent to createObject.
        // These are the key generation mechanism and local flag, and depending on the class the
        // PIN flags, the always-sensitive and never-extractable flags, the DH value bits, the RSA
        // modulus bits and the secret value length.
        keyCreationTemplate.getKeyGenMechanism().setPresent(false);

        keyCreationTemplate.getLocal().setPresent(false);

        if (keyCreationTemplate instanceof PrivateKey) {
            PrivateKey create = ((PrivateKey) keyCreationTemplate);

            create.getAuthPinFlags().setPresent(false);
            create.getAlwaysSensitive().setPresent(false);
            create.getNeverExtractable().setPresent(false);
            if (keyCreationTemplate instanceof DHPrivateKey) {
                ((DHPrivateKey) keyCreationTemplate).getValueBits().setPresent(false);
            }
        } else if (keyCreationTemplate instanceof PublicKey) {
            if (keyCreationTemplate instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey) {
                ((iaik.pkcs.pkcs11.objects.RSAPublicKey) keyCreationTemplate).getModulusBits().setPresent(false);
            }
        } else if (keyCreationTemplate instanceof SecretKey) {
            SecretKey create = ((SecretKey) keyCreationTemplate);

            create.getAlwaysSensitive().setPresent(false);
            create.getNeverExtractable().setPresent(false);

            Attribute attribute = (Attribute) create.getAttributeTable().get(Attribute.VALUE_LEN);

            if (attribute != null) {
                attribute.setPresent(false);
            }
        }

        return keyCreationTemplate;
    }

    /**
     * Generates a new id that is not yet used by any object on the <code>Token<code>.
     *
     * @param startID
     *          The id to start the search from, or null to continue after the last generated id.
     * @return a new id that can be used to identify objects.
     */
    protected synchronized byte[] generateNewID(byte[] startID) throws TokenException {
        // The search starts from the given ID. With none, it continues from the last generated ID,
        // and on first use it starts from 20 zero bytes.
        if (startID == null || startID.length <= 0) {
            if (lastNewID_ == null) {
                startID = new byte[20];
            } else {
                startID = lastNewID_;
            }
        }

        // The template holds startID itself, so each increment in the loop changes the value the
        // next search looks for, with no need to rebuild the template.
        GenericTemplate idTemplate = new GenericTemplate();
        ByteArrayAttribute idAttribute = new ByteArrayAttribute(Attribute.ID);

        idAttribute.setByteArrayValue(startID);
        idTemplate.addAttribute(idAttribute);

        boolean uniqueIDFound = false;

        while (!uniqueIDFound) {
            // The increment comes before the first search, so the result is always after the start
            // value. From 20 zero bytes the first candidate ends in 0x01; if a token object
            // already carries it, 0x02 is tried next.
            increment(startID);

            // The write session must already be open. Asking for one match is enough to tell
            // whether the ID is taken.
            writeSession_.findObjectsInit(idTemplate);

            Object[] objects = writeSession_.findObjects(1);

            writeSession_.findObjectsFinal();

            if (objects.length == 0) {
                uniqueIDFound = true;
            }
        }

        // The array returned is also kept as lastNewID_, so the next call without a start value
        // resumes counting from it.
        lastNewID_ = startID;

        return lastNewID_;
    }

    /**
     * Ensures the current tables of the <code>TokenKeyStoreSpi</code> when a <code>Token</code> is
     * present otherwise all referenced data will be cleared.
     *
     * @exception IAIKPkcs11Exception
     *              If the operation fails.
     */
    protected synchronized void ensureCurrentTables() throws IAIKPkcs11Exception {
        try {
            // A stale present token has its tables cleared, a read session opened and the tables
            // rebuilt. An absent token has its tables cleared and its recorded info forgotten, so
            // when a token returns, isUpToDate sees no recorded info and forces a rebuild.
            if (tokenManager_.isTokenPresent()) {
                if (!isUpToDate()) {
                    clearTables();
                    ensureReadSession();
                    updateTables();
                }
            } else {
                clearTables();
                infoOfRecentToken_ = null;
            }
        } catch (TokenException ex) {
            // Token failures become IAIKPkcs11Exception, so the KeyStoreSpi methods can call this
            // without declaring TokenException.
            throw new IAIKPkcs11Exception(ex.toString());
        }
    }

    /**
     * Ensures that the read session of the <code>TokenKeyStoreSpi</code> is opened and logged in if
     * this is appropriate.
     *
     * @exception TokenException
     *              If a <code>TokenException</code> occurs.
     */
    protected synchronized void ensureReadSession() throws TokenException, IAIKPkcs11Exception {
        if (readSession_ == null) {
            openReadSession();
        }

        // The read session is logged in only when protected keys are to be read straight away, not
        // on demand.
        if (useUserSession_) {
            loginSession();
        }
    }

    /**
     * Ensures that the write session of the <code>TokenKeyStoreSpi</code> is opened.
     *
     * @exception TokenException
     *              If a <code>TokenException</code> occurs.
     */
    protected synchronized void ensureWriteSession() throws TokenException, IAIKPkcs11Exception {
        if (writeSession_ == null) {
            openWriteSession();
        }

        // The write session is always logged in. loginSession works on readSession_, which
        // openReadSession makes the write session when none existed before, so the login reaches
        // the write session.
        loginSession();
    }

    /**
     * Release read and write session.
     */
    protected synchronized void releaseSessions() {
        if (readSession_ != null) {

            // The read session may be the same object as the write session. In that case it is
            // disposed only once, through the write-session branch below.
            if (readSession_ != writeSession_) {
                tokenManager_.disposeSession(readSession_);
            }

            readSession_ = null;
        }

        if (writeSession_ != null) {
            tokenManager_.disposeSession(writeSession_);
            writeSession_ = null;
        }
    }

    /**
     * Creates a new key store entry alias for the given key store object.
     *
     * @param pkcs11Object
     *          The key store object.
     * @param usedAliases
     *          The table where all used entry aliases are stored.
     * @return the new key store entry alias for the given object.
     */
    protected synchronized String createUniqueAlias(iaik.pkcs.pkcs11.objects.Object pkcs11Object,
            Set usedAliases) {

        if (pkcs11Object == null) {
            throw new NullPointerException("Argument \"pkcs11Object\" must not be null.");
        }

        if (usedAliases == null) {
            throw new NullPointerException("Argument \"usedAliases\" must not be null.");
        }

        String alias;

        // The alias starts from the object's label. A label attribute with no value falls back to
        // the object handle as text, and objects without a label attribute use their PKCS#11 class
        // name.
        if (pkcs11Object instanceof Storage) {

            CharArrayAttribute labelAttribute = ((Storage) pkcs11Object).getLabel();

            if (labelAttribute != null) {
                char[] chars = labelAttribute.getCharArrayValue();

                if (chars != null) {
                    alias = new String(chars);
                } else {
                    alias = String.valueOf(pkcs11Object.getObjectHandle());
                }
            } else {
                alias = new String(iaik.pkcs.pkcs11.objects.Object.getObjectClassName(pkcs11Object
                        .getObjectClass().getLongValue()));
            }
        } else {
            alias = new String(iaik.pkcs.pkcs11.objects.Object.getObjectClassName(pkcs11Object
                    .getObjectClass().getLongValue()));
        }

        // A collision appends the object handle. A label "key" already used, on an object with
        // handle 42, gives "key(42)".
        if (usedAliases.contains(alias)) {

            Long handle = pkcs11Object.getObjectHandle();
            StringBuffer aliasBuffer = new StringBuffer(alias.length() + 16);

            aliasBuffer.append(alias);
            aliasBuffer.append('(');
            aliasBuffer.append(handle);
            aliasBuffer.append(')');
            alias = aliasBuffer.toString();
        }

        String aliasToTest = alias;

        while (usedAliases.contains(aliasToTest)) {

            StringBuffer aliasBuffer = new StringBuffer(alias.length() + 4);

            aliasBuffer.append(alias);
            aliasBuffer.append('[');
            aliasBuffer.append(2);
            aliasBuffer.append(']');
            aliasToTest = aliasBuffer.toString();
        }

        return alias;
    }

    /**
     * Callers must have opened readSession_. A null template matches every object the session can
     * see, so objects hidden from the current login state are left out.
     */
    private synchronized List readAllObjects() throws TokenException {
        // read all objects.
        List objectHandles = new ArrayList(2);

        readSession_.findObjectsInit((iaik.pkcs.pkcs11.objects.Object) null);

        boolean allObjectsRead = false;

        while (!allObjectsRead) {

            // Objects are fetched one per call until an empty result ends the scan. A failing
            // call ends the scan with its exception.
            Object[] tempKeys = readSession_.findObjects(1);

            if (tempKeys.length != 0) {

                for (int i = 0; i < tempKeys.length; i++) {

                    objectHandles.add(tempKeys[i]);
                }
            } else {
                allObjectsRead = true;
            }
        }

        // The search is closed so the session can run the next findObjects on the token.
        readSession_.findObjectsFinal();

        return objectHandles;
    }

    /**
     * Finds keys and certificate chains and generates aliases for them. This resets the key and
     * certificate tables of the <code>TokenKeyStoreSpi</code>.
     *
     * @exception TokenException
     *              If an error regarding the <code>Token</code> occurs.
     * @exception KeyStoreException
     *              If an error regarding the <code>KeyStore</code> occurs.
     */
    protected synchronized void findKeysAndCertificateTables() throws TokenException, KeyStoreException {
        // The rebuild takes three passes over the objects read once: certificates are parsed,
        // private keys are paired with chains by ID, and then public keys, secret keys and
        // leftover certificates become their own entries.
        List readObjects = readAllObjects();
        // Maps each parsed certificate to the token object it came from. Leaf certificates are
        // removed from it once they are claimed by a key, and whatever is left becomes trusted
        // entries.
        IdentityMap hashtableX509CertificateToCertificateObject = new IdentityMap(8);
        // maps a subject either to a single certificate or to a Vector of certificates
        Map certificateSubjectToCertificateMap = new HashMap(8);

        for (Iterator it = readObjects.iterator(); it.hasNext();) {

            iaik.pkcs.pkcs11.objects.Object next = (iaik.pkcs.pkcs11.objects.Object) it.next();

            if (next instanceof iaik.pkcs.pkcs11.objects.Certificate) {
                // save all Certificates.

                if (next instanceof X509PublicKeyCertificate) {

                    X509PublicKeyCertificate x509PublicKeyCertificate = (X509PublicKeyCertificate) next;

                    byte[] certificateData = x509PublicKeyCertificate.getValue()
                            .getByteArrayValue();

                    // Certificate objects whose value attribute is empty are skipped.
                    if (certificateData != null) {

                        // A certificate that fails to parse is reported on the error stream and
                        // skipped, and the scan carries on with the next object.
                        try {

                            ByteArrayInputStream bais = new ByteArrayInputStream(certificateData);
                            iaik.x509.X509Certificate certificate = new iaik.x509.X509Certificate(
                                    bais);

                            hashtableX509CertificateToCertificateObject.put(certificate,
                                    x509PublicKeyCertificate);

                            // Subjects are keyed by their RFC 2253 text, which
                            // createCertificateChain later looks up with the issuer's RFC 2253
                            // text.
                            String subject = ((Name) certificate.getSubjectDN()).getRFC2253String();
                            Object certificatesOfSubject = certificateSubjectToCertificateMap
                                    .get(subject);

                            // A subject maps to a single certificate until a second one appears;
                            // then the entry becomes a Vector of both, and further certificates
                            // are added to that Vector.
                            if (certificatesOfSubject == null) {
                                certificateSubjectToCertificateMap.put(subject, certificate);
                            } else if (certificatesOfSubject instanceof iaik.x509.X509Certificate) {
                                Vector certificatesOfEqualSubject = new Vector(2);

                                certificatesOfEqualSubject.addElement(certificatesOfSubject);
                                certificatesOfEqualSubject.addElement(certificate);
                                certificateSubjectToCertificateMap.put(subject,
                                        certificatesOfEqualSubject);
                            } else {
                                ((Vector) certificatesOfSubject).addElement(certificate);
                            }
                        } catch (IOException ex) {
                            IAIKPkcs11.errorStream_.println("Could not create Certificate object: "
                                    + ex);
                            ex.printStackTrace(IAIKPkcs11.errorStream_);
                        } catch (CertificateException ex) {
                            IAIKPkcs11.errorStream_.println("Could not create Certificate object: "
                                    + ex);
                            ex.printStackTrace(IAIKPkcs11.errorStream_);
                        } catch (RFC2253NameParserException ex) {
                            IAIKPkcs11.errorStream_.println("Could not create Certificate object: "
                                    + ex);
                            ex.printStackTrace(IAIKPkcs11.errorStream_);
                        }
                    }
                } else if (next instanceof X509AttributeCertificate) {

                    // Attribute certificates enter the certificate map but not the subject map, so
                    // they are never part of a chain and end up as trusted entries.
                    X509AttributeCertificate x509PublicKeyCertificate = (X509AttributeCertificate) next;

                    byte[] certificateData = x509PublicKeyCertificate.getValue()
                            .getByteArrayValue();

                    try {

                        AttributeCertificate certificate = new AttributeCertificate(certificateData);

                        hashtableX509CertificateToCertificateObject.put(certificate,
                                x509PublicKeyCertificate);
                    } catch (CertificateException ex) {
                        IAIKPkcs11.errorStream_.println("Could not create AttributeCertificate object: "
                                + ex);
                        ex.printStackTrace(IAIKPkcs11.errorStream_);
                    }
                }
            }
        }

        // Every X.509 certificate with an ID is treated as a possible leaf. It gets a sequence
        // number, its ID maps to that number, and its chain plus the chain's token objects are
        // stored under the number.
        Hashtable tableCertificateIdToCertificateChainObject = new Hashtable(
                hashtableX509CertificateToCertificateObject.size());
        Hashtable tableCertificateIdToCertificateChain = new Hashtable(
                hashtableX509CertificateToCertificateObject.size());
        Vector allKeys = new Vector(hashtableX509CertificateToCertificateObject.size());

        allKeys.addAll(hashtableX509CertificateToCertificateObject.keySet());

        Hashtable tableKeyIdToCertificateId = new Hashtable();

        iaik.pkcs.pkcs11.objects.Object nextCertificateObject;

        int index = 0;
        Iterator eachCertificate = allKeys.iterator();

        while (eachCertificate.hasNext()) {

            Certificate next = (Certificate) eachCertificate.next();

            if (next != null) {

                nextCertificateObject = (iaik.pkcs.pkcs11.objects.Object) hashtableX509CertificateToCertificateObject
                        .get(next);

                if (nextCertificateObject != null && next instanceof iaik.x509.X509Certificate) {

                    iaik.x509.X509Certificate nextUserCert = (iaik.x509.X509Certificate) next;

                    // we assume that this is an end user certificate.
                    byte[] id = ((X509PublicKeyCertificate) nextCertificateObject).getId()
                            .getByteArrayValue();

                    if (id != null) {

                        ComparableByteArray keyID = new ComparableByteArray(id);

                        Integer certificateID = new java.lang.Integer(index++);

                        // When several certificates share an ID, the last one read replaces the
                        // earlier mapping for that ID.
                        tableKeyIdToCertificateId.put(keyID, certificateID);

                        // Building a chain can remove certificates from the Vectors in the shared
                        // subject map, so later chain builds in this loop can select different
                        // issuers.
                        iaik.x509.X509Certificate[] newCertificateChain = createCertificateChain(
                                nextUserCert, certificateSubjectToCertificateMap);

                        iaik.pkcs.pkcs11.objects.Object[] newCertificateChainObject = new iaik.pkcs.pkcs11.objects.Object[newCertificateChain.length];

                        // Each chain certificate is mapped back to its token object so deleting
                        // the alias can later destroy the right objects.
                        for (int i = 0; i < newCertificateChain.length; i++) {
                            newCertificateChainObject[i] = (iaik.pkcs.pkcs11.objects.Object) hashtableX509CertificateToCertificateObject
                                    .get(newCertificateChain[i]);
                        }

                        tableCertificateIdToCertificateChainObject.put(certificateID,
                                newCertificateChainObject);
                        tableCertificateIdToCertificateChain.put(certificateID,
                                newCertificateChain);
                    }
                }
            }
        }

        List publicKeys = new LinkedList();
        List secretKeys = new LinkedList();

        for (Iterator it = readObjects.iterator(); it.hasNext();) {

            iaik.pkcs.pkcs11.objects.Object next = (iaik.pkcs.pkcs11.objects.Object) it.next();

            if (next instanceof iaik.pkcs.pkcs11.objects.Key) {

                iaik.pkcs.pkcs11.objects.Key nextObject = (iaik.pkcs.pkcs11.objects.Key) next;

                // Private keys are handled first, so they claim their aliases before public and
                // secret keys. A private and a public key both labelled "sig" end up as "sig" and
                // "sig(handle)" respectively.
                if (nextObject instanceof PrivateKey) {

                    PrivateKey privateKey = (PrivateKey) nextObject;
                    IAIKPKCS11PrivateKey p11PrivateKey = IAIKPKCS11PrivateKey.create(tokenManager_,
                            privateKey);
                    byte[] id = ((PrivateKey) nextObject).getId().getByteArrayValue();
                    String alias;

                    if (id != null) {

                        ComparableByteArray keyID = new ComparableByteArray(id);

                        Integer certificateID = (Integer) tableKeyIdToCertificateId.get(keyID);

                        if (certificateID != null) {

                            // The chain is removed from the temporary table, so a second private
                            // key with the same ID does not get the same chain.
                            iaik.x509.X509Certificate[] newCertificateChain = (iaik.x509.X509Certificate[]) tableCertificateIdToCertificateChain
                                    .remove(certificateID);

                            if (newCertificateChain != null && newCertificateChain.length > 0) {

                                iaik.pkcs.pkcs11.objects.Object[] pkcs11CertificateChain = (iaik.pkcs.pkcs11.objects.Object[]) tableCertificateIdToCertificateChainObject
                                        .remove(certificateID);

                                // The alias comes from the leaf certificate's label rather than
                                // the key's, which matches the alias engineSetKeyEntry used for
                                // both.
                                alias = createUniqueAlias(pkcs11CertificateChain[0], aliases_);
                                certificateChains_.put(alias, newCertificateChain);

                                if (pkcs11CertificateChain != null) {
                                    certificateChainAliasToPkcs11ObjectsTable_.put(alias,
                                            pkcs11CertificateChain);
                                }

                                // The leaf certificate belongs to this key entry, so it is not
                                // listed as a trusted certificate.
                                if (newCertificateChain.length > 0) {
                                    hashtableX509CertificateToCertificateObject
                                            .remove(newCertificateChain[0]);
                                }
                            } else {
                                // Without a chain for this ID, the key's own label supplies the
                                // alias.
                                alias = createUniqueAlias(nextObject, aliases_);
                            }
                        } else {
                            alias = createUniqueAlias(nextObject, aliases_);
                        }
                    } else {
                        // No key Id.
                        alias = createUniqueAlias(nextObject, aliases_);
                    }

                    // A null wrapper keeps the key out of every table.
                    if (p11PrivateKey != null) {
                        keyAliasToPkcs11ObjectTable_.put(alias, nextObject);
                        keys_.put(alias, p11PrivateKey);
                        aliases_.add(alias);
                    }
                } else if (nextObject instanceof PublicKey) {

                    // Public and secret keys are collected and listed after all private keys, as
                    // separate entries without chains.
                    publicKeys.add(nextObject);
                } else if (nextObject instanceof SecretKey) {

                    secretKeys.add(nextObject);
                } else {
                    // Any other key class aborts the whole rebuild. updateTables then logs the
                    // error and leaves the tables stale and only partly filled.
                    throw new KeyStoreException("Unknown key type: "
                            + nextObject.getClass().getName());
                }
            }
        }

        // Now save all keys that have no certificate.
        // Private keys handled above.
        for (Iterator it = publicKeys.iterator(); it.hasNext();) {

            PublicKey nextPublicKey = (PublicKey) it.next();
            IAIKPKCS11PublicKey p11PublicKey = IAIKPKCS11PublicKey.create(tokenManager_,
                    nextPublicKey);
            String alias = createUniqueAlias(nextPublicKey, aliases_);

            keyAliasToPkcs11ObjectTable_.put(alias, nextPublicKey);
            keys_.put(alias, p11PublicKey);
            aliases_.add(alias);
        }

        for (Iterator it = secretKeys.iterator(); it.hasNext();) {

            SecretKey nextSecretKey = (SecretKey) it.next();
            IAIKPKCS11SecretKey p11SecretKey = IAIKPKCS11SecretKey.create(tokenManager_,
                    nextSecretKey);
            String alias = createUniqueAlias(nextSecretKey, aliases_);

            keyAliasToPkcs11ObjectTable_.put(alias, nextSecretKey);
            keys_.put(alias, p11SecretKey);
            aliases_.add(alias);
        }

        // The remaining certificates are stored as trusted certificate entries.
        Vector tempVector = new Vector(hashtableX509CertificateToCertificateObject.size());

        // The keys are copied out first because the loop removes entries from the map it is
        // reading.
        tempVector.addAll(hashtableX509CertificateToCertificateObject.keySet());

        for (Iterator it = tempVector.iterator(); it.hasNext();) {

            Certificate nextCertificate = (Certificate) it.next();

            if (nextCertificate != null) {

                iaik.pkcs.pkcs11.objects.Object nextPkcs11Object = (iaik.pkcs.pkcs11.objects.Object) hashtableX509CertificateToCertificateObject
                        .get(nextCertificate);

                // Each certificate not claimed as a leaf, issuer certificates included, becomes a
                // trusted entry under an alias taken from its label.
                if (nextPkcs11Object != null) {

                    String alias = createUniqueAlias(nextPkcs11Object, aliases_);

                    trustedCertificateAliasToPkcs11ObjectTable_.put(alias, nextPkcs11Object);
                    trustedCertificates_.put(alias, nextCertificate);
                    aliases_.add(alias);
                }

                hashtableX509CertificateToCertificateObject.remove(nextCertificate);
            }
        }
    }

    /**
     * Initializes the <code>TokenKeyStoreSpi</code> object.
     */
    protected synchronized void initialize() {
        // New table objects are created instead of clearing the old ones. The old contents are
        // dropped and the sets are rebuilt on the next refresh.
        aliases_ = new HashSet();
        keys_ = new Hashtable();
        certificateChains_ = new Hashtable();
        trustedCertificates_ = new Hashtable();
        keyAliasToPkcs11ObjectTable_ = new Hashtable();
        certificateChainAliasToPkcs11ObjectsTable_ = new Hashtable();
        trustedCertificateAliasToPkcs11ObjectTable_ = new Hashtable();

        // The provider's on-demand login setting is inverted, so by default the read session is
        // logged in at every refresh.
        useUserSession_ = !tokenManager_.getProvider().isLoginKeystoreOnDemand();

        setUpToDate(false);

        // The key store is registered with its TokenManager after the tables exist and are marked
        // stale.
        tokenManager_.addKeyStoreReference(this);
    }

    /**
     * Checks if the given certificate is an end use certificate.
     *
     * @param certificate
     *          The certificate to use to set the attributes
     * @return true if the given certificate is an end user certificate.
     */
    protected boolean isEndUserCertificate(iaik.x509.X509Certificate certificate)
            throws CertificateException {

        BasicConstraints basicConstraints;

        try {
            basicConstraints = (BasicConstraints) certificate.getExtension(BasicConstraints.oid);
        } catch (X509ExtensionInitException ex) {
            throw new CertificateException(ex.toString());
        }

        // A certificate without a BasicConstraints extension counts as an end user certificate,
        // and so does one whose extension has the CA flag unset.
        return basicConstraints != null ? !basicConstraints.ca() : true;
    }

    /**
     * Creates the certificate chain of a user certificate using a table of trusted certificates.
     *
     * @param userCertificate
     *          The X.509 certificate of an entry of the <code>TokenKeyStoreSpi</code>.
     * @return the certificate chain of a user certificate using a table of trusted certificates.
     */
    protected synchronized iaik.x509.X509Certificate[] createCertificateChain(
            iaik.x509.X509Certificate userCertificate, Map subjectToCertificatesMap) {

        if (userCertificate == null) {
            throw new NullPointerException("Argument \"userCertificate\" must not be null.");
        }

        if (subjectToCertificatesMap == null) {
            throw new NullPointerException(
                    "Argument \"subjectToCertificatesMap\" must not be null.");
        }

        // The chain starts with the user certificate and is extended by looking up each
        // certificate's issuer name among the subjects. The result is always at least one element
        // long.
        Vector certificates = new Vector(4);

        certificates.add(userCertificate);

        try {
            // The step cap bounds the walk, for example when issuer names form a cycle.
            int maxRemainingSteps = 100;
            String subjectToFind = ((Name) userCertificate.getIssuerDN()).getRFC2253String();
            Object foundObject = subjectToCertificatesMap.get(subjectToFind);
            iaik.x509.X509Certificate nextCertificate = null;

            if (foundObject == null) {
                // No issuer certificate available.
            } else if (foundObject instanceof Vector) {
                // In this case we take the first certificate then cut the vector.
                Vector certificatesOfEqualSubject = (Vector) foundObject;

                // From a Vector the first certificate is taken and removed. With [A, B], the first
                // lookup takes A and leaves [B]; the next takes B, and the empty Vector is
                // replaced by B itself, so later lookups of that subject keep returning B.
                nextCertificate = (iaik.x509.X509Certificate) certificatesOfEqualSubject.remove(0);

                if (certificatesOfEqualSubject.size() == 0) {
                    subjectToCertificatesMap.put(subjectToFind, nextCertificate);
                }
            } else {
                nextCertificate = (iaik.x509.X509Certificate) foundObject;
            }

            // The walk ends at a self-signed certificate, whose issuer lookup returns the
            // certificate itself, or when no issuer certificate is found.
            while (nextCertificate != null && !userCertificate.equals(nextCertificate)) {
                if (maxRemainingSteps-- <= 0) {
                    break;
                }

                AuthorityKeyIdentifier authorityKeyIdentifier = (AuthorityKeyIdentifier) userCertificate
                        .getExtension(AuthorityKeyIdentifier.oid);
                SubjectKeyIdentifier subjectKeyIdentifier = (SubjectKeyIdentifier) nextCertificate
                        .getExtension(SubjectKeyIdentifier.oid);

                // When both key identifiers are present and differ, the candidate is not the
                // issuer and the walk stops without adding it. If either identifier is missing,
                // the matching names are enough.
                if (authorityKeyIdentifier != null && subjectKeyIdentifier != null) {
                    if (!Arrays.equals(authorityKeyIdentifier.getKeyIdentifier(),
                            subjectKeyIdentifier.get())) {
                        break;
                    }
                }

                certificates.add(nextCertificate);

                subjectToFind = ((Name) nextCertificate.getIssuerDN()).getRFC2253String();
                foundObject = subjectToCertificatesMap.get(subjectToFind);

                // The candidate becomes the current certificate, so the next pass compares its
                // authority key identifier with its own issuer candidate.
                userCertificate = nextCertificate;
                nextCertificate = null;

                if (foundObject == null) {
                    // No issuer certificate available.
                } else if (foundObject instanceof Vector) {
                    // In this case we take the first certificate then cut the vector.
                    Vector certificatesOfEqualSubject = (Vector) foundObject;

                    nextCertificate = (iaik.x509.X509Certificate) certificatesOfEqualSubject.remove(0);

                    if (certificatesOfEqualSubject.size() == 0) {
                        subjectToCertificatesMap.put(subjectToFind, nextCertificate);
                    }
                } else {
                    nextCertificate = (iaik.x509.X509Certificate) foundObject;
                }
            }
        } catch (RFC2253NameParserException ex) {
            // Name parsing or extension errors are reported on the error stream, and the chain
            // built so far is returned.
            ex.printStackTrace(IAIKPkcs11.errorStream_);
        } catch (X509ExtensionException ex) {
            ex.printStackTrace(IAIKPkcs11.errorStream_);
        }

        return (iaik.x509.X509Certificate[]) certificates.toArray(new iaik.x509.X509Certificate[certificates
                .size()]);
    }

    /**
     * Should a <code>Sesseion</code> in user mode be used, to access protected objects on the
     * <code>Token</code>.
     *
     * @return the value of the flag for read protected keys.
     */
    protected boolean getReadProtectedKeyOnDemand() {
        // Returns the opposite of useUserSession_: true means the session is logged in only when
        // protected keys are needed.
        return !useUserSession_;
    }

    /**
     * Should a <code>Sesseion</code> in user mode be used, to access protected objects on the
     * <code>Token</code>.
     *
     * @param readProtectedKeyOnDemand
     *          The new value of the flag for read protected keys.
     */
    protected synchronized void setReadProtectedKeyOnDemand(boolean readProtectedKeyOnDemand) {
        // Equal values mean the requested mode differs from the current one. Only then is the flag
        // flipped and the tables marked stale, so the next refresh rereads the token with the new
        // login behaviour.
        if (readProtectedKeyOnDemand == useUserSession_) {
            useUserSession_ = !readProtectedKeyOnDemand;
            setUpToDate(false);
        }
    }

    /**
     * Opens a <code>Sesseion</code> for reading objects on the <code>Token</code>.
     */
    protected synchronized void openReadSession() {
        try {
            // An open write session is reused as the read session. Both then share one login, and
            // releaseSessions disposes the session only once.
            readSession_ = writeSession_ != null ? writeSession_ : tokenManager_.getSession(false);
        } catch (TokenException ex) {
            throw new IAIKPkcs11Exception(ex.toString());
        }
    }

    /**
     * Opens a <code>Sesseion</code> for modification of objects on the <code>Token</code>.
     */
    protected synchronized void openWriteSession() {
        try {
            // The session is obtained with getSession(true), while openReadSession uses
            // getSession(false) when it does not reuse this one.
            writeSession_ = tokenManager_.getSession(true);
        } catch (TokenException ex) {
            throw new IAIKPkcs11Exception(ex.toString());
        }
    }

    /**
     * The whole stream is read to end of stream as UTF-8, in chunks of 64 characters, and returned
     * untrimmed. Any bytes after the name become part of it, and the stream is not closed.
     */
    protected String readProviderName(InputStream stream) throws IOException {
        final char[] buffer = new char[64];
        char[] name;

        int read;
        InputStreamReader literal = new InputStreamReader(stream, "UTF-8");
        CharArrayWriter data = new CharArrayWriter(buffer.length);

        while (true) {

            read = literal.read(buffer, 0, buffer.length);

            if (read < 0) {
                break;
            }

            data.write(buffer, 0, read);
        }

        data.flush();
        name = data.toCharArray();

        return new String(name);
    }

    protected void writeProviderName(String providerName, OutputStream stream) throws IOException {
        // The name is written as raw UTF-8 bytes with no length or terminator, so
        // readProviderName, which reads to end of stream, only gets it back when nothing else
        // follows in the stream.
        byte[] data = providerName.getBytes("UTF-8");

        stream.write(data);
    }

    /**
     * Logs in the read <code>Session</code>.
     *
     * @exception IAIKPkcs11Exception
     *              If an error occurs.
     */
    protected synchronized boolean loginSession() {
        try {
            // A read session is opened when missing, reusing the write session if one is open, so
            // the authorization applies to whichever session operations will use.
            if (readSession_ == null) {
                openReadSession();
            }

            // Returns the result of makeAuthorizedSession; engineGetKey treats true as the cue to
            // reread the tables.
            return tokenManager_.makeAuthorizedSession(readSession_, null);
        } catch (TokenException ex) {
            throw new IAIKPkcs11Exception(ex.toString());
        }
    }

    /**
     * Log out the <code>Token</code>.
     *
     * @exception IAIKPkcs11Exception
     *              If an error occurs.
     */
    protected synchronized void logoutSession() {
        try {
            // Logs out through the read session if one is open, else the write session, else
            // passes null to the TokenManager.
            if (readSession_ != null) {
                tokenManager_.logout(readSession_);
            } else if (writeSession_ != null) {
                tokenManager_.logout(writeSession_);
            } else {
                tokenManager_.logout(null);
            }
        } catch (TokenException ex) {
            throw new IAIKPkcs11Exception(ex.toString());
        }
    }

    /**
     * Clears all reference tables of the <code>TokenKeyStoreSpi</code>.
     */
    protected synchronized void clearTables() {
        // The tables are cleared in place. Enumerations handed out earlier are unaffected because
        // engineAliases hands out a clone.
        aliases_.clear();
        keys_.clear();
        certificateChains_.clear();
        trustedCertificates_.clear();

        keyAliasToPkcs11ObjectTable_.clear();
        certificateChainAliasToPkcs11ObjectsTable_.clear();
        trustedCertificateAliasToPkcs11ObjectTable_.clear();
    }

    /**
     * Reads the name of the key store support provider from the provider configuration.
     */
    protected void ensureSupportProvider() {
        // A null result makes the key factory and digest lookups fall back to the default provider
        // search.
        supportProviderName_ = tokenManager_.getProvider().getKeystoreSupportProvider();
    }

    /**
     * Updates all tables that are managed by this <code>TokenKeyStoreSpi</code>.
     */
    protected synchronized void updateTables() {
        try {
            // Token info is captured before the objects are read, so isUpToDate can later compare
            // it with the live token.
            infoOfRecentToken_ = tokenManager_.getToken().getTokenInfo();

            findKeysAndCertificateTables();

            // The flag is set only after a complete rebuild. On failure the error is logged and
            // the tables stay stale, so the next query retries.
            setUpToDate(true);
        } catch (KeyStoreException ex) {
            ex.printStackTrace(IAIKPkcs11.errorStream_);
        } catch (TokenException ex) {
            ex.printStackTrace(IAIKPkcs11.errorStream_);
        }
    }

    /**
     * Is the <code>TokenKeyStoreSpi</code> up to date on the <code>KeyStore</code> with respect to
     * the contents of the <code>TokenSlot</code>.
     *
     * @return True, if the <code>TokenKeyStoreSpi</code> is up to date on the <code>KeyStore</code>.
     */
    protected synchronized boolean isUpToDate() throws TokenException {

        // A table marked current is checked again against the live token: label, manufacturer,
        // model, serial number and free private and public memory. Changed free memory, for
        // example after another application created an object, forces a rebuild.
        if (isUpToDate_) {

            if (tokenManager_.isTokenPresent()) {
                TokenInfo tokenInfo = tokenManager_.getToken().getTokenInfo();

                if (infoOfRecentToken_ == null
                        || !infoOfRecentToken_.getLabel().equals(tokenInfo.getLabel())
                        || !infoOfRecentToken_.getManufacturerID().equals(
                                tokenInfo.getManufacturerID())
                        || !infoOfRecentToken_.getModel().equals(tokenInfo.getModel())
                        || !infoOfRecentToken_.getSerialNumber().equals(tokenInfo.getSerialNumber())
                        || infoOfRecentToken_.getFreePrivateMemory() != tokenInfo
                                .getFreePrivateMemory()
                        || infoOfRecentToken_.getFreePublicMemory() != tokenInfo
                                .getFreePublicMemory()) {

                    isUpToDate_ = false;
                }
            } else {
                // Recorded info with no token present means the token was removed since the last
                // read.
                if (infoOfRecentToken_ != null) {
                    isUpToDate_ = false;
                }
            }
        }

        return isUpToDate_;
    }

    /**
     * Checks whether the present <code>Token</code> differs from the one the tables were last
     * read from.
     *
     * @return True, if the <code>Token</code> has changed.
     */
    protected synchronized boolean tokenChanged() throws TokenException {
        // Compares only identity fields: label, manufacturer, model and serial number. Unlike
        // isUpToDate, a change in free memory alone does not count as a change.
        boolean changed = false;

        if (tokenManager_.isTokenPresent()) {
            TokenInfo tokenInfo = tokenManager_.getToken().getTokenInfo();

            if (infoOfRecentToken_ == null
                    || !infoOfRecentToken_.getLabel().equals(tokenInfo.getLabel())
                    || !infoOfRecentToken_.getManufacturerID().equals(tokenInfo.getManufacturerID())
                    || !infoOfRecentToken_.getModel().equals(tokenInfo.getModel())
                    || !infoOfRecentToken_.getSerialNumber().equals(tokenInfo.getSerialNumber())) {

                changed = true;
            }
        } else {
            if (infoOfRecentToken_ != null) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Sets if the <code>TokenKeyStoreSpi</code> is up to date on the <code>KeyStore</code> with
     * respect to the contents of the <code>TokenSlot</code>.
     */
    protected void setUpToDate(boolean isUpToDate) {
        // The flag is only written here; the token-info comparison happens in isUpToDate.
        isUpToDate_ = isUpToDate;
    }

    /**
     * This method is called when the <code>TokenKeyStoreSpi</code> object is garbage collected. The
     * method takes care that the sessions are released.
     *
     * @exception Throwable
     *              Thrown by the superclass' <code>finalize</code> method.
     */
    protected void finalize() throws Throwable {
        // Sessions still held at collection time are disposed. A read session that is also the
        // write session is disposed only once.
        if (tokenManager_ != null) {
            tokenManager_.disposeSession(readSession_);

            if (readSession_ != writeSession_) {
                tokenManager_.disposeSession(writeSession_);
            }
        }

        super.finalize();
    }
}
