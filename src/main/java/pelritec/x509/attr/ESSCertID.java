/*
 * Identifies a certificate by the SHA-1 hash of its DER encoding, plus an optional IssuerSerial,
 * encoded as SEQUENCE { certHash, issuerSerial }. Built from a certificate, it sets both fields.
 * Decoded, it sets issuerSerial only when a second component is present, and toASN1Object writes
 * it only when it is non-null.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;
import iaik.x509.attr.IssuerSerial;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;

public class ESSCertID implements ASN1Type {

    private OCTET_STRING certHash;

    private IssuerSerial issuerSerial;

    public ESSCertID(X509Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException {
        setCertHash(cert);
        issuerSerial = new IssuerSerial(cert);
    }

    public ESSCertID(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void setCertHash(X509Certificate cert)
            throws CertificateEncodingException, NoSuchAlgorithmException {
        // Looks up SHA-1 by the name "SHA1" from the installed providers and throws
        // NoSuchAlgorithmException if none supplies it; calling this replaces the hash but keeps
        // issuerSerial.
        MessageDigest md = MessageDigest.getInstance("SHA1");
        byte[] hash = md.digest(cert.getEncoded());
        certHash = new OCTET_STRING(hash);
    }

    public OCTET_STRING getCertHash() {
        return certHash;
    }

    public void decode(ASN1Object obj) throws CodingException {

        // Non-SEQUENCE input is rejected before any field is touched.
        if(obj instanceof SEQUENCE == false)
            throw new CodingException("Error decoding ESSCertID!");

        SEQUENCE essCertID = (SEQUENCE)obj;

        int size = essCertID.countComponents();

        // A first component that is not an OCTET_STRING throws ClassCastException.
        certHash = (OCTET_STRING)essCertID.getComponentAt(0);

        // Without a second component, issuerSerial keeps its earlier value, null on a freshly
        // decoded object.
        if(size>1)
            issuerSerial = new IssuerSerial(essCertID.getComponentAt(1));
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();

        seq.addComponent(certHash);

        if(issuerSerial != null)
            seq.addComponent(issuerSerial.toASN1Object());

        return seq;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\nESSCertID: ");
        // Relies on certHash being set, which holds after either constructor.
        sb.append("certHash: "+certHash.toString());
        if(issuerSerial != null)
            sb.append("\nissuerSerial: "+issuerSerial.toString());
        return sb.toString();
    }

}
