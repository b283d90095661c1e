package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * This class implements a PKCS#7 CompressedData object.
 * <p>
<pre>
  DEFINED ASN.1 SYNTAX
  -- When a CompressedData value has content of type id-data, the content
  -- is encoded as an OCTET STRING in EncapsulatedContentInfo
  -- encapContentInfo without any ASN.1 tags and directly followed
  -- by the next components of EncapsulatedContentInfo, if any.
  CompressedData ::= SEQUENCE {
    version CMSVersion,
    compressionAlgorithm CompressionAlgorithmIdentifier,
    encapContentInfo EncapsulatedContentInfo
  }
  CompressionAlgorithmIdentifier ::= AlgorithmIdentifier
  id-ct-compressedData OBJECT IDENTIFIER ::= { iso(1)
  member-body(2) usa(840) rsadsi(113549) pkcs(1) pkcs-9(9)
  smime(16) ct(1) 9 }
</pre>
 */
public class CompressedData extends CompressedDataStream implements Content {

  /**
   * Flag indicating whether compression already happened.
   */
  private boolean compressed;

  /**
   * Raw (uncompressed/unencoded) content to send or decompressed content.
   */
  private byte[] content;

  /**
   * Creates an empty uninitialized CompressedData object.
   */
  protected CompressedData() {
    super();
    blockSize_ = -1;
    compressed = false;
  }

  /**
   * Creates an initialized CompressedData instance
   * with the given data encapsulated.
   * Makes a clone of the given data to ensure immutability.
   * 
   * @param encapContentType  The content type of the content to encapsulate.
   * @param content           The content to encapsulated or null if no
   *                          encapsulated content should be included.
   * @param compressionAlgorithm  The AlgorithmID object representing
   *                          the compression algorithm to use.
   * @param mode              The encapsulation mode - can
   *                          be one of 1 (implicit) or 2 (explicit).
   * @exception IOException      If the compression fails.
   */
  public CompressedData(ObjectID encapContentType, byte[] content, AlgorithmID compressionAlgorithm, int mode) throws IOException, NoSuchAlgorithmException {
    this(encapContentType, content, compressionAlgorithm, mode, null);
  }
  
  /**
   * Creates an initialized CompressedData instance
   * with the given data encapsulated.
   * Makes a clone of the given data to ensure immutability.
   * 
   * @param encapContentType  The content type of the content to encapsulate.
   * @param content           The content to encapsulated or null if no
   *                          encapsulated content should be included.
   * @param compressionAlgorithm  The AlgorithmID object representing
   *                          the compression algorithm to use.
   * @param mode              The encapsulation mode - can
   *                          be one of 1 (implicit) or 2 (explicit).
   * @param provider          The security provider to be used for compression.
   * @exception IOException      If the compression fails.
   */
  public CompressedData(ObjectID encapContentType, byte[] content, AlgorithmID compressionAlgorithm, int mode, SecurityProvider provider) throws IOException, NoSuchAlgorithmException {
    this();
    
    if (encapContentType == null) {
      throw new NullPointerException("No content type specified!");
    }
    if (compressionAlgorithm == null) {
      throw new NullPointerException("No compresseion algorithm specified!");
    }
    // 1 = implicit, 2 = explicit
    if (mode != 1 && mode != 2) {
      throw new IllegalArgumentException( 
        "Illegal mode specification: " + mode
        + "! Expected " + 1 + " (implicit) "
        + "or " + 2 + " (explicit)");
    }
    encapContentType_ = encapContentType;
    this.mode = mode;
    compressionAlgorithm_ = (AlgorithmID) compressionAlgorithm.clone();
    securityProvider = provider;

    if (content != null) {
      this.content = (byte[]) content.clone();
      compressContent();
      compressed = true;
    }
  }
  
  /**
   * Creates and decodes the CompressedData object
   * from the given InputStream.
   * 
   * @param in                The InputStream to read from.
   * @exception CMSParsingException If the CompressedData object cannot be decoded.
   * @exception IOException   If an I/O error occurs.
   */
  public CompressedData(InputStream in) throws CMSParsingException, IOException {
    this();
    decode(in);
  }

  /**
   * Creates an initialized CompressedData instance
   * with the given data encapsulated.
   * Makes a clone of the given data to ensure immutability.
   * 
   * @param content           The content to encapsulated or null if no
   *                          encapsulated content should be included.
   * @param compressionAlgorithm  The AlgorithmID object representing
   *                          the compression algorithm to use.
   * @param mode              The encapsulation mode - can
   *                          be one of 1 (implicit) or 2 (explicit).
   * @exception IOException      If the compression fails.
   */
  public CompressedData(byte[] content, AlgorithmID compressionAlgorithm, int mode) throws IOException, NoSuchAlgorithmException {
    this(ObjectID.cms_data, content, compressionAlgorithm, mode);
  }

