/*
 * Reads a byte stream through its own growable buffer and splits it into lines ended by LF, CR or
 * CRLF, while still serving plain byte reads and skips from the same buffer. readLine scans the
 * buffered bytes and calls fillBuffer whenever it runs out; fillBuffer may shift or enlarge the
 * buffer and reports the shift so the scan position can be corrected. After each readLine,
 * getBuffer and getLineDelimiter return the raw bytes and the delimiter of that line. The
 * underlying stream is wrapped in a PushbackInputStream so one peeked byte can be put back.
 */
package iaik.smime;

class BufferedLineInputStream extends iaik.utils.LineInputStream {

  private static final int LINE_FEED = '\n';
  private static final int CARRIAGE_RETURN = '\r';

  private static final int DEFAULT_BUFFER_SIZE = 4096;

  private static final int END_OF_FILE = -1;

  private static final byte[] CR_DELIMITER = { CARRIAGE_RETURN };
  private static final byte[] LF_DELIMITER = { LINE_FEED };
  private static final byte[] CRLF_DELIMITER = { CARRIAGE_RETURN, LINE_FEED };

  /**
   * The byte array containing the data of the stream.
   */
  private byte[] buffer;

  /**
   * When false, fillBuffer will not enlarge a buffer that is full from index 0, so readLine
   * returns a line cut at the buffer length with a null delimiter.
   */
  private boolean resizable;

  /**
   * Index of the next byte in the buffer to read.
   */
  private int readPos;

  /**
   * Number of data bytes currently read in the buffer.
   */
  private int count;

  /**
   * Indicates whether the end of the underlying stream has been reached.
   */
  private boolean endOfStream;

  /**
   * Specifies whether this stream has been closed.
   */
  private boolean closed;

  /**
   * Where the bytes of the last line returned by readLine sit in buffer; getBuffer copies from
   * here, so the values hold only until the next fill moves the data.
   */
  private int lineOffset;
  private int lineLength;
  /**
   * Stays null when the last line ended at end of stream with no delimiter.
   */
  private byte[] lineDelimiter;

  public BufferedLineInputStream(java.io.InputStream in) { 
    this(in, DEFAULT_BUFFER_SIZE);
  }

  public int available() throws java.io.IOException {
    if (closed) {
      return 0;
    }
    // Buffered bytes come first; the underlying stream is asked only when nothing is buffered and
    // its end has not been seen.
    int av = count;
    if ((av<=0) && (!endOfStream)) {
      av = in.available();
    }
    return av;
  }

  public void close() throws java.io.IOException {
    closed = true;
    count = 0;
    // Dropping the buffer makes getBuffer return an empty array and every read return end of
    // stream afterwards.
    buffer = null;
    in.close();
  }

  public BufferedLineInputStream(java.io.InputStream in, int size) {
    super(new java.io.PushbackInputStream(in));
    buffer = new byte[size];
    resizable = true;
  }

  /**
   * Returns how far the unread data moved toward index 0, so a caller holding a buffer index can
   * subtract it. Example: length 8, readPos 5, count 3 fills to the end, so the 3 bytes move to
   * index 0, the read appends at 3 and 5 is returned.
   */
  private int fillBuffer() throws java.io.IOException {  // returns offset of current line start
    int offset = 0;
    if (!endOfStream) {
      int destPos = 0;
      
      if (count == 0) {  // buffer is empty
        // With nothing unread the whole buffer is reused, and the data start moves from readPos to
        // 0.
        offset = readPos; // overwrite the last line
        readPos = 0;
      } else {
        destPos = readPos + count;
        if (destPos == buffer.length) {  // no space at buffer end
          // Unread data already fills the entire buffer, so only doubling the size makes room.
          if (readPos == 0) { // resize
            if (!resizable) return offset;
            byte[] old = buffer;  buffer = new byte[old.length * 2];  
            System.arraycopy(old, readPos, buffer, 0, old.length);  
          } else { // read from start
            System.arraycopy(buffer, readPos, buffer, 0, count);
            destPos = count;
            offset = readPos;
            readPos = 0;
          }
        }
      }
      
      // May add fewer bytes than there is space for; once -1 is seen endOfStream stays set and
      // later calls read nothing and return 0.
      int in_cnt = in.read(buffer, destPos, buffer.length - destPos);
      if (in_cnt == END_OF_FILE) {
        endOfStream = true;
      } else {
        count += in_cnt;
      }
    }
    return offset;
  }

  void setResizable(boolean resize) {
    resizable = resize;
    return;
  }

  public byte[] getBuffer() throws java.io.IOException {
    // Copies the line rather than sharing the buffer, because later fills overwrite it.
    byte[] line = closed ? new byte[0] : new byte[lineLength];
    if (!closed) {
      System.arraycopy(buffer, lineOffset, line, 0, lineLength);
    }
    return line;
  }

