/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.X509Certificate;
import java.math.BigInteger;

/** IssuerSerial ::= SEQUENCE { issuer GeneralNames, serial INTEGER, issuerUID BIT STRING OPTIONAL }. */
public class IssuerSerial {
  private GeneralNames issuer;
  private BigInteger serial;
  private ASN1Object issuerUID;

  /** The issuer name (as directoryName) and serial number of the certificate. */
  public IssuerSerial(X509Certificate cert) {
    issuer = new GeneralNames(new GeneralName(GeneralName.directoryName, cert.getIssuerDN()));
    serial = cert.getSerialNumber();
  }

  public IssuerSerial(ASN1Object obj) throws CodingException {
    issuer = new GeneralNames(obj.getComponentAt(0));
    serial = (BigInteger) obj.getComponentAt(1).getValue();
    if (obj.countComponents() > 2) issuerUID = obj.getComponentAt(2);
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(issuer.toASN1Object());
    seq.addComponent(new INTEGER(serial));
    if (issuerUID != null) seq.addComponent(issuerUID);
    return seq;
  }

  public String toString() { return "issuer: " + issuer + ", serial: " + serial; }
}
