package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * EncryptedContentInfo PKCS#7 structure. Used internally in some CMS objects.
 * Holds the encrypted content as a byte array.
 *
 */
public class EncryptedContentInfo extends EncryptedContentInfoStream
{

  /**
   * The encrypted content.
   */
  private byte[] content;

  /**
   * Construct an empty EncryptedContentInfo object
   */
  protected EncryptedContentInfo()
  {
    // -1 tells toASN1Object to build a definite-length SEQUENCE and a single OCTET STRING. Any
    // positive value switches both to indefinite length, with the content cut into pieces of that
    // size. The base class default of 2048 is not wanted for byte-array content unless set
    // explicitly.
    this.blockSize_ = -1;
  }

  /**
   * Decode an EncryptedContentInfo object from its DER encoded form.
   *
   * @param contentInfo
   *          the DER encoded EncryptedContentInfo.
   * @throws CMSParsingException
   *           if an error occurs.
   */
  public EncryptedContentInfo(ASN1Object contentInfo)
    throws CMSParsingException
  {
    this();
    decode(contentInfo);
  }

  /**
   * Construct an empty EncryptedContentInfo object.
   *
   * @param contentType
   *          the content type.
   * @param contentEncryptionAlgorithm
   *          the algorithm used.
   */
  public EncryptedContentInfo(ObjectID contentType,
      AlgorithmID contentEncryptionAlgorithm)
  {
    this();
    this.contentType_ = contentType;
    this.contentEncryptionAlgorithm_ = contentEncryptionAlgorithm;
  }

  /**
   * Construct an EncryptedContentInfo object with the given encrypted content.
   *
   * @param contentType
   *          the content type.
   * @param encryptedContent
   *          the encrypted content.
   */
  public EncryptedContentInfo(ObjectID contentType, byte[] encryptedContent)
  {
    this();
    // The array is cloned, so later changes to the caller's array do not alter the stored content.
    // A null array fails here with NullPointerException.
    this.content = (byte[]) encryptedContent.clone();
    this.contentType_ = contentType;
  }

  /**
   * Decode an EncryptedContentInfo object from its DER encoded form.
   *
   * @param in
   *          the InputStream with DER encoded EncryptedContentInfo.
   * @throws CMSParsingException
   *           if an error occurs.
   * @throws IOException
   *           if an error occurs.
   */
  public EncryptedContentInfo(InputStream in) throws CMSParsingException,
      IOException
  {
    this();
    decode(in);
  }

  /**
   * Decode an EncryptedContentInfo object from its DER encoded form.
   *
   * @param contentInfo
   *          the DER encoded EncryptedContentInfo.
   * @throws CMSParsingException
   *           if an error occurs.
   */
  public void decode(ASN1Object contentInfo) throws CMSParsingException
  {
    if (contentInfo == null) {
      throw new CMSParsingException("Cannot decode a null object!");
    } else if (!contentInfo.isA(ASN.SEQUENCE)) {
      throw new CMSParsingException("Error parsing EncrypedContentInfo: "
          + "Invalid ASN.1 type " + contentInfo.getAsnType()
          + ". Expected SEQUENCE!");
    }

    try {
      int nc = contentInfo.countComponents();

      // EncryptedContentInfo has contentType, contentEncryptionAlgorithm and an optional
      // encryptedContent. With two components the content stays null and hasContent returns false.
      if ((nc < 2) || (nc > 3)) {
        throw new CMSParsingException(
            "Error parsing EncrypedContentInfo: Invalid number of "
                + "components (" + nc + ")");
      }

      ASN1Object contentTypeNode = contentInfo.getComponentAt(0);

      if (!contentTypeNode.isA(ASN.ObjectID)) {
        throw new CMSParsingException("Error parsing EncrypedContentInfo: "
            + "Invalid contentType component "
            + contentTypeNode.getAsnType() + ". Expected ObjectID!");
      }

      this.contentType_ = (ObjectID) contentTypeNode;

      ASN1Object contentEncryptionAlgorithmNode = contentInfo
          .getComponentAt(1);

      if (!(contentEncryptionAlgorithmNode.isA(ASN.SEQUENCE))) {
        throw new CMSParsingException("Error parsing EncrypedContentInfo: "
            + "Invalid contentEncryptionAlgorithm component "
            + contentEncryptionAlgorithmNode.getAsnType()
            + ". Expected ObjectID!");
      }
      this.contentEncryptionAlgorithm_ =
        new AlgorithmID (contentEncryptionAlgorithmNode);

      // encryptedContent is [0] IMPLICIT OCTET STRING. The decoder cannot see the inner type
      // behind the context tag, so it is forced to OCTET STRING before the value is read.
      if (nc == 3) {
        ASN1Object content = contentInfo.getComponentAt(2);
        if (!(content.isA(ASN.CON_SPEC))) {
          throw new CMSParsingException("Error parsing EncrypedContentInfo: "
              + "Invalid encryptedContent component "
              + content.getAsnType() + ". Expected ConSpec!");
        }
        ((CON_SPEC) content).forceImplicitlyTagged(ASN.OCTET_STRING);
        // getWholeValue joins all segments of a constructed OCTET STRING into one array.
        this.content = ((OCTET_STRING) content.getValue()).getWholeValue();
      }

    } catch (CodingException cex) {
      // Both coding and I/O failures reach the caller as CMSParsingException, carrying only the
      // original message text.
      throw new CMSParsingException(
          "Error parsing EncrypedContentInfo: " + cex.toString());
    } catch (IOException icx) {
      throw new CMSParsingException("Error parsing encrypted content: "
          + icx.toString());
    }
  }

