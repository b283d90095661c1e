package iaik.smime.ess.utils;

import iaik.cms.CertificateIdentifier;
import iaik.x509.X509Certificate;

/**
 * Source of signer certificates that a SignedData object does not carry. ESSLayers consults it
 * only after the signed content's own certificate lookup throws a CMSException.
 */
public interface CertificateDatabase
{

    /**
     * Returns the X.509 certificate for the given CertificateIdentifier or null if no certificate matching the given 
     * CertificateIdentifier could be found.
     * 
     * @param signerIdentifier the identifier of the requested certificate
     * @return the matching certificate or null
     */
    public X509Certificate getCertificate(CertificateIdentifier signerIdentifier)throws CertificateDatabaseException; 

    /**
     * Returns the X.509 certificate chain for the given CertificateIdentifier or null if no certificate chain matching 
     * the given CertificateIdentifier could be found.
     * 
     * @param signerIdentifier the identifier of the requested certificate
     * @return the matching certificate chain or null
     */
    public X509Certificate[] getCertificateChain(CertificateIdentifier signerIdentifier) throws CertificateDatabaseException;

}
