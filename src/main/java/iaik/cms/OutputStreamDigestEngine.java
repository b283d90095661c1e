package iaik.cms;

import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

/**
 * OutputStream digesting engine implementation.
 * 
 */
class OutputStreamDigestEngine implements OutputStreamHashEngine {
  
  private DigestOutputStream digestStream;
  private OutputStream wrappedStream;
  private MessageDigest digest;
  
  /**
   * Creates an engine digesting all data written to the specified OutputStream using the specified message digest.
   */
  public OutputStreamDigestEngine(OutputStream out, MessageDigest digest) {
    this.wrappedStream = out;
    this.digest = digest;
  }
  

  /**
   * digest() resets the MessageDigest, so a second call without new data returns the hash of empty
   * input.
   */
  public byte[] getHash() {
    return digest.digest();
  }
  

  public OutputStream getOutputStream() {
    // Created once and reused, so every write updates the same digest.
    if (digestStream == null) {
      digestStream = new DigestOutputStream(wrappedStream, digest);
    }
    
    return digestStream;
  }

}
