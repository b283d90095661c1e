package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.Constants;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11TokenUnavailableException;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.Key;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * IAIKPKCS11Key
 *
 */
public abstract class IAIKPKCS11Key implements Key
{
  /**
   * These names are the values of keyTypeNames_; the static block below maps PKCS#11 key type
   * codes to them.
   */
  public static final String BATON = "BATON";

  public static final String BLOWFISH = "BLOWFISH";

  public static final String CAST = "CAST";

  public static final String CAST128 = "CAST128";

  public static final String CAST3 = "CAST3";

  public static final String CAST5 = "CAST5";

  public static final String CDMF = "CDMF";

  public static final String RSA = "RSA";

  /**
   * Name of DSA algorithm.
   */
  public static final String DSA = "DSA";

  /**
   * Name of Diffie-Hellman algorithmn.
   */
  public static final String DH = "DH";

  public static final String ECDSA = "ECDSA";

  public static final String TWOFISH = "TWOFISH";

  public static final String KEA = "KEA";

  /**
   * Name of generic secret key.
   */
  public static final String GENERIC_SECRET = "GENERIC_SECRET";

  public static final String RC2 = "RC2";

  public static final String RC4 = "RC4";

  public static final String RC5 = "RC5";

  public static final String DES = "DES";

  public static final String DES2 = "DES2";

  public static final String DESede = "DESede";

  public static final String IDEA = "IDEA";

  public static final String SKIPJACK = "SKIPJACK";

  public static final String VENDOR_DEFINED = "VENDOR_DEFINED";

  public static final String JUNIPER = "JUNIPER";

  public static final String AES = "AES";

  /**
   * Resource holding additional key type code to name mappings.
   */
  protected static final String KEY_TYPE_NAME_PROPERTIES = "iaik/pkcs/pkcs11/provider/keys/IAIKPKCS11Key.properties";

  /**
   * Maps the PKCS#11 key type constants to Java algorithm names.
   */
  protected static Map keyTypeNames_ = new HashMap(32);

  /**
   * Maps Java key algorithm names to PKCS#11 key type constants.
   */
  protected static Map keyTypeCodes_;

  static {
    // initialize the key type mapping
    keyTypeNames_.put(new Long(0x00L), RSA);
    keyTypeNames_.put(new Long(0x01L), DSA);
    keyTypeNames_.put(new Long(0x02L), DH);
    keyTypeNames_.put(new Long(0x03L), ECDSA);
    keyTypeNames_.put(new Long(0x05L), KEA);
    keyTypeNames_.put(new Long(0x10L), GENERIC_SECRET);
    keyTypeNames_.put(new Long(0x11L), RC2);
    keyTypeNames_.put(new Long(0x12L), RC4);
    keyTypeNames_.put(new Long(0x13L), DES);
    keyTypeNames_.put(new Long(0x14L), DES2);
    keyTypeNames_.put(new Long(0x15L), DESede);
    keyTypeNames_.put(new Long(0x16L), CAST);
    keyTypeNames_.put(new Long(0x17L), CAST3);
    keyTypeNames_.put(new Long(0x18L), CAST5);
    // This second put for 0x18 replaces CAST5, so that code maps to CAST128 and the reverse map
    // built below has no entry for CAST5.
    keyTypeNames_.put(new Long(0x18L), CAST128);
    keyTypeNames_.put(new Long(0x19L), RC5);
    keyTypeNames_.put(new Long(0x1aL), IDEA);
    keyTypeNames_.put(new Long(0x1bL), SKIPJACK);
    keyTypeNames_.put(new Long(0x1cL), BATON);
    keyTypeNames_.put(new Long(0x1dL), JUNIPER);
    keyTypeNames_.put(new Long(0x1eL), CDMF);
    keyTypeNames_.put(new Long(0x1fL), AES);
    keyTypeNames_.put(new Long(0x20L), BLOWFISH);
    keyTypeNames_.put(new Long(0x21L), TWOFISH);
    keyTypeNames_.put(new Long(0x80000000L), VENDOR_DEFINED);


    // read additional mappings from the properties file iaik\pkcs\pkcs11\provider\keys\IAIKPKCS11Key.properties
    Properties props = new Properties();
    try {
      // If the resource is missing, getResourceAsStream returns null and load throws; the outer
      // catch swallows that, leaving only the built-in mappings.
      props.load(IAIKPKCS11Key.class.getClassLoader().getResourceAsStream(
        KEY_TYPE_NAME_PROPERTIES));

      for (Iterator enam = props.keySet().iterator(); enam.hasNext();) {
        String keyS = (String)enam.next();
        String listName = props.getProperty(keyS);

        try {
          Long key;
          // Codes may be written with or without a 0x prefix and are always parsed as hex, so
          // "0x1f" and "1f" both give 31; a file entry replaces a built-in one for the same code.
          if (keyS.startsWith("0x")){
            keyS = keyS.substring(2);
          }
          key = Long.valueOf(keyS, 16);
          keyTypeNames_.put(key, listName);
        } catch (Exception ex) {
          IAIKPkcs11.errorStream_.println("Error in properties file " +
            KEY_TYPE_NAME_PROPERTIES + " in entry " + keyS + ". Trying to continue.");
        }
      }
    } catch (Exception other) {
      // ignore possible excetions from loading properties
    }

    // calculate the reverse mapping from java algorithm names to PKCS#11 key type codes.
    keyTypeCodes_ = new HashMap(32);
    // This runs after the file entries are merged. Where several codes share one name, the code
    // iterated last wins, and HashMap iteration order is unspecified.
    for (Iterator enam = keyTypeNames_.keySet().iterator(); enam.hasNext();) {
      Long code = (Long)enam.next();
      String name = (String)keyTypeNames_.get(code);
      keyTypeCodes_.put(name, code);
    }
  }

