/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.extensions;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralNames;
import iaik.utils.Util;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.math.BigInteger;

/**
 * AuthorityKeyIdentifier ::= SEQUENCE { keyIdentifier [0] IMPLICIT OCTET STRING OPTIONAL,
 * authorityCertIssuer [1] IMPLICIT GeneralNames OPTIONAL, authorityCertSerialNumber [2] IMPLICIT INTEGER OPTIONAL }.
 */
public class AuthorityKeyIdentifier extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.35", "AuthorityKeyIdentifier");
  private byte[] keyIdentifier;
  private GeneralNames issuer;
  private BigInteger serial;

  public ObjectID getObjectID() { return oid; }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      for (int i = 0; i < obj.countComponents(); i++) {
        CON_SPEC cs = (CON_SPEC) obj.getComponentAt(i);
        int tag = cs.getAsnType().getTag();
        cs.forceImplicitlyTagged(tag == 0 ? ASN.OCTET_STRING : tag == 1 ? ASN.SEQUENCE : ASN.INTEGER);
        ASN1Object v = (ASN1Object) cs.getValue();
        if (tag == 0) keyIdentifier = (byte[]) v.getValue();
        else if (tag == 1) issuer = new GeneralNames(v);
        else serial = (BigInteger) v.getValue();
      }
    } catch (CodingException e) {
      throw new X509ExtensionException("Invalid AuthorityKeyIdentifier: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    SEQUENCE seq = new SEQUENCE();
    try {
      if (keyIdentifier != null) seq.addComponent(new CON_SPEC(0, new OCTET_STRING(keyIdentifier), true));
      if (issuer != null) seq.addComponent(new CON_SPEC(1, issuer.toASN1Object(), true));
      if (serial != null) seq.addComponent(new CON_SPEC(2, new INTEGER(serial), true));
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
    return seq;
  }

  /** The key identifier, or null. */
  public byte[] getKeyIdentifier() { return keyIdentifier; }

  /** The issuer names of the authority's certificate, or null. */
  public GeneralNames getAuthorityCertIssuer() { return issuer; }

  /** The serial number of the authority's certificate, or null. */
  public BigInteger getAuthorityCertSerialNumber() { return serial; }

  public String toString() {
    return "keyIdentifier=" + Util.toString(keyIdentifier) + (issuer != null ? ", authorityCertIssuer=" + issuer : "")
        + (serial != null ? ", authorityCertSerialNumber=" + serial : "");
  }
}
