/* Replacement, written from this project's callers, for a class of the IAIK PKCS#11 wrapper that
   the registry's sunpkcs11-wrapper (org.xipki.iaik) lacks; no registry serves it. */
package iaik.pkcs.pkcs11.parameters;

/**
 * CK_RC2_CBC_PARAMS: the effective number of key bits and the 8 byte initialization vector.
 */
public class RC2CbcParameters extends RC2Parameters {

  protected byte[] iv_;

  public RC2CbcParameters(long effectiveBits, byte[] iv) {
    super(effectiveBits);
    iv_ = iv;
  }

  public Object getPKCS11ParamsObject() {
    // Gives bytes; IAIK's class gives a CK_RC2_CBC_PARAMS object.
    return struct(new long[] {effectiveBits_}, iv_);
  }
}
