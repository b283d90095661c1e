package iaik.smime.ess.utils;

import iaik.DebugCMS;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyIdentifier;
import iaik.cms.Utils;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.smime.TrustVerifier;
import iaik.utils.ASN1InputStream;
import iaik.utils.KeyAndCertificate;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An implementation of the KeyDatabase interface, providing a "database" of
 * keys and corresponding certificates. It stores the key and certificate entries
 * in memory within hash tables.
 * The entries can be gained from an existing KeyStore object by using the methods 
 * <I>init</I>, or a PKCS#12 file by using the method <I>addKey</I>. Certificates
 * can be added directly by using the method <I>addCetificate</I>.
 * The content of a KeyStoreDatabase can be written to a KeyStore object by the method
 * <I>store</I>.
 */
public class KeyStoreDatabase implements KeyDatabase {

    /** The debug flag. */    
    private static boolean debug = DebugCMS.getDebugMode() && KeyStoreDatabase.debug;

    /** The certificate entries. */
    protected Hashtable certBase_;

    /** The key entries. */
    protected Hashtable keyBase_;

   /**
    * The optional TrustVerifier the KeyStoreDatabase is set to use.
    */
    protected TrustVerifier trustVerifier_;

    /** Constructs a new, empty KeyStoreDatabase. */
    public KeyStoreDatabase() {
        // Both tables are keyed by IssuerAndSerialNumber; a certificate may appear both in a key
        // entry chain and as a separate certificate entry.
        keyBase_ = new Hashtable(20);
        certBase_ = new Hashtable(20);
    }
     
    /** 
     * Adds a certificate to the KeyStoreDatabase. 
     * @param cert the Certificate to add
     * @param name the alias the Certificate should be stored under
     * @exception KeyStoreDatabaseException if an error occurs adding the Certificate
     */
    public void addCertificate(Certificate cert, String name) throws KeyStoreDatabaseException { 
        // A null certificate is ignored without error, which covers aliases for which the KeyStore
        // returns no certificate.
        if (cert != null) { 
            try {           
                X509Certificate xCert = ESSUtil.convertCertificate(cert);
                // Certificates are indexed by issuer and serial number, so adding the same
                // certificate again replaces the earlier entry and its alias.
                certBase_.put(new IssuerAndSerialNumber(xCert), new NamedCertificate(xCert, name));
            } catch (Exception ex) {
                throw new KeyStoreDatabaseException("Error adding certificate: " + ex.toString());
            }
        }
    }

    /**
     * Adds a key to the KeyStoreDatabase. PKCS#12 object is decrypted and verified 
     * using the specified password.
     * 
     * @param p12 the PKCS#12 object
     * @param password the password to decrypt and verify the PKCS#12 object
     * @param name the alias, the key entry and corresponding certificates should be stored under
     * @exception KeyStoreDatabaseException if an error occurs adding the PKCS#12 object
     */
    public void addKey(PKCS12 p12, char[] password, String name) throws KeyStoreDatabaseException {
        KeyBag keyBag;
        PrivateKey key;
        X509Certificate[] certs;
        try {
            // The MAC is checked with the password before decryption, so a wrong password or
            // altered content is rejected before any bag is read.
            if (!p12.verify(password)) {
                throw new KeyStoreDatabaseException("Error verifying MAC of PKCS#12 object!");
            }
            p12.decrypt(password);
            keyBag = p12.getKeyBag();
            key = keyBag.getPrivateKey();
            X509Certificate[] conv = CertificateBag.getCertificates(p12.getCertificateBags());
            if (conv == null || conv.length < 1) {
                throw new KeyStoreDatabaseException("Missing certificates!");
            }
            conv = ESSUtil.convertCertificateChain(conv);
            // The certificates are put in chain order so that the first one is the certificate
            // used as the lookup index for the key entry; null means no chain could be built from
            // them.
            certs = Util.arrangeCertificateChain(conv, false);
            if (certs == null) {
                throw new KeyStoreDatabaseException("Unable to sort certificates included in PKCS#12 object!");
            } 
        } catch (Exception ex) {
            // This also catches the KeyStoreDatabaseExceptions thrown above, so their text reaches
            // the caller only as part of this message.
            throw new KeyStoreDatabaseException("Cannot adding key entry: " + ex.getMessage());
        }

        // Without an explicit alias, the friendly name of the key bag is used. This check lies
        // outside the try block, so its exception is not rewrapped.
        if (name == null) {
            name = keyBag.getFriendlyName();
        }
        if (name == null) {
            throw new KeyStoreDatabaseException("Cannot adding key entry: Missing alias!");
        }

        addKey(key, certs, name);
    }

