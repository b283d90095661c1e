/*
 * Wraps a target stream in a DeflaterOutputStream so bytes written to getOutputStream are
 * compressed into it; a null target leaves that stream null.
 */
package iaik.cms;

import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

class CompressOutputEngine 
  implements iaik.cms.OutputStreamCompressEngine 
{
  
  private OutputStream out_;
  
  
  public CompressOutputEngine(OutputStream target, int bufferSize)
  {
    if (target != null) {
      // Non-positive sizes fall back to DeflaterOutputStream's default buffer.
      if (bufferSize <= 0) {
        out_ = new DeflaterOutputStream(target, new Deflater());
      } else {
        out_ = new DeflaterOutputStream(target, new Deflater(), bufferSize);
      }
    }
  }


  public OutputStream getOutputStream()
  {
    return out_;
  }


}
