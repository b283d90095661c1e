package iaik.smime;

import javax.mail.Part;

/**
 * The content of an S/MIME part (signed, encrypted, compressed, receipt) as
 * handed out by the content handlers.
 */
public interface CryptoContent {

  /**
   * Returns the MIME content type of this content.
   */
  public String getContentType();

  /**
   * Returns the smime-type of this content, e.g. "signed-data".
   */
  public String getSMimeType();

  /**
   * Sets the headers (disposition, file name, transfer encoding) this content
   * needs on the part holding it.
   */
  public void setHeaders(Part part);

}
