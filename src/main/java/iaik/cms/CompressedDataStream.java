package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 * This class implements the CMS CompressedData type.
 * <p>
 * 
 * <pre>
 *   CompressedData ::= SEQUENCE {
 *       version CMSVersion,
 *       compressionAlgorithm CompressionAlgorithmIdentifier,
 *       encapContentInfo EncapsulatedContentInfo
 *     }
 * </pre>
 */
public class CompressedDataStream implements ContentStream {

  static private boolean debugMode = DebugCMS.getDebugMode() & CompressedDataStream.debugMode;

  static final public int IMPLICIT = 1;
  static final public int EXPLICIT = 2;

  static public final ObjectID contentType = ContentInfoStream.compressedDataType;

  protected int version_ = 0; // version of CompressedData
  protected ObjectID encapContentType_; // contentType of EncapsulatedContentInfo
  protected AlgorithmID compressionAlgorithm_; // compressionAlgorithm

  protected InputStream inputStream_; // compress content stream

  private InputStreamCompressEngine compressEngine;

  SecurityProvider securityProvider; // security provider to use

  EncapsulatedContentInfoStream encapContentInfo;
  DerInputStream dataInput;

  protected int blockSize_ = 2048; // internal block size

  int mode = IMPLICIT;
  int compressMode = 0;

  
  protected CompressedDataStream() {}

  /**
   * Create an <tt>CompressedData</tt> object.
   * 
   * @param encapContentType ObjectID of the content type, must not be null.
   * @param input InputStream of the content. The content can be null if mode is EXPLICIT.
   * @param compressionAlgorithm AlgorithmID of the compression algorithm, must not be null.
   * @param mode the mode of the Compressed Data, either IMPLICIT (content is bundled) or EXPLICIT (content is detached)
   */
  public CompressedDataStream(ObjectID encapContentType, InputStream input, 
    AlgorithmID compressionAlgorithm, int mode) {
    this();

    if (encapContentType == null) {
      throw new NullPointerException("No content type specified!");
    }

    if (compressionAlgorithm == null) {
      throw new NullPointerException("No compresseion algorithm specified!");
    }

    if (mode != IMPLICIT && mode != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: "+mode+"! Expected "+IMPLICIT+" (implicit) or "+EXPLICIT+" (explicit)");
    }

    encapContentType_ = encapContentType;
    this.mode = mode;
    inputStream_ = input;
    compressionAlgorithm_ = (AlgorithmID)compressionAlgorithm.clone();
  }

  /**
   * Create an CompressedData object from the DER encoding.
   * 
   * @param input the InputStream the DER encoding is read from.
   * @exception CMSParsingException
   * @exception IOException
   */
  public CompressedDataStream(InputStream input) throws CMSParsingException, IOException {
    this();

    decode(input);
  }

  /**
   * Create an CompressedData object from the supplied raw data. The created object can be used
   * for encoding only.
   * 
   * @param input raw byte stream to be used as the content.
   * @param compressionAlgorithm AlgorithmID of the compression algorithm.
   * @param mode the mode of the Compressed Data, either IMPLICIT (content is bundled) or EXPLICIT (content is detached)
   * @see #toASN1Object
   */
  public CompressedDataStream(InputStream input, AlgorithmID compressionAlgorithm, int mode) {
    this(ObjectID.cms_data, input, compressionAlgorithm, mode);
  }
  
  private void initCompressEngine() throws NoSuchAlgorithmException {
    if (compressionAlgorithm_ == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }
    
    if (inputStream_ == null) {
      throw new NullPointerException("Input data stream not set!");
    }
    
    SecurityProvider securityProvider = this.securityProvider;
        
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    
    compressEngine = securityProvider.getInputStreamCompressEngine(compressionAlgorithm_, 
      inputStream_, compressMode, blockSize_);
    
    inputStream_ = compressEngine.getInputStream();
  }

  /**
   * Parse EncapsulatedContentInfo. The content isn't read in here, but kept as a stream
   * to be passed to the compress engine later.
   * 
   * @exception CMSParsingException
   * @exception IOException
   */
  void parseEncapsulatedContent() throws CMSParsingException, IOException {

    encapContentInfo = new EncapsulatedContentInfoStream(dataInput);

    encapContentType_ = encapContentInfo.getContentType();

    if (encapContentInfo.hasContent()) {
      mode  = IMPLICIT;
      inputStream_ = encapContentInfo.getContentInputStream();
    } else {
      mode = EXPLICIT;
    }
  }

  /**
   * Decodes a <tt>CompressedData</tt> object from the given stream.
   * 
   * @param input the InputStream the DER encoding is read from
   * @exception CMSParsingException 
   * @exception IOException
   */
  @Override
  public void decode(InputStream input) throws CMSParsingException, IOException {

    compressMode = 1;
    
    DerInputStream seq = input instanceof DerInputStream ? (DerInputStream)input : new DerInputStream(input);
    seq = seq.readSequence();
    
    // 6 is the OBJECT IDENTIFIER tag: the structure is wrapped in a ContentInfo
    if (seq.nextTag() == 6) {
      if (!seq.readObjectID().equals(contentType)) {
        throw new CMSParsingException("Content type not CompressedData!");
      }
      dataInput = seq.readContextSpecific().readSequence();
    } else {
      dataInput = seq;
    }

    // read fields in sequence
    version_ = dataInput.readInteger().intValue();
    compressionAlgorithm_ = new AlgorithmID(dataInput);

    // parse encapsulatedContentInfo
    parseEncapsulatedContent();
  }

  /**
   * Return internal block size.
   * 
   * @return Internal block size, note that 0 means the the block size is equal to the data length.
   */
  @Override
  public int getBlockSize() {
    return blockSize_;
  }

