package iaik.pkcs.pkcs11.provider;

import iaik.security.random.AnsiRandom;
import iaik.security.random.MD5Random;
import iaik.security.random.SHA1Random;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

/**
 * A DelegateProvider that knows which provider to delegate what service to.
 * The DefaultDelegateProvider delegates the following cryptographic services:<br><br>
 * <ul>
 * <li>AlgorithmParameters</li>
 * <li>Cipher<br><br></li>
 * <li>KeyAgreements</li>
 * <li>KeyFactories</li>
 * <li>SecretKeyFactories <br><br> </li>
 * <li>SecureRandoms</li>
 * <li>Signatures <br><br></li>
 * <li>MessageDigests</li>
 * <li>MACs </li>
 * <ul/><br>
 * <p/>
 * The names of the delegate providers for which service are delegated are stored in a properties file. The default
 * properties are loaded from resource file "iaik/pkcs/pkcs11/provider/default/DefaultDelegateProvider.properties".
 * If the resource file "iaik/pkcs/pkcs11/provider/DefaultDelegateProvider.properties" exists in the classpath, its
 * properties override the default properties and are used instead. This means you can create that resource file and
 * copy it to the classpath to realize your own delegation.
 *
 *
 */
public class DefaultDelegateProvider implements DelegateProvider {

  /**
   * Property key for cipher delegate provider name.
   */
  public static final String CIPHER_DELEGATE_PROVIDER = "CIPHER_DELEGATE_PROVIDER";

  /**
   * Property key for fallback software provider name.
   */
  public static final String FALLBACK_SOFTWARE_PROVIDER = "FALLBACK_SOFTWARE_PROVIDER";

  /**
   * Property key for algorithm parameters delegate provider name.
   */
  public static final String PARAMETERS_DELEGATE_PROVIDER = "PARAMETERS_DELEGATE_PROVIDER";

  /**
   * Property key for key agreement delegate provider name.
   */
  public static final String KEY_AGREEMENT_DELEGATE_PROVIDER = "KEY_AGREEMENT_DELEGATE_PROVIDER";

  /**
   * Property key for key factory delegate provider name.
   */
  public static final String KEY_FACTORY_DELEGATE_PROVIDER = "KEY_FACTORY_DELEGATE_PROVIDER";

  /**
   * Property key for mac delegate provider name.
   */
  public static final String MAC_DELEGATE_PROVIDER = "MAC_DELEGATE_PROVIDER";

  /**
   * Property key for message digest delegate provider name.
   */
  public static final String MESSAGE_DIGEST_DELEGATE_PROVIDER = "MESSAGE_DIGEST_DELEGATE_PROVIDER";

  /**
   * Property key for secret key factory delegate provider name.
   */
  public static final String SECRET_KEY_FACTORY_DELEGATE_PROVIDER = "SECRET_KEY_FACTORY_DELEGATE_PROVIDER";

  /**
   * Property key for secure random delegate provider name.
   */
  public static final String SECURE_RANDOM_DELEGATE_PROVIDER = "SECURE_RANDOM_DELEGATE_PROVIDER";

  /**
   * Property key for signature delegate provider name.
   */
  public static final String SIGNATURE_DELEGATE_PROVIDER = "SIGNATURE_DELEGATE_PROVIDER";

  /**
   * Flag to turn on debug output to error stream.
   */
  private static final boolean DEBUG = false;

  /**
   * Default resource file location of delegate provider properties.
   */
  public static final String DEFAULT_PROPERTIES = "iaik/pkcs/pkcs11/provider/default/DefaultDelegateProvider.properties";

  /**
   * Resource file location of providing provider specific delegate provider properties.
   */
  public static final String PROPERTIES = "iaik/pkcs/pkcs11/provider/DefaultDelegateProvider.properties";

  /**
   * Default properties for stock JCE implementation.
   */
  protected static Properties defaultProperties_;

  /**
   * The properties for this delegate provider.
   */
  protected Properties properties_;

  /**
   * Holds the IAIKPkcs11 class once it is resolved, so the static initializer looks it up at most
   * once. Its class loader is used to locate both property resources.
   */
  static Class iaikPkcs11Class;

