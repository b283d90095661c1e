package pl.pelritec.cmp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;

/**
 * CMP PKIHeader.
 */
public class PKIHeader implements ASN1Type
{
    /**
     * Protocol version number 2, for passing to the constructor or to setPvno.
     */
    public static final INTEGER PVNO_2 = new INTEGER(2);
    /**
     * pvno, sender and recipient are written and printed without null checks, so toASN1Object and
     * toString need all three set. The optional fields below map to context tags 0 to 8 in
     * declaration order.
     */
    private INTEGER pvno;
    private GeneralName sender;
    private GeneralName recipient;
    private GeneralizedTime messageTime;
    private AlgorithmID protectionAlg;
    private OCTET_STRING senderKID;
    private OCTET_STRING recipKID;
    private OCTET_STRING transactionID;
    private OCTET_STRING senderNonce;
    private OCTET_STRING recipNonce;
    private PKIFreeText freeText;
    /**
     * Kept in ASN.1 form. getGeneralInfo parses it again into InfoTypeAndValue objects on every
     * call.
     */
    private SEQUENCE generalInfo;

    /**
     * Creates an empty PKIHeader object.
     */
    public PKIHeader() {}

    /**
     * Creates a PKIHeader object with given values of required fields.
     * @param pvno version number
     * @param sender sender's address
     * @param recipient recipient's address
     */
    public PKIHeader(INTEGER pvno, GeneralName sender, GeneralName recipient)
    {
        this.pvno = pvno;
        this.sender = sender;
        this.recipient = recipient;
    }

    /**
     * Creates a PKIHeader object from a PKIHeader ASN.1 object.
     * @param pKIHeader a PKIHeader ASN.1 object
     * @throws CodingException if some of decode methods failed
     */
    public PKIHeader(ASN1Object pKIHeader) throws CodingException {
        decode(pKIHeader);
    }

    /**
     * Sets version number.
     * @param pvno version number
     */
    public void setPvno(INTEGER pvno) {
        this.pvno = pvno;
    }

    /**
     * Gets version number.
     * @return current version number
     */
    public INTEGER getPvno() {
        return pvno;
    }

    /**
     * Sets sender's address.
     * @param sender sender's address
     */
    public void setSender(GeneralName sender) {
        this.sender = sender;
    }

    /**
     * Gets sender's address.
     * @return sender's address
     */
    public GeneralName getSender() {
        return sender;
    }

    /**
     * Sets recipient's address.
     * @param recipient recipient's address
     */
    public void setRecipient(GeneralName recipient) {
        this.recipient = recipient;
    }

    /**
     * Gets recipient's address.
     * @return recipient's address
     */
    public GeneralName getRecipient() {
        return recipient;
    }

    /**
     * Sets time of header creation.
     * @param messageTime a time of header creation
     */
    public void setMessageTime(GeneralizedTime messageTime) {
        this.messageTime = messageTime;
    }

    /**
     * Gets time of header creation.
     * @return header creation's time
     */
    public GeneralizedTime getMessageTime() {
        return messageTime;
    }

    /**
     * Sets protection algorithm.
     * @param protectionAlg protection algorithm
     */
    public void setProtectionAlg(AlgorithmID protectionAlg) {
        this.protectionAlg = protectionAlg;
    }

    /**
     * Gets protection algorithm.
     * @return protection algorithm
     */
    public AlgorithmID getProtectionAlg() {
        return protectionAlg;
    }

    /**
     * Sets sender's key identifier.
     * @param senderKID sender's key identifier
     */
    public void setSenderKID(OCTET_STRING senderKID) {
        this.senderKID = senderKID;
    }

    /**
     * Gets sender's key identifier.
     * @return sender's key identifier
     */
    public OCTET_STRING getSenderKID() {
        return this.senderKID;
    }

    /**
     * Sets recipient's key identifier.
     * @param recipKID recipient's key identifier
     */
    public void setRecipKID(OCTET_STRING recipKID) {
        this.recipKID = recipKID;
    }

