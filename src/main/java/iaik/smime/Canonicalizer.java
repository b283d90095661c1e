package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Brings MIME content into the canonical form that is signed and verified.
 *
 * @see SMimeParameters#setCanonicalizer
 */
public interface Canonicalizer {

  /**
   * Wraps the stream a body part is written to for signing.
   *
   * @param out the stream to write the canonical content to
   * @param contentType the content type of the body part
   * @param encoding the content transfer encoding of the body part
   * @return the stream to write the body part to
   */
  public OutputStream canonicalizeOutputStream(OutputStream out, String contentType, String encoding);

  /**
   * Returns the canonical content of the signed body part of a multipart/signed
   * message; the stream ends at the boundary that closes the part.
   *
   * @param in the stream positioned at the start of the signed body part
   * @param boundary the multipart boundary
   * @return the canonical content
   */
  public InputStream canonicalizeInputStream(LineInputStream in, String boundary) throws IOException;

}