  static {
    try {
      // The default resource is always loaded first, because it supplies every key the optional
      // override file leaves out.
      InputStream inputStream =
          (iaikPkcs11Class != null ? iaikPkcs11Class : (iaikPkcs11Class =
              classForName("iaik.pkcs.pkcs11.provider.IAIKPkcs11"))).getClassLoader().getResource(DEFAULT_PROPERTIES)
              .openStream();
      Properties defaultProperties = new Properties();
      defaultProperties.load(inputStream);
      URL rsrc =
          (iaikPkcs11Class != null ? iaikPkcs11Class : (iaikPkcs11Class =
              classForName("iaik.pkcs.pkcs11.provider.IAIKPkcs11"))).getClassLoader().getResource(PROPERTIES);
      if (rsrc != null) {
        inputStream = rsrc.openStream();
        // Chaining the override file onto the defaults makes its keys win, while absent keys still
        // resolve to the default values.
        Properties providerDelegateSettings = new Properties(defaultProperties);
        providerDelegateSettings.load(inputStream);
        inputStream.close();
        defaultProperties_ = providerDelegateSettings;
      } else {
        defaultProperties_ = defaultProperties;
      }

    } catch (IOException e) {
      IAIKPkcs11.errorStream_.println("Could not load DefaultDelegateProvider configuration properties.");
      e.printStackTrace(IAIKPkcs11.errorStream_);
    }
  } //static constructor

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so this
   * method can be called inside the static initializer's expressions.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Constructor that stores all default settings in the property objects.
   */
  public DefaultDelegateProvider() {
    this(null);
  }

  /**
   * Constructor that stores all provided settings in the property objects.
   *
   * @param properties
   *          The properties where to select engine classes.
   */
  public DefaultDelegateProvider(Properties properties) {
    // Caller properties are layered over the class-wide defaults: given keys override, and missing
    // keys fall back. putAll copies the entries once, so later changes to the caller's Properties
    // object have no effect here.
    Properties theProperties = new Properties(defaultProperties_);
    if (properties != null) {
      theProperties.putAll(properties);
    }
    this.properties_ = theProperties;
  }

  /**
   * Get the properties of this delegate provider.
   *
   * @return The properties.
   */
  public Properties getProperties() {
    return this.properties_;
  }

