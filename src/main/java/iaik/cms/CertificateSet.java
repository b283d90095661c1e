package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents a PKCS#7 CertificateSet. While 
 * iaik.x509.X509Certificates are supported also 
 * iaik.x509.attr.AttributeCertificates (as well as 
 * iaik.cms.OtherCertificates) are supported. Use 
 * <tt>java.security.Certificate.getType</tt> to distinguish the various 
 * Certificate types.
 */
public class CertificateSet {

  /**
   * Debug flag.
   */
  private static boolean debug = DebugCMS.getDebugMode() && CertificateSet.debug;

  /**
   * The certificates of the SignedData instance.
   */
  private Vector certificates = new Vector();

  /**
   * Creates an uninitialized CertificateSet instance. 
   */
  public CertificateSet() {}

  /**
   * Creates and decodes a CertificateSet instance
   * from the given InputStream.
   * 
   * @param in        The InputStream for decoding.
   * @exception IOException     If an I/O error occurs.
   */
  public CertificateSet(InputStream in) throws IOException, CMSParsingException {
    this();
    decode(in);
  }

  /**
   * Returns the number of attribute certificates 
   * in this CertificateSet instance.
   */
  private int countAttributeCertificates() {
    int num = 0;
    for (Enumeration e = certificates.elements();e.hasMoreElements();) {
      if (e.nextElement() instanceof AttributeCertificate) {
        num++;
      }
    }
    return num;
  }

  /**
   * Returns the number of X.509 public key certificates in this
   * CertificateSet instance.
   */
  private int countX509Certificates() {
    int num = 0;
    for (Enumeration e = certificates.elements();e.hasMoreElements();) {
      if (e.nextElement() instanceof X509Certificate) {
        num++;
      }
    }
    return num;
  }
  
  /**
   * Returns the number of other certificates in this
   * CertificateSet instance.
   */
  private int countOtherCertificates() {
    int num = 0;
    for (Enumeration e = certificates.elements(); e.hasMoreElements();) {
      if (e.nextElement() instanceof OtherCertificate) {
        num++;
      }
    }
    return num;
  }

  /**
   * Adds the given certificate to this CertificateSet instance.
   * 
   * @param certificate The certificate to add. Currently on 
   * iaik.x509.X509Certificates and iaik.x509.attr.AttributeCertificates 
   * can be added.
   */
  public void addCertificate(java.security.cert.Certificate certificate) {
    if (certificate instanceof X509Certificate || certificate instanceof AttributeCertificate || certificate instanceof OtherCertificate) {
      certificates.addElement(certificate);
    }
    else {
      throw new IllegalArgumentException("Only iaik.x509.X509Certificates or iaik.x509.attr.AttributeCertificates or iaik.cms.OtherCertificates are allowed!");
    }
  }

  /**
   * Adds the given certificates to this CertificateSet instance.
   * 
   * @param certificates The certificates to add. 
   */
  public void addCertificates(java.security.cert.Certificate[] certificates) {
    for (int i = 0;i < certificates.length; i++) {
      addCertificate(certificates[i]);
    }
  }

