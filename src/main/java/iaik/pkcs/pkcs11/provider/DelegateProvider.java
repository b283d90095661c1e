/*
 * Supplies the software JCA engines the PKCS#11 provider falls back to, either when the token
 * lacks an algorithm or when the key is not on the token. There is one factory method per JCA
 * engine class, each taking the algorithm or transformation name. Only getSecureRandom documents a
 * null name, meaning the default algorithm.
 */
package iaik.pkcs.pkcs11.provider;

import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

/**
 * Gives the software engines the provider delegates to, when the token does not support an
 * algorithm or the key is not a key of the token.
 */
public interface DelegateProvider {

  public Cipher getCipher(String transformation);

  public AlgorithmParameters getParameters(String algorithm);

  public KeyAgreement getKeyAgreement(String algorithm);

  public KeyFactory getKeyFactory(String algorithm);

  public Mac getMac(String algorithm);

  public MessageDigest getMessageDigest(String algorithmName);

  public SecretKeyFactory getSecretKeyFactory(String algorithm);

  /**
   * @param algorithm the algorithm name, or null for the default algorithm.
   */
  public SecureRandom getSecureRandom(String algorithm);

  public Signature getSignature(String algorithmName);
}
