/*
 * Models an ASN.1 choice between a CMPCertificate, encoded under context tag [0], and an
 * EncryptedValue, encoded under tag [1]. An instance is filled by the tag-selecting constructor or
 * by decode, and is read back through getTag, getCertOrEncCert or toASN1Object. If both fields are
 * set, the certificate wins in each reader and in toString. If neither is set, each reader throws
 * CodingException.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;

import pl.pelritec.crmf.EncryptedValue;

public class CertOrEncCert implements ASN1Type {
    // Fields
	private CMPCertificate certificate;
	/**
	 * Only one of this field and certificate is meant to be non-null.
	 */
	private EncryptedValue encryptedCert;
	
	/**
	 * These values both select the branch in the two-argument constructor and serve as the
	 * context-specific tag numbers in the encoding.
	 */
	public static final int CERTIFICATE = 0;
	public static final int ENCRYPTED_CERT  = 1;
	
	public CertOrEncCert() {
	}
	
	public CertOrEncCert(ASN1Object certOrEncCert) throws CodingException {
		decode(certOrEncCert);
	}
	
	/**
	 * For example, tag 1 wraps the object in an EncryptedValue, while any value other than 0 or 1,
	 * such as 2, throws.
	 */
	public CertOrEncCert(int tag, ASN1Object certOrEncCertAttribute) throws CodingException {
		switch(tag) {
			case CERTIFICATE:
				certificate = new CMPCertificate(certOrEncCertAttribute);
				break;
			case ENCRYPTED_CERT:
				encryptedCert = new EncryptedValue(certOrEncCertAttribute);
				break;
			default:
				throw new CodingException("Unknown tag.");
		}
	}

	/**
     *
     * @return - CMPCertificate: 0
     * - EncryptedValue: 1
     */
    public int getTag() throws CodingException {
		// The certificate is checked first, matching the precedence in the other readers.
		int tag;
		
		if(certificate != null) {
			tag = CERTIFICATE;
		}
		else if(encryptedCert != null) {
			tag = ENCRYPTED_CERT;
		}
		else {
			throw new CodingException("None field is set.");
		}
		
		return tag;
	}
	
	/**
	 * Method gets CMPCertificate or EncryptedValue
	 *
	 * @return - CMPCertificate or EncrypetedValue
	 *
	 */
	public ASN1Object getCertOrEncCert() throws CodingException {
		ASN1Object certOrEncCertObject;
		
		if(certificate != null) {
			// Returns the inner object without the [0] or [1] wrapper that toASN1Object adds.
			certOrEncCertObject = certificate.toASN1Object();
		}
		else if(encryptedCert != null) {
			certOrEncCertObject = encryptedCert.toASN1Object();
		}
		else {
			throw new CodingException("None field is set.");
		}
		
		return certOrEncCertObject;
	}

	/**
     * @return ASN1Object created from values.
     * - [0]: CMPCertificate
     * - [1]: EncryptedValue
     */
    public ASN1Object toASN1Object() throws CodingException {
		ASN1Object certOrEncCertObject;
		
		if(certificate != null) {
			// For example, a set certificate yields [0] around the certificate's own encoding,
			// which decode unwraps back into the certificate field.
			certOrEncCertObject = new CON_SPEC(CERTIFICATE, certificate.toASN1Object());
		}
		else if(encryptedCert != null) {
			certOrEncCertObject = new CON_SPEC(ENCRYPTED_CERT, encryptedCert.toASN1Object());
		}
		else {
			throw new CodingException("None field is set.");
		}
		
		return certOrEncCertObject;
	}

	/**
     * Method creates CertOrEncCert object from encoded.
     *
     * @param certOrEncCert    ASN1Object with values.
     */
    public void decode(ASN1Object certOrEncCert) throws CodingException {
        // Input that is not a CON_SPEC, or that has a tag other than 0 or 1, leaves both fields as
        // they were without error.
        if(certOrEncCert instanceof CON_SPEC) {
			CON_SPEC conSpec = (CON_SPEC)certOrEncCert;
			
			if(conSpec.getAsnType().getTag() == CERTIFICATE) {
				certificate = new CMPCertificate((ASN1Object)(conSpec.getValue()));
			}
			else if(conSpec.getAsnType().getTag() == ENCRYPTED_CERT) {
				encryptedCert = new EncryptedValue((ASN1Object)(conSpec.getValue()));
			}
		}
    }

	/**
     * Method creates a string representation of this CertOrEncCert object.
     *
     * @return The string representation of this CertOrEncCert object.
     */
    public String toString() {
		String fieldName = "";
		
		if(certificate != null) {
			fieldName = "\ncertificate: ";
		}
		else if(encryptedCert != null) {
			fieldName = "\nencryptedCert: ";
		}
		
		// With neither field set, getCertOrEncCert throws, and its CodingException is rethrown as
		// a RuntimeException.
		StringBuffer sbCertOrEncCert = new StringBuffer(fieldName);
		try {
			sbCertOrEncCert.append(getCertOrEncCert().getValue().toString());
		}
		catch(CodingException ex) {
			throw new RuntimeException(ex.toString());
		}
		
		String result = sbCertOrEncCert.toString();
		return result;
	}
	
}
