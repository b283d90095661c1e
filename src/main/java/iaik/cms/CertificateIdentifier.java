package iaik.cms;

import iaik.x509.X509Certificate;

/**
 * A KeyIdentifier that identifies a certificate, e.g. by issuer and serial number
 * or by subject key identifier.
 */
public interface CertificateIdentifier extends KeyIdentifier {

  /**
   * Checks whether this identifier identifies the given certificate.
   *
   * @param cert the certificate to check
   * @return true if the certificate is identified by this identifier
   */
  public boolean identifiesCert(X509Certificate cert);

}
