/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AccessDescription;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.util.Enumeration;
import java.util.Vector;

/** AuthorityInfoAccessSyntax ::= SEQUENCE SIZE (1..MAX) OF AccessDescription. */
public class AuthorityInfoAccess extends V3Extension {
  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess");
  private final Vector<AccessDescription> descriptions = new Vector<AccessDescription>();

  public ObjectID getObjectID() { return oid; }

  public void init(ASN1Object obj) throws X509ExtensionException {
    descriptions.clear();
    try {
      for (int i = 0; i < obj.countComponents(); i++) descriptions.add(new AccessDescription(obj.getComponentAt(i)));
    } catch (CodingException e) {
      throw new X509ExtensionException("Invalid AuthorityInfoAccess: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    SEQUENCE seq = new SEQUENCE();
    try {
      for (AccessDescription d : descriptions) seq.addComponent(d.toASN1Object());
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
    return seq;
  }

  /** The AccessDescription objects. */
  public Enumeration getAccessDescriptions() { return descriptions.elements(); }

  public String toString() { return descriptions.toString(); }
}
