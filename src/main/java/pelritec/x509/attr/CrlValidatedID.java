/*
 * Identifies a CRL by hash, in one of two forms: a bare OCTET STRING, made by SHA-1 hashing an
 * X509CRL or taken as given, or an algorithm-and-value pair. toASN1Object writes crlHashValue when
 * it is set and otherwise hashAlg with otherHashValue. decode chooses the form by the type of the
 * first component. crlIdentifier is written after the hash when it is non-null.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509CRL;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;

public class CrlValidatedID implements ASN1Type {

    private SEQUENCE crlIdentifier;

    /*
    *    otherHash OtherHash
    */

    private OCTET_STRING crlHashValue = null;

    private OCTET_STRING otherHashValue = null;

    private AlgorithmID hashAlg;

    public CrlValidatedID(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /**
     * Sets the pair form; crlHashValue stays null, so toASN1Object takes the OtherHashAlgAndValue
     * branch.
     */
    public CrlValidatedID(AlgorithmID algID, byte[] hashValue) {
        this.hashAlg = algID;
        this.otherHashValue = new OCTET_STRING(hashValue);
    }

    public CrlValidatedID(X509CRL crl) throws NoSuchAlgorithmException, CRLException, CodingException {
        // SHA-1 over the whole DER encoding of the CRL, giving a 20-byte value.
        MessageDigest md = AlgorithmID.sha1.getMessageDigestInstance();

        this.crlHashValue = new OCTET_STRING(md.digest(crl.getEncoded()));
    }

    public CrlValidatedID(byte[] crlHashValue) {
        this.crlHashValue = new OCTET_STRING(crlHashValue);
    }

    //!!!! todo ERROR handling

    public void decode(ASN1Object obj) throws CodingException {

        SEQUENCE seq = (SEQUENCE)obj;

        // Any type other than OCTET_STRING or SEQUENCE leaves every field unchanged, and a second
        // component is never read.
        if(seq.getComponentAt(0) instanceof OCTET_STRING) {

            crlHashValue = (OCTET_STRING)seq.getComponentAt(0);

        } else if(seq.getComponentAt(0) instanceof SEQUENCE) {

            //OtherHashAlgAndValue
            SEQUENCE otherHashAlgAndValue = (SEQUENCE) seq.getComponentAt(0);

            hashAlg = new AlgorithmID(otherHashAlgAndValue.getComponentAt(0));

            otherHashValue = (OCTET_STRING)otherHashAlgAndValue.getComponentAt(1);
        }
    }


    /**
     * Holds a value only for the bare-hash form.
     */
    public byte[] getSha1HashValue() throws CodingException {
        try {
            return crlHashValue.getWholeValue();
        } catch (IOException ex) {
            throw new CodingException(ex.getMessage());
        }
    }

    public AlgorithmID getOtherHashAlgorithm() {
        return hashAlg;
    }

    /**
     * Holds a value only for the algorithm-and-value form.
     */
    public byte[] getOtherHashValue() throws CodingException {
        try {
            return otherHashValue.getWholeValue();
        } catch (IOException ex) {
            throw new CodingException(ex.getMessage());
        }
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();

        // When both forms are set, the bare hash wins.
        if(crlHashValue != null) {

            seq.addComponent(crlHashValue);

        } else {

            //OtherHashAlgAndValue
            SEQUENCE otherHashAlgAndValue = new SEQUENCE();

            otherHashAlgAndValue.addComponent(hashAlg.toASN1Object());
            otherHashAlgAndValue.addComponent(otherHashValue);

            seq.addComponent(otherHashAlgAndValue);
        }

        if(crlIdentifier != null)
            seq.addComponent(crlIdentifier);

        return seq;
    }
}
