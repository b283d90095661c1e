package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CertificateSet;
import iaik.cms.SecurityProvider;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * <P>The SigningCertificateV2 attribute syntax is used to link the signer's
 * X.509 public key certificate to the signature calculated for that message.
 * This attribute MUST be a signed attribute and MUST be present. This
 * attribute is not defined for use with digitally signed S/MIME triple-wrap
 * message-spec receipts (signed receipt inside signed message inside signed
 * message).
 *
 * <P>The ASN.1 syntax of the SigningCertificateV2 to be used with S/MIME is as follows:
 *
 * <PRE>
 * <CODE>
 *    id-aa-signingCertificateV2 OBJECT IDENTIFIER ::= { iso(1) member-body(2)
 *        us(840) rsadsi(113549) pkcs(1) pkcs-9(9) smime(16) id-aa(2) 47 }
 *
 *    SigningCertificateV2 ::=  SEQUENCE {
 *        certs        SEQUENCE OF ESSCertIDv2,
 *        policies     SEQUENCE OF PolicyInformation OPTIONAL }
 * </CODE>
 * </PRE>
 *
 * <P>The field <CODE>certs</CODE> is a sequence of the ESSCertIDv2s of the certificates trusted
 * by the signer. The first ESSCertIDv2 identifies the signer's certificate. The
 * other certificate identifiers, if present, may identify any other
 * certificates that the signer trusts. The certificates identified MAY be
 * contained in a certificate path, or trust anchor path, for the signature.
 * The ESSCertIDv2 structure is defined in [RFC 5035]. For this attribute, the
 * ESSCertID structure must be "ESSCertIDv2".
 *
 * <P>The policies field is used to identify applicable policies, as de ned in
 * [RFC 2459]. If the policies field is present, at least one of the policies
 * in the sequence MUST be a signing applicable policy for the signer of the
 * message.
 *
 * <P>The certificate MAY be both an X.509 public key certificate and an X.509
 * attribute certificate. In this case, the ESSCertIDv2 will be based on the
 * X.509 public key certificate, and a separate SigningCertificate attribute
 * will have to be used to identify the attribute certificate.
 *
 * <P>Both the certificate and the policies fields of the SigningCertificate
 * structure have been specified as SEQUENCE OF instances. This allows for
 * encoding and signature flexibility. However, only one instance of the
 * ESSCertIDv2 structure in the certificates field is needed to identify the
 * signers public key certificate contained in a SignedData certificates
 * field.
 *
 * <P>[RFC 5035]
 * @see ESSCertIDv2
 *
 */
public class SigningCertificateV2 extends SigningCertificate {

  private static boolean debug2 = DebugCMS.getDebugMode() && SigningCertificateV2.debug2;

  /**
   * ASN.1 object identifier of the attribute that is
   * represented by objects of this class.
   */
  public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.47", "signingCertificateV2");

  /**
   * Class object for this class.
   */
  static Class signingCertificateV2Class = loadClass("iaik.smime.ess.SigningCertificateV2");

  static {
    // register this class for the signingCertificateV2 attribute type
    Attribute.register(oid, signingCertificateV2Class);
  }

  /**
   * Creates an empty SigningCertificateV2 attribute.
   * ESSCertIDv2 objects and PolicyInformations, as well as the security provider have to be set before
   * using this attribute to build the SignerInfo.
   * @see ESSCertID
   * @see PolicyInformation
   */
  public SigningCertificateV2() {
  }

  /**
   * Creates a new SigningCertificateV2 value from its ASN.1 encoding.
   * @param signingCertificateV2 The ASN.1 encoding of the SigningCertificateV2.
   * @throws CodingException if decoding fails.
   * @see Attribute
   * @see ESSCertID
   * @see ESSCertIDv2
   */
  public SigningCertificateV2(ASN1Object signingCertificateV2) throws CodingException {
    // Decoding runs in the superclass constructor but calls the overridden parseCertID, so entries
    // are parsed as ESSCertIDv2.
    super(signingCertificateV2);
  }

