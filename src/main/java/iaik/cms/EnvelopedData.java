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
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 * This class provides support for the CMS EnvelopedData content type. It can be used for
 * convenient parsing and construction of EnvelopedData structures.
 * <p>
 * The whole content is held in memory. If no block size is given when encoding, the block
 * size set for this object is used.
 */
public class EnvelopedData extends EnvelopedDataStream implements Content {

  /**
   * blockSize_ starts at -1, so toASN1Object falls back to a non-positive size unless a block size
   * is set later.
   */
  protected EnvelopedData() {
    super();
    blockSize_ = -1;
  }

  /**
   * Parse the supplied EnvelopedData content.
   *
   * @param content the EnvelopedData structure as ASN.1 object
   * @throws CMSParsingException if the data cannot be parsed.
   */
  public EnvelopedData(ASN1Object content) throws CMSParsingException {
    this(content, null);
  }

  /**
   * Parse the supplied EnvelopedData content.
   *
   * @param content the EnvelopedData structure as ASN.1 object
   * @param securityProvider_ the {@code SecurityProvider} to be used internally for security
   *                          related functions.
   * @throws CMSParsingException if the data cannot be parsed.
   */
  public EnvelopedData(ASN1Object content, SecurityProvider securityProvider_) throws CMSParsingException {
    // The provider must be stored before decode, because decode hands securityProvider_ to the
    // RecipientInfo parser and to the EncryptedContentInfo.
    this();
    this.securityProvider_ = securityProvider_;
    decode(content);
  }

  /**
   * Creates a new EnvelopedData, ready to hold enveloped data for the given
   * contentType encrypted with the supplied contentEncryptionAlgorithm.
   *
   * @param contentType the content type of the data to be enveloped.
   * @param otherContent the content to be enveloped.
   * @param contentEncryptionAlgorithm the algorithm identifier for encrypting the content.
   * @throws NoSuchAlgorithmException if the requested symmetric encryption algorithm is
   *                                  not supported.
   */
  public EnvelopedData(ObjectID contentType, byte[] otherContent, AlgorithmID contentEncryptionAlgorithm)
      throws NoSuchAlgorithmException {
    // A keySize of -1 is passed through unchanged to setupCipher.
    this(contentType, otherContent, contentEncryptionAlgorithm, -1);
  }

  /**
   * Creates a new EnvelopedData, ready to hold enveloped data for the given
   * contentType encrypted with the supplied contentEncryptionAlgorithm.
   *
   * @param contentType the content type of the data to be enveloped.
   * @param otherContent the content to be enveloped.
   * @param contentEncryptionAlgorithm the algorithm identifier for encrypting the content.
   * @param keySize the key size for encrypting the content (only relevant for algorithms
   *                with configurable key length).
   * @throws NoSuchAlgorithmException if the requested symmetric encryption algorithm is
   *                                  not supported.
   */
  public EnvelopedData(ObjectID contentType, byte[] otherContent, AlgorithmID contentEncryptionAlgorithm, int keySize)
      throws NoSuchAlgorithmException {
    this(contentType, otherContent, contentEncryptionAlgorithm, keySize, null);
  }

  /**
   * Creates a new EnvelopedData, ready to hold enveloped data for the given
   * contentType encrypted with the supplied contentEncryptionAlgorithm.
   *
   * @param contentType the content type of the data to be enveloped.
   * @param otherContent the content to be enveloped.
   * @param contentEncryptionAlgorithm the algorithm identifier for encrypting the content.
   * @param keySize the key size for encrypting the content (only relevant for algorithms
   *                with configurable key length).
   * @param securityProvider The {@link iaik.cms.SecurityProvider}, if supplied use
   *                         this security provider for init methods instead of defaults.
   * @throws NoSuchAlgorithmException if the requested symmetric encryption algorithm is
   *                                  not supported.
   */
  public EnvelopedData(ObjectID contentType, byte[] otherContent, AlgorithmID contentEncryptionAlgorithm, int keySize,
                       SecurityProvider securityProvider) throws NoSuchAlgorithmException {
    this();
    this.securityProvider_ = securityProvider;
    encryptedContentInfo_ = new EncryptedContentInfo(contentType, otherContent);
    // The provider is set before setupCipher so that cipher and key setup can use it.
    encryptedContentInfo_.setSecurityProvider(securityProvider_);
    symmetricKey_ = encryptedContentInfo_
        .setupCipher(contentEncryptionAlgorithm, keySize);
    // This makes the next toASN1Object call encrypt the new key once for every recipient.
    keyChanged_ = true;
  }

  /**
   * Parse the supplied EnvelopedData content from the specified stream.
   *
   * @param in the InputStream that supplies ASN.1 encoded EnvelopedData.
   * @throws CMSParsingException if the data cannot be parsed.
   * @throws IOException if an i/o error occurs while parsing.
   */
  public EnvelopedData(InputStream in) throws IOException, CMSParsingException {
    this(in, null);
  }

