/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.attr.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

/** RoleSyntax ::= SEQUENCE { roleAuthority [0] IMPLICIT GeneralNames OPTIONAL, roleName [1] GeneralName }. */
public class Role {
  public static final ObjectID oid = new ObjectID("2.5.4.72", "role");
  private GeneralNames roleAuthority;
  private GeneralName roleName;

  public Role(ASN1Object obj) throws CodingException {
    for (int i = 0; i < obj.countComponents(); i++) {
      CON_SPEC cs = (CON_SPEC) obj.getComponentAt(i);
      if (cs.getAsnType().getTag() == 0) {
        cs.forceImplicitlyTagged(ASN.SEQUENCE);
        roleAuthority = new GeneralNames((ASN1Object) cs.getValue());
      } else {
        roleName = new GeneralName((ASN1Object) cs.getValue());
      }
    }
  }

  /** The authority that assigned the role, or null. */
  public GeneralNames getRoleAuthority() { return roleAuthority; }

  public GeneralName getRoleName() { return roleName; }

  public String toString() { return "role: " + roleName + (roleAuthority != null ? ", authority: " + roleAuthority : ""); }
}
