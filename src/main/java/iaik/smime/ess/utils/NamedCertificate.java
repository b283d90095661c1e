/*
 * Pairs an X509Certificate with a name string; both are set once in the constructor and only read
 * back through package-private getters.
 */
package iaik.smime.ess.utils;

import iaik.x509.X509Certificate;

/**
 * Holds a certificate together with a name.
 *
 */
class NamedCertificate
{
    private X509Certificate certificate;
    private String name;

    NamedCertificate(X509Certificate certificate, String name)
    {
        this.certificate=certificate;
        this.name=name;
    }
    
    String getName()
    {
        return this.name;
    }

    X509Certificate getCertificate()
    {
        return certificate;
    }
}
