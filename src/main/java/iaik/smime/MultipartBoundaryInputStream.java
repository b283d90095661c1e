/*
 * Reads one MIME body part from a line stream and stops at the boundary line, so callers see only
 * the part's content. Each LF, CR or CRLF may begin the delimiter, so the bytes after it are
 * compared with the marker; a match ends the part and readLine discards the rest of the boundary
 * line. If the compare fails, the line break and matched bytes are kept in pending and handed out
 * before any new input. Reaching end of stream before the boundary throws EOFException and sets
 * boundaryFound.
 */
package iaik.smime;

class MultipartBoundaryInputStream extends java.io.FilterInputStream {

  private static final byte LINE_FEED = (byte)'\n';
  private static final byte CARRIAGE_RETURN = (byte)'\r';
  private static final byte[] CRLF = { CARRIAGE_RETURN, LINE_FEED };

  private byte[] lineBreak;
  /**
   * Holds CR, LF, "--" and the boundary; indexes 0 and 1 are the line break, so comparison starts
   * at index 2.
   */
  private byte[] boundaryMarker;

  /**
   * Bytes from pendingPos up to pendingLength are held data still to deliver, and
   * pending[pendingLength] is the byte that broke the match; pendingPos 1 with pendingLength 0
   * means empty.
   */
  private byte[] pending;
  private int pendingPos;
  private int pendingLength;

  private boolean boundaryFound;
  private byte[] singleByte;

  private boolean closed;

  private byte nextByte() throws java.io.IOException {
    byte b = LINE_FEED;
    // All held bytes are delivered, so the byte that broke the match is returned next and pending
    // is marked empty again.
    if (pendingPos == pendingLength) {
      b = pending[pendingPos];
      pendingPos = 1;
      pendingLength = 0;
    } else {
      int next = in.read();
      if (next == -1) {
        boundaryFound = true;
        throw new java.io.EOFException("Unexpetced EOF without reaching boundary!");
      } else {
        b = (byte)next;
      }
    }
    return b;
  }

  /**
   * Compares b and the bytes after it with the marker from index 2. On a mismatch, the bytes
   * matched so far are delivered into buffer and the breaking byte is kept in pending.
   */
  private int matchBoundary(byte b, byte[] buffer, int offset, int length) throws java.io.IOException  {
    pendingLength = 0;
    int bytesRead = 0;
    int i = 2;
    while (i < boundaryMarker.length) {
      pending[i] = b;
      if (b == boundaryMarker[i]) {
        int next = in.read();
        if (next == -1) {
          boundaryFound = true;
          throw new java.io.EOFException("Unexpected EOF during reading boundary!");
        } else {
          b = (byte)next;
        }
      } else {
        pendingLength = i;
        bytesRead = copyPending(buffer, offset, length);
        break;
      }
      i++;
    }
    // The final in.read consumed the byte after the marker, and readLine drops the rest of that
    // line, such as "--" or the line break.
    if (i == boundaryMarker.length) {
      ((iaik.utils.LineInputStream)in).readLine();
      boundaryFound = true;
    }
    return bytesRead;
  }

  public MultipartBoundaryInputStream(iaik.utils.LineInputStream in, String boundary) {
    super(in);
    lineBreak = CRLF;
    boundaryMarker = iaik.utils.Util.toASCIIBytes(new StringBuffer().append("\r\n--").append(boundary).toString());
    pending = new byte[boundaryMarker.length + 2];
    pendingPos = 1;
    pendingLength = 0;
    boundaryFound = false;
    singleByte = new byte[1];
  }

  private int copyPending(byte[] buffer, int offset, int length) throws java.io.IOException {
    int bytesRead = 0;
    int pendingCount = pendingLength - pendingPos;
    if (pendingCount > 0) {
      bytesRead = Math.min(length, pendingCount);
      System.arraycopy(pending, pendingPos, buffer, offset, bytesRead);
      pendingPos += bytesRead;
    }
    return bytesRead;
  }

  public void close() throws java.io.IOException {
    closed = true;
    in.close();
    pending = null;
  }

  public void mark(int readlimit) {
  }

  public boolean markSupported() {
    return false;
  }

  public int read() throws java.io.IOException {
    int result = -1;
    if (closed) {
      return result;
    }
    // Loops because read can return 0 when a boundary is found right after a line break and no
    // byte was copied.
    synchronized (singleByte) {
      int count;
      do {
        count = read(singleByte, 0, 1);
      } while (count == 0);
      result = (count > 0) ? singleByte[0] & 255 : count;
    }
    return result;
  }

  public int read(byte[] buffer, int offset, int length) throws java.io.IOException {
    if (closed) {
      return -1;
    }
    // Held bytes from an earlier failed match go out before any new input.
    int pos = offset + copyPending(buffer, offset, length);
    int end = offset + length;
    end = Math.min(end, buffer.length);
    byte b;
    if ((pos < end) && (!boundaryFound)) {
      b = nextByte();
      while (!boundaryFound) {
        if (b == CARRIAGE_RETURN) {
          b = nextByte();
          // For "\r\n--x" with boundary "x" the CRLF is kept and never copied; it is data only if
          // the match fails.
          if (b == LINE_FEED) {  // got CRLF; DO NOT copy anything into buffer!
            pending[0] = CARRIAGE_RETURN;
            pending[1] = LINE_FEED;
            b = nextByte();
            pendingPos = 0;
            pos += matchBoundary(b, buffer, pos, end - pos); 
          } else { // lone CR; keep it pending while checking for the boundary
            // A lone CR also starts a compare, so "\r--x" ends the part, and b is the byte after
            // the CR.
            pending[1] = CARRIAGE_RETURN;
            pendingPos = 1;
            pos += matchBoundary(b, buffer, pos, end - pos); 
          }
        } else if (b == LINE_FEED) {
          pending[1] = LINE_FEED;
          b = nextByte();
          pendingPos = 1;
          pos += matchBoundary(b, buffer, pos, end - pos); 
        } else {
          buffer[pos] = b;
          pos++;
        }
        if (boundaryFound || (pos >= end)) {
          break;
        }
        b = nextByte();
      }
    } else {
      b = -1;
    }
    int bytesRead = pos - offset;
    // Returns -1 only when nothing was copied and no byte was read in this call.
    return ((bytesRead > 0) || (b != -1)) ? bytesRead : -1;
  }

  public synchronized void reset() throws java.io.IOException {
    throw new java.io.IOException("mark/reset not supported");
  }

  /**
   * Skips by reading into a 2048-byte scratch array, stopping early at the boundary or end of
   * stream.
   */
  public long skip(long skip) throws java.io.IOException {
    long skipped = 0;
    if (!closed) {
      int buflen = 2048;
      byte[] buffer = new byte[buflen];
      long rem;
      while (skipped < skip) {
        rem = skip - skipped;
        int numBytes = rem < buflen ? ((int)rem) : buflen;
        long read = read(buffer, 0, numBytes);
        if (read == -1) {
          break;
        }
        skipped += read;
      }
    }
    return skipped;
  }

}
