/*
 * Carries what PKCS11KeyPairGenerator needs for one generation: the token manager and session
 * flags held by PKCS11Spec, optional public and private key templates, and an optional algorithm
 * parameter spec. Implementing AlgorithmParameterSpec lets it be passed through
 * KeyPairGenerator.initialize.
 */
package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.AlgorithmParameterSpec;

public class PKCS11KeyPairGenerationSpec extends PKCS11Spec implements AlgorithmParameterSpec {
  
  /**
   * Either template may be null; generator subclasses merge a template only when it is non-null.
   */
  protected PublicKey publicKeyTemplate_;
  
  protected PrivateKey privateKeyTemplate_;
  
  /**
   * Stays null when the first constructor is used, so generator subclasses fall back to the
   * caller's templates alone.
   */
  protected AlgorithmParameterSpec parameterSepc_;
  
  public PKCS11KeyPairGenerationSpec(TokenManager tokenManager, PublicKey publicKey, PrivateKey privateKey, boolean useROSession, boolean useUserSession) {
    super(tokenManager, useROSession, useUserSession);
    this.publicKeyTemplate_ = publicKey;
    this.privateKeyTemplate_ = privateKey;
  }
  
  public PKCS11KeyPairGenerationSpec(TokenManager tokenManager, AlgorithmParameterSpec parameterSpec, PublicKey publicKey, PrivateKey privateKey, boolean useROSession, boolean useUserSession) {
    super(tokenManager, useROSession, useUserSession);
    this.parameterSepc_ = parameterSpec;
    this.publicKeyTemplate_ = publicKey;
    this.privateKeyTemplate_ = privateKey;
  }
  
  public PrivateKey getPrivateKeyTemplate() {
    return this.privateKeyTemplate_;
  }
  
  public PublicKey getPublicKeyTemplate() {
    return this.publicKeyTemplate_;
  }
  
  public AlgorithmParameterSpec getAlgorithmParameterSpec() {
    return this.parameterSepc_;
  }
}