  /**
   * Set the properties of this delegate provider. If null, a copy of the default properties is used.
   *
   * @param properties
   *          The new properties.
   */
  public void setProperties(Properties properties) {
    // A non-null argument replaces the set completely, with no chaining to the defaults, so keys
    // it lacks resolve to null. A null argument gives a clone, so edits through getProperties()
    // leave the shared defaults unchanged.
    this.properties_ = (properties == null) ? (Properties) DefaultDelegateProvider.defaultProperties_.clone()
        : properties;
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.DelegateProvider#getCipher(String)
   */
  @Override
  public Cipher getCipher(String transformation) {

    Cipher cipher = null;
    try {
      Properties props = this.properties_;
      // Without a configured provider name, the JCA provider preference order picks the engine.
      String providerName = props.getProperty(CIPHER_DELEGATE_PROVIDER, null);
      if (providerName != null) {
        cipher = Cipher.getInstance(transformation, providerName);
      } else {
        cipher = Cipher.getInstance(transformation);
      }
      // If the engine came from the IAIK PKCS#11 provider itself, it is requested again from the
      // fallback software provider. Without a fallback name the JCA search order decides again.
      // The same pattern repeats in every getter below.
      if (IAIKPkcs11.isIAIKPkcs11Provider(cipher.getProvider())) {
        providerName = props.getProperty(FALLBACK_SOFTWARE_PROVIDER, null);
        if (providerName != null) {
          cipher = Cipher.getInstance(transformation, providerName);
        } else {
          cipher = Cipher.getInstance(transformation);
        }
      }

      return cipher;
    } catch (GeneralSecurityException ex) {
      // Checked lookup failures, such as unknown algorithms or providers, are rethrown as
      // IAIKPkcs11Exception, so callers see no checked exception.
      throw new IAIKPkcs11Exception("Could not instantiate delegate cipher engine: " + ex);
    }

  }

  /**
   * Return the algorithm parameters for the specified algorithm.
   *
   * @param algorithm
   *          The algorithm name.
   */
  @Override
  public AlgorithmParameters getParameters(String algorithm) {
    AlgorithmParameters parameters = null;
    try {
      Properties props = this.properties_;
      String providerName = props.getProperty(PARAMETERS_DELEGATE_PROVIDER, null);
      if (providerName != null) {
        parameters = AlgorithmParameters.getInstance(algorithm, providerName);
      } else {
        parameters = AlgorithmParameters.getInstance(algorithm);
      }
      // Same check as in getCipher: an engine from the IAIK PKCS#11 provider is replaced by the
      // fallback provider's engine.
      if (IAIKPkcs11.isIAIKPkcs11Provider(parameters.getProvider())) {
        providerName = props.getProperty(FALLBACK_SOFTWARE_PROVIDER, null);
        if (providerName != null) {
          parameters = AlgorithmParameters.getInstance(algorithm, providerName);
        } else {
          parameters = AlgorithmParameters.getInstance(algorithm);
        }
      }

      return parameters;
    } catch (GeneralSecurityException ex) {
      // The message text says cipher engine even though this path builds algorithm parameters.
      throw new IAIKPkcs11Exception("Could not instantiate delegate cipher engine: " + ex);
    }

  }

  /**
   * @see iaik.pkcs.pkcs11.provider.DelegateProvider#getKeyAgreement(String)
   */
  @Override
  public KeyAgreement getKeyAgreement(String algorithm) {
    KeyAgreement keyAgreement = null;
    try {
      Properties props = this.properties_;
      String providerName = props.getProperty(KEY_AGREEMENT_DELEGATE_PROVIDER, null);
      if (providerName != null) {
        keyAgreement = KeyAgreement.getInstance(algorithm, providerName);
      } else {
        keyAgreement = KeyAgreement.getInstance(algorithm);
      }
      if (IAIKPkcs11.isIAIKPkcs11Provider(keyAgreement.getProvider())) {
        providerName = props.getProperty(FALLBACK_SOFTWARE_PROVIDER, null);
        if (providerName != null) {
          keyAgreement = KeyAgreement.getInstance(algorithm, providerName);
        } else {
          keyAgreement = KeyAgreement.getInstance(algorithm);
        }
      }

      return keyAgreement;
    } catch (GeneralSecurityException ex) {
      throw new IAIKPkcs11Exception("Could not instantiate delegate key agreement engine: " + ex);
    }

  }

  /**
   * @see iaik.pkcs.pkcs11.provider.DelegateProvider#getKeyFactory(String)
   */
  @Override
  public KeyFactory getKeyFactory(String algorithm) {
    KeyFactory factory = null;
    try {
      Properties props = this.properties_;
      String providerName = props.getProperty(KEY_FACTORY_DELEGATE_PROVIDER, null);
      if (providerName != null) {
        factory = KeyFactory.getInstance(algorithm, providerName);
      } else {
        factory = KeyFactory.getInstance(algorithm);
      }
      if (IAIKPkcs11.isIAIKPkcs11Provider(factory.getProvider())) {
        providerName = props.getProperty(FALLBACK_SOFTWARE_PROVIDER, null);
        if (providerName != null) {
          factory = KeyFactory.getInstance(algorithm, providerName);
        } else {
          factory = KeyFactory.getInstance(algorithm);
        }
      }

      return factory;
    } catch (GeneralSecurityException ex) {
      throw new IAIKPkcs11Exception("Could not instantiate delegate key factory engine: " + ex);
    }

  }

  /**
   * @see iaik.pkcs.pkcs11.provider.DelegateProvider#getMac(String)
   */
  @Override
  public Mac getMac(String algorithm) {
    Mac mac = null;
    try {
      Properties props = this.properties_;
      String providerName = props.getProperty(MAC_DELEGATE_PROVIDER, null);
      if (providerName != null) {
        mac = Mac.getInstance(algorithm, providerName);
      } else {
        mac = Mac.getInstance(algorithm);
      }
      if (IAIKPkcs11.isIAIKPkcs11Provider(mac.getProvider())) {
        providerName = props.getProperty(FALLBACK_SOFTWARE_PROVIDER, null);
        if (providerName != null) {
          mac = Mac.getInstance(algorithm, providerName);
        } else {
          mac = Mac.getInstance(algorithm);
        }
      }

      return mac;
    } catch (GeneralSecurityException ex) {
      throw new IAIKPkcs11Exception("Could not instantiate delegate MAC engine: " + ex);
    }

  }

  /**
   * @see iaik.pkcs.pkcs11.provider.DelegateProvider#getMessageDigest(String)
   */
  @Override
  public MessageDigest getMessageDigest(String algorithmName) {
    MessageDigest messageDigest = null;
    try {
      Properties props = this.properties_;
      String providerName = props.getProperty(MESSAGE_DIGEST_DELEGATE_PROVIDER, null);
      if (providerName != null) {
        messageDigest = MessageDigest.getInstance(algorithmName, providerName);
      } else {
        messageDigest = MessageDigest.getInstance(algorithmName);
      }
      if (IAIKPkcs11.isIAIKPkcs11Provider(messageDigest.getProvider())) {
        providerName = props.getProperty(FALLBACK_SOFTWARE_PROVIDER, null);
        if (providerName != null) {
          messageDigest = MessageDigest.getInstance(algorithmName, providerName);
        } else {
          messageDigest = MessageDigest.getInstance(algorithmName);
        }
      }

      return messageDigest;
    } catch (GeneralSecurityException ex) {
      throw new IAIKPkcs11Exception("Could not instantiate delegate message digest engine: " + ex);
    }

  }

  /**
   * @see iaik.pkcs.pkcs11.provider.DelegateProvider#getSecretKeyFactory(String)
   */
  @Override
  public SecretKeyFactory getSecretKeyFactory(String algorithm) {
    SecretKeyFactory factory = null;
    try {
      Properties props = this.properties_;
      String providerName = props.getProperty(SECRET_KEY_FACTORY_DELEGATE_PROVIDER, null);
      if (providerName != null) {
        factory = SecretKeyFactory.getInstance(algorithm, providerName);
      } else {
        factory = SecretKeyFactory.getInstance(algorithm);
      }
      if (IAIKPkcs11.isIAIKPkcs11Provider(factory.getProvider())) {
        providerName = props.getProperty(FALLBACK_SOFTWARE_PROVIDER, null);
        if (providerName != null) {
          factory = SecretKeyFactory.getInstance(algorithm, providerName);
        } else {
          factory = SecretKeyFactory.getInstance(algorithm);
        }
      }

      return factory;
    } catch (GeneralSecurityException ex) {
      throw new IAIKPkcs11Exception("Could not instantiate delegate secret key factory engine: " + ex);
    }

  }

  /**
   * @see iaik.pkcs.pkcs11.provider.DelegateProvider#getSecureRandom(String)
   */
  @Override
  public SecureRandom getSecureRandom(String algorithm) {
    java.security.SecureRandom secRand = null;
    try {
      Properties props = this.properties_;
      String providerName = props.getProperty(SECURE_RANDOM_DELEGATE_PROVIDER, null);
      if (providerName != null) {
        // The provider name IAIK is matched case-insensitively and handled by constructing the
        // generators directly, bypassing the JCA lookup. Algorithm names map as follows: SHA1PRNG,
        // SHA1 and SHA-1 map to SHA1Random; MD5PRNG and MD5 map to MD5Random; ANSI and X9.17 map
        // to AnsiRandom.
        if (providerName.equalsIgnoreCase("IAIK")) {
          // instantiate the IAIK random classes directly via their constructors
          if (algorithm == null) {
            // With no algorithm given, IAIK defaults to SHA1Random.
            secRand = new SHA1Random();
          } else {

            if (algorithm.equalsIgnoreCase("SHA1PRNG") || algorithm.equalsIgnoreCase("SHA1")
                || algorithm.equalsIgnoreCase("SHA-1")) {
              secRand = new SHA1Random();
            } else if (algorithm.equalsIgnoreCase("MD5PRNG") || algorithm.equalsIgnoreCase("MD5")) {
              secRand = new MD5Random();
            } else if (algorithm.equalsIgnoreCase("ANSI") || algorithm.equalsIgnoreCase("X9.17")) {
              secRand = new AnsiRandom();
            }
          }

        } else {
          if (algorithm != null) {
            secRand = SecureRandom.getInstance(algorithm, providerName);
          } else {
            // With a named provider but no algorithm, SHA1PRNG is requested from that provider.
            secRand = SecureRandom.getInstance("SHA1PRNG", providerName);
          }
        }

      } else {
        if (algorithm != null) {
          secRand = SecureRandom.getInstance(algorithm);
        } else {
          // With neither a provider nor an algorithm configured, the platform default SecureRandom
          // is used.
          secRand = new SecureRandom();
        }
      }
      // The fallback request passes the caller's algorithm, or SHA1PRNG when none is given, as
      // the named-provider branch above does.
      if (IAIKPkcs11.isIAIKPkcs11Provider(secRand.getProvider())) {
        providerName = props.getProperty(FALLBACK_SOFTWARE_PROVIDER, null);
        String fallbackAlgorithm = (algorithm != null) ? algorithm : "SHA1PRNG";
        if (providerName != null) {
          secRand = java.security.SecureRandom.getInstance(fallbackAlgorithm, providerName);
        } else {
          secRand = SecureRandom.getInstance(fallbackAlgorithm);
        }
      }

      return secRand;
    } catch (GeneralSecurityException ex) {
      throw new IAIKPkcs11Exception("Could not instantiate delegate secure random engine: " + ex);
    }

  }

  /**
   * @see iaik.pkcs.pkcs11.provider.DelegateProvider#getSignature(String)
   */
  @Override
  public Signature getSignature(String algorithmName) {
    Signature signature = null;
    try {
      Properties props = this.properties_;
      String providerName = props.getProperty(SIGNATURE_DELEGATE_PROVIDER, null);
      if (providerName != null) {
        signature = Signature.getInstance(algorithmName, providerName);
      } else {
        signature = Signature.getInstance(algorithmName);
      }
      if (IAIKPkcs11.isIAIKPkcs11Provider(signature.getProvider())) {
        providerName = props.getProperty(FALLBACK_SOFTWARE_PROVIDER, null);
        if (providerName != null) {
          signature = Signature.getInstance(algorithmName, providerName);
        } else {
          signature = Signature.getInstance(algorithmName);
        }
      }

      return signature;
    } catch (GeneralSecurityException ex) {
      throw new IAIKPkcs11Exception("Could not instantiate delegate signature engine: " + ex);
    }

  }

}
