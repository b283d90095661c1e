/* Replacement, written from this project's callers, for a class of the IAIK PKCS#11 wrapper that
   the registry's sunpkcs11-wrapper (org.xipki.iaik) lacks; no registry serves it. */
package iaik.pkcs.pkcs11.parameters;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * CK_RC2_PARAMS: the effective number of key bits. The JDK's PKCS#11 wrapper passes a Long
 * parameter to the module as a CK_ULONG.
 */
public class RC2Parameters implements Parameters {

  protected long effectiveBits_;

  public RC2Parameters(long effectiveBits) {
    effectiveBits_ = effectiveBits;
  }

  public Object getPKCS11ParamsObject() {
    return Long.valueOf(effectiveBits_);
  }

  /**
   * Lays out a parameter structure of CK_ULONG members followed by bytes as the module reads it;
   * the JDK's wrapper passes a byte array parameter unchanged.
   */
  static byte[] struct(long[] ulongs, byte[] bytes) {
    int ulongSize = "32".equals(System.getProperty("sun.arch.data.model")) ? 4 : 8;
    ByteBuffer buffer = ByteBuffer.allocate(ulongs.length * ulongSize + bytes.length).order(ByteOrder.nativeOrder());
    for (long value : ulongs) {
      if (ulongSize == 4) buffer.putInt((int) value); else buffer.putLong(value);
    }
    return buffer.put(bytes).array();
  }
}
