/*
 * Checked exception thrown by CertificateDatabase lookups; ESSLayers logs it and then treats the
 * certificate as unavailable.
 */
package iaik.smime.ess.utils;

public class CertificateDatabaseException extends Exception
{
    public CertificateDatabaseException()
    {
        super();
    }
    
    public CertificateDatabaseException(String message)
    {
        super(message);
    }

}
