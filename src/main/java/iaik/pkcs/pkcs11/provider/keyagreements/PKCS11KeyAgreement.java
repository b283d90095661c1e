/*
 * Implements a JCE key agreement engine that either derives the shared secret on a PKCS#11 token
 * or forwards every call to a software KeyAgreement from a delegate provider. Each init, doPhase
 * and generateSecret call first passes its key through the global key handler. Later calls then
 * branch on currentKeyIsSoftwareKey_, which the latest successful init sets. On the token path,
 * init stores the init key object, takes or builds a key agreement spec and opens a session.
 * doPhase accepts only a phase marked as last, and generateSecret derives a key object with the
 * subclass mechanism and a template, then reads its value or wraps it as a provider secret key.
 * Subclasses supply the mechanism, the key checks, the algorithm name and the maximum secret
 * length.
 */
package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.BlowfishSecretKey;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.CAST128SecretKey;
import iaik.pkcs.pkcs11.objects.CAST3SecretKey;
import iaik.pkcs.pkcs11.objects.CASTSecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.GenericSecretKey;
import iaik.pkcs.pkcs11.objects.IDEASecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RC2SecretKey;
import iaik.pkcs.pkcs11.objects.RC4SecretKey;
import iaik.pkcs.pkcs11.objects.RC5SecretKey;
import iaik.pkcs.pkcs11.objects.TwofishSecretKey;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

public abstract class PKCS11KeyAgreement extends KeyAgreementSpi implements PKCS11EngineClass
{
	/**
	 * Built lazily on the first software-key init and reused by later inits of this engine.
	 */
	protected KeyAgreement softwareDelegate_;

	/**
	 * Provider key from the latest token-path init; in the default-spec case its token manager
	 * also becomes tokenManager_.
	 */
	protected IAIKPKCS11Key initKey_;

	protected TokenManager tokenManager_;

	/**
	 * Opened by initializePkcs11Operation and set back to null when disposed or handed to a
	 * derived session key; finalize disposes it only while it is still set.
	 */
	protected Session session_;

	/**
	 * Set when the token path opens its session; cleared when that session is disposed or handed
	 * over.
	 */
	protected boolean pkcs11OperationInitialized_;

	/**
	 * Chooses the branch taken by every doPhase and generateSecret call; it is written only after
	 * an init succeeds, so a failed init keeps the previous branch.
	 */
	protected boolean currentKeyIsSoftwareKey_;

	/**
	 * Base key object passed to deriveKey for every token-path derivation.
	 */
	protected Key initKeyObject_;

	/**
	 * Set by pkcs11DoPhase; getDefaultSecretTemplate reads its key object to size generic
	 * templates, so those need a prior doPhase.
	 */
	protected IAIKPKCS11Key phaseKey_;

	/**
	 * Supplies the session type, the login choice and an optional key template that replaces the
	 * default one.
	 */
	protected PKCS11KeyAgreementSpec keyAgreementSpec_;

	protected boolean keyAgreementSpecChanged_;

	/**
	 * Set only after a token-path init completes; the token doPhase and generateSecret paths check
	 * it first.
	 */
	protected boolean initialized_;

	private static final boolean DEBUG = false;

	/**
	 * The mechanism returned here is passed unchanged to deriveKey; getUsedMechanisms uses a
	 * parameterless clone of it for support checks.
	 */
	protected abstract Mechanism getMechanism();

	protected abstract void checkInitKeyObject(Key key)
			throws InvalidKeyException;

	protected abstract void checkPhaseKeyObject(Key key)
			throws InvalidKeyException;

	/**
	 * Its result becomes the value length of a generic secret template, taken from the phase key
	 * object.
	 */
	protected abstract int getMaxSecretLength(Key phaseKey);

	/**
	 * Subclasses must override this, giving the algorithm name.
	 */
	protected abstract String getAlgorithmName();

	/**
	 * Cached by getUsedMechanismFeatures after its first call.
	 */
	protected MechanismInfo[][] usedMechanismInfos_;

	protected Mechanism[] usedMechanisms_;

