package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

/**
 * Wrapper class for certificate identifiers of type
 * IssuerAndSerialNumber or SubjectKeyID.
 * 
 */
class CertificateIdentifierWrapper 
  implements CertificateIdentifier 
{

  
    
  /**
   * Holds an identifier of type 0 (IssuerAndSerialNumber) or 1 (SubjectKeyIdentifier), or whatever
   * decode produced.
   */
  private CertificateIdentifier certIdentifier;  

  /**
   * Constructs a CertificateIdentifierWrapper decoding a ASN1Object into a 
   * instance of  {@link IssuerAndSerialNumber IssuerAndSerialNumber} or 
   * {@link SubjectKeyID SubjectKeyID}.
   *
   * @param p_obj The ASN1Object to be decoded.
   *              
   * 
   * @exception CodingException If the specified ASN.1 representation is
   *                            corrupted or if others decoding errors occur.                   
   */  
  public CertificateIdentifierWrapper(ASN1Object p_obj) throws CodingException {
    decode(p_obj);          
  }
  
  /**
   * Constructs a CertificateIdentifierWrapper by wrapping a given object
   * that implements <code>CertificateIdentifier</code>.
   *
   * @param p_identif Another implementation of <code>CertificateIdentifier</code>.
   *              
   * 
   * @exception IllegalArgumentException The identifier is not of 
   * key id type 0 (IssuerAndSerialNumber) or 1 (SubjectKeyIdentifier).            
   */  
  public CertificateIdentifierWrapper(CertificateIdentifier p_identif) {
    // 0: IssuerAndSerialNumber, 1: SubjectKeyIdentifier
    if ( p_identif.getKeyIdType() != 0 &&
         p_identif.getKeyIdType() != 1) {
      throw new IllegalArgumentException("Only IssuerAndSerialNumber or SubjectKeyIdentifier are allowed!");    
    }
    
    this.certIdentifier = p_identif;          
  }
  
  /**
   * Decodes an ASN1 object representing a certificate identifier.
   * The ASN.1 syntax for an Issuer and Serial Number is :
   * <PRE>
   *          IssuerAndSerialNumber ::= SEQUENCE {
   *               issuer       Name,
   *               serialNumber CertificateSerialNumber }
   *
   *          CertificateSerialNumber  ::=  INTEGER
   * </PRE>
   * 
   * The ASN.1 syntax for a Subject Key Identifier is :
   * <PRE>
   *         SubjectKeyID ::= [0] KeyIdentifier 
   *         KeyIdentifier ::= OCTET STRING
   * </PRE>
   * 
   *
   * @param pObj The ASN1Object to be decoded.
   * @exception CodingException If the specified ASN.1 representation is
   *                            corrupted or if others decoding errors occur.
   */
  public void decode(ASN1Object pObj) throws CodingException {
    // Any object that is not context specific is parsed as IssuerAndSerialNumber. Any
    // context-specific tag, whatever its number, is read as SubjectKeyID.
    if ( !pObj.isA(ASN.CON_SPEC) ) {
      certIdentifier = new IssuerAndSerialNumber(pObj);
      if ( certIdentifier == null )
        throw new CodingException("Missing IssuerAndSerialNumber!");
    } else {   
      ((CON_SPEC)pObj).forceImplicitlyTagged(ASN.OCTET_STRING);
      // The [0] tag is implicit, so its content is read as an OCTET STRING before the
      // KeyIdentifier is built from it.
      certIdentifier = new SubjectKeyID( (ASN1Object)((CON_SPEC)pObj).getValue() );
      if ( certIdentifier == null )
        throw new CodingException("Missing SubjectKeyIdentifier!");            
    }  
  }
  
  /**  
   * Indicates whether some other <code>CertificateIdentifier</code> is "equal 
   * to" this one.
   * @param p_obj The reference object to compare with.
   * @return <code>true</code> if this object is the same as the obj
   *   argument; <code>false</code> otherwise.   
   */  
  public boolean equals(Object p_obj) {
    boolean ok = false;
    if ( this == p_obj ) {
      ok = true;
    } else if (  p_obj instanceof CertificateIdentifierWrapper  ) {
      CertificateIdentifierWrapper other = (CertificateIdentifierWrapper)p_obj;
      // Identifiers of different types are never equal. Only another wrapper can match, never a
      // bare identifier with the same content.
      if ( other.getKeyIdType() == this.getKeyIdType() ) {
        ok =  this.certIdentifier.equals(other.getCertificateIdentifier()) ;
      }
    } 
        
    return ok;
  }      

  public CertificateIdentifier getCertificateIdentifier() {
    return this.certIdentifier;
  }
  
  public int getKeyIdType() {
    return this.certIdentifier.getKeyIdType();    
  }
  
  public String getKeyIdTypeName() {
    return this.certIdentifier.getKeyIdTypeName();    
  }
  
  /**
   * Taken from the wrapped identifier, consistent with equals delegating to it.
   */
  public int hashCode() {
     return this.certIdentifier.hashCode();
  }
  
  /**
   * Checks whether this certificate identifier identifies the certificate
   * <code>p_cert</code>.
   * 
   * @param p_cert The certificate to be compared.
   * @return <code>true</code> if this certificate identifies the
   * certificate <code>p_cert</code>; <code>false</code> otherwise.
   */
  public boolean identifiesCert(X509Certificate p_cert) {
    return certIdentifier.identifiesCert(p_cert);
  }  
  
  /**
   * Returns a ASN1 representation of the KeyIdentifier.
   * The ASN.1 syntax for an Issuer and Serial Number is :
   * <PRE>
   *          IssuerAndSerialNumber ::= SEQUENCE {
   *               issuer       Name,
   *               serialNumber CertificateSerialNumber }
   *
   *          CertificateSerialNumber  ::=  INTEGER
   * </PRE>
   * 
   * The ASN.1 syntax for a Subject Key Identifier is :
   * <PRE>
   *         SubjectKeyID ::= [0] KeyIdentifier 
   *         KeyIdentifier ::= OCTET STRING
   * </PRE>
   * 
   * 
   * @return The ASN.1 representation of this certificate identifier as DER
   *         encoded ASN1Object.
   */
  public ASN1Object toASN1Object() 
  {
    ASN1Object certIdentifierASN1;

    try {
      certIdentifierASN1 = certIdentifier.toASN1Object();  
    } catch ( CodingException e ) {
        // toASN1Object declares no checked exception, so an encoding failure is rethrown unchecked
        // with the cause attached.
        throw new InternalErrorException("Error encoding certificate identifier: "+e.getMessage(),e);
    }
    
    // anything but IssuerAndSerialNumber (type 0) is tagged [0]
    if ( certIdentifier.getKeyIdType() != 0) {
      // Keeps the encoding in the form decode reads back, where any context-specific tag means
      // SubjectKeyID.
      certIdentifierASN1 = new CON_SPEC(0, certIdentifierASN1,true);
    } 
    
    return certIdentifierASN1;
  }      
      
  /**
   * Returns the string representation of this CertificateIdentifier.
   * 
   * @return The string representation of this CertificateIdentifier.
   * 
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return getKeyIdTypeName()+": "+certIdentifier.toString();
  }
  
  
}
