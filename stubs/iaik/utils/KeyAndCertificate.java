/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.utils;

import iaik.x509.X509Certificate;
import java.security.PrivateKey;

/** A private key with its certificate chain. */
public class KeyAndCertificate {
  private final PrivateKey privateKey;
  private final X509Certificate[] certificateChain;

  /**
   * This stub keeps the key and chain but has no getters, unlike IAIK-JCE's class, which returns
   * them through getPrivateKey and getCertificateChain.
   */
  public KeyAndCertificate(PrivateKey privateKey, X509Certificate[] certificateChain) {
    this.privateKey = privateKey;
    this.certificateChain = certificateChain;
  }
}
