package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.PolicyInformation;
import iaik.cms.CertificateSet;
import iaik.cms.SecurityProvider;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.extensions.CertificatePolicies;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Vector;

/**
 * <P>The SigningCertificate attribute syntax is used to link the signer's
 * X.509 public key certificate to the signature calculated for that message.
 * This attribute MUST be a signed attribute and MUST be present. This
 * attribute is not defined for use with digitally signed S/MIME triple-wrap
 * message-spec receipts (signed receipt inside signed message inside signed
 * message).
 *
 * <P>The ASN.1 syntax of the SigningCertificate to be used with S/MIME is as follows:
 *
 * <PRE>
 * <CODE>
 *    id-aa-signingCertificate OBJECT IDENTIFIER ::= { iso(1) member-body(2)
 *        us(840) rsadsi(113549) pkcs(1) pkcs-9(9) smime(16) id-aa(2) 12 }
 *
 *    SigningCertificate ::=  SEQUENCE {
 *        certs        SEQUENCE OF ESSCertID,
 *        policies     SEQUENCE OF PolicyInformation OPTIONAL }
 * </CODE>
 * </PRE>
 *
 * <P>The field <CODE>certs</CODE> is a sequence of the ESSCertIDs of the certificates trusted
 * by the signer. The first ESSCertID identifies the signer's certificate. The
 * other certificate identifiers, if present, may identify any other
 * certificates that the signer trusts. The certificates identified MAY be
 * contained in a certificate path, or trust anchor path, for the signature.
 * The ESSCertID structure is defined in [ESS]. For this attribute, the
 * ESSCertID structure must be "ESSCertID".
 *
 * <P>The policies field is used to identify applicable policies, as de ned in
 * [RFC 2459]. If the policies field is present, at least one of the policies
 * in the sequence MUST be a signing applicable policy for the signer of the
 * message.
 *
 * <P>The certificate MAY be both an X.509 public key certificate and an X.509
 * attribute certificate. In this case, the ESSCertID will be based on the
 * X.509 public key certificate, and a separate SigningCertificate attribute
 * will have to be used to identify the attribute certificate.
 *
 * <P>Both the certificate and the policies fields of the SigningCertificate
 * structure have been specified as SEQUENCE OF instances. This allows for
 * encoding and signature flexibility. However, only one instance of the
 * ESSCertID structure in the certificates field is needed to identify the
 * signers public key certificate contained in a SignedData certificates
 * field.
 *
 * <P>[ESS]
 * @see ESSCertID
 * @see ESSCertIDv2
 *
 */
public class SigningCertificate extends ESSAttributeValue {

  private static boolean debug = DebugCMS.getDebugMode() && SigningCertificate.debug;

  /**
   * ASN.1 object identifier of the attribute that is
   * represented by objects of this class.
   */
  public static final ObjectID oid = ObjectID.signingCertificate;

  /**
   * Class object for this class.
   */
  static Class signingCertificateClass = loadClass("iaik.smime.ess.SigningCertificate");

  static {
    // register this class for the signingCertificate attribute type
    Attribute.register(oid, signingCertificateClass);
  }

  // the ESSCertIds contained
  private ESSCertID[] essCertIDs;
  /**
   * Optional. When null, the policies SEQUENCE is omitted from the encoding and
   * getPolicyInformations returns the user certificate's own policies.
   */
  private PolicyInformation[] policies;
  /**
   * Handed to every ESSCertID built by the constructors; null means the default provider.
   */
  private SecurityProvider securityProvider;

  /**
   * Creates an empty SigningCertificate attribute.
   * ESSCertID objects and PolicyInformations, as well as the security provider have to be set before
   * using this attribute to build the SignerInfo.
   * @see ESSCertID
   * @see PolicyInformation
   */
  public SigningCertificate() {
  }

  /**
   * Creates a new SigningCertificate value from its ASN.1 encoding.
   * @param signingCertificate The ASN.1 encoding of the SigningCertificate.
   * @throws CodingException if decoding fails.
   * @see Attribute
   * @see ESSCertID
   * @see ESSCertIDv2
   */
  public SigningCertificate(ASN1Object signingCertificate) throws CodingException {
    this();
    decode(signingCertificate);
  }

