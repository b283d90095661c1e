package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.cms.com.fourthpass.ClassLookup;
import iaik.utils.TracedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * This class represents the ContentInfo structure (e.g. EnvelopedData, SignedData ...):
 * <p> 
 * <pre>
 * ContentInfo ::= SEQUENCE {
 *   contentType CMSObjectIdentifier, 
 *   content     [0] EXPLICIT ANY DEFINED BY
 *                    contentType OPTIONAL 
 * } 
 * </pre>
 */
public class ContentInfo {

  private static boolean keepEncoded = false;

  /**
   * Providing access to implementation classes.
   */
  private static final LocalImplementationFactory classFactory = new LocalImplementationFactory();
  
  /** Map ContentTypes -> corresponding implemenation class names */
  private static final Hashtable contentClassNames = new Hashtable(10);
  static {
    contentClassNames.put(ObjectID.cms_data, "iaik.cms.Data");
    contentClassNames.put(ObjectID.cms_digestedData, "iaik.cms.DigestedData");
    contentClassNames.put(ObjectID.cms_signedData, "iaik.cms.SignedData");
    contentClassNames.put(ObjectID.cms_envelopedData, "iaik.cms.EnvelopedData");
    contentClassNames.put(ObjectID.cms_encryptedData, "iaik.cms.EncryptedData");
    contentClassNames.put(ObjectID.cms_authData, "iaik.cms.AuthenticatedData");
    contentClassNames.put(ContentInfoStream.compressedDataType,
      "iaik.cms.CompressedData");
    contentClassNames.put(ObjectID.receipt, 
      "iaik.smime.ess.Receipt");
  }
  
  /**
   * Contains the DER encoded content.
   */
  private byte[] encodedContent;
  
  /**
   * The content.
   */
  private DerInputStream contentStream;

  /**
   * Flag for indication whether the content is parsed or not.
   */
  private boolean contentParsed = false;
  
  /**
   * The content type.
   */
  private ObjectID contentType;
  
  /**
   * Cached Class object of iaik.cms.Content.
   */
  static Class contentClass = null;

  /**
   * The content.
   */
  private Content content;


  /**
   * Create an empty <tt>ContentInfo</tt> object.
   */
  private ContentInfo() {}
  
  /** 
   * Create a ContentInfo object from the given ASN.1 object. The ASN.1 object is presumed
   * to be encoded as in described in the {@link #decode decode} method.
   *
   * @see #decode
   * @see iaik.asn1.ASN1
   * @param asn1 ASN1Object the ASN.1 object, that is the <tt>ContentInfo</tt>
   *                 encoded as <tt>ASN1Object</tt>.
   * @exception CMSParsingException if the object given by <tt>asn1</tt>
   *                 does not represent a valid (ASN.1 encoded) <tt>ContentInfo</tt>.
   */  
  public ContentInfo(ASN1Object asn1) throws CMSParsingException {
    this();
    InputStream is = new ByteArrayInputStream(DerCoder.encode(asn1));
    try {
      decode(new DerInputStream(is));
    } catch (IOException ioe) {
      throw new CMSParsingException("Error parsing ContentInfo: "+ioe.getMessage());
    }
  }
  
  /**   
   * Create a ContentInfo object from the specified <tt>Content</tt> object.
   * 
   * @param content The content providing data and type.
   */
  public ContentInfo(Content content) {
    this();
    this.contentType = content.getContentType();
    this.content = content;
  }
  
  /** 
   * Create a ContentInfo object from the supplied data stream. The stream is presumed
   * to contain the DER encoding of the ContentInfo object. 
   *
   * @see #decode decode
   * @param is InputStream with the ASN.1 encoded <tt>ContentInfo</tt> object.
   */  
  public ContentInfo(InputStream is) throws CMSParsingException, IOException {
    this();
    if (is instanceof DerInputStream) {
      decode((DerInputStream)is);
    }
    else {
      decode(new DerInputStream(is));
    }
  }
    
