/*
 * Wraps a source stream so that reading it yields either deflated (mode 0) or inflated (mode 1)
 * data, exposed through getInputStream.
 */
package iaik.cms;

import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

class CompressInputEngine 
  implements iaik.cms.InputStreamCompressEngine 
{
  
  private InputStream in_;
  
  
  public CompressInputEngine(InputStream source, int compressionAlgorithm, int bufferSize)
  {
    if (source != null) {
      // mode 0 compresses, mode 1 decompresses
      if (compressionAlgorithm == 0) {    
        in_ = new DeflateInputStream(source, new Deflater(), bufferSize);       
      } else if (compressionAlgorithm == 1) {
        // A non-positive buffer size selects InflaterInputStream's own default buffer; mode 0
        // instead passes it to DeflateInputStream, which substitutes 2048.
        if (bufferSize <= 0) {
          in_ = new InflaterInputStream(source);
        } else {
          in_ = new InflaterInputStream(source, new Inflater(), bufferSize);
        }
      } else {
        throw new IllegalArgumentException("Invalid compression mode (" + compressionAlgorithm + 
                                            "). Expected 0 (COMPRESS) or 1 (DECOMPRESS)!");
      }
    }
  }
  
  
  /**
   * Returns null when the engine was built with a null source.
   */
  public InputStream getInputStream()
  {
    return in_;
  }


}
