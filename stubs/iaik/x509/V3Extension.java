/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/**
 * An X.509 v3 extension: subclasses give their OID and convert their value (the content of the
 * extnValue OCTET STRING) from and to ASN.1. Classes are bound to OIDs by X509Extensions.register.
 */
public abstract class V3Extension {
  protected boolean critical;

  public abstract ObjectID getObjectID();

  /** Reads the extension value. */
  public abstract void init(ASN1Object obj) throws X509ExtensionException;

  /** The extension value. */
  public abstract ASN1Object toASN1Object() throws X509ExtensionException;

  public boolean isCritical() { return critical; }

  public void setCritical(boolean critical) { this.critical = critical; }

}
