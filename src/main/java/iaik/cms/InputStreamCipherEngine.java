package iaik.cms;

import java.io.InputStream;

/**
 * Interface to provide ciphering capabilities of raw input stream data.
 */
public interface InputStreamCipherEngine extends CipherEngine {

  /**
   * Returns an input stream providing the ciphered data of the given input stream.
   *
   * @param plainText The input stream to be ciphered.
   * @param maxBufferSize The maximum number of bytes to keep in memory.
   * @return The stream delivering the ciphered data.
   */
  public InputStream cipher(InputStream plainText, int maxBufferSize);


}
