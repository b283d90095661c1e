package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;

/**
 * This class implements OriginatorIdentifierOrKey of the CMS API.
 * It holds either an IssuerAndSerialNumber or a SubjectKeyID or an OriginatorPublicKey.
 */

class OriginatorIdentifierOrKey implements KeyIdentifier {

  private static boolean debugMode = DebugCMS.getDebugMode() && OriginatorIdentifierOrKey.debugMode;

  /**
   * Used only to build an OriginatorPublicKey during decode. The constructors without a provider
   * leave it null.
   */
  private SecurityProvider provider;
  
  private KeyIdentifier originatorIdentifier;
  

  public OriginatorIdentifierOrKey() {

  }

  public OriginatorIdentifierOrKey(ASN1Object asn) throws CodingException {
    decode(asn);
  }  

  /**
   * Creates object from ASN1 representation of type OriginatorIdentifierOrKey. 
   */
  public OriginatorIdentifierOrKey(ASN1Object asn, SecurityProvider provider) throws CodingException {
    // Must be assigned before decode, which passes it on.
    this.provider = provider;
    decode(asn);
  }
  

  /**
   * @param originatorIdentifier Either IssuerAndSerialNumber or SubjectKeyID or OriginatorPublicKey
   * @throws IllegalArgumentException if parameter is not of correct type
   */
  public OriginatorIdentifierOrKey(KeyIdentifier originatorIdentifier) {

    // 0: IssuerAndSerialNumber, 1: SubjectKeyID, 4: OriginatorPublicKey
    int keyType = originatorIdentifier.getKeyIdType();
    if (keyType != 0 &&
        keyType != 1 &&
        keyType != 4) {
      throw new IllegalArgumentException("Invalid originatorIdentifier! Expected IssuerAndSerialNumber, SubjectKeyID, or OriginatorPublicKey");
    }

    this.originatorIdentifier = originatorIdentifier;
  }  
  

  /**
   * An untagged value is an IssuerAndSerialNumber. Context tag [0] is a SubjectKeyID and [1] an
   * OriginatorPublicKey. Any other tag is rejected.
   */
  public void decode(ASN1Object asn) throws CodingException {

    if (!asn.isA(ASN.CON_SPEC)) {
      originatorIdentifier = new IssuerAndSerialNumber(asn);
    } else {
      CON_SPEC originator = (CON_SPEC)asn;
      int tag = originator.getAsnType().getTag();
      // Implicit tagging hides the inner type, so it has to be declared (OCTET STRING for [0],
      // SEQUENCE otherwise) before getValue can decode the content.
      originator.forceImplicitlyTagged(tag == 0 ? ASN.OCTET_STRING : ASN.SEQUENCE);
      switch (tag) {
        case 0:
          originatorIdentifier = new SubjectKeyID((ASN1Object)originator.getValue());
          break;
        case 1:
          originatorIdentifier = new OriginatorPublicKey((ASN1Object)originator.getValue(), provider);
          break;
        default:
          throw new CodingException("Invalid tag ("+tag+") in OriginatorIdentifierOrKey engoding!");
      }
    }
  }


  /**
   * Compares the key id type and the underlying originator identifier.
   */
  public boolean equals(Object obj) {

    if (this == obj) {
      return true;
    }
    if (!(obj instanceof OriginatorIdentifierOrKey)) {
      return false;
    }

    OriginatorIdentifierOrKey otherIdentifierOrKey = (OriginatorIdentifierOrKey)obj;

    // Identifiers of different kinds are never equal, whatever the inner equals would say.
    if (getKeyIdType() != otherIdentifierOrKey.getKeyIdType()) {
      return false;
    }

    return originatorIdentifier.equals(otherIdentifierOrKey.getOriginatorIdentifier());
  }  

  /**
   * Get key ID type of underlying key identifier.
   * @return the keyIdType.
   */
  public int getKeyIdType() {
    return originatorIdentifier.getKeyIdType();
  }

  
  /**
   * Get key type name of underlying key identifier.
   * @return the keyIdTypeName.
   */
  public String getKeyIdTypeName() {
    return originatorIdentifier.getKeyIdTypeName();
  }


  /**
   * Get the underlying originator identifier.
   * @return the originatorIdentifier.
   */
  public KeyIdentifier getOriginatorIdentifier() {
    return originatorIdentifier;
  }
    

  /**
   * Get hash code of originator identifier.
   */
  public int hashCode() {
    return originatorIdentifier.hashCode();
  }  


  public ASN1Object toASN1Object() throws CodingException {

    // Reverses decode: type 0 is written untagged, type 1 as [0], and every other type as [1].
    if (originatorIdentifier.getKeyIdType() == 0) {
      return originatorIdentifier.toASN1Object();
    } else if (originatorIdentifier.getKeyIdType() == 1) {
      return new CON_SPEC(0, originatorIdentifier.toASN1Object(), true);
    } else {
      return new CON_SPEC(1, originatorIdentifier.toASN1Object(), true);
    }    
  }


  public String toString() {
    return new StringBuffer(String.valueOf(getKeyIdTypeName())).append(": ").append(originatorIdentifier.toString()).toString();
  }
}
