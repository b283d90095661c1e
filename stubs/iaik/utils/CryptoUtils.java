/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.utils;

public final class CryptoUtils {
  private CryptoUtils() {}

  public static boolean equalsBlock(byte[] a, byte[] b) {
    return java.util.Arrays.equals(a, b);
  }

  public static boolean equalsBlock(byte[] a, int aOff, byte[] b, int bOff, int len) {
    for (int i = 0; i < len; i++) if (a[aOff + i] != b[bOff + i]) return false;
    return true;
  }

  public static void zeroBlock(byte[] block) {
    if (block != null) java.util.Arrays.fill(block, (byte) 0);
  }

  public static void zeroBlock(int[] block) {
    if (block != null) java.util.Arrays.fill(block, 0);
  }

  /** out[outOff + i] = a[aOff + i] ^ b[bOff + i] for len bytes. */
  public static void xorBlock(byte[] a, int aOff, byte[] b, int bOff, byte[] out, int outOff, int len) {
    for (int i = 0; i < len; i++) out[outOff + i] = (byte) (a[aOff + i] ^ b[bOff + i]);
  }

  /** Writes intLen ints big-endian into out. */
  public static void spreadIntsToBytes(int[] in, int inOff, byte[] out, int outOff, int intLen) {
    for (int i = 0; i < intLen; i++) {
      int v = in[inOff + i];
      for (int j = 0; j < 4; j++) out[outOff + 4 * i + j] = (byte) (v >>> (24 - 8 * j));
    }
  }
}
