package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;

/**
 * The IAIK JCE provider instance. It offers a JCE compliant interface
 * to the IAIK PKCS#11 Wrapper.
 */
public class IAIKPkcs11 extends Provider {

    /**
     * If set to true, debug output will be printed.
     */
    private static final boolean DEBUG = false;

    /**
     * The base name of the provider.
     */
    public static final String PROVIDER_BASE_NAME = "IAIK PKCS#11";

    /**
     * The basic part of the provider's info. The provider
     * info string is this prefix followed by the slot description,
     * the module description and the path of the PKCS#11 library.
     */
    public static final String PROVIDER_INFO_BASE = "IAIK JCE Provider for PKCS#11 operating with ";

    /**
     * The version of this implementation in double-precision form.
     */
    public static final double PROVIDER_VERSION = 1.24;

    /**
     * Set on/off debugging for this module.
     */
    public static PrintStream debugStream_ = System.out;

    /**
     * Print errors on this stream.
     */
    public static PrintStream errorStream_ = System.err;

    /**
     * The starting point of the list of provider instances.
     */
    protected static List providerInstances_ = new LinkedList();

    /**
     * The properties to be used for this class.
     */
    protected static Properties globalProperties_;

    /**
     * The default properties for each provider instance.
     */
    protected static Properties defaultInstanceProperties_;

    /**
     * The counter for provider instances.
     */
    protected static int instanceCounter_ = 0;

    /**
     * The global instance of the default delegate provider.
     */
    protected static DelegateProvider globalDelegateProvider_;

    /**
     * The global key handler.
     */
    protected static KeyHandler keyHandler_;

    /**
     * The default properties of this instance.
     */
    protected Properties defaultProperties_;

    /**
     * The version of this implementation in double-precision form.
     */
    protected double version_;

    /**
     * The info-string of this implementation holding some information.
     */
    protected String info_;

    /**
     * This instance's Properties.
     */
    protected Properties properties_;

    /**
     * This instance's initialization parameters.
     */
    protected String initializationParameters_;

    /**
     * This instance's PIN.
     */
    protected char[] userPIN_;

    /**
     * The delegate provider of this instance.
     */
    protected DelegateProvider delegateProvider_;

    /**
     * A <code>Hashtable</code> to store PKCS11EngineClass-descendants
     * which is read from the provider's
     * properties file to check if engine classes are supported.
     */
    protected Hashtable engineObjectsCache_;

    /**
     * The token manager controlling the whole token.
     */
    protected TokenManager tokenManager_;

    /**
     * The login manager of this IAIKPkcs11 instance.
     */
    protected LoginManager loginManager_;

    static Class iaikPkcs11Class;

    static {
        // read global properties
        try {
            // The class object is resolved once and cached. Each later repetition of this
            // expression just reuses it.
            iaikPkcs11Class = iaikPkcs11Class != null ? iaikPkcs11Class
                    : (iaikPkcs11Class = classForName("iaik.pkcs.pkcs11.provider.IAIKPkcs11"));
            // The bundled default file must be on the class path of this class's loader. An
            // optional file at the non-default path is layered over it, so keys the optional file
            // omits fall back to the bundled ones.
            InputStream is = iaikPkcs11Class.getClassLoader()
                    .getResource("iaik/pkcs/pkcs11/provider/default/IAIKPkcs11Global.properties").openStream();
            Properties defaultProperties = new Properties();
            defaultProperties.load(is);
            is.close();
            iaikPkcs11Class = iaikPkcs11Class != null ? iaikPkcs11Class
                    : (iaikPkcs11Class = classForName("iaik.pkcs.pkcs11.provider.IAIKPkcs11"));
            URL url = iaikPkcs11Class.getClassLoader().getResource("iaik/pkcs/pkcs11/provider/IAIKPkcs11Global.properties");
            if (url != null) {
                is = url.openStream();
                globalProperties_ = new Properties(defaultProperties);
                globalProperties_.load(is);
                is.close();
            } else {
                globalProperties_ = defaultProperties;
            }

        } catch (IOException ex) {
            // Global properties stay null after a read failure. getDefaultInstanceProperties then
            // uses the instance defaults alone.
            errorStream_.println("Could not load IAIK PKCS#11 global configuration properties.");
            ex.printStackTrace(errorStream_);
            globalProperties_ = null;
        }

        // Read default config
        try {
            iaikPkcs11Class = iaikPkcs11Class != null ? iaikPkcs11Class
                    : (iaikPkcs11Class = classForName("iaik.pkcs.pkcs11.provider.IAIKPkcs11"));
            InputStream is = iaikPkcs11Class.getClassLoader()
                    .getResource("iaik/pkcs/pkcs11/provider/default/IAIKPkcs11.properties").openStream();
            Properties defaultProperties = new Properties();
            defaultProperties.load(is);
            iaikPkcs11Class = iaikPkcs11Class != null ? iaikPkcs11Class
                    : (iaikPkcs11Class = classForName("iaik.pkcs.pkcs11.provider.IAIKPkcs11"));
            URL url = iaikPkcs11Class.getClassLoader().getResource("iaik/pkcs/pkcs11/provider/IAIKPkcs11.properties");
            if (url != null) {
                is = url.openStream();
                defaultInstanceProperties_ = new Properties(defaultProperties);
                defaultInstanceProperties_.load(is);
                is.close();
            } else {
                defaultInstanceProperties_ = defaultProperties;
            }
        } catch (IOException ex) {
            errorStream_.println("Could not load IAIK PKCS#11 default configuration properties.");
            ex.printStackTrace(errorStream_);
            defaultInstanceProperties_ = null;
        }

        try {
            // Constructing Reminder must succeed. Any Throwable here ends the whole JVM with
            // status 1.
            new Reminder();
        } catch (Throwable ex) {
            ex.printStackTrace(errorStream_);
            errorStream_.println("Class iaik.pkcs.pkcs11.provider.Reminder not found! going to exit.");
            System.exit(1);
        }

        try {
            // Listing the providers makes the JCE load every statically configured provider. A
            // failure is only reported.
            Security.getProviders();
        } catch (Throwable ex) {
            errorStream_.println("Could not list all providers to ensure that all statically configured providers are set up.");
            ex.printStackTrace(errorStream_);
        }
    }

