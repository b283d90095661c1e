package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * EncryptedContentInfo PKCS#7 structure. Used internally in some CMS objects.
 * Supplies the content from an InputStream.
 *
 */
public class EncryptedContentInfoStream
{

  /**
   * Flag that indicates, if debug mode is on.
   */
  private static boolean debug = DebugCMS.getDebugMode()
      && EncryptedContentInfoStream.debug;

  /**
   * cipher engine used for content encryption/decryption.
   */
  protected CipherEngine cipher_;

  /**
   * the security provider.
   */
  protected SecurityProvider securityProvider_;

  /**
   * the block size used when encoding the content.
   */
  protected int blockSize_ = 2048;

  /**
   * the type of the content.
   */
  protected ObjectID contentType_;

  /**
   * the content encryption algorithm.
   */
  protected AlgorithmID contentEncryptionAlgorithm_;

  /**
   * InputStream supplying the content.
   */
  InputStream inputStream;

  /**
   * Construct an empty EncryptedContentInfoStream object.
   */
  protected EncryptedContentInfoStream()
  {}

  /**
   * Construct an empty EncryptedContentInfoStream object.
   *
   * @param contentType
   *          the content type.
   * @param contentEncryptionAlgorithm
   *          the algorithm used.
   */
  public EncryptedContentInfoStream(ObjectID contentType,
      AlgorithmID contentEncryptionAlgorithm)
  {
    this();
    this.contentType_ = contentType;
    this.contentEncryptionAlgorithm_ = contentEncryptionAlgorithm;
  }