  /**
   * Parse the supplied EnvelopedData content from the specified stream.
   *
   * @param in the InputStream that supplies ASN.1 encoded EnvelopedData.
   * @param securityProvider_ the {@code SecurityProvider} to be used internally for security
   *                          related functions.
   * @throws CMSParsingException if the data cannot be parsed.
   * @throws IOException if an i/o error occurs while parsing.
   */
  public EnvelopedData(InputStream in, SecurityProvider securityProvider_) throws IOException, CMSParsingException {
    this();
    this.securityProvider_ = securityProvider_;
    decode(in);
  }

  /**
   * Creates a new EnvelopedData, ready to hold enveloped plain data encrypted
   * with the supplied contentEncryptionAlgorithm.
   *
   * @param data the plain data to be enveloped.
   * @param contentEncryptionAlgorithm the algorithm identifier for encrypting the content.
   * @throws NoSuchAlgorithmException if the requested symmetric encryption algorithm is
   *                                  not supported.
   */
  public EnvelopedData(byte[] data, AlgorithmID contentEncryptionAlgorithm) throws NoSuchAlgorithmException {
    // Plain data is enveloped with the content type ObjectID.cms_data.
    this(ObjectID.cms_data, data, contentEncryptionAlgorithm, -1);
  }

  /**
   * Creates a new EnvelopedData, ready to hold enveloped plain data encrypted
   * with the supplied contentEncryptionAlgorithm.
   *
   * @param data the plain data to be enveloped.
   * @param contentEncryptionAlgorithm the algorithm identifier for encrypting the content.
   * @param keySize the key size for encrypting the content (only relevant for algorithms
   *                with configurable key length).
   * @throws NoSuchAlgorithmException if the requested symmetric encryption algorithm is
   *                                  not supported.
   */
  public EnvelopedData(byte[] data, AlgorithmID contentEncryptionAlgorithm, int keySize)
      throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, data, contentEncryptionAlgorithm, keySize);
  }

  /**
   * Creates a new EnvelopedData with the given recipient infos and encrypted content
   * info.
   *
   * @param recipientInfos the recipient info elements.
   * @param encryptedContentInfo the encrypted content info.
   */
  public EnvelopedData(RecipientInfo[] recipientInfos, EncryptedContentInfo encryptedContentInfo) {
    // This constructor creates no symmetric key, so toASN1Object calls encryptKey on the
    // recipients only if a key is set elsewhere.
    this();
    this.setRecipientInfos(recipientInfos);
    this.encryptedContentInfo_ = encryptedContentInfo;
  }

  /**
   * Decode the supplied ASN.1 encoded EnvelopedData content.
   *
   * @param content the EnvelopedData structure as ASN.1 object
   * @throws CMSParsingException if the data cannot be parsed.
   */
  @Override
  public void decode(ASN1Object content) throws CMSParsingException {
    try {
      // The object is DER-encoded and parsed again from a stream, so both decode methods share one
      // parser. Only the message of an IOException is kept.
      this.decode(new ByteArrayInputStream(DerCoder.encode(content)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Decode the supplied EnvelopedData content from the specified stream.
   *
   * @param stream the InputStream that supplies ASN.1 encoded EnvelopedData.
   * @throws CMSParsingException if the data cannot be parsed.
   * @throws IOException if an i/o error occurs while parsing.
   */
  @Override
  public void decode(InputStream stream) throws CMSParsingException, IOException {
    // An existing DerInputStream is reused so its read position is kept.
    DerInputStream oct = (stream instanceof DerInputStream) ? (DerInputStream) stream : new DerInputStream(stream);

    // Two inputs are accepted: a bare EnvelopedData, or a ContentInfo whose first element is an
    // OBJECT IDENTIFIER. In the second case the OID must be cms_envelopedData, and the [0] content
    // is unwrapped.
    DerInputStream sequence = oct.readSequence();
    // tag 6: OBJECT IDENTIFIER
    if (sequence.nextTag() == 6) {
      // ASN1 must be a ContentInfo
      if (!sequence.readObjectID().equals(ObjectID.cms_envelopedData)) {
        throw new CMSParsingException("Content type not EnvelopedData!");
      }

      sequence = sequence.readContextSpecific().readSequence();
    }

    // The version is read as found and is not checked against the contents.
    version_ = sequence.readInteger().intValue();

    // Only [0] (OriginatorInfo) may appear as a context-specific element before the
    // RecipientInfos. Any other tag number is rejected.
    if (sequence.nextIsContextSpecific()) {
      // implicitly tagged SEQUENCE (16)
      int type = sequence.readContextSpecific(16);
      if (type != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + type);
      }
      originatorInfo_ = new OriginatorInfo(sequence);
    }

    // parsing of RecipientInfos is in a static method of RecipientInfo.
    RecipientInfo[] rInfos = RecipientInfo.parseRecipientInfos(sequence, securityProvider_);
    recipientInfos_ = Util.getVector(rInfos);

    // public key of originator must be set for KeyAgreeRecipientInfos
    // check if we have public keys in rest of originatorInfo...
    if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
      for (int i = 0; i < rInfos.length; i++) {
        if (rInfos[i].getRecipientInfoType() == RecipientInfo.KEY_AGREE_RECIPIENT_INFO) {
          KeyAgreeRecipientInfo k = (KeyAgreeRecipientInfo) rInfos[i];
          KeyIdentifier ki = k.getOriginator();
          if (ki == null || ki.getKeyIdType() == 4) {
            continue; // we can get public key directly from originator
          }

          // Any failure here, whether a cast, a lookup or a missing certificate, leaves that
          // recipient's keys unset and parsing continues.
          try {
            X509Certificate cert = originatorInfo_.getCertificate((CertificateIdentifier) ki);
            if (cert != null) {
              k.setKeys(cert.getPublicKey(), null);
            }
          } catch (Exception ex) { }
        }
      }
    }

    // The provider is set before decode so the content cipher is created with it.
    encryptedContentInfo_ = new EncryptedContentInfo();
    encryptedContentInfo_.setSecurityProvider(securityProvider_);
    encryptedContentInfo_.decode(sequence);

    // After the EncryptedContentInfo only [1] (unprotected attributes, implicitly tagged SET) is
    // accepted. A coding error is rethrown as CMSParsingException.
    if (sequence.nextIsContextSpecific()) {
      try {
        // implicitly tagged SET (17)
        int type = sequence.readContextSpecific(17);
        if (type != 1) {
          throw new CMSParsingException("Invalid tag for unprotected attributes: " + type);
        }
        unprotectedAttrs_ = CMSAttributes.parseAttributes(DerCoder.decode(sequence));
      } catch (CodingException ex) {
        throw new CMSParsingException("Error parsing unprotected attributes: " + ex.getMessage());
      }
    }

    // The end-of-contents marker is consumed only when the provider version is at least 3.16.
    if (Utils.getIaikProviderVersion() >= 3.16) {
      sequence.readEOC();
    }
  }

  /**
   * Returns the plain contents encrypted in this EnvelopedData structure.
   *
   * @return the plain contents.
   */
  public byte[] getContent() {
    return ((EncryptedContentInfo) encryptedContentInfo_).getContent();
  }

  /**
   * Return the EnvelopedData structure encoded in ASN1 encoding.
   *
   * @return the EnvelopedData structure as byte array.
   * @throws CMSException if the encoding is erroneous
   */
  public byte[] getEncoded() throws CMSException {
    // An IOException from encoding is rethrown as CMSException with only its message.
    try {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), b);
      return b.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Not supported for this implementation.
   */
  @Override
  public void setInputStream(InputStream data) {
    // This class holds its whole content in memory, so a data stream cannot be attached.
    throw new RuntimeException("Method not supported!");
  }

  @Override
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // A non-positive argument falls back to the block size of the object. For example, a call with
    // 0 while blockSize_ is 1024 encodes with 1024. If both are non-positive, the SEQUENCE is
    // created with false.
    if (blockSize <= 0) {
      blockSize = this.blockSize_;
    }

    // Only null is rejected here. An empty recipient list passes this check.
    if (recipientInfos_ == null) {
      throw new CMSException("No recipients specified.");
    }

    // Keys are encrypted once per key change. Later encodings reuse the already encrypted keys
    // until keyChanged_ is set again.
    if (symmetricKey_ != null && keyChanged_) {
      // init all encryptors for the supplied key
      Enumeration en = recipientInfos_.elements();
      while (en.hasMoreElements()) {
        ((RecipientInfo) en.nextElement()).encryptKey(symmetricKey_);
      }

      keyChanged_ = false;
    }

    encryptedContentInfo_.setBlockSize(blockSize);

    // Components are added in the order decode reads them: version, [0] originator, recipients,
    // content, [1] attributes.
    SEQUENCE enveloped = new SEQUENCE(blockSize > 0);
    try {
      enveloped.addComponent(new INTEGER(version_));
      // OriginatorInfo is written only when it is non-empty.
      if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
        enveloped.addComponent(new CON_SPEC(0, originatorInfo_.toASN1Object(), true));
      }

      enveloped.addComponent(RecipientInfo.createRecipientInfos(recipientInfos_));

      enveloped.addComponent(encryptedContentInfo_.toASN1Object());

      // A null or empty attribute array leaves out the [1] element.
      if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
        ASN1Object attrs = ASN.createSetOf(unprotectedAttrs_);
        enveloped.addComponent(new CON_SPEC(1, attrs, true));
      }
    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }

    return enveloped;
  }

}
