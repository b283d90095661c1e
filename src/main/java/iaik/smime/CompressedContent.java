/*
 * Represents an S/MIME compressed-data part in one of two modes. Built empty, it holds a message
 * set in the inherited message field and compresses it with zlib when writeTo runs. Built from a
 * DataSource, it parses the CompressedData at once, decompresses lazily in getDataHandler, and
 * writes the received bytes back unchanged. The content type carries the smime-type and name
 * parameters in the first mode and is taken from the data source in the second.
 */
package iaik.smime;

import iaik.cms.CMSAlgorithmID;
import iaik.cms.CMSParsingException;
import iaik.cms.Utils;
import iaik.utils.InternalErrorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

/**
 * This class represents a compressed S/MIME content (smime-type compressed-data).
 * The content is set like for EncryptedContent and compressed when written.
 */
public class CompressedContent extends SMimeContent {

  private static final String COMPRESSED_DATA_TYPE = "compressed-data";

  /**
   * The CompressedData doing the work.
   */
  private SMimeCompressedData compressed;

  /**
   * Creates an empty CompressedContent using zlib compression.
   */
  public CompressedContent() {
    super();
    this.contentType = new ContentType("application", SMimeParameters.pkcs7MimeType, null); //$NON-NLS-1$
    this.contentType.setParameter("name", "smime.p7z"); //$NON-NLS-1$
    this.contentType.setParameter("smime-type", COMPRESSED_DATA_TYPE); //$NON-NLS-1$
    this.compressed = new SMimeCompressedData();
    this.compressed.setCompressionAlgorithm(CMSAlgorithmID.zlib_compress);
  }

  /**
   * Creates a CompressedContent from a DataSource holding the CompressedData.
   */
  public CompressedContent(DataSource ds) throws IOException {
    // this() runs first; the parsed CompressedData then replaces the empty zlib one it created.
    this();
    try {
      this.compressed = new SMimeCompressedData(ds.getInputStream());
    } catch (CMSParsingException ex) {
      throw new IOException(ex.toString());
    }
    this.dataSource = ds;
    try {
      // A content type that fails to parse is ignored, and the default set by this() is kept.
      this.contentType = new ContentType(ds.getContentType());
    } catch (Exception ex) {/* ignored */}
  }

  /**
   * Gets the data handler of the uncompressed content.
   */
  @Override
  public DataHandler getDataHandler() throws MessagingException {
    // The decompressed content is parsed into a MimeMessage only on the first call, with no mail
    // session. Later calls return the cached handler.
    if (this.dataHandler == null) {
      try {
        super.message = new MimeMessage(null, this.compressed.getInputStream());
      } catch (IOException ex) {
        throw new MessagingException(ex.toString());
      } catch (NoSuchAlgorithmException ex) {
        throw new MessagingException(ex.toString());
      }
      this.dataHandler = super.message.getDataHandler();
    }
    return this.dataHandler;
  }

  /**
   * Get the S/MIME type of this object.
   * @return Always "compressed-data".
   */
  @Override
  public String getSMimeType() {
    return COMPRESSED_DATA_TYPE;
  }

  /**
   * Set the headers used in the MimePart.
   */
  @Override
  public void setHeaders(Part part) {
    try {
      part.setDisposition("attachment"); //$NON-NLS-1$
      part.setFileName("smime.p7z");    //$NON-NLS-1$
      part.setHeader("Content-Transfer-Encoding", "base64"); //$NON-NLS-1$ //$NON-NLS-2$
    } catch (MessagingException ex) {
      // setHeaders declares no checked exception, so a failure is rethrown unchecked.
      throw new InternalErrorException(ex);
    }
  }

  /**
   * Writes the CompressedData to the output stream. If the object was read from a
   * data source, the raw data is copied; otherwise the content is compressed.
   */
  public void writeTo(OutputStream out) throws MessagingException, IOException {
    if (this.dataSource != null) {
      InputStream in = this.dataSource.getInputStream();
      try {
        Utils.copyStream(in, out, new byte[8192]);
      } finally {
        in.close();
      }
      return;
    }
    if (super.message == null) {
      throw new NullPointerException("Cannot send message! No content data available!"); //$NON-NLS-1$
    }
    // The whole MIME message is written into memory first, because the compressor takes its input
    // as an InputStream.
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    super.message.writeTo(content);
    try {
      // The input is set again on every writeTo, so each call compresses the current state of
      // message.
      this.compressed.setInputStream(new ByteArrayInputStream(content.toByteArray()));
    } catch (NoSuchAlgorithmException ex) {
      throw new MessagingException(ex.toString());
    }
    this.compressed.writeTo(out);
  }

}
