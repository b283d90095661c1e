/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

/** KeyUsage ::= BIT STRING; the constants are masks, bit n of the BIT STRING being 1 &lt;&lt; n. */
public class KeyUsage extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.15", "KeyUsage");
  public static final int digitalSignature = 0x01, nonRepudiation = 0x02, keyEncipherment = 0x04,
      dataEncipherment = 0x08, keyAgreement = 0x10, keyCertSign = 0x20, cRLSign = 0x40,
      encipherOnly = 0x80, decipherOnly = 0x100;
  private static final String[] NAMES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
      "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };
  private int usage;

  public ObjectID getObjectID() { return oid; }

  public void init(ASN1Object obj) {
    String bits = ((BIT_STRING) obj).getBinaryString();
    usage = 0;
    for (int i = 0; i < bits.length() && i < 32; i++) if (bits.charAt(i) == '1') usage |= 1 << i;
  }

  public ASN1Object toASN1Object() {
    boolean[] bits = new boolean[32 - Integer.numberOfLeadingZeros(usage)];
    for (int i = 0; i < bits.length; i++) bits[i] = (usage & (1 << i)) != 0;
    return new BIT_STRING(bits);
  }

  /** The usage bits (an OR of the constants). */
  public int get() { return usage; }

  /** Whether all bits of the given mask are set. */
  public boolean isSet(int mask) { return (usage & mask) == mask; }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < NAMES.length; i++) if ((usage & (1 << i)) != 0) sb.append(sb.length() > 0 ? ", " : "").append(NAMES[i]);
    return sb.toString();
  }
}
