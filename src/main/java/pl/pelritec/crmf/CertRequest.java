/*
 * Holds one certificate request: a request id, a CertTemplate and optional controls. The int
 * constructor builds a request to send, while decode reads a received one and parses the template
 * and each control into their own classes. toASN1Object writes the same three parts back in order.
 */
package pl.pelritec.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * Represents ASN.1
 * <pre>
 * CertRequest ::= SEQUENCE {
 *    certReqId     INTEGER,
 *    certTemplate  CertTemplate,
 *    controls      Controls OPTIONAL }
 * Controls ::= SEQUENCE SIZE(1..MAX) OF AttributeTypeAndValue
 * </pre>
 */
public class CertRequest implements ASN1Type {

    private BigInteger certReqId;
    private CertTemplate certTemplate;
    private AttributeTypeAndValue[] controls;

    public CertRequest(int certReqId, CertTemplate certTemplate) {
        // The id is widened to BigInteger so that it has the same type as a decoded id; e.g. 0
        // encodes as INTEGER 0.
        this.certReqId = BigInteger.valueOf(certReqId);
        this.certTemplate = certTemplate;
    }

    public CertRequest(ASN1Object certRequest) throws CodingException {
        decode(certRequest);
    }

    public CertTemplate getCertTemplate() {
        return certTemplate;
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new INTEGER(certReqId));
        seq.addComponent(certTemplate.toASN1Object());
        // Controls are written only when at least one exists, since the Controls SEQUENCE must
        // hold one or more entries; a request built by the constructor has none.
        if (controls != null && controls.length > 0)
            seq.addComponent(ASN.createSequenceOf(controls));
        return seq;
    }

    public void decode(ASN1Object certRequest) throws CodingException {
        certReqId = (BigInteger) certRequest.getComponentAt(0).getValue();
        certTemplate = new CertTemplate(certRequest.getComponentAt(1));
        // Reset first, so a decode without a third component leaves no controls from earlier.
        controls = null;
        if (certRequest.countComponents() > 2) {
            // Each element is decoded as an AttributeTypeAndValue; the loop below copies the
            // returned ASN1Type array into the typed field.
            ASN1Type[] parsed = ASN.parseSequenceOf(certRequest.getComponentAt(2), AttributeTypeAndValue.class);
            controls = new AttributeTypeAndValue[parsed.length];
            for (int i = 0; i < parsed.length; i++)
                controls[i] = (AttributeTypeAndValue) parsed[i];
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("\ncertReqId: " + certReqId + "\ncertTemplate: " + certTemplate);
        if (controls != null)
            for (int i = 0; i < controls.length; i++)
                sb.append("\ncontrol: " + controls[i]);
        return sb.toString();
    }
}
