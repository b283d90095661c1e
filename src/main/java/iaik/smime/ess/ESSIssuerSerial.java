package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.IssuerAndSerialNumber;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttCertIssuer;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.attr.V1Form;
import iaik.x509.attr.V2Form;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * This class represents the ESS ASN.1 type IssuerSerial and offers comprehensive support for it.
 */
public class ESSIssuerSerial {

  private static boolean debug = DebugCMS.getDebugMode() && ESSIssuerSerial.debug;

  /**
   * The enclosing GeneralNames object.
   */
  private GeneralNames issuer;

  /**
   * The serial number.
   */
  private BigInteger serialNumber;

  
  /** 
   * Create a ESSIssuerSerial by decoding the given ASN.1 Object.
   * @param object The ASN.1 Object representing the IssuerSerial.
   * @exception CodingException If the given object is not a valid IssuerSerial object.
   */
  public ESSIssuerSerial(ASN1Object object) throws CodingException {
    // Rejects null up front so the caller gets a clear message instead of a failure inside decode.
    if (object == null) {
      throw new NullPointerException("ASN.1 object must not be null!");
    }
    // The issuer and serial number are set only by decode here.
    decode(object);
  }
  

  /**
   * Create a new instance with the given data.
   * @param issuer The Issuer.
   * @param serialNumber This identifiers' serialnumber.
   */
  public ESSIssuerSerial(GeneralNames issuer, BigInteger serialNumber) {
    if (issuer == null) {
      throw new NullPointerException("Issuer must not be null!");
    }
    if (serialNumber == null) {
      throw new NullPointerException("SerialNumber must not be null!");
    }
    this.issuer = issuer;
    this.serialNumber = serialNumber;
  }


  /**
   * Create a new instance with the given data.
   * @param issuer The Issuer.
   * @param serialNumber This identifiers' serialnumber.
   */
  public ESSIssuerSerial(Name issuer, BigInteger serialNumber) {
    if (issuer == null) {
      throw new NullPointerException("Issuer must not be null!");
    }
    if (serialNumber == null) {
      throw new NullPointerException("SerialNumber must not be null!");
    }
    // The name is wrapped as a single directoryName entry, the same shape initFromCertificate
    // builds, so instances made from a Name and from a certificate can compare equal.
    GeneralName dirNameIssuer = new GeneralName(GeneralName.directoryName, issuer);
    this.issuer = new GeneralNames(dirNameIssuer); 
    this.serialNumber = serialNumber;
  }
  

  /**
   * Create a new ESSIssuerSerial object from the given IssuerAndSerialNumber object.
   * @param issuerAndSerialNumber This objects information is used when creating the new ESSIssuerSerial object. 
   */
  public ESSIssuerSerial(IssuerAndSerialNumber issuerAndSerialNumber) {
    // Delegates to the Name constructor, so a null issuer or serial number from the given object
    // is rejected there.
    this(issuerAndSerialNumber.getIssuer(), issuerAndSerialNumber.getSerialNumber());
  }


  /** 
   * Create a new ESSIssuerSerial object from the given certificate.
   * @param certificate This object is used for creating the new ESSIssuerSerial object. Only X509Certificate and 
   * AttributeCertificate objects are allowed for input.
   * @exception CertificateException When the given attribute certificate contains not enough issuer information.
   * @exception IllegalArgumentException When the given certificate is of the wrong type.
   */
  public ESSIssuerSerial(Certificate certificate) throws CertificateException {
    // A null certificate fails both instanceof tests and ends in the IllegalArgumentException
    // below.
    if (certificate instanceof X509Certificate) {
      this.initFromCertificate((X509Certificate) certificate);
    }
    else if (certificate instanceof AttributeCertificate) {
      this.initFromAttributeCertificate((AttributeCertificate) certificate);
    }
    else {
      throw new IllegalArgumentException("Only iaik.x509.X509Certificate and iaik.x509.attr.AttributeCertificate objects are allowed!");
    }
  }

  
  /**
   * Initialize this instance with the information from the given X.509 certificate.
   * @param certificate The certificate whose information is used for initialization.
   */
  private void initFromCertificate(X509Certificate certificate) {
    // Builds the same single-directoryName GeneralNames as the Name constructor, so an instance
    // from an IssuerAndSerialNumber can equal one from the matching certificate.
    GeneralName dirNameIssuer = new GeneralName(GeneralName.directoryName, (Name) certificate.getIssuerDN());
    this.issuer = new GeneralNames(dirNameIssuer);
    this.serialNumber = certificate.getSerialNumber();
  }


