/*
 * Hash engine that takes its input through an OutputStream.
 */
package iaik.cms;

import java.io.OutputStream;

/**
 * Hash engine whose content is written through getOutputStream.
 */
public interface OutputStreamHashEngine extends HashEngine {

  public OutputStream getOutputStream();

}
