package iaik.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A decorator for input streams, which transfers all read bytes
 * to a specified output stream.
 * 
 * This class works similar as the Unix "tee" utility 
 * (which is the reason why this class is named like that).
 * 
 */
class TeeInputStream extends FilterInputStream {

  /**
   * The output stream to which bytes read from the input stream 
   * are transferred.
   */
  private OutputStream output;

  /**
   * Temporary byte array buffer for read().
   */
  private byte[] oneByte;


  /**
   * Creates a TeeInputStream which delegates reading to 
   * the specified inpt stream and transferring all read bytes
   * to the <code>out</code> output stream.
   * 
   * @param in the underlying input stream to be assigned
   * @param out the output stream, which gets all bytes read from the underlying stream
   */
  public TeeInputStream(InputStream in, OutputStream out) {

    super(in);

    // One-byte buffer shared by read(). Access to it is synchronized on the buffer itself.
    oneByte = new byte[1];
    this.output = out;

  }


  /**
   * Invoking this method has no effect.
   * @param readlimit the maximum limit of bytes that can be read before the mark position 
   * becomes invalid. 
   */
  public void mark(int readlimit) {
    // do nothing - not implemented
  }


  /**
   * Returns false - method not supported.
   * @return false
   */
  public boolean markSupported() {

    // Mark is refused because a reset would re-read bytes already copied, sending them to the
    // output a second time.
    return false;
  }


  /**
   * Reads the next byte of data from the input stream.
   * The byte is transferred to the underlying output stream.
   * 
   * @return the next byte of data, or -1 if the end of the stream is reached.
   * @exception IOException if an I/O error occurs.
   */
  public int read() throws IOException {

    // always read only one byte!
    synchronized (oneByte) {
      int bytesRead;
      // Retries while the underlying stream returns 0, so read() never reports zero bytes. It
      // returns -1 only at end of stream.
      do {bytesRead = read(oneByte, 0, 1);}
      while (bytesRead == 0);
      // Masking maps the signed byte to 0..255, e.g. byte -1 becomes 255, so it cannot be mistaken
      // for end of stream.
      return (bytesRead > 0) ? (oneByte[0] & 0xff) : -1;
    }
  }


  /**
   * Reads up to <code>len</code> bytes of data from the input stream into
   * an array of bytes.  An attempt is made to read as many as 
   * <code>len</code> bytes, but a smaller number may be read, 
   * possibly zero. The number of bytes actually read is returned as an 
   * integer.
   * The read bytes are transferred to the underlying output stream.
   * 
   * @param b the buffer into which the data is read.
   * @param off the start offset of the data.
   * @param len the maximum number of bytes to read.
   * @return the total number of bytes read into the buffer, 
   * or -1 if the end of the stream has been reached.
   * @exception IOException - if an I/O error occurs.
   */
  public int read(byte b[], int off, int len) throws IOException {

    // read the bytes into the buffer
    int bytesRead = in.read(b, off, len);

    // transfer the read bytes to the output stream
    if (bytesRead > 0) output.write(b, off, bytesRead);

    // Only bytes actually read are written. At end of stream or on a zero-byte read nothing
    // reaches the output.
    return bytesRead;
  }

}