	/**
	 * Works on a clone with its parameters cleared, so the support check compares only the
	 * mechanism itself and the subclass mechanism keeps its parameters; the array is cached after
	 * the first call.
	 */
	protected Mechanism[] getUsedMechanisms()
	{
		if (usedMechanisms_ == null)
		{
			Mechanism mechanism = (Mechanism) getMechanism().clone();
			mechanism.setParameters(null);
			usedMechanisms_ = new Mechanism[] { mechanism };
		}
		return usedMechanisms_;
	}

	/**
	 * May be overridden by subclasses for key agreements that use more than the
	 * given MechanismInfos.
	 * 
	 * The default implementation just uses the DERIVE flag.
	 */
	protected MechanismInfo[][] getUsedMechanismFeatures()
	{
		if (usedMechanismInfos_ == null)
		{
			MechanismInfo info = new MechanismInfo();
			info.setDerive(true);
			// The single row of feature requirements lines up with the single mechanism returned
			// by getUsedMechanisms.
			usedMechanismInfos_ = new MechanismInfo[][] { { info } };
		}
		return usedMechanismInfos_;
	}

	/**
	 * Checks, if the PKCS#11 Module represented by the given TokenManager
	 * supports all the mechanisms necessary for this key agreement operation.
	 */
	public boolean isSupportedBy(TokenManager tokenManager)
	{
		// A TokenException leaves this false, so a module that cannot be queried counts as
		// unsupported.
		boolean isSupported = false;
		try
		{
			isSupported = tokenManager.isMechanismFeatureSupported(
					getUsedMechanisms(), getUsedMechanismFeatures());
		} catch (TokenException ex)
		{}
		return isSupported;
	}

	protected void engineInit(java.security.Key key, SecureRandom random)
			throws InvalidKeyException
	{
		// The handler may replace the key; the replacement decides whether the token or the
		// software path is used.
		key = IAIKPkcs11.getGlobalKeyHandler().handleKeyAgreementKey(
				getAlgorithmName(), key, null);
		if (key instanceof IAIKPKCS11Key)
		{
			pkcs11Init(key, random);
			currentKeyIsSoftwareKey_ = false;
		} else if (IAIKPkcs11.isEnableSoftwareDelegation())
		{
			if (softwareDelegate_ == null)
			{
				initializeSoftwareDelegate();
			}
			softwareDelegate_.init(key, random);
			currentKeyIsSoftwareKey_ = true;
		} else
		{
			throw new InvalidKeyException(
					"The current key is not a key of this provider, but software delegation is disabled.");
		}
	}

	/**
	 * Reuses an open session; otherwise it calls getSession(false) when the spec asks for a
	 * read-only session and getSession(true) otherwise. Login is requested on every call when the
	 * spec asks for a user session, and TokenException is rethrown as the unchecked
	 * IAIKPkcs11Exception.
	 */
	protected void initializeSession()
	{
		try
		{
			if (session_ == null)
			{
				session_ = keyAgreementSpec_.isUseROSession() ? tokenManager_
						.getSession(false) : tokenManager_.getSession(true);
			}
			if (keyAgreementSpec_.isUseUserSession())
			{
				tokenManager_.makeAuthorizedSession(session_, null);
			}
		} catch (TokenException ex)
		{
			throw new IAIKPkcs11Exception(ex.toString());
		}
	}

	protected void initializePkcs11Operation()
	{
		initializeSession();
		pkcs11OperationInitialized_ = true;
	}

	/**
	 * The session field is nulled after disposal, so finalize will not dispose the same session
	 * again.
	 */
	protected void finalizePkcs11Operation()
	{
		pkcs11OperationInitialized_ = false;
		tokenManager_.disposeSession(session_);
		session_ = null;
	}

	protected void initializeSoftwareDelegate()
	{
		// tokenManager_ is still null before any token-path init, so the global delegate provider
		// is used then.
		DelegateProvider delegateProvider = tokenManager_ != null ? tokenManager_
				.getProvider().getDelegateProvider()
				: IAIKPkcs11.getGlobalDelegateProvider();
		String algoName = getAlgorithmName();
		softwareDelegate_ = delegateProvider.getKeyAgreement(algoName);
		if (softwareDelegate_ == null)
		{
			throw new IAIKPkcs11Exception(
					"Could not get delegate key agreement engine for "
							+ algoName);
		}
	}

