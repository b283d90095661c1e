package iaik.pkcs.pkcs11.provider;

/**
 * Implemented by the engine classes of this provider. They need a public no-argument
 * constructor, because the provider creates them by reflection to check support.
 */
public interface PKCS11EngineClass {

  /**
   * @return true if the token of the given token manager supports this engine.
   */
  public boolean isSupportedBy(TokenManager tokenManager);
}