  static Class loadClass(String className) {
    Class c = null;
    try {
      c = Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
    return c;
  }

  /**
   * Parse the content if not already done.
   */
  private void parseContent() throws CMSParsingException, IOException {
    if (contentStream != null) {
      try {
        content = create(contentType);
      } catch (CMSException ce) {
        throw new CMSParsingException(ce.getMessage());
      }
      if (keepEncoded == true) {
        // wrap the content stream with a tracer
        TracedInputStream tracedInput = new TracedInputStream(contentStream);
        content.decode(tracedInput);
        encodedContent = tracedInput.getTracedData();
      }
      else {
        content.decode(contentStream);
      }
      contentParsed = true;
    }
  }

  /** 
   * Create the appropriate Content object for the supplied ContentType.
   *
   * @see iaik.asn1.ObjectID
   * @param contentType the ObjectID of the content type.
   * @return the created Content object
   */
  public static Content create(ObjectID contentType) throws CMSException {
    Content content = null;
    try {
      content = (Content)classFactory.create
        (contentClass!=null?contentClass:(contentClass=loadClass("iaik.cms.Content")),
         contentType, false);
    }
    catch (Exception ex) {
      // try to use default implementation if available
      String defaultImpl = (String)contentClassNames.get(contentType);
      if (defaultImpl != null) {
        try {
          Class c = ClassLookup.findClass(defaultImpl);
          if (c != null) {
            register(contentType,c);
          }
          else {
            throw new CMSException("No implementation for "+contentType.getName());
          }
          content = (Content)classFactory.create
            (contentClass!=null?contentClass:(contentClass=loadClass("iaik.cms.Content")),
             contentType, false);
        } catch (ClassNotFoundException cnfe) {
          throw new CMSException(cnfe.toString());
        } catch (InstantiationException ie) {
          throw new CMSException(ie.toString());
        }
      }
      else {
        throw new CMSException("No implementation for "+contentType.getName());
      }    
    }
    return content;
  }
  
  /** 
   * Create the appropriate Content object for the supplied ContentType
   * and pass the parameters in the ASN.1 object.
   *
   * @see iaik.asn1.ObjectID
   * @param contentType the ObjectID of the content type.
   * @param asn1 the ASN1Object used to intialize the content object.
   * @return the created Content object
   */
  public static Content create(ObjectID contentType, ASN1Object asn1) 
      throws CMSParsingException {
    try {
      Content content = create(contentType);
      content.decode(asn1);
      return content;
    } catch (CMSException ce) {
      throw new CMSParsingException(ce.getMessage());
    }
  }
  
  /** 
   * Switch on/off keeping of encoded content.
   * 
   * @param on Flag for keeping the encoded content.
   */
  public static void keepEncodedContent(boolean on) {
    keepEncoded = on;
  }
  
  /** 
   * Register your own implementation of the Content interface.
   *
   * @see iaik.asn1.ObjectID
   * @see ContentInfo
   * @param contentType the ObjectID for whom your implementation should be used.
   * @param contentInterface the class (implementing the {@link Content}) for your implementation.
   */
  public static void register(ObjectID contentType, Class contentInterface) {
    classFactory.register
      (contentClass!=null?contentClass:(contentClass=loadClass("iaik.cms.Content")),
       contentType,contentInterface);
  }

  /** 
   * Reads the content type and the raw content of a <tt>ContentInfo</tt> from the
   * supplied stream. If keeping of the encoded content is switched on, the content
   * is parsed immediately.
   *
   * This method is normally not called from outside the package, but perhaps, 
   * if one needs to create the ASN.1 object from another source. 
   *
   * @param derInput the stream containing the DER encoded <tt>ContentInfo</tt>
   * @exception CMSParsingException if the content cannot be parsed
   * @exception IOException if an I/O error occurs
   */  
  protected void decode(DerInputStream derInput) throws CMSParsingException, IOException {
    DerInputStream seq = derInput.readSequence();

    // read content type and content
    contentType = seq.readObjectID();
    contentStream = seq.readContextSpecific();

    if (keepEncoded == true) {
      // now really parse the content
      parseContent();
    }
  }
  
  /**
   * Getter for the content field.
   *
   * @return the content stored in this <tt>ContentInfo</tt> object.
   */
  public Content getContent() throws CMSRuntimeException {
    if (content == null) {
      try {
        parseContent();
      } catch (Exception pe) {
        throw new CMSRuntimeException("Error parsing content: "+pe.toString());
      }
    }
    return content;
  }
    
  /**
   * Obtain an InputStream for reading the content.
   * 
   */
  public InputStream getContentInputStream() {
    InputStream is = null;
    if (encodedContent != null) {
      is = new ByteArrayInputStream(encodedContent);
    }
    else if (contentStream != null) {
      contentParsed = true;
      is = contentStream;
    }
    return is;
  }
  
  /**
   * Get the ID of the content type.
   *
   * @return the object identifier
   */
  public ObjectID getContentType() {
    return contentType;
  }

  /**
   * Returns the ContentInfo object in its DER encoding. Same as toByteArray().
   * 
   * @return the DER encoding of the object as byte array.
   * @exception CMSException
   */
  public byte[] getEncoded() throws CMSException {
    return toByteArray();
  }

  /**
   * Setter for the content; also sets the content type.
   *
   * @param content the content
   */
  public void setContent(Content content) {
    this.contentType = content.getContentType();
    this.content = content;
  }

  /**
   * Returns the ContentInfo object as ASN1Object. This can be used to build a
   * <tt>ContentInfo</tt> object.
   *
   * @see iaik.asn1.ASN1
   * @return the ContentInfo object as <tt>ASN1Object</tt>.
   * @exception CMSException 
   */ 
  public ASN1Object toASN1Object() throws CMSException {

    ConstructedType sd;

    if (contentType == null) {
      throw new CMSException("Cannot create ASN.1 object. At least the content type must be set!");
    }
	
    // determine, if indef. length shall be applied
    boolean indef = false;
    if (content != null) {
      // a positive block size means the content is processed in blocks:
      // then apply indefinite length
      if (content.getBlockSize() > 0) {
        indef = true;
      }
    }
    
    // create Sequence
    sd = new SEQUENCE(indef);

    // add contents, i.e. contentType and [0] EXPLICIT content
    sd.addComponent(contentType);

    // now really parse the content
    if (contentParsed == false) {
      try {
        parseContent();
      } catch (IOException ioe) {
        throw new CMSException(ioe.getMessage());
      }
    }

    if (content != null) {
      ASN1Object content_asn1 = new CON_SPEC(0, content.toASN1Object());
      // set indefinite according to above's determination
      content_asn1.setIndefiniteLength(indef);
      sd.addComponent(content_asn1);
    } else {
      throw new CMSException("CMS ContentInfo with empty content not allowed!");
    }

    return sd;
  }

  public byte[] toByteArray() throws CMSException {
    try {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), os);
      return os.toByteArray();
    } catch (IOException ioe) {
      throw new CMSException(ioe.getMessage());
    }
  }
  
  /**
   * Create a string representation of the object.
   *
   * @return a String with a formatted representation of the contained data.
   */
  @Override
  public String toString() {
    return toString(false);
  }

  /**
   * Create a string representation of the object.
   *
   * @param outputDecodedObjectValues passed on to the content's <tt>toString</tt>
   */
  public String toString(boolean outputDecodedObjectValues) {
    StringBuffer sb = new StringBuffer();
	
    sb.append("ContentType: ").append(contentType.getName()).append(" {\n");
    if (content == null) {
      sb.append("No content!\n");
    }
    else {
      sb.append(content.toString(outputDecodedObjectValues)).append("\n}");
    }

    return sb.toString();
  }
  
  /** 
   * Write the DER encoding of the ContentInfo object to the OuputStream
   * <tt>os</tt>.
   *
   * @param os the OutputStream to write to.
   * @exception IOException if an I/O error occurs.
   */  
  public void writeTo(OutputStream os) throws CMSException, IOException {
    DerCoder.encodeTo(toASN1Object(), os);
  }
}