    /**
     * Adds a key to the KeyStoreDatabase. PKCS#12 object is decrypted and verified 
     * using the specified password.
     * 
     * @param in the InputStream with the PKCS#12 object
     * @param password the password to decrypt and verify the PKCS#12 object
     * @param name the alias, the key entry and corresponding certificates should be stored under
     * @exception KeyStoreDatabaseException if an error occurs adding the PKCS#12 object
     * @exception IOException if an error occurs reading the PKCS#12 object
     */
    public void addKey(InputStream in, char[] password, String name) throws KeyStoreDatabaseException, IOException {
        try {
            PKCS12 p12 = new PKCS12(new ASN1InputStream(in));
            addKey(p12, password, name);
        } catch (IOException ex) {
            // I/O errors are rethrown unchanged so callers can tell read failures apart from
            // parsing or key errors, which are wrapped.
            throw ex;
        } catch (Exception ex) {
            throw new KeyStoreDatabaseException("Cannot add key. Error parsing PKCS#12 file: " + ex.toString());
        }
    }
     
    /**
     * Adds a key to the KeyStoreDatabase.
     * Only keys of type PrivateKey are currently supported!
     * 
     * @param key the private key to add
     * @param chain the corresponding certificate chain for the key
     * @param name the alias the key should be stored under
     * @exception KeyStoreDatabaseException if an error occurs adding the key
     */
    public void addKey(Key key, Certificate[] chain, String name) throws KeyStoreDatabaseException {
        // This also rejects a null key.
        if (!(key instanceof PrivateKey)) {
            throw new KeyStoreDatabaseException("Only private keys are supported as key entries!");            
        }

        if (chain == null || chain.length == 0) {
            throw new KeyStoreDatabaseException("Cannot add key entry. Missing corresponding certificate!");
        }

        try {
            X509Certificate[] entry = ESSUtil.convertCertificateChain(chain);            
            // Key entries are indexed by the issuer and serial number of the first certificate in
            // the chain, which is what getKey and getCertificateChain look up, so the chain must
            // start with the certificate belonging to the key. A later entry with the same first
            // certificate replaces the earlier one.
            keyBase_.put(new IssuerAndSerialNumber(entry[0]), new SigningCredentials((PrivateKey)key, entry, name));
        } catch (Exception ex) {
            throw new KeyStoreDatabaseException("Error adding certificate: " + ex.toString());
        }      
    }
    
    /**
     * Returns all Certificates stored in this KeyStoreDatabase. 
     * 
     * @return the Certificate objects stored in this KeyStoreDatabase.
     */
    public X509Certificate[] getAllCertificates() {
        // The array is sized from the table before the loop, and its order follows hash table
        // iteration, not insertion order.
        X509Certificate[] certs = new X509Certificate[certBase_.size()];            
        Enumeration certEnum = certBase_.elements();
        int i = 0;
        while (certEnum.hasMoreElements()) {
            certs[i++] = ((NamedCertificate)certEnum.nextElement()).getCertificate();
        }

        return certs;
    }
    
    /**
     * Returns all Keys stored in this KeyStoreDatabase.
     * 
     * @return the Key objects stored in this KeyStoreDatabase.
     */
    public KeyAndCertificate[] getAllKeys() {
       // Each key entry is converted to a KeyAndCertificate in hash table iteration order.
       KeyAndCertificate[] keys = new KeyAndCertificate[keyBase_.size()];            
        Enumeration keyEnum = keyBase_.elements();
        int i = 0;
        while (keyEnum.hasMoreElements()) {
            keys[i++] = ((SigningCredentials)keyEnum.nextElement()).toKeyAndCertificate();
        }

        return keys;
    }

