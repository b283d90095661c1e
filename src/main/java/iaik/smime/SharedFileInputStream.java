/*
 * Buffered, read-only input stream over a region of a file that JavaMail can split into
 * sub-streams. The public constructors create a root stream for the whole file. newStream creates
 * derived streams that reuse the root's open RandomAccessFile, cover a narrower absolute region,
 * and register with the root in its children list. position tracks the absolute file offset and is
 * advanced by read and skip, while mark and reset go through the bounded source at that offset.
 * Closing the root closes its children and the file, and finalize closes the stream and deletes
 * the file when flagged. Every public operation except markSupported and getPosition fails once
 * source has been set to null by close.
 */
package iaik.smime;

import iaik.DebugCMS;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.internet.SharedInputStream;

/**
 * This class implements a read-only shared file input stream.
 */

public class SharedFileInputStream extends BufferedInputStream implements SharedInputStream {

  /**
   * Determines whether or not to sent debug messages to <code>System.out</code>.
   */
  private static boolean debugMode = DebugCMS.getDebugMode() && SharedFileInputStream.debugMode;

  /**
   * Buffer size used by the single-argument constructor.
   */
  private static int defaultBufferSize = 2048;

  /**
   * Delete the underlying file on finalization?
   */
  private boolean deleteOnFinalize;

  /**
   * The source of the stream.
   */
  private BoundedFileInputStream source;

  /**
   * The actual absolute position (base position + the streams position).
   */
  private long position;

  /**
   * The absolute start offset.
   */
  private long startOffset;

  /**
   * The absolute end position.
   */
  private long endOffset;

  /**
   * The file used for reading.
   */
  private File file; // only used for finalization

  /**
   * Vector containing the children, i.e. the streams derived from this stream.
   */
  private Vector children;

  /**
   * The parent stream, of shared, derived streams are maintained by the
   * parent.
   */
  private SharedFileInputStream parent;

  /**
   * Creates a new <code>SharedFileInputStream</code>. The whole File is
   * read. Uses default buffer size.
   *
   * @param file  the file to read.
   * @exception IOException  may be thrown when reading the file.
   */
  public SharedFileInputStream(File file) throws IOException {
    this(file, defaultBufferSize);
  }

  /**
   * Creates a new <code>SharedFileInputStream</code>. The whole file
   * is read. Uses the given buffer size.
   *
   * @param file  the file to read.
   * @param bufSize the buffer size to use.
   * @exception IOException  may be thrown when reading the file.
   */
  public SharedFileInputStream(File file, int bufSize) throws IOException {
    super(new BoundedFileInputStream(file), bufSize);
    // in is the field filled by the BufferedInputStream constructor; the cast recovers the bounded
    // stream created in the super call, since it cannot be kept in a local before super().
    this.source = (BoundedFileInputStream) this.in; // see super.in
    this.position = 0;
    this.startOffset = 0;
    // The region end comes from the source, so a root stream always ends at the end of the file.
    this.endOffset = this.source.getEndPosition();
    this.file = file; // used for finalization
    if (debugMode) {
      System.out.println("Create shared file input stream for reading from " + this.file.getName());
    }
    // Only root streams get a children list; derived streams leave it null and register with their
    // root instead.
    children= new Vector(); // initially without any children
  }

  /**
   * Creates a new derived <code>SharedFileInputStream</code> for the given
   * region of the file.
   *
   * @param source the opened file to read from.
   * @param file the file to read.
   * @param start the absolute start offset.
   * @param end the absolute end position
   * @param bufSize the buffer size to use.
   * @param parent the parent stream forming the new stream.
   * @exception IOException  may be thrown when reading the file.
   */
  private SharedFileInputStream(RandomAccessFile source, File file, long start, long end, int bufSize, SharedFileInputStream parent) throws IOException {
    // The derived stream reads through the root's RandomAccessFile, limited to the absolute range
    // start to end.
    super(new BoundedFileInputStream(source, start, end), bufSize);
    this.file = file;
    this.source = (BoundedFileInputStream) this.in; // see super.in
    // position starts at the absolute start, so getPosition returns 0 for a new derived stream.
    this.position = start;
    this.startOffset = start;
    this.endOffset = this.source.getEndPosition();
    // newStream always passes the root as parent, so children never need their own list.
    this.parent = parent;
    // remember parent
    this.parent.children.addElement(this);
  }

