package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.cms.com.fourthpass.ClassLookup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * This class represents the ContentInfo structure (i.e. EnvelopedData, SignedData ...):
 * <p>
 * 
 * <pre>
 * ContentInfo ::= SEQUENCE {
 *   contentType CMSObjectIdentifier, 
 *   content     [0] EXPLICIT ANY DEFINED BY
 *                    contentType OPTIONAL 
 * }
 * </pre>
 */
public class ContentInfoStream {

  /**
   * Providing access to implementation classes.
   */
  private static final LocalImplementationFactory classFactory = new LocalImplementationFactory();
  
  /**
   * ObjectID of CompressedData content type
   */
  static final ObjectID compressedDataType = new ObjectID("", "CMS compressedData");
  
  /** Map contentTypes -> corresponding implemenation class names */
  private static final Hashtable streamClassNames = new Hashtable(10);
  static {
    streamClassNames.put(ObjectID.cms_data, "iaik.cms.DataStream");
    streamClassNames.put(ObjectID.cms_digestedData, "iaik.cms.DigestedDataStream");
    streamClassNames.put(ObjectID.cms_signedData, "iaik.cms.SignedDataStream");
    streamClassNames.put(ObjectID.cms_envelopedData, "iaik.cms.EnvelopedDataStream");
    streamClassNames.put(ObjectID.cms_encryptedData, "iaik.cms.EncryptedDataStream");    
    streamClassNames.put(ObjectID.cms_authData, "iaik.cms.AuthenticatedDataStream");
    streamClassNames.put(compressedDataType,"iaik.cms.CompressedDataStream");
    streamClassNames.put(ObjectID.receipt, "iaik.smime.ess.Receipt");
  }

  /**
   * Raw content stream.
   */
  private DerInputStream rawContent;
    
  /**
   * The content.
   */
  private ContentStream content;

  /**
   * Flag for indication whether the content is parsed or not.
   */
  private boolean contentParsed = false;
  
  /**
   * The content type.
   */
  private ObjectID contentType;
  
  /**
   * Cached Class object of iaik.cms.ContentStream.
   */
  static Class contentStreamClass = null;

  /**
   * Create an empty <tt>ContentInfoStream</tt> object.
   */
  private ContentInfoStream() {}

  /**
   * Create a ContentInfoStream object from the given ContentStream.
   * 
   * @param content the content providing data and type
   */
  public ContentInfoStream(ContentStream content) {
    this();
    this.contentType = content.getContentType();
    this.content = content;
  }

