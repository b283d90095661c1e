/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.extensions.qualified;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.qualified.structures.QCStatement;
import java.util.Arrays;

/** QCStatements ::= SEQUENCE OF QCStatement (RFC 3739). */
public class QCStatements extends V3Extension {
  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.3", "QCStatements");
  private QCStatement[] statements = new QCStatement[0];

  public ObjectID getObjectID() { return oid; }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      statements = (QCStatement[]) ASN.parseSequenceOf(obj, QCStatement.class);
    } catch (CodingException e) {
      throw new X509ExtensionException("Invalid QCStatements: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    try {
      return ASN.createSequenceOf(statements);
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
  }

  public QCStatement[] getQCStatements() { return statements; }

  public String toString() { return Arrays.toString(statements); }
}
