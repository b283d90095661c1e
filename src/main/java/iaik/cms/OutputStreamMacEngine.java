package iaik.cms;

import java.io.OutputStream;

/**
 * Streaming form of MacEngine: data to process is written to the returned stream.
 */
public interface OutputStreamMacEngine extends MacEngine {

  /**
   * Return the output stream for unsecuring the data.
   * 
   * @return the output stream.
   */
  public OutputStream getOutputStream();

}