    /**
     * Returns a Certificate from this KeyStore database which matches certID to identify
     * the certificate.
     *
     * @param certID the CertificateIdentifier used to identify the certificate.
     * Currently only objects of type IssuerAndSerialNumber are supported.
     * @return the Certificate identified by certID or null if no such Certificate
     * is contained in this KeyStoreDatabase.
     * @exception KeyStoreDatabaseException if an error occurs accessing the KeyStoreDatabase.
     */
    public X509Certificate getCertificate(CertificateIdentifier certID) throws KeyStoreDatabaseException {
        X509Certificate[] chain = getCertificateChain(certID);
        // Both a missing chain and a chain rejected by the TrustVerifier end up as null here, so
        // this method cannot tell them apart.
        return (chain != null && chain.length > 0) ? chain[0] : null; 
    }     

    /**
     * Returns a Certificate chain from this KeyStore database which matches certID to identify
     * the first certificate.
     *
     * @param certID the CertificateIdentifier used to identify the certificate.
     * Currently only objects of type IssuerAndSerialNumber are supported.
     * @return a Certificate chain from this KeyStore database which matches certID to identify.
     * Returns null if no corresponding chain is stored in the KeyStoreDatabase; the returned
     * array has length 0 if the Certificate chain cannot be verified by the set TrustVerifier.
     * @exception KeyStoreDatabaseException if an error occurs accessing the KeyStoreDatabase.
     */
    public X509Certificate[] getCertificateChain(CertificateIdentifier certID) throws KeyStoreDatabaseException {
        if (!(certID instanceof IssuerAndSerialNumber)) {
            throw new KeyStoreDatabaseException("Only KeyIdentifiers of type IssuerAndSerialNumbers are supported!");
        }
       
        // Key entries are searched first, so a plain certificate entry with the same issuer and
        // serial number is never returned while a key entry exists for it.
        SigningCredentials sigCred = (SigningCredentials)keyBase_.get((IssuerAndSerialNumber)certID);
        X509Certificate[] chain;
        if (sigCred != null) {
            chain = sigCred.getCertificates();
        } else {
            NamedCertificate namedCert =
                (NamedCertificate)certBase_.get((IssuerAndSerialNumber)certID);
            if (namedCert != null) {
                chain = new X509Certificate[] { namedCert.getCertificate() };
            } else {
                chain = null;
            }
        }
       
        // Verification runs only when a TrustVerifier is set. A failed verification yields a
        // zero-length array rather than null, so callers can tell an untrusted chain apart from a
        // missing one.
        if (trustVerifier_ != null && chain != null && chain.length > 0) { 
            if (!trustVerifier_.verifyChain(chain)) {
                chain = new X509Certificate[0]; 
            }
        }
        
        return chain;
    }
    
    /**
     * Returns a Key from this KeyStore database which matches keyID to identify
     * the key.
     *
     * @param keyID used to identify the key
     * @return the Key identified by keyID or null if no such Key
     * is contained in this KeyStoreDatabase.
     * @exception KeyStoreDatabaseException if an error occurs accessing the KeyStoreDatabase.
     */
    public Key getKey(KeyIdentifier keyID) throws KeyStoreDatabaseException {
        if (!(keyID instanceof IssuerAndSerialNumber)) {
            throw new KeyStoreDatabaseException("Only KeyIdentifiers of type IssuerAndSerialNumbers are supported!");
        }
       
        // Null is returned both when no key entry matches and when the TrustVerifier rejects its
        // chain.
        SigningCredentials sigCred = (SigningCredentials)keyBase_.get((IssuerAndSerialNumber)keyID);
        if (sigCred != null) {
            if (trustVerifier_ == null) {
                return sigCred.getPrivateKey();
            } else {
                if (trustVerifier_.verifyChain(sigCred.getCertificates())) {
                    return sigCred.getPrivateKey();
                }
            }
        }
        
        return null;
    }
    
    
    /**
     * Returns the number of certificate entries in this KeyStoreDatabase.
     *
     * @return the number of certificate entries in this KeyStoreDatabase.
     */
    public int getNumberOfCertificateEntries() {
        return certBase_.size();
    }

    /**
     * Returns the number of key entries in this KeyStoreDatabase.
     *
     * @return the number of key entries in this KeyStoreDatabase.
     */
    public int getNumberOfKeyEntries() {
        return keyBase_.size();
    }
    