    /**
     * The checked ClassNotFoundException is turned into an Error, so the call can sit inside
     * expressions and synchronized headers without a try block.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Checks the given security access permission with the installed
     * security manager, if there is one.
     *
     * @param key
     * the name of the permission target
     */
    protected static void checkAccessPermission(final String key) {
        SecurityManager securityManager = System.getSecurityManager();
        // Without an installed security manager no check is made.
        if (securityManager != null) {
            securityManager.checkSecurityAccess(key);
        }
    }

    /**
     * Utility method to make instanceof checks readable.
     *
     * @param provider
     * to be checked
     *
     * @return true if provider is an IAIKPkcs11 instance
     */
    public static boolean isIAIKPkcs11Provider(final Provider provider) {
        return (provider instanceof IAIKPkcs11);
    }

    /**
     * Get the default properties for a provider instance.
     * @return
     * the default properties.
     */
    protected static Properties getDefaultInstanceProperties() {

        Properties defaultInstanceProperties;

        if (globalProperties_ != null) {
            // check for instance properties file
            StringBuffer key = new StringBuffer("providerInstance.".length() + 2);
            // The key names the instance about to be created, because the counter is incremented
            // only after this call. When two instances already exist, the lookup is
            // "providerInstance.3".
            key.append("providerInstance.").append(instanceCounter_ + 1);
            String propertyFile = globalProperties_.getProperty(key.toString());

            if (propertyFile != null) {

                try {
                    iaikPkcs11Class = iaikPkcs11Class != null ? iaikPkcs11Class
                            : (iaikPkcs11Class = classForName("iaik.pkcs.pkcs11.provider.IAIKPkcs11"));
                    // specific file
                    URL url = iaikPkcs11Class.getClassLoader().getResource(propertyFile);
                    if (url != null) {
                        InputStream is = url.openStream();
                        // The per-instance file is layered over the default instance properties,
                        // so keys it does not set fall back to those defaults.
                        defaultInstanceProperties = new Properties(defaultInstanceProperties_);
                        defaultInstanceProperties.load(is);

                    } else {
                        errorStream_.print("Could not load IAIK PKCS#11 provider properties from \"");
                        errorStream_.print(propertyFile);
                        errorStream_.println("\". Using defaults.");
                        // A configured file that cannot be found or read is not fatal. The shared
                        // default instance properties are used in its place.
                        defaultInstanceProperties = defaultInstanceProperties_;
                    }

                } catch (IOException ex) {
                    ex.printStackTrace(errorStream_);
                    errorStream_.print("Could not load IAIK PKCS#11 provider properties from \"");
                    errorStream_.print(propertyFile);
                    errorStream_.println("\". Using defaults.");
                    defaultInstanceProperties = defaultInstanceProperties_;
                }
            } else {
                defaultInstanceProperties = defaultInstanceProperties_;
            }
        } else {
            defaultInstanceProperties = defaultInstanceProperties_;
        }

        return defaultInstanceProperties;
    }

    /**
     * Returns the provider instance with the given index.
     *
     * @param index
     * the index of the required provider instance
     * @return the provider instance with the given index or null if no
     * instance with that index exists
     */
    public static synchronized IAIKPkcs11 getProviderInstance(final int index) {
        IAIKPkcs11 provider = null;
        int count = providerInstances_.size();

        // Indexes start at 1, matching the name suffix. 0, negative values, or values above the
        // count yield null.
        if ((count > 0) && (index > 0) && (index <= count)) {
            provider = (IAIKPkcs11) providerInstances_.get(index - 1);
        }

        return provider;
    }

