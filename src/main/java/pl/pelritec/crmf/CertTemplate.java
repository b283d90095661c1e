/*
 * Converts a CRMF CertTemplate between its tagged SEQUENCE and an array indexed by field tag.
 * decode strips each context tag, restores the universal type of implicitly tagged fields, and
 * stores the inner value at its tag number. toASN1Object wraps every non-null entry again, in
 * ascending tag order. Only subject and public key have setters, so any other field read by decode
 * is encoded back unchanged.
 */
package pl.pelritec.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.x509.PublicKeyInfo;

import java.security.InvalidKeyException;
import java.security.PublicKey;

/**
 * Represents ASN.1 (implicit tags; Name, a CHOICE, is tagged explicitly)
 * <pre>
 * CertTemplate ::= SEQUENCE {
 *    version      [0] Version               OPTIONAL,
 *    serialNumber [1] INTEGER               OPTIONAL,
 *    signingAlg   [2] AlgorithmIdentifier   OPTIONAL,
 *    issuer       [3] Name                  OPTIONAL,
 *    validity     [4] OptionalValidity      OPTIONAL,
 *    subject      [5] Name                  OPTIONAL,
 *    publicKey    [6] SubjectPublicKeyInfo  OPTIONAL,
 *    issuerUID    [7] UniqueIdentifier      OPTIONAL,
 *    subjectUID   [8] UniqueIdentifier      OPTIONAL,
 *    extensions   [9] Extensions            OPTIONAL }
 * </pre>
 * Fields without an accessor here are kept as decoded, so they are encoded back unchanged.
 */
public class CertTemplate implements ASN1Type {

    /** Universal type of each implicitly tagged field, by tag; null for the explicit Names. */
    private static final ASN[] TYPES = { ASN.INTEGER, ASN.INTEGER, ASN.SEQUENCE, null, ASN.SEQUENCE, null,
        ASN.SEQUENCE, ASN.BIT_STRING, ASN.BIT_STRING, ASN.SEQUENCE };

    /**
     * Slot n holds the untagged value of field [n], or null when the field is absent; the length
     * equals the number of known tags, 10.
     */
    private ASN1Object[] fields = new ASN1Object[TYPES.length];

    public CertTemplate() {
    }

    public CertTemplate(ASN1Object certTemplate) throws CodingException {
        decode(certTemplate);
    }

    public void setSubject(Name subject) {
        fields[5] = subject.toASN1Object();
    }

    public PublicKey getPublicKey() throws InvalidKeyException {
        return fields[6] == null ? null : PublicKeyInfo.getPublicKey(fields[6]);
    }

    public void setPublicKey(PublicKey publicKey) throws CodingException {
        // getEncoded of a public key gives its X.509 SubjectPublicKeyInfo DER, which is decoded
        // into a SEQUENCE and stored under tag 6.
        fields[6] = DerCoder.decode(publicKey.getEncoded());
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        for (int tag = 0; tag < fields.length; tag++) {
            // The CON_SPEC is implicit exactly when TYPES has a universal type for the tag, so [5]
            // subject is tagged explicitly and [6] publicKey implicitly. Going in ascending tag
            // order keeps the fields in the order the SEQUENCE defines.
            if (fields[tag] != null)
                seq.addComponent(new CON_SPEC(tag, fields[tag], TYPES[tag] != null));
        }
        return seq;
    }

    public void decode(ASN1Object certTemplate) throws CodingException {
        fields = new ASN1Object[TYPES.length];
        for (int i = 0; i < certTemplate.countComponents(); i++) {
            // Every component must be context-specific tagged, or the cast raises
            // ClassCastException. A repeated tag replaces the earlier value.
            CON_SPEC cs = (CON_SPEC) certTemplate.getComponentAt(i);
            int tag = cs.getAsnType().getTag();
            if (tag >= fields.length)
                throw new CodingException("Unknown CertTemplate field [" + tag + "].");
            // An implicit tag hides the universal type, so the type is restored from TYPES before
            // the value is read; e.g. [1] is read as an INTEGER.
            if (TYPES[tag] != null)
                cs.forceImplicitlyTagged(TYPES[tag]);
            fields[tag] = (ASN1Object) cs.getValue();
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int tag = 0; tag < fields.length; tag++) {
            if (fields[tag] != null)
                sb.append("\n[" + tag + "]: " + fields[tag]);
        }
        return sb.toString();
    }
}