  /**
   * Create a ContentInfoStream object from the supplied data stream. The stream is presumed to
   * contain the DER encoding of the ContentInfoStream object.
   * 
   * @see #decode(DerInputStream)
   * @param is
   *          InputStream with the ASN.1 encoded <tt>ContentInfo</tt> object.
   */
  public ContentInfoStream(InputStream is) throws CMSParsingException, IOException {
    this();
    if (is instanceof DerInputStream) {
      decode((DerInputStream) is);
    } else {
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
    if (rawContent != null) {
      try {
        this.content = create(this.contentType);
      } catch (CMSException ce) {
        throw new CMSParsingException(ce.getMessage());
      }
      content.decode(rawContent);
      contentParsed = true;
    }
  }

  /**
   * Create the appropriate Content object for the supplied ContentType.
   * 
   * @see iaik.asn1.ObjectID
   * @param contentType
   *          the ObjectID of the content type.
   * @return the created Content object
   */
  public static ContentStream create(ObjectID contentType) throws CMSException {
    ContentStream content = null;
    try {
      content = (ContentStream) classFactory.create(
          contentStreamClass != null ? contentStreamClass
              : (contentStreamClass = loadClass("iaik.cms.ContentStream")), contentType, false);
    } catch (Exception ex) {
      // try to use default implementation if available
      String defaultImpl = (String) streamClassNames.get(contentType);
      if (defaultImpl != null) {
        try {
          Class c = ClassLookup.findClass(defaultImpl);
          if (c != null) {
            register(contentType, c);
          } else {
            throw new CMSException("No implementation for " + contentType.getName());
          }
          content = (ContentStream) classFactory.create(
              contentStreamClass != null ? contentStreamClass : (contentStreamClass = loadClass("iaik.cms.ContentStream")),
              contentType, false);
        } catch (ClassNotFoundException cnfe) {
          throw new CMSException(cnfe.toString());
        } catch (InstantiationException ie) {
          throw new CMSException(ie.toString());
        }
      } else {
        throw new CMSException("No implementation for " + contentType.getName());
      }
    }
    return content;
  }

  /**
   * Create the appropriate Content object for the supplied ContentType and pass the inputstream
   * containing the ASN.1 object.
   * 
   * @see iaik.asn1.ObjectID
   * @param contentType
   *          the ObjectID of the content type.
   * @param is
   *          the InputStream used to parse the content.
   * @return the created Content object
   */
  public static ContentStream create(ObjectID contentType, InputStream is) throws CMSParsingException, IOException {
    try {
      ContentStream content = create(contentType);
      content.decode(is);
      return content;
    } catch (CMSException ce) {
      throw new CMSParsingException(ce.getMessage());
    }
  }

  /**
   * Register your own implementation of the ContentStream interface.
   * 
   * @see iaik.asn1.ObjectID
   * @see ContentInfo
   * @param contentType
   *          the ObjectID for whom your implementation should be used.
   * @param contentInterface
   *          the class (implementing the {@link ContentStream}) for your implementation.
   */
  public static void register(ObjectID contentType, Class contentInterface) {
    classFactory.register(contentStreamClass != null ? contentStreamClass : (contentStreamClass = loadClass("iaik.cms.ContentStream")), contentType,
        contentInterface);
  }

  /**
   * Reads the content type and the raw content of a <tt>ContentInfo</tt> from the
   * supplied stream. The content itself is parsed later on demand.
   * 
   * This method is normally not called from outside the package, but perhaps, if one needs to
   * create the ASN.1 object from another source.
   * 
   * @param derInput
   *          the stream containing the DER encoded <tt>ContentInfo</tt>
   * @exception CMSParsingException
   *              if the stream does not contain a valid <tt>ContentInfo</tt>
   * @exception IOException
   *              if an I/O error occurs
   */
  protected void decode(DerInputStream derInput) throws CMSParsingException, IOException {
    DerInputStream seq = derInput.readSequence();

    // read content type and content
    contentType = seq.readObjectID();
    rawContent = seq.readContextSpecific();
  }

  /**
   * Getter for the content field.
   * 
   * @return the content stored in this <tt>ContentInfo</tt> object.
   */
  public ContentStream getContent() throws CMSParsingException, IOException {
    if (content == null) {
      parseContent();
    }
    return content;
  }

  /**
   * Obtain the inputstream that provides access to the raw content data.
   * 
   * @return the InputStream containing the raw content data, or null if none has been decoded.
   */
  public InputStream getContentInputStream() {
    contentParsed = true;
    return rawContent;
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
   * Setter for the content; also sets the content type.
   * 
   * @param content
   *          the content
   */
  public void setContent(ContentStream content) {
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

    // create SD
    sd = new SEQUENCE(true);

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
      content_asn1.setIndefiniteLength(true);
      sd.addComponent(content_asn1);
    } else {
      throw new CMSException("CMS ContentInfo with empty content not allowed!");
    }

    return sd;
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
    } else {
      sb.append(content.toString(outputDecodedObjectValues)).append("\n}");
    }

    return sb.toString();
  }

  /**
   * Write the DER encoding of the ContentInfo object to the OuputStream <tt>os</tt>.
   * 
   * @param os
   *          the OutputStream to write to.
   * @exception IOException
   *              if an I/O error occurs.
   */
  public void writeTo(OutputStream os) throws CMSException, IOException {
    DerCoder.encodeTo(toASN1Object(), os);
  }
}