  /**
   * Create a new SigningCertifcateV2 attribute from the given CertificateSet.
   * This new attribute uses ESSCertIDv2s with the specified hash algorithm
   * to identify the certificates within the CertificateSet.
   * @param certificates the CertificateSet to build the SigningCertificateV2 from.
   * @param hashAlgID the hash AlgorithmID to be used to identify the certificates
   * within the CertificateSet. If <code>null</code> the default ESS
   * hash AlgorithmID will be used.
   * @param client whether the IssuerSerial shall be included in the created ESSCertIDv2s.
   * @exception java.security.NoSuchAlgorithmException if the default ESS hash function algorithm is not available.
   * @exception java.security.cert.CertificateException if the certificates argument does not conform as described above.
   * @see ESSCertID
   * @see ESSCertIDv2
   */
  public SigningCertificateV2(CertificateSet certificates, AlgorithmID hashAlgID, boolean client) throws CertificateException, NoSuchAlgorithmException {
    // hashAlgID is forwarded; null selects the default ESS hash.
    this(certificates.getCertificates(), hashAlgID, client, null);
  }

  /**
   * Create a new SigningCertifcateV2 attribute from the given CertificateSet.
   * @param certificates the CertificateSet to build the SigningCertificateV2 from.
   * @param client whether the IssuerSerial shall be included in the created ESSCertIDv2s.
   * @exception java.security.NoSuchAlgorithmException if the default ESS hash function algorithm is not available.
   * @exception java.security.cert.CertificateException if the certificates argument does not conform as described above.
   * @see ESSCertID
   * @see ESSCertIDv2
   */
  public SigningCertificateV2(CertificateSet certificates, boolean client) throws CertificateException, NoSuchAlgorithmException {
    // Reaches the package constructor with hashAlgID null, and the overridden newCertID still
    // builds ESSCertIDv2 with the default hash.
    super(certificates, client);
  }

  /**
   * Creates an attribute value of type SigningCertificateV2 from the
   * given array of ESSCertIDv2s.
   * @param essCertIDs the array of ESSCertIDv2s to be used by this
   * attribute.
   * @see ESSCertIDv2
   * @see ESSCertID
   */
  public SigningCertificateV2(ESSCertIDv2[] essCertIDs) {
    // The superclass constructor calls the overridden validateCertIDs, which accepts every
    // version.
    super(essCertIDs);
  }

  /**
   * Create a new SigningCertifcateV2 attribute from the given certificates.
   * @param certificates the array of certificates to build the SigningCertificateV2 from.
   * The first certificate must be an X.509 public key certificate!
   * @exception CertificateException if the certificates argument does not conform as described above.
   * @exception java.security.NoSuchAlgorithmException if the default ESS hash function algorithm is not available.
   * @see ESSCertIDv2
   */
  public SigningCertificateV2(Certificate[] certificates) throws CertificateException, NoSuchAlgorithmException {
    // IssuerSerial is included, and the default hash and provider are used.
    super(certificates);
  }

  /**
   * Create a new SigningCertifcateV2 attribute from the given certificates.
   * @param certificates the array of certificates to build the SigningCertificateV2 from.
   * The first certificate must be an X.509 public key certificate!
   * @param hashAlgID the hash AlgorithmID to be used to identify the certificates.
   * If <code>null</code> the default ESS hash AlgorithmID will be used.
   * @param client whether the IssuerSerial shall be included in the created ESSCertIDv2s.
   * @exception CertificateException if the certificates argument does not conform as described above.
   * @exception java.security.NoSuchAlgorithmException if the hash function algorithm is not available.
   * @see ESSCertIDv2
   */
  public SigningCertificateV2(Certificate[] certificates, AlgorithmID hashAlgID, boolean client) throws CertificateException, NoSuchAlgorithmException {
    this(certificates, hashAlgID, client, null);
  }

  /**
   * Create a new SigningCertifcateV2 attribute from the given certificates.
   * @param certificates the array of certificates to build the SigningCertificateV2 from.
   * The first certificate must be an X.509 public key certificate!
   * @param client whether the IssuerSerial shall be included in the created ESSCertIDv2s.
   * @exception CertificateException if the certificates argument does not conform as described above.
   * @exception java.security.NoSuchAlgorithmException if the default ESS hash function algorithm is not available.
   * @see ESSCertID
   * @see ESSCertIDv2
   */
  public SigningCertificateV2(Certificate[] certificates, boolean client) throws CertificateException, NoSuchAlgorithmException {
    super(certificates, client);
  }


