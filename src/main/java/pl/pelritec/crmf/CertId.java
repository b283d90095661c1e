/*
 * Identifies a certificate by issuer name and serial number, converting between those fields and a
 * two-component SEQUENCE.
 */
package pl.pelritec.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;

import java.math.BigInteger;

/**
 * Represents ASN.1
 * <pre>
 * CertId ::= SEQUENCE {
 *    issuer           GeneralName,
 *    serialNumber     INTEGER }
 * </pre>
 */
public class CertId implements ASN1Type {

    private GeneralName issuer;
    private BigInteger serialNumber;

    /**
     * Leaves both fields null; decode must fill them before toASN1Object is called.
     */
    public CertId() {
    }

    public CertId(ASN1Object certId) throws CodingException {
        decode(certId);
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(issuer.toASN1Object());
        seq.addComponent(new INTEGER(serialNumber));
        return seq;
    }

    public void decode(ASN1Object certId) throws CodingException {
        issuer = new GeneralName(certId.getComponentAt(0));
        // The INTEGER's value is read as a BigInteger, so serial numbers of any length are kept
        // exactly.
        serialNumber = (BigInteger) certId.getComponentAt(1).getValue();
    }

    public String toString() {
        return "\nissuer: " + issuer + "\nserialNumber: " + serialNumber;
    }
}
