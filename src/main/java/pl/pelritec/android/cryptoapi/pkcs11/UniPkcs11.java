/*
 * Loads one native PKCS#11 driver library and exposes the certificates, private keys and token
 * details held on the tokens in its slots. getInstance hands out one object per driver path
 * through a static map, initialize loads and initializes the native module, lists the slots that
 * have a token, and registers one JCA provider per slot. Each lookup re-reads the slot list, opens
 * a read-only serial session per token, searches objects on it and then closes the session unless
 * session caching is on. The certificate and key lookups hold both the instance monitor and the
 * class monitor, so they are serialized across all instances and drivers. deinitialize reverses
 * initialization once the last getInstance reference releases it.
 */
package pl.pelritec.android.cryptoapi.pkcs11;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.InitializeArgs;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.provider.DefaultLoginManager;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import iaik.utils.RFC2253NameParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.internal.CommonProperties;
import pl.pelritec.android.cryptoapi.util.HexUtil;
import pl.pelritec.android.cryptoapi.util.cert.CertificateInfoUtil;
import pl.pelritec.android.cryptoapi.util.cert.CertificateUtils;
import pl.pelritec.android.cryptoapi.util.key.KeyUtils;

public class UniPkcs11 {

    private static final Logger                         log                     = LoggerFactory.getLogger(UniPkcs11.class.getSimpleName());

    /**
     * Sentinel for selectedSlot: while selectedSlot equals it, getSlots keeps every slot that has
     * a token instead of filtering by slot ID.
     */
    public static long                                  NO_SLOT_SELECTED        = -1L;

    /**
     * Provider list position used by initializeProvider when the common property ending in
     * pkcs11.defaultProviderPosition is blank or unparsable; a negative value means the provider
     * is appended with Security.addProvider.
     */
    protected static int                                defaultProviderPosition = -1;

    /**
     * Driver path to shared instance, filled by getInstance only while useSingleInstance is true
     * and emptied per driver by deinitialize; both accesses run under the class lock.
     */
    private static Map<String, UniPkcs11>               instances               = new HashMap<String, UniPkcs11>();
    /**
     * Chooses in getInstance between reusing the mapped instance and creating a new one on each
     * call, and in deinitialize whether instancesCount gates teardown.
     */
    private static boolean                              useSingleInstance       = true;

    /**
     * Slots seen during initialize, used only to create the first set of providers; the lookups
     * call getSlots again so that tokens inserted or removed later are seen.
     */
    private List<Slot>                                  slots;
    /**
     * When set to a real slot ID, getSlots returns at most that one slot; left at
     * NO_SLOT_SELECTED, every slot with a token is returned.
     */
    private long                                        selectedSlot            = NO_SLOT_SELECTED;
    /**
     * Built once on the first initializeProvider call and reused for every slot; only SLOT_ID is
     * rewritten before each provider is constructed.
     */
    private Properties                                  pkcs11Properties        = null;
    private String                                      driver                  = null;
    private iaik.pkcs.pkcs11.Module                     pkcs11Module            = null;
    /**
     * One registered provider per slot, filled during initialize and lazily by getProvider, and
     * emptied by removeProviders.
     */
    private Map<Slot, IAIKPkcs11>                       pkcs11Providers         = new HashMap<Slot, IAIKPkcs11>();
    private boolean                                     initialized             = false;
    /**
     * Counts getInstance calls for this object; deinitialize decrements it and only tears down the
     * module when it is 1 or less.
     */
    private int                                         instancesCount          = 0;

    /**
     * Defaults to false; when true, getSession keeps one open session per Token in sessionCache
     * and closeSession leaves it open until deinitialize closes all of them.
     */
    private boolean                                     cacheSession            = false;
    private Map<Token, Session>                         sessionCache            = new HashMap<Token, Session>();

    /**
     * Rejects a null, empty or whitespace-only driver path with IllegalArgumentException, so every
     * instance has a library to load.
     */
    private UniPkcs11(String driver) {
        if (driver == null || driver.trim().equals("")) {
            throw new IllegalArgumentException("driver is null or empty");
        }
        this.driver = driver;
    }

    /**
     * Returns an uninitialized or already initialized instance and counts the reference; callers
     * initialize explicitly or rely on the lookups calling ensureIsInitialized. Example: two calls
     * with the same path return the same object with instancesCount 2. A null path passes the map
     * lookup and then fails in the constructor, so nothing is stored.
     */
    public static UniPkcs11 getInstance(String driver) throws IOException, TokenException {
        UniPkcs11 instance;
        synchronized (UniPkcs11.class) {
            if (useSingleInstance == true) {
                boolean hasInstance = instances.containsKey(driver);
                instance = instances.get(driver);
                if (hasInstance == false) {
                    log.info("Tworzenie nowej instancji dla sterownika " + driver);
                    instance = new UniPkcs11(driver);
                    instances.put(driver, instance);
                } else {
                    log.debug("Instancja dla sterownika " + driver + " jest ju\u017c utworzona");
                }
            } else {
                log.info("Tworzenie nowej instancji dla sterownika " + driver);
                instance = new UniPkcs11(driver);
            }
            // Incremented under the class lock on both branches, so a non-shared instance starts
            // at 1 and a shared one grows by one per call.
            instance.instancesCount++;
        }
        return instance;
    }

