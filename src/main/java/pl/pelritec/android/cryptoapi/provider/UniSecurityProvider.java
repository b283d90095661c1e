/*
 * Reroutes CMS signing, signature-object creation and key decryption to the provider that owns the
 * key, and otherwise falls back to the inherited IaikProvider behaviour. PKCS#11 token keys go to
 * their token's IAIKPkcs11 provider, and keys whose class or a superclass has the CryptoAPI
 * private key name go to the provider registered as CRYPTO_API_PROVIDER_NAME. Keys of the
 * SunMSCAPI RSA private key class get a Signature from SunMSCAPI. The CryptoAPI class is matched
 * by name through isClassInstanceOf, which needs no compile-time reference to it. Hash
 * verification tries the superclass first and, if that fails, retries RSA with raw RSA through
 * getSignature.
 */
package pl.pelritec.android.cryptoapi.provider;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DigestInfo;
import iaik.cms.IaikProvider;
import iaik.cms.InvalidSignatureValueException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class UniSecurityProvider extends IaikProvider {

	/**
	 * Name of this security provider.
	 */
	private final static String PROVIDER_NAME = "Pelritec CMS Security Provider";

	/**
	 * Name of the JCA provider bridging to Microsoft CryptoAPI.
	 */
	private static final String CRYPTO_API_PROVIDER_NAME = "MicrosoftCryptoAPIBridge";
	
	/**
	 * @return the name of the security provider.
	 */
	@Override
	public String getProviderName()
	{
		return UniSecurityProvider.PROVIDER_NAME;
	}
	
	/**
	 * For PKCS#11 private keys, signs an already computed digest on the token with a raw mechanism
	 * that does no hashing of its own, so the bytes passed in are signed as they are. For RSA the
	 * digest is first wrapped in a DigestInfo, because RawRSA/PKCS1 only adds the PKCS#1 padding;
	 * DSA and ECDSA sign the digest bytes directly. Any other key goes to the superclass.
	 */
	@Override
	public byte[] calculateSignatureFromHash(
		      AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm, PrivateKey privateKey,
		      byte[] digest) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		    byte[] signatureValue = null;

		    if (privateKey instanceof IAIKPKCS11PrivateKey){
		    	IAIKPkcs11 pkcs11Provider = ((IAIKPKCS11PrivateKey)privateKey).getTokenManager().getProvider();
		    	String algorithm = signatureAlgorithm.getImplementationName();
		        Signature signature;
		        byte[] signatureData;

		        try{
		        	if (algorithm.equals("RSA")) {
		        		// convert hash value to PKCS #1 EMSA encoding
		        		DigestInfo digestInfo = new DigestInfo(digestAlgorithm, digest);
		        		signatureData = digestInfo.toByteArray();
		        		// The provider is looked up by the name of the token's own provider, so
		        		// the operation runs on the token holding the key; a provider that is not
		        		// registered raises NoSuchProviderException, rethrown below as
		        		// NoSuchAlgorithmException.
		        		signature = Signature.getInstance("RawRSA/PKCS1", pkcs11Provider.getName());
		        	} else if (algorithm.equals("DSA")) {
		        		signatureData = digest;
		        		signature = Signature.getInstance("RawDSA", pkcs11Provider.getName());
		        	} else if (algorithm.equals("ECDSA")) {
		        		signatureData = digest;
		        		signature = Signature.getInstance("RawECDSA", pkcs11Provider.getName());
		        	} else {
		        	  // Rejecting every other name here guarantees that signature and
		        	  // signatureData are both assigned before the sign steps that follow.
		        	  throw new NoSuchAlgorithmException("Unable to calculate signature with signature algorithm: " +
		        	      algorithm);
		        	}
		        } catch (NoSuchProviderException ex){
		        	throw new NoSuchAlgorithmException("The PKCS#11 provider has not been installed corerctly: " + ex);
		        }
		        // initSign, update and sign must run in this order; sign returns the value and
		        // resets the Signature object.
		        signature.initSign(privateKey);
		        signature.update(signatureData);
		        signatureValue = signature.sign();

		      } else {
		        signatureValue = super.calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm,
		            privateKey, digest);
		      }

		    return signatureValue;
		  }
	
	/**
	 * For CryptoAPI private keys, signs the encoded signed attributes with a hash-and-sign
	 * algorithm of the bridge provider, so the bridge computes the digest itself. The digest name
	 * "SHA" maps to SHA1. RSA accepts SHA, SHA256, SHA384, SHA512, MD5 and MD2, while DSA accepts
	 * only SHA, MD5 and MD2. For example, RSA with SHA256 selects "SHA256withRSA". Any other pair
	 * throws NoSuchAlgorithmException, and all other keys go to the superclass.
	 */
	@Override
	public byte[] calculateSignatureFromSignedAttributes(
		      AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm, PrivateKey privateKey,
		      byte[] signedAttributes) throws SignatureException, InvalidKeyException,
		      NoSuchAlgorithmException {
		    byte[] signatureValue = null;

		      // The key class and each of its superclasses are compared by name, so subclasses of
		      // the CryptoAPI key also take this path.
		      if ( this.isClassInstanceOf(privateKey.getClass(), "be.cardon.cryptoapi.provider.CryptoAPIPrivateKey")) {
		    	String algorithm = signatureAlgorithm.getImplementationName();
		        String digest = digestAlgorithm.getImplementationName();
		        Signature signature;
		        byte[] signatureData;

		        try {
		          if (algorithm.equals("RSA")) {
		            if (digest.equals("SHA")) {
		              signature = Signature.getInstance("SHA1withRSA", CRYPTO_API_PROVIDER_NAME);
		              signatureData = signedAttributes;
		            } else if (digest.equals("SHA256")) {
		              signature = Signature.getInstance("SHA256withRSA", CRYPTO_API_PROVIDER_NAME);
		              signatureData = signedAttributes;
		            } else if (digest.equals("SHA384")) {
		              signature = Signature.getInstance("SHA384withRSA", CRYPTO_API_PROVIDER_NAME);
		              signatureData = signedAttributes;
		            } else if (digest.equals("SHA512")) {
		              signature = Signature.getInstance("SHA512withRSA", CRYPTO_API_PROVIDER_NAME);
		              signatureData = signedAttributes;
		            } else if (digest.equals("MD5")) {
		              signature = Signature.getInstance("MD5withRSA", CRYPTO_API_PROVIDER_NAME);
		              signatureData = signedAttributes;
		            } else if (digest.equals("MD2")) {
		              signature = Signature.getInstance("MD2withRSA", CRYPTO_API_PROVIDER_NAME);
		              signatureData = signedAttributes;
		            } else {
		              throw new NoSuchAlgorithmException(
		                  "Unable to calculate RSA signature with signature algorithm: " + algorithm
		                      + ", digest algorithm: " + digest + "and key: " + privateKey.getClass());
		            }

		          } else if (algorithm.equals("DSA")) {
		            if (digest.equals("SHA")) {
		              signature = Signature.getInstance("SHA1withDSA", CRYPTO_API_PROVIDER_NAME);
		              signatureData = signedAttributes;
		            } else if (digest.equals("MD5")) {
		              signature = Signature.getInstance("MD5withDSA", CRYPTO_API_PROVIDER_NAME);
		              signatureData = signedAttributes;
		            } else if (digest.equals("MD2")) {
		              signature = Signature.getInstance("MD2withDSA", CRYPTO_API_PROVIDER_NAME);
		              signatureData = signedAttributes;
		            } else {
		              throw new NoSuchAlgorithmException(
		                  "Unable to calculate DSA signature with signature algorithm: " + algorithm
		                      + ", digest algorithm: " + digest + "and key: " + privateKey.getClass());
		            }
		          } else {
		            throw new NoSuchAlgorithmException(
		                "Unable to calculate signature with signature algorithm: " + algorithm
		                    + " and diggest algorithm: " + digest + "and key: "
		                    + privateKey.getClass());
		          }
		        } catch (NoSuchProviderException ex) {
		          throw new NoSuchAlgorithmException(
		              "The PKCS#11 provider has not been installed correctly", ex);
		        }

		        signature.initSign(privateKey);
		        signature.update(signatureData);
		        signatureValue = signature.sign();
		      } else {
		        signatureValue = super.calculateSignatureFromSignedAttributes(signatureAlgorithm,
		            digestAlgorithm, privateKey, signedAttributes);
		      }

		    return signatureValue;
		  }
	
	/**
	 * Returns a Signature that is already initialised for the key's provider. For PKCS#11 keys
	 * mode 1 means sign and 2 means verify; the other branches test Cipher.ENCRYPT_MODE and
	 * DECRYPT_MODE, which have those same values. Any other mode returns an uninitialised
	 * Signature. In verify mode the key is cast to PublicKey, so a key that is not a PublicKey
	 * fails with ClassCastException.
	 */
	@Override
	public Signature getSignature(String algorithm, int mode, Key key)
		      throws InvalidKeyException, NoSuchAlgorithmException {
		    Signature signature;

		    if (key instanceof IAIKPKCS11Key) {
		      IAIKPKCS11Key pkcs11Key = (IAIKPKCS11Key) key;
		      IAIKPkcs11 pkcs11Provider = pkcs11Key.getTokenManager().getProvider();
		      try {
		        signature = Signature.getInstance(algorithm, pkcs11Provider.getName());
		      } catch (NoSuchProviderException e) {
		        throw new NoSuchAlgorithmException("PKCS#11 Provider has not been installed correctly "
		            + e.toString());
		      }
		      if (mode == 1) {
		        signature.initSign((PrivateKey) key);
		      } else if (mode == 2) {
		        signature.initVerify((PublicKey) key);
		      }
		    } else if (key.getClass().getName().equals("sun.security.mscapi.RSAPrivateKey")) {
		      try {
		        // "SHAwithRSA" is renamed to "SHA1withRSA", ignoring case, before the SunMSCAPI
		        // lookup; every other algorithm name is passed on unchanged.
		        if (algorithm.equalsIgnoreCase("SHAwithRSA")) {
		          signature = Signature.getInstance("SHA1withRSA", "SunMSCAPI");
		        } else {
		          signature = Signature.getInstance(algorithm, "SunMSCAPI");
		        }
		      } catch (NoSuchProviderException e) {
		        throw new NoSuchAlgorithmException(e);
		      }
		      if (mode == Cipher.ENCRYPT_MODE) {
		        signature.initSign((PrivateKey) key);
		      } else if (mode == Cipher.DECRYPT_MODE) {
		        signature.initVerify((PublicKey) key);
		      }
		    } else if ( this.isClassInstanceOf(key.getClass(), "be.cardon.cryptoapi.provider.CryptoAPIPrivateKey")) {
		      try {
		        if (algorithm.equalsIgnoreCase("SHAwithRSA")) {
		          signature = Signature.getInstance("SHA1withRSA", CRYPTO_API_PROVIDER_NAME);
		        } else {
		          signature = Signature.getInstance(algorithm, CRYPTO_API_PROVIDER_NAME);
		        }
		      } catch (NoSuchProviderException e) {
		        throw new NoSuchAlgorithmException(e);
		      }
		      if (mode == Cipher.ENCRYPT_MODE) {
		        signature.initSign((PrivateKey) key);
		      } else if (mode == Cipher.DECRYPT_MODE) {
		        signature.initVerify((PublicKey) key);
		      }
		    } else {
		      signature = super.getSignature(algorithm, mode, key);
		    }
		    return signature;
		  }
	
	/**
	 * Walks the superclass chain, comparing fully qualified names, until a match returns true or
	 * the superclass of Object (null) returns false. Interfaces are never checked. For example, a
	 * subclass of the CryptoAPI key fails on its own name and matches one step up.
	 */
	private boolean isClassInstanceOf(final Class<?> objectClass, final String classNameToAssert) {
		    boolean ret;

		    if (objectClass.getName().equals(classNameToAssert)) {
		      ret = true;
		    } else {
		      final Class<?> superClass = objectClass.getSuperclass();
		      if (superClass != null) {
		        ret = this.isClassInstanceOf(superClass, classNameToAssert);
		      } else {
		        ret = false;
		      }
		    }

		    return ret;
		  }
	
	@Override
	public Signature getSignature(AlgorithmID algoID, int mode, Key key)
		      throws NoSuchAlgorithmException, InvalidKeyException {
		    // Uses the algorithm's implementation name, so AlgorithmID callers get the same
		    // key-based dispatch as the String overload.
		    return getSignature(algoID.getImplementationName(), mode, key);
		  }
	
	/**
	 * Unwraps a content-encryption key with the recipient's private key and wraps the raw bytes as
	 * a SecretKey named cekAlgorithmName. PKCS#11 keys use the cipher named by kea on the token
	 * provider, while CryptoAPI keys always use plain "RSA", whatever kea says. Setup and
	 * block-size errors are rethrown as NoSuchAlgorithmException, and BadPaddingException
	 * propagates to the caller.
	 */
	@Override
	public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID kea, PrivateKey recipientKey,
		      String cekAlgorithmName) throws
		      NoSuchAlgorithmException, InvalidKeyException,
		      NoSuchPaddingException, BadPaddingException {
		    byte[] cek;
		    String keyEncryptionAlgorithm = kea.getImplementationName();
		    SecretKey decryptedSymmetricKey;

		    if (recipientKey instanceof IAIKPKCS11PrivateKey) {
		      IAIKPkcs11 pkcs11Provider =
		          ((IAIKPKCS11PrivateKey) recipientKey).getTokenManager().getProvider();

		      try {
		        Cipher cipher = Cipher.getInstance(keyEncryptionAlgorithm, pkcs11Provider.getName());
		        // Null parameters and a null SecureRandom leave both choices to the provider's
		        // defaults.
		        cipher.init(Cipher.DECRYPT_MODE, (Key) recipientKey, (AlgorithmParameterSpec) null, (SecureRandom) null);
		        cek = cipher.doFinal(encryptedKey);
		        decryptedSymmetricKey = new iaik.security.cipher.SecretKey(cek, cekAlgorithmName);
		      } catch (NoSuchProviderException ex) {
		        throw new NoSuchAlgorithmException("The PKCS#11 provider has not been installed correctly: " + ex);
		      } catch (InvalidAlgorithmParameterException ex) {
		        throw new NoSuchAlgorithmException("Error initializing the cipher: " + ex);
		      } catch (IllegalBlockSizeException ex) {
		        throw new NoSuchAlgorithmException("Error during cipher operation: " + ex);
		      }
		    } else if ( this.isClassInstanceOf(recipientKey.getClass(), "be.cardon.cryptoapi.provider.CryptoAPIPrivateKey")) {
		      try {
		        Cipher cipher = Cipher.getInstance("RSA", CRYPTO_API_PROVIDER_NAME);
		        cipher.init(Cipher.DECRYPT_MODE, (Key) recipientKey, (AlgorithmParameterSpec) null, (SecureRandom) null);
		        cek = cipher.doFinal(encryptedKey);
		        decryptedSymmetricKey = new iaik.security.cipher.SecretKey(cek, cekAlgorithmName);
		      } catch (NoSuchProviderException ex) {
		        throw new NoSuchAlgorithmException("The CryptoAPI provider has not been installed correctly: " + ex);
		      } catch (InvalidAlgorithmParameterException ex) {
		        throw new NoSuchAlgorithmException("Error initializing the cipher: " + ex);
		      } catch (IllegalBlockSizeException ex) {
		        throw new NoSuchAlgorithmException("Error during cipher operation: " + ex);
		      }
		    } else {
		      decryptedSymmetricKey = super.decryptKey(encryptedKey, kea, recipientKey, cekAlgorithmName);
		    }

		    return decryptedSymmetricKey;
		  }
	
	/**
	 * Tries the superclass check first. Both a false result and an InvalidSignatureValueException
	 * lead to a second attempt, which runs only for "RSA" or a name ending in "/RSA". Any other
	 * algorithm that fails the first check returns false.
	 */
	@Override
	public boolean verifySignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
		      PublicKey publicKey, byte[] digest, byte[] signatureValue) throws NoSuchAlgorithmException, InvalidKeyException,
		      SignatureException {
		      
		    boolean signatureOk = false;
		    
		    try {		    	
		      signatureOk = super.verifySignatureFromHash(signatureAlgorithm, digestAlgorithm, publicKey, digest,
		          signatureValue);   
		      
		    } catch (InvalidSignatureValueException e) {
		      // fall through to the raw RSA verification below
		    }
		    
		    if(!signatureOk) {
		    	
		    	String implementationName = signatureAlgorithm.getImplementationName();
			    // The retry digests nothing itself: it rebuilds the expected DigestInfo from the
			    // given digest and lets raw RSA compare it with the value recovered from the
			    // signature.
			    if ("RSA".equals(implementationName) || implementationName.endsWith("/RSA")) {
			      
			      // Verify the RSA signature with raw RSA over the encoded DigestInfo
			      
			      AlgorithmID digestAlg = (AlgorithmID) digestAlgorithm.clone();
			      // The clone is changed rather than the caller's AlgorithmID. When the original
			      // has no parameter, the copy encodes it as an explicit ASN.1 NULL, so the
			      // DigestInfo is built in the form with NULL parameters.
			      ASN1Object parameter = digestAlgorithm.getParameter();
			      digestAlg.encodeAbsentParametersAsNull(parameter == null);

			      byte[] encodedDigestInfo = new DigestInfo(digestAlg, digest).toByteArray();

			      // DECRYPT_MODE sends the call down the initVerify path of getSignature, so the
			      // key picks the provider; keys that match no branch are handled by the
			      // superclass.
			      Signature rsa =  this.getSignature("RawRSA", Cipher.DECRYPT_MODE, publicKey);

			      rsa.update(encodedDigestInfo);

			      try {

			        signatureOk = rsa.verify(signatureValue);

			      } catch (SignatureException ee) {
			        // Unlike the first attempt, a failure here is not swallowed: it reaches the
			        // caller as an InvalidSignatureValueException.
			        throw new InvalidSignatureValueException(ee.getMessage());
			      }
			    }
		    }
		    
		    return signatureOk;

		  }

}