    /**
     * Returns the index of a provider instance given its name. The index of a
     * provider is the part of its name after the "IAIK PKCS#11:" prefix; a name
     * without that prefix is parsed as the index itself.
     *
     * @param providerName
     * the name of the provider that has an index
     * @return the index number or <code>-1</code> to indicate an
     * invalid provider name
     */
    public static synchronized int getProviderInstanceNumber(final String providerName) {
        String indexStr;

        if (providerName.startsWith(PROVIDER_BASE_NAME)) {
            // The extra character skipped after the base name is the ":" separator. "IAIK
            // PKCS#11:3" gives "3", a bare "7" gives 7, and anything that is not a number gives
            // -1.
            indexStr = providerName.substring(PROVIDER_BASE_NAME.length() + 1);
        } else {
            indexStr = providerName;
        }

        int index = -1;

        try {
            index = Integer.parseInt(indexStr);
        } catch (NumberFormatException ex) {
            // nothing
        }

        return index;
    }

    /**
     * @return the number of created provider-instances
     */
    public static synchronized int getProviderInstanceCount() {
        return providerInstances_.size();
    }

    /**
     * Inserts the provider at the specified position (positions start
     * with 1). While being inserted, the provider temporarily holds only a
     * null cipher entry; its original entries are restored afterwards.
     *
     * @param provider
     * the provider to insert
     * @param position
     * the desired position >= 1
     */
    public static void insertProviderAtForJDK14(final Provider provider, final int position) {
        if (provider == null) {
            throw new NullPointerException("Argument \"provider\" must not be null.");
        }

        // The current entries are copied before clearing, so that while the provider is being
        // inserted it offers nothing but the null cipher. The same entries are put back at the
        // end.
        Hashtable providerProperties = new Hashtable(provider.size());
        providerProperties.putAll(provider);
        provider.clear();
        provider.put("cipher.null", "iaik.pkcs.pkcs11.provider.NullCipher");
        Security.insertProviderAt(provider, position);

        // request the null cipher so the provider is used once
        try {
            // The request exists only to make the JCE go through this provider once while it holds
            // the single entry. Any failure is ignored because the result is never used.
            Cipher.getInstance("null", provider.getName());
        } catch (Exception nex) {
            // ignore
        }

        // The temporary entry is removed before the saved entries are restored, so the provider
        // ends up with exactly its original entries.
        provider.remove("cipher.null");
        provider.putAll(providerProperties);
    }

    /**
     * @return true means software delegation is enabled
     */
    public static boolean isEnableSoftwareDelegation() {
        return Boolean.valueOf(globalProperties_.getProperty("enableSoftwareDelegation", "true")).booleanValue();
    }

    /**
     * @param enableSoftwareDelegation_
     * turns on/off software delegation
     */
    public static void setEnableSoftwareDelegation(final boolean enableSoftwareDelegation_) {
        globalProperties_.setProperty("enableSoftwareDelegation", String.valueOf(enableSoftwareDelegation_));
    }

    /**
     * Returns a singleton instance of a DelegateProvider, created from the
     * class configured in the global properties.
     *
     * @return the global DelegateProvider
     */
    public static DelegateProvider getGlobalDelegateProvider() {
        if (globalDelegateProvider_ == null) {
            synchronized ((iaikPkcs11Class != null) ? iaikPkcs11Class
                    : (iaikPkcs11Class = classForName("iaik.pkcs.pkcs11.provider.IAIKPkcs11"))) {
                if (globalDelegateProvider_ == null) {
                    // Any failure to create the configured class falls back to
                    // DefaultDelegateProvider, so this method never returns null unless a setter
                    // stored null.
                    String className = globalProperties_.getProperty("globalDelegateProvider",
                            "iaik.pkcs.pkcs11.provider.DefaultDelegateProvider");
                    try {
                        globalDelegateProvider_ = (DelegateProvider) Class.forName(className).newInstance();
                    } catch (Exception ex) {
                        ex.printStackTrace(errorStream_);
                        globalDelegateProvider_ = new DefaultDelegateProvider();
                    }
                }
            }
        }

        return globalDelegateProvider_;
    }

    /**
     * Sets a custom DelegateProvider for the global defaults of the provider.
     *
     * @param provider
     * the global DelegateProvider
     */
    public static void setGlobalDelegateProvider(final DelegateProvider provider) {
        globalDelegateProvider_ = provider;
    }

    /**
     * @return the global properties
     */
    public static Properties getGlobalProperties() {
        return globalProperties_;
    }

