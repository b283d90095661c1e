package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * This class represents the ESSCertID type defined in RFC2634 section 5.4.1. <br>
 * Keywords: RFC2634, Enhanced %Security Services for S/MIME,
 * Section 5.4.1
 */
public class ESSCertID implements ASN1Type {

  /**
   * debugMode
   */
  private static boolean debugMode = 
    DebugCMS.getDebugMode() && ESSCertID.debugMode;

  /**
   * The default hash algorithm is SHA1 for ESSCertID 
   * and SHA-256 for ESSCertIDv2.
   */
  private final static AlgorithmID defaultHashAlgorithm =
    (AlgorithmID) AlgorithmID.sha1.clone();

  /**
   * Hash value of the certificate represented by this instance.
   */
  byte[] certHash;

  /**
   * Algorithm used to calculate certHash.
   */
  AlgorithmID hashAlgorithm;

  /**
   * The security provider to use for hash calculation of the certificate.
   */
  SecurityProvider securityProvider;

  /**
   * Optional IssuerSerial of the certificate represented by this instance.
   */
  ESSIssuerSerial issuerSerial;

  //////////////////////////////////////////////////////////////////////
  // constructors
  //

  /**
   * Creates an empty ESSCertID object.
   */
  public ESSCertID() {
    // The default SHA-1 ID is cloned so that instances never share the static AlgorithmID.
    this((AlgorithmID) defaultHashAlgorithm.clone());
  }

  /**
   * Generates an ESSCertID object from the given ASN.1 object.
   * @param asn1Object
   *          the ASN.1 object representing an ESSCERTID.
   * @exception CodingException
   *              if asn1Object does not represent an ESSCERTID.
   */
  public ESSCertID(ASN1Object asn1Object) throws CodingException {
    if (asn1Object == null) {
      throw new NullPointerException("ASN.1 object must mot be null!");
    }
    // Decode also sets hashAlgorithm, through the decodeHashAlgorithm hook.
    decode(asn1Object);
  }

  /**
   * Creates an empty ESSCertID object using the given hash algorithm for
   * certificate hash computation.
   * @param hashAlgorithm
   *          hash algorithm to be used.
   */
  ESSCertID(AlgorithmID hashAlgorithm) {
    // Required because calculateCertHash and equals both use the hash algorithm.
    if (hashAlgorithm == null) {
      throw new NullPointerException("Hash algorithm must not be null!");
    }
    this.hashAlgorithm = hashAlgorithm;
  }

  /**
   * Creates an ESSCertID for the given certificate using the given hash
   * algorithm for certificate hash computation. The certificate hash 
   * is computed using the given Security Provider or if this is null, the
   * default one.
   * @param hashAlgorithm
   *          hash algorithm to be used for calculation of the 
   *          certificate hash.
   * @param certificate
   *          certificate for which the ESSCertID should be generated.
   * @param addIssuerSerial
   *          set to true, if an IssuerSerial should be added.
   * @param securityProvider
   *          the security provider to use for hash calculation of the 
   *          certificate. May be null if the default one should be used.
   * @throws CertificateException
   *           if the certificate hash could not be calculated.
   * @throws NoSuchAlgorithmException
   *           if the hash algorithm could not be found.
   */
  ESSCertID(AlgorithmID hashAlgorithm, Certificate certificate,
            boolean addIssuerSerial, SecurityProvider securityProvider)
    throws CertificateException, NoSuchAlgorithmException 
  {
    // The provider is set before hashing so that calculateCertHash picks it up.
    this(hashAlgorithm);
    this.securityProvider = securityProvider;
    if (certificate == null) {
      throw new NullPointerException("Certificate must mot be null!");
    }
    // The hash covers the full encoded certificate.
    byte[] certEnc = certificate.getEncoded();
    calculateCertHash(certEnc);
    if (addIssuerSerial) {
      // IssuerSerial is taken from the certificate only when the caller asks for it.
      issuerSerial = new ESSIssuerSerial(certificate);
    }

  } // ESSCertID

  /**
   * Creates an ESSCertID for the given certificate using the default hash
   * algorithm for certificate hash computation. This is SHA-1 for ESSCertID
   * and SHA-256 for ESSCertIDv2. The certificate hash is computed
   * using the default Security Provider.
   * @param certificate
   *          certificate for which the ESSCertID should be generated.
   * @param addIssuerSerial
   *          set to true, if an IssuerSerial should be added.
   * @throws CertificateException
   *           if the certificate hash could not be calculated.
   * @throws NoSuchAlgorithmException
   *           if the hash algorithm could not be found.
   */
  public ESSCertID(Certificate certificate, boolean addIssuerSerial)
    throws CertificateException, NoSuchAlgorithmException 
  {
    this(certificate, addIssuerSerial, null);
  }

