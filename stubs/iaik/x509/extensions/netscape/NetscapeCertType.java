/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.extensions.netscape;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

/** Netscape cert type ::= BIT STRING (bit 0 sslClient ... bit 7 objectSigningCA). */
public class NetscapeCertType extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.16.840.1.113730.1.1", "NetscapeCertType");
  private byte[] bits = new byte[0];

  public ObjectID getObjectID() { return oid; }

  public void init(ASN1Object obj) { bits = (byte[]) ((BIT_STRING) obj).getValue(); }

  public ASN1Object toASN1Object() { return new BIT_STRING(bits); }

  /** The first octet of the BIT STRING: sslClient is 0x80, objectSigningCA 0x01. */
  public int getCertType() { return bits.length == 0 ? 0 : bits[0] & 0xff; }

  public String toString() { return Integer.toBinaryString(0x100 | getCertType()).substring(1); }
}
