/*
 * Holds one capability: an object identifier plus optional parameters. decode reads them from a
 * SEQUENCE and toASN1Object writes them back, leaving out absent parameters.
 */
package iaik.smime.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.CryptoUtils;

/**
 * A single capability of the SMIMECapabilities attribute.
 * <pre>
 *     SMIMECapability ::= SEQUENCE {
 *       capabilityID OBJECT IDENTIFIER,
 *       parameters ANY DEFINED BY capabilityID OPTIONAL }
 * </pre>
 */
public class SMIMECapability implements ASN1Type {

  /** The capability id. */
  private ObjectID capabilityID;

  /** The parameters, may be null. */
  private ASN1Object parameters;

  /**
   * Creates an empty SMIMECapability, to be filled by decode.
   */
  public SMIMECapability() {
  }

  /**
   * Creates a SMIMECapability for the given capability id.
   *
   * @param capabilityID the capability id, e.g. the ObjectID of an algorithm
   */
  public SMIMECapability(ObjectID capabilityID) {
    this.capabilityID = capabilityID;
  }

  public void decode(ASN1Object obj) throws CodingException {
    capabilityID = (ObjectID) obj.getComponentAt(0);
    // A missing second component is stored as null, which toASN1Object and equals both treat as
    // absent.
    parameters = (obj.countComponents() > 1) ? obj.getComponentAt(1) : null;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    // The identifier goes first, at index 0, where decode expects it.
    seq.addComponent(capabilityID);
    if (parameters != null) {
      seq.addComponent(parameters);
    }
    return seq;
  }

  public ObjectID getCapabilityID() {
    return capabilityID;
  }

  public void setParameters(ASN1Object parameters) {
    this.parameters = parameters;
  }

  public boolean equals(Object o) {
    if (!(o instanceof SMIMECapability)) {
      return false;
    }
    SMIMECapability other = (SMIMECapability) o;
    if (!capabilityID.equals(other.capabilityID)) {
      return false;
    }
    // Two capabilities are equal only if both lack parameters or both have them. Comparing the DER
    // encodings byte by byte matches parameters by content rather than by object identity.
    if (parameters == null || other.parameters == null) {
      return parameters == other.parameters;
    }
    return CryptoUtils.equalsBlock(DerCoder.encode(parameters), DerCoder.encode(other.parameters));
  }

  public int hashCode() {
    // Only the identifier is hashed, which stays consistent with equals because equal capabilities
    // always share it.
    return capabilityID.hashCode();
  }

  public String toString() {
    StringBuffer buf = new StringBuffer("capabilityID: ").append(capabilityID.getName());
    if (parameters != null) {
      buf.append("\nparameters: ").append(parameters);
    }
    return buf.toString();
  }

}