    /**
     * Locks the instance and then the class, the same order used by the lookups. An error saying
     * the native library is already initialized is tolerated, so a library initialized earlier in
     * the process does not make this fail; any other PKCS11Exception propagates and leaves
     * initialized false.
     */
    public synchronized void initialize() throws IOException, TokenException {
        synchronized (UniPkcs11.class) {
            log.info("Inicjalizacja dla sterownika: " + driver);
            log.debug("Tworzenie obiektu Module");
            Properties properties = new Properties();
            // The native library path, with the already-initialized case set to be ignored by the
            // module created from these properties.
            properties.put("PKCS11_NATIVE_MODULE", driver);
            properties.put("MODULE_ALREADY_INITIALIZED", "ignore");
            pkcs11Module = IAIKPkcs11.getModule(properties);
            try {
                log.debug("Inicjalizacja modu\u0142u PKCS#11");
                // A null argument asks for default initialization without custom locking
                // callbacks.
                InitializeArgs args = null;
                pkcs11Module.initialize(args);
                log.debug("Inicjalizacja modu\u0142u PKCS#11 zako\u0144czona");
            } catch (PKCS11Exception e) {
                if (e.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
                    throw e;
                }
            }
            // Must be set before getSlots, because getSlots calls ensureIsInitialized, which would
            // otherwise call initialize again and recurse without end.
            initialized = true;
            slots = getSlots();
            // Needs the slots list filled on the line above; each slot gets its own provider.
            initializeProvidersForAllSlots();
        }
    }

