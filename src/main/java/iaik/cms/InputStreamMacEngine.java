package iaik.cms;

import java.io.InputStream;

/**
 * Interface to provide MAC capabilities of stream data.
 */
public interface InputStreamMacEngine extends MacEngine {

  /**
   * Returns the InputStream over which the MAC is calculated.
   * @return the content input stream.
   */
  public InputStream getInputStream();


}
