/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.utils;

public final class CriticalObject {
  private CriticalObject() {}

  public static void destroy(byte[] data) {
    CryptoUtils.zeroBlock(data);
  }
}