    /**
     * Gets recipient's key identifier.
     * @return recipient's key identifier
     */
    public OCTET_STRING getRecipKID() {
        return recipKID;
    }

    /**
     * Sets transaction identifier.
     * @param transactionID transaction identifier
     */
    public void setTransactionID(OCTET_STRING transactionID) {
        this.transactionID = transactionID;
    }

    /**
     * Gets transaction identifier.
     * @return transaction identifier
     */
    public OCTET_STRING getTransactionID() {
        return transactionID;
    }

    /**
     * Sets sender's nonce.
     * @param senderNonce sender's nonce
     */
    public void setSenderNonce(OCTET_STRING senderNonce) {
        this.senderNonce = senderNonce;
    }

    /**
     * Gets sender's nonce.
     * @return senderNonce sender's nonce
     */
    public OCTET_STRING getSenderNonce() {
        return senderNonce;
    }

    /**
     * Sets recipient's nonce.
     * @param recipNonce recipient's nonce
     */
    public void setRecipNonce(OCTET_STRING recipNonce) {
        this.recipNonce = recipNonce;
    }

    /**
     * Gets recipient's nonce.
     * @return recipient's nonce
     */
    public OCTET_STRING getRecipNonce() {
        return recipNonce;
    }

    /**
     * Sets free text.
     * @param freeText free text content
     */
    public void setFreeText(PKIFreeText freeText) {
        this.freeText = freeText;
    }

    /**
     * Gets free text.
     * @return free text content
     */
    public PKIFreeText getFreeText() {
        return freeText;
    }

    /**
     * Sets general info.
     * @param infoTypeAndValues general info
     * @throws CodingException if wrong InfoTypeAndValue object values are set
     */
    public void setGeneralInfo(InfoTypeAndValue[] infoTypeAndValues) throws CodingException {
        // Replaces every stored entry at once; there is no way to add a single entry.
        generalInfo = (SEQUENCE) ASN.createSequenceOf(infoTypeAndValues);
    }

    /**
     * Gets value of desired InfoTypeAndValue.
     * @return ASN.1 object with desired InfoTypeAndValue if it exists,
     * or null value if there's no such InfoTypeAndValue in generalInfo.
     * @throws CodingException if an ASN.1 coding exception occure
     */
    public ASN1Object getGeneralInfo(ObjectID oid) throws CodingException {

        // Returns the value of the first entry whose type equals oid, so with duplicate types the
        // later ones are never returned. Returns null both when generalInfo is unset and when no
        // type matches.
        ASN1Object result = null;

        InfoTypeAndValue[] infos = getGeneralInfo();
        if (infos != null) {
            for (int i = 0; i < infos.length; i++) {
                if (infos[i].getType().equals(oid))
                    return infos[i].getValue();
            }
        }

        return result;
    }

    /**
     * Gets general info's.
     * @return general info's, InfoTypeAndValue objects.
     * @throws CodingException if an ASN.1 coding exception occure
     */
    public InfoTypeAndValue[] getGeneralInfo() throws CodingException {
        InfoTypeAndValue[] infoTypeAndValue;

        // An unset generalInfo gives null, while an empty SEQUENCE gives an array of length 0.
        // Callers must handle both.
        if (generalInfo == null) {
            infoTypeAndValue = null;
        } else {
            ASN1Type[] parsed = ASN.parseSequenceOf(generalInfo, InfoTypeAndValue.class);
            infoTypeAndValue = new InfoTypeAndValue[parsed.length];
            for (int i = 0; i < parsed.length; i++) {
                infoTypeAndValue[i] = (InfoTypeAndValue) parsed[i];
            }
        }

        return infoTypeAndValue;
    }


