/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509;

/** An extension value found in a certificate or CRL cannot be parsed. */
public class X509ExtensionInitException extends X509ExtensionException {
  private final boolean critical;

  public X509ExtensionInitException(String message, boolean critical) {
    super(message);
    this.critical = critical;
  }

  /** Whether the extension that failed is marked critical. */
  public boolean isCriticalExtension() { return critical; }
}