	/**
	 * Initializes the PKCS#11 operation with the given key and a default key
	 * agreement spec.
	 */
	protected void pkcs11Init(java.security.Key key, SecureRandom random)
			throws InvalidKeyException
	{
		if (key == null)
		{
			throw new NullPointerException(
					"Argument \"key\" must not be null.");
		}
		if (!(key instanceof IAIKPKCS11Key))
		{
			throw new NullPointerException(
					"Argument \"key\" must be of type IAIKPKCS11Key.");
		}
		// Fails early with IAIKPkcs11Exception when getProviderInstance returns null.
		IAIKPkcs11 provider = IAIKPkcs11.getProviderInstance(1);
		if (provider == null)
		{
			throw new IAIKPkcs11Exception(
					"No IAIKPkcs11 provider available.");
		}
		initKey_ = (IAIKPKCS11Key) key;
		Key initKeyObject = initKey_.getKeyObject();
		// initKey_ is already replaced when this check throws; initKeyObject_ is only updated
		// after the check passes.
		checkInitKeyObject(initKeyObject);
		initKeyObject_ = initKeyObject;
		// The token manager is taken from the init key; the default spec below is built
		// on it.
		tokenManager_ = initKey_.getTokenManager();
		// so we have at least a keyAgreementSpec on which getKeyTemplate()
		// does not give a null pointer. This means we get the default
		// keytemplate in case the use uses a simple init() method.
		keyAgreementSpec_ = new PKCS11KeyAgreementSpec(tokenManager_, null,
				PKCS11Spec.USE_READ_ONLY_SESSION, PKCS11Spec.USE_USER_SESSION);
		// Must come after the spec is set, because initializeSession reads its read-only and
		// user-session flags.
		initializePkcs11Operation();
		initialized_ = true;
	}

