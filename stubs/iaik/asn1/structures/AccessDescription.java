/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/** AccessDescription ::= SEQUENCE { accessMethod OBJECT IDENTIFIER, accessLocation GeneralName }. */
public class AccessDescription implements ASN1Type {
  private ObjectID accessMethod;
  private GeneralName accessLocation;

  public AccessDescription(ASN1Object obj) throws CodingException { decode(obj); }

  public void decode(ASN1Object obj) throws CodingException {
    accessMethod = (ObjectID) obj.getComponentAt(0);
    accessLocation = new GeneralName(obj.getComponentAt(1));
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(accessMethod);
    seq.addComponent(accessLocation.toASN1Object());
    return seq;
  }

  public ObjectID getAccessMethod() { return accessMethod; }

  /** The location if it is a uniformResourceIdentifier, else null. */
  public String getUriAccessLocation() {
    return accessLocation.getType() == GeneralName.uniformResourceIdentifier ? (String) accessLocation.getName() : null;
  }

  public String toString() { return accessMethod.getName() + ": " + accessLocation; }
}
