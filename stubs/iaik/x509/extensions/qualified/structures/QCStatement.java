/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.extensions.qualified.structures.etsi.QcEuCompliance;
import iaik.x509.extensions.qualified.structures.etsi.QcEuLimitValue;
import iaik.x509.extensions.qualified.structures.etsi.QcEuRetentionPeriod;
import java.util.HashMap;
import java.util.Map;

/**
 * QCStatement ::= SEQUENCE { statementId OBJECT IDENTIFIER, statementInfo ANY OPTIONAL }. The
 * info is parsed by the QCStatementInfo class registered for the id; other infos are kept as read.
 */
public class QCStatement implements ASN1Type {
  private static final Map<ObjectID, Class> REGISTRY = new HashMap<ObjectID, Class>();

  static {
    register(QCSyntaxV1.statementID, QCSyntaxV1.class);
    register(QCSyntaxV2.statementID, QCSyntaxV2.class);
    register(QcEuCompliance.statementID, QcEuCompliance.class);
    register(QcEuLimitValue.statementID, QcEuLimitValue.class);
    register(QcEuRetentionPeriod.statementID, QcEuRetentionPeriod.class);
  }

  private ObjectID statementID;
  private QCStatementInfo info;
  private ASN1Object rawInfo;

  public static void register(ObjectID statementID, Class infoClass) {
    synchronized (REGISTRY) {
      REGISTRY.put(statementID, infoClass);
    }
  }

  public ObjectID getStatementID() { return statementID; }

  public void decode(ASN1Object obj) throws CodingException {
    statementID = (ObjectID) obj.getComponentAt(0);
    info = null;
    rawInfo = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
    Class c;
    synchronized (REGISTRY) {
      c = REGISTRY.get(statementID);
    }
    if (c != null && rawInfo != null) {
      try {
        info = (QCStatementInfo) c.newInstance();
      } catch (Exception e) {
        throw new CodingException("Cannot create " + c.getName() + ": " + e);
      }
      info.decode(rawInfo);
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(statementID);
    ASN1Object i = info != null ? info.toASN1Object() : rawInfo;
    if (i != null) seq.addComponent(i);
    return seq;
  }

  public String toString() { return statementID.getNameAndID() + (info != null ? ": " + info : rawInfo != null ? ": " + rawInfo : ""); }
}
