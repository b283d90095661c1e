/* Stand-in for the ACR32 card reader device and its vendor library, which no registry serves and
   which is not rebuilt. It holds no reader: the card's stand-in is a SoftHSM2 token reached through
   the PKCS#11 driver names the app gives (see stubs/softhsm/setup-token.sh). */
package com.pelritec.android.cardmanageracr32;

import android.content.Context;

public class ACReader {

  private ACReader() {
  }

  /**
   * Gives the reader attached to the device.
   */
  public static ACReader GetACReader(Context context) {
    return new ACReader();
  }

  /**
   * Closes the reader; the stand-in holds no connection to release.
   */
  public void Close() {
  }
}
