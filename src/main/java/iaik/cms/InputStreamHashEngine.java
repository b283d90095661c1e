/*
 * Hash engine that also hands out an input stream through getInputStream.
 */
package iaik.cms;

import java.io.InputStream;

public interface InputStreamHashEngine extends HashEngine {

  public InputStream getInputStream();

}