  /**
   * Construct an EncryptedContentInfoStream object whose content is supplied
   * by the given InputStream.
   *
   * @param contentType
   *          the content type.
   * @param in
   *          the InputStream which supplies the content.
   */
  public EncryptedContentInfoStream(ObjectID contentType, InputStream in)
  {
    this();
    // This stream holds plaintext before encryption, or ciphertext after decode. It is transformed
    // only when read through getInputStream or toASN1Object.
    this.inputStream = in;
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
  public EncryptedContentInfoStream(InputStream in)
    throws CMSParsingException, IOException
  {
    this();
    decode(in);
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
  protected void decode(InputStream in)
    throws CMSParsingException, IOException
  {
    // An existing DerInputStream is reused so that reading advances the caller's parser.
    // EncryptedData.decode depends on that to go on after this structure.
    DerInputStream derIn = (in instanceof DerInputStream)
        ? (DerInputStream) in
        : new DerInputStream(in);

    // readSequence gives a stream over the SEQUENCE contents. Components must be read in order:
    // contentType, algorithm, then the optional content.
    derIn = derIn.readSequence();
    this.contentType_ = derIn.readObjectID();
    this.contentEncryptionAlgorithm_ = new AlgorithmID(derIn);

    // -1: no further component
    if (derIn.nextTag() != -1) {
      /*
       * There's an encryptedContent !
       * It is implicitly tagged [0] and carries an OCTET STRING (tag 4).
       */
      int tag = derIn.readContextSpecific(4);
      // Only [0] is allowed for encryptedContent. Any other context tag is rejected.
      if (tag != 0) {
        throw new IOException("Error parsing encrypted content!");
      }

      // The encrypted bytes are not read now. They stay in the underlying input until pulled
      // through getInputStream.
      this.inputStream = Utils.unwrapOctetStream(derIn);
    }
  }

  /**
   * Returns the block size used for encoding the content.
   *
   * @return the block size.
   */
  public int getBlockSize()
  {
    return blockSize_;
  }

  /**
   * Returns the content encryption algorithm.
   *
   * @return the content encryption algorithm.
   */
  public AlgorithmID getContentEncryptionAlgorithm()
  {
    return this.contentEncryptionAlgorithm_;
  }

  /**
   * Returns the type of the content.
   *
   * @return the type of the content.
   */
  public ObjectID getContentType()
  {
    return this.contentType_;
  }

  /**
   * Returns the content as an InputStream.
   *
   * @return the content as an InputStream.
   */
  public InputStream getInputStream()
  {
    InputStream contents = null;
    if (this.inputStream != null) {
      // A cipher must be set up first, because the raw stream is never handed out. -1 is passed to
      // the engine as the block size.
      if (cipher_ == null) {
        throw new CMSRuntimeException("Cipher yet not initialized!");
      }
      contents = ((InputStreamCipherEngine) cipher_)
          .cipher(this.inputStream, -1);
    }

    return contents;
  }

  /**
   * Returns the security provider.
   *
   * @return the security provider.
   */
  public SecurityProvider getSecurityProvider()
  {
    return securityProvider_;
  }

  /**
   * Returns true if content exist.
   *
   * @return true if content exist.
   */
  public boolean hasContent()
  {
    return (this.inputStream != null);
  }

  /**
   * Set the block size used for encoding the content.
   *
   * @param blockSize
   *          the block size.
   */
  public void setBlockSize(int blockSize)
  {
    // Non-positive values make EncryptedContentInfo encode with definite length. The stream-based
    // toASN1Object here always uses an indefinite-length SEQUENCE.
    blockSize_ = blockSize;
  }

  /**
   * Set the content.
   *
   * @param in
   *          the InputStream which supplies the content.
   */
  public void setInputStream(InputStream in)
  {
    this.inputStream = in;
  }

  /**
   * Sets the security provider.
   *
   * @param provider
   *          the security provider.
   */
  public void setSecurityProvider(SecurityProvider provider)
  {
    securityProvider_ = provider;
  }

  /**
   * Setup this class ready for encryption using an newly generated
   * content-encryption key and specified algorithm.
   *
   * @param contentEncryptionAlgorithm_
   *          the content-encryption algorithm to use.
   * @return the generated content-encryption key.
   * @exception NoSuchAlgorithmException
   *              if the algorithm or security provider is not available.
   */
  public SecretKey setupCipher(AlgorithmID contentEncryptionAlgorithm_)
      throws NoSuchAlgorithmException
  {
    // -1 is passed on as the key length for generateKey.
    return this.setupCipher(contentEncryptionAlgorithm_, -1);
  }

  /**
   * Setup this class ready for encryption using an newly generated
   * content-encryption key and specified algorithm.
   *
   * @param contentEncryptionAlgorithm_
   *          the content-encryption algorithm to use.
   * @param keyLength_
   *          the length of the key to generate.
   * @return the generated content-encryption key.
   * @exception NoSuchAlgorithmException
   *              if the algorithm or security provider is not available.
   */
  public SecretKey setupCipher(AlgorithmID contentEncryptionAlgorithm_,
      int keyLength_) throws NoSuchAlgorithmException
  {
    // Without a provider set on this object, the global provider is used. Every setupCipher
    // variant follows this rule.
    SecurityProvider sp = securityProvider_;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }
    SecretKey cek_ = sp.generateKey(contentEncryptionAlgorithm_, keyLength_);

    try {
      // The cast is needed because a bare null matches both the AlgorithmParameters and the
      // AlgorithmParameterSpec overloads. Key and parameter failures become
      // NoSuchAlgorithmException, so this method declares only that checked exception. In
      // EncryptedContentInfo the overriding method runs and encrypts the stored bytes at once.
      this.setupCipher(contentEncryptionAlgorithm_, cek_,
          (AlgorithmParameterSpec) null);
    } catch (InvalidKeyException ikx) {
      throw new NoSuchAlgorithmException(
          "Cannot init cipher with generated cek: " + ikx.toString());
    } catch (InvalidAlgorithmParameterException ex) {
      throw new NoSuchAlgorithmException(
          "Cannot init cipher with no parameters: " + ex.toString());
    }

    return cek_;
  }

  /**
   * Setup this class ready for encryption using the specified
   * content-encryption algorithm, key and algorithm parameters.
   *
   * @param contentEncryptionAlgorithm_
   *          the content-encryption algorithm to use.
   * @param cek_
   *          the key to use for encryption of the content.
   * @param algoParams_
   *          algorithm parameters to use for encryption the content.
   * @exception NoSuchAlgorithmException
   *              if the algorithm or security provider is not available.
   */
  public void setupCipher(AlgorithmID contentEncryptionAlgorithm_,
      Key cek_, AlgorithmParameters algoParams_)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException
  {

    SecurityProvider sp = securityProvider_;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }

    // A clone is stored, so the caller's AlgorithmID and this object's are not the same reference.
    this.contentEncryptionAlgorithm_ =
      (AlgorithmID) contentEncryptionAlgorithm_.clone();

    // The engine type follows the runtime class. EncryptedContentInfo casts cipher_ to
    // ByteArrayCipherEngine; this class casts it to InputStreamCipherEngine. Changing this choice
    // makes those casts throw ClassCastException.
    if (this instanceof EncryptedContentInfo) {
      cipher_ = sp.getByteArrayCipherEngine(
          this.contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, cek_,
          algoParams_);
    } else {
      cipher_ = sp.getInputStreamCipherEngine(
          this.contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, cek_,
          algoParams_);
    }

  }

