package iaik.cms;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream that discards all data written to it. 
 */
class NullOutputStream
  extends OutputStream
{
  

  /**
   * Empty null operation.
   */
  public void write(int b)
    throws IOException
  {
  }
  

  /**
   * Empty null operation.
   */
  public void write(byte[] b)
    throws IOException
  {
  }
  

  /**
   * Empty null operation.
   */
  public void write(byte[] i, int o, int l)
    throws IOException
  {
  }
  

}