    /**
     * @return the global key handler
     */
    public static KeyHandler getGlobalKeyHandler() {
        if (keyHandler_ == null) {
            synchronized ((iaikPkcs11Class != null) ? iaikPkcs11Class
                    : (iaikPkcs11Class = classForName("iaik.pkcs.pkcs11.provider.IAIKPkcs11"))) {
                if (keyHandler_ == null) {
                    String className = globalProperties_.getProperty("globalKeyHandler",
                            "iaik.pkcs.pkcs11.provider.DefaultKeyHandler");
                    try {
                        keyHandler_ = (KeyHandler) Class.forName(className).newInstance();
                    } catch (Exception ex) {
                        ex.printStackTrace(errorStream_);
                        keyHandler_ = new DefaultKeyHandler();
                    }
                }
            }
        }

        return keyHandler_;
    }

    /**
     * Sets the global key handler.
     *
     * @param handler
     * The key handler to set.
     */
    public static void setGlobalKeyHandler(final KeyHandler handler) {
        keyHandler_ = handler;
    }

    /**
     * Simple static interface to get a module object.
     */
    public static iaik.pkcs.pkcs11.Module getModule() {
        return getModule(null);
    }

    /**
     * Creates a module with an additional set of properties. This method
     * only creates a module and not a Provider instance.
     *
     * @param tokenProperties the additional properties to use
     */
    public static iaik.pkcs.pkcs11.Module getModule(final Properties tokenProperties) throws IAIKPkcs11Exception {
        // The given properties are layered over this class's default instance properties. With
        // null, only the defaults are used.
        Properties props = new Properties(getDefaultInstanceProperties());

        if (tokenProperties != null) {
            props.putAll(tokenProperties);
        }

        try {
            return TokenManager.getModule(props);
        } catch (IOException ex) {
            // Both failure kinds are reported as IAIKPkcs11Exception, carrying only the text of
            // the original exception.
            throw new IAIKPkcs11Exception(ex.toString());
        } catch (TokenException ex) {
            throw new IAIKPkcs11Exception(ex.toString());
        }
    }

    /**
     * Constructs a new IAIKPkcs11 instance. To initialize the new instance, all
     * properties are taken from the default properties.
     *
     * @exception IAIKPkcs11Exception
     * If the setup fails.
     */
    public IAIKPkcs11() throws IAIKPkcs11Exception {
        // The name suffix is the counter plus one, which is the value the counter will hold once
        // this instance is counted. The first instance is named "IAIK PKCS#11:1", the second "IAIK
        // PKCS#11:2".
        super(IAIKPkcs11.PROVIDER_BASE_NAME + ":" + (instanceCounter_ + 1), IAIKPkcs11.PROVIDER_VERSION,
                IAIKPkcs11.PROVIDER_INFO_BASE);
        // Class.forName called from this class yields IAIKPkcs11.class itself. This block
        // therefore shares one monitor with the static synchronized methods and the lazy global
        // getters.
        synchronized ((iaikPkcs11Class != null) ? iaikPkcs11Class
                : (iaikPkcs11Class = classForName("iaik.pkcs.pkcs11.provider.IAIKPkcs11"))) {

            // Counting and registering happen under the class lock, so the number used for the
            // per-instance property lookup and the counter increment cannot interleave with
            // another constructor.
            this.properties_ = getDefaultInstanceProperties();
            providerInstances_.add(this);
            instanceCounter_++;

            // On failure the instance is taken off the list and the counter is lowered again. The
            // next instance therefore reuses the same number and the same "providerInstance.<n>"
            // file. Only IAIKPkcs11Exception and RuntimeException are rolled back.
            try {
                initialize();
            } catch (IAIKPkcs11Exception ex) {
                providerInstances_.remove(this);
                instanceCounter_--;
                throw ex;
            } catch (RuntimeException ex) {
                providerInstances_.remove(this);
                instanceCounter_--;
                throw ex;
            }
        }

    }

    /**
     * Constructs a new IAIKPkcs11 instance. To initialize the new instance, the
     * provided properties are used on top of the default properties.
     *
     * @param providerProperties
     * The properties holding the configuration parameters. Must not
     * be <code>null</code>.
     *
     * @exception IAIKPkcs11Exception
     * If the setup fails.
     */
    public IAIKPkcs11(final Properties providerProperties) throws IAIKPkcs11Exception {
        super(IAIKPkcs11.PROVIDER_BASE_NAME + ":" + (instanceCounter_ + 1), IAIKPkcs11.PROVIDER_VERSION,
                IAIKPkcs11.PROVIDER_INFO_BASE);
        synchronized ((iaikPkcs11Class != null) ? iaikPkcs11Class
                : (iaikPkcs11Class = classForName("iaik.pkcs.pkcs11.provider.IAIKPkcs11"))) {

            this.properties_ = new Properties(getDefaultInstanceProperties());
            this.properties_.putAll(providerProperties);
            providerInstances_.add(this);
            instanceCounter_++;

            try {
                initialize();
            } catch (IAIKPkcs11Exception ex) {
                providerInstances_.remove(this);
                instanceCounter_--;
                throw ex;
            } catch (RuntimeException ex) {
                providerInstances_.remove(this);
                instanceCounter_--;
                throw ex;
            }
        }
    }