  /**
   * Decode an EncryptedContentInfo object from its DER encoded form.
   *
   * @param in
   *          the InputStream with DER encoded EncryptedContentInfo.
   * @throws CMSParsingException
   *           if an error occurs.
   * @throws IOException
   *           if an error occurs.
   */
  protected void decode(InputStream in) throws CMSParsingException,
      IOException
  {
    try {
      decode(DerCoder.decode(in));
    } catch (CodingException cex) {
      throw new CMSParsingException(
          "Error parsing EncrypedContentInfo: " + cex.toString());
    }
  }

  /**
   * Returns the bytes of the content.
   *
   * @return the bytes of the content.
   */
  public byte[] getContent()
  {
    // This is the internal array, not a copy. After setupCipher it holds the transformed bytes
    // rather than the decoded ones.
    return this.content;
  }

  /**
   * Returns the DER encoded form of this object.
   *
   * @return the DER encoded form of this object.
   * @throws CMSException
   *           if an error occurs.
   */
  public byte[] getEncoded() throws CMSException
  {
    try {
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      DerCoder.encodeTo(this.toASN1Object(), bOut);

      return bOut.toByteArray();
    } catch (IOException ioex) {
      throw new CMSException(ioex.getMessage());
    }
  }

  /**
   * Returns the content as an InputStream.
   *
   * @return the content as an InputStream.
   */
  public InputStream getInputStream()
  {
    byte[] content = this.getContent();
    // Missing content yields null, not an empty stream.
    return (content != null) ? new ByteArrayInputStream(content) : null;
  }

  /**
   * Returns true if content exists.
   * Override super class.
   *
   * @return true if content exists.
   */
  public boolean hasContent()
  {
    return (this.content != null);
  }

  /**
   * Set input stream to supply the content (unsupported feature).
   * Override super class.
   *
   * @param inputstream_
   *          is not allowed.
   */
  public void setInputStream(InputStream inputstream_)
  {
    // Content of this class lives only in the byte array, so stream input is refused.
    throw new RuntimeException("Method not supported!");
  }

  /**
   * Setup the cipher for decryption or encryption of the content
   * using specified content-encryption algorithm, decryption key and
   * algorithm parameters.
   *
   * @param contentEncryptionAlgorithm_
   *          the content-encryption algorithm and algorithm parameters.
   * @param cek_
   *          the content-encryption key.
   * @param algoParams_
   *          the algorithm parameters.
   * @exception InvalidAlgorithmParameterException
   *              if the algorithm parameters are not correct.
   * @exception InvalidKeyException
   *              if the key is not valid.
   * @exception NoSuchAlgorithmException
   *              if the algorithm or the underlying service is not
   *              available.
   */
  public void setupCipher(AlgorithmID contentEncryptionAlgorithm_,
      Key cek_, AlgorithmParameters algoParams_)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException {

    // The superclass installs a ByteArrayCipherEngine because of the runtime class. The stored
    // content is then replaced by its transformed bytes. A second setupCipher call runs the new
    // cipher over the already transformed bytes.
    super.setupCipher(contentEncryptionAlgorithm_, cek_, algoParams_);

    if ((cipher_ != null) && (content != null)) {
      try {
        content = ((ByteArrayCipherEngine) cipher_).cipher(content);
      } catch (CMSCryptoException cex) {
        // Crypto failures are reported as InvalidAlgorithmParameterException to fit the declared
        // exceptions.
        throw new InvalidAlgorithmParameterException(cex.getMessage());
      }
    }
  }

