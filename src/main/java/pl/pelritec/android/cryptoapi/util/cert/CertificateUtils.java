/*
 * Converts X.509 certificates between the IAIK class and the class produced by a shared
 * CertificateFactory. It also loads IAIK certificates from files or streams, wraps certificates in
 * CertificateEntry objects and finds one by common name. The factory is created once in the static
 * initializer and reused by every method that parses bytes into a JCA certificate. Loading methods
 * log errors and return null, while conversions report failures by throwing.
 */
package pl.pelritec.android.cryptoapi.util.cert;

import iaik.asn1.ObjectID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.pkcs11.CertificateEntry;
import pl.pelritec.android.cryptoapi.util.principal.PrincipalUtils;

public class CertificateUtils
{
    private static final Logger log = LoggerFactory.getLogger(CertificateUtils.class.getSimpleName());
    /**
     * Shared by the factory-based convert methods and set once by the static block.
     */
    private static CertificateFactory certificateFactory;

    static
    {
        // Tries the BC provider first and falls back to DRLCertFactory. If both lookups fail, the
        // RuntimeException aborts class initialization, so no method of the class can be used.
        try
        {
            certificateFactory = CertificateFactory.getInstance("X.509", "BC");
        }
        catch (Exception e)
        {
            try
            {
                certificateFactory = CertificateFactory.getInstance("X.509", "DRLCertFactory");
            }
            catch (Exception ex)
            {
                throw new RuntimeException("Bład podczas inicjalizowania fabryki certyfikatów", ex);
            }
        }
    }

    public static iaik.x509.X509Certificate convert(java.security.cert.X509Certificate cert) throws CertificateException
    {
        // An IAIK certificate is returned as the same object. Any other certificate is re-parsed
        // from its DER encoding, which can throw CertificateException.
        return cert instanceof iaik.x509.X509Certificate ? (iaik.x509.X509Certificate) cert : new iaik.x509.X509Certificate(cert.getEncoded());
    }

    public static java.security.cert.X509Certificate convert(iaik.x509.X509Certificate cert)
    {
        java.security.cert.X509Certificate res = null;
        try
        {
            // Null maps to null. Otherwise the encoding is re-parsed by the shared factory, so the
            // result is a new object of the factory's class, and any failure is wrapped in
            // IllegalArgumentException.
            res = cert == null ? null : (java.security.cert.X509Certificate) certificateFactory
                .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Błąd podczas konwersji certyfikatu", e);
        }

        return res;
    }

    public static java.security.cert.X509Certificate convert(byte[] cert) throws CertificateException
    {
        return (java.security.cert.X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(cert));
    }

    public static java.security.cert.X509Certificate[] convert(iaik.x509.X509Certificate[] certs) throws CertificateException
    {
        java.security.cert.X509Certificate[] jCerts = new java.security.cert.X509Certificate[certs.length];

        // IAIK certificates already extend the JCA class, so the elements are copied by reference
        // without re-encoding.
        for (int i = 0; i < certs.length; i++)
        {
            jCerts[i] = certs[i];
        }

        return jCerts;
    }

    public static iaik.x509.X509Certificate[] convert(java.security.cert.X509Certificate[] jCerts) throws CertificateException
    {
        iaik.x509.X509Certificate[] iaikCerts = new iaik.x509.X509Certificate[jCerts.length];

        for (int i = 0; i < jCerts.length; i++)
        {
            // Re-parses each element from its encoding, even one that is already an IAIK
            // certificate.
            iaikCerts[i] = new iaik.x509.X509Certificate(jCerts[i].getEncoded());
        }

        return iaikCerts;
    }

    public static Collection<CertificateEntry> convert(Collection<java.security.cert.X509Certificate> certificates)
    {
        ArrayList<CertificateEntry> entries = new ArrayList<CertificateEntry>(certificates.size());
        for (java.security.cert.X509Certificate certificate : certificates)
        {
            // Each certificate becomes a CertificateEntry with null as the second argument, in the
            // collection's iteration order.
            entries.add(new CertificateEntry(certificate, null));
        }
        return entries;
    }

    public static iaik.x509.X509Certificate openCertificate(String certPath)
    {
        iaik.x509.X509Certificate cert;
        byte[] certBytes;
        try
        {
            // A read failure is logged and returns null at once; a parse failure below is logged
            // and also yields null.
            certBytes = FileUtils.readFileToByteArray(new File(certPath));
        }
        catch (IOException e)
        {
            log.error("Nie udało sie wczytać certyfikatu z pliku", e);
            return null;
        }
        try
        {
            cert = new iaik.x509.X509Certificate(certBytes);
        }
        catch (CertificateException e)
        {
            log.error("", e);
            cert = null;
        }

        return cert;

    }

    /**
     * Metodka konstruująca certyfikat ze strumienia danych
     * @param certStream strumien zawierajacy certyfikat X.509
     * @return obiekt certyfikatu (equals null w przypadku błędu)
     */
    public static iaik.x509.X509Certificate openCertificate(InputStream certStream)
    {
        iaik.x509.X509Certificate cert = null;
        try
        {
            // The IAIK constructor reads the certificate from the stream. I/O errors and parse
            // errors are both logged and give null.
            cert = new iaik.x509.X509Certificate(certStream);
        }
        catch (IOException e)
        {
            log.error("Nie udało sie wczytać certyfikatu ze strumienia", e);
            cert = null;
        }
        catch (CertificateException e)
        {
            log.error("", e);
            cert = null;
        }

        return cert;

    }

    /**
     * Funkcja wyszukuje certyfikat o zadanym CN w kolekcji certyfikatów.
     *
     * @param certs Kolekcja certyfikatów
     * @param cn Commom name szukanego certyfikatu.
     * @return Certyfikat
     * @throws IllegalArgumentException gdy certyfikat nie zostanie znaleziony
     */
    public static java.security.cert.X509Certificate getCertificateByCN(Collection<java.security.cert.X509Certificate> certs, String cn)
    {
        // Returns the first certificate, in iteration order, whose subject common-name values
        // equal cn exactly. IAIK certificates are converted before their principal is read, so the
        // returned object may be a new factory-built copy. No match throws
        // IllegalArgumentException.
        for (java.security.cert.X509Certificate certificate : certs)
        {
            if (certificate instanceof iaik.x509.X509Certificate)
            {
                certificate = convert((iaik.x509.X509Certificate) certificate);
            }
            if (PrincipalUtils.getElementsValues(certificate.getSubjectX500Principal(), ObjectID.commonName).equals(cn))
                return certificate;
        }

        throw new IllegalArgumentException("Certificate not found");
    }
}
