package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;

/**
 * Optional originator data: certificates under context tag 0 and revocation information under tag
 * 1. Each is written only when non-empty.
 */
public class OriginatorInfo {

  // the debug state
  private static boolean debugMode = DebugCMS.getDebugMode() && OriginatorInfo.debugMode;

  /**
  * The CertificateSet.
  */
  private CertificateSet certificateSet;

  /**
  * The RevocationLists choices.
  */
  private RevocationInfoChoices revocationInfoChoices;


  /**
   * Creates a new empty OriginatorInfo object.
   */
  public OriginatorInfo() {
    // Both collections start empty, so the getters and isEmpty can dereference them without null
    // checks.
    certificateSet = new CertificateSet();
    revocationInfoChoices = new RevocationInfoChoices();
  }


  /**
   * Creates a new OriginatorInfo object initialized with the data decoded from the given
   * input stream.
   *
   * @param in the InputStream providing the DER-encoded data.
   * @exception IOException If reading from the input stream fails.
   * @exception CMSParsingException If the passed input stream cannot be parsed successfully.
   */
  public OriginatorInfo(InputStream in)
      throws IOException, CMSParsingException {
    // this() runs first so that a part absent from the encoding stays an empty collection.
    this();
    decode(in);
  }


  /**
   * Creates a new OriginatorInfo object initialized with the data contained in the given
   * abstract syntax node.
   *
   * @param asn the ASN.1 structure containing the data to instantiate this
   *        OriginatorInfo with.
   * @exception CMSParsingException If the passed abstract syntax node cannot be parsed successfully.
   */
  public OriginatorInfo(ASN1Object asn) throws CMSParsingException {
    this();
    decode(asn);
  }


  /**
   * Does this OriginatorInfo contain CRLs?
   *
   * @return true if this OriginatorInfo contains at least one CRL, otherwise false.
   */
  public boolean containsCRLs() {
    return !revocationInfoChoices.isEmpty();
  }


  /**
   * Does this OriginatorInfo contain Certificates?
   *
   * @return true if this OriginatorInfo contains at least one Certificate, otherwise false.
   */
  public boolean containsCertificates() {
    return !certificateSet.isEmpty();
  }


