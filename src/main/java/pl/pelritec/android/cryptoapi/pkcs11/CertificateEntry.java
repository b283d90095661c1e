/*
 * Pairs an X.509 certificate with the token information it was read with, and lazily computes and
 * caches two facts derived from the certificate: whether it is qualified and its certification
 * path. Equality and hashing depend on the certificate alone, so two entries holding the same
 * certificate from different tokens compare equal and collapse into one in hash-based collections.
 */
package pl.pelritec.android.cryptoapi.pkcs11;

import iaik.pkcs.pkcs11.TokenInfo;

import java.io.Serializable;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.certificatestoremanager.CertificationPath;
import pl.pelritec.android.cryptoapi.util.cert.CertificateUsage;

public class CertificateEntry implements Serializable {
    
	private static final long serialVersionUID = -8711873988975998652L;
	
	private static final Logger log = LoggerFactory.getLogger(CertificateEntry.class.getSimpleName());
	
    private X509Certificate certificate = null;    
    private TokenInfo tokenInfo = null;
    /**
     * Tri-state cache: null means not yet determined (or the last check failed), otherwise it
     * holds the stored result. setCertificateQualified can preset it so the check is skipped.
     */
    private Boolean certificateQualified = null;
    /**
     * Built on the first call to getCertificationPath from the certificate held at that moment;
     * replacing the certificate later clears neither this field nor the qualification flag.
     */
    private CertificationPath certificationPath = null;
    
    public CertificateEntry(X509Certificate certificate, TokenInfo tokenInfo) {
        this.certificate = certificate;
        this.tokenInfo = tokenInfo;
    }    
    
    public X509Certificate getCertificate() {
        return certificate;
    }
    
    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }
    
    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }
    
    public void setTokenInfo(TokenInfo tokenInfo) {
        this.tokenInfo = tokenInfo;
    }

    /**
     * Sprawdza czy podany certyfikat jest kwalifikowany. Wynik jest zapamiętywany, więc kolejne wywołania
     * nie sprawdzają certyfikatu ponownie. Jeśli sprawdzenie się nie powiedzie, zwracany jest fałsz.
     * 
     * @return true, jeśli certyfikat jest kwalifikowany
     */
	public boolean isCertificateQualified() {
		if (certificateQualified == null) {
            try {
                certificateQualified = CertificateUsage.isQualified(certificate);
            } catch (CertificateException e) {
                log.error("Błąd podczas sprawdzania, czy certyfikat jest kwalifikowany", e);
            }
		}

        // If isQualified threw, the field is still null, so this returns false and the next call
        // runs the check again.
        return certificateQualified != null && certificateQualified;
	}
	
	public void setCertificateQualified(boolean certificateQualified) {
		this.certificateQualified = certificateQualified;
	}

    public CertificationPath getCertificationPath() {
        if (certificationPath == null) {
            certificationPath = new CertificationPath(certificate);
        }
        return certificationPath;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With prime 31 and seed 1 the result is 31 plus the certificate's hash, or 31 when there
        // is no certificate; only the certificate takes part, matching equals.
        result = prime * result + ((certificate == null) ? 0 : certificate.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final CertificateEntry other = (CertificateEntry) obj;
        if (certificate == null) {
            if (other.certificate != null)
                return false;
        } else if (!certificate.equals(other.certificate))
            return false;
        return true;
    }
    
    
    
}
