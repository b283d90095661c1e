/*
 * Computes a MAC over data written through one MacOutputStream. That stream is built from out and
 * the given Mac. getMac finishes the Mac with doFinal, so all data must be written before it is
 * called.
 */
package iaik.cms;

import iaik.utils.MacOutputStream;

import java.io.OutputStream;

import javax.crypto.Mac;

class OutputStreamMacEngineImpl
  implements OutputStreamMacEngine
{
  private MacOutputStream macStream;
  private OutputStream out;
  private Mac mac;


  /**
   * Nothing is computed here; the stream is only made on the first getOutputStream call.
   */
  public OutputStreamMacEngineImpl(OutputStream out, Mac mac)
  {
    this.out = out;
    this.mac = mac;
  }
  

  /**
   * doFinal resets the Mac, so a second call returns the MAC of whatever is written after the
   * first.
   */
  public byte[] getMac()
  {
    return mac.doFinal();
  }


  public OutputStream getOutputStream()
  {
    // Created once, so repeated calls return the same stream and all data feeds one MAC.
    if (macStream == null) {
      macStream = new MacOutputStream(out, mac);
    }
    return macStream;
  }


}