    /**
     * Returns the delegate provider to be used.
     *
     * @return the delegate provider
     */
    public DelegateProvider getDelegateProvider() {
        if (delegateProvider_ == null) {
            synchronized (this) {
                if (delegateProvider_ == null) {
                    // The instance property wins. Otherwise the global property with the same key
                    // is used, and otherwise DefaultDelegateProvider. The instance creates its own
                    // object and does not share the global delegate provider.
                    String className = this.properties_.getProperty("DELEGATE_PROVIDER");
                    if (className == null) {
                        className = globalProperties_.getProperty("DELEGATE_PROVIDER",
                                "iaik.pkcs.pkcs11.provider.DefaultDelegateProvider");
                    }
                    try {
                        // The configured class needs a public no-argument constructor. Any failure
                        // to load, instantiate or cast falls back to DefaultDelegateProvider.
                        delegateProvider_ = (DelegateProvider) Class.forName(className).newInstance();
                    } catch (Exception ex) {
                        ex.printStackTrace(errorStream_);
                        delegateProvider_ = new DefaultDelegateProvider();
                    }
                }
            }
        }

        return delegateProvider_;
    }

    /**
     * Sets the DelegateProvider to be used. This methods preempts any configuration of
     * delegate providers and forces the provider-instance to use the provided one.
     *
     * @param provider
     * the new DelegateProvider
     */
    public void setDelegateProvider(final DelegateProvider provider) {
        delegateProvider_ = provider;
    }

    /**
     * Sets the module initialization parameters. These parameters replace the
     * parameters that are configured in the properties. The parameter may be
     * <code>null</code>.
     *
     * @param initializationParameters_
     * the initialization parameters for the module
     */
    public void setModuleInitializationParameters(final String initializationParameters_) {
        this.initializationParameters_ = initializationParameters_;
    }

    /**
     * Returns the set module initialization parameters. If parameters are set
     * explicitly, they are returned. Otherwise the parameters are read out of
     * the configuration properties.
     *
     * @return the set parameter strings
     */
    public String getModuleInitializationParameters() {
        if (initializationParameters_ == null) {
            synchronized (this) {
                if (initializationParameters_ == null) {
                    // The property is read only while no value is held. After the first read,
                    // later changes to the property are ignored until the parameters are set to
                    // null again.
                    initializationParameters_ = this.properties_.getProperty("MODULE_INITIALIZATION_PARAMETERS", null);
                }
            }
        }

        return initializationParameters_;
    }

    /**
     * Gets the <code>LoginManager</code> that manages login to tokens
     * in the case no user PIN was provided by means of properties or the
     * <code>setUserPIN</code> method.
     *
     * @return The <code>LoginManager</code> used by this provider.
     */
    public LoginManager getLoginManager() {
        if (loginManager_ == null) {
            synchronized (this) {
                if (loginManager_ == null) {
                    String className = this.properties_.getProperty("LOGIN_MANAGER",
                            "iaik.pkcs.pkcs11.provider.DefaultLoginManager");
                    try {
                        loginManager_ = (LoginManager) Class.forName(className).newInstance();
                    } catch (Exception ex) {
                        ex.printStackTrace(errorStream_);
                        loginManager_ = new DefaultLoginManager();
                    }
                }
            }
        }

        return loginManager_;
    }

    /**
     * Sets the <code>LoginManager</code> that manages login to tokens
     * in the case no user PIN was provided by means of properties or the
     * <code>setUserPIN</code> method.
     *
     * @param loginManager The <code>LoginManager</code> to be used by this
     * provider.
     */
    public void setLoginManager(final LoginManager loginManager) {
        loginManager_ = loginManager;
    }

    /**
     * Returns the PIN set for this provider instance.
     *
     * @return The PIN set for this provider. <code>null</code> if no PIN is set.
     */
    public char[] getUserPIN() {
        if (userPIN_ == null) {
            synchronized (this) {
                // The PIN from the properties is converted once and kept. After setUserPIN(null)
                // the next call reads USER_PIN again, so the PIN is only truly absent if the
                // property is unset. The array returned is the stored one itself.
                if (userPIN_ == null) {
                    String pin = this.properties_.getProperty("USER_PIN", null);

                    if (pin != null) {
                        userPIN_ = pin.toCharArray();
                    }
                }
            }
        }

        return userPIN_;
    }

    /**
     * Set the PIN of the user for this security provider.
     *
     * @param userPIN The password of the user. May be <code>null</code> to reset
     * the PIN.
     */
    public void setUserPIN(final char[] userPIN) {
        this.userPIN_ = userPIN;
    }

