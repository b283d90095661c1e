/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.HashMap;
import java.util.Map;

/** AttributeTypeAndValue ::= SEQUENCE { type OBJECT IDENTIFIER, value ANY }. */
public class AVA implements ASN1Type {
  /** Keywords used in the string form (RFC 2253 ones and the further ones X500Principal reads). */
  static final Map<String, String> KEYWORDS = new HashMap<String, String>();
  static {
    String[] k = { "2.5.4.3", "CN", "2.5.4.6", "C", "2.5.4.7", "L", "2.5.4.8", "ST", "2.5.4.10", "O", "2.5.4.11", "OU",
        "2.5.4.9", "STREET", "0.9.2342.19200300.100.1.25", "DC", "0.9.2342.19200300.100.1.1", "UID", "2.5.4.5", "SERIALNUMBER",
        "1.2.840.113549.1.9.1", "EMAILADDRESS", "2.5.4.12", "T", "2.5.4.4", "SURNAME", "2.5.4.42", "GIVENNAME",
        "2.5.4.43", "INITIALS", "2.5.4.44", "GENERATION", "2.5.4.46", "DNQUALIFIER" };
    for (int i = 0; i < k.length; i += 2) KEYWORDS.put(k[i], k[i + 1]);
  }

  private ObjectID type;
  private ASN1Object value;

  public AVA(ASN1Object obj) throws CodingException { decode(obj); }

  public void decode(ASN1Object obj) throws CodingException {
    type = (ObjectID) obj.getComponentAt(0);
    value = obj.getComponentAt(1);
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(type);
    seq.addComponent(value);
    return seq;
  }

  public ObjectID getType() { return type; }

  /** The value's content: a String for string types, ASN1Object[] for a SEQUENCE, and so on. */
  public Object getValue() { return value.getValue(); }

  /** type=value as in RFC 2253 (a keyword and the escaped string, else the dotted id and #hex DER). */
  public String toString() {
    String k = KEYWORDS.get(type.getID());
    if (k == null || !(value instanceof ASN1String)) return type.getID() + "=#" + hex(DerCoder.encode(value));
    String v = (String) value.getValue();
    StringBuilder sb = new StringBuilder(k).append('=');
    for (int i = 0; i < v.length(); i++) {
      char c = v.charAt(i);
      if (",+\"\\<>;".indexOf(c) >= 0 || (i == 0 && (c == '#' || c == ' ')) || (i == v.length() - 1 && c == ' ')) sb.append('\\');
      sb.append(c);
    }
    return sb.toString();
  }

  private static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
    return sb.toString();
  }
}