  /**
   * Setup the cipher for decryption or encryption of the content
   * using specified content-encryption algorithm, decryption key and
   * algorithm parameters.
   *
   * @param contentEncryptionAlgorithm_
   *          the content-encryption algorithm and algorithm parameters.
   * @param cek_
   *          the content-encryption key.
   * @param algoParams_
   *          the algorithm parameters.
   * @exception InvalidAlgorithmParameterException
   *              if the algorithm parameters are not correct.
   * @exception InvalidKeyException
   *              if the key is not valid.
   * @exception NoSuchAlgorithmException
   *              if the algorithm or the underlying service is not
   *              available.
   */
  public void setupCipher(AlgorithmID contentEncryptionAlgorithm_,
      Key cek_, AlgorithmParameterSpec algoParams_)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException
  {

    super.setupCipher(contentEncryptionAlgorithm_, cek_, algoParams_);

    if ((cipher_ != null) && (content != null)) {
      try {
        content = ((ByteArrayCipherEngine) cipher_).cipher(content);
      } catch (CMSCryptoException cex) {
        throw new InvalidAlgorithmParameterException(cex.getMessage());
      }
    }
  }

  /**
   * Setup the cipher for decryption of the content using specified
   * decryption key and algorithm parameters.
   *
   * @param cek_
   *          the content-encryption key.
   * @param algoParams_
   *          the algorithm parameters.
   * @exception InvalidAlgorithmParameterException
   *              if the algorithm parameters are not correct.
   * @exception InvalidKeyException
   *              if the key is not valid.
   * @exception NoSuchAlgorithmException
   *              if the algorithm or the underlying service is not
   *              available.
   */
  public void setupCipher(Key cek_, AlgorithmParameters algoParams_)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException
  {

    super.setupCipher(cek_, algoParams_);

    // Content is decrypted in place as soon as the key is set. Getters return plaintext from here
    // on.
    if (content != null) {
      try {
        content = ((ByteArrayCipherEngine) cipher_).cipher(content);
      } catch (CMSCryptoException cex) {
        throw new InvalidAlgorithmParameterException(cex.getMessage());
      }
    }
  }

  /**
   * Setup the cipher for decryption of the content using specified
   * decryption key and algorithm parameter spec.
   *
   * @param cek_
   *          the content-encryption key.
   * @param algoParams_
   *          the algorithm parameter spec.
   * @exception InvalidAlgorithmParameterException
   *              if the algorithm parameter spec is not correct.
   * @exception InvalidKeyException
   *              if the key is not valid.
   * @exception NoSuchAlgorithmException
   *              if the algorithm or the underlying service is not
   *              available.
   */
  public void setupCipher(Key cek_, AlgorithmParameterSpec algoParams_)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException
  {

    super.setupCipher(cek_, algoParams_);

    if (content != null) {
      try {
        content = ((ByteArrayCipherEngine) cipher_).cipher(content);
      } catch (CMSCryptoException cex) {
        throw new InvalidAlgorithmParameterException(cex.getMessage());
      }
    }
  }

  /**
   * Creates an ASN1Object of "EncryptedContentInfo".
   *
   * @return the ASN1Object of "EncryptedContentInfo".
   * @throws CMSException
   *           if a header field is not set.
   */
  public ASN1Object toASN1Object() throws CMSException
  {
    if (this.contentEncryptionAlgorithm_ == null) {
      throw new CMSException("contentEncryptionAlgorithm field not set!");
    }

    // Example: 5000 content bytes with blockSize_ 2048 go out as pieces of 2048, 2048 and 904
    // bytes inside indefinite-length encodings. With blockSize_ -1 they go out as one
    // definite-length OCTET STRING.
    SEQUENCE eci = new SEQUENCE(blockSize_ > 0);

    eci.addComponent(contentType_);

    eci.addComponent(this.contentEncryptionAlgorithm_.toASN1Object());

    // Null and empty content both omit the optional [0] component. Decoding the result gives nc ==
    // 2, so an empty array comes back as null.
    if ((content != null) && (content.length > 0)) {
      OCTET_STRING octString = (blockSize_ > 0)
          ? new OCTET_STRING(new ByteArrayInputStream(content), blockSize_)
          : new OCTET_STRING(content);

      // The IMPLICIT [0] tag replaces the OCTET STRING tag, matching what decode forces back.
      ASN1Object encContent = new CON_SPEC(0, octString, true);

      // The child takes the length form of the enclosing SEQUENCE, so definite and indefinite
      // encodings are not mixed.
      encContent.setIndefiniteLength(eci.indefiniteLength());
      eci.addComponent(encContent);
    }

    return eci;
  }

  /**
   * Creates a String from this object containing the content information.
   *
   * @return a String describing the decoded data.
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();

    // contentType_ must be set here; a null value throws NullPointerException.
    buffer.append("ContentType: " + this.contentType_.getName() + "\n");
    buffer.append("ContentEncryptionAlgorithm: "
        + this.contentEncryptionAlgorithm_ + "\n");
    buffer.append("Content: ");
    if (this.content != null) {
      buffer.append(this.content.length + " bytes");
    }

    return buffer.toString();
  }

}