    /**
     * Returns the Properties object that is used for this instance.
     * The returned object will actually be the same as used for this
     * provider instance, so all changes made on the returned object
     * will also be reflected in this provider instance.
     *
     * @return the Properties of this provider instance.
     */
    public Properties getProperties() {
        return this.properties_;
    }

    /**
     * Returns the value of the property with the specified key. If mechanism
     * support is checked and the key names an engine class, the value is only
     * returned if the engine class is supported by the token.
     *
     * @param key the key of the property
     * @return the value of the property with the specified key in this property
     * list, or <code>null</code> if not found or not supported
     */
    @Override
    public synchronized String getProperty(final String key) {
        String s = super.getProperty(key);

        // Filtering applies only when mechanism checking is on and the key has an engine-class
        // prefix. In every other case the stored value is returned unchanged.
        if ((s != null) && isCheckMechanismSupported() && isEngineClassKey(key)) {
            if (!isSupported(s)) {
                s = null;
            }
        }
        // if key is an engine class key and it's not supported, s will be set to null
        return s;
    }

    /**
     * The value is an engine class name. Its instance is cached per name until the next
     * initialize. The class needs a public no-argument constructor and must implement
     * PKCS11EngineClass. A class that cannot be loaded or instantiated turns into an
     * IAIKPkcs11Exception thrown out of getProperty.
     */
    private synchronized boolean isSupported(final String value) {
        boolean result = false;
        PKCS11EngineClass engineClass = (PKCS11EngineClass) this.engineObjectsCache_.get(value);
        if (engineClass == null) {
            try {
                engineClass = (PKCS11EngineClass) Class.forName(value).newInstance();
                this.engineObjectsCache_.put(value, engineClass);
            } catch (ClassNotFoundException ex) {
                throw new IAIKPkcs11Exception("Error instantiating engine class: " + ex.toString());
            } catch (IllegalAccessException ex) {
                throw new IAIKPkcs11Exception("Error instantiating engine class: " + ex.toString());
            } catch (InstantiationException ex) {
                throw new IAIKPkcs11Exception("Error instantiating engine class: " + ex.toString());
            }
        }
        result = engineClass.isSupportedBy(tokenManager_);
        return result;
    }

    /**
     * Returns the value of the property with the specified key, or the given
     * default value if not found.
     *
     * @param  key the key of the property
     * @param  defaultValue the value returned if the key is not found
     * @return the value of the property with the specified key in this property
     *  list, or <code>defaultValue</code> if not found
     */
    @Override
    public synchronized String getProperty(final String key, final String defaultValue) {
        String s = super.getProperty(key, defaultValue);

        return s;
    }

    /**
     * Returns the JCE security provider providing keystores.
     *
     * @return The JCE provider.
     */
    public String getKeystoreSupportProvider() {
        return properties_.getProperty("KEY_STORE_SUPPORT_PROVIDER");
    }

    /**
     * Set the JCE security provider providing keystores to be used by this
     * security provider.
     *
     * @param keystoreSupportProvider the JCE security provider providing keystores.
     */
    public void setKeystoreSupportProvider(final String keystoreSupportProvider) {
        properties_.setProperty("KEY_STORE_SUPPORT_PROVIDER", keystoreSupportProvider);
    }

    /**
     * Gets whether to only log in to keystore sessions on demand (value is "true") or on creation (value is "false").
     *
     * @return Whether keystore sessions should only be logged in on demand (value is "true") or on creation (value
     * is "false").
     */
    public boolean isLoginKeystoreOnDemand() {
        return Boolean.valueOf(this.properties_.getProperty("LOGIN_KEYSTORE_SESSION_ON_DEMAND", "false")).booleanValue();
    }

    /**
     * Sets whether to only log in to keystore sessions on demand (enabled is set to "true") or on creation (enabled is
     * set to "false").
     *
     * @param enabled Whether the keystore should only be logged in on demand.
     */
    public void setLoginKeystoreOnDemand(final boolean enabled) {
        properties_.setProperty("LOGIN_KEYSTORE_SESSION_ON_DEMAND", String.valueOf(enabled));
    }

    /**
     * Returns whether to check mechanism support by the token.
     *
     * @return Whether to check mechanism support (value is "true") or not (value is "false").
     */
    public boolean isCheckMechanismSupported() {
        return Boolean.valueOf(this.properties_.getProperty("CHECK_MECHANISM_SUPPORTED", "false")).booleanValue();
    }

    /**
     * Sets whether to check mechanism support by the token.
     *
     * @param checkMechanismSupported whether to check mechanism support
     */
    public void setCheckMechanismSupported(final boolean checkMechanismSupported) {
        this.properties_.setProperty("CHECK_MECHANISM_SUPPORTED", String
                .valueOf(checkMechanismSupported));
    }

