package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The CMS/PKCS#7 ContentInfo type Data.
 * <p>
 * Data ::=
 * OCTET STRING
 *
 */
public class DataStream implements ContentStream { 

  /**
   * Debug on/off flag.
   */
  private static boolean debug = DebugCMS.getDebugMode() && DataStream.debug;
  
  
  /**
   * The block size to use when the encoded content has to be streamed.
   */
  protected int blockSize_;
  
  
  /**
   * The input stream yielding the content.
   */
  protected InputStream inputStream_;
  
  
  /**
   * The default constructor.
   */
  protected DataStream()
  {
    blockSize_ = 2048;
  }

  
  /**
   * Create a DataStream object from the data supplied by the given 
   * input stream. The input stream must provide the DER encoded
   * data in one of the following formats:<br>
   * <li>a DER encoded Data object, i.e. starting with type ContentType (SEQUENCE)</li>
   * <li>a DER encoded OCTET STRING, i.e. starting with type OCTET STRING </li>
   * Note: After construction the stream is used.
   * 
   * @param input The input stream. 
   * @exception CMSParsingException If a ASN.1 parsing error occurs.
   * @exception IOException If an I/O error occurs.        
   */
  public DataStream(InputStream input)
    throws CMSParsingException, IOException 
  {
    this();
    
    decode(input);
  } 

  
  /**
   * Create a DataStream object from the data supplied by the given 
   * input stream.
   * 
   * @param input The input stream. 
   * @param blockSize The block size to use when the encoded content 
   * has to be streamed.
   */
  public DataStream(InputStream input, int blockSize)
  {
    this();
    
    inputStream_ = input;
    if (blockSize > 0) {
      blockSize_ = blockSize;
    }
  }
  

   /**
    * Decode a DataStream object from the given InputStream. The following
    * input formats are accepted<br>
    * <li>a DER encoded Data object, i.e. starting with type ContentType (SEQUENCE)</li>
    * <li>a DER encoded OCTET STRING, i.e. starting with type OCTET STRING </li>
    * 
    * @param input The input stream.
    * @exception CMSParsingException If a ASN.1 parsing error occurs.
    * @exception IOException If an I/O error occurs.
    */
  public void decode(InputStream input)
    throws CMSParsingException, IOException 
  {
    if (input == null) {
      throw new IOException("Cannot decode a null object!");
    }
    
    DerInputStream derIn = input instanceof DerInputStream ? 
      (DerInputStream) input : new DerInputStream(input);

    int tag = derIn.nextTag();
    // SEQUENCE
    if (tag == 16) {
      DerInputStream seq = derIn.readSequence();
      ObjectID type = seq.readObjectID();
      if (!type.equals(ObjectID.cms_data)) {
        throw new CMSParsingException("Content type not Data!");
      }
      
      derIn = seq.readContextSpecific();
    }
    // OCTET STRING
    else if (tag != 4) {
      throw new IOException("Next tag no OCTET STRING!");
    }
    
    inputStream_ = Utils.unwrapOctetStream(derIn);
  }

    
  /**
   * @see iaik.cms.ContentStream#getBlockSize
   */
  public int getBlockSize() {
    return blockSize_;
  }
  
  
  /**
   * @return ObjectID The content type OID for cms_data.
   * @see iaik.cms.ContentStream#getContentType()
   */
  public ObjectID getContentType() {
    return ObjectID.cms_data;
  }

  
  /**
   * @see iaik.cms.Content#getInputStream
   */
  public InputStream getInputStream() {
    return inputStream_;
  }

  /**
   * @see iaik.cms.ContentStream#setBlockSize
   */
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }
  
  
  /**  
   * Get the ASN.1 encoded representation of this DataStream object.
   * Note: After generating the ASN1 object the input stream has
   * been used up and cannot be used any more.
   * 
   * @return ASN1Object This DataStream object as an ASN.1 encodable object.
   * @exception CMSException If the generation of the ASN1Object fails.
   */ 
  public ASN1Object toASN1Object() 
    throws CMSException
  { 
    if (blockSize_ > 0) {
      return new OCTET_STRING(inputStream_, blockSize_);
    }
    
    return new OCTET_STRING(inputStream_);
  }

   
  /**
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return toString(false);
  }
  
   
  /**
   * Returns a string representation of this object.
   *
   * @param verbose If true, the string representation is a verbose
   * representation of the object. Else, a compact representation
   * is returned.
   * @return The string. May have newlines.
   */
  public String toString(boolean verbose) { 
    StringBuffer buffer = new StringBuffer();
    
    if (inputStream_ != null) {
      buffer.append("Content: data supplied from input stream.");
    }
    else {
      buffer.append("no content!");
    }
    
    return buffer.toString();
  }

    
  /**
   * Write the ASN1 encoding of this object to the given output stream.
   * 
   * @param output The output stream
   * @exception IOException If an I/O error occurs.
   */  
  public void writeTo(OutputStream output)     
    throws IOException 
  {
    try {
      DerCoder.encodeTo(toASN1Object(), output);
    }
    catch (CMSException ex) {
      throw new IOException(ex.getMessage());
    }
  }
  
}
