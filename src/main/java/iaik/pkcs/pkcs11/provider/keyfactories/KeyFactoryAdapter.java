/*
 * Exposes the protected KeyFactory constructor, so a KeyFactorySpi instance and a provider are
 * wrapped into a KeyFactory directly.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.Provider;

/**
 * Makes a KeyFactory from a key factory engine of this provider without a provider lookup.
 */
public class KeyFactoryAdapter extends KeyFactory {

  public KeyFactoryAdapter(KeyFactorySpi keyFactorySpi, Provider provider, String algorithm) {
    super(keyFactorySpi, provider, algorithm);
  }
}
