/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.OCTET_STRING;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * GeneralName CHOICE. getName gives a String for rfc822Name, dNSName, uniformResourceIdentifier
 * and iPAddress (dotted/colon form; other lengths as byte[]), a Name for directoryName, an ObjectID for registeredID and
 * the ASN1Object (SEQUENCE) for the others.
 */
public class GeneralName implements ASN1Type {
  /**
   * The library class also defines constants for otherName (0), x400Address (3) and ediPartyName
   * (5); this stub does not, and decode reads those tags through its default case as an implicitly
   * tagged SEQUENCE.
   */
  public static final int rfc822Name = 1, dNSName = 2, directoryName = 4,
      uniformResourceIdentifier = 6, iPAddress = 7, registeredID = 8;

  private int type;
  private Object name;

  public GeneralName(int type, Object name) {
    this.type = type;
    this.name = name;
  }

  public GeneralName(ASN1Object obj) throws CodingException { decode(obj); }

  public int getType() { return type; }

  public Object getName() { return name; }

  public void decode(ASN1Object obj) throws CodingException {
    if (!(obj instanceof CON_SPEC)) throw new CodingException("GeneralName must be context specific");
    CON_SPEC cs = (CON_SPEC) obj;
    type = cs.getAsnType().getTag();
    switch (type) {
      case rfc822Name: case dNSName: case uniformResourceIdentifier:
        cs.forceImplicitlyTagged(ASN.IA5String);
        name = ((ASN1Object) cs.getValue()).getValue();
        break;
      case directoryName:
        name = new Name((ASN1Object) cs.getValue());
        break;
      case iPAddress:
        cs.forceImplicitlyTagged(ASN.OCTET_STRING);
        byte[] a = (byte[]) ((ASN1Object) cs.getValue()).getValue();
        try {
          name = a.length == 4 || a.length == 16 ? InetAddress.getByAddress(a).getHostAddress() : (Object) a;
        } catch (UnknownHostException e) {
          throw new CodingException(e.toString());
        }
        break;
      case registeredID:
        cs.forceImplicitlyTagged(ASN.ObjectID);
        name = cs.getValue();
        break;
      default:
        cs.forceImplicitlyTagged(ASN.SEQUENCE);
        name = cs.getValue();
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    switch (type) {
      case rfc822Name: case dNSName: case uniformResourceIdentifier:
        return new CON_SPEC(type, new IA5String((String) name), true);
      case directoryName:
        return new CON_SPEC(type, ((Name) name).toASN1Object());
      case iPAddress:
        try {
          byte[] a = name instanceof byte[] ? (byte[]) name : InetAddress.getByName((String) name).getAddress();
          return new CON_SPEC(type, new OCTET_STRING(a), true);
        } catch (UnknownHostException e) {
          throw new CodingException("Not an IP address: " + name);
        }
      default:
        return new CON_SPEC(type, (ASN1Object) name, true);
    }
  }

  public String toString() { return String.valueOf(name); }
}