    /**
     * Creates PKIHeader ASN.1 object representing the current value of
     * PKIHeader object.
     * @return PKIHeader ASN.1 object
     * @throws CodingException if an ASN.1 coding exception occure
     */
    public ASN1Object toASN1Object() throws CodingException {
        // Components go out in the fixed order pvno, sender, recipient, then tags 0 to 8
        // ascending. decode reads them back positionally in exactly this order, so the two methods
        // must change together.
        SEQUENCE header = new SEQUENCE();
        header.addComponent(pvno);
        header.addComponent(sender.toASN1Object());
        header.addComponent(recipient.toASN1Object());

        if (messageTime != null) {
            // Each optional field is wrapped in its context tag. decode expects the same tag
            // number and value type when reading it back.
            header.addComponent(new CON_SPEC(0, messageTime));
        }

        if (protectionAlg != null) {
            header.addComponent(new CON_SPEC(1, protectionAlg.toASN1Object()));
        }

        if (senderKID != null) {
            header.addComponent(new CON_SPEC(2, senderKID));
        }

        if (recipKID != null) {
            header.addComponent(new CON_SPEC(3, recipKID));
        }

        if (transactionID != null) {
            header.addComponent(new CON_SPEC(4, transactionID));
        }

        if (senderNonce != null) {
            header.addComponent(new CON_SPEC(5, senderNonce));
        }

        if (recipNonce != null) {
            header.addComponent(new CON_SPEC(6, recipNonce));
        }

        if (freeText != null) {
            header.addComponent(new CON_SPEC(7, freeText.toASN1Object()));
        }

        if (generalInfo != null) {
            header.addComponent(new CON_SPEC(8, generalInfo));
        }

        return header;
    }


    /**
     * Initializes the PKIHeader object with the specified ASN.1 object.
     * @param pKIHeader a PKIHeader ASN.1 object
     * @throws CodingException if some of decode methods failed
     */
    public void decode(ASN1Object pKIHeader) throws CodingException {
        // The first three components are taken by position and are mandatory. Each optional field
        // is consumed only if the next component is a CON_SPEC with the expected tag, and i
        // advances only on a match.
        int size = pKIHeader.countComponents();
        int i = 0;
        pvno = (INTEGER) pKIHeader.getComponentAt(i++);
        sender = new GeneralName(pKIHeader.getComponentAt(i++));
        recipient = new GeneralName(pKIHeader.getComponentAt(i++));

        // Tags must ascend. For components [pvno, sender, recipient, [2], [1]], senderKID is read
        // and i becomes 4. The later checks look only for tags 3 to 8, so [1] is never read.
        if (i < size) {
            if (pKIHeader.getComponentAt(i) instanceof CON_SPEC) {
                // 0
                CON_SPEC cs = (CON_SPEC) pKIHeader.getComponentAt(i);
                // The value is cast to the field's type, so a tagged value of another type fails
                // with ClassCastException rather than CodingException.
                if (cs.getAsnType().getTag() == 0) {
                    messageTime = (GeneralizedTime) cs.getValue();
                    i++;
                }
            }
        }

        if (i < size) {
            if (pKIHeader.getComponentAt(i) instanceof CON_SPEC) {
                // 1
                CON_SPEC cs = (CON_SPEC) pKIHeader.getComponentAt(i);
                if (cs.getAsnType().getTag() == 1) {
                    protectionAlg = new AlgorithmID((ASN1Object) cs.getValue());
                    i++;
                }
            }
        }

        if (i < size) {
            if (pKIHeader.getComponentAt(i) instanceof CON_SPEC) {
                // 2
                CON_SPEC cs = (CON_SPEC) pKIHeader.getComponentAt(i);
                if (cs.getAsnType().getTag() == 2) {
                    senderKID = (OCTET_STRING) cs.getValue();
                    i++;
                }
            }
        }

        if (i < size) {
            if (pKIHeader.getComponentAt(i) instanceof CON_SPEC) {
                // 3
                CON_SPEC cs = (CON_SPEC) pKIHeader.getComponentAt(i);
                if (cs.getAsnType().getTag() == 3) {
                    recipKID = (OCTET_STRING) cs.getValue();
                    i++;
                }
            }
        }

        if (i < size) {
            if (pKIHeader.getComponentAt(i) instanceof CON_SPEC) {
                // 4
                CON_SPEC cs = (CON_SPEC) pKIHeader.getComponentAt(i);
                if (cs.getAsnType().getTag() == 4) {
                    transactionID = (OCTET_STRING) cs.getValue();
                    i++;
                }
            }
        }

        if (i < size) {
            if (pKIHeader.getComponentAt(i) instanceof CON_SPEC) {
                // 5
                CON_SPEC cs = (CON_SPEC) pKIHeader.getComponentAt(i);
                if (cs.getAsnType().getTag() == 5) {
                    senderNonce = (OCTET_STRING) cs.getValue();
                    i++;
                }
            }
        }

        if (i < size) {
            if (pKIHeader.getComponentAt(i) instanceof CON_SPEC) {
                // 6
                CON_SPEC cs = (CON_SPEC) pKIHeader.getComponentAt(i);
                if (cs.getAsnType().getTag() == 6) {
                    recipNonce = (OCTET_STRING) cs.getValue();
                    i++;
                }
            }
        }

        if (i < size) {
            if (pKIHeader.getComponentAt(i) instanceof CON_SPEC) {
                // 7
                CON_SPEC cs = (CON_SPEC) pKIHeader.getComponentAt(i);
                if (cs.getAsnType().getTag() == 7) {
                    freeText = new PKIFreeText((ASN1Object) cs.getValue());
                    i++;
                }
            }
        }

        if (i < size) {
            if (pKIHeader.getComponentAt(i) instanceof CON_SPEC) {
                // 8
                CON_SPEC cs = (CON_SPEC) pKIHeader.getComponentAt(i);
                if (cs.getAsnType().getTag() == 8) {
                    // Tag 8 is the last optional field, so i is not advanced and any components
                    // after it are not read.
                    generalInfo = (SEQUENCE) cs.getValue();
                }
            }
        }
    }


