/*
 * Wraps a list of X.509 certificates as an ASN.1 SEQUENCE of their encodings, tagged by the static
 * objectID. Certificates come in through the array constructors, which convert each one in array
 * order, or through decode, which keeps the given SEQUENCE as is. toASN1Object hands that SEQUENCE
 * back, and getCertificates parses each component into an IAIK certificate. The SEQUENCE is the
 * only state, so decode or an array constructor must run before the other methods.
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

public class CertificateValues implements ASN1Type {

    public static ObjectID objectID = new ObjectID("1.2.840.113549.1.9.16.2.23",
            "id-aa-ets-certValues");

    private SEQUENCE certs;

    /**
     * Leaves certs null, so decode must be called before toASN1Object or getCertificates.
     */
    public CertificateValues() {

    }

    public CertificateValues(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public CertificateValues(X509Certificate[] _certs) throws CertificateEncodingException, NoSuchAlgorithmException, CodingException {
        certs = new SEQUENCE();

        for (int i = 0; i < _certs.length; i++) {
            certs.addComponent(_certs[i].toASN1Object());
        }
    }

    /**
     * Each JDK certificate is re-parsed from its DER encoding into an IAIK certificate before
     * conversion.
     */
    public CertificateValues(java.security.cert.X509Certificate[] _certs) throws NoSuchAlgorithmException, CodingException, CertificateException {
        certs = new SEQUENCE();

        for (int i = 0; i < _certs.length; i++) {
            certs.addComponent(new X509Certificate(_certs[i].getEncoded()).toASN1Object());
        }
    }

    public ASN1Object toASN1Object() throws CodingException {
        // Returns the held SEQUENCE itself, so later changes to it also change this object.
        return certs;
    }

    public void decode(ASN1Object obj) throws CodingException {
        // Throws ClassCastException for anything but a SEQUENCE; components are only checked
        // later, in getCertificates.
        certs = (SEQUENCE) obj;
    }

    public X509Certificate[] getCertificates() throws CertificateException {
        // The array size is the component count, so an empty SEQUENCE gives an empty array.
        X509Certificate[] certificates = new X509Certificate[certs.countComponents()];
        for (int i = 0; i < certs.countComponents(); i++) {
            X509Certificate cert = new X509Certificate(certs.getComponentAt(i));
            certificates[i] = cert;
        }
        return certificates;
    }
}