  /**
   * Set by SMimeUtil.bufferToTempStream on the root stream for its temporary file; derived streams
   * keep the default false.
   */
  void setDeleteOnFinalize(boolean deleteOnFinalize) {
    this.deleteOnFinalize = deleteOnFinalize;
  }

  /**
   * @see java.io.InputStream#available
   * @throws IOException if this stream is already closed.
   */
  public synchronized int available() throws IOException {
    // A null source is the closed marker that close sets.
    if (this.source == null) {
      throw new IOException("Stream already closed!");
    }
    return super.available();
  }

  /**
   * Closes the stream.
   *
   * @throws IOException may be thrown during closing the stream or the
   * underlying file.
   */

  public void close() throws IOException {
    if (source != null) {
      // Only the root may close the shared file, because every derived stream reads through it.
      if (parent == null) {
        // try to close all children if we are the main stream
        for (Enumeration eln = children.elements(); eln.hasMoreElements(); ) {
          try {
            ((SharedFileInputStream) eln.nextElement()).close();
          } catch (Exception ignore) {}
        }
        children.removeAllElements();
        // The root passes true, which per its comment closes the underlying file; derived streams
        // pass false.
        source.closeFile(true); // closes the underlying file
      } else {
        // the parent should close, after closing this stream no more accesses will occur
        parent.children.removeElement(source);
        source.closeFile(false);
      }
      // Clearing source makes any later close a no-op and makes the other operations fail.
      source = null; // close one
    }
  }

  /**
   * This method is overridden so that all resources are properly
   * released and free.
   *
   * @exception Throwable See {@link Object#finalize() Object.finalize}
   *                               in the JDK documentation.
   */
  protected void finalize() throws Throwable {
    // close runs before deletion so the file is no longer open when delete is attempted.
    super.finalize();
    close();
    // Delete failures are swallowed and reported only in debug mode, so a leftover temporary file
    // gives no error.
    if (file != null && deleteOnFinalize) {
      if (debugMode) {
        System.out.println("FINALIZATTION, DELETING " + file.getName());
      }
      try {
        if (file.exists()) {
          boolean deleted = file.delete();
          if (debugMode) {
            System.out.println(file.getName() + " deleted: " + deleted);
          }
        }
      } catch (Throwable t) {
        if (debugMode) {
          System.err.println("Error deleting file: " + file.getName());
          t.printStackTrace();
        }
      }
    }
  } // finalize

  /**
   * Gets the current position of this stream within the overall region of
   * the underlying file. Needed for implementing the newStream method of the
   * JavaMail SharedInputStream interface.
   *
   * @return the position of this stream.
   */
  public long getPosition () {
    // Returns the offset from the start of this stream's region; e.g. a region starting at 100
    // after reading 10 bytes gives 110 - 100 = 10.
    return position - startOffset;
  } // getPosition

  /**
   * Marks the current position in this input stream. A subsequent
   * call to the <code>reset</code> method repositions this stream at
   * the last marked position.
   *
   * @param   readLimit   the maximum limit of bytes that can be read before
   *                      the mark position becomes invalid.
   * @throws RuntimeException if already closed
   */
  public synchronized void mark(int readLimit) {
    if (source == null) {
      throw new RuntimeException("Cannot mark poition of already closed stream!");
    }
    // The mark is kept by the source at the absolute position instead of in the
    // BufferedInputStream buffer, so reset can go back past bytes that were already buffered.
    source.markAt(position, readLimit);
  }