  /**
  * Compress the raw content of this CompressedData object by means of the specified
  * compression algorithm. 
  * 
  * @exception IOException If an error occurs compressing the CompressedData instance.
  */
  private void compressContent() throws IOException, NoSuchAlgorithmException {

    if (compressionAlgorithm_ == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }
    if (content == null) {
      throw new NullPointerException("Input data not set!");
    }
    SecurityProvider provider = securityProvider;
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }

    content = provider.compress(compressionAlgorithm_, content, compressMode);
  }
  
  @Override
  void parseEncapsulatedContent() throws CMSParsingException, IOException {
    encapContentInfo = new EncapsulatedContentInfo(dataInput);
    encapContentType_ = encapContentInfo.getContentType();
    if (encapContentInfo.hasContent()) {
      // It's implicit, we have content
      mode = 1;
      content = ((EncapsulatedContentInfo)encapContentInfo).getContent();
    } 
    else {
      // We do not have content
      mode = 2;
    }
  }

  /**
   * Initializes this object with the given ASN.1 object.
   *
   * @param source The source object
   * @exception CMSParsingException If the given object cannot be decoded.
   */
  @Override
  public void decode(ASN1Object source) throws CMSParsingException {
    try {
      decode(new ByteArrayInputStream(DerCoder.encode(source)));
    } catch(IOException e) {
      throw new CMSParsingException(e.getMessage());
    }
  }

  /**
   * Get the compressed content as a byte array. Compresses the content,
   * if not already done.
   * 
   * @return The compressed content as a byte array.
   * @exception IOException If the compression of the set data fails.
   */
  public byte[] getContent() throws IOException, NoSuchAlgorithmException {
    if (!compressed && content != null) {
      compressContent();
      compressed = true;
    }
    return content;
  }

  /**
   * Return the DER encoded form of the object identified by this CompressedData
   * instance.
   * 
   * @return The DER encoded form of the object identified by this CompressedData
   *         instance as byte array.
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), bout);
      return bout.toByteArray();
    }
    catch (IOException ioe) {
      throw new CMSException(ioe.getMessage());
    }

  }

  /**
  * Get an input stream to the compressed content to read from. Compresses the
  * content, if not already done.
  * 
  * @return An input stream to the compressed content to read from.
  * @exception IOException If the compression of the set data fails.
  */
  @Override
  public InputStream getInputStream() throws IOException, NoSuchAlgorithmException {
    getContent();
    return (content != null) ? new ByteArrayInputStream(content) : null;
  }

  /**
   * Set the raw content to be compressed. The content will be compressed immediately.
   * 
   * @param content The data to be compressed.
   * @exception IOException If the compression of the data fails.
   */
  public void setContent(byte[] content) throws IOException, NoSuchAlgorithmException {
    if (content == null) {
      this.content = null;
    } else {
      this.content = (byte[])content.clone();
      compressContent();
      compressed = true;
    }
  }

  /**
  * Set the input stream, from which the raw content to be compressed can be read.
  * The content will be compressed immediately.
  * 
  * @param in The input stream, from which the content to be compressed can be read.
  * @exception IOException If an I/O error occurs / the compression of the data fails.
  */
  @Override
  public void setInputStream(InputStream in) throws IOException, NoSuchAlgorithmException {

    if (in != null) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Utils.copyStream(in, out, null);
      content = out.toByteArray();
      compressContent();
      compressed = true;
    }
  }

  /**
  * Returns the ASN.1 representation of this CompressedData instance.
  * 
  * @return The ASN.1 representation of this CompressedData instance.
  */
  @Override
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {

    if (blockSize <= 0) {
      blockSize = blockSize_;
    }

    if (compressionAlgorithm_ == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }

    // Encode the compressed content..
    if (mode == 1) {

      // Do we have any content?
      if (content == null) {
        throw new NullPointerException("Content data not set!");
      }

      // Do we need to compress?
      if (!compressed) {

        // Yup compress
        try {
          compressContent();
        }
        catch (Exception ioe) {
          throw new CMSException("Error compressing content: " +
                                 ioe.toString());
        }
        compressed = true;
      }
      encapContentInfo = new EncapsulatedContentInfo(content, encapContentType_);
      // we set block size for indef encoding here which will result in a constructed type
      ((EncapsulatedContentInfo)encapContentInfo).setBlockSize(blockSize);
    } 
    else { // Explicit
      
      if (encapContentInfo == null) {
        encapContentInfo = new EncapsulatedContentInfo(encapContentType_);   // empty
      }
    }

    
    ConstructedType compressedData = new SEQUENCE(blockSize > 0);

    // Add version
    compressedData.addComponent(new INTEGER(version_));

    // Add all newly encoded components
    if (compressionAlgorithm_.getParameter() == null) {
      compressionAlgorithm_.encodeAbsentParametersAsNull(false);
    }

    compressedData.addComponent(compressionAlgorithm_.toASN1Object());

    compressedData.addComponent(encapContentInfo.toASN1Object());

    return (ASN1Object) compressedData;
  }
}
