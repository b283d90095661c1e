package iaik.pkcs.pkcs11.provider;

/**
 * Provider independent constants.
 *
 *
 */
public interface Constants {

  /**
   * Flag to enable or disable debug output to the error stream.
   */
  public static final boolean DEBUG = false;

  /**
   * System's line separator.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");

  /**
   * Name of the provider's property resource.
   */
  public static final String PROVIDER_PROPERTIES_NAME = "iaik/pkcs/pkcs11/provider/IAIKPkcs11.properties";

  /**
   * Name of the provider's default property resource.
   */
  public static final String DEFAULT_PROVIDER_PROPERTIES_NAME =
      "iaik/pkcs/pkcs11/provider/default/IAIKPkcs11.properties";

  /**
   * Name of the provider's algorithm property resource.
   */
  public static final String ALGORITHM_PROPERTIES_NAME = "iaik/pkcs/pkcs11/provider/IAIKPkcs11Algorithm.properties";

  /**
   * Name of the provider's default algorithm property resource.
   */
  public static final String DEFAULT_ALGORITHM_PROPERTIES_NAME =
      "iaik/pkcs/pkcs11/provider/default/IAIKPkcs11Algorithm.properties";

  /**
   * Name of the provider's global property resource.
   */
  public static final String GLOBAL_PROPERTIES_NAME = "iaik/pkcs/pkcs11/provider/IAIKPkcs11Global.properties";

  /**
   * Name of the provider's default global property resource.
   */
  public static final String DEFAULT_GLOBAL_PROPERTIES_NAME =
      "iaik/pkcs/pkcs11/provider/default/IAIKPkcs11Global.properties";

  /**
   * Prefix used for provider instances.
   */
  public static final String PROVIDER_INSTANCE_PREFIX = "providerInstance.";

  // property keys

  public static final String ALGORITHM_PROPERTIES = "ALGORITHM_PROPERTIES";

  /**
   * Property values equal the constant names, and Properties lookups are case-sensitive, so
   * lookups should go through these constants rather than retyped strings.
   */
  public static final String CHECK_MECHANISM_SUPPORTED = "CHECK_MECHANISM_SUPPORTED";

  public static final String DELEGATE_PROVIDER = "DELEGATE_PROVIDER";

  /**
   * This key and the two global keys below are spelled in camel case, unlike the upper-case keys
   * around them. A value stored under an upper-case spelling will not be found.
   */
  public static final String ENABLE_SOFTWARE_DELEGATION = "enableSoftwareDelegation";

  public static final String GLOBAL_DELEGATE_PROVIDER = "globalDelegateProvider";

  public static final String GLOBAL_KEY_HANDLER = "globalKeyHandler";

  public static final String KEY_STORE_SUPPORT_PROVIDER = "KEY_STORE_SUPPORT_PROVIDER";

  public static final String LOGIN_KEYSTORE_SESSION_ON_DEMAND = "LOGIN_KEYSTORE_SESSION_ON_DEMAND";

  public static final String LOGIN_MANAGER = "LOGIN_MANAGER";

  public static final String MODULE_ALREADY_INITIALIZED = "MODULE_ALREADY_INITIALIZED";

  public static final String MODULE_INITIALIZATION_PARAMETERS = "MODULE_INITIALIZATION_PARAMETERS";

  public static final String MULTI_THREAD_INIT = "MULTI_THREAD_INIT";

  public static final String PKCS11_NATIVE_MODULE = "PKCS11_NATIVE_MODULE";

  public static final String SLOT_ID = "SLOT_ID";

  /**
   * Stored values are plain strings, so a numeric setting such as this one has to be parsed by its
   * reader.
   */
  public static final String SESSION_POOL_MAX_SIZE = "SESSION_POOL_MAX_SIZE";

  public static final String USER_PIN = "USER_PIN";
}
