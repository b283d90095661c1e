package iaik.smime.ess.utils;

import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;

/**
 * The Class SignerInfoVerificationResult encapsulates the result of
 * signature verifications of a single SignerInfo. Class does not support
 * third states like "signature status depends upon undetermined components."
 * 
 */
public class SignerInfoVerificationResult {

	/**
	 * Indicates that the signature has not been verified or that the intended
	 * verification results are undetermined because of expired components. 
	 */
	public static final int SIGNATURE_NOT_VERIFIED = 0;
    
    /**
     * Indicates that the signature is verified to be valid.
     */
    public static final int SIGNATURE_VALID = 1;
    
    /**
     * Indicates that the signature was verified but found to be invalid.
     */
    public static final int SIGNATURE_INVALID = 2;
    
    /**
     * The verification status of the signer info. 
     */
    private int verificationStatus;
    
    /**
     * If verification status is SIGNATURE_NOT_VERIFIED the corresponding exception
     * stored in this attribute states the failure detected by Signed Receipt that
     * caused stopping signature verification processing.
     */
    private CMSSignatureException signatureException;
    
    /**
     * Contains the ID of the signer (sig_cert). 
     */
    private CertificateIdentifier signerID;
    
    /**
     * The status goes through the setter, so values outside 0 to 2 throw IllegalArgumentException.
     */
    public SignerInfoVerificationResult(int verificationStatus, CertificateIdentifier signerId) {
        this.signerID = signerId;
    	setVerificationStatus(verificationStatus);
    }
    
    /**
     * Starts as SIGNATURE_NOT_VERIFIED with no exception recorded.
     */
    public SignerInfoVerificationResult(CertificateIdentifier signerId) {
    	this.verificationStatus = SIGNATURE_NOT_VERIFIED;
    	this.signerID = signerId;
    }
    
    void setVerificationStatus(int verificationStatus) {
        // The check relies on the three status constants being the contiguous values 0, 1 and 2.
        if (verificationStatus < SIGNATURE_NOT_VERIFIED || verificationStatus > SIGNATURE_INVALID) {
        	throw new IllegalArgumentException(
        			"Cannot create SignerInfoVerificationResult for unknown verification status " + verificationStatus);
        }
        this.verificationStatus = verificationStatus;
    }
    
    /**
     * Setting the status does not clear a previously stored exception, and setting an exception
     * does not change the status.
     */
    void setSignatureException(CMSSignatureException signatureException) {
    	this.signatureException = signatureException;
    }
    
    public CMSSignatureException getSignatureException() {
        return this.signatureException;
    }
    
    public CertificateIdentifier getSignerID() {
        return this.signerID;
    }    
    /**
     * @return The validity of the signer info signature.
     */
    public int getVerificationStatus() {
        return this.verificationStatus;
    }
}
