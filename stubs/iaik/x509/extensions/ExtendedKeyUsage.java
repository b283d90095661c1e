/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import java.util.Arrays;

/** ExtKeyUsageSyntax ::= SEQUENCE OF KeyPurposeId (OBJECT IDENTIFIER). */
public class ExtendedKeyUsage extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.37", "ExtendedKeyUsage");
  public static final ObjectID anyExtendedKeyUsage = new ObjectID("2.5.29.37.0", "anyExtendedKeyUsage");
  public static final ObjectID serverAuth = new ObjectID("1.3.6.1.5.5.7.3.1", "serverAuth");
  public static final ObjectID clientAuth = new ObjectID("1.3.6.1.5.5.7.3.2", "clientAuth");
  public static final ObjectID codeSigning = new ObjectID("1.3.6.1.5.5.7.3.3", "codeSigning");
  public static final ObjectID emailProtection = new ObjectID("1.3.6.1.5.5.7.3.4", "emailProtection");
  public static final ObjectID timeStamping = new ObjectID("1.3.6.1.5.5.7.3.8", "timeStamping");
  public static final ObjectID ocspSigning = new ObjectID("1.3.6.1.5.5.7.3.9", "OCSPSigning");
  private ObjectID[] purposes = new ObjectID[0];

  public ExtendedKeyUsage() {}

  public ExtendedKeyUsage(ObjectID purpose) { purposes = new ObjectID[] { purpose }; }

  public ExtendedKeyUsage(ObjectID[] purposes) { this.purposes = purposes; }

  public ObjectID getObjectID() { return oid; }

  public void init(ASN1Object obj) {
    try {
      purposes = new ObjectID[obj.countComponents()];
      for (int i = 0; i < purposes.length; i++) purposes[i] = (ObjectID) obj.getComponentAt(i);
    } catch (CodingException e) {
      // A component that cannot be read ends here in IllegalArgumentException, and one that is not
      // an OBJECT IDENTIFIER in ClassCastException, where IAIK's ExtendedKeyUsage.init reports
      // X509ExtensionException.
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.setValue(purposes);
    return seq;
  }

  public ObjectID[] getKeyPurposeIDs() { return purposes; }

  public String toString() { return Arrays.toString(purposes); }
}