  /**
   * Return AlgorithmID of the algorithm.
   * 
   * @return the AlgorithmID used for compression.
   */
  public AlgorithmID getCompressionAlgorithm() {
    return compressionAlgorithm_;
  }
  
  @Override
  public ObjectID getContentType() {
    return contentType;
  }

  /**
   * Get the ObjectID of the data object this <tt>CompressedData</tt> object contains.
   * 
   * @return the object identifier
   */
  public ObjectID getEncapsulatedContentType() {
    return encapContentType_;
  }

  /**
   * Returns an InputStream that can be used to read the content.
   * 
   * @return the content of the <tt>CompressedData</tt> object as InputStream.
   * @exception IOException (from compress engine)
   * @exception NoSuchAlgorithmException 
   */
  public InputStream getInputStream() throws IOException, NoSuchAlgorithmException {
    if (compressEngine == null) {
      initCompressEngine();
    }
    
    return inputStream_;
  }

  /**
   * Get the mode of the <tt>CompressedData</tt>
   * 
   * @return int the mode of the <tt>CompressedData</tt> either IMPLICIT or EXPLICIT.
   */
  public int getMode() {
    return mode;
  }

  /**
   * Return security provider.
   * 
   * @return provider
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Return the version of <tt>CompressedData</tt>.
   * 
   * @return int the version number of <tt>CompressedData</tt>
   */
  public int getVersion() {
    return version_;
  }

  /**
   * Set internal block size used for data processing.
   * 
   * @param blockSize Internal block size, note that 0 means the the block size is equal to the data length.
   */
  @Override
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }
  
  /**
   * Set content InputStream.
   * 
   * @param inputStream InputStream with data to be processed.
   * @exception IOException
   * @exception NoSuchAlgorithmException 
   */
  public void setInputStream(InputStream inputStream) throws IOException, NoSuchAlgorithmException {
    inputStream_ = inputStream;
    
    initCompressEngine();
  }
  
  /**
   * Set security provider to be used.
   * 
   * @param securityProvider SecurityProvider instance to be used.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
  }

  /**
   * Returns the CompressedData object as ASN1Object. This can be used to build a
   * <tt>CompressedData</tt> object.
   * 
   * @see iaik.asn1.ASN1
   * @return the CompressedData object as <tt>ASN1Object</tt>.
   * @exception CMSException
   */
  @Override
  public ASN1Object toASN1Object() throws CMSException {      
    return toASN1Object(-1);
  }

  /**
   * Returns the CompressedData object as ASN1Object. This can be used to build a
   * <tt>CompressedData</tt> object.
   * 
   * @see iaik.asn1.ASN1
   * @param blockSize the block size to use; values &lt;= 0 select the internal block size
   * @return ASN1Object the <tt>CompressedData</tt> as <tt>ASN1Object</tt>.
   * @exception CMSException
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {      
    if (blockSize <= 0) {
      blockSize = blockSize_;
    }
                
      if (compressionAlgorithm_ == null) {
        throw new NullPointerException("Compression algorithm not set!");
      }
      
      if (inputStream_ != null && compressEngine == null) {
        try {
          initCompressEngine();
        } catch (NoSuchAlgorithmException nsae) {
          throw new CMSException(nsae.toString());
        }
      }
      
      if (mode == IMPLICIT) {
          
        if (inputStream_ == null) {
          throw new NullPointerException("InputStream not set!");
        }
        
        // create EncapsulatedContentInfo from input stream with data
        encapContentInfo = new EncapsulatedContentInfoStream(inputStream_, encapContentType_);
        encapContentInfo.setBlockSize(blockSize);
      } else {
        
        if (encapContentInfo == null) {
          // external content => content is missing
          encapContentInfo = new EncapsulatedContentInfoStream(encapContentType_);
        }
      }

      SEQUENCE compressedData = new SEQUENCE(true);

      // add version
      compressedData.addComponent(new INTEGER(version_));

      if (compressionAlgorithm_.getParameter() == null) {
        // do not encode absent algorithm parameters as NULL
        compressionAlgorithm_.encodeAbsentParametersAsNull(false);
      }
      compressedData.addComponent(compressionAlgorithm_.toASN1Object());

      // add encapsulated content (type + content)
      compressedData.addComponent(encapContentInfo.toASN1Object());

      return compressedData;
  }
  
  @Override
  public String toString() {
    return toString(false);
  }

  @Override
  public String toString(boolean outputDecodedObjectValues) {
    StringBuffer s = new StringBuffer();
    s.append(new StringBuffer("Version: ").append(version_).append("\n").toString());
    s.append(new StringBuffer("compressionAlgorithm: ").append(compressionAlgorithm_.getName()).toString());
    s.append(new StringBuffer("encapContentInfo: ").append(encapContentInfo).toString());
    
    return s.toString();
  }
  
  /**
   * Write the DER encoding of the CompressedData object to the OuputStream
   * <tt>out</tt>.
   * 
   * @param out the OutputStream to write to.
   * @exception IOException if an I/O error occurs.
   */  
  public void writeTo(OutputStream out) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException cmse) {
      throw new IOException(cmse.toString());
    }
  }
  
  /**
   * Write the DER encoding of the CompressedData object to the OuputStream
   * <tt>out</tt>.
   * 
   * @param out the OutputStream to write to.
   * @param blockSize the size of the data blocks that will be written to underlying output stream.
   * @exception IOException if an I/O error occurs.
   */  
  public void writeTo(OutputStream out, int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), out);
    } catch (CMSException cmse) {
      throw new IOException(cmse.toString());
    }
  }
  
}
