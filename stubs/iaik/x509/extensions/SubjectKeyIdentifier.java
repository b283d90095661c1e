/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.utils.Util;
import iaik.x509.V3Extension;

/** SubjectKeyIdentifier ::= OCTET STRING. */
public class SubjectKeyIdentifier extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.14", "SubjectKeyIdentifier");
  private byte[] keyId;

  public ObjectID getObjectID() { return oid; }

  public void init(ASN1Object obj) { keyId = (byte[]) ((OCTET_STRING) obj).getValue(); }

  public ASN1Object toASN1Object() { return new OCTET_STRING(keyId); }

  /** The key identifier. */
  public byte[] get() { return keyId; }

  public String toString() { return Util.toString(keyId); }
}
