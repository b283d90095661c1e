/*
 * Holds one commitment type identifier and encodes it as a one-element SEQUENCE. The static
 * ObjectIDs are six predefined values for the constructor, and decode reads back only the first
 * component.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class CommitmentTypeIndication implements ASN1Type{

    public static ObjectID objectID = new ObjectID ("1.2.840.113549.1.9.16.2.16",
            "commitmentType");

    public static ObjectID proofOfOrigin = new ObjectID ("1.2.840.113549.1.9.16.6.1",
            "proofOfOrigin");
    public static ObjectID proofOfReceipt = new ObjectID ("1.2.840.113549.1.9.16.6.2",
            "proofOfReceipt");
    public static ObjectID proofOfDelivery = new ObjectID ("1.2.840.113549.1.9.16.6.3",
            "proofOfDelivery");
    public static ObjectID proofOfSender = new ObjectID ("1.2.840.113549.1.9.16.6.4",
            "proofOfSender");
    public static ObjectID proofOfApproval = new ObjectID ("1.2.840.113549.1.9.16.6.5",
            "proofOfApproval");
    public static ObjectID proofOfCreation = new ObjectID ("1.2.840.113549.1.9.16.6.6",
            "proofOfCreation");

    private ObjectID commitmentTypeIdentifier;

    public CommitmentTypeIndication(ObjectID commitmentTypeIdentifier) {
        this.commitmentTypeIdentifier = commitmentTypeIdentifier;
    }

    public CommitmentTypeIndication(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public ObjectID getCommitmentTypeIdentifier() {
        return commitmentTypeIdentifier;
    }

    /**
     * Only the identifier is written, so the output is always SEQUENCE { oid } with no qualifiers.
     */
    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(this.commitmentTypeIdentifier);
        return seq;
    }

    public void decode(ASN1Object obj) throws CodingException {
        // Reads component 0 only and ignores any later components; a non-SEQUENCE input or a
        // non-OID first element throws ClassCastException.
        commitmentTypeIdentifier = (ObjectID)((SEQUENCE)obj).getComponentAt(0);
    }

}