  /**
   * Setup this class ready for encryption using the specified
   * content-encryption algorithm, key and algorithm parameter spec.
   *
   * @param contentEncryptionAlgorithm_
   *          the content-encryption algorithm to use.
   * @param cek_
   *          the key to use for encryption of the content.
   * @param algoParams_
   *          algorithm parameter spec to use for encryption the content.
   * @exception NoSuchAlgorithmException
   *              if the algorithm or security provider is not available.
   */
  public void setupCipher(AlgorithmID contentEncryptionAlgorithm_,
      Key cek_, AlgorithmParameterSpec algoParams_)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException
  {

    SecurityProvider sp = securityProvider_;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }

    this.contentEncryptionAlgorithm_ =
      (AlgorithmID) contentEncryptionAlgorithm_.clone();

    if (this instanceof EncryptedContentInfo) {
      cipher_ = sp.getByteArrayCipherEngine(
          this.contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, cek_,
          algoParams_);
    } else {
      cipher_ = sp.getInputStreamCipherEngine(
          this.contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, cek_,
          algoParams_);
    }

  }

  /**
   * Setup this class ready for decryption of this content using the supplied
   * content-encryption key.
   *
   * @param cek_
   *          the content-encryption key.
   * @exception CMSException
   *              if the algorithm parameters are wrong.
   * @exception NoSuchAlgorithmException
   *              if the algorithm or security provider is not available.
   */
  public void setupCipher(Key cek_)
      throws CMSException, InvalidKeyException, NoSuchAlgorithmException
  {
    SecurityProvider sp = securityProvider_;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }
    // Parameters come from the decoded or constructed contentEncryptionAlgorithm_, which must be
    // set before this call. Any failure to read them is ignored, and the engine then receives null
    // parameters.
    AlgorithmParameters algoParams_ = null;
    try {
      algoParams_ = sp.getAlgorithmParameters(this.contentEncryptionAlgorithm_);
    } catch (Exception ignore) {}

    try {
      // Through overriding, this call decrypts the stored bytes at once in EncryptedContentInfo.
      this.setupCipher(cek_, algoParams_);
    } catch (InvalidAlgorithmParameterException ex) {
      String msg = ex.getMessage();
      // A null message becomes an empty string rather than the text "null".
      throw new CMSException("Wrong algorithm parameters! "
          + ((msg == null) ? "" : msg));
    }
  }

  /**
   * Setup this class ready for decryption of this content using the supplied
   * content-encryption key.
   *
   * @param cek_
   *             the key to use for decryption of the content.
   * @param algoParams_
   *              algorithm parameters to use for decryption of the content.
   * @exception InvalidAlgorithmParameterException
   *              if the algorithm parameters are not correct.
   * @exception InvalidKeyException
   *              if the decryption key is not valid.
   * @exception NoSuchAlgorithmException
   *              if the algorithm or security provider is not available.
   */
  public void setupCipher(Key cek_, AlgorithmParameters algoParams_)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException
  {

    SecurityProvider sp = securityProvider_;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }

    // The raw implementation name is applied only when a key is given.
    if (cek_ != null) {
      IaikProvider.applyRawImplementationName(cek_,
          contentEncryptionAlgorithm_);
    }

    if (this instanceof EncryptedContentInfo) {
      cipher_ = sp.getByteArrayCipherEngine(this.contentEncryptionAlgorithm_,
          Cipher.DECRYPT_MODE, cek_, algoParams_);
    } else {
      cipher_ = sp.getInputStreamCipherEngine(this.contentEncryptionAlgorithm_,
          Cipher.DECRYPT_MODE, cek_, algoParams_);
    }
  }

  /**
   * Setup this class ready for decryption of this content using the supplied
   * content-encryption key.
   *
   * @param cek_
   *             the key to use for decryption of the content.
   * @param algoParams_
   *              algorithm parameter spec to use for decryption of the content.
   * @exception InvalidAlgorithmParameterException
   *              if the algorithm parameters are not correct.
   * @exception InvalidKeyException
   *              if the decryption key is not valid.
   * @exception NoSuchAlgorithmException
   *              if the algorithm or security provider is not available.
   */
  public void setupCipher(Key cek_, AlgorithmParameterSpec algoParams_)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException
  {

    SecurityProvider sp = securityProvider_;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }

    if (this instanceof EncryptedContentInfo) {
      cipher_ = sp.getByteArrayCipherEngine(this.contentEncryptionAlgorithm_,
          Cipher.DECRYPT_MODE, cek_, algoParams_);
    } else {
      cipher_ = sp.getInputStreamCipherEngine(this.contentEncryptionAlgorithm_,
          Cipher.DECRYPT_MODE, cek_, algoParams_);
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
    if (this.contentType_ == null) {
      throw new CMSException("contentType field not set!");
    }
    if (this.contentEncryptionAlgorithm_ == null) {
      throw new CMSException("contentEncryptionAlgorithm field not set!");
    }

    // This SEQUENCE is always indefinite-length here, whatever blockSize_ holds.
    SEQUENCE eci = new SEQUENCE(true);
    eci.addComponent(this.contentType_);
    eci.addComponent(this.contentEncryptionAlgorithm_.toASN1Object());

    try {
      // Without an input stream the optional [0] component is left out.
      if (inputStream != null) {
        if (cipher_ == null) {
          throw new CMSException("Cipher not initialized!");
        }

        // inputStream is replaced by the cipher stream. A second call would wrap it again and run
        // the cipher over already transformed data.
        inputStream = ((InputStreamCipherEngine) cipher_).cipher(inputStream,
            blockSize_);

        OCTET_STRING encContent = new OCTET_STRING(inputStream, blockSize_);

        eci.addComponent((new CON_SPEC(0, encContent, true)));
      }
    } catch (Exception x) {
      throw new CMSException(x.getMessage());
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
    if (this.inputStream != null) {
      buffer.append("supplied from an inputstream");
    }

    return buffer.toString();
  }

  /**
   * Writes this CMS object as bytes into the specified <code>OutputStream</code>.
   *
   * @param outs
   *          the OutputStream that receives the bytes.
   * @throws CMSException
   *           if an error occurs.
   * @throws IOException
   *           if an error occurs.
   */
  public void writeTo(OutputStream outs) throws CMSException, IOException
  {
    // The content stream is read and transformed while the encoding is written to outs.
    DerCoder.encodeTo(this.toASN1Object(), outs);
  }
}