    /**
     * Creates String representation of all header fields.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("\npvno: " + pvno.toString());
        sb.append("\nsender: " + sender.toString());
        sb.append("\nrecipient: " + recipient.toString());

        if (messageTime != null) {
            sb.append("\nmessageTime: " + messageTime.getValue().toString());
        }

        if (protectionAlg != null) {
            sb.append("\nprotectionAlg: ");
            // Any exception from the algorithm's toString is dropped, which leaves the label with
            // no value after it.
            try {
                sb.append(protectionAlg.toString());
            } catch (Exception e) {}
        }

        if (senderKID != null) {
            sb.append("\nsenderKID: " + senderKID.toString());
        }

        if (recipKID != null) {
            sb.append("\nrecipKID: " + recipKID.toString());
        }

        if (transactionID != null) {
            sb.append("\ntransactionID: " + transactionID.toString());
        }

        if (senderNonce != null) {
            sb.append("\nsenderNonce: " + senderNonce.toString());
        }

        if (recipNonce != null) {
            sb.append("\nrecipNonce: " + recipNonce.toString());
        }

        if (freeText != null) {
            sb.append("\nfreeText: " + freeText.getValue().toString());
        }

        if (generalInfo != null) {
            InfoTypeAndValue[] infoTypeAndValue;
            StringBuffer infoBuffer = new StringBuffer("\ngeneralInfo: ");

            // Parse failures are written as "error" rather than thrown, so printing a header with
            // malformed generalInfo still returns text.
            try {
                infoTypeAndValue = getGeneralInfo();
                for (int i = 0; i < infoTypeAndValue.length; i++) {
                    // Entries are numbered from 1.
                    infoBuffer.append("\n" + (i + 1) + ") " + infoTypeAndValue[i].toString());
                }
            } catch (Exception e) {
                infoBuffer.append("error");
            }

            sb.append(infoBuffer);
        }

        return sb.toString();
    }
}