    /**
     * Returns the number of key and certificate entries in this KeyStoreDatabase.
     *
     * @return the number of key and certificate entries in this KeyStoreDatabase.
     */
    public int getSize() {
        // Both tables are counted independently, so a certificate held both in a key chain and as
        // a certificate entry contributes to each count.
        return keyBase_.size() + certBase_.size();
    }

    /**
     * Returns TrustVerificater this KeyStoreDatabase is set to use.
     * 
     * @return the TrustVerifier this KeyStoreDatabase is set to use.
     */
    public TrustVerifier getTrustVerifier() {
        return trustVerifier_;
    }

    /**
     * Initializes this KeyStoreDatabase with the content of a given KeyStore using
     * the corresponding provider.
     *  
     * @param in the InputStream to load the KeyStore from
     * @param password the password to load the KeyStore
     * @param type the type of the KeyStore
     * @param provider the provider for the KeyStore
     * @exception IOException if reading the stream failes
     */
    public void init(InputStream in, char[] password, String type, String provider) throws KeyStoreDatabaseException, IOException {        
        KeyStore ks;

        try {
            // Without a provider name, the default provider lookup of KeyStore is used.
            if (provider == null) {
                ks = KeyStore.getInstance(type);
            } else {
                ks = KeyStore.getInstance(type, provider);
            }
            // The same password is used to load the store here and to read every key in init.
            ks.load(in, password);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new KeyStoreDatabaseException("Error loading keystore: " + ex.toString());
        }

        // Loading and filling are separate steps, so a store that loads fine can still fail while
        // its entries are added.
        init(ks, password);
    }

    /**
     * Initializes this KeyStoreDatabase with the content of a given KeyStore.
     *  
     * @param ks the KeyStore to load
     * @param password the password to access the keys in the KeyStore
     * @exception KeyStoreDatabaseException if an error occurs initializing the KeyStoreDatabase
     */
    public void init(KeyStore ks, char[] password) throws KeyStoreDatabaseException {
        // All existing entries are removed before loading. If an entry fails part way through, the
        // database keeps only the entries added before the failure.
        reset();
        try {
            String name;        
            Enumeration<String> names = ks.aliases();
            while (names.hasMoreElements()) {
                name = names.nextElement();
                if (ks.isKeyEntry(name)) {
                    // The same password is used for every key entry, so a keystore whose keys have
                    // different passwords cannot be loaded this way.
                    addKey(ks.getKey(name, password), ks.getCertificateChain(name), name);
                } else {
                    addCertificate(ks.getCertificate(name), name);
                }
            } 
        } catch (Exception ex) {
            // Only the message of the cause is kept, not its type.
            throw new KeyStoreDatabaseException("Error in initializing KeyStoreDatabase: " + ex.getMessage());
        }
    } 

   /** Resets the KeyStoreDatabase, i.e. removes all entries. */
    public void reset() {
        keyBase_.clear();
        certBase_.clear();
    }
    
    /**
     * Sets the optional TrustVerifier to use by the KeyStoreDatabase when retrieving
     * certificate chains or private keys. A certificate chain or private key can only be
     * retrieved if the chain can be verified successfully with the specified
     * TrustVerifier.
     *
     * @param verifier the TrustVerifier to use to verify certificate chains.
     */
    public void setTrustVerifier(TrustVerifier verifier) {
        trustVerifier_ = verifier;
    }
    
