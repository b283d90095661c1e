package iaik.cms;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/**
 * InputStream digesting engine implementation.
 * 
 */
class InputStreamDigestEngine implements InputStreamHashEngine {
  
  private DigestInputStream digestStream;
  private InputStream inputStream;
  private MessageDigest digest;
  
  /**
   * Creates an engine digesting all data read from the specified InputStream using the specified message digest.
   */
  public InputStreamDigestEngine(InputStream in, MessageDigest digest) {
    this.inputStream = in;
    this.digest = digest;
  }
  

  /**
   * digest() resets the MessageDigest, so a second call without new reads returns the hash of
   * empty input.
   */
  public byte[] getHash() {
    return digest.digest();
  }
  

  public InputStream getInputStream() {
    // Created once and reused, so every read updates the same digest.
    if (digestStream == null) {
      digestStream = new DigestInputStream(inputStream, digest);
    }
    
    return digestStream;
  }

}
