package iaik.cms;

import java.io.InputStream;

/**
 * Interface to provide compressing and decompressing capabilities of input streams.
 *  
 */
public interface InputStreamCompressEngine {

  /** Constant for compression.
   */
  public static final int COMPRESS = 0;

  /** Constant for decompression.
   */
  public static final int DECOMPRESS = 1;
  
  
  /**
   * Get all the compressed or decompressed data of this engine's content stream.
   * @return all the data which results from compressing/decompressing this engine's content stream.
   */
  public InputStream getInputStream();
  
}
