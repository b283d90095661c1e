package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This is an output stream filter for ContentInfo objects. The filter
 * encapsulates the data written to it in a ContentInfo object with the
 * specified ContentType.
 *
 * @see ContentInfo
 */  
public class ContentInfoOutputStream extends OutputStream {
  
  /**
   * Flag indicating, whether the header is already written.
   */
  private boolean headerWritten;
  
  /**
   * Flag indicating whether the close() of the stream should pass
   * through to the encapsulated stream.
   */
  private boolean passThroughClose = true;
  
  /**
   * The output stream.
   */
  private OutputStream out;
  
  /**
   * The ContentType of the ContentInfo.
   */
  private ObjectID contentType;
   
  private ContentInfoOutputStream() {
  }
  
  /**
   * Create the ContentInfoOutputStream.
   *
   * @param contentType ObjectID of the content type.
   * @param out The output stream to encapsulate. 
   */
  public ContentInfoOutputStream(ObjectID contentType, OutputStream out) {
    this();
    this.out = out;
    this.contentType = contentType;
  }
  
  /**
   * Actually write the header of the ContentInfo.
   * 
   * @exception IOException
   */
  private void writeHeader() throws IOException {
    if (!headerWritten) {
      out.write(new byte []{});
      // write contentType
      out.write(DerCoder.encode(contentType));
      out.write(new byte []{});
      headerWritten = true;
    }
  }
  
  /**
   * Close this ContentInfoOutputStream. This writes the header
   * if not yet done, writes the EOC octets and, if the underlying stream should
   * be closed too, closes the underlying stream.
   *
   * Note that even if this stream has no data to write, this stream will
   * contain a ContentInfo with empty content.
   *
   * @exception IOException
   */
  @Override
  public void close() throws IOException {
    if (!headerWritten) {
      writeHeader();
    }
    // write EOC octets
    out.write(new byte [2]);
    out.write(new byte [2]);
    // close output stream if passThroughClose is set
    if (passThroughClose) {
      out.close();
    }
  }
  
  /**
   * Flush the stream.
   *
   * @exception IOException
   */
  @Override
  public void flush() throws IOException {
    if (!headerWritten) {
      writeHeader();
    }
    out.flush();
  }
  
  /**
   * Returns the content type of the encapsulated object.
   * 
   * @return the content type.
   */
  public ObjectID getContentType() {
    return contentType;
  }
  
  /**
   * Returns the state of the pass-through close flag.
   * 
   * @return the flag.
   */
  public boolean isPassThroughClose() {
    return passThroughClose;
  }
  
  /**
   * Sets the {@link #isPassThroughClose PassThroughClose} flag.
   * This flag indicates, if a call to the {@link #close close()} method
   * will result in a call to the close() method of the encapsulated stream.
   *
   * @param passThroughClose The flag to be set.
   */  
  public void setPassThroughClose(boolean passThroughClose) {
    this.passThroughClose = passThroughClose;
  }
  
  /**
   * Returns a String describing the object.
   *
   * @return the String describing the object.
   */  
  @Override
  public String toString() {
    return "ContentType: "+contentType.getName();
  }
  
  /**
   * Write a single byte.
   *
   * @param b the byte to write.
   * @exception IOException
   */
  @Override
  public void write(int b) throws IOException {
    write(new byte [] { (byte)(b&0xff)},0,1);
  }

  /**
   * Write an array of bytes.
   *
   * @param buf the byte array to write.
   * @exception IOException
   */  
  @Override
  public void write(byte [] buf) throws IOException {
    write(buf,0,buf.length);
  }
  
  /**
   * Write array of bytes starting at the specified offset.
   *
   * @param buf the byte array to write.
   * @param offset the offset to start writing from.
   * @param len the number of bytes the write.
   * @exception IOException
   */
  @Override
  public void write(byte [] buf, int offset, int len) throws IOException {
    if (!headerWritten) {
      writeHeader();
    }
    out.write(buf,offset,len);
  }
}
