/*
 * Keeps a private key, its certificate array and an alias, all set in the constructor with no
 * setters to change them.
 */
package iaik.smime.ess.utils;

import iaik.utils.KeyAndCertificate;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/**
 * Holds a private key together with its certificate chain and alias.
 *
 */
class SigningCredentials
{
    private PrivateKey privateKey;
    private X509Certificate[] certificates;
    private String alias;
    
    SigningCredentials(PrivateKey key, X509Certificate[] certificates, String alias)
    {
        this.privateKey=key;
        this.certificates=certificates;
        this.alias=alias;
    }
    
    String getAlias()
    {
        return this.alias;
    }
    
    /**
     * Returns the stored array itself, so changes made by a caller affect the array this object
     * holds.
     */
    X509Certificate[] getCertificates()
    {
        return this.certificates;
    }
    
    KeyAndCertificate toKeyAndCertificate()
    {
        // Builds a new KeyAndCertificate on each call from the stored key and the same certificate
        // array.
        return new KeyAndCertificate(privateKey, certificates);
    }
    
    PrivateKey getPrivateKey()
    {
        return privateKey;
    }
}
