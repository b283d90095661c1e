package iaik.cms;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.Certificate;

/**
 * OtherRevocationInfo allows for other revocation information types to
 * be included in CMS.
 * 
 */
public class OtherRevocationInfo extends CRL implements ASN1Type {

  /**
   * Identifies how the content is laid out; it is not part of what getEncoded or toASN1Object
   * return.
   */
  ObjectID format;

  /**
   * Holds the revocation content as given, without checking its structure.
   */
  ASN1 asn1;

  /**
   * Construct an OtherRevocationInfo from an ASN.1 object.
   * 
   * @param format 
   * @param info 
   * @exception CodingException 
   */
  public OtherRevocationInfo(ObjectID format, ASN1Object info)
      throws CodingException {
    // The format must not be null, because super runs before any check. Its short name becomes the
    // CRL type string.
    super(format.getShortName());
    this.format = format;
    if (info == null) {
      throw new NullPointerException("OtherRevInfo must not be null!");
    }
    asn1 = new ASN1(info);
  }

  /**
   * Construct an OtherRevocationInfo from an InputStream on
   *  ASN.1 encoded data.
   * 
   * @param format 
   * @param is 
   * @exception CodingException 
   */
  public OtherRevocationInfo(ObjectID format, InputStream is)
      throws CodingException {
    super(format.getShortName());
    this.format = format;
    if (is == null) {
      throw new NullPointerException("OtherRevInfo encoding must not be null!");
    }
    try {
      asn1 = new ASN1(is);
    } catch (IOException ex) {
      // Read failures are reported as CodingException, the same as in the other constructors.
      throw new CodingException(ex.getMessage());
    }
  }

  /**
   * Construct an OtherRevocationInfo from an ASN.1 data encoded as byte array.
   * 
   * @param format 
   * @param encoding 
   * @exception CodingException 
   */
  public OtherRevocationInfo(ObjectID format, byte[] encoding)
      throws CodingException {
    super(format.getShortName());
    this.format = format;
    if (encoding == null) {
      throw new NullPointerException("OtherRevInfo encoding must not be null!");
    }
    asn1 = new ASN1(encoding);
  }

  /**
   * Decodes the ASN.1 object.
   * 
   * @param asn1Obj 
   * @exception CodingException 
   */
  public void decode(ASN1Object asn1Obj) throws CodingException {

    // the format of the content is not known here, so it is stored unchecked
    asn1 = new ASN1(asn1Obj);
  }

  /**
   * Returns the ASN.1 encoding of this data structure.
   * 
   * @return BER encoded data.
   * @exception CodingException 
   */
  public byte[] getEncoded() throws CodingException {
    // Encodes only the stored content; the format identifier must be written by the enclosing
    // structure.
    return asn1.toByteArray();
  }

  /**
   * Return the format identifier of the other revocation info.
   * 
   * @return Format identifier of this info.
   */
  public ObjectID getOtherRevInfoFormat() {
    return format;
  }

  /**
   * Not supported !
   *
   */
  public boolean isRevoked(Certificate cert) {
    // Any generic CRL check over CMS revocation info fails here at runtime.
    throw new RuntimeException("Method not supported!");
  }

  /**
   * Returns the ASN.1 object for this data structure.
   * 
   * @return The ASN1Object representing this object.
   */
  public ASN1Object toASN1Object() {
    // Returns the content alone; pair it with getOtherRevInfoFormat when encoding.
    return asn1.toASN1Object();
  }

  public java.lang.String toString() {
    return asn1.toString();
  }

}
