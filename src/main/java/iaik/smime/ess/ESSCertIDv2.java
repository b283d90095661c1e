package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * This class represents the ESSCertIDv2 type. <br>
 * Keywords: RFC 5035, Enhanced %Security Services for S/MIME
 */
public class ESSCertIDv2 extends ESSCertID {

  /**
   * SHA-256 template, cloned for each instance. It is also the reference value for leaving the
   * default algorithm out of the encoding.
   */
  private final static AlgorithmID sha256Algorithm =
    (AlgorithmID) AlgorithmID.sha256.clone();

  /**
   * Creates an empty ESSCertIDv2 object.
   */
  public ESSCertIDv2() {
    // The no-arg constructor defaults to SHA-256 instead of the SHA-1 used by the parent.
    super((AlgorithmID) sha256Algorithm.clone());
  }

  /**
   * Generates an ESSCertIDv2 object from the given ASN.1 object.
   * @param asn1Object
   *          the ASN.1 object representing an ESSCERTIDv2.
   * @exception CodingException
   *              if asn1Object does not represent an ESSCERTIDv2.
   */
  public ESSCertIDv2(ASN1Object asn1Object) throws CodingException {
    // The parent's decode calls this class's decodeHashAlgorithm. That works during super
    // construction because the hook touches only static state and inherited fields.
    super(asn1Object);
  }

  /**
   * Creates an ESSCertIDv2 for the given certificate using the given hash
   * algorithm for certificate hash computation. The certificate hash is
   * computed using the default Security Provider.
   * @param hashAlgorithm
   *          hash algorithm to be used.
   * @param certificate
   *          certificate for which the ESSCertIDv2 should be generated.
   * @param addIssuerSerial
   *          set to true, if an IssuerSerial should be added.
   * @throws CertificateException
   *           if the certificate hash could not be calculated.
   * @throws NoSuchAlgorithmException
   *           if the hash algorithm could not be found.
   */
  public ESSCertIDv2(AlgorithmID hashAlgorithm, Certificate certificate, 
                     boolean addIssuerSerial)
    throws CertificateException, NoSuchAlgorithmException 
  {
    this(hashAlgorithm, certificate, addIssuerSerial, null);
  }

  /**
   * Creates an ESSCertIDv2 for the given certificate using the given hash
   * algorithm for certificate hash computation. The certificate
   * hash is computed using the given security provider or if this is null the
   * default one.
   * @param hashAlgorithm
   *          hash algorithm to be used for calculation of the certificate hash.
   * @param certificate
   *          certificate for which the ESSCertIDv2 should be generated.
   * @param addIssuerSerial
   *          set to true, if an IssuerSerial should be added.
   * @param securityProvider
   *          the security provider to use for hash calculation of the 
   *          certificate. May be null in which case the default one 
   *          is used.
   * @throws CertificateException
   *           if the certificate hash could not be calculated.
   * @throws NoSuchAlgorithmException
   *           if the hash algorithm could not be found.
   */
  public ESSCertIDv2(AlgorithmID hashAlgorithm, Certificate certificate, 
                     boolean addIssuerSerial, SecurityProvider securityProvider)
    throws CertificateException, NoSuchAlgorithmException 
  {
    super(hashAlgorithm, certificate, addIssuerSerial, securityProvider);
  }

  /**
   * Creates an ESSCertIDv2 for the given certificate using the default hash
   * algorithm for certificate hash computation. This is SHA-1 for ESSCertID
   * and SHA-256 for ESSCertIDv2. The certificate hash is computed
   * using the default Security Provider.
   * @param certificate
   *          certificate for which the ESSCertIDv2 should be generated.
   * @param addIssuerSerial
   *          set to true, if an IssuerSerial should be added.
   * @throws CertificateException
   *           if the certificate hash could not be calculated.
   * @throws NoSuchAlgorithmException
   *           if the hash algorithm could not be found.
   */
  public ESSCertIDv2(Certificate certificate, boolean addIssuerSerial) 
    throws CertificateException, NoSuchAlgorithmException
  {
    this(certificate, addIssuerSerial, null);
  }

  /**
   * Creates an ESSCertIDv2 for the given certificate using the default hash
   * algorithm for certificate hash computation. This is SHA-1 for ESSCertID
   * and SHA-256 for ESSCertIDv2. The certificate hash is computed
   * using the given Security Provider or if this is null, the default one.
   * @param certificate
   *          certificate for which the ESSCertIDv2 should be generated.
   * @param addIssuerSerial
   *          set to true, if an IssuerSerial should be added.
   * @param securityProvider
   *          the security provider to use for hash calculation of the 
   *          certificate. May be null in which case the default one 
   *          is used.
   * @throws CertificateException
   *           if the certificate hash could not be calculated.
   * @throws NoSuchAlgorithmException
   *           if the hash algorithm could not be found.
   */
  public ESSCertIDv2(Certificate certificate, boolean addIssuerSerial, 
                     SecurityProvider securityProvider)
    throws CertificateException, NoSuchAlgorithmException
  {
    this((AlgorithmID) sha256Algorithm.clone(), certificate,
        addIssuerSerial, securityProvider);
  } // ESSCertIDv2

  //////////////////////////////////////////////////////////////////////
  // hooks from ESSCertID
  // implemented here by sub class
  //

  int getVersion() {
    return 2;
  }

  ASN1Object encodeHashAlgorithm(ASN1Object asn1Object)
    throws CodingException
   {
    // The default SHA-256 is left out. Any other algorithm is written first, ahead of certHash.
    if (!hashAlgorithm.equals(sha256Algorithm)) {
      // the default SHA-256 algorithm is omitted from the encoding
      asn1Object.addComponent(hashAlgorithm.toASN1Object());
    }
    return asn1Object;
  } // encodeHashAlgorithm

  int decodeHashAlgorithm(ASN1Object asn1Object)
    throws CodingException
  {
    // get the hash algorithm
    int index = 0;
    ASN1Object component = asn1Object.getComponentAt(index);
    // An AlgorithmIdentifier is a SEQUENCE while certHash is an OCTET STRING, so the tag of the
    // first component shows whether an algorithm is present.
    if (component.isA(ASN.SEQUENCE)) {
      this.hashAlgorithm = new AlgorithmID(component);
      index++;
    } else {
      // If no algorithm is present, the implied default SHA-256 is used and certHash sits at index
      // 0.
      hashAlgorithm = (AlgorithmID) sha256Algorithm.clone();
    }

    return index;
  } // decodeHashAlgorithm

  /**
   * Checks if this ESSCertIDv2 identifies the given x509 certificate.
   * Returns false if the certificate cannot be encoded.
   * As in the super class, the hash algorithm of this object is used.
   * @return True if the given x509 certificate is identified
   *         by this object. 
   */
  public boolean identifiesCert(Certificate cert) 
    throws NoSuchAlgorithmException 
  {
    boolean result = false;
    try {
      // Uses this object's own hashAlgorithm, so a decoded non-default algorithm is recomputed
      // with the same algorithm before comparing.
      ESSCertIDv2 other = new ESSCertIDv2(hashAlgorithm, cert,
          (issuerSerial != null), securityProvider);
      result = equals(other);
    } catch (CertificateException ex) {
    }
    return result;
  } // identifiesCert
}
