package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * This implementation of the CertificateIdentifier identifies a certificate by
 * its issuer and its serial number.
 * <p>
 * The implementation of getKeyIdType() returns 0.
 */
public class IssuerAndSerialNumber implements CertificateIdentifier {

private static boolean debug = DebugCMS.getDebugMode() && IssuerAndSerialNumber.debug;
/** The name of the issuer of the referenced certificate. */
private Name issuer;

/** The serial number of the referenced certificate. */
private BigInteger serialNumber;

/**
 * Creates an empty IssuerAndSerialNumber.
 * <p>
 * Use the {@link #decode(ASN1Object)} method to fill this object 
 * with the BER data.
 */
public IssuerAndSerialNumber() {
}

/**
 * Creates (and decodes) an IssuerAndSerialNumber from the given ASN1Object.
 *
 * @param obj the ASN1 representation of the issuer and serial number.
 * @exception CodingException  Thrown if this Object (or any sub-Object contained) is not ASN-1 encoded.
 */
public IssuerAndSerialNumber (ASN1Object obj) throws CodingException {
  // The serial number is read as a BigInteger. Component 1 must therefore decode to an INTEGER
  // value; other types fail with a ClassCastException.
  decode(obj);
}

/**
 * Creates an IssuerAndSerialNumber from the given issuer and serial number.
 * 
 * @param issuer The name of the issuer of the certificate.
 * @param serialNumber The serial number of the certificate.
 */
public IssuerAndSerialNumber(Name issuer, BigInteger serialNumber) {
  this.issuer = issuer;
  this.serialNumber = serialNumber;
}

/**
 * Collects issuer and serial number from the given certificate 
 * and uses them herself.
 * 
 * @param cert The X509 certificate.
 * @see X509Certificate#getIssuerDN()
 * @see X509Certificate#getSerialNumber()
 */
public IssuerAndSerialNumber(X509Certificate cert) {
  initFromCertificate(cert);
}

/**
 * Initializes serial number and issuer DN from given certificate.
 * @param cert The certificate.
 */
private void initFromCertificate(X509Certificate cert) {
  // getIssuerDN() returns a Principal, which is cast to Name. A certificate whose issuer is not a
  // Name fails here with a ClassCastException.
  issuer = (Name)cert.getIssuerDN();
  serialNumber = cert.getSerialNumber();
}

/**
 * Decodes the BER data.
 *
 * @param ber BER-encoded data.
 * @exception  CodingException  Thrown if this IssuerAndSerialNumber 
 *                              or any Object contained in it is not BER encoded.
 */
public void decode(ASN1Object ber) throws CodingException
{
  // Component 0 is the issuer Name and component 1 the INTEGER serial number. This is the same
  // order that toASN1Object() writes.
  issuer = new Name(ber.getComponentAt(0));
  serialNumber = ((BigInteger)ber.getComponentAt(1).getValue());
}

/**
 * Returns true if this object is equal to the other object. The other object
 * must be an IssuerAndSerialNumber with the same issuer and serial number.
 *
 * @param other The object to compare this object with.
 * @return <code>true</code> if this object equals to the other object.
 */
public boolean equals(Object other) {
  if (other instanceof IssuerAndSerialNumber) {
    IssuerAndSerialNumber tmp = (IssuerAndSerialNumber)other;
    // BigInteger.compareTo compares numerically. Both issuer and serial number must match; a
    // matching serial under another issuer is not equal.
    if (issuer.equals(tmp.issuer) && (serialNumber.compareTo(tmp.serialNumber) == 0)) {
      return true;
    }
  }

  return false;
}

/**
 * Returns the issuer of the referenced certificate.
 *
 * @return issuer
 */
public Name getIssuer() {
  return issuer;
}

/**
 * Returns the key identifier type this class supports. This one is IssuerAndSerialNumber.
 * 
 * @return int the type of the object, that identifies the used recipient certificate (0)
 */
public int getKeyIdType() {
  return 0;
}

/**
 * Returns the name of the recipient identifier type this class supports. 
 * This one returns IssuerAndSerialNumber.
 * 
 * @return String The name of the recipient identifier type this class supports. 
 */
public String getKeyIdTypeName() {
  return "IssuerAndSerialNumber";
}

/**
 * Returns the serial number of the referenced certificate.
 *
 * @return BigInteger
 */
public BigInteger getSerialNumber() {
  return serialNumber;
}

/**
 * Returns the hashcode of this object.
 *
 * @return hash code of this object
 */
public int hashCode() {
  // Equal objects have equal issuers and numerically equal serials. So the sum of the two hashes
  // stays consistent with equals().
  return issuer.hashCode() + serialNumber.hashCode();
}

/**
 * Checks, if this IssuerAndSerialNumber identifies the given certificate.
 * This method compares the issuer of this IssuerAndSerialNumber with
 * the issuer name of the given certificate and the serial numbers of both.
 * 
 * @param cert The certificate, that should be identified.
 * @return boolean True, if this IssuerAndSerialNumber identifies that certificate
 * by issuer DN and serial number.
 */
public boolean identifiesCert(X509Certificate cert) {
  
  // Same rule as equals(), applied to the certificate's issuer DN and serial number.
  if (issuer.equals(cert.getIssuerDN()) && (serialNumber.compareTo(cert.getSerialNumber()) == 0)) {
   return true;
  }

  return false;
}

/**
 * Returns true if this object is the issuer of the given object.
 * This is checked by this issuer name and certificate serial.
 *
 * @param cert The certificate to compare this IssuerAndSerialNumber with.
 *
 * @return <code>true</code> if this issuer created the certificate
 * @see #identifiesCert(X509Certificate cert)
 */
public boolean isIssuerOf(X509Certificate cert) {
  // This matches the certificate itself by issuer and serial, exactly like identifiesCert. It does
  // not test whether the certificate was issued by some other entity.
  return identifiesCert(cert);
}

/**
 * Returns the ASN-1 representation of this IssuerAndSerialNumber.
 *
 * @return the ASN-1 representation of this IssuerAndSerialNumber.
 */
public ASN1Object toASN1Object() {
  ConstructedType result = new SEQUENCE();

  // Issuer first, then serial number, as decode() expects when reading it back.
  result.addComponent(issuer.toASN1Object());
  result.addComponent(new INTEGER(serialNumber));

  return result;
}

/**
 * Returns a string representation of this IssuerAndSerialNumber.
 *
 * @return a string representation of this IssuerAndSerialNumber.
 */
public String toString() {
  StringBuffer result = new StringBuffer();

  result.append("SerialNumber: "+serialNumber+"\n");
  result.append("Issuer: "+issuer+"");

  return result.toString();
}

}