    /**
     * Asks the module only for slots with a token present and keeps either all of them or only the
     * one matching selectedSlot. Example: slots 0, 1 and 3 present with selectedSlot 1 gives a
     * list with slot 1 only. A TokenException, including one from initialization, is logged and
     * the slots gathered so far are returned, possibly an empty list, instead of throwing.
     */
    private List<Slot> getSlots() {
        log.debug("Pobieranie listy slot\u00f3w");
        List<Slot> slots = new ArrayList<Slot>();
        try {
            ensureIsInitialized();
            Slot[] slotsArray = pkcs11Module.getSlotList(iaik.pkcs.pkcs11.Module.SlotRequirement.TOKEN_PRESENT);
            for (int i = 0; i < slotsArray.length; i++) {
                Slot slot = slotsArray[i];
                if (selectedSlot != NO_SLOT_SELECTED) {
                    if (slot.getSlotID() == selectedSlot) {
                        log.debug("Znaleziono slot: " + slot.getSlotID());
                        slots.add(slot);
                    } else {
                        log.debug("Slot: " + slot.getSlotID() + " pomini\u0119ty");
                    }
                } else {
                    log.debug("Znaleziono slot: " + slot.getSlotID());
                    slots.add(slot);
                }
            }
        } catch (TokenException e) {
            log.error("B\u0142\u0105d podczas pobierania listy slot\u00f3w", e);
        }
        log.debug("Pobieranie listy slot\u00f3w zako\u0144czone. Liczba slot\u00f3w: " + slots.size());
        return slots;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Initializes lazily on first use; any failure, checked or not, is wrapped in TokenException
     * so callers only handle that type.
     */
    private void ensureIsInitialized() throws TokenException {
        if (!isInitialized()) {
            try {
                initialize();
            } catch (Exception e) {
                log.error("B\u0142\u0105d podczas inicjowania UniPkcs11", e);
                throw new TokenException(e);
            }
        }
    }
    
    /**
     * Creates and registers a provider for each slot in the snapshot taken by initialize and
     * records it under its Slot key.
     */
    private synchronized void initializeProvidersForAllSlots() throws TokenException {
        log.debug("Inicjalizacja provider\u00f3w dla wszystkich znalezionych slot\u00f3w");
        Iterator<Slot> iter = slots.iterator();
        while (iter.hasNext()) {
            Slot element = iter.next();
            IAIKPkcs11 provider = initializeProvider(element);
            pkcs11Providers.put(element, provider);
        }
        log.debug("Inicjalizacja zako\u0144czona");
    }
    
    /**
     * Builds a provider bound to one slot of the driver, attaches a login manager with its PIN
     * prompt settings and registers the provider with java.security.Security. The shared
     * pkcs11Properties carry the driver, keystore support, mechanism checks, a session pool of up
     * to 100 and on-demand keystore login.
     */
    private IAIKPkcs11 initializeProvider(Slot slot) {
        if (pkcs11Properties == null) {
            pkcs11Properties = new Properties();
            pkcs11Properties.setProperty("PKCS11_NATIVE_MODULE", driver);
            pkcs11Properties.setProperty("KEY_STORE_SUPPORT_PROVIDER", "IAIK");
            pkcs11Properties.setProperty("CHECK_MECHANISM_SUPPORTED", "true");
            pkcs11Properties.setProperty("SESSION_POOL_MAX_SIZE", "100");
            pkcs11Properties.setProperty("MULTI_THREAD_INIT", "true");
            pkcs11Properties.setProperty("LOGIN_KEYSTORE_SESSION_ON_DEMAND", "true");
        }

        String slotId = Long.toString(slot.getSlotID());

        // Written into the shared properties right before the provider is constructed, so each
        // provider receives the slot ID current at its construction.
        pkcs11Properties.setProperty("SLOT_ID", slotId);
        log.debug("Tworzenie providera dla slotu " + slot.getSlotID());
        IAIKPkcs11 pkcs11Provider = new IAIKPkcs11(pkcs11Properties);
        log.debug("Tworzenie providera dla slotu " + slot.getSlotID() + " zako\u0144czone");

        // The module was already initialized by initialize, so the provider is told to ignore that
        // state rather than fail.
        pkcs11Provider.setModuleAlreadyInitialized("ignore");
        Properties loginProperties = new Properties();
        loginProperties.put("DEFAULT_PROMPT_DIALOG", "iaik.apps.util.passphrase.PassphraseDialog");
        loginProperties.put("DEFAULT_PROMPT_MESSAGE_PREFIX", "Prosz\u0119 poda\u0107 PIN");
        loginProperties.put("WRONG_PIN_WARNING", "B\u0142\u0119dny PIN! Pozosta\u0142o $(TRIALS_LEFT) pr\u00f3b");
        // Turns off the token's protected authentication path, so the PIN comes from the dialog or
        // from setUserPIN.
        loginProperties.put("USE_PROTECTED_AUTHENTICATION_PATH", "false");

        DefaultLoginManager loginManager = new DefaultLoginManager(loginProperties);
        pkcs11Provider.setLoginManager(loginManager);
        int providerPosition = UniPkcs11.defaultProviderPosition;
        // The common property overrides the static default. Example: "3" inserts at position 3,
        // "abc" fails to parse, logs and falls back to the default, and a blank or missing value
        // keeps the default.
        if (CommonProperties.getInstance().getProperty("pl.pelritec.procertum.pkcs11.defaultProviderPosition", "").trim().equals("") == false) {
            try {
                providerPosition = Integer.parseInt(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.pkcs11.defaultProviderPosition").trim());
            } catch (Exception e) {
                log.error("z\u0142a warto\u015b\u0107 parametru pl.pelritec.procertum.pkcs11.defaultProviderPosition");
                providerPosition = UniPkcs11.defaultProviderPosition;
            }
        }
        log.info("Rejestrowanie providera " + pkcs11Provider.getName() + " na pozycji " + providerPosition);
        // Zero or more inserts at that position in the provider list; a negative value appends at
        // the end.
        if (providerPosition >= 0) {
            Security.insertProviderAt(pkcs11Provider, providerPosition);
        } else {
            Security.addProvider(pkcs11Provider);
        }
        return pkcs11Provider;
    }

    /**
     * For each slot with a token, opens a read-only session, lists every X.509 certificate object
     * and pairs each decoded certificate with that token's TokenInfo. Tokens reported as not
     * recognized or not present are skipped; any other session error is logged and rethrown, which
     * ends the whole search.
     */
    public synchronized List<CertificateEntry> getCertificatesExt() throws TokenException, CertificateException {
        log.debug("Wyszukiwanie certyfikat\u00f3w");
        synchronized (UniPkcs11.class) {
            ensureIsInitialized();

            List<CertificateEntry> certs = new ArrayList<CertificateEntry>();
            // Re-read here instead of using the slots field, so the result reflects the tokens
            // present now.
            Slot[] slots = getSlots().toArray(new Slot[0]);
            for (int i = 0; i < slots.length; i++) {
                Slot slot = slots[i];
                Token token = slot.getToken();
                if (token != null) {
                    Session session;
                    try {
                        session = getSession(token);
                    } catch (PKCS11Exception e) {
                        if (e.getErrorCode() == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                            log.debug("Nierozpoznany token: " + token.toString());
                            continue;
                        } else if (e.getErrorCode() == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                            log.debug("Nieobecny token: " + token.toString());
                            continue;
                        } else {
                            log.error("B\u0142\u0105d podczas otwierania sesji. Token: " + token.toString(), e);
                            throw e;
                        }
                    }
                    // A template with no attributes set matches every certificate object on the
                    // token.
                    session.findObjectsInit(new X509PublicKeyCertificate());
                    // Fetches at most one object per call; the loop ends when an empty array
                    // signals the search is exhausted.
                    iaik.pkcs.pkcs11.objects.Object[] objects = session.findObjects(1);
                    while (objects.length > 0) {
                        X509PublicKeyCertificate cardCert = ((X509PublicKeyCertificate) objects[0]);
                        byte[] certBytes = cardCert.getValue().getByteArrayValue();
                        X509Certificate foundCert = CertificateUtils.convert(certBytes);
                        CertificateEntry entry = new CertificateEntry(foundCert, token.getTokenInfo());
                        certs.add(entry);
                        log.debug("Znaleziono certyfikat dla: " + foundCert.getSubjectDN().toString());
                        objects = session.findObjects(1);
                    }

                    // Ends the search before the session is closed; this and the close failure are
                    // only logged, so certificates already collected are still returned.
                    try {
                        session.findObjectsFinal();
                    } catch (Exception e) {
                        log.error("B\u0142\u0105d podczas zamykania sesji", e);
                    }
                    try {
                        closeSession(session);
                    } catch (Exception e) {
                        log.error("B\u0142\u0105d podczas zamykania sesji", e);
                    }
                }
            }

            log.debug("Wyszukiwanie certyfikat\u00f3w zako\u0144czone. Znaleziono " + certs.size() + " certyfikat\u00f3w");

            return certs;
        }
    }

    /**
     * Same search as getCertificatesExt, keeping only the certificates and dropping the token
     * details.
     */
    public synchronized List<X509Certificate> getCertificates() throws TokenException, CertificateException, NoSuchProviderException {

        List<X509Certificate> certs = new ArrayList<X509Certificate>();

        for (CertificateEntry element : getCertificatesExt()) {
            certs.add(element.getCertificate());
        }

        return certs;
    }

    /**
     * Lookups only read objects, so the default session is read-only.
     */
    private Session getSession(Token token) throws TokenException {
        return getSession(token, false);
    }
    
    /**
     * With caching on, a cached session for the token is returned whatever readWrite asks for, and
     * a newly opened one is stored under the token. The session is serial, with no application
     * object and no notify callback.
     */
    private Session getSession(Token token, boolean readWrite) throws TokenException {
        log.debug("Pobieranie sesji");
        Session session;
        if (cacheSession == true && sessionCache.containsKey(token)) {
            log.debug("Sesja pobrana z cache");
            session = sessionCache.get(token);
        } else {
            log.debug("Otwieranie sesji tokenu: " + token.toString());
            if (readWrite) {
                session = token.openSession(Token.SessionType.SERIAL_SESSION, Token.SessionReadWriteBehavior.RW_SESSION, null, null);
            } else {
                session = token.openSession(Token.SessionType.SERIAL_SESSION, Token.SessionReadWriteBehavior.RO_SESSION, null, null);
            }
            log.debug("Otwieranie sesji zako\u0144czone");
            if (cacheSession == true)
                sessionCache.put(token, session);
        }
        return session;
    }
    
    /**
     * Callers use this instead of closing directly, so that cacheSession alone decides when a
     * session ends.
     */
    private void closeSession(Session session) throws TokenException {
        // sesje z cache pozostają otwarte
        if (cacheSession == false) {
            session.closeSession();
        }
    }

    /**
     * Searches the slots in order and returns the first private key that findPrivateKey confirms
     * for the certificate, or null when no slot yields one. A null certificate is rejected before
     * any token is touched. Failing to open a session, apart from tokens that are not recognized
     * or not present, aborts the remaining slots. The PIN is handed to the slot's provider only
     * when a matching object is found.
     */
    public synchronized PrivateKey getPrivateKey(X509Certificate cert, char[] pin) throws TokenException, Exception {
        if (cert == null) {
            throw new IllegalArgumentException("cert is null");
        }

        synchronized (UniPkcs11.class) {
            ensureIsInitialized();
            log.debug("Wyszukiwanie klucza prywatnego dla certyfikatu: {}", CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            List<Slot> slots = getSlots();
            for (Slot slot : slots) {
                Token token;
                Session session;
                try {
                    token = slot.getToken();
                    try {
                        session = getSession(token);
                    } catch (PKCS11Exception e) {
                        if (e.getErrorCode() == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                            log.debug("Nierozpoznany token: " + token.toString());
                            continue;
                        } else if (e.getErrorCode() == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                            log.debug("Nieobecny token: " + token.toString());
                            continue;
                        } else {
                            log.error("B\u0142\u0105d podczas otwierania sesji. Token: " + token.toString(), e);
                            throw e;
                        }
                    }

                } catch (TokenException e) {
                    log.error("", e);
                    throw e;
                }
                try {
                    PrivateKey findPrivateKey = findPrivateKey(token, session, slot, cert, pin);
                    // A null result moves on to the next slot; the finally block below closes this
                    // slot's session before returning or continuing.
                    if (findPrivateKey != null)
                        return findPrivateKey;
                } catch (TokenException e) {
                    log.error("", e);
                    throw e;
                } catch (Exception e) {
                    log.error("", e);
                    throw e;
                } finally {
                    try {
                        closeSession(session);
                    } catch (TokenException e) {
                        log.error("B\u0142\u0105d podczas zamykania sesji", e);
                    }
                }
            }

            return null;
        }
    }

    /**
     * Tries three ways in order, each confirmed with KeyUtils.isKeyPair against the certificate's
     * public key: a certificate object with the same issuer and serial, then its private key by
     * CKA_ID; a public key object with the same encoding, then its private key by CKA_ID; and, if
     * enabled, every private key. Returns the first confirmed key or null.
     */
    private PrivateKey findPrivateKey(Token token, Session session, Slot slot, X509Certificate cert, char[] pin) throws NoSuchAlgorithmException, TokenException, CertificateException,
            RFC2253NameParserException, CodingException, KeyStoreException, UnsupportedEncodingException, IOException, UnrecoverableKeyException, InvalidKeySpecException {
        // PKCS#11 allows one active object search per session, and a new findObjectsInit fails
        // while another is open, so this tracks whether findObjectsFinal is still owed.
        boolean inFind = false;
        IAIKPKCS11PrivateKey iaikKey = null;
        try {
            // Lets the first two branches share one login per call.
            boolean loggedIn = false;
            IAIKPkcs11 provider = getProvider(slot);
            if (cert instanceof iaik.x509.X509Certificate)
                cert = CertificateUtils.convert((iaik.x509.X509Certificate) cert);

            X509PublicKeyCertificate templateCert = new X509PublicKeyCertificate();
            Name issuer;
            try {
                // The issuer is rebuilt from its DER encoding; a decoding failure is rethrown as
                // TokenException so getPrivateKey's handlers treat it like a token error.
                issuer = new Name(cert.getIssuerX500Principal().getEncoded());
            } catch (CodingException e) {
                log.error("B\u0142\u0105d dekodowania certyfikatu", e);
                throw new TokenException(e);
            }
            templateCert.getIssuer().setByteArrayValue(issuer.getEncoded());
            // BigInteger.toByteArray gives the minimal two's-complement bytes, for example serial
            // 255 becomes 00 FF and 256 becomes 01 00; the token matches only objects whose
            // attribute bytes are equal.
            templateCert.getSerialNumber().setByteArrayValue(cert.getSerialNumber().toByteArray());
            session.findObjectsInit(templateCert);
            inFind = true;
            log.debug("Wyszukiwanie certyfikatu {} w slocie {}");
            iaik.pkcs.pkcs11.objects.Object[] objects = session.findObjects(1);
            // Only the first matching object is examined.
            if (objects.length > 0 && objects[0] instanceof X509PublicKeyCertificate) {

                iaik.pkcs.pkcs11.objects.Object cardObject = objects[0];
                X509PublicKeyCertificate cardCert = ((X509PublicKeyCertificate) cardObject);
                byte[] certBytes = cardCert.getValue().getByteArrayValue();
                X509Certificate foundCert = CertificateUtils.convert(certBytes);
                // Issuer and serial are recomputed from the certificate stored in CKA_VALUE and
                // compared with the template, so an object whose attributes matched but whose
                // encoded certificate differs is not used.
                String foundIssuer = (new Name(foundCert.getIssuerX500Principal().getEncoded())).getRFC2253String();
                byte[] foundSN = foundCert.getSerialNumber().toByteArray();
                String templateIssuer = (new Name(templateCert.getIssuer().getByteArrayValue())).getRFC2253String();
                byte[] templateSN = templateCert.getSerialNumber().getByteArrayValue();
                if (foundIssuer.equals(templateIssuer) && Arrays.equals(foundSN, templateSN)) {
                    // The certificate search has to end before the private-key search can start on
                    // the same session.
                    if (inFind) {
                        session.findObjectsFinal();
                        inFind = false;
                    }
                    log.debug("Wyszukiwanie klucza prywatnego o CKA_ID " + cardCert.getId());
                    iaik.pkcs.pkcs11.objects.PrivateKey privateKeyTemplate = new iaik.pkcs.pkcs11.objects.PrivateKey();
                    // The certificate and its private key are linked only through equal CKA_ID
                    // bytes.
                    privateKeyTemplate.getId().setByteArrayValue(cardCert.getId().getByteArrayValue());

                    // Sets the user PIN on the provider and loads its token keystore with that PIN
                    // and the provider name as input before searching for private key objects,
                    // which PKCS#11 tokens list only for a logged-in user.
                    if (!loggedIn) {
                        KeyStore cardKeyStore = provider.getTokenManager().getKeyStore();
                        String providerName = provider.getName();
                        provider.setUserPIN(pin);
                        cardKeyStore.load(new ByteArrayInputStream(providerName.getBytes("UTF-8")), pin);
                        loggedIn = true;
                    }
                    session.findObjectsInit(privateKeyTemplate);
                    inFind = true;
                    objects = session.findObjects(1);
                    if (objects.length > 0 && objects[0] instanceof iaik.pkcs.pkcs11.objects.PrivateKey) {
                        iaikKey = IAIKPKCS11PrivateKey.create(provider.getTokenManager(), (iaik.pkcs.pkcs11.objects.PrivateKey) objects[0]);
                        byte[] privKeyId = iaikKey.getKeyID();
                        // A key that shares the CKA_ID but does not form a pair with the
                        // certificate key is logged and the search falls through to the public-key
                        // branch.
                        if (KeyUtils.isKeyPair(iaikKey, cert.getPublicKey())) {
                            log.debug("Znaleziono klucz prywatny, kt\u00f3ry pasuje do klucza publicznego certyfikatu. CKA_ID = " + HexUtil.bytesToHex(privKeyId));
                            return iaikKey;
                        } else {
                            log.error("Klucze oznaczone tymi samymi ID nie stanowi\u0105 pary kluczy! CKA_ID = " + HexUtil.bytesToHex(privKeyId));
                        }
                    } else {
                        log.warn("Klucz prywatny odpowiadaj\u0105cy certyfikatowi o CKA_ID " + HexUtil.bytesToHex(cardCert.getId().getByteArrayValue())+" nie zosta\u0142 odnaleziony");
                    }
                }
            } else {
                log.debug("Certyfikat {} nie zosta\u0142 odnaleziony w slocie {}");
            }

            // Ends whichever search is still open, certificate or private key, before the
            // public-key scan reuses the session.
            if (inFind) {
                session.findObjectsFinal();
                inFind = false;
            }

            // An empty public-key template matches every public key object on the token.
            PublicKey templatePublicKey = new PublicKey();
            session.findObjectsInit(templatePublicKey);
            inFind = true;
            log.debug("Wyszukiwanie klucza publicznego certyfikatu {} w slocie {}");
            objects = session.findObjects(1);
            while (objects.length > 0 && objects[0] instanceof iaik.pkcs.pkcs11.objects.PublicKey) {

                iaik.pkcs.pkcs11.objects.Object cardObject = objects[0];
                PublicKey cardPublicKey = (iaik.pkcs.pkcs11.objects.PublicKey) cardObject;
                IAIKPKCS11PublicKey key = IAIKPKCS11PublicKey.create(provider.getTokenManager(), cardPublicKey);
                // Compares the full encodings of the token key and the certificate key byte for
                // byte, so keys with equal values but different encodings do not match.
                if (Arrays.equals(key.getEncoded(), cert.getPublicKey().getEncoded())) {
                    // The public-key search is ended here, so the private-key search below owns
                    // the session.
                    if (inFind) {
                        session.findObjectsFinal();
                        inFind = false;
                    }
                    log.debug("Wyszukiwanie klucza prywatnego o CKA_ID " + cardPublicKey.getId());
                    iaik.pkcs.pkcs11.objects.PrivateKey privateKeyTemplate = new iaik.pkcs.pkcs11.objects.PrivateKey();
                    privateKeyTemplate.getId().setByteArrayValue(cardPublicKey.getId().getByteArrayValue());

                    if (!loggedIn) {
                        KeyStore cardKeyStore = provider.getTokenManager().getKeyStore();
                        String providerName = provider.getName();
                        provider.setUserPIN(pin);
                        cardKeyStore.load(new ByteArrayInputStream(providerName.getBytes("UTF-8")), pin);
                        loggedIn = true;
                    }
                    session.findObjectsInit(privateKeyTemplate);
                    inFind = true;
                    objects = session.findObjects(1);
                    if (objects.length > 0 && objects[0] instanceof iaik.pkcs.pkcs11.objects.PrivateKey) {
                        iaikKey = IAIKPKCS11PrivateKey.create(provider.getTokenManager(), (iaik.pkcs.pkcs11.objects.PrivateKey) objects[0]);
                        byte[] privKeyId = iaikKey.getKeyID();
                        if (KeyUtils.isKeyPair(iaikKey, cert.getPublicKey())) {
                            log.debug("Znaleziono klucz prywatny, kt\u00f3ry pasuje do klucza publicznego certyfikatu. CKA_ID = " + HexUtil.bytesToHex(privKeyId));
                            return iaikKey;
                        } else {
                            log.error("Klucze oznaczone tymi samymi ID nie stanowi\u0105 pary kluczy! CKA_ID = " + HexUtil.bytesToHex(privKeyId));
                        }
                    } else {
                        log.warn("Klucz prywatny odpowiadaj\u0105cy kluczowi publicznemu o CKA_ID " + HexUtil.bytesToHex(cardPublicKey.getId().getByteArrayValue())+" nie zosta\u0142 odnaleziony");
                    }
                }
                // Reads from whichever search is now active; once a private-key search has started
                // above, it yields no PublicKey objects, so the loop stops after the first public
                // key whose encoding matched.
                objects = session.findObjects(1);
            }

            if (inFind) {
                session.findObjectsFinal();
                inFind = false;
            }

            // Opcjonalne przeszukanie wszystkich kluczy prywatnych na tokenie
            if (BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty(
                    "pl.pelritec.procertum.pkcs11.find.checkAllPrivateKeys", "false"))) {
                // Runs only when pl.pelritec.procertum.pkcs11.find.checkAllPrivateKeys reads as
                // true to BooleanUtils, for example "true", "on" or "yes". Every private key on
                // the token is then tested with isKeyPair, so the cost grows with the number of
                // keys.
                if (!loggedIn) {
                    // Runs only when neither earlier branch reached its login.
                    KeyStore cardKeyStore = provider.getTokenManager().getKeyStore();
                    String providerName = provider.getName();
                    provider.setUserPIN(pin);
                    cardKeyStore.load(new ByteArrayInputStream(providerName.getBytes("UTF-8")), pin);
                }

                iaik.pkcs.pkcs11.objects.PrivateKey templateKey = new iaik.pkcs.pkcs11.objects.PrivateKey();
                session.findObjectsInit(templateKey);
                inFind = true;
                log.debug("Przeszukiwanie wszytkich kluczy prywatnych odpowiadajcych certyfikatowi {} w slocie {}");
                objects = session.findObjects(1);
                // Each private key is tested in token order and the first that forms a pair is
                // returned; non-matching keys are skipped without a log entry.
                while (objects.length > 0 && objects[0] instanceof iaik.pkcs.pkcs11.objects.PrivateKey) {
                    iaik.pkcs.pkcs11.objects.Object cardObject = objects[0];
                    iaikKey = IAIKPKCS11PrivateKey.create(provider.getTokenManager(), (iaik.pkcs.pkcs11.objects.PrivateKey) cardObject);
                    byte[] privKeyId = iaikKey.getKeyID();
                    if (KeyUtils.isKeyPair(iaikKey, cert.getPublicKey())) {
                        log.debug("Znaleziono klucz prywatny, kt\u00f3ry pasuje do klucza publicznego certyfikatu. CKA_ID = " + HexUtil.bytesToHex(privKeyId));
                        return iaikKey;
                    }
                    objects = session.findObjects(1);
                }
            }

            // Reached when no branch produced a key, so the method ends with null after the
            // finally block.
            log.debug("Klucz prywatny odpowiadaj\u0105c certyfikatowi {} nie zosta\u0142 odnaleziony w slocie {}");
        } finally {
            // Runs on every exit, including the returns inside the branches and any exception, so
            // a session that stays cached is not left with an open search; a failure here is only
            // logged.
            if (inFind) {
                try {
                    session.findObjectsFinal();
                } catch (TokenException e) {
                    log.error("B\u0142\u0105d podczas wywo\u0142ania findObjectsFinal()", e);
                }
            }
        }
        return null;
    }

    /**
     * A slot missing from the map, such as one whose token appeared after initialize, gets a
     * provider created and registered on first use.
     */
    private IAIKPkcs11 getProvider(Slot slot) {
        IAIKPkcs11 provider = pkcs11Providers.get(slot);
        if (provider == null) {
            provider = initializeProvider(slot);
            pkcs11Providers.put(slot, provider);
        }
        return provider;
    }

    /**
     * Returns the TokenInfo of the first slot whose token answers. Tokens that are not recognized
     * or not present are skipped and any other PKCS11Exception is rethrown. Throws one
     * TokenException when no slot has a token and another when every token was skipped. Unlike the
     * certificate and key lookups it takes no lock.
     */
    public TokenInfo getTokenInfo() throws PKCS11Exception, TokenException {
        ensureIsInitialized();
        Slot[] slots = getSlots().toArray(new Slot[0]);
        if (slots.length == 0)
            throw new TokenException("Nie wykryto \u017cadnych kart");
        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];
            Token token = slot.getToken();
            try {
                return token.getTokenInfo();
            } catch (PKCS11Exception e) {
                if (e.getErrorCode() == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                    log.debug("Nierozpoznany token w slocie " + token.toString());
                } else if (e.getErrorCode() == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                    log.debug("Nieobecny token: " + token.toString());
                } else {
                    log.error("B\u0142\u0105d podczas pobierania informacji o tokenie. Token: " + token.toString(), e);
                    throw e;
                }
            }
        }
        throw new TokenException("Karta kryptograficzna nie zosta\u0142a odnaleziona");
    }

