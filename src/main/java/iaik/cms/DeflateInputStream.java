/*
 * Compresses while reading: raw bytes pulled from the wrapped stream are fed to a Deflater, and
 * callers read its compressed output. fillInput refills the buffer whenever the Deflater needs
 * input, and the end of the source triggers finish so the trailing compressed bytes are flushed
 * out. After close, reads return -1 and skip returns 0.
 */
package iaik.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;

class DeflateInputStream
  extends FilterInputStream
{

  private static final int DEFAULT_BUFFER_SIZE = 2048;

  private byte[] buffer_;
  
  private byte[] singleByte_ = new byte[1];

  private Deflater deflater_;
  
  private boolean closed_;

/**
 * Creates a stream that deflates the data read from the given input stream,
 * using a 2KB buffer. Closing this stream also closes the given input stream.
 * 
 * @param in InputStream to read from. 
 */
  public DeflateInputStream(InputStream in) {
    this(in, new Deflater());    
  }


  public DeflateInputStream(InputStream in, Deflater deflater) {
    this(in, deflater, 2048);
  }


  public DeflateInputStream(InputStream in, Deflater deflater, int bufferSize) {
    super(in);
    deflater_ = deflater;
    // Non-positive sizes fall back to the 2048-byte default.
    if (bufferSize > 0) {
      buffer_ = new byte[bufferSize];
    } else {
      buffer_ = new byte[DEFAULT_BUFFER_SIZE];
    }
  }


  private int fillInput()
    throws IOException
  {
    // Returns -1 at the end of the source; a 0 result gives the Deflater no new input.
    int n = in.read(buffer_, 0, buffer_.length);
    if (n > 0) {
      deflater_.setInput(buffer_, 0, n);
    }
    return n;
  }


  public void close()
    throws IOException  
  {
    closed_ = true;
    in.close();
    deflater_ = null;
    buffer_ = null;
  }


  public int read()
    throws IOException
  {
    if (closed_) {
      return -1;
    }
    int n = read(singleByte_, 0, 1);
    return (n==-1) ? -1 : singleByte_[0] & 0xFF;    
  }


  public int read(byte[] b, int offset, int length)
    throws IOException  
  {

    if (closed_) {
      return -1;
    }

    if (length <= 0) {
      return 0;
    }

    int n = 0;

    // Loops because deflate may return 0 while it buffers input; more source is read until output
    // appears. Once the source is exhausted finish is called, and later passes drain the remaining
    // output until finished reports true and -1 is returned.
    while (true) {
      if (deflater_.finished()) {
        return -1;
      }
      if (deflater_.needsInput()) {
        n = fillInput();
        if (n == -1) {
          if (deflater_.finished()) {
            return -1;
          }
          deflater_.finish();
        }
      }
      n = deflater_.deflate(b, offset, length);
      if (n != 0) {
        return n;
      }
    }

  }


  /**
   * Skips by reading and discarding compressed output in chunks of at most 2048 bytes, returning
   * how many were consumed; for example skip(5000) reads 2048, 2048 and 904 bytes unless the
   * stream ends first.
   */
  public long skip(long n)
    throws IOException  
  {

    if (closed_) {
      return 0;
    }

    byte[] b = new byte[DEFAULT_BUFFER_SIZE];
    long rest = n;

    while (rest > 0) {
      long l = (rest < DEFAULT_BUFFER_SIZE) ? rest : DEFAULT_BUFFER_SIZE;
      long m = read(b, 0, (int) l);
      if (m == -1) {
        break;
      }
      rest -= m;
    }

    return (n - rest);

  }

}