  /**
   * Create a new SigningCertifcateV2 attribute from the given certificates.
   * @param certificates the array of certificates to build the SigningCertificateV2 from.
   * The first certificate must be an X.509 public key certificate!
   * @param securityProvider the optional security provider to use for computing the hash
   * values included in the ESSCertID objects.
   * @param client whether the IssuerSerial shall be included in the created ESSCertIDv2s.
   * @exception CertificateException if the certificates argument does not conform as described above.
   * @exception java.security.NoSuchAlgorithmException if the default ESS hash function algorithm is not available.
   * @see ESSCertID
   * @see ESSCertIDv2
   */
  public SigningCertificateV2(Certificate[] certificates, boolean client, SecurityProvider securityProvider) throws CertificateException, NoSuchAlgorithmException {
    // hashAlgID is null here, so the default ESS hash is used.
    super(certificates, client, securityProvider);
  }

  /**
   * Create a new SigningCertifcateV2 attribute from the given certificates.
   * @param certificates the array of certificates to build the SigningCertificateV2 from.
   * The first certificate must be an X.509 public key certificate!
   * @param hashAlgID the hash AlgorithmID to be used to identify the certificates.
   * If <code>null</code> the default ESS hash AlgorithmID will be used.
   * @param useIssuerSerial whether the IssuerSerial shall be included in the created ESSCertIDv2s.
   * @param securityProvider the optional security provider to use for computing the hash values.
   * @exception CertificateException if the certificates argument does not conform as described above.
   * @exception java.security.NoSuchAlgorithmException if the hash function algorithm is not available.
   * @see ESSCertID
   * @see ESSCertIDv2
   */
  public SigningCertificateV2(Certificate[] certificates, AlgorithmID hashAlgID, boolean useIssuerSerial, SecurityProvider securityProvider) throws CertificateException, NoSuchAlgorithmException {
    // Runs the superclass certificate checks; each ID is then built by the overridden newCertID.
    super(certificates, hashAlgID, useIssuerSerial, securityProvider);
  }

  ESSCertID parseCertID(ASN1Object asn1Obj) throws CodingException {
    // Every certs entry is decoded as ESSCertIDv2.
    return new ESSCertIDv2(asn1Obj);
  }

  ESSCertID newCertID(Certificate certificate, AlgorithmID hashAlgID, boolean useIssuerSerial,
                      SecurityProvider securityProvider) throws NoSuchAlgorithmException, CertificateException {
    ESSCertID essCertID;
    // A null hashAlgID picks the ESSCertIDv2 constructor without an algorithm, which uses the
    // default ESS hash.
    if (certificate instanceof X509Certificate) {
      // X.509 PKC
      essCertID = hashAlgID == null ?
                  new ESSCertIDv2((X509Certificate) certificate, useIssuerSerial, securityProvider) :
                  new ESSCertIDv2(hashAlgID, (X509Certificate) certificate, useIssuerSerial, securityProvider);
    }
    else {
      // X.509 ACC
      if (certificate instanceof AttributeCertificate) {
        essCertID = hashAlgID == null ?
                    new ESSCertIDv2((AttributeCertificate) certificate, useIssuerSerial, securityProvider) :
                    new ESSCertIDv2(hashAlgID, (AttributeCertificate) certificate, useIssuerSerial, securityProvider);
      } else {
        // Same rule as the superclass: only public key or attribute certificates are accepted.
        throw new IllegalArgumentException("Cannot create CertID. Certificate has to be X509Certificte or AttributeCertificate!");
      }
    }
    return essCertID;
  }

  // any ESSCertID version is accepted here
  void validateCertIDs(ESSCertID[] certIDs) throws IllegalArgumentException {
  }

  /**
   * @see Attribute
   */
  public ObjectID getAttributeType() {
    // Overridden so that the attribute is identified by the V2 OID rather than the superclass's
    // OID.
    return oid;
  }

}
