package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.cert.Certificate;

public class CMSCertList implements Serializable {

	private static boolean debugMode = (DebugCMS.getDebugMode() && CMSCertList.debugMode);

	/**
	 * The SignedData structure to which the list of certificates is attached.
	 */
	private SignedData signedData;

	/**
	 * The default constructor.
	 */
	public CMSCertList() {
		this.signedData = new SignedData(ObjectID.cms_data);
	}

    /**
     * Creates a certList and initializes it from the passed InputStream.
     * The inputStream is read until the complete certList has been read.
     * @param in the InputStream from which the certes are read.
     * @exception CMSParsingException if the input could not be parsed.
     * @exception IOException if an I/O error occurs.
     */
    public CMSCertList(InputStream in) throws CMSParsingException, IOException {
		this.signedData = (SignedData)(new ContentInfo(in).getContent());
    }

	/**
	 * Deserializes a CMS CertList object from a stream.
	 * @param in the stream to be read from
	 * @exception IOException if an I/O error occurs.
	 */
	private void readObject(ObjectInputStream in)
			throws ClassNotFoundException, IOException {
		try {
			signedData = (SignedData)(new ContentInfo(in).getContent());
		}
		catch (CMSParsingException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Serializes a CertList object.
	 * @param out the stream to be written on
	 * @exception IOException if an I/O error occurs.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		try {
			out.write(this.toByteArray());
		} catch (CMSException ex) {
			throw new IOException(ex.toString());
		}
	}

    /**
     * Returns the collection of attribute certificates in the certificate
     * list. This method is a convenience method which simply creates an array
     * of atttribute certificates from the containing CertificateSet.
     * @return an array containing all attribute certificates contained in
     * this certificate list.
     */
    public AttributeCertificate[] getAttributeCertificates() {
    	return this.signedData.getAttributeCertificates();
    }

    /**
     * Returns the collection of CRLs.
     * @return an array containing all CRLs in this list.
     */
    public X509CRL[] getCRLList() {
    	return this.signedData.getCRLs();
    }

    /**
     * Returns the collection of additional certificates.
     * @return an array containing all certificates in this list.
     */
    public Certificate[] getCertificateList() {
        return this.signedData.getCertificates();
    }

    /**
     * Returns the collection of additional certificates. Allows access to
     * all subtypes of CertificateChoices.
     * @return  the certificate set containing this list of certificates.
     */
    public CertificateSet getCertificateSet() {
    	return this.signedData.getCertificateSet();
    }


    /**
     * Returns the collection of X509Certificates in the certificate
     * list. This method is a convenience method which simply creates an array
     * of X509Certificates from the containing CertificateSet.
     * @return an array containing all X509Certificates contained in this
     * certificate list.
     */
    public X509Certificate[] getX509Certificates() {
    	return this.signedData.getX509Certificates();
    }



    /**
     * Sets a CRL list to be included in the certList.
     * @param crls an array of X509CRLs to be included in the CertList.
     */
    public void setCRLList(X509CRL[] crls) {
    	this.signedData.setCRLs(crls);
    }

    /**
     * Sets a CertificateSet to be included in the certList.
     * The certificate set also holds attribute certificates.
     * @param certificates an CertificateSet holding the certificates to be
     * included in the CertList.
     */
    public void setCertificateList(CertificateSet certificates) {
        this.signedData.setCertificateSet(certificates);
    }

    /**
     * Sets a certificate list to be included in the certList.
     * @param certificates an array of Certificates to be included in the
     * CertList.
     */
    public void setCertificateList(Certificate[] certificates) {
    	this.signedData.setCertificates(certificates);
    }

	/**
	 * Returns this certificate list as an array of bytes.
	 * @return the certificate list as an array of bytes
	 * @exception CMSException if the certificate list cannot be encoded.
	 */
	public byte[] toByteArray() throws CMSException  {
		return new ContentInfo(this.signedData).toByteArray();
	}

	public String toString() {
		return this.signedData.toString();
	}

	/**
	 * Writes the certificate list to an OutputStream.
	 * @param out the OutputStream where to write to.
	 */
	public void writeTo(OutputStream out)
	        throws IOException {
		try {
			DerCoder.encodeTo(new ContentInfo(signedData).toASN1Object(), out);
		} catch (CMSException ex) {
			throw new IOException(ex.toString());
		}
	}

}
