package iaik.cms;

import iaik.utils.MacInputStream;

import java.io.InputStream;

import javax.crypto.Mac;

/**
 * InputStream Mac engine implementation.
 * 
 */
class InputStreamMacEngineImpl implements InputStreamMacEngine {
  
  private MacInputStream macStream;
  private InputStream inputStream;
  private Mac mac;
  
  /**
   * Creates an engine for the specified InputStream using the specified MAC implementation 
   * for the mac computation. When using the read methods of the engine's input stream, the MAC will be updated
   * with each byte read.  
   */
  public InputStreamMacEngineImpl(InputStream in, Mac mac) {
    this.inputStream = in;
    this.mac = mac;
  }
  

  public byte[] getMac() {
    // doFinal resets the Mac, so call it once, after reading all data the MAC must cover.
    return mac.doFinal();
  }
  

  public InputStream getInputStream() {
    // Created once and reused, so every read updates the same Mac.
    if (macStream == null) {
      macStream = new MacInputStream(inputStream, mac);
    }
    
    return macStream;
  }

}
