/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;

import java.util.ArrayList;
import java.util.List;

/**
 * DistributionPoint ::= SEQUENCE { distributionPoint [0] DistributionPointName OPTIONAL,
 * reasons [1] ReasonFlags OPTIONAL, cRLIssuer [2] GeneralNames OPTIONAL }, with
 * DistributionPointName ::= CHOICE { fullName [0] GeneralNames, nameRelativeToCRLIssuer [1] RDN }.
 */
public class DistributionPoint implements ASN1Type {
  private ASN1Object asn;
  private GeneralNames fullName, crlIssuer;

  public DistributionPoint(ASN1Object obj) throws CodingException { decode(obj); }

  public void decode(ASN1Object obj) throws CodingException {
    asn = obj;
    fullName = crlIssuer = null;
    // Only fullName and cRLIssuer are read; the reasons [1] field and a nameRelativeToCRLIssuer
    // are skipped, while IAIK's DistributionPoint also gives the reason flags.
    for (int i = 0; i < obj.countComponents(); i++) {
      CON_SPEC cs = (CON_SPEC) obj.getComponentAt(i);
      int tag = cs.getAsnType().getTag();
      if (tag == 0) {
        CON_SPEC name = (CON_SPEC) cs.getValue();
        if (name.getAsnType().getTag() == 0) {
          name.forceImplicitlyTagged(ASN.SEQUENCE);
          fullName = new GeneralNames((ASN1Object) name.getValue());
        }
      } else if (tag == 2) {
        cs.forceImplicitlyTagged(ASN.SEQUENCE);
        crlIssuer = new GeneralNames((ASN1Object) cs.getValue());
      }
    }
  }

  /** The structure as read. */
  public ASN1Object toASN1Object() { return asn; }

  /** The first directoryName of the cRLIssuer, or null. */
  public Name getCrlIssuerName() {
    GeneralName[] n = crlIssuer == null ? new GeneralName[0] : crlIssuer.getNames(GeneralName.directoryName);
    return n.length == 0 ? null : (Name) n[0].getName();
  }

  /** The URIs of the full distribution point name (empty if none). */
  public String[] getDistributionPointNameURIs() {
    List<String> res = new ArrayList<String>();
    if (fullName != null)
      for (GeneralName n : fullName.getNames(GeneralName.uniformResourceIdentifier)) res.add((String) n.getName());
    return res.toArray(new String[0]);
  }

  public String toString() { return String.valueOf(fullName); }
}