  /**
   * Create a new SigningCertificate attribute from the given CertificateSet.
   * @param certificates the CertificateSet to build the SigningCertificate from.
   * @param client whether the IssuerSerial shall be included in the created ESSCertIDs.
   * @exception java.security.NoSuchAlgorithmException if the default ESS hash function algorithm is not available.
   * @exception java.security.cert.CertificateException if the certificates argument does not conform as described above.
   * @see ESSCertID
   * @see ESSCertIDv2
   */
  public SigningCertificate(CertificateSet certificates, boolean client) throws
    CertificateException, NoSuchAlgorithmException {

    // getCertificates supplies the array, so the array constructor's checks apply, including that
    // the first entry is an X.509 public key certificate.
    this(certificates.getCertificates(), client);

  }

  /**
   * Creates an attribute value of type SigningCertificate from the
   * given array of ESSCertIDs.
   * @param essCertIDs the array of ESSCertIDs to be used by this
   * attribute; all ESSCertIDs need to have version 1.
   * @see ESSCertIDv2
   * @see ESSCertID
   * @exception IllegalArgumentException if one of the given
   * essCertIDs is not of version 1.
   */
  public SigningCertificate(ESSCertID[] essCertIDs) {
    this();
    // validateCertIDs is overridden, so for SigningCertificateV2 this version check is skipped
    // even though it runs from this constructor. A null array passes and leaves essCertIDs null.
    validateCertIDs(essCertIDs);
    // The array is stored as given, not copied.
    this.essCertIDs = essCertIDs;
  }

  /**
   * Create a new SigningCertifcate attribute from the given certificates.
   * @param certificates the array of certificates to build the SigningCertificate from.
   * The first certificate must be an X.509 public key certificate!
   * @exception CertificateException if the certificates argument does not conform as described above.
   * @see ESSCertID
   * @see ESSCertIDv2
   */
  public SigningCertificate(Certificate[] certificates) throws CertificateException, NoSuchAlgorithmException {
    // IssuerSerial is included and the default hash and provider are used.
    this(certificates, true, null);
  }

  /**
   * Package-private constructor for simplifying creation of SigningCertificate and SigningCertficiateV2
   * classes.
   * If hashAlgID is <code>null</code> the default ESS digest will be used.
   */
  SigningCertificate(Certificate[] certificates, AlgorithmID hashAlgID, boolean useIssuerSerial,
                     SecurityProvider securityProvider)
                      throws CertificateException, NoSuchAlgorithmException {
    this();
    // certificates[0] below also needs at least one element; an empty array fails with
    // ArrayIndexOutOfBoundsException.
    if (certificates == null) {
      throw new NullPointerException("Cannot create SigningCertificate from null certificates!");
    }
    // check that first is X509Certificate
    if (!(certificates[0] instanceof X509Certificate)) {
      throw new CertificateException("Cannot create SigningCertificate attribute. First cert " +
        "has to be an X.509 public key certificate!");
    }

    // Stored before newCertID runs, so every ESSCertID is built with the same provider.
    this.securityProvider = securityProvider;

    // use temp store for created cert ids
    Vector certIDs = new Vector();
    // newCertID is overridden: SigningCertificateV2 builds ESSCertIDv2 objects from hashAlgID,
    // while this class ignores hashAlgID.
    certIDs.addElement(newCertID((X509Certificate) certificates[0], hashAlgID, useIssuerSerial,
                                 this.securityProvider));

    // Order is kept, so essCertIDs[i] corresponds to certificates[i]. A certificate of any other
    // type ends construction with IllegalArgumentException.
    if (certificates.length > 1) {
      // only if there are additional certificates
      for (int i = 1; i < certificates.length; i++) {
        certIDs.addElement(newCertID(certificates[i], hashAlgID, useIssuerSerial,
                                     this.securityProvider));
      }
    }
    this.essCertIDs = new ESSCertID[certIDs.size()];
    certIDs.copyInto(this.essCertIDs);
  }


  /**
   * Create a new SigningCertifcate attribute from the given certificates.
   * @param certificates the array of certificates to build the SigningCertificate from.
   * The first certificate must be an X.509 public key certificate!
   * @param client whether the IssuerSerial shall be included in the created ESSCertIDs.
   * @exception CertificateException if the certificates argument does not conform as described above.
   * @exception java.security.NoSuchAlgorithmException if the default ESS hash function algorithm is not available.
   * @see ESSCertID
   * @see ESSCertIDv2
   */
  public SigningCertificate(Certificate[] certificates, boolean client) throws CertificateException, NoSuchAlgorithmException {
    this(certificates, client, null);
  }

