package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;

/**
 * General interface of a stream based CMS content.
 *
 */
public interface ContentStream {

  /**
   * Decodes the content by reading data from an InputStream.
   * 
   * @param is InputStream to read the DER encoding from.
   * @exception IOException
   * @exception CMSParsingException
   */
  public void decode(InputStream is) throws CMSParsingException, IOException;
  
  /**
   * Getter for the blockSize.
   * 
   * @return the blocksize.
   */
  public int getBlockSize();
  
  /**
   * Get the ObjectID denoting the content type.
   * 
   * @return the content type (ObjectID).
   */
  public ObjectID getContentType();
  
  /**
   * Setter for the blockSize field.
   * 
   * @param blockSize block size used for internal purposes, such as processing in blocks of data, buffering etc. 
   * Note that 0 means the the block size is equal to the data length.
   */
  public void setBlockSize(int blockSize);
  
  /**
   * Returns the content as ASN1Object.
   * 
   * @see iaik.asn1.ASN1
   * @return the ASN.1 representation of the content.
   * @exception CMSException if the ASN.1 representation cannot be generated.
   */
  public ASN1Object toASN1Object() throws CMSException;
  
  /**
   * Returns a String describing the object.
   *
   * @param verbose if true verbose info is output.
   * @return the String describing the object.
   */
  public String toString(boolean verbose);

}