  public byte[] getLineDelimiter() {
    return lineDelimiter;
  }

  public void mark(int readlimit) {
  }

  public boolean markSupported() {
    return false;
  }

  public int read() throws java.io.IOException {
    int b = END_OF_FILE;
    if (!closed) {
      // The buffer is refilled only when empty, so one call returns at most the bytes currently
      // buffered, possibly fewer than len.
      if ((!endOfStream) && (count <= 0)) {
        fillBuffer();
      }
      if (count > 0) {
        b = ((int)buffer[readPos++]) & 0x00FF;
        count--;
      }
    }
    return b;
  }

  public int read(byte[] buf, int offset, int len) throws java.io.IOException {
    int bytesRead = END_OF_FILE;
    if (!closed) {
      if ((!endOfStream) && (count <= 0)) {
        fillBuffer();
      }
      if (count > 0) {
        bytesRead = (count < len) ? count : len;
        System.arraycopy(buffer, readPos, buf, offset, bytesRead);
        count -= bytesRead;
        readPos += bytesRead;
      } else {
        bytesRead = END_OF_FILE;
      }
    }
    return bytesRead;
  }

  public String readLine() throws java.io.IOException {
    // we won't fill the buffer here; instead we fill when neccessary during line detection
    String result = null;
    // Returns null once closed, or when the stream has ended and nothing is left in the buffer.
    if ((!closed) && ((!endOfStream) || (count != 0))) {
      lineDelimiter = null;
      int delimiterLength = 0;
      lineOffset = readPos;
      lineLength = 0;
      int offset = readPos;
      // search for the next line break
      search_line_break:
      while (true) {
        // Every buffered byte has been scanned, so more are fetched and offset is corrected by the
        // shift fillBuffer reports.
        if (lineLength == count) {
          offset -= fillBuffer();
          // No new bytes came (end of stream, or a full buffer that may not grow), so the line
          // ends here without a delimiter.
          if (lineLength == count) {
            break search_line_break;
          }
        }
        byte b = buffer[offset + lineLength];
        if (b == LINE_FEED) {
          lineDelimiter = LF_DELIMITER;
          delimiterLength = 1;
          break search_line_break;
        } else {
          if (b == CARRIAGE_RETURN) {
            // got CR: check if CRLF
            if (lineLength + 1 == count) {
              // The CR is the last buffered byte, so the next byte is taken straight from the
              // pushback stream to decide between CR and CRLF.
              int nextByte = in.read();
              if (nextByte != END_OF_FILE) {
                if (nextByte == LINE_FEED) {
                  lineDelimiter = CRLF_DELIMITER;
                  // Only the CR occupies the buffer; the LF has already been consumed from the
                  // stream.
                  delimiterLength = 1;  // the LF was read from the stream, not the buffer
                } else {
                  ((java.io.PushbackInputStream)in).unread(nextByte);
                  lineDelimiter = CR_DELIMITER;
                  delimiterLength = 1;
                }
              } else {
                lineDelimiter = CR_DELIMITER;
                delimiterLength = 1;
              }
            } else {  // still data in buffer
              // Example: buffered "ab\r\nc" gives lineLength 2 and delimiterLength 2, so readPos
              // advances by 4 and 'c' remains.
              if (buffer[offset + lineLength + 1] == LINE_FEED) {
                lineDelimiter = CRLF_DELIMITER;
                delimiterLength = 2;
              } else {
                lineDelimiter = CR_DELIMITER;
                delimiterLength = 1;
              }
            }
            break search_line_break;
          } else { // search line break
            lineLength++;
          }
        }
      }
      // update state
      result = iaik.utils.Util.toASCIIString(buffer, offset, lineLength);
      readPos += lineLength + delimiterLength;
      count -= lineLength + delimiterLength;
      lineOffset = offset;
    }
    return result;
  }


  public synchronized void reset() throws java.io.IOException {
    throw new java.io.IOException("mark/reset not supported");
  }

  public long skip(long skip) throws java.io.IOException {
    int skipped = 0;
    if ((skip > 0) && (!closed)) {
      // Skipping is limited to bytes already buffered after at most one fill, so the result can be
      // smaller than requested.
      skipped = (int)Math.min(skip, Integer.MAX_VALUE);
      if ((!endOfStream) && (count <= 0)) {
        fillBuffer();
      }
      if (count > 0) {
        skipped = (count < skipped) ? count : skipped;
        count -= skipped;
        readPos += skipped;
      } else {
        skipped = 0;
      }
    }
    return skipped;
  }

}
