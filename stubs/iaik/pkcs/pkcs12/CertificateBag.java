/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

/** An X.509 certificate of a PKCS#12 object, with its optional friendly name and local key id. */
public class CertificateBag {
  final X509Certificate certificate;
  final String friendlyName;
  final byte[] localKeyID;

  public CertificateBag(X509Certificate certificate) {
    this(certificate, null, null);
  }

  public CertificateBag(X509Certificate certificate, String friendlyName, byte[] localKeyID) {
    this.certificate = certificate;
    this.friendlyName = friendlyName;
    this.localKeyID = localKeyID;
  }

  /** Returns the certificates of the given bags in their order, or null for null. */
  public static X509Certificate[] getCertificates(CertificateBag[] bags) {
    if (bags == null) {
      return null;
    }
    X509Certificate[] certificates = new X509Certificate[bags.length];
    for (int i = 0; i < bags.length; i++) {
      certificates[i] = bags[i].certificate;
    }
    return certificates;
  }
}
