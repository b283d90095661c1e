/*
 * Keeps an ordered list of OtherCertID references and maps it to and from an ASN.1 SEQUENCE of
 * their encodings. The constructors build one reference per certificate, in array order. decode
 * adds one per SEQUENCE component, and toASN1Object writes them back in list order.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class CompleteCertificateRefs implements ASN1Type {

    public static final ObjectID CompleteCertificateRefsID =
        new ObjectID("1.2.840.113549.1.9.16.2.21");

    /**
     * Initialized at declaration so the constructors and decode can append directly; because
     * decode appends, decoding twice into one object keeps both sets.
     */
    private Collection<OtherCertID> certificateRefs = new ArrayList<OtherCertID>();

    public CompleteCertificateRefs(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public CompleteCertificateRefs(X509Certificate[] certificates) throws CertificateEncodingException, NoSuchAlgorithmException {
        for(X509Certificate cert:certificates) {
            certificateRefs.add(new OtherCertID(cert));
        }
    }


    /**
     * JDK certificates are re-parsed from their DER encoding into IAIK certificates before each
     * OtherCertID is built.
     */
    public CompleteCertificateRefs(java.security.cert.X509Certificate[] certificates) throws NoSuchAlgorithmException, CertificateException, CodingException {
        for(java.security.cert.X509Certificate cert:certificates)
            certificateRefs.add(new OtherCertID(new X509Certificate(cert.getEncoded())));
    }


    /**
     * Returns the live collection, so adding or removing entries changes what toASN1Object
     * encodes.
     */
    public Collection<OtherCertID> getCertificateRefs() {
        return certificateRefs;
    }
    
    @SuppressWarnings("unchecked")
    public void decode(ASN1Object obj) throws CodingException {
        // Rejects a non-SEQUENCE before any reference is added, so a failed decode leaves the list
        // unchanged.
        if(obj instanceof SEQUENCE == false)
            throw new CodingException("Error decoding CompleteCertificateRefs!");
        SEQUENCE completeCertificateRefs = (SEQUENCE)obj;

        int size = completeCertificateRefs.countComponents();

        for(int i=0;i<size;i++) {
            ASN1Object asn1o = completeCertificateRefs.getComponentAt(i);
            OtherCertID otherCertID = new OtherCertID(asn1o);
            certificateRefs.add(otherCertID);
        }
    }

    public ASN1Object toASN1Object() throws CodingException {
        try {
            SEQUENCE completeCertificateRefs = new SEQUENCE();

            // An empty list yields an empty SEQUENCE rather than an error.
            if(certificateRefs.size()>0) {
                for(OtherCertID cert:certificateRefs) {
                    completeCertificateRefs.addComponent(cert.toASN1Object());
                }
            }

            return completeCertificateRefs;

        } catch (Exception ex) {
            // Any failure while encoding a reference is rethrown as a CodingException that carries
            // only the message.
            throw new CodingException(ex.getMessage());
        }
    }

    @Override
    public String toString() {
        // Produces a bracketed list such as [a, b], using each OtherCertID's toString.
        return Arrays.deepToString(certificateRefs.toArray());
    }
    

}
