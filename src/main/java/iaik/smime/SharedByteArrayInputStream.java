/*
 * In-memory input stream that JavaMail can split into sub-streams without copying. Every stream
 * created by newStream wraps the same byte array, and the offset field remembers where this
 * stream's region starts, so that positions are reported relative to that start.
 */
package iaik.smime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.mail.internet.SharedInputStream;

/**
 * This class implements a shared ByteArrayInputStream as required by JavaMail.
 */
public class SharedByteArrayInputStream extends ByteArrayInputStream implements SharedInputStream {

  /**
   * The offset of this shared stream, if it is a part of the base stream.
   */
  private int offset;

  /**
   * Creates a new <code>SharedByteArrayInputStream</code>. The whole buf is
   * read.
   *
   * @param buf the byte[] sharing the data.
   */
  public SharedByteArrayInputStream(byte[] buf) {
    super (buf);
    this.offset = 0;
  }

  /**
   * Creates a new <code>SharedByteArrayInputStream</code>. The data is
   * read from the given byte array beginning from the <code>offset</code>
   * position for the given <code>length</code> bytes.
   *
   * @param buf the byte[] sharing the data.
   * @param offset the position in <code>buf</code> to start.
   * @param length the number of bytes to read.
   */
  public SharedByteArrayInputStream(byte[] buf, int offset, int length) {
    super (buf, offset, length);
    this.offset = offset;
  }

  public long getPosition () {
    // pos is an absolute index into buf; for a region starting at 10 with pos at 13, the result is
    // 3.
    return pos - offset;
  } // getPosition

  public InputStream newStream(long start, long end) {
    if (start < 0) {
      throw new IllegalArgumentException("start (" + start + ") must not be negative!");
    }
    // start and end are relative to this region. With offset 10 and count 30, newStream(5, -1)
    // covers bytes 15 to 29 (length 30 - 15), and newStream(5, 8) covers bytes 15 to 17.
    int actualStart = offset + (int) start;
    long calcEnd = (end == -1) ? count - actualStart : end - start;
    return new SharedByteArrayInputStream(buf, actualStart, (int) calcEnd);
  } // newStream


} // SharedByteArrayInputStream
