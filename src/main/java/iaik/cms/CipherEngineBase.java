/*
 * Holds the javax.crypto Cipher shared by the byte-array and stream engines. An initCipher
 * overload obtains it from a SecurityProvider, and subclasses then work directly on the protected
 * cipher_ field. setSecurityProvider must be called before initCipher to have any effect; without
 * it, the provider returned by SecurityProvider.getSecurityProvider() is used.
 */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

/**
 * Base class for specialized cipher engines.
 * 
 */
abstract class CipherEngineBase implements CipherEngine {

  protected Cipher cipher_;

  protected SecurityProvider securityProvider_;


  /**
   * Protected constructor, only usable for inheritors.
   */
  protected CipherEngineBase() {

  }


  public Cipher getCipher() {
    return cipher_;
  }


  public AlgorithmParameters getParameters() {
    // Returns null before initCipher has run, instead of failing.
    return (cipher_ == null) ? null : cipher_.getParameters();
  }


  public void initCipher(
    AlgorithmID contentEncryptionAlgorithmID,
    int mode,
    Key encryptionKey,
    AlgorithmParameters parameters)
    throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {

    SecurityProvider myProvider = securityProvider_;
    // The fallback provider is looked up on each call but never stored, so a later
    // setSecurityProvider still applies to the next initCipher.
    if (myProvider == null) {
      myProvider = SecurityProvider.getSecurityProvider();
    }

    // Each call replaces any previous cipher, so no state carries over from an earlier
    // initialization.
    cipher_ = myProvider.getCipher(contentEncryptionAlgorithmID, mode, encryptionKey, parameters);
  }


  public void initCipher(
    AlgorithmID contentEncryptionAlgorithmID,
    int mode,
    Key encryptionKey,
    AlgorithmParameterSpec parameters)
    throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {

    SecurityProvider myProvider = securityProvider_;
    if (myProvider == null) {
      myProvider = SecurityProvider.getSecurityProvider();
    }

    cipher_ = myProvider.getCipher(contentEncryptionAlgorithmID, mode, encryptionKey, parameters);
  }


  public void setSecurityProvider(SecurityProvider securityProvider) {
    securityProvider_ = securityProvider;
  }
}
