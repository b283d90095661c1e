package iaik.cms;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * Certificate in a non-X.509 format, kept as raw ASN.1 and tagged by otherCertFormat. It offers no
 * public key and no verification.
 */
public class OtherCertificate extends java.security.cert.Certificate implements ASN1Type {
  ObjectID otherCertFormat;
  // the actual content of the otherCert
  ASN1 encoding;

  public OtherCertificate(ObjectID otherCertFormat, byte[] encoding)
    throws CodingException {
    // The certificate type string is the short name of the format OID. A null format throws
    // NullPointerException here, before the encoding check.
    super(otherCertFormat.getShortName());
    this.otherCertFormat = otherCertFormat;
    if (encoding == null) {
      throw new NullPointerException("OtherCert encoding must not be null!");
    }
    this.encoding = new ASN1(encoding);
  }


  /**
   * @param otherCertFormat the ObjectID of the OtherCertificate type as defined in the specification
   * @param encoding InputStream containing the ASN.1 representation of this OtherCertificate. This InputStream
   *  must provide one single encoded OtherCertificate and cannot be concatenated with other OtherCertificate
   * @exception CodingException if any coding error occured
   */
  public OtherCertificate(ObjectID otherCertFormat, InputStream encoding)
    throws CodingException {
    super(otherCertFormat.getShortName());
    this.otherCertFormat = otherCertFormat;
    if (encoding == null) {
      throw new NullPointerException("OtherCert encoding must not be null!");
    }
    try {
      // Read errors become CodingException. The stream must carry exactly one encoded certificate.
      this.encoding = new ASN1(encoding);
    } catch (IOException ex) {
      throw new CodingException(ex.getMessage());
    }
  }


  public OtherCertificate(ObjectID otherCertFormat, ASN1Object otherCertificate)
    throws CodingException {
    super(otherCertFormat.getShortName());
    this.otherCertFormat = otherCertFormat;

    if (otherCertificate == null) {
      throw new NullPointerException("OtherCert must not be null!");
    }
    this.encoding = new ASN1(otherCertificate);
  }


  public void decode(ASN1Object asn)
    throws CodingException {
    // Replaces only the content. otherCertFormat keeps the value given to the constructor.
    encoding = new ASN1(asn);
  }


  public byte[] getEncoded()
    throws java.security.cert.CertificateEncodingException {
    return encoding.toByteArray();
  }


  /**
   * The method returns the data that was specified for the constructor. It is up to the calling
   * class or application if this method is used.
   *
   * @return the ObjectID of the OtherCertificate type
   */
  public ObjectID getOtherCertFormat() {
    return otherCertFormat;
  }


  /**
   * Method not supported; always returns null.
   */

  public PublicKey getPublicKey() {
    // Callers must handle a null key for this certificate type.
    return null;
  }


  public ASN1Object toASN1Object() {
    return encoding.toASN1Object();
  }


  /**
   * Returns a string representation of this certificate.
   *
   * @return a string representation of this certificate.
   */
  public String toString() {
    return encoding.toString();
  }


  /**
   * Method not supported!
   * @exception RuntimeException when called.
   */
  public void verify(PublicKey key)
    throws SignatureException, NoSuchProviderException, InvalidKeyException, NoSuchAlgorithmException, java.security.cert.CertificateException {
    // Throws an unchecked RuntimeException rather than any of the declared checked exceptions.
    throw new RuntimeException("Method not supported!");
  }


  /**
   * Method not supported!
   * @exception RuntimeException when called.
   */
  public void verify(PublicKey key, String sigProvider)
    throws SignatureException, NoSuchProviderException, InvalidKeyException, NoSuchAlgorithmException, java.security.cert.CertificateException {
    throw new RuntimeException("Method not supported!");
  }

}