  /**
   * Checks if this input stream supports the mark and reset methods.
   * This method therefore returns true always.
   *
   * @return true.
   */
  public boolean markSupported() {
    return true;
  }

  /**
   * Creates a new input stream from this stream. This method is used by
   * JavaMail to read independent MIME parts from one stream. In our
   * current implementation we share the same underlying file.
   *
   * @param start the start position of the new stream relative to the start
   * of this stream.
   * @param end the end position or -1 for the end of the stream.
   * @throws RuntimeException if this stream is already closed.
   * @return a new stream.
   */
  public InputStream newStream(long start, long end) {
    if (source == null) {
      throw new RuntimeException("Cannot create new stream from already closed stream!");
    }
    if (start < 0) {
      throw new IllegalArgumentException("start (" + start + ") must not be negative!");
    }
    // start and end are relative to this stream's region. For a stream covering 100 to 500,
    // newStream(10, 50) covers 110 to 150, and newStream(10, -1) covers 110 to 500.
    long actualStart = startOffset + start;
    long actualEnd = (end == -1) ? endOffset : end + startOffset;
    try {
      // buf.length carries this stream's buffer size over. Errors are wrapped in RuntimeException
      // because the SharedInputStream method declares no checked exception.
      return new SharedFileInputStream(source.getFile(), this.file, actualStart, actualEnd, buf.length, (parent == null) ? this : parent);
    } catch (Exception ex) {
      throw new RuntimeException("Error creating new shared stream: " + ex.toString());
    }
  } // newStream


  /**
   * Reads the next byte of data from this buffered input stream. The value
   * returned is either the byte read or -1 if the end of the stream is
   * reached.
   *
   * @return the next byte of data or <code>-1</code> if the end of the
   * stream is reached.
   * @exception IOException if an I/O error occurs or the stream is already closed.
   */
  public synchronized int read() throws IOException {
    if (source == null) {
      throw new IOException("Cannot read from already closed stream!");
    }
    int result = super.read();
    // Position only moves for a byte actually returned; end of stream leaves it unchanged.
    if (result != -1) {
      position++;
    }
    return result;
  }

  /**
   * Reads up to <code>len</code> bytes of data into an array of bytes
   * from this buffered input stream.
   *
   * @param      b     the buffer into which the data is read.
   * @param      off   the start offset of the data.
   * @param      len   the maximum number of bytes read.
   * @return     the number of byte read or -1 if the end of the stream
   *             is reached immediately.
   */
  public synchronized int read(byte[] b, int off, int len) throws IOException {
    if (source == null) {
      throw new IOException("Cannot read from already closed stream!");
    }
    int result = super.read(b, off, len);
    // A result of 0 or -1 leaves the position unchanged.
    if (result > 0) {
      position += result;
    }
    return result;
  }

  /**
   * Repositions this stream to the position at the time the
   * <code>mark</code> method was last called on this input stream.
   *
   * @throws RuntimeException if this stream is already closed.
   */
  public synchronized void reset() {
    if (source == null) {
      throw new RuntimeException("Cannot reset already closed stream!");
    }
    // Only if the source could go back to the mark is the buffered data dropped (pos and count set
    // to 0), so the next read refills from the source at the restored offset, which also becomes
    // the new position.
    if (source.resetToMark(position)) {
      pos = 0;
      count = 0;
      position = source.getPosition();
    }
  }

  /**
   * Skips n bytes of input.
   *
   * @param  n    the number of bytes to be skipped.
   * @return     the actual number of bytes skipped.
   */
  public synchronized long skip(long n) throws IOException {
    if (source == null) {
      throw new IOException("Cannot skip data from already closed stream!");
    }
    // BufferedInputStream may skip fewer bytes than asked, so the position moves by the number
    // actually skipped.
    long result = super.skip(n);
    if (result > 0) {
      position += result;
    }
    return result;
  }

} // SharedFileInputStream
