package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * CMS EncryptedData content.
 *
 */
public class EncryptedData extends EncryptedDataStream implements Content
{
  /**
   * Construct an empty EncryptedData object.
   */
  protected EncryptedData()
  {
    // -1 makes toASN1Object(int) fall back to definite-length encoding unless a positive block
    // size is passed.
    this.blockSize_ = -1;
  }

  /**
   * Constructs and initializes the object from its DER encoded form.
   *
   * @param in
   *          the DER encoded EncryptedData.
   * @throws CMSParsingException
   *           if an error occurs.
   */
  public EncryptedData(ASN1Object in) throws CMSParsingException
  {
    this();
    decode(in);
  }

  /**
   * Construct a new EncryptedData object with specified content type and
   * encrypted content.
   *
   * @param contentType
   *          the type of the encrypted data.
   * @param encryptedContent
   *          the encrypted content data.
   */
  public EncryptedData(ObjectID contentType, byte[] encryptedContent)
  {
    this();
    // The content array is cloned by EncryptedContentInfo.
    this.encryptedContentInfo_ = new EncryptedContentInfo(contentType,
        encryptedContent);
  }

  /**
   * Construct a new EncryptedData object with specified EncryptedContentInfo.
   *
   * @param encryptedContentInfo
   *          the EncryptedContentInfo.
   */
  public EncryptedData(EncryptedContentInfo encryptedContentInfo)
  {
    this();
    // The given instance is stored by reference, not copied.
    this.encryptedContentInfo_ = encryptedContentInfo;
  }

  /**
   * Constructs and initializes the object from its DER encoded form.
   *
   * @param in
   *          the DER encoded EncryptedData.
   * @throws CMSParsingException
   *           if an error occurs.
   */
  public EncryptedData(InputStream in) throws CMSParsingException,
      IOException
  {
    this();
    decode(in);
  }

  /**
   * Constructs a new EncryptedData object with specified encrypted content.
   *
   * @param encryptedContent
   *          the encrypted content.
   */
  public EncryptedData(byte[] encryptedContent)
  {
    // Content type defaults to cms_data.
    this(ObjectID.cms_data, encryptedContent);
  }

  /**
   * Decode an EncryptedData object from its DER encoded form.
   *
   * @param ed
   *          the DER encoded EncryptedData.
   * @throws CMSParsingException
   *           if an error occurs.
   */
  public void decode(ASN1Object ed) throws CMSParsingException
  {
    try {
      // The object is re-encoded to DER and parsed by the stream decoder, so both entry points
      // share one parsing path. Any failure becomes CMSParsingException with only its message.
      decode(new ByteArrayInputStream(DerCoder.encode(ed)));
    } catch (Exception ioex) {
      throw new CMSParsingException(ioex.getMessage());
    }
  }

  /**
   * Decode an EncryptedData object from its DER encoded form.
   *
   * @param in
   *          the DER encoded EncryptedData.
   * @throws CMSParsingException
   *           if an error occurs.
   * @throws IOException
   *           if an error occurs.
   */
  public void decode(InputStream in) throws CMSParsingException,
      IOException
  {
    DerInputStream derIn = (in instanceof DerInputStream)
        ? (DerInputStream) in
        : new DerInputStream(in);

    /*
     * EncryptedData ::= SEQUENCE { version CMSVersion,
     * encryptedContentInfo EncryptedContentInfo, unprotectedAttrs [1] IMPLICIT
     * UnprotectedAttributes OPTIONAL }
     */

    derIn = derIn.readSequence();

    // tag 6: OBJECT IDENTIFIER, the data is wrapped in a ContentInfo
    if (derIn.nextTag() == 6) {
      // The input may be a bare EncryptedData or one wrapped in a ContentInfo. When wrapped, the
      // type must be cms_encryptedData, and the body sits inside an explicit context tag.
      if (!derIn.readObjectID().equals(ObjectID.cms_encryptedData)) {
        throw new CMSParsingException("Content type not EncryptedData!");
      }
      derIn = derIn.readContextSpecific().readSequence();
    }

    // The version is taken as read, with no range check.
    this.version_ = derIn.readInteger().intValue();

    // The byte-array variant is used because getContent casts to EncryptedContentInfo. Its decode
    // reads the whole structure, including the content, from derIn.
    this.encryptedContentInfo_ = new EncryptedContentInfo();
    this.encryptedContentInfo_.decode(derIn);

    if (derIn.nextIsContextSpecific()) {
      try {
        // read implicit tagged unprotectedAttrs (SET, tag 17, under [1])
        int tag = derIn.readContextSpecific(17);
        // Only [1] is accepted for unprotectedAttrs.
        if (tag != 1) {
          throw new CMSParsingException(
              "Invalid tag for unprotected attributes: " + tag);
        }
        unprotectedAttrs_ =
          CMSAttributes.parseAttributes(DerCoder.decode(derIn));

      } catch (CodingException cx) {
        throw new CMSParsingException(
            "Error parsing unprotected attributes: " + cx.getMessage());
      }
    }

    // Whether the end-of-contents marker is read depends on the provider version reported by
    // Utils.
    if (Utils.getIaikProviderVersion() >= 3.16) {
      derIn.readEOC();
    }
  }

  /**
   * Returns the content of this object. This method returns always the same
   * reference to the internal byte representation of the content.
   *
   * @return the content of this object.
   */
  public byte[] getContent()
  {
    // The cast holds for every public constructor and decode, since each stores an
    // EncryptedContentInfo. The internal array is returned without copying.
    return ((EncryptedContentInfo) this.encryptedContentInfo_).getContent();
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
   * Set input stream to supply the content (unsupported feature).
   * Override super class.
   *
   * @param inputstream_
   *          is not allowed.
   */
  public void setInputStream(InputStream inputstream_)
  {
    throw new RuntimeException("Method not supported!");
  }

  /**
   * Creates an ASN1Object of "EncryptedData".
   *
   * @param blockSize_ the block size to use; if not positive, the current
   *          block size is used.
   * @return the ASN1Object of "EncryptedData".
   * @throws CMSException
   *           if a header field is missing or not valid.
   */
  protected ASN1Object toASN1Object(int blockSize_) throws CMSException
  {
    // The parameter hides the field. A non-positive argument uses this.blockSize_, which is -1
    // unless changed.
    if (blockSize_ <= 0) {
      blockSize_ = this.blockSize_;
    }
    // This overwrites the content info's own block size. Example: toASN1Object(1024) encodes both
    // SEQUENCEs with indefinite length and the content in 1024-byte pieces.
    this.encryptedContentInfo_.setBlockSize(blockSize_);
    SEQUENCE encryptedData = new SEQUENCE(blockSize_ > 0);

    encryptedData.addComponent(new INTEGER(this.version_));
    encryptedData.addComponent(this.encryptedContentInfo_.toASN1Object());

    // add unprotected attributes
    try {
      // An empty attribute array is left out just like null.
      if ((this.unprotectedAttrs_ != null) && (this.unprotectedAttrs_.length > 0)) {
        ASN1Object unprotectedAttrs = ASN.createSetOf(unprotectedAttrs_);
        // The IMPLICIT [1] replaces the SET tag, matching decode, which reads a SET (17) under
        // [1].
        encryptedData.addComponent(new CON_SPEC(1, unprotectedAttrs, true));
      }
    } catch (Exception x) {
      throw new CMSException("Error encoding unprotected attributes: "
              + x.getMessage());
    }

    return encryptedData;
  }
}
