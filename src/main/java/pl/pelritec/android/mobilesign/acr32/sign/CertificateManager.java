/*
 * Keeps one shared CertificateManager that sets up the cryptographic providers through
 * ProviderManager once and, on each certificate listing, builds and loads a new
 * FileAndPkcs11KeyStoreSpi from two PKCS#11 driver libraries plus an optional key store file.
 * getPrivateKey works only on the store built by the most recent getCertificates call, so
 * getCertificates must run first. deinitialize logs out of the store and cleans up the providers,
 * and the next getInstance sets the providers up again.
 */
package pl.pelritec.android.mobilesign.acr32.sign;

import android.content.Context;

import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.keystore.FileAndPkcs11KeyStoreSpi;
import pl.pelritec.android.cryptoapi.pkcs11.CertificateEntry;
import pl.pelritec.android.cryptoapi.provider.ProviderManager;
import pl.pelritec.android.mobilesign.acr32.R;

public class CertificateManager {


    /**
     * Store built by the last getCertificates call; null before the first call and after
     * deinitializeKeyStore.
     */
    private FileAndPkcs11KeyStoreSpi pkcs11;
    /**
     * Non-null once setup has been reached; reset to null by deinitializeProviderManager so that
     * the next initializeProviderManager runs setupProviders again.
     */
    private ProviderManager providerManager;
    private static final Logger log = LoggerFactory.getLogger(CertificateManager.class.getSimpleName());
    private static CertificateManager INSTANCE = null;

    
    private CertificateManager() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. ctx is used for
     * provider setup, which runs again after deinitialize, and for its error message.
     */
    public static synchronized CertificateManager getInstance(Context ctx) {
        if(INSTANCE == null) {
            INSTANCE = new CertificateManager();
        }
        INSTANCE.initializeProviderManager(ctx);
        return INSTANCE;
    }

    /**
     * The null check means repeated getInstance calls do not repeat setupProviders; any setup
     * exception is rethrown unchecked with a localized message from ctx that includes the cause's
     * message.
     */
    protected void initializeProviderManager(Context ctx) {
        if(providerManager == null) {
            log.debug("Inicjalizacja providerów");
            try {
                providerManager = ProviderManager.getInstance();
                providerManager.setupProviders();
            }
            catch(Exception ex) {
                throw new RuntimeException(ctx.getString(R.string.SignException_ErrorWhileCryptographicModuleInitialization, ex.getMessage()), ex);
            }
        }
        else {
            log.debug("Providery już zostały zainicjalizowane");
        }
    }


    /**
     * The previous store is logged out and dropped before a new one is built, so each call reads
     * the token and the file again.
     */
    public Collection<CertificateEntry> getCertificates(String fileKeyStorePath) throws CertificateException, TokenException,
            IOException, NoSuchAlgorithmException {
        deinitializeKeyStore();
        initializeKeyStore(fileKeyStorePath);
        return pkcs11.getCertificates();
    }


    /**
     * Uses the store from the last getCertificates call, so it fails with a NullPointerException
     * if that call never ran or deinitialize came after it.
     */
    public PrivateKey getPrivateKey(CertificateEntry certificate, char[] pin) throws Exception {
        return pkcs11.getPrivateKey(certificate, pin);
    }


    protected void initializeKeyStore(String fileKeyStorePath) throws NoSuchAlgorithmException, CertificateException, IOException {
        log.debug("Inicjalizacja modułu pkcs11 i plikowego magazynu kluczy");
        String[] drivers = new String[] {"libcrypto3PKCS-2.0.0.39-ACR.so", "libcryptoCertum3PKCS-2.0.0.43-ACR.so"};
        // A null or blank path leaves this array empty, so only the PKCS#11 drivers feed the
        // store.
        String[] keyStorePaths = new String[]{};
        if(StringUtils.isNotBlank(fileKeyStorePath)) {
            keyStorePaths = new String[]{fileKeyStorePath};
        }
        pkcs11 = new FileAndPkcs11KeyStoreSpi(keyStorePaths, drivers);
        // A KeyStoreSpi has to be loaded before its entries are read; no stream or password is
        // supplied here.
        pkcs11.engineLoad(null, null);
    }


    protected void deinitializeProviderManager() {
        if(providerManager != null) {
            log.debug("Deicjalizacja providerów");
            providerManager.cleanupProviders();
            providerManager = null;
        }
    }


    protected void deinitializeKeyStore() {
        if(pkcs11 != null) {
            log.debug("Deinicjalizacja modułu pkcs11 i plikowego magazynu kluczy");
            // Logs out of the token before the reference is dropped.
            pkcs11.logout();
            pkcs11 = null;
        }
    }


    /**
     * Releases the key store first, then the providers. INSTANCE stays set, so a later getInstance
     * returns this same object and sets the providers up again.
     */
    public void deinitialize() {
        deinitializeKeyStore();
        deinitializeProviderManager();
    }

}
