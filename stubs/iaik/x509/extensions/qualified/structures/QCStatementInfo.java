/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/** The statementInfo of a QCStatement; subclasses are bound to their statement id by QCStatement.register. */
public abstract class QCStatementInfo implements ASN1Type {
  public abstract ObjectID getStatementID();

  public abstract void decode(ASN1Object obj) throws CodingException;

  public abstract ASN1Object toASN1Object() throws CodingException;
}