  /**
   * Creates an ESSCertID for the given certificate using the default hash
   * algorithm for certificate hash computation. This is SHA-1 for ESSCertID
   * and SHA-256 for ESSCertIDv2. The certificate hash is computed
   * using the given Security Provider or if this is null the
   * default one.
   * @param certificate
   *          certificate for which the ESSCertID should be generated.
   * @param addIssuerSerial
   *          set to true, if an IssuerSerial should be added.
   * @param securityProvider
   *          the security provider to use for hash calculation of the 
   *          certificate. May be null if default one should be used.
   * @throws CertificateException
   *           if the certificate hash could not be calculated.
   * @throws NoSuchAlgorithmException
   *           if the hash algorithm could not be found.
   */
  public ESSCertID(Certificate certificate, boolean addIssuerSerial,
                   SecurityProvider securityProvider)
    throws CertificateException, NoSuchAlgorithmException
  {
    this((AlgorithmID) defaultHashAlgorithm.clone(), certificate,
        addIssuerSerial, securityProvider);
  } // ESSCertID

  //////////////////////////////////////////////////////////////////////
  // hooks for ESSCertIDv2
  // to be implemented by sub class
  //

  /**
   * Returns the version of this ESSCertID type.
   * @return the version.
   */
  int getVersion() {
    // Returns 1 here. ESSCertIDv2 overrides this to return 2.
    return 1;
  }

  /**
   * If we are ESSCertID: do nothing. 
   * @param asn1Object the ASN.1 encoding of the ESSCertID(v2)  
   * @return the ASN.1 encoding
   * @exception CodingException
   *              if the HashAlgorithmID cannot be encoded.
   */
  ASN1Object encodeHashAlgorithm(ASN1Object asn1Object)
    throws CodingException
  {
    // Version 1 never encodes an algorithm, so the SEQUENCE starts with certHash.
    return asn1Object;
  } // encodeHashAlgorithm

  /**
   * If we are ESSCertID the hash algorithm is not encoded and is always
   * the default SHA-1, so the cert hash is the first component.
   * @param asn1Object The ASN.1 object to decode.
   * @return the index of the cert hash component (0).
   * @exception CodingException
   *              if the hash algorithm cannot be decoded
   */
  int decodeHashAlgorithm(ASN1Object asn1Object) throws CodingException {
    // For version 1 the algorithm is implied SHA-1, and certHash sits at index 0.
    hashAlgorithm = (AlgorithmID) defaultHashAlgorithm.clone();
    return 0;
  } // decodeHashAlgorithm

  //////////////////////////////////////////////////////////////////////
  // other methods
  //

  /**
   * Computes the certificate hash using the provider that has been set.
   * If that is null the default provider is used.
   * @param DERcert
   *          the certificate for which the hash should be computed.
   * @throws NoSuchAlgorithmException
   *           if the certificate hash cannot be calculated.
   */
  public void calculateCertHash(byte[] DERcert) throws NoSuchAlgorithmException 
  {
    SecurityProvider theProvider = securityProvider;
    if (theProvider == null) {
      // A null provider falls back to the default SecurityProvider.
      theProvider = SecurityProvider.getSecurityProvider();
    }
    // Uses the current hashAlgorithm, so setting the algorithm afterwards does not rehash.
    certHash = theProvider.getHash(hashAlgorithm, DERcert);
  }

  //////////////////////////////////////////////////////////////////////
  // methods for ASN1Type implementation
  //

  /**
   * Decodes an ASN1 object into this ESSCertID object.
   * 
   * @param asn1Object
   *          the given ASN.1 object.
   * @exception CodingException
   *              if the decoding failed.
   */
  public void decode(ASN1Object asn1Object) throws CodingException {
    /*
     * ESSCertID ::= SEQUENCE { certHash Hash, issuerSerial IssuerSerial
     * OPTIONAL }
     */
    ASN1Object component;
    int numOfComponents = asn1Object.countComponents();
    // At least certHash must be present.
    if (numOfComponents < 1) {
      throw new CodingException("Invalid number (" + numOfComponents
          + ") of components in ESSCertID!");
    }
    // The hook sets hashAlgorithm and returns the index of certHash: 0 for version 1, and 0 or 1
    // for version 2.
    int index = decodeHashAlgorithm(asn1Object);
    // SEQUENCE {
    // certHash Hash,
    // issuerSerial IssuerSerial OPTIONAL
    // }
    component = asn1Object.getComponentAt(index++);
    certHash = (byte[]) component.getValue();
    if (certHash == null) {
      throw new CodingException(
          "Invalid ESSCertID encoding: Missing cert hash!");
    }
    // Example: a version 2 encoding with an algorithm and an IssuerSerial has 3 components, and
    // index is 2 after certHash. Since 3 == 2 + 1, the last component is read as IssuerSerial. Any
    // other count that leaves components unread is rejected.
    if (numOfComponents == index + 1) {
      // the optional issuer/serial
      component = asn1Object.getComponentAt(index++);
      this.issuerSerial = new ESSIssuerSerial(component);
    } else if (numOfComponents != index) {
      throw new CodingException("Invalid number (" + numOfComponents
          + ") of components in ESSCertID!");
    }
  }