	protected void engineInit(java.security.Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException
	{
		// Same dispatch as the two-argument engineInit, with params also given to the key handler
		// and to the chosen path.
		key = IAIKPkcs11.getGlobalKeyHandler().handleKeyAgreementKey(
				getAlgorithmName(), key, params);
		if (key instanceof IAIKPKCS11Key)
		{
			pkcs11Init(key, params, random);
			currentKeyIsSoftwareKey_ = false;
		} else if (IAIKPkcs11.isEnableSoftwareDelegation())
		{
			if (softwareDelegate_ == null)
			{
				initializeSoftwareDelegate();
			}
			softwareDelegate_.init(key, params, random);
			currentKeyIsSoftwareKey_ = true;
		} else
		{
			throw new InvalidKeyException(
					"The current key is not a key of this provider, but software delegation is disabled.");
		}
	}

	protected void pkcs11Init(java.security.Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException
	{
		if (key == null)
		{
			throw new NullPointerException(
					"Argument \"key\" must not be null.");
		}
		if (!(key instanceof IAIKPKCS11Key))
		{
			throw new NullPointerException(
					"Argument \"key\" must be of type IAIKPKCS11Key.");
		}
		// Only a PKCS11KeyAgreementSpec passes; a null params is rejected here as well.
		if (params == null || !(params instanceof PKCS11KeyAgreementSpec))
		{
			throw new InvalidAlgorithmParameterException(
					"params must be null or instance of PKCS11KeyAgreementSpec");
		}
		initKey_ = (IAIKPKCS11Key) key;
		Key initKeyObject = initKey_.getKeyObject();
		checkInitKeyObject(initKeyObject);
		initKeyObject_ = initKeyObject;
		keyAgreementSpec_ = (PKCS11KeyAgreementSpec) params;
		// The token manager comes from the spec rather than from the key, so the session is opened
		// on the spec's token.
		tokenManager_ = keyAgreementSpec_.getTokenManager();
		initializePkcs11Operation();
		initialized_ = true;
	}

	protected java.security.Key engineDoPhase(java.security.Key key, boolean lastPhase)
			throws InvalidKeyException, IllegalStateException
	{
		// The branch follows the init key, not the phase key, so a software init always sends the
		// phase key to the delegate.
		key = IAIKPkcs11.getGlobalKeyHandler().handleKeyAgreementPhaseKey(
				getAlgorithmName(), key);
		java.security.Key resultKey;
		if (currentKeyIsSoftwareKey_)
		{
			if (IAIKPkcs11.isEnableSoftwareDelegation())
			{
				resultKey = softwareDelegate_.doPhase(key, lastPhase);
			} else
			{
				throw new InvalidKeyException(
						"The current key is not a key of this provider, but software delegation is disabled.");
			}
		} else
		{
			resultKey = pkcs11DoPhase(key, lastPhase);
		}
		return resultKey;
	}

	/**
	 * Supports one phase only: a call with lastPhase false throws, and a valid last phase returns
	 * null because no intermediate key exists. The phase key is just checked and stored; the
	 * derivation itself happens in generateSecret.
	 */
	protected java.security.Key pkcs11DoPhase(java.security.Key key, boolean lastPhase)
			throws InvalidKeyException, IllegalStateException
	{
		if (!initialized_)
		{
			throw new IllegalStateException(
					"Key agreement not initialized!");
		}
		if (key == null)
		{
			throw new NullPointerException(
					"Argument \"key\" must not be null.");
		}
		if (!(key instanceof IAIKPKCS11Key))
		{
			throw new NullPointerException(
					"Argument \"key\" must be of type IAIKPKCS11Key.");
		}
		if (!lastPhase)
		{
			throw new IllegalStateException(
					"Multiple phases are unsupported");
		}
		phaseKey_ = (IAIKPKCS11Key) key;
		// check the key object
		checkPhaseKeyObject(phaseKey_.getKeyObject());
		keyAgreementSpecChanged_ = true;
		return null;
	}

	protected byte[] engineGenerateSecret() throws IllegalStateException
	{
		byte[] secret;
		if (currentKeyIsSoftwareKey_)
		{
			if (IAIKPkcs11.isEnableSoftwareDelegation())
			{
				secret = softwareDelegate_.generateSecret();
			} else
			{
				throw new IAIKPkcs11Exception(
						"The current key is not a key of this provider, but software delegation is disabled.");
			}
		} else
		{
			secret = pkcs11GenerateSecret();
		}
		return secret;
	}

	/**
	 * Derives a non-sensitive key object and returns its VALUE bytes. It returns null when the
	 * value is missing or marked sensitive, which can happen when the spec's own template is used
	 * instead of the default one.
	 */
	protected byte[] pkcs11GenerateSecret() throws IllegalStateException
	{
		if (!initialized_)
		{
			throw new IllegalStateException(
					"Key agreement not initialized!");
		}
		byte[] secret = null;
		Key secretKeyObject = pkcs11GenerateKeyObject(null, false);
		ByteArrayAttribute valueAttribute = (ByteArrayAttribute) secretKeyObject
				.getAttributeTable().get(
						Attribute.VALUE);
		if (valueAttribute != null && valueAttribute.isPresent()
				&& !valueAttribute.isSensitive())
		{
			secret = valueAttribute.getByteArrayValue();
		}
		return secret;
	}

	protected int engineGenerateSecret(byte[] sharedSecret, int offset)
			throws IllegalStateException, ShortBufferException
	{
		int result;
		if (currentKeyIsSoftwareKey_)
		{
			if (IAIKPkcs11.isEnableSoftwareDelegation())
			{
				result = softwareDelegate_.generateSecret(sharedSecret, offset);
			} else
			{
				throw new IAIKPkcs11Exception(
						"The current key is not a key of this provider, but software delegation is disabled.");
			}
		} else
		{
			result = pkcs11GenerateSecret(sharedSecret, offset);
		}
		return result;
	}

	/**
	 * Routes back through engineGenerateSecret and copies the bytes into the caller's buffer at
	 * offset. It returns the copied length, or -1 when no value could be read; the buffer is only
	 * checked for null when there is a value. Example: a 20-byte secret with a 32-byte buffer and
	 * offset 16 leaves 16 bytes, so ShortBufferException is thrown.
	 */
	protected int pkcs11GenerateSecret(byte[] sharedSecret, int offset)
			throws IllegalStateException, ShortBufferException
	{
		byte[] secret = engineGenerateSecret();
		int secretLength = -1;
		if (secret != null)
		{
			secretLength = secret.length;
			if (sharedSecret == null)
			{
				throw new NullPointerException(
						"Argument \"sharedSecret\" must not be null.");
			}
			// Compares against the bytes left after offset, not the whole buffer length.
			if (secretLength > sharedSecret.length - offset)
			{
				throw new ShortBufferException(
						"Buffer too small. Bytes available: "
								+ (sharedSecret.length - offset)
								+ ", bytes needed: " + secretLength);
			}
			System.arraycopy(secret, 0, sharedSecret, offset, secretLength);
		}
		return secretLength;
	}

	protected SecretKey engineGenerateSecret(String algorithm)
			throws IllegalStateException, NoSuchAlgorithmException,
			InvalidKeyException
	{
		SecretKey secret;
		if (currentKeyIsSoftwareKey_)
		{
			if (IAIKPkcs11.isEnableSoftwareDelegation())
			{
				secret = softwareDelegate_.generateSecret(algorithm);
			} else
			{
				throw new InvalidKeyException(
						"The current key is not a key of this provider, but software delegation is disabled.");
			}
		} else
		{
			secret = pkcs11GenerateSecret(algorithm);
		}
		return secret;
	}

	/**
	 * Derives a sensitive key object and wraps it as a provider secret key. A result that is not a
	 * secret key disposes the session before throwing.
	 */
	protected SecretKey pkcs11GenerateSecret(String algorithm)
			throws IllegalStateException, NoSuchAlgorithmException,
			InvalidKeyException
	{
		if (!initialized_)
		{
			throw new IllegalStateException(
					"Key agreement not initialized!");
		}
		Key derivedKeyObject = pkcs11GenerateKeyObject(algorithm, true);
		if (!(derivedKeyObject instanceof iaik.pkcs.pkcs11.objects.SecretKey))
		{
			finalizePkcs11Operation();
			throw new IAIKPkcs11Exception(
					"Expected a secret key, key derivation returned key: "
							+ derivedKeyObject);
		}
		IAIKPKCS11SecretKey derivedKey = IAIKPKCS11SecretKey.create(
				tokenManager_,
				(iaik.pkcs.pkcs11.objects.SecretKey) derivedKeyObject);
		boolean isTokenKey = derivedKeyObject.getToken().getBooleanValue()
				.booleanValue();
		// A session (non-token) key moves the session into the derived key; the field is cleared
		// so that this engine no longer disposes it. A token key leaves the session with the
		// engine.
		if (!isTokenKey)
		{
			// a session key needs its session, so hand it over to the key
			derivedKey.setSession(session_);
			session_ = null;
			pkcs11OperationInitialized_ = false;
		}
		// Key stores are notified after every derivation that succeeds here, for token keys and
		// session keys alike.
		tokenManager_.notifyKeyStores();
		return derivedKey;
	}

	/**
	 * The spec's template is used as-is when present, so the sensitive argument only affects the
	 * default template. The default template is a non-token, private key whose sensitive flag
	 * follows the argument. On a TokenException the session is disposed before rethrowing as
	 * IAIKPkcs11Exception.
	 */
	Key pkcs11GenerateKeyObject(String algorithm, boolean sensitive)
	{
		Mechanism mechanism = getMechanism();
		Key template = null;
		if (keyAgreementSpec_ != null)
		{
			template = keyAgreementSpec_.getKeyTemplate();
		}
		if (template == null)
		{
			iaik.pkcs.pkcs11.objects.SecretKey defaultTemplate = getDefaultSecretTemplate(algorithm);
			template = defaultTemplate;
			defaultTemplate.getSensitive().setBooleanValue(new Boolean(sensitive));
			// A value to be read out must also be extractable; tokens may default it to false.
			if (!sensitive)
			{
				// A value that is to be read back must also be extractable, so it is set
				// explicitly instead of left to the token default.
				defaultTemplate.getExtractable().setBooleanValue(Boolean.TRUE);
			}
			template.getToken().setBooleanValue(Boolean.FALSE);
			template.getPrivate().setBooleanValue(Boolean.TRUE);
		}
		try
		{
			return iaik.pkcs.pkcs11.Jdk17Session.deriveKey(session_, mechanism, initKeyObject_, template);
		} catch (TokenException ex)
		{
			finalizePkcs11Operation();
			throw new IAIKPkcs11Exception(ex.toString());
		}
	}

	/**
	 * Returns the VALUE bytes of the given key object, or null when the attribute is missing, not
	 * present or marked sensitive; a null argument throws NullPointerException.
	 */
	protected byte[] extractValue(iaik.pkcs.pkcs11.objects.SecretKey secretKeyObject)
	{
		if (secretKeyObject == null)
		{
			throw new NullPointerException(
					"Argument \"secretKeyObject\" must not be null.");
		}
		byte[] secret = null;
		ByteArrayAttribute valueAttribute = (ByteArrayAttribute) secretKeyObject
				.getAttributeTable().get(
						Attribute.VALUE);
		if (valueAttribute != null && valueAttribute.isPresent()
				&& !valueAttribute.isSensitive())
		{
			secret = valueAttribute.getByteArrayValue();
		}
		return secret;
	}

	/**
	 * Names are matched case-insensitively. AES, RC4, RC2, RC5, BLOWFISH, TWOFISH and CAST128 or
	 * CAST5 get a 16-byte length, and CAST3 and CAST get 8. DES, DESede and IDEA set no length.
	 * For example "aes" yields an AESSecretKey of length 16.
	 */
	iaik.pkcs.pkcs11.objects.SecretKey getDefaultSecretTemplate(String algorithm)
	{
		iaik.pkcs.pkcs11.objects.SecretKey template;
		// A null, empty or unknown name yields a generic template sized by getMaxSecretLength of
		// the phase key object; this needs phaseKey_, so doPhase must have run.
		if (algorithm == null || algorithm.equals(""))
		{
			template = new GenericSecretKey();
			((GenericSecretKey) template).getValueLen().setLongValue(
					new Long(
							getMaxSecretLength(phaseKey_.getKeyObject())));
		} else if (algorithm.equalsIgnoreCase("AES"))
		{
			template = new AESSecretKey();
			((AESSecretKey) template).getValueLen().setLongValue(new Long(16));
		} else if (algorithm.equalsIgnoreCase("DESede"))
		{
			template = new DES3SecretKey();
		} else if (algorithm.equalsIgnoreCase("RC4"))
		{
			template = new RC4SecretKey();
			((RC4SecretKey) template).getValueLen().setLongValue(new Long(16));
		} else if (algorithm.equalsIgnoreCase("DES"))
		{
			template = new DESSecretKey();
		} else if (algorithm.equalsIgnoreCase("IDEA"))
		{
			template = new IDEASecretKey();
		} else if (algorithm.equalsIgnoreCase("RC2"))
		{
			template = new RC2SecretKey();
			((RC2SecretKey) template).getValueLen().setLongValue(new Long(16));
		} else if (algorithm.equalsIgnoreCase("RC5"))
		{
			template = new RC5SecretKey();
			((RC5SecretKey) template).getValueLen().setLongValue(new Long(16));
		} else if (algorithm.equalsIgnoreCase("BLOWFISH"))
		{
			template = new BlowfishSecretKey();
			((BlowfishSecretKey) template).getValueLen().setLongValue(
					new Long(16));
		} else if (algorithm.equalsIgnoreCase("TWOFISH"))
		{
			template = new TwofishSecretKey();
			((TwofishSecretKey) template).getValueLen()
					.setLongValue(new Long(16));
		} else if (algorithm.equalsIgnoreCase("CAST128")
				|| algorithm.equalsIgnoreCase("CAST5"))
		{
			template = new CAST128SecretKey();
			((CAST128SecretKey) template).getValueLen().setLongValue(
					new Long(16));
		} else if (algorithm.equalsIgnoreCase("CAST3"))
		{
			template = new CAST3SecretKey();
			((CAST3SecretKey) template).getValueLen().setLongValue(new Long(8));
		} else if (algorithm.equalsIgnoreCase("CAST"))
		{
			template = new CASTSecretKey();
			((CASTSecretKey) template).getValueLen().setLongValue(new Long(8));
		} else
		{
			template = new GenericSecretKey();
			((GenericSecretKey) template).getValueLen().setLongValue(
					new Long(
							getMaxSecretLength(phaseKey_.getKeyObject())));
		}
		return template;
	}

	/**
	 * Finalize the object
	 * 
	 * @exception Throwable
	 *                general exception in finalize
	 */
	protected void finalize() throws Throwable
	{
		if (session_ != null)
		{
			finalizePkcs11Operation();
		}
		super.finalize();
	}
}
