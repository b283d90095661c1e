package iaik.cms;

import java.io.OutputStream;

/**
 * An interface for compressing data while streaming. Objects implementing this
 * interface provide an OutputStream which accepts the data to be processed.
 * 
 */
public interface OutputStreamCompressEngine  {

  
  /**
   * Return the output stream for the resolved data.
   * 
   * @return the output stream.
   */
  OutputStream getOutputStream();
  
}
