/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/** Statement info of id-qcs-pkixQCSyntax-v2 (SemanticsInformation), kept as read. */
public class QCSyntaxV2 extends QCStatementInfo {
  public static final ObjectID statementID = new ObjectID("1.3.6.1.5.5.7.11.2", "id-qcs-pkixQCSyntax-v2");
  private ASN1Object value;

  public ObjectID getStatementID() { return statementID; }

  public void decode(ASN1Object obj) { value = obj; }

  public ASN1Object toASN1Object() { return value; }

  public String toString() { return String.valueOf(value); }
}