    /**
     * Returns whether the module is initialized for multi-threaded use.
     *
     * @return the configured value, "true" by default
     */
    public boolean isMultiThreadInit() {
        return Boolean.valueOf(properties_.getProperty("MULTI_THREAD_INIT", "true")).booleanValue();
    }

    /**
     * Sets whether the module is initialized for multi-threaded use.
     *
     * @param multiThreadInit the new value
     */
    public void setMultiThreadInit(final boolean multiThreadInit) {
        properties_.setProperty("MULTI_THREAD_INIT", String
                .valueOf(multiThreadInit));
    }

    /**
     * Returns how to handle an already initialized module.
     *
     * @return the configured value, "ignore" by default
     */
    public String getModuleAlreadyInitialized() {
        return properties_.getProperty("MODULE_ALREADY_INITIALIZED", "ignore");
    }

    /**
     * Sets how to handle an already initialized module.
     *
     * @param moduleAlreadyInitialized the new value
     */
    public void setModuleAlreadyInitialized(final String moduleAlreadyInitialized) {
        properties_.setProperty("MODULE_ALREADY_INITIALIZED", moduleAlreadyInitialized);
    }

    /**
     * Gets the maximum number of session stored in the token's session pool.
     * Its value is at least one.
     *
     * @return The size of the pool. If not set, 100 is returned.
     */
    public synchronized int getSessionPoolMaxSize() {
        // default value is 100
        return Math.max(Integer.parseInt(properties_.getProperty("SESSION_POOL_MAX_SIZE", "100")), 1);
    }

    /**
     * Sets the maximum number of session stored in the token's session pool.
     * Values below one are raised to one.
     *
     * @param size The desired pool size.
     */
    public synchronized void setSessionPoolMaxSize(final int size) {
        // Requested sizes below one are stored as 1, so a later read never sees a value below the
        // minimum.
        int poolSize = Math.max(size, 1);
        properties_.setProperty("SESSION_POOL_MAX_SIZE", String.valueOf(poolSize));
    }

    /**
     * Returns the token manager.
     *
     * @return The token manager managing this instance.
     */
    public TokenManager getTokenManager() {
        return tokenManager_;
    }

    /**
     * Returns the version number of this provider.
     *
     * @return the version number of this provider
     */
    @Override
    public double getVersion() {
        return this.version_;
    }

    /**
     * Returns useful information about this provider.
     *
     * @return information about this provider
     */
    @Override
    public String getInfo() {
        return this.info_;
    }

    /**
     * Returns a human readable representation of this object.
     */
    @Override
    public String toString() {
        String name = getName();
        StringBuffer representation = new StringBuffer(name.length() + 16);
        representation.append(name).append(", version: ").append(this.version_);
        representation.append(", info: ").append(this.info_);
        return (representation.toString());
    }

    /**
     * Adds the entries of the algorithm properties to the list of services.
     * If mechanism support is checked and the token is not removable, engine
     * classes not supported by the token are left out.
     */
    protected synchronized void addAlgorithms() {
        InputStream is;

        try {
            String propertyFile = properties_.getProperty("ALGORITHM_PROPERTIES",
                    "iaik/pkcs/pkcs11/provider/IAIKPkcs11Algorithm.properties");
            iaikPkcs11Class = iaikPkcs11Class != null ? iaikPkcs11Class
                    : (iaikPkcs11Class = classForName("iaik.pkcs.pkcs11.provider.IAIKPkcs11"));
            URL url = iaikPkcs11Class.getClassLoader().getResource(propertyFile);
            // A configured algorithm file that is not found as a resource falls back to the
            // bundled default file.
            if (url != null) {
                is = url.openStream();
            } else {
                iaikPkcs11Class = iaikPkcs11Class != null ? iaikPkcs11Class
                        : (iaikPkcs11Class = classForName("iaik.pkcs.pkcs11.provider.IAIKPkcs11"));
                is = iaikPkcs11Class.getClassLoader()
                        .getResource("iaik/pkcs/pkcs11/provider/default/IAIKPkcs11Algorithm.properties").openStream();
            }
            // Entries are filtered only when checking is enabled and the token is not removable.
            // For a removable token every entry from the file is registered unchecked.
            if (isCheckMechanismSupported() && !tokenManager_.isRemovable()) {
                Properties mapping1 = new Properties();

                mapping1.load(is);

                String algNamesFromTable;

                for (Enumeration algNamesEnum = mapping1.propertyNames(); algNamesEnum.hasMoreElements();) {
                    algNamesFromTable = (String) algNamesEnum.nextElement();

                    final String className = mapping1.getProperty(algNamesFromTable);

                    // Entries that are not engine classes, such as aliases, are always kept. An
                    // engine-class entry is kept only if its class reports support by the current
                    // token manager.
                    if (!isEngineClassKey(algNamesFromTable) || isSupported(className)) {
                        this.put(algNamesFromTable, className);
                    }

                } // whole Properties
            } else {
                // load all properties without checking
                load(is);
            }
        } catch (IOException ex) {
            throw new IAIKPkcs11Exception(ex.toString());
        }
    }

