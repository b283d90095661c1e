package iaik.smime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * This class is an InputStream that takes a File 
 * as the input source. It\'s a wrapper around a RandomAccesFile.
 */
final class BoundedFileInputStream extends InputStream {
  
  private long fileLength;
  private RandomAccessFile file;
  private long start;
  private long end;
  private long markLimit;
  private long position;
  private long mark;
  private boolean closed;

  
  /**
   * Constructs a new stream that points to the given file,
   * starting at the beginning and ending at the end of the file.
   * @param file the file to read from
   */
  public BoundedFileInputStream(File file) 
    throws IOException 
  {
    this(new RandomAccessFile(file, "r"), 0, -1);
  }

  /**
   * start is clamped to the range 0 to file length. An end of -1 or any negative value means the
   * file length, and a larger end is cut to it. The mark limit starts at end.
   */
  public BoundedFileInputStream (RandomAccessFile file, long start, long end) 
    throws IOException 
  {
    if (file == null) {
      throw new NullPointerException("File must not be null!");
    }
    this.fileLength = file.length();
    this.start = start < 0 ? 0 : start;
    if (this.start > this.fileLength) {
      this.start = this.fileLength;
    }
    this.position = start;
    this.mark = start;
    this.end = fileLength <= end ? fileLength : end;
    if (this.end < 0) {
      this.end = fileLength;
    }
    this.markLimit = this.end;
    this.file = file;
    this.closed = false;
  }
  
  private synchronized long remainingLength() throws IOException {
    if (closed) {
      throw new IOException("Stream already closed!");
    }
    return this.end - this.position;
  }
  
  /**
   * With a negative readlimit, reset stays allowed up to end. Otherwise it is allowed up to
   * position + readlimit, capped at end.
   */
  synchronized void markAt(long position, long readlimit) {
    if (position < 0) {
      throw new IllegalArgumentException("Mark position must be >= 0");
    }
    if (position > this.fileLength) {
      throw new IllegalArgumentException("Mark position must be < file size");
    }
    this.mark = position;
    this.markLimit = this.end;
    if (readlimit >= 0) {
      this.markLimit = Math.min(position + readlimit, this.end);
    }
  }
  
  /**
   * With false the RandomAccessFile stays open for other users, but this stream still refuses
   * further reads.
   */
  void closeFile(boolean closeFile) throws IOException {
    if (closeFile && this.file != null) {
      this.file.close();
    }
    this.closed = true;
  }
  
  /**
   * Returns to the mark only if position has not passed markLimit. Otherwise the position is left
   * unchanged and no exception is thrown.
   */
  synchronized boolean resetToMark(long position) {
    if (position <= this.markLimit) {
      this.position = this.mark;
      return true;
    }
    return false;
  }
  
  /**
   * Returns the number of bytes that can be read (or skipped over)
   * from this input stream without blocking by the next caller of a
   * method for this input stream.
   * @see java.io.InputStream#available()
   */
  public synchronized int available() throws IOException {
    return (int)this.remainingLength();
  }

  /**
   * Returns the end position.
   * @return end position as a long value.
   */
  long getEndPosition() {
    return end;
  }

  /**
   * Returns the file.
   * @return RandomAccessFile
   */
  RandomAccessFile getFile() {
    return file;
  }
  /**
   * @see java.io.InputStream#close()
   */
  public void close() throws IOException {
    this.closeFile(true);
  }

  /**
   * Returns the position.
   * @return long
   */
  long getPosition() {
    return position;
  }

  /**
   * Returns the start position.
   * @return start as a long value.
   */
  long getStart() {
    return start;
  }
 
  /**
   * @see java.io.InputStream#mark(int)
   */
  public synchronized void mark(int readlimit) {
    this.markAt(this.position, readlimit);
  }
  /**
   * @see java.io.InputStream#markSupported()
   */
  public boolean markSupported() {
    return true;
  }

  /**
   * @see java.io.InputStream#read()
   */
  public synchronized int read() throws IOException {
    int result = -1;
    if (this.remainingLength() > 0) {
      // Seeks before every read, so the stream does not depend on where the shared file pointer
      // was left.
      file.seek(this.position);
      result = file.read();
      if (result != -1) {
        this.position++;
      }
    }
    return result;
  }
  
  /**
   * @see java.io.InputStream#read(byte[], int, int)
   */
  public synchronized int read(byte b[], int off, int len)
    throws IOException 
  {
    int result = -1;
    if (len <= 0) {
      result = 0;
    }
    else {
      int remaining = this.available();
      if (remaining > 0) {
        int toRead = Math.min(remaining, len);
        file.seek(this.position);
        result = file.read(b, off, toRead);
        this.position += result;
      }
    }
    return result;
  }
  
  /**
   * @see java.io.InputStream#reset()
   */
  public synchronized void reset() {
    resetToMark(this.position);
  }

  /**
   * @see java.io.InputStream#skip(long)
   */
  public synchronized long skip(long n) throws IOException {
    long skipped = 0;
    if ((n > 0) && (this.remainingLength() > 0)) {
     // Reads in chunks of up to 2048 bytes and returns a smaller count if the end is reached
     // first.
     byte buffer[] = new byte[2048];
      int len;
      while (skipped < n) {
        len = this.read(
          buffer,
          0,
          n - skipped < buffer.length ? (int)(n - skipped) : buffer.length);
        if (len == -1) {
          return skipped;
        } 
        skipped += len;
      }
    }
    return skipped;
  }

  
}
