/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.util.Arrays;

/** CertificatePolicies ::= SEQUENCE SIZE (1..MAX) OF PolicyInformation. */
public class CertificatePolicies extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.32", "CertificatePolicies");
  private PolicyInformation[] policies = new PolicyInformation[0];

  public ObjectID getObjectID() { return oid; }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      policies = new PolicyInformation[obj.countComponents()];
      for (int i = 0; i < policies.length; i++) policies[i] = new PolicyInformation(obj.getComponentAt(i));
    } catch (CodingException e) {
      throw new X509ExtensionException("Invalid CertificatePolicies: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (PolicyInformation p : policies) seq.addComponent(p.toASN1Object());
    return seq;
  }

  public PolicyInformation[] getPolicyInformation() { return policies; }

  public String toString() { return Arrays.toString(policies); }
}
