/*
 * Reads and writes a PKMACValue: the algorithm identifier and the MAC bits are decoded from a
 * received SEQUENCE and encoded back in the same order.
 */
package pl.pelritec.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

/**
 * Represents ASN.1
 * <pre>
 * PKMACValue ::= SEQUENCE {
 *    algId  AlgorithmIdentifier,
 *    value  BIT STRING }
 * </pre>
 * algId is normally id-PasswordBasedMac with PBMParameter; value is the MAC over the DER of the
 * publicKey of POPOSigningKeyInput.
 */
public class PKMACValue implements ASN1Type {

    private AlgorithmID algId;
    private BIT_STRING value;

    /**
     * The only constructor decodes, so both fields are set before the object can reach
     * toASN1Object.
     */
    public PKMACValue(ASN1Object pKMACValue) throws CodingException {
        decode(pKMACValue);
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(algId.toASN1Object());
        seq.addComponent(value);
        return seq;
    }

    public void decode(ASN1Object pKMACValue) throws CodingException {
        algId = new AlgorithmID(pKMACValue.getComponentAt(0));
        // A second component of another type raises ClassCastException, not CodingException.
        value = (BIT_STRING) pKMACValue.getComponentAt(1);
    }

    public String toString() {
        return "\nalgId: " + algId + "\nvalue: " + value;
    }
}
