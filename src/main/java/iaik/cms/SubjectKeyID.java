package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 * This class represents a CertificateIdentifier using the subjectKeyID.
 */
public class SubjectKeyID implements CertificateIdentifier {

   private static boolean debug = DebugCMS.getDebugMode() && 
                                  SubjectKeyID.debug;
  
  /**
   * The keyIdentifier.
   */
  private byte[] keyIdentifier;
  
  
  /**
   * The key identifier stays null until decode is called.
   */
  public SubjectKeyID() {
  }
  
  /**
   * Creates a SubjectKeyID from its ASN.1 encoding (an OCTET STRING).
   * 
   * @param bitString the ASN.1 object representing the SubjectKeyID.
   * @throws CodingException if an error occurs while parsing the encoded SubjectKeyID.  
   */
  public SubjectKeyID(ASN1Object bitString) throws CodingException {
    this.decode(bitString);
  }
  
  /**
   * Creates a SubjectKeyID out of the given certificate.
   *
   * @param cert the X509 certificate containing the SubjectKeyID.
   * @throws X509ExtensionException if the given certificate does not include a
   *   SubjectKeyIdentifier extension.
   */ 
  public SubjectKeyID(X509Certificate cert) throws X509ExtensionException {
    this.loadKeyIdentifier(cert);
  }
  
  /**
   * Creates a SubjectKeyID out of the given keyIdentifier.
   *
   * @param keyIdentifier the keyIdentifier.
   */ 
  public SubjectKeyID(byte[] keyIdentifier) {
    // The array is kept as given, not copied, and getKeyIdentifier hands the same array out.
    this.keyIdentifier = keyIdentifier;
  }
  
  /**
   * Reads the key identifier out of the given certificate.
   *
   * @param cert the X509 certificate containing the subjectKeyIdentifier.
   * @return the key identifier.
   * @throws X509ExtensionException if the given certificate does not include a
   *   SubjectKeyIdentifier extension.
   */ 
  private byte[] readKeyIdentifier (X509Certificate cert) 
  throws X509ExtensionException {
  
    SubjectKeyIdentifier subjectKeyID = (SubjectKeyIdentifier) 
      cert.getExtension(SubjectKeyIdentifier.oid);
      
    // A certificate without the extension is an error here; identifiesCert turns that case into
    // false.
    if (subjectKeyID == null) {
      throw new X509ExtensionException(
        "No SubjectKeyIdentifier extension included in given cert!");
    } else {
      return subjectKeyID.get();
    }
  }
  
  /**
   * Loads the key identifier out of the given certificate.
   *
   * @param cert the X509 certificate containing the subjectKeyIdentifier.
   * @throws X509ExtensionException if the given certificate does not include a
   *   SubjectKeyIdentifier extension.
   */ 
  private void loadKeyIdentifier (X509Certificate cert) 
  throws IllegalArgumentException, X509ExtensionException {
  
    byte [] ski = this.readKeyIdentifier(cert);
    this.keyIdentifier = ski;
  }
  
  /**
   * Reads SubjectKeyID from its ASN.1 encoding.
   * 
   * @param asn1Object the ASN.1 object containing the encoded SubjectKeyID.
   * @throws CodingException if the given encoded object does not contain a valid
   *   SubjectKeyID.
   */ 
  @Override
  public void decode (ASN1Object asn1Object) throws CodingException {
    this.keyIdentifier = (byte[]) asn1Object.getValue();
  } 

  /**
   * Checks two SubjectKeyIDs for equality.
   * 
   * @param object the object to check.
   * @return true if the two SubjectKeyIDs represent the same key, false otherwise.
   */
  @Override
  public boolean equals (Object object) {
    if (this == object) {
      return true;
    }
    byte[] otherKeyID = null;
    // Accepts either another SubjectKeyID or a certificate's SubjectKeyIdentifier extension and
    // compares the bytes. Any other type is unequal.
    if (object instanceof SubjectKeyID) {
      otherKeyID = ((SubjectKeyID)object).getKeyIdentifier();
    } else if (object instanceof SubjectKeyIdentifier) {
      otherKeyID = ((SubjectKeyIdentifier)object).get();
    } else {
      // not the same object type
      return false;
    }

    // Two null identifiers are equal; a null and a non-null one are not.
    if ((this.keyIdentifier != null) && (otherKeyID != null)) {
      return CryptoUtils.equalsBlock(this.keyIdentifier, otherKeyID);
    } else {
      return (this.keyIdentifier == null) && (otherKeyID == null);
    }
  }

  /**
   * Returns the identifier used for this CertificateIdentifier type.
   * 
   * @return the keyID type (1 for SubjectKeyIDs).
   */
  @Override
  public int getKeyIdType () {
    // SignerInfo maps type 1 to version 3, while issuer and serial number uses type 0.
    return 1;
  }  
  
  /**
   * Returns the name of the CertificateIdentifier type.
   * 
   * @return the string "SubjectKeyIdentifier".
   */
  @Override
  public String getKeyIdTypeName () {
    return "SubjectKeyIdentifier";
  }
  
  /**
   * Returns the key identifier.
   * 
   * @return the keyIdentifier.
   */
  public byte[] getKeyIdentifier() {
    return this.keyIdentifier;
  }

  /**
   * Hash code for this subjectKeyID.
   * @return hash code value
   */
  @Override
  public int hashCode () {
    // Derived from the identifier bytes, consistent with the byte-wise equals.
    return Util.calculateHashCode(this.keyIdentifier);
  }

  /**
   * Matching with a certificate.
   *
   * @param cert the certificate
   * @return true if the certificate matches this identifier
   */
  @Override
  public boolean identifiesCert (X509Certificate cert) {

    try {
      byte [] ski = this.readKeyIdentifier(cert);

      // A null identifier on either side never matches, and neither does a certificate lacking the
      // extension.
      if ((this.keyIdentifier != null) && (ski != null)) {
        return CryptoUtils.equalsBlock(this.keyIdentifier, ski);
      } 
    } catch (X509ExtensionException ex) {
      /* ignore */
    }

    return false;
  }

  /**
   * Returns the ASN1Object representation (of type OCTET STRING).
   * 
   * @return the ASN1Object, or <code>null</code> if it cannot be created.
   */  
  @Override
  public ASN1Object toASN1Object() {
    ASN1Object object = null;
    try {
      object = ASN.create(ASN.OCTET_STRING, this.keyIdentifier); 
    } catch (InstantiationException ex) {
      /* ignore, null is returned */
    }
    
    return object;
  }
  
  /**
   * Returns the keyIdentifier as hex-coded string.
   *
   * @return the keyIdentifier.
   */
  @Override
  public String toString () {
    return Util.toString(this.keyIdentifier);
  }

}