  /**
   * Parses the given ASN.1 Object and initializes the data structures of this OriginatorInfo object with the
   * values read.
   *
   * @param asn the ASN.1 Object this OriginatorInfo shall be initialized.
   * @exception CMSParsingException If the passed abstract syntax node cannot be parsed successfully.
   */
  public void decode(ASN1Object asn)
      throws CMSParsingException {
    // The ASN.1 object is re-encoded to DER and parsed by the stream decoder, so both decode paths
    // share one parser. Any failure, including IOException, becomes a CMSParsingException carrying
    // only the message.
    byte[] encoded = DerCoder.encode(asn);
    if (encoded == null)
      throw new CMSParsingException("Cannot decode OriginatorInfo!");
    try {
      decode(new ByteArrayInputStream(encoded));
    } catch (Exception ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }


  /**
   * Reads DER encoded data from the given input stream and initializes the data structures of this OriginatorInfo
   * object with the values read.
   *
   * @param in the InputStream delivering the DER encoded data.
   * @exception CMSParsingException If the passed input stream cannot be parsed successfully.
   * @exception IOException If reading from the input stream fails.
   */
  public void decode(InputStream in)
      throws CMSParsingException, IOException {
    DerInputStream derIn;
    // Reuses an existing DerInputStream instead of wrapping it a second time.
    if (in instanceof DerInputStream) {
      derIn = (DerInputStream) in;
    } else {
      derIn = new DerInputStream(in);
    }
    // From here on derIn reads inside the outer SEQUENCE.
    derIn = derIn.readSequence();

    try {
      // Stops at the first element that is not context-specific. Tags may come in any order, and a
      // repeated tag replaces the earlier value.
      while (derIn.nextIsContextSpecific()) {
        final int tag = derIn.readContextSpecific(17);
        switch (tag) {
          case 0:
            certificateSet = new CertificateSet(derIn);
            break;
          case 1:
            revocationInfoChoices = new RevocationInfoChoices(derIn);
            break;
          default:
            //error
            throw new CMSParsingException("Invalid implicit tag " + tag + "!");
        }
      }
    } catch (CMSParsingException ex) {
      // Parsing errors leave this method as IOException, even though CMSParsingException is
      // declared.
      throw new IOException("Error parsing Object! " + ex.getMessage());
    }
  }


  /**
   * Get all AttributeCertificate(s) in this OriginatorInfo.
   *
   * @return An array containing all AttributeCertificate(s) included in this OriginatorInfo. Never <code>null</code>,
   *         but possibly empty.
   */
  public AttributeCertificate[] getAttributeCertificates() {
    return certificateSet.getAttributeCertificates();
  }


  /**
   * Get the X.509 CRL(s) included in this OriginatorInfo.
   *
   * @return An array containing all CRL(s) included in this OriginatorInfo. Never <code>null</code>,
   *         but possibly empty.
   */
  public X509CRL[] getCRLs() {
    return revocationInfoChoices.getX509CRLs();
  }


  /**
   * Returns the certificate identified by the given certificate identifier.
   *
   * @param recipientIdentifier identifier of the certificate to be returned.
   * @return The found certificate.
   * @exception CMSException if no certificate with the given identifier is in the
   *                         CMS object.
   */
  public X509Certificate getCertificate(CertificateIdentifier recipientIdentifier)
      throws CMSException {
    // certificateSet is null only after setCertificateSet(null).
    if (certificateSet == null)
      throw new CMSException("Certificate not found!");
    // A failed lookup becomes an exception, so callers never receive null.
    X509Certificate result = certificateSet.getX509Certificate(recipientIdentifier);
    if (result == null) {
      throw new CMSException("Certificate not found!");
    }
    return result;
  }


  /**
   * Get the CertificateSet.
   *
   * @return The CertificateSet.
   */
  public CertificateSet getCertificateSet() {
    return certificateSet;
  }


  /**
   * Get all Certificate(s) in this OriginatorInfo.
   *
   * @return An array containing all Certificate(s) included in this OriginatorInfo. Never <code>null</code>,
   *         but possibly empty.
   */
  public Certificate[] getCertificates() {
    return certificateSet.getCertificates();
  }


  /**
   * Get all OtherCertificate(s) in this OriginatorInfo.
   *
   * @return An array containing all OtherCertificate(s) included in this OriginatorInfo. Never <code>null</code>,
   *         but possibly empty.
   */
  public OtherCertificate[] getOtherCertificates() {
    return certificateSet.getOtherCertificates();
  }


  /**
   * Get the OtherRevocationInfo(s) included in this OriginatorInfo.
   *
   * @return An array containing all OtherRevocationInfos(s) included in this OriginatorInfo. Never <code>null</code>,
   *         but possibly empty.
   */
  public OtherRevocationInfo[] getOtherRevocationInfos() {
    return revocationInfoChoices.getOtherRevocationInfos();
  }


  /**
   * Gets the RevocationLists choices.
   *
   * @return The revocation information choices set.
   */
  public RevocationInfoChoices getRevocationInfoChoices() {
    return revocationInfoChoices;
  }


  /**
   * Get all X.509 Certificate(s) in this OriginatorInfo. Unknown Certificate(s) included in this
   * OriginatorInfo are simply ignored.
   *
   * @return An array containing all X.509 Certificate(s) included in this OriginatorInfo. Never <code>null</code>,
   *         but possibly empty.
   */
  public X509Certificate[] getX509Certificates() {
    return certificateSet.getX509Certificates();
  }


  /**
   * Checks if this OriginatorInfo object contains any data.
   *
   * @return true if this OriginatorInfo object is empty, else false.
   */
  public boolean isEmpty() {
    return certificateSet.isEmpty() && revocationInfoChoices.isEmpty();
  }


  /**
   * Sets the CRLs of this OriginatorInfo.
   *
   * @param crls the array holding all CRLs to be included in this OriginatorInfo object.
   */
  public void setCRLs(X509CRL[] crls) {
    // Null and an empty array both clear the existing collection rather than replacing it.
    if (crls == null || crls.length == 0) {
      revocationInfoChoices.removeAllRevocationInfos();
    } else {
      revocationInfoChoices.setRevocationInfos(crls);
    }
  }


  /**
   * Sets the CertificateSet of this OriginatorInfo.
   *
   * @param certificateSet the CertificateSet to be included in this OriginatorInfo object.
   */
  public void setCertificateSet(CertificateSet certificateSet) {
    // No null check is made. After null, containsCertificates, isEmpty and the certificate getters
    // throw NullPointerException, while toASN1Object and toString skip the set.
    this.certificateSet = certificateSet;
  }


  /**
   * Sets the certificates of this OriginatorInfo.
   *
   * @param certificates the array holding all certificates to be included in this OriginatorInfo object.
   */
  public void setCertificates(Certificate[] certificates) {
    // Replaces the contents of the current set and keeps the same set instance.
    certificateSet.setCertificates(certificates);
  }


  /**
   * Sets the RevocationInfoChoices of this OriginatorInfo.
   *
   * @param choices the revocation information choices to be included in this OriginatorInfo object;
   *   if null, all revocation information is removed.
   */
  public void setRevocationInfoChoices(RevocationInfoChoices choices) {
    // Null clears the current instance instead of storing null, so this setter never leaves the
    // field null.
    if (choices == null) {
      revocationInfoChoices.removeAllRevocationInfos();
    } else {
      // The passed instance is stored as is, so later changes by the caller show up here.
      revocationInfoChoices = choices;
    }
  }


  /**
   * Converts this OriginatorInfo object to an ASN.1 Object.
   *
   * @return the ASN.1 representation of this OriginatorInfo object.
   */
  public ASN1Object toASN1Object()
      throws CMSException {
    // Empty parts are left out; with nothing set, this encodes an empty SEQUENCE.
    SEQUENCE seq = new SEQUENCE();
    try {
      if (certificateSet != null && !certificateSet.isEmpty()) {
        CON_SPEC con = new CON_SPEC(0, certificateSet.toASN1Object(), true);
        seq.addComponent(con);
      }
      if (revocationInfoChoices != null && !revocationInfoChoices.isEmpty()) {
        CON_SPEC con = new CON_SPEC(1, revocationInfoChoices.toASN1Object(), true);
        seq.addComponent(con);
      }
    } catch (CodingException ex) {
      // Only the exception's toString text is kept.
      throw new CMSException(ex.toString());
    }
    return seq;
  }


  /**
   * Prints the CertificateSet and the revocationInfoChoices.
   *
   * @return a string representation of this OriginatorInfo.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    if (certificateSet != null) {
      result.append(certificateSet);
    }
    if (revocationInfoChoices != null) {
      result.append(revocationInfoChoices);
    }
    return result.toString();
  }


  /**
   * Initializes the given <code>OutputStream</code> by writing the DER
   * coded data.
   *
   * @param out the OutputStream to be written to.
   * @exception IOException if writing into the stream fails.
   */
  public void writeTo(OutputStream out)
      throws IOException {
    try {
      // Encoding failures reach the caller as IOException.
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

}
