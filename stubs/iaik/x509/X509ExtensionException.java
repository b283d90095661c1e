/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509;

/** An X.509 extension cannot be built, parsed or encoded. */
public class X509ExtensionException extends java.security.GeneralSecurityException {
  public X509ExtensionException(String message) { super(message); }
}
