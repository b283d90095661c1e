/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.extensions.qualified.structures.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.qualified.structures.QCStatementInfo;

/** ETSI QcRetentionPeriod ::= INTEGER (years), kept as read. */
public class QcEuRetentionPeriod extends QCStatementInfo {
  public static final ObjectID statementID = new ObjectID("0.4.0.1862.1.3", "QcEuRetentionPeriod");
  private ASN1Object value;

  public ObjectID getStatementID() { return statementID; }

  /**
   * The INTEGER is stored without being parsed, so this stub has no accessor for the number of
   * years, which IAIK's QcEuRetentionPeriod returns.
   */
  public void decode(ASN1Object obj) { value = obj; }

  public ASN1Object toASN1Object() { return value; }

  public String toString() { return String.valueOf(value); }
}