  /**
   * Returns <tt>true<tt> if at least one of these certificates is
   * an AttributeCertificates, otherwise <tt>false<tt>.
   */
  public boolean containsAttributeCertificates() {
    Enumeration e = certificates.elements();
    while (e.hasMoreElements()) {
      if (e.nextElement() instanceof AttributeCertificate) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns <tt>true<tt> if at least one of these certificates is
   * an OtherCertificate, otherwise <tt>false<tt>.
   */
  public boolean containsOtherCertificates() {
    Enumeration e = certificates.elements();
    while (e.hasMoreElements()) {
      if (e.nextElement() instanceof OtherCertificate) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns <tt>true<tt> if at least one of these certificates is
   * an X.509 public key certificate, otherwise <tt>false<tt>.
   */
  public boolean containsX509Certificates() {
    Enumeration e = certificates.elements();
    while (e.hasMoreElements()) {
      if (e.nextElement() instanceof X509Certificate) {
        return true;
      }
    }
    return false;
  }

  /**
   * Initializes this CertificateSet instance with data
   * read from the InputStream.
   * The data must be encoded using the Distinguished Encoding Rules
   * (DER) of the ASN.1 syntax.
   * 
   * @param in        The InputStream this CertificateSet
   *                  instance should be initialized with.
   * @exception CMSParsingException   If the decoded data does not contain a 
   *                                  valid PKCS#7 CertificateSet.
   * @exception IOException             If an I/O error occurs.
   */
  public void decode(InputStream in) throws CMSParsingException, IOException {
    DerInputStream dis = (in instanceof DerInputStream) ? (DerInputStream) in : new DerInputStream(in);
    DerInputStream certs = dis.readSet();
    try {
      int tag;
      while ( (tag = certs.nextTag()) > -1) {
        if (certs.nextIsContextSpecific()) {
          // implicitly tagged choices are read as SEQUENCE (tag 16)
          tag = certs.readContextSpecific(16);
          switch (tag) {
            case 0 : {
              // PKCS#6 extended certificates are obsolete and not supported.
              throw new CMSParsingException( "PKCS#6 extended certificates are obsolete and therefore not supported!");
            }
            case 1 :
            case 2 : {
              // atributeCertificate [1] IMPLICIT AttributeCertificateV1
              // atributeCertificate [2] IMPLICIT AttributeCertificateV2
              certificates.addElement(new AttributeCertificate(certs));
            }
            break;
            case 3 : {
              // others		[3] IMPLICIT OtherCertificateFormats
              //                             -- id-param-otherCertFormat OBJECT IDENTIFIER
              DerInputStream otherCertFormats = certs.readSequence();
              ObjectID otherCertFormatID = otherCertFormats.readObjectID();

              try{
                //Read the cert
                certificates.addElement(new OtherCertificate(otherCertFormatID, otherCertFormats));
              }catch (CodingException e)  {
                throw new CMSParsingException("Error parsing other cert: " + e.getMessage());
              }
            }
            break;
            default : {
              throw new CMSParsingException("Invalid implicit tag " + tag + 
                                            " for CertificateChoices!");
            }
          }
        }
        else {
          certificates.addElement(new X509Certificate(certs));
        }
      }
    }
    catch (CertificateException ce) {
      throw new CMSParsingException(ce.getMessage());
    }
  }

  /**
   * Returns the type of the attribute certificates,
   * i.e. 1 or 2, or 0 if no attribute certificate is included.
   */
  public int getAttributeCertificateType() {
    Enumeration e = certificates.elements();
    int type = 0;
    while (e.hasMoreElements()) {
      Object nextCert = e.nextElement();
      if (!(nextCert instanceof AttributeCertificate))
        continue;

      if (((AttributeCertificate) nextCert).getVersion() == 2) {
        type = 2;
        break;
      }
      else {
        type = 1;
      }
    }
    return type;
  }

  /**
   * Returns the AttributeCertificates in this CertificateSet instance.
   */
  public AttributeCertificate[] getAttributeCertificates() {
    Vector attributeCerts = new Vector();
    for (Enumeration e = certificates.elements();e.hasMoreElements();) {
      Object nextCert = e.nextElement();
      if (nextCert instanceof AttributeCertificate) {
        attributeCerts.addElement(nextCert);
      }
    }
    AttributeCertificate[] certsArray = new AttributeCertificate[attributeCerts.size()];
    attributeCerts.copyInto(certsArray);
    return certsArray;
  }

  /**
   * Returns all certificates embedded in this CertificateSet instance. 
   * The array holds X509Certificates and AttributeCertificates.
   */
  public java.security.cert.Certificate[] getCertificates() {
    Certificate[] certsArray = new Certificate[certificates.size()];
    certificates.copyInto(certsArray);
    return certsArray;
  }

  /**
   * Returns all other certificates embedded in this CertificateSet instance. 
   */
  public OtherCertificate[] getOtherCertificates() {
    Vector otherCerts = new Vector();
    for (Enumeration e = certificates.elements();e.hasMoreElements();) {
      Object nextCert = e.nextElement();
      if (nextCert instanceof OtherCertificate) {
        otherCerts.addElement(nextCert);
      }
    }
    OtherCertificate[] certsArray = new OtherCertificate[otherCerts.size()];
    otherCerts.copyInto(certsArray);
    return certsArray;
  }




  /**
   * Returns the X.509 certificate that identifies the given CertificateIdentifier.
   */
  public X509Certificate getX509Certificate(CertificateIdentifier idx) {
    for (Enumeration e = certificates.elements();e.hasMoreElements();) {
      java.security.cert.Certificate nextCert = (java.security.cert.Certificate) e.nextElement();
      if (nextCert.getType().equalsIgnoreCase("")) {
        //  check if we find identifier of cert in CertificateIdentifier
        if (idx.identifiesCert((X509Certificate) nextCert)) {
          return (X509Certificate) nextCert;
        }
      }
    }
    
    return null;
  }

  /**
   * Returns the X.509 certificates in this CertificateSet instance.
   */
  public X509Certificate[] getX509Certificates() {
    Vector x509Certs = new Vector();
    for (Enumeration e = certificates.elements();e.hasMoreElements();) {
      Object nextCert = e.nextElement();
      if (nextCert instanceof X509Certificate) {
        x509Certs.addElement(nextCert);
      }
    }
    X509Certificate[] certsArray = new X509Certificate[x509Certs.size()];
    x509Certs.copyInto(certsArray);
    return certsArray;
  }

  /**
   * Returns <tt>true</tt> if this CertificateSet instance contains
   * no certificates, <tt>false</tt> otherwise.
   */
  public boolean isEmpty() {
    return certificates.isEmpty();
  }

  /**
   * Removes all certificates from this CertificateSet instance.
   */
  public void removeAllCertificates() {
    certificates.removeAllElements();
  }

  /**
   * Sets the certificates of this CertificateSet instance.
   * 
   * @param certificates The certificates to set for this CertificateSet instance.
   */
  public void setCertificates(java.security.cert.Certificate[] certificates) {
    this.certificates.removeAllElements();
    addCertificates(certificates);
  }

  /**
   * Get the ASN.1 object representing this CertificateSet.
   * @return The ASN.1 object representing this CertificateSet.
   * @exception CodingException If an error occurs encoding the object.  
   */
  public ASN1Object toASN1Object() throws CodingException {
    ConstructedType certs = new SET();
    for (Enumeration e = certificates.elements();e.hasMoreElements();) {
      java.security.cert.Certificate cert = (java.security.cert.Certificate) e.nextElement();
      if (cert instanceof X509Certificate) {
        certs.addComponent((ASN1Object) ((X509Certificate) cert).toASN1Object());
      }
      else if (cert instanceof AttributeCertificate) {
        int tag;
        if (((AttributeCertificate) cert).getVersion() == 1) {
          tag = 1;
        } 
        else {
          tag = 2;
        }
        certs.addComponent(new CON_SPEC(
          tag, 
          (ASN1Object)((AttributeCertificate) cert).toASN1Object(), true));
      }
      else if (cert instanceof OtherCertificate) {
        OtherCertificate otherCert = (OtherCertificate) cert;
        ConstructedType other = new SEQUENCE();
        // otherCertFormat OBJECT IDENTIFIER,
        other.addComponent(otherCert.getOtherCertFormat());
        
        // otherCert ANY DEFINED BY otherCertFormat }
        other.addComponent((ASN1Object)otherCert.toASN1Object());
        
        // others [3] IMPLICIT OtherCertificateFormats,
        certs.addComponent(new CON_SPEC(3 ,other, true));
      }
      else {
        throw new CodingException("Unknown certificate type: " + cert.getType() +	"!");
      }
    }
    return (ASN1Object) certs;
  }
 
  /**
   * Returns a string representation of this CertificateSet instance. 
   */
  @Override
  public String toString() {
    StringBuffer s = new StringBuffer("");
    s.append("Certificates: " + certificates.size());
    s.append(" -- " + countAttributeCertificates() +
                   " attribute certificate(s), ");
    s.append(countOtherCertificates() + " other certificate(s)\n");
    
    return s.toString();
  }

  /**
   * Writes this CertificateSet instance DER encoded 
   * to the given OutputStream.
   * 
   * @param out The OutputStream to write to.
   * @exception IOException If an I/O error occurs.
   */
  public void writeTo(OutputStream out) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    } 
    catch (CodingException ce) {
      throw new IOException(ce.toString());
    }
  }

}