    /**
     * Having a parameter, this overloads rather than overrides Object.finalize(), so it runs only
     * when called and always asks deinitialize to finalize the module.
     */
    public void finalize(Object o) throws TokenException {
        deinitialize(true);
    }

    public static boolean isUseSingleInstance() {
        return useSingleInstance;
    }

    /**
     * Does nothing when not initialized. For a shared instance referenced more than once it only
     * decrements the count. Otherwise it closes cached sessions, removes the providers and marks
     * the object uninitialized. When finalize is true and the count is 1 or less, it also
     * finalizes the module, removes the driver's map entry and decrements. Example: count 2 gives
     * count 1 and nothing closed; the next call with finalize true tears everything down and
     * leaves count 0.
     */
    public void deinitialize(boolean finalize) throws TokenException {
        if (initialized == true) {
            if (isUseSingleInstance() == false || instancesCount <= 1) {
                synchronized (UniPkcs11.class) {
                    initialized = false;
                    Iterator<Map.Entry<Token, Session>> it = sessionCache.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Token, Session> pair = it.next();
                        Session session = pair.getValue();
                        try {
                            // Close failures are logged so that the remaining sessions and
                            // providers are still released.
                            if (session != null)
                                session.closeSession();
                        } catch (TokenException e) {
                            log.error("", e);
                        } catch (Exception e) {
                            log.error("", e);
                        }
                    }
                    removeProviders();
                    if (finalize == true && instancesCount <= 1) {
                        try {
                            if (pkcs11Module != null) {
                                // The module reference is cleared only when this call returns
                                // normally.
                                iaik.pkcs.pkcs11.Jdk17Session.finalize(pkcs11Module);
                                pkcs11Module = null;
                            }
                        } catch (TokenException e) {
                            // A wrapped CKR_CRYPTOKI_NOT_INITIALIZED, meaning the library is
                            // already finalized, is logged only as a warning; a TokenException
                            // without a wrapped PKCS11Exception is logged as an error.
                            if (e.getEncapsulatedException() instanceof PKCS11Exception) {
                                if (((PKCS11Exception) e.getEncapsulatedException()).getErrorCode() == PKCS11Constants.CKR_CRYPTOKI_NOT_INITIALIZED) {
                                    log.warn("", e);
                                }
                            } else {
                                log.error("", e);
                            }
                        } catch (Exception e) {
                            log.error("", e);
                        }
                        // Runs whether or not finalizing the module succeeded, so a later
                        // getInstance for this driver creates a fresh object.
                        instances.remove(driver);
                        instancesCount--;
                    }
                }
            } else {
                instancesCount--;
            }
        }
    }

    /**
     * For each provider, clears its session pool and then unregisters it from Security by name,
     * and finally empties the per-slot map.
     */
    private void removeProviders() {
        log.debug("Usuwanie provider\u00f3w");
        Iterator<IAIKPkcs11> iter = pkcs11Providers.values().iterator();
        while (iter.hasNext()) {
            IAIKPkcs11 element = iter.next();
            element.getTokenManager().clearSessionPool(true);
            log.info("Usuwanie providera " + element.getName());
            java.security.Security.removeProvider(element.getName());
        }
        pkcs11Providers.clear();
        log.debug("Usuwanie provider\u00f3w zako\u0144czone");
    }

    /**
     * Like getTokenInfo but returns the TokenInfo of every responding token. An IOException from
     * initialization is wrapped in UniPkcs11Exception with an initialization error code, while a
     * TokenException propagates unchanged. The list may be empty when every token is skipped as
     * not recognized or not present; no slots at all throws instead.
     */
    public List<TokenInfo> getTokenInfoList() throws TokenException, UniPkcs11Exception {
        if (!isInitialized()) {
            try {
                initialize();
            } catch (IOException e) {
                log.error("B\u0142\u0105d podczas inicjowania modu\u0142u PKCS#11", e);
                throw new UniPkcs11Exception(e, PKIErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
            }
        }

        List<TokenInfo> cards = new ArrayList<TokenInfo>();
        Slot[] slots = getSlots().toArray(new Slot[0]);
        if (slots.length == 0)
            throw new TokenException("Nie wykryto \u017cadnych kart");
        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];
            try {
                Token token = slot.getToken();
                try {
                    TokenInfo tokenInfo = token.getTokenInfo();
                    cards.add(tokenInfo);
                } catch (PKCS11Exception e) {
                    if (e.getErrorCode() == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                        log.debug("Nierozpoznany token w slocie {}", token.toString());
                    } else if (e.getErrorCode() == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                        log.debug("Nieobecny token: {}", token.toString());
                    } else {
                        log.error("B\u0142\u0105d podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                        throw e;
                    }
                }
            } catch (TokenException e) {
                log.error("", e);
                throw e;
            }

        }

        return cards;
    }
}
