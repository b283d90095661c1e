/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.util.Arrays;

/** SubjectDirectoryAttributes ::= SEQUENCE SIZE (1..MAX) OF Attribute. */
public class SubjectDirectoryAttributes extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.9", "SubjectDirectoryAttributes");
  private Attribute[] attributes = new Attribute[0];

  public SubjectDirectoryAttributes() {}

  public SubjectDirectoryAttributes(Attribute[] attributes) { this.attributes = attributes; }

  public ObjectID getObjectID() { return oid; }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      attributes = new Attribute[obj.countComponents()];
      for (int i = 0; i < attributes.length; i++) {
        attributes[i] = new Attribute();
        attributes[i].decode(obj.getComponentAt(i));
      }
    } catch (CodingException e) {
      throw new X509ExtensionException("Invalid SubjectDirectoryAttributes: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    SEQUENCE seq = new SEQUENCE();
    try {
      for (Attribute a : attributes) seq.addComponent(a.toASN1Object());
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
    return seq;
  }

  public Attribute[] getAttributes() { return attributes; }

  public String toString() { return Arrays.toString(attributes); }
}