  /**
   * Initialize this instance with the information from the given Attribute Certificate.
   * @param attrCert The Attribute Certificate whose information is used for initialization.
   * @exception CertificateException When the given Attribute Certificate contains not enough issuer information.
   */
  private void initFromAttributeCertificate(AttributeCertificate attrCert) throws CertificateException {
    AttCertIssuer final_issuer = attrCert.getIssuer();
    // form 1 is the V1Form, any other the V2Form
    if (final_issuer.getVForm() == 1) {
      V1Form issuerV1 = (V1Form) final_issuer;
      this.issuer = issuerV1.getGeneralNames();
    }
    else {
      V2Form issuerV2 = (V2Form) final_issuer;
      GeneralNames issuerLocal = issuerV2.getIssuerName();
      if (issuerLocal != null) {
        this.issuer = issuerLocal;
      } else {
        // Having no issuer name is reported as a CertificateException, and identifiesCert turns
        // that into "not identified".
        throw new CertificateException("Cannot create IssuerSerial from given attribute certificate: insufficient issuer information!");
      }
    }
    // The serial number is taken only after the issuer is resolved, so a failure leaves no partial
    // state reachable through this constructor.
    this.serialNumber = attrCert.getSerialNumber();
  }

  
  
  // public methods ----------------------------------------------------------------

  /**
   * Decode this object from the passed ASN.1 representation.
   * @param object The ASN.1 representation of this object.
   * @exception CodingException If the given ASN.1 object cannot be decoded.
   */
  public void decode(ASN1Object object) throws CodingException {
    // Components are read by position: the GeneralNames at index 0 and the INTEGER serial at index
    // 1, the same order toASN1Object writes.
    this.issuer = new GeneralNames(object.getComponentAt(0));
    this.serialNumber = (BigInteger) object.getComponentAt(1).getValue();
  }

  
  /**
   * Is this ESSIssuerSerial equal to the given object?
   * Returns true if the following apply:
   * <p><ul>
   * <li>the given object is a ESSIssuerSerial too, and
   * <li>its issuer and its serial number are equal. 
   * </ul><p>
   * @param obj The object to compare with this one.
   * @return True if the given ESSIssuerSerial object equals this one.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof ESSIssuerSerial) {
      ESSIssuerSerial tmp = (ESSIssuerSerial) obj;
      // Both fields must be set. Equality needs both the issuer GeneralNames and the serial number
      // to match.
      return (this.issuer.equals(tmp.issuer) && this.serialNumber.compareTo(tmp.serialNumber) == 0);
    }
    else {
      return false;
    }
  }


  /**
   * Returns the Issuer which is identified by this ESSIssuerSerial object.
   * @return The Issuer which is identified by this ESSIssuerSerial object.
   */
  public GeneralNames getIssuer() {
    return this.issuer;
  }


  /**
   * Returns the serial number of this ESSIssuerSerial object.
   * @return The serial number of this ESSIssuerSerial object.
   */
  public BigInteger getSerialNumber() {
    return this.serialNumber;
  }


  /**
   * See {@link java.lang.Object#hashCode()} for the contract.
   * @return The hash code of this object.
   */
  public int hashCode() {
    // Consistent with equals: equal issuers and numerically equal serials give equal summands.
    return this.issuer.hashCode() + this.serialNumber.hashCode();
  }


  /**
   * Does this ESSIssuerSerial object identify the given certificate?
   * <p>
   * This is done by generating a ESSIssuerSerial object for the given Certificate 
   * and comparing this object with the invoking ESSIssuerSerial object.
   * </p>
   * 
   * @param certificate The certificate to compare with this ESSIssuerSerial object.
   * @return True if the input certificate is identified by this ESSIssuerSerial.
   */
  public boolean identifiesCert(Certificate certificate) {
    boolean equal = false;
    try {
      // Only a CertificateException counts as "not identified". An IllegalArgumentException for an
      // unsupported certificate type still propagates.
      equal = this.equals(new ESSIssuerSerial(certificate));
    }
    catch (CertificateException ex) {
      // a certificate without sufficient issuer information is not identified
    }
    return equal;
  }


  /**
   * Return the ASN.1 representation of this ESSIssuerSerial.
   * @return The ASN.1 representation of this ESSIssuerSerial.
   */
  public ASN1Object toASN1Object() {
    // The order issuer, then serial, is the one decode expects.
    SEQUENCE result = new SEQUENCE();
    try {
      result.addComponent(this.issuer.toASN1Object());
      result.addComponent(new INTEGER(this.serialNumber));
    }
    catch (CodingException ex) {
      // should not occur
      throw new InternalErrorException(ex);
    }
    return result;
  }


  /**
   * Returns a printable string representation of this ESSIssuerSerial
   * @return a printable string representation of this ESSIssuerSerial.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(new StringBuffer("SerialNumber: ").append(this.serialNumber).append("\n").toString());
    sb.append(new StringBuffer("Issuer: ").append(this.issuer).append("\n").toString());
    return sb.toString();
  }




}
