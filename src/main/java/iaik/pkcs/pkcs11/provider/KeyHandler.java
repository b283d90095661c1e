/*
 * Hook interface of the PKCS#11 provider. Each engine passes the key or key spec it got, with its
 * algorithm name, and gets a key or spec back. A handler may return a different object or throw
 * instead. The template methods supply the PKCS#11 key objects used when a key generator or key
 * pair generator has no PKCS#11 spec. DefaultKeyHandler returns every argument unchanged.
 */
package iaik.pkcs.pkcs11.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;

/**
 * Sees every key and key spec the engines of the provider get, before they decide between the
 * token and software delegation (only keys of the token are used on the token), and gives the
 * templates for keys generated without a PKCS#11 spec. The first argument is the algorithm name
 * of the engine.
 */
public interface KeyHandler {

  public Key handleCipherKey(String algorithm, int opmode, Key key) throws InvalidKeyException;

  /**
   * The key agreement parameters come along too, so a handler may decide by them.
   */
  public Key handleKeyAgreementKey(String algorithm, Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException;

  public Key handleKeyAgreementPhaseKey(String algorithm, Key key) throws InvalidKeyException;

  /**
   * The generate methods take and return a KeySpec. A handler may thus replace a spec, for example
   * with a PKCS11KeySpec to have the key created on a token.
   */
  public KeySpec handleKeyFactoryGeneratePublic(String algorithm, KeySpec keySpec)
      throws InvalidKeySpecException;

  public KeySpec handleKeyFactoryGeneratePrivate(String algorithm, KeySpec keySpec)
      throws InvalidKeySpecException;

  public Key handleKeyFactoryTranslateKey(String algorithm, Key key) throws InvalidKeyException;

  public KeySpec handleSecretKeyFactoryGenerateSecret(String algorithm, KeySpec keySpec)
      throws InvalidKeySpecException;

  public SecretKey handleSecretKeyFactoryTranslateKey(String algorithm, SecretKey key)
      throws InvalidKeyException;

  public Key handleMacKey(String algorithm, Key key) throws InvalidKeyException;

  public PublicKey handleVerificationKey(String algorithm, PublicKey key) throws InvalidKeyException;

  public PrivateKey handleSignatureKey(String algorithm, PrivateKey key) throws InvalidKeyException;

  /**
   * @param keysize the key size in bits, or -1 for the default size.
   * @return the template of the secret key to generate, an iaik.pkcs.pkcs11.objects.SecretKey.
   */
  public iaik.pkcs.pkcs11.objects.Object getKeyGeneratorTemplate(String algorithm, int keysize);

  public iaik.pkcs.pkcs11.objects.Object getKeyGeneratorTemplate(String algorithm,
      AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException;

  /**
   * @param keysize the key size in bits, or -1 for the default size.
   */
  public iaik.pkcs.pkcs11.objects.KeyPair getKeyPairGeneratorTemplate(String algorithm, int keysize);

  /**
   * May throw InvalidAlgorithmParameterException for unsupported specs. DefaultKeyHandler does so
   * for any non-null spec that is not an RSA, DH or DSA spec matching the algorithm.
   */
  public iaik.pkcs.pkcs11.objects.KeyPair getKeyPairGeneratorTemplate(String algorithm,
      AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException;
}