    /**
     * Stores all key and certificate entries contained in this KeyStoreDatabase
     * into the specified OutputStream using the corresponding provider.
     * 
     * @param out the OuputStream to store the KeyStore to
     * @param password the password to store the KeyStore
     * @param type the type of the KeyStore
     * @param provider the provider for the KeyStore
     * @exception IOException if writing the stream failes
     * @exception NoSuchAlgorithmException if no such algorithm is available
     * @exception NoSuchProviderException if no such provider exists 
     * @exception KeyStoreDatabaseException if an error occurs writing the KeyStore
     */
    public void store(OutputStream out, char[] password, String type, String provider) throws
        IOException,
        NoSuchAlgorithmException,
        NoSuchProviderException,
        KeyStoreDatabaseException
    {        
        try {
            KeyStore ks;
            
            if (provider == null) {
                // Without a provider name, the default provider lookup is used; the same provider
                // name is also passed to the key and certificate conversions.
                ks = KeyStore.getInstance(type);
            } else {
                ks = KeyStore.getInstance(type, provider);
            }
            // A KeyStore must be loaded before entries can be set; loading from a null stream
            // creates a new, empty store.
            ks.load(null, null);
            
            Enumeration keyEnum = keyBase_.elements();
            SigningCredentials entry;
            PrivateKey key;
            java.security.cert.X509Certificate[] chain;
            while (keyEnum.hasMoreElements()) {
                entry = (SigningCredentials)keyEnum.nextElement();
                key = entry.getPrivateKey();
                try {
                    // If conversion fails, the unconverted key is stored instead, and the failure
                    // is reported only when debug output is on.
                    key = (PrivateKey)ESSUtil.convertKey(key, provider);
                } catch (Exception ex) {
                    if (debug) {
                        System.out.println("Error converting key:");
                        ex.printStackTrace();
                    }
                }
                
                chain = entry.getCertificates();
                try {
                    // As with the key, the unconverted chain is kept when conversion fails.
                    chain = ESSUtil.convertCertificateChain(chain, provider);
                }catch (Exception ex) {
                    if (debug) {
                        System.out.println("Error converting certificate chain:");
                        ex.printStackTrace();
                    }
                }
                // Key entries are written before certificate entries. Because setCertificateEntry
                // fails on an alias that already holds a key entry, a certificate entry sharing an
                // alias with a key entry makes the whole store fail.
                ks.setKeyEntry(entry.getAlias(), key, password, chain);  
            } 

            Enumeration certEnum = certBase_.elements();
            NamedCertificate namedCert;
            java.security.cert.X509Certificate cert;
            while (certEnum.hasMoreElements()) {
                namedCert = (NamedCertificate)certEnum.nextElement();
                cert = namedCert.getCertificate();
                try {
                    // The unconverted certificate is kept when conversion fails.
                    cert = ESSUtil.convertCertificate(cert, provider);
                } catch (Exception ex) {
                    if (debug) {
                        System.out.println("Error converting certificate:");
                        ex.printStackTrace();
                    }
                }
                ks.setCertificateEntry(namedCert.getName(), cert);
            }
            
            // The same password protects the store and every key entry written above.
            ks.store(out, password);
        } catch (KeyStoreException ex) {
            throw new KeyStoreDatabaseException(ex.toString());
        } catch (CertificateException ex) {
            throw new KeyStoreDatabaseException(ex.toString());
        }
    }

    /**
     * Returns a String representation of all keys and certificates stored in this
     * KeyStoreDatabase.
     *
     * @return a string representation of all keys and certificates stored in this
     * KeyStoreDatabase. 
     */
    public String toString() {
        return toString(false);
    }

    /**
     * Returns a String representation of this KeyStoreDatabase. If printEntries is
     * set to true, also all key and certificate objects contained in the KeyStoreDatabase
     * are printed.
     *
     * @return the String representation of this KeyStore.
     */
    public String toString(boolean printEntries) {
        StringBuffer str = new StringBuffer();
        str.append("This KeyStoreDatabase contains ");
        str.append(keyBase_.size()).append(" key and ");
        str.append(certBase_.size()).append(" certificate entries.");
        if (printEntries) {
            str.append("\nKey Entries: ");
            // An empty table is shown as "0" instead of an empty list.
            if (keyBase_.size() == 0) {
                str.append("0");
            } else {
                // Only the IssuerAndSerialNumber identifiers of the entries are printed, never the
                // private keys or the certificates themselves.
                Enumeration enum_ = keyBase_.keys();
                while(enum_.hasMoreElements()) {
                    str.append("\n ").append(Utils.printIndented(enum_.nextElement().toString(), false));
                } 
            }
            str.append("\nCertificate Entries:\n");
            if (certBase_.size() == 0) {
                str.append("0");
            } else {
                Enumeration enum_ = certBase_.keys();
                while(enum_.hasMoreElements()) {
                    str.append("\n ").append(Utils.printIndented(enum_.nextElement().toString(), false));
                }    
            }
        }
       
        str.append("\n");
        return str.toString();                                                                               
    }
    
}