    /**
     * Initialisation method. Clears the session pool of a previous token manager,
     * creates a new token manager, adds the supported algorithms and sets the
     * version and info string.
     */
    public synchronized void initialize() throws IAIKPkcs11Exception {

        // The previous manager's session pool is cleared before it is replaced. If creating the
        // new TokenManager then fails, the old manager stays referenced with its pool already
        // cleared.
        if (tokenManager_ != null) {
            tokenManager_.clearSessionPool(false);
        }

        try {
            tokenManager_ = new TokenManager(this);
        } catch (IOException ex) {
            throw new IAIKPkcs11Exception(ex.toString());
        } catch (TokenException ex) {
            throw new IAIKPkcs11Exception(ex.toString());
        }
        // The support cache is recreated before the algorithms are added, so support is judged
        // against the new token manager and not against results cached for the old one.
        engineObjectsCache_ = new Hashtable();
        // addAlgorithms, setVersion and setInfo all depend on the tokenManager_ assigned above.
        // getVersion returns 0.0 and getInfo returns null until these steps have run.
        addAlgorithms();
        setVersion();
        setInfo();
    }

    /**
     * Returns true if key is started with key prefix for engine classes
     * otherwise false.
     *
     * @param key the key to check
     *
     * @return true if key is started with key prefix for engine classes
     * otherwise false.
     */
    protected boolean isEngineClassKey(final String key) {
        boolean result = false;

        if (key != null) {
            // The match ignores case, so "Cipher.AES" and "cipher.AES" both count. "Alg.Alias."
            // keys never match, and null yields false.
            final String lkey = key.toLowerCase();

            if (lkey.startsWith("signature.") ||
                    lkey.startsWith("cipher.") ||
                    lkey.startsWith("keygenerator.") ||
                    lkey.startsWith("keypairgenerator.") ||
                    lkey.startsWith("messagedigest.") ||
                    lkey.startsWith("mac.") ||
                    lkey.startsWith("keyagreement.") ||
                    lkey.startsWith("keystore.") ||
                    lkey.startsWith("keyfactory.") ||
                    lkey.startsWith("secretkeyfactory.") ||
                    lkey.startsWith("securerandom.")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Sets the version of this implementation.
     */
    protected void setVersion() {
        version_ = IAIKPkcs11.PROVIDER_VERSION;
    }

    /**
     * Inserts some useful information about the configuration of the implementation to the info string, which can
     * be retrieved by getInfo method.
     */
    protected synchronized void setInfo() {
        String libDesc, slotDesc;

        try {
            libDesc = tokenManager_.getModule().getInfo().getLibraryDescription();
        } catch (TokenException ex) {
            // When the module description cannot be read, the library path stands in for it.
            libDesc = tokenManager_.getModulePath();
        }

        try {
            slotDesc = tokenManager_.getSlot().getSlotInfo().getSlotDescription();
        } catch (TokenException ex) {
            // When the slot description cannot be read, the decimal slot ID stands in for it.
            slotDesc = Long.toString(tokenManager_.getSlot().getSlotID());
        }

        // The capacity is only a size hint, and the buffer grows if it is exceeded.
        StringBuffer sb = new StringBuffer(20 + PROVIDER_INFO_BASE.length() + libDesc.length() + slotDesc.length());
        // The result reads: the info base, then slot "<slot>" of module "<module>" from PKCS#11
        // library "<path>".
        sb.append(PROVIDER_INFO_BASE).append("slot \"").append(slotDesc.trim()).append("\" of module \"");
        sb.append(libDesc.trim()).append('"').append(" from PKCS#11 library \"").append(tokenManager_.getModulePath());
        sb.append('"');
        this.info_ = sb.toString();
    }

    /**
     * Returns whether this IAIKPkcs11 instance is equal to the given object
     * <code>obj</code>. The method checks identity of the two objects
     * only.
     *
     * @param obj
     * The object to compare with. may be <code>null</code>.
     * @return Whether the two objects are identical.
     */
    @Override
    public synchronized boolean equals(final Object obj) {
        // Identity comparison replaces the entry-by-entry comparison inherited from Hashtable. The
        // constructors' rollback depends on it: providerInstances_.remove(this) uses equals, so it
        // removes exactly this instance even when another provider holds the same entries.
        return this == obj;
    }

    /**
     * This method overrides <code>java.lang.Object.hashCode</code> to work
     * along with <code>equals</code> method.
     *
     * @return A hashcode based on the object's identity.
     */
    @Override
    public synchronized int hashCode() {
        // Kept consistent with the identity-based equals, so that equal objects always have equal
        // hash codes.
        return System.identityHashCode(this);
    }

}
