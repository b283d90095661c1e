/*
 * Presents a token-backed key store through the standard KeyStore API by handing a
 * TokenKeyStoreSpi to the KeyStore base class. The constructor loads the store immediately with a
 * null stream and password, so callers can use it without calling load themselves. The remaining
 * methods pass through to the same SPI instance for the token manager, the read-protected-key
 * setting and session logout.
 */
package iaik.pkcs.pkcs11.provider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class TokenKeyStore extends KeyStore {

  public static final String KEYSTORE_TYPE = "PKCS11KeyStore";

  protected TokenKeyStoreSpi iaikPKCS11KeyStoreSPI_;

  public TokenKeyStore(TokenKeyStoreSpi keyStoreSpi, IAIKPkcs11 provider,
      String type)
  {
    super(keyStoreSpi, provider, type);

    // load the empty KeyStore.
    initialize();

    // The field is assigned only after initialize returns, so an overriding initialize would still
    // see it as null.
    this.iaikPKCS11KeyStoreSPI_ = keyStoreSpi;
  }

  /**
   * Any IOException or GeneralSecurityException from load is rethrown as an IAIKPkcs11Exception
   * that carries only the original message.
   */
  protected void initialize() {
    try {
      load(null, null);
    }
    catch (IOException ex) {
      // this should never happen.
      throw new IAIKPkcs11Exception("Unexpected error: "+ex.getMessage());
    }
    catch (GeneralSecurityException ex) {
      // this should never happen.
      throw new IAIKPkcs11Exception("Unexpected error: "+ex.getMessage());
    }
  }

  public TokenManager getTokenManager() {
    return (this.iaikPKCS11KeyStoreSPI_.getTokenManager());
  }

  public boolean getReadProtectedKeyOnDemand() {
    return (this.iaikPKCS11KeyStoreSPI_.getReadProtectedKeyOnDemand());
  }

  public void setReadProtectedKeyOnDemand(boolean readProtectedKeyOnDemand) {
    this.iaikPKCS11KeyStoreSPI_.setReadProtectedKeyOnDemand(
        readProtectedKeyOnDemand);
  }

  public void logout() {
    this.iaikPKCS11KeyStoreSPI_.logoutSession();
  }

}