  /**
   * Returns an ASN1 object representing this ESSCertID object.
   * @return an ASN1 object representing this ESSCertID object.
   */
  public ASN1Object toASN1Object() {
    if (certHash == null) {
      throw new RuntimeException("Cannot encode this ESSCertID: Missing cert hash!");
    }

    // ESSCertID ::= SEQUENCE { certHash Hash,
    // issuerSerial IssuerSerial OPTIONAL }
    ConstructedType result = new SEQUENCE();
    try {
      // The hook may add the algorithm as the first component, so it must run before certHash is
      // added.
      encodeHashAlgorithm(result); // conditionally encoded
    } catch (CodingException ex) {
      throw new ESSRuntimeException("Error encoding hash algorithm: "
          + ex.toString());
    }
    result.addComponent(new OCTET_STRING(certHash));
    if (issuerSerial != null) {
      result.addComponent(issuerSerial.toASN1Object());
    }
    return result;
  }

  //////////////////////////////////////////////////////////////////////
  // methods for Object implementation
  //

  /**
   * Returns the hash code of this object; this is the hash code of the
   * certificate hash.
   * 
   * @return the hash code of this object.
   */
  public int hashCode() {
    // Only certHash feeds the hash. equals also requires equal certHash, so the two stay
    // consistent.
    return Util.calculateHashCode(certHash);
  }

  /**
   * Returns true if the given object is an ESSCertID that refers to the same
   * certificate hash (and issuer/serial if this is set).
   * @return true if o represents the same ESSCertID.
   */
  public boolean equals(Object o) {
    boolean result = true;

    if (this == o) {
      result = true;

    } else if ((o instanceof ESSCertID) == false) {
      result = false;

    } else {
      ESSCertID other = (ESSCertID) o;
      // Different hash algorithms make the objects unequal even if the hash bytes match.
      if (!hashAlgorithm.equals(other.hashAlgorithm)) {
        result = false;
      } else if (!((certHash == null && other.certHash == null) ||
          (certHash != null && other.certHash != null &&
           CryptoUtils.equalsBlock(certHash, other.certHash))))
      {
        result = false;
      } else if (issuerSerial != null && other.issuerSerial != null) {
        result = issuerSerial.equals(other.issuerSerial);
      } else if (issuerSerial != null || other.issuerSerial != null) {
        result = false;
      }
    }

    return result;

  }

  //////////////////////////////////////////////////////////////////////
  // methods concerning the hash values
  //

  /**
   * Returns the certificate hash value (the <CODE>certHash</CODE> field).
   * @return the certificate hash value.
   */
  public byte[] getCertHash() {
    return certHash;
  }

  /**
   * Gets the hash algorithm ID for the hash of the certificate
   * identified by this object.
   * @return the hashAlgorithm
   */
  public AlgorithmID getHashAlgorithm() {
    return hashAlgorithm;
  }

  /**
   * Returns the IssuerSerial (which is optional) of the certificate.
   * 
   * @return the IssuerSerial.
   */
  public ESSIssuerSerial getIssuerSerial() {
    return issuerSerial;
  }

  /**
   * Gets the Security Provider that is used for this object instance
   * @return the security provider.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Checks if this ESSCertID identifies the given x509 certificate.
   * Returns false if the certificate cannot be encoded.
   * @return True if the given x509 certificate is identified
   *         by this object. 
   */
  public boolean identifiesCert(Certificate cert) 
    throws NoSuchAlgorithmException 
  {
    boolean result = false;
    try {
      // Rebuilds an ESSCertID from the certificate with this object's hash algorithm, provider
      // and the same IssuerSerial presence, then compares the two.
      ESSCertID other = new ESSCertID((AlgorithmID) hashAlgorithm.clone(), cert,
          (issuerSerial != null), securityProvider);
      result = equals(other);
    } catch (CertificateException ex) {
      // not identified
    }
    return result;
  } // identifiesCert

  /**
   * Replaces the certificate hash value (the <CODE>certHash</CODE> field).
   * @param certHash
   *          the new hash of the certificate.
   * @exception IllegalArgumentException
   *              if the hash value is null.
   */
  public void setCertHash(byte[] certHash) {
    if (certHash == null) {
      throw new IllegalArgumentException(
          "Cert hash is not allowed to be null!");
    }
    // The array is stored as given, not copied.
    this.certHash = certHash;
  }

  /**
   * Sets the IssuerSerial field.
   * 
   * @param issuerSerial
   *          the IssuerSerial of the certificate identified by this object.
   */
  public void setIssuerSerial(ESSIssuerSerial issuerSerial) {
    // Null removes IssuerSerial from the encoding.
    this.issuerSerial = issuerSerial;
  }

  /**
   * Sets the Security Provider to be used for hash calculation
   * of certificates. If it is null, default provider will be used.
   * @param securityProvider
   *          the provider to use for hash calculation.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
  }

  /**
   * Returns a string representation of this object.
   * 
   * @return String
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append("Hash algorithm: ").append(hashAlgorithm);
    result.append("\nCertHash: ").append(Util.toString(certHash)).append("\n");
    if (issuerSerial != null) {
      result.append("IssuerSerial: ").append(issuerSerial).append("\n");
    }
    return result.toString();
  }

}
