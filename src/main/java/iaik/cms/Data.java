package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The CMS/PKCS#7 ContentInfo type Data.
 * <p>
 * Data ::=
 * OCTET STRING
 *
 */
public class Data extends DataStream 
  implements Content
{
  
  /**  
   * The data.
   */  
  private byte[] data;
    
  /**
   * The default constructor.
   */
  protected Data()
  {
    blockSize_ = -1;
  }
  

  /**
   * Create a Data object from its ASN.1 encoded representation.
   * 
   * @param input The ASN.1 encoded Data object.
   * @exception CMSParsingException If the given object can not be 
   * succesfully decoded.
   */
  public Data(ASN1Object input)
    throws CMSParsingException
  {
    this();
    
    decode(input);
  } 


  /**
   * Create a Data object from its ASN.1 encoded representation.
   * 
   * @param input The ASN.1 encoded Data object.
   * @exception CMSParsingException If the given object can not be 
   * succesfully decoded.
   * @exception IOException If an I/O error occurs.
   */
  public Data(InputStream input)
    throws CMSParsingException, IOException 
  {
    this();
    
    decode(input);
  } 


  /**
   * Create a Data object from the given data.
   * 
   * @param data The data.
   */
  public Data(byte[] data)
  {      
    this();
    
    this.data = data;
  }    


  /**
   * Create a Data object from the given data.
   * 
   * @param data The data.
   * @param blockSize The block size used when encoding this object.
   */
  public Data(byte[] data, int blockSize)
  {      
    this();
    
    this.data = data;
    blockSize_ = blockSize;
  }    


  /**
   * Decode the given ASN1 encoded <tt>Data</tt> from a DER object. 
   *
   * @param input The asn1 object.
   * @exception CMSParsingException If a ASN.1 parsing error occurs. 
   */
  public void decode(ASN1Object input)
    throws CMSParsingException
  {
    if (input == null) {
      throw new CMSParsingException("Cannot decode a null object!");
    }
    
    byte[] toDecode = DerCoder.encode(input);
    if (toDecode == null) {
      throw new CMSParsingException("Parsing error!");
    }
    
    try {
      decode(new ByteArrayInputStream(toDecode));
    }
    catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  
  /**
   * Decode a Data object from the given InputStream. The following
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
    super.decode(input);

    if (inputStream_ != null) {
      ByteArrayOutputStream contentOut = new ByteArrayOutputStream(4096);
      Utils.copyStream(inputStream_, contentOut, null);
      data = contentOut.toByteArray();
    }
  }

    
  /**   
   * Get the data.
   * 
   * @return The data.
   */  
  public byte[] getData() 
  {
    return data;
  }
  
  
  /**      
   * @return The DER-encoding of this object.
   * @exception CMSException If the encoding fails.
   */ 
  public byte[] getEncoded() 
    throws CMSException
  {  
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), out);
      return out.toByteArray();
    }
    catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }


  /**
   * @see iaik.cms.Content#getInputStream
   */
  public InputStream getInputStream() {
    return (data != null) ? new ByteArrayInputStream(data) : inputStream_;
  }

  
  /**
   * Get the ASN.1 encoded representation of this Data object.
   * 
   * @return This Data object as an ASN.1 encodable object.
   * @exception CMSException If the generation of given object fails.
   */
  public ASN1Object toASN1Object() 
    throws CMSException
  { 
    if (blockSize_ > 0) {
      return new OCTET_STRING(data, blockSize_);
    }
    
    return new OCTET_STRING(data);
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
    
    if (data != null) {
      buffer.append("Content: " + data.length + " bytes");
      if (verbose) {
        buffer.append(": " + Util.toString(data, 0, 15));
        if (data.length > 15) {
          buffer.append("...");
        }
      }
    }
    else {
      buffer.append("No content!");
    }
    
    return buffer.toString();
  }
}
