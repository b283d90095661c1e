package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.CryptoUtils;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 * The CMS DigestedData type.
 * This class creates and parses DigestedData from streams. If no
 * SecurityProvider is set, one is requested from 
 * SecurityProvider.getSecurityProvider().
 */
public class DigestedDataStream
    implements
        EOFListener,
        EncodeListener,
        ContentStream
{
    
  /**
   * Specification of a mode in which no encapsulated content is inserted
   * into the DigestedData encoding. The user has to add content separately.
   */
  public final static int EXPLICIT = 2;
    
  /**
   * Specification of a mode in which an encapsulated content is inserted
   * into the DigestedData encoding.
   */
  public final static int IMPLICIT = 1;
    
  private static boolean debug
      = DebugCMS.getDebugMode() && DigestedDataStream.debug;

  /**
   * The digested data version.
   */
  protected int version_ = 0;
    
  /**
   * The block size for a potentially created EncapsulatedContentInfo object.
   */
  protected int blockSize_ = 2048; 
  
  /**
   * The mode to be used.
   */
  protected int mode_ = IMPLICIT;
  
  
  /**
   * The type of the encapsulated content.
   */
  protected ObjectID contentType_;
    
  /**
   * The content.
   */
  protected EncapsulatedContentInfoStream encapContentInfo_;
    
  /**
   * The digest algorithm  
   */
  protected AlgorithmID digestAlgorithm_;

  /**
   * The digest computed over the content
   */
  byte[] computedDigest;

  /**
   * The parser positioned inside the DigestedData sequence.
   */
  private DerInputStream parser;

  /**
   * The input stream for the encapsulated content.
   */
  protected InputStream inputStream_;
    
  /**
   * The hash engine to create the digest
   */
  private InputStreamHashEngine hashEngine;
  
  /**
   * The digest
   */
  byte[] digest;
  
  /**
   * The optional SecurityProvider.
   */
  protected SecurityProvider securityProvider_;


  /**
   * Create an empty DigestedData object.
   */
  protected DigestedDataStream() {
  }


  /**
   * Constructor for creating a DigestedData object without encapsulated 
   * content.
   * @param contentType   the type of the encapsulated content.
   * @param digestAlgorithm  the message digest algorithm used.
   * @param digest        the digest value.
   */
  public DigestedDataStream(ObjectID contentType, AlgorithmID digestAlgorithm,
    byte[] digest) {
    this();
    this.mode_ = EXPLICIT;
    this.contentType_ = contentType;
    this.encapContentInfo_ = new EncapsulatedContentInfoStream(contentType);
    this.digestAlgorithm_ = digestAlgorithm;
    this.digest = digest;

    if (!contentType_.equals(ObjectID.cms_data)) { 
      version_ = 2;
    }
  }


  /**
   * Constructor for creating a DigestedData object. 
   * @param contentType   the type of the encapsulated content.
   * @param stream        the input stream from which the digested data (i.e. the
   *                      encapsulated content) will be read.
   * @param digestAlgorithm  the message digest algorithm to use.
   * @param mode          the data creation mode. Either {@link #IMPLICIT} or 
   *                      {@link #EXPLICIT}.
   * @throws CMSException if an exception occurs while initializing the digest 
   *         engine. 
   * @exception NullPointerException if <code>stream</code> or 
   *            <code>digestAlgorithm</code> is <code>null</code>.
   * @throws IllegalArgumentException if <code>mode</code> is neither 
   *            {@link #IMPLICIT} nor {@link #EXPLICIT}.
   */
  public DigestedDataStream(ObjectID contentType, InputStream stream, 
    AlgorithmID digestAlgorithm, int mode)
  throws CMSException {
    this(contentType, stream, digestAlgorithm, mode, null);
  }
        
  /**
   * Constructor for creating a DigestedData object. 
   * @param contentType   the type of the encapsulated content.
   * @param stream        the input stream from which the digested data (i.e. the
   *                      encapsulated content) will be read.
   * @param digestAlgorithm  the message digest algorithm to use.
   * @param mode          the data creation mode. Either {@link #IMPLICIT} or 
   *                      {@link #EXPLICIT}.
   * @param securityProvider to be used for cryptographic operations. If
   *                      <code>null</code>,
   *                      {@link SecurityProvider#getSecurityProvider()} is
   *                      used.
   * @throws CMSException if an exception occurs while initializing the digest 
   *         engine. 
   * @exception NullPointerException if <code>stream</code> or 
   *            <code>digestAlgorithm</code> is <code>null</code>.
   * @throws IllegalArgumentException if <code>mode</code> is neither 
   *            {@link #IMPLICIT} nor {@link #EXPLICIT}.
   */
  public DigestedDataStream(ObjectID contentType, InputStream stream,
    AlgorithmID digestAlgorithm, int mode, SecurityProvider securityProvider)
  throws CMSException {
    this();
                
    if (digestAlgorithm == null) {
      throw new NullPointerException("No digestAlgorithm specified!");
    }
    if ((mode != IMPLICIT) && (mode != EXPLICIT)) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode +
      "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT + " (explicit)");
    }                        
    if (stream == null) {
      throw new NullPointerException("No data input stream specified!");
    }

    this.securityProvider_ = securityProvider;
    this.contentType_ = contentType;
    this.mode_ = mode;
    this.inputStream_ = stream;
    this.digestAlgorithm_ = (AlgorithmID)digestAlgorithm.clone();

    if (!contentType_.equals(ObjectID.cms_data)) { 
      version_ = 2;
    }

    try {
      initHashEngine(this.digestAlgorithm_);
    } catch (NoSuchAlgorithmException ex) {
      throw new CMSException(ex.getMessage());
    }
 }


  /**
   * Parse the supplied InputStream and create a DigestedData from it. 
   * The <code>SecurityProvider</code> will be obtained from
   * {@link SecurityProvider#getSecurityProvider() 
   *  SecurityProvider.getSecurityProvider()}.
   * @param stream  the input stream to parse, containing the ASN.1 encoded 
   *                DigestedData object.
   * @throws CMSParsingException if an error occurs during parsing.
   * @throws IOException         if an error occurs while reading from the input
   *                             stream.
   */
  public DigestedDataStream(InputStream stream) 
    throws CMSParsingException, IOException {
    this(stream, (SecurityProvider)null);
  }


  /**
   * Constructor for creating a DigestedData object without encapsulated
   * content.
   * @param stream        the input stream from which the digested data (i.e. the
   *                      encapsulated content) will be read.
   * @param digestAlgorithm  the message digest algorithm to use.
   * @throws IOException if <code>stream</code> or <code>digestAlgorithm</code>
   *         is <code>null</code>, or if an error occurs while initializing the
   *         digest engine. 
   */
  public DigestedDataStream(InputStream stream, AlgorithmID digestAlgorithm) 
    throws IOException {
      this(stream, digestAlgorithm, (SecurityProvider)null);
  }


  /**
   * Constructor for creating a DigestedData object. 
   * The content type will be set to "id-data".
   * @param stream        the input stream from which the digested data (i.e. the
   *                      encapsulated content) will be read.
   * @param digestAlgorithm  the message digest algorithm to use.
   * @param mode          the data creation mode. Either {@link #IMPLICIT} or 
   *                      {@link #EXPLICIT}.
   * @throws CMSException if an exception occurs while initializing the digest 
   *         engine. 
   * @exception NullPointerException if <code>stream</code> or 
   *            <code>digestAlgorithm</code> is <code>null</code>.
   * @throws IllegalArgumentException if <code>mode</code> is neither 
   *            {@link #IMPLICIT} nor {@link #EXPLICIT}.
   */
  public DigestedDataStream(InputStream stream, AlgorithmID digestAlgorithm, int mode)
    throws CMSException {
    this(ObjectID.cms_data, stream, digestAlgorithm, mode);
  }


  /**
   * Constructor for creating a DigestedData object without encapsulated
   * content.
   * @param stream        the input stream from which the digested data (i.e. the
   *                      encapsulated content) will be read.
   * @param digestAlgorithm  the message digest algorithm to use.
   * @param securityProvider to be used for cryptographic operations. If
   *                      <code>null</code>,
   *                      {@link SecurityProvider#getSecurityProvider() SecurityProvider.getSecurityProvider()}
   *                      is used.
   * @throws IOException if <code>stream</code> or <code>digestAlgorithm</code>
   *         is <code>null</code>, or if an error occurs while initializing the
   *         digest engine. 
   */
  public DigestedDataStream(InputStream stream, AlgorithmID digestAlgorithm, 
    SecurityProvider securityProvider)
  throws IOException {
    this();
    
    this.securityProvider_ = securityProvider;
    
    if (digestAlgorithm == null) {
      throw new IOException("No digestAlgorithm specified!");
    }
    
    if (stream == null) {
      throw new IOException("No input stream supplied!");
    }

    this.inputStream_ = stream;
    this.mode_ = EXPLICIT;
    this.contentType_ = ObjectID.cms_data;
    this.digestAlgorithm_ = digestAlgorithm;
    
    try {
        initHashEngine(this.digestAlgorithm_);
    } catch (NoSuchAlgorithmException ex) {
        throw new IOException(ex.getMessage());
    }
   }


  /**
   * Parse the supplied InputStream and create a DigestedData from it. 
   * If the <code>securityProvider</code> is null,
   * {@link SecurityProvider#getSecurityProvider() SecurityProvider.getSecurityProvider()}
   * will be used.
   * @param stream          the input stream to parse, containing the ASN.1 encoded DigestedData
   *                        object.
   * @param securityProvider the optional SecurityProvider.
   * @throws CMSParsingException if an error occurs during parsing.
   * @throws IOException         if an error occurs while reading from the input
   *                             stream.
   */
  public DigestedDataStream(InputStream stream, SecurityProvider securityProvider) 
    throws CMSParsingException, IOException {
    this();
    this.securityProvider_ = securityProvider;
    decode(stream);
  }


  void initHashEngine(AlgorithmID digestAlgo) throws NoSuchAlgorithmException {
    SecurityProvider secProv = securityProvider_;
    if (secProv == null) {
      secProv = SecurityProvider.getSecurityProvider();
    }
    
    hashEngine = secProv.getInputStreamHashEngine(digestAlgo, inputStream_);
    inputStream_ = hashEngine.getInputStream();
  }

    
    

  /**
   * Decode the associated ASN.1 encoding for the supplied InputStream.
   * @param stream the input stream from which to parse.
   * @exception CMSParsingException if an error occurs during parsing.
   * @exception IOException         if an error occurs while reading from the 
   *                                input stream.
   */
  public void decode(InputStream stream) 
    throws CMSParsingException, IOException {
      
    DerInputStream der_in;
    if (stream instanceof DerInputStream) {
      der_in = (DerInputStream)stream;
    } else {
      der_in = new DerInputStream(stream);
    }

    //get DigestedData sequence from top seq.
    der_in = der_in.readSequence();

    // tag 6: OBJECT IDENTIFIER
    if (der_in.nextTag() == 6) {
      //read the ObjectID
      ObjectID contentID = der_in.readObjectID();
      //check for DigestedData
      if (! contentID.equals(ObjectID.cms_digestedData)) 
        throw new CMSParsingException("Content type not DigestedData!");
      //read the tagged content
      der_in = der_in.readContextSpecific().readSequence();
    }
    parser = der_in;
    
    //get the version
    version_ = der_in.readInteger().intValue();
    //get the DigestAlgorithm
    digestAlgorithm_ = new AlgorithmID(der_in);
    //read encapsulated content
    encapContentInfo_ = new EncapsulatedContentInfoStream(der_in);
    contentType_ = encapContentInfo_.getContentType();
    
    if (! encapContentInfo_.hasContent()) {
      // explicit mode: the digest follows directly
      
      mode_ = EXPLICIT;
      notifyEOF();
    } else {
      
      inputStream_ = encapContentInfo_.getContentInputStream();
      try {
        initHashEngine(digestAlgorithm_);
        
        // the digest is read when the content stream reaches EOF
        inputStream_ = new NotifyEOFInputStream(inputStream_);
        ((NotifyEOFInputStream)inputStream_).addEOFListener(this);
      } catch (NoSuchAlgorithmException ex) {
        throw new IOException("No implementation for hash algorithm: " 
            + ex.getMessage());
      }
    }
  }

 
  /**
   * Callback function to set the digest value during encoding.
   * @param asn1 the ASN.1 object with the corresponding encode listener set.
   * @param encodingType one of encode type defined in the ASN1 class.
   */
  public void encodeCalled(ASN1Object asn1, int encodingType) throws CodingException {
    try {
      if (digest != null) {
        asn1.setValue(digest);
      } else {
        // calculate the digest
        if (hashEngine == null) {
          throw new CodingException("Message Digest not initialized!");
        }
        digest = hashEngine.getHash();
        asn1.setValue(digest);
      }
    } catch (Exception ex) {
      throw new CodingException("Unable to calculate digest: " + ex.getMessage());
    }
  }

  //ContentStream interface


  /* (non-Javadoc)
   * @see iaik.cms.ContentStream#getBlockSize()
   */
  public int getBlockSize() {
      return blockSize_;
  }


  /* (non-Javadoc)
   * @see iaik.cms.ContentStream#getContentType()
   */
  public ObjectID getContentType() {
      return ObjectID.cms_digestedData;
  }
  

  /**
   * Gets the digest value.
   * If the digest was computed or read from an encoding, it is returned.
   * @return the digest value or <code>null</code>, if no digest is associated
   *         with this encapsulated content.
   * @see #setDigest
   */
  public byte[] getDigest () {
      return digest;
  }


  /**
   * Getter for property digestAlgorithm.
   * @return Value of property digestAlgorithm.
   */
  public AlgorithmID getDigestAlgorithm () {
      return digestAlgorithm_;
  }


  /**
   * Getter for property encapsulatedContentType.
   * @return Value of property encapsulatedContentType.
   */
  public ObjectID getEncapsulatedContentType() {
      return contentType_;
  }

  /**
   * Getter for the input stream of the encapsulated content.
   * @return the input stream of the encapsulated content.
   */
  public InputStream getInputStream() {
      return inputStream_;
  }

  /**
   * Getter for property mode.
   * @return Value of property mode.
   */
  public int getMode () {
    return mode_;
  }

  /**
   * Getter for property securityProvider.
   * @return the security provider that is associated with this object. 
   */
  public SecurityProvider getSecurityProvider () {
      return securityProvider_;
  }

  /**
   * Getter for property version.
   * @return Value of property version.
   */
  public int getVersion () {
      return version_;
  }


  /**
   * Callback function that allows the implementor of this interface being 
   * informed, that the EOF is reached of a wrapped InputStream.
   * Because of the pull model of parsing, this
   * method is called inside read of the wrapped class.
   * @exception java.io.IOException Invoked function is allowed to throw
   *                                an IOException. This will be forwarded.
   */
  public void notifyEOF() throws IOException {

    digest = parser.readOctetStringByteArray();
    if (Utils.getIaikProviderVersion() >= 3.16) {
      // read eoc of digestedData
      parser.readEOC();
    }      
  }


  /* (non-Javadoc)
   * @see iaik.cms.ContentStream#setBlockSize(int)
   */
  public void setBlockSize(int blockSize) {
      blockSize_ = blockSize;
  }


  /**
   * Set the digest value. 
   * This method should be invoked prior to invocation of <code>writeTo()</code>
   * if the encapsulated content is omitted.
   * @param digest  the digest value, if known.
   * @see #getDigest
   */
  public void setDigest (byte[] digest) {
      this.digest = digest;
  }

  /**
   * Sets the input stream of the encapsulated content and initializes the
   * hash engine for it.
   * @param stream the input stream; ignored if <code>null</code>.
   * @throws CMSException if the hash engine cannot be initialized.
   */
  public void setInputStream(InputStream stream) throws CMSException {
      if (stream != null) {
          inputStream_ = stream;
          try {
              initHashEngine(digestAlgorithm_);
          } catch (NoSuchAlgorithmException ex) {
              throw new CMSException(ex.toString());
          }
      }
  }

  /**
   * Setter for property securityProvider.
   * @param securityProvider new value of property securityProvider.
   */
  public void setSecurityProvider (SecurityProvider securityProvider) {
      this.securityProvider_ = securityProvider;
  }

  /**
   * Returns the ASN.1 encoding of this object.
   * @return the ASN.1 encoding of this object.
   * @exception CMSException if the internal encoding to ASN.1 format causes an
   *                         error.
   */
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(-1);
  }


  /**
   * Returns the ASN.1 encoding of this object. If <code>blockSize</code> is 
   * greater than zero, content data will be encoded as stream with the 
   * specified block size; otherwise the block size of this object is used.
   * @param blockSize the maximum number of content bytes to include in an 
   *                  octet string block if the content is written in a stream
   *                  block.
   * @return the ASN.1 encoding of this object.
   * @exception CMSException if the internal encoding to ASN.1 format causes an
   *                         error.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    
    if (blockSize <= 0) {
      blockSize = blockSize_;
    }
    
    ConstructedType result;

    if (digestAlgorithm_ == null) {
      throw new CMSException("digestAlgorithm not set!");
    }

      
    if (mode_ == IMPLICIT) {
        if (hashEngine == null) {
            throw new CMSException("Message Digest not initialized for digest computation!");
        }
        if (inputStream_ == null) {
            throw new CMSException("InputStream not set!");
        }
        encapContentInfo_ = new EncapsulatedContentInfoStream(inputStream_, contentType_);
        encapContentInfo_.setBlockSize(blockSize);
    } else {
        if (encapContentInfo_ == null) 
            encapContentInfo_ = new EncapsulatedContentInfoStream(contentType_);
    }

    result = new SEQUENCE(true);
    result.addComponent(new INTEGER(version_));
    result.addComponent(digestAlgorithm_.toASN1Object());
    result.addComponent(encapContentInfo_.toASN1Object());
    if (digest != null) {
        result.addComponent(new OCTET_STRING(digest));
    } else {
        // the digest is set when the OCTET STRING is encoded
        ASN1Object os = new OCTET_STRING();
        os.addEncodeListener(this, 1);
        result.addComponent(os);
    }

    return result;
  }
  

  /**
   * Returns a textual representation of this object.
   * @return the textual representation of this object.
   */
  public String toString() {
      return toString(false);
  }


  /**
   * The engine method for {@link #toString() toString}. 
   * @param oneLine print in one line (without CR).
   * @return this object as String.
   */
  public String toString(boolean oneLine) {
          StringBuffer result = new StringBuffer();
      
          result.append("Version: " + version_ + "\n");
          result.append("DigestAlgorithm: ");
          if (digestAlgorithm_ != null)
            result.append(digestAlgorithm_.getName());
          result.append("\n");
          result.append("EncapsulatedContentInfo: {\n");

          if (encapContentInfo_ != null) {
              Utils.printIndented(encapContentInfo_.toString(oneLine), true, result);
          }
          result.append("\n}\n");                  
          result.append("Digest: ");
          if (digest != null) {
              result.append(Util.toString(digest));
          }
          return result.toString();
  }
  

  /**
   * Verify the digest against the encapsulated data.
   * @return true, if the encapsulated content data produces the same digest value;
   *         otherwise false.
   */
  public boolean verify() throws CMSException {
    if (digest == null) {
      throw new CMSException("digest value not parsed from encoding!");
    }

    boolean result;
    if (computedDigest != null) {
        result = CryptoUtils.equalsBlock(computedDigest, digest);
    } else {
        if (hashEngine == null) {
            throw new CMSException("MessageDigest not initialized for digest computation!");
        }
        computedDigest = hashEngine.getHash();

        result = CryptoUtils.equalsBlock(computedDigest, digest);
    }
    return result;
  }


  /**
   * Writes the ASN.1 encoding of this object to the specified output stream.
   * @param out the output stream to write the DER encoding of this object to.
   * @exception IOException  if writing to the output stream or the internal
   *                         encoding to ASN.1 format has caused an error.
   */
  public void writeTo(OutputStream out) throws IOException {
    try {
        DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException ce) {
        throw new IOException(ce.toString());
    }
  }


  /**
   * Writes the ASN.1 encoding of this object to the specified output stream in
   * streamed block mode.
   * @param out the output stream to write the DER encoding of this object to.
   * @param blockSize the maximum number of content bytes to include in an 
   *                  octet string block if the content is written in a stream
   *                  block.
   * @exception IOException  if writing to the output stream or the internal
   *                         encoding to ASN.1 format has caused an error.
   */
  public void writeTo(OutputStream out, int blockSize) throws IOException {
    try {
        DerCoder.encodeTo(toASN1Object(blockSize), out);
    } catch (CMSException ce) {
        throw new IOException(ce.toString());
    }
  }

}