  private static final boolean DEBUG = false;

  /**
   * The TokenManager instance managing the token this key is on.
   */
  protected TokenManager tokenManager_;

  /**
   * The PKCS11 key object representing the key material and hold
   * the necessary attributes.
   */
  protected iaik.pkcs.pkcs11.objects.Key keyObject_;

  /**
   * The session held by this key. A close lock is kept on it until it is
   * reset or this key is finalized.
   */
  protected Session session_;

  /**
   * If this is <code>true</code> we want to destroy this key when
   * it is finalized.
   */
  protected boolean autoDestroy_;

  /**
   * This is <code>true</code> if we are destroyed and thus the key object
   * does not exist any more on the token.
   */
  protected boolean destroyed_;

  /**
   * If this key is alias-able this variable will hold the alias.
   */
  protected String alias_;

  /**
   * Create the correct subclass of IAIKPKCS11Key for the specified key object.
   * @param tokenManager The TokenManager.
   * @param keyObject The PKCS#11 key object.
   * @return  The <code>Key</code>object.
   */
  public static IAIKPKCS11Key create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyObject)
  {
    // Dispatch is by PKCS#11 object kind; any other key object throws instead of returning null.
    IAIKPKCS11Key key;
    if (keyObject instanceof PrivateKey) {
      key = IAIKPKCS11PrivateKey.create(tokenManager, (PrivateKey)keyObject);
    } else if (keyObject instanceof PublicKey) {
      key = IAIKPKCS11PublicKey.create(tokenManager, (PublicKey)keyObject);
    } else if (keyObject instanceof SecretKey) {
      key = IAIKPKCS11SecretKey.create(tokenManager, (SecretKey)keyObject);
    } else {
      throw new IAIKPkcs11Exception("Unrecognized PKCS#11 object type: " +
        keyObject.getClass().getName());
    }

    return key;
  }
  
  
  /**
   * Translate the provided PKCS#11 key type into an Java algorithm name.
   * @param keyType The PKCS#11 key type.
   * @return The algorithm name.
   */
  public static String getAlgorithmName(int keyType)
  {
    // Returns null for a code with no mapping.
    return (String)keyTypeNames_.get(new Long(keyType & 0xFFFFFFFFL));
  }

  /**
   * Return the PKCS#11 key type code for the specified Java algorithm (key) names.
   * @param algorithmName The Java algorithm name.
   * @return The PKCS#11 key type code.
   */
  public static Long getAlgorithmCode(String algorithmName)
  {
    // Returns null for an unknown name; the lookup is case-sensitive, so "dsa" does not find DSA.
    return (Long)keyTypeCodes_.get(algorithmName);
  }


  /**
   * Creates a IAIKPKCS11Key instance; should normally be called by
   * subclasses only.
   *
   * @param tokenManager
   *          the TokenManager managing the token, where the key resides.
   *
   * @param keyObject
   *          the native PKCS#11 token object denoting the key material.
   * @exception NullPointerException
   *              if any argument is <code>null</code>.
   */
  protected IAIKPKCS11Key(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyObject)
  {
    // Both arguments are checked before anything is assigned, so a key never exists with a null
    // manager or key object.
    if (tokenManager == null)
      throw new NullPointerException("Argument \"tokenManager\" must not be null");
    if (keyObject == null)
      throw new NullPointerException("Argument \"keyObject\" must not be null");
    this.tokenManager_ = tokenManager;
    this.keyObject_ = keyObject;
  }

  /**
   * Destroys the key object on the token.
   */
  public void destroy()
  {
    // Once destroyed_ is set, further calls do nothing.
    if (!destroyed_) {
      Session pkcs11Session = null;
      try {
        // Thrown inside the try, so it also reaches the caller wrapped as IAIKPkcs11Exception.
        if (tokenManager_.getToken() == null) {
          throw new IAIKPkcs11TokenUnavailableException("The token is unavailable.");
        }
        if (keyObject_.getToken().getBooleanValue()) {
          // we have to do the operation in a RW session
          pkcs11Session = tokenManager_.getSession(true);
        } else {
          // a RO session is enough
          pkcs11Session = tokenManager_.getSession(false);
        }
        if (keyObject_.getPrivate().getBooleanValue()) {
          // private objects need an authorized session
          tokenManager_.makeAuthorizedSession(pkcs11Session, null);
        }
        pkcs11Session.destroyObject(keyObject_);
        // Set only after destroyObject returns, so a failed attempt leaves the key marked live and
        // can be retried.
        destroyed_ = true;
        // release the session held by this key
        setSession(null);
      } catch (Exception ex) {
        // Every failure is rethrown as IAIKPkcs11Exception carrying only the original text, not
        // the original exception.
        throw new IAIKPkcs11Exception(ex.toString());
      } finally {
        // The session borrowed for destroy is returned to the manager on success and failure
        // alike; it is separate from session_.
        if (pkcs11Session != null) {
          tokenManager_.disposeSession(pkcs11Session);
        }
      }
    }
  }

  /**
   * Answer if this key was already destroyed on the token.
   * @return <code>true</code> if the key no longer exists on the token.
   */
  public boolean isDestroyed()
  {
    return destroyed_;
  }

  /**
   * Answers the name of the algorithm that the corresponding token
   * implements the corresponding cryptographic operation.
   * @return The algorithm name.
   */
  public String getAlgorithm()
  {
    // The long key type is cast to int before lookup, e.g. 0x1f gives AES; an unmapped type yields
    // null.
    int keyType = (int)keyObject_.getKeyType().getLongValue().longValue();
    return getAlgorithmName(keyType);
  }

  /**
   * Returns the alias, if any, with this key has been stored. The alias is the
   * label provided for the key at load time in PKCS#11 terminology.
   * @return The label for the key.
   */
  public String getAlias()
  {
    // A non-null label is cached after the first read; a null label is not cached and is read
    // again on every call.
    if (alias_ == null) {
          char[] value = keyObject_.getLabel().getCharArrayValue();
      alias_ = value != null ? new String(value) : null;
    }
    return alias_;
  }
  /**
   * Returns the TokenManager bound to this key.
   */
  public TokenManager getTokenManager()
  {
    return tokenManager_;
  }

  /**
   * Returns the PKCS#11 object representing the key material.
   * @return A PKCS#11 <code>Key</code> object.
   */
  public iaik.pkcs.pkcs11.objects.Key getKeyObject()
  {
    return keyObject_;
  }

  /**
   * Returns the key ID byte array.
   */
  public byte[] getKeyID()
  {
    return keyObject_.getId().getByteArrayValue();
  }

  /**
   * Returns <code>null</code>; we do not provide key export.
   */
  public byte[] getEncoded()
  {
    return null;
  }

  /**
   * Returns the name of the format of this key; we always return
   * <code>null</code>, which means that we do not support format
   * encoding.
   */
  public String getFormat()
  {
    return null;
  }

  /**
   * Gets the session.
   * @return Returns a Session
   */
  public Session getSession()
  {
    return session_;
  }

  /**
   * Set this key's session. A non-null session gets a close lock; passing
   * <code>null</code> releases the lock on the current session.
   * @param session The session to set.
   */
  public void setSession(Session session)
  {
    // A non-null session replaces session_ and takes a close lock on it; only passing null
    // releases a lock.
    if (session != null) {
      session_ = session;
      tokenManager_.acquireSessionCloseLock(session);
    } else {
      // Passing null when no session is held does nothing, so repeated calls are harmless.
      if (session_ != null) {
        // setting null means end of this keys session.
        tokenManager_.releaseSessionCloseLock(session_);
        session_ = null;
      }
    }
  }

  /**
   * Sets or disables the auto-destroy mode for this key. If auto-destroy is enabled, the key
   * will destroy the key object on the token when it is finalized.
   * @param autoDestroy If auto-destroy mode should be activated.
   */
  public void setAutoDestroy(boolean autoDestroy)
  {
    autoDestroy_ = autoDestroy;
  }

  /**
   * Answers if auto-destroy is enabled for this key.
   * @return Returns if auto-destroy is enabled.
   */
  public boolean isAutoDestroy()
  {
    return autoDestroy_;
  }
  
  /**
   * Returns a String representation of the key.
   */
  public String toString()
  {
    StringBuffer result = new StringBuffer();
    result.append("PKCS#11 key object: ");
    result.append(Constants.LINE_SEPARATOR);
    result.append(keyObject_.toString());
    result.append(Constants.LINE_SEPARATOR);
    result.append("on token: ");
    result.append(Constants.LINE_SEPARATOR);
    // Failure to read token info is written into the text instead of thrown, so toString still
    // returns.
    try {
      if (tokenManager_.getToken() == null) {
        result.append("Error getting token info: The token is unavailable.");
      } else {
        result.append(tokenManager_.getToken().getTokenInfo().toString());
      }
    } catch (TokenException ex) {
      result.append("Error getting token info: " + ex.toString());
    }

    return result.toString();
  }

  /**
   * Called by garbage collector.
   * This implementation destroys the key object, if auto-destroy has been set.
   */
  public void finalize() throws Throwable
  {
    // destroy() already releases the session when it succeeds.
    if (autoDestroy_) {
      destroy();
    } else {
      // release the session held by this key
      setSession(null);
    }
    // Skipped if destroy() throws.
    super.finalize();
  }
  
}
