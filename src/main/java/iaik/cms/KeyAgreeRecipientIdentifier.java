package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

/**
 * This class implements KeyAgreeRecipientIdentifier of the CMS API.
 * 
 */
class KeyAgreeRecipientIdentifier implements CertificateIdentifier {

  /**
   * Key id type 0 is an IssuerAndSerialNumber. Any other type is encoded as the tagged
   * RecipientKeyIdentifier.
   */
  private CertificateIdentifier certificateIdentifier;

  
  public KeyAgreeRecipientIdentifier() {

  }


  /**
   * Creates object from ASN1 representation of type KeyAgreeRecipientIdentifier. 
   */
  public KeyAgreeRecipientIdentifier(ASN1Object asn) throws CodingException {
    decode(asn);
  }
  

  /**
   * Only key id types 0 and 2 are accepted. Any other type throws IllegalArgumentException.
   */
  public KeyAgreeRecipientIdentifier(CertificateIdentifier certificateIdentifier) {

    // check type (0 and 2 are the accepted key id types)
    int keyType = certificateIdentifier.getKeyIdType();
    if (keyType != 0 &&
        keyType != 2) {
      throw new IllegalArgumentException("Invalid signerIdentifier! Expected RecipientKeyIdentifier or IssuerAndSerialNumber!");
    }

    this.certificateIdentifier = certificateIdentifier;    
  }


  /**
   * Untagged input is an IssuerAndSerialNumber. Any context-specific tag is read as a
   * RecipientKeyIdentifier without checking the tag number.
   */
  public void decode(ASN1Object asn) throws CodingException {

    // check if rid is of CHOICE IssuerAndSerialNumber
    if (!asn.isA(ASN.CON_SPEC)) {
      certificateIdentifier = new IssuerAndSerialNumber(asn);
      if (certificateIdentifier == null) {
        throw new CodingException("Cannot create KeyAgreeRecipientIdentifier. Missing IssuerAndSerialNumber!");
      }
      return;
    }

    CON_SPEC keyAgreeRecipientIdentifier = (CON_SPEC)asn;
    // The implicit tag hides the SEQUENCE, so it must be forced before the value can be decoded.
    keyAgreeRecipientIdentifier.forceImplicitlyTagged(ASN.SEQUENCE);
    certificateIdentifier = new RecipientKeyIdentifier((ASN1Object)keyAgreeRecipientIdentifier.getValue());
    if (certificateIdentifier == null) {
      throw new CodingException("Cannot create KeyAgreeRecipientIdentifier. Missing RecipientKeyIdentifier!");
    }
    
  }
  
  
  /**
   * Compares the key id type and the underlying certificate identifier.
   */
  public boolean equals(Object obj) {

    if (this == obj) {
      return true;
    }
    if (!(obj instanceof KeyAgreeRecipientIdentifier)) {
      return false;
    }

    KeyAgreeRecipientIdentifier otherIdentifier = (KeyAgreeRecipientIdentifier)obj;

    // Different identifier kinds never compare equal.
    if (getKeyIdType() != otherIdentifier.getKeyIdType()) {
      return false;
    }

    return certificateIdentifier.equals(otherIdentifier.getCertificateIdentifier());
  }

  
  /**
   * @return the certificateIdentifier.
   */
  public CertificateIdentifier getCertificateIdentifier() {
    return certificateIdentifier;
  }
  

  /**
   * Get key ID type of underlying key identifier.
   * @return the keyIdType.
   */
  public int getKeyIdType() {
    return certificateIdentifier.getKeyIdType();
  }

  
  /**
   * Get key type name of underlying key identifier.
   * @return the keyIdTypeName.
   */
  public String getKeyIdTypeName() {
    return certificateIdentifier.getKeyIdTypeName();
  }  
  

  /**
   * Get hash code of certificate identifier.
   */
  public int hashCode() {
    return certificateIdentifier.hashCode();
  }

  
  public boolean identifiesCert(X509Certificate cert) {
    return certificateIdentifier.identifiesCert(cert);
  }

    
  public ASN1Object toASN1Object() {

    ASN1Object identifier = null;
    try {
      identifier = certificateIdentifier.toASN1Object();
    } catch (CodingException ex) {
      // The CodingException becomes unchecked because this method declares no exceptions.
      throw new InternalErrorException("Error encoding certificate identifier: "+ex.getMessage(), ex);
    }


    if (certificateIdentifier.getKeyIdType() != 0) {
      // if not a issuerAndSerialNumber then 
      // a RecipientKeyIdentifier structure, which
      // is a IMPLICIT TAGGED SEQUENCE C[0]
      return new CON_SPEC(0, identifier, true);
    } else {
      // otherwise we have a issuerAndSerialNumber
      return identifier;
    }
  }
  
  

  public String toString() {
    return new StringBuffer(String.valueOf(getKeyIdTypeName())).append(": ").append(certificateIdentifier.toString()).toString();
  }
}