  /**
   * Create a new SigningCertifcate attribute from the given certificates.
   * @param certificates the array of certificates to build the SigningCertificate from.
   * The first certificate must be an X.509 public key certificate!
   * @param client whether the IssuerSerial shall be included in the created ESSCertIDs.
   * @param securityProvider The optional security provider to use for computing the
   * digests of the given certificates.
   * @exception CertificateException if the certificates argument does not conform as described above.
   * @exception java.security.NoSuchAlgorithmException if the default ESS hash function algorithm is not available.
   * @see ESSCertID
   * @see ESSCertIDv2
   */
  public SigningCertificate(Certificate[] certificates, boolean client,
                            SecurityProvider securityProvider) throws CertificateException,
                                                                      NoSuchAlgorithmException {
    // A null hashAlgID selects the default ESS digest.
    this(certificates, null, client, securityProvider);
  }

// ----------------------------------------------------------------------------
// Private and Protected Methods
// ----------------------------------------------------------------------------

  /**
   * Loads the class with the given name.
   * @param className The name of the class to load.
   * @return The Class instance denoted by className
   * @throws NoClassDefFoundError if the class cannot be found
   */
  static Class loadClass(String className) {
    try {
      // Used from static field initializers, so a missing class surfaces as NoClassDefFoundError
      // during class initialization.
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Keeps, in input order, the certificates matched by some ESSCertID; with authCerts true the
   * signer's entry at index 0 is not consulted. With no or one ESSCertID the input is returned
   * unchanged, null included. Otherwise certificates must not be null, and the result is null
   * rather than an empty array when nothing matches.
   */
  private Certificate[] filterCertificates(Certificate[] certificates, boolean authCerts) {
    // this feature is only provided, if multiple ESSCertIDs are avaiable
    if ((essCertIDs == null) || (essCertIDs.length <= 1)) {
      return certificates;
    } else {
      Vector authedCerts = new Vector();
      for (int i = 0; i < certificates.length; i++) {
        ESSCertID essCertID = findCertID(certificates[i], authCerts);
        if (essCertID != null) {
          authedCerts.addElement(certificates[i]);
        }
      }
      if (authedCerts.isEmpty()) {
        return null;
      } else {
        certificates = new Certificate[authedCerts.size()];
        authedCerts.copyInto(certificates);
        return certificates;
      }
    }
  }

  /**
   * Returns the first matching ESSCertID. A NoSuchAlgorithmException from identifiesCert ends the
   * whole search with null, so entries after it are not tried.
   */
  private ESSCertID findCertID(Certificate cert, boolean authority) {
    ESSCertID essCertID;
    // if authority is set, the first (signer) ESSCertID is skipped
    try {
      if (essCertIDs != null) {
        for (int i = (authority ? 1 : 0); i < essCertIDs.length; i++) {
          essCertID = essCertIDs[i];
          if (essCertID.identifiesCert(cert)) {
            return essCertID;
          }
        }
      }
    } catch (NoSuchAlgorithmException ex) {
      // ignored, no matching ESSCertID
    }
    return null;
  }

  /**
   * Overriden in subclasses, e.g. SigningCertificateV2.
   */
  ESSCertID parseCertID(ASN1Object asn1) throws CodingException {
    // Called by decode for every certs entry. SigningCertificateV2 returns ESSCertIDv2 here.
    return new ESSCertID(asn1);
  }

  /**
   * Overriden in subclasses, e.g. SigningCertificateV2.
   */
  ESSCertID newCertID(Certificate certificate, AlgorithmID hashAlgID, boolean useIssuerSerial,
                      SecurityProvider securityProvider) throws NoSuchAlgorithmException, CertificateException {
    ESSCertID essCertID;
    // hashAlgID is not used here; the ESSCertID constructors choose the hash themselves.
    if (certificate instanceof X509Certificate) {
      // X.509 PKC
      essCertID = new ESSCertID((X509Certificate) certificate, useIssuerSerial, securityProvider);
    }
    else {
      // X.509 ACC
      if (certificate instanceof AttributeCertificate) {
        essCertID = new ESSCertID((AttributeCertificate) certificate, useIssuerSerial, securityProvider);
      } else {
        throw new IllegalArgumentException("Cannot create CertID. Certificate has to be X509Certificte or AttributeCertificate!");
      }
    }
    return essCertID;
  }

  /**
   * Overriden in subclasses, e.g. SigningCertificateV2.
   */
  void validateCertIDs(ESSCertID[] certIDs) throws IllegalArgumentException {
    // ESSCertIDV2 is not allowed for SigningCertificate attribute.
    if (certIDs != null) {
      for (int i = 0; i < certIDs.length; i++) {
        // Any version other than 1 is rejected. A null array, or an empty one, passes.
        if (certIDs[i].getVersion() != 1) {
          throw new IllegalArgumentException("Only V1 ESSCertIDs allowed for SigningCertificate attribute");
        }
      }
    }
  }

  /**
   * Returns the number of PolicyInformation objects this SigningCertificate depends on.
   * @return the number of PolicyInformation objects this SigningCertificate depends on.
   */
  public int countPolicies() {
    return (policies == null) ? 0 : policies.length;
  }

  /**
   * Decodes from the given ASN.1 object the signing certificates and the corresponding policies,
   * signed with this SigningCertificate.
   * @param signCert The ASN.1 representation of this signingCertificate list.
   * @exception CodingException if an ASN.1 decoding error occurs.
   */
  public void decode(ASN1Object signCert) throws CodingException {
    // Component 0 is the certs SEQUENCE. Each element goes through parseCertID, so the subclass
    // decides which ESSCertID class is built.
    ASN1Object essCertDer = signCert.getComponentAt(0);
    int certCount = essCertDer.countComponents();
    this.essCertIDs = new ESSCertID[certCount];
    for (int i = 0; i < certCount; i++) {
      ASN1Object essCertIDDer = essCertDer.getComponentAt(i);
      this.essCertIDs[i] = parseCertID(essCertIDDer);
    }

    // check if there are also policies within the attribute
    if (signCert.countComponents() == 2) {
      ASN1Object policiesDer = signCert.getComponentAt(1);
      int policyCount = policiesDer.countComponents();
      this.policies = new PolicyInformation[policyCount];
      for (int i = 0; i < policyCount; i++) {
        ASN1Object policyDer = policiesDer.getComponentAt(i);
        this.policies[i] = new PolicyInformation(policyDer);
      }
    }
  }

  /**
   * Indicates if the given object equals <code>this</code>. This
   * is true if the given object is a SigningCertificate instance too and and
   * both SigningCertificates have the same values. This method uses the
   * DER-representation of the two SigningCertificates to make the
   * comparison.
   * @param obj The object to test against equality.
   */
  public boolean equals(Object obj) {
    // efficiency
    if (this == obj) {
      return true;
    }

    // check class
    if (obj instanceof SigningCertificate) {
      // Equality is by DER encoding, so the order of ESSCertIDs and policies matters and the
      // security provider is ignored. A SigningCertificateV2 with the same encoding also counts as
      // equal.
      return iaik.utils.CryptoUtils.equalsBlock(DerCoder.encode(this.toASN1Object()),
                                                DerCoder.encode(((SigningCertificate) obj).toASN1Object()));
    } else {
      // other stuff
      return false;
    }
  }

  /**
   * @see Attribute
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Returns those certificates from the specified array that are identified
   * by one of the ESSCertIDs other than the first (signer) one. If at most one
   * ESSCertID is set, the given array is returned unchanged.
   * @param certificates An array of certificates to check.
   * @return the certificates that are authorized by the ESSCertIDs, or
   * <code>null</code> if none of them is identified.
   */
  public Certificate[] getAuthorizedCertificates(Certificate[] certificates) {
    // The signer's ESSCertID is skipped, so only certificates named by the other entries are
    // returned.
    return filterCertificates(certificates, true);
  }

  /**
   * Returns the ESSCertID that corresponds to the given certificate.
   * @param certificate The certificate to look for.
   * @return the ESSCertID that corresponds to the given certificate,
   * or <code>null</code>, if there was no ESSCertID corresponding to the given
   * certificate.
   */
  public ESSCertID getESSCertID(Certificate certificate) {

    if (certificate == null) {
      throw new NullPointerException("Certificate must not be null!");
    }

    // The search includes the signer's ESSCertID at index 0.
    return findCertID(certificate, false);

  }

  /**
   * Returns the ESSCertID field of this ESS attribute.
   * @return the ESSCertID field of this ESS attribute.
   */
  public ESSCertID[] getESSCertIDs() {
    return this.essCertIDs;
  }

  /**
   * Returns the PolicyInformation objects this SigningCertificate depends on.
   * @return the PolicyInformation objects this SigningCertificate depends on.
   */
  public PolicyInformation[] getPolicies() {
    return policies;
  }

  /**
   * Returns a sub set of the specified certificates to be used with these ESSCertIDs.
   * Only those certificates will be included, contained in the PolicyInformations.
   * @param certificates An array of certificates to check.
   * @return the sub set of the specified certificates to be used with these ESSCertIDs.
   * Only those certificates will be included, contained in the PolicyInformations.
   * If no such certificate can be found, <code>null</code> will be returned.
   * If there are no PolicyInformations within this SigningCertificate,
   * the given certificates are returned unchanged.
   */
  public Certificate[] getPolicyInformationCerts(Certificate[] certificates) {
    // both sets have to be available
    if ((this.policies == null) || (certificates == null)) {
      // Without own policies nothing is filtered, and a null input is returned as is.
      return certificates;
    }

    // First keeps certificates identified by any ESSCertID, the signer's included; with at most
    // one ESSCertID this step keeps all of them.
    certificates = filterCertificates(certificates, false);
    if (certificates == null) {
      return null;
    }

    Vector storedCerts = new Vector();
    for (int i = 0; i < certificates.length; i++) {
      // Then keeps only those sharing at least one policy OID with this attribute.
      if (getPolicyInformations(certificates[i]) != null) {
        storedCerts.addElement(certificates[i]);
      }
    }

    if (storedCerts.isEmpty()) {
      return null;
    } else {
      certificates = new Certificate[storedCerts.size()];
      storedCerts.copyInto(certificates);
      return certificates;
    }

  }

  /**
   * Returns the corresponding PolicyInformations for the corresponding user certificate.
   * @param userCert The user certificate as a PKC or ACC.
   * @return the corresponding PolicyInformations for the corresponding user certificate.
   * If there are no PolicyInformations within this SigningCertificate, all
   * policies of the user certificate are returned. If there is no corresponding
   * PolicyInformation to any of the specified in this SigningCertificate's policies,
   * <code>null</code> will be returned.
   */
  public PolicyInformation[] getPolicyInformations(Certificate userCert) {
    CertificatePolicies certPolicies;
    try {
      if (userCert instanceof X509Certificate) {
        certPolicies = (CertificatePolicies) ((X509Certificate) userCert)
            .getExtension(CertificatePolicies.oid);
      } else {
        if (userCert instanceof AttributeCertificate) {
          certPolicies = (CertificatePolicies) ((AttributeCertificate) userCert)
              .getExtension(CertificatePolicies.oid);
        } else {
          // Other Certificate types are rejected with IllegalArgumentException rather than
          // answered with null.
          throw new IllegalArgumentException("Only iaik.x509.X509Certificate and " +
              "iaik.x509.attr.AttributeCertificate objects are allowed!");
        }
      }
    } catch (X509ExtensionInitException ex) {
      // extension cannot be parsed -> no policy informations
      return null;
    }
    if (certPolicies != null) {
      // user cert contains certificate Policies Extension
      PolicyInformation[] userPolicies = certPolicies.getPolicyInformation();
      // remember only common policies
      if (policies == null) {
        // Without own policies, every policy of the certificate counts.
        return userPolicies;
      }
      Vector commonPolicies = new Vector();
      if (userPolicies != null) {
        for (int j = 0; j < userPolicies.length; j++) {
          // A user policy is added once for each own policy with the same OID, so duplicate OIDs
          // in policies give duplicate results. For example, user {A, B} and own {B, C} give {B}.
          for (int i = 0; i < this.policies.length; i++) {
            if (userPolicies[j].getPolicyIdentifier().equals(policies[i].getPolicyIdentifier())) {
              commonPolicies.addElement(userPolicies[j]);
            }
          }
        }
      }

      // No common OID yields null, as does a certificate without the extension.
      if (commonPolicies.isEmpty()) {
        return null;
      } else {
        PolicyInformation[] result = new PolicyInformation[commonPolicies.size()];
        commonPolicies.copyInto(result);
        return result;
      }

    } else {
      // no explicitely listed policies
      return null;
    }
  }

  /**
   * The SecurityProvider used for creating this SigningCertificate.
   * This SecurityProvider <b>has not</b> to be set if an attribute is
   * created for verification.
   * @return The SecurityProvider used for creating this ESSCertID
   * and to be used for calculating hash values.
   */
  public SecurityProvider getSecurityProvider() {
    return this.securityProvider;
  }

  /**
   * Returns the hash code of this SigningCertificate.
   * @return the hash code of this SigningCertificate.
   */
  public int hashCode() {
    // Only the first ESSCertID feeds the hash code; with none, super.hashCode is used.
    return ((this.essCertIDs != null) && (this.essCertIDs.length > 0)) ?
      this.essCertIDs[0].hashCode() : super.hashCode();
  }

  /**
   * Check weather the given certificate is identified by
   * the first ESSCertID contained within this attribute.
   * The first ESSCertID represents the signer's certificate itself.
   * If this Signing certificate contains no ESSCertIDs to identify certificates,
   * this method will return <code>true</code>, because every certificate
   * is considered an valid standalone certificate.
   * @param cert An X509Certificate defining the certificate, to be checked.
   * @return <code>true</code> if the given certificate is sufficiently identified by
   * the first ESSCertID contained within this attribute.
   */
  public boolean isSignerCertificate(X509Certificate cert) throws NoSuchAlgorithmException {
    // With no ESSCertIDs, any certificate is accepted as the signer's.
    return ((this.essCertIDs != null) && (this.essCertIDs.length > 0)) ?
      this.essCertIDs[0].identifiesCert(cert) : true;
  }

  /**
   * Set the given policies to be used within this SigningCertificate.
   * @param policies The policies for this SigningCertificate.
   */
  public void setPolicies(PolicyInformation[] policies) {
    this.policies = policies;
  }

  /**
   * Set a SecurityProvider to be used for calculating hash values.
   * @param provider The SecurityProvider to be used for calculating
   * hash values. Might be <code>null</code> to indicate system default
   * provider.
   */
  public void setSecurityProvider(SecurityProvider provider) {
    this.securityProvider = provider;
    // copy security provider to all ESSCertIDs
    if ((this.essCertIDs == null) || (provider == null)) {
      return;
    }
    for (int i = 0; i < this.essCertIDs.length; i++) {
      this.essCertIDs[i].setSecurityProvider(this.securityProvider);
    }
  }

  /**
   * Returns the ASN.1 encoding of this SigningCertificate value.
   * @return the ASN.1 encoding of this SigningCertificate value.
   */
  public ASN1Object toASN1Object() {
    // The certs SEQUENCE is always written, empty if essCertIDs is null. Policies are written only
    // when set, so an empty policies array gives an empty SEQUENCE.
    ConstructedType asn1 = new SEQUENCE();
    // all ESSCertIDs into a SEQUENCE, which is always present
    ConstructedType essCertIDs = new SEQUENCE();
    if (this.essCertIDs != null) {
      for (int i = 0; i < this.essCertIDs.length; i++) {
        essCertIDs.addComponent(this.essCertIDs[i].toASN1Object());
      }
    }
    asn1.addComponent(essCertIDs);

    // check, if there are also policies
    if (this.policies != null) {
      ConstructedType policies = new SEQUENCE();
      for (int i = 0; i < this.policies.length; i++) {
        policies.addComponent(this.policies[i].toASN1Object());
      }
      asn1.addComponent(policies);
    }
    return asn1;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("Signing Certificate:\n");
    if (this.essCertIDs != null) {
      for (int i = 0; i < this.essCertIDs.length; i++) {
        // Each ESSCertID string follows its header line directly, with no separator added after
        // it.
        buf.append("certID[" + i + "]: \n" + this.essCertIDs[i]);
      }
    }
    if (policies != null) {
      for (int i = 0; i < this.policies.length; i++) {
        buf.append("policy[" + i + "]: \n" + this.policies[i] + "\n");
      }
    }
    return buf.toString();
  }

}
