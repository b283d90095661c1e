/* Replacement, written from this project's callers, for a class of the IAIK PKCS#11 wrapper that
   the registry's sunpkcs11-wrapper (org.xipki.iaik) lacks; no registry serves it. */
package iaik.pkcs.pkcs11.parameters;

/**
 * CK_RC5_CBC_PARAMS: word size, rounds and initialization vector. The structure holds a pointer
 * to the IV, which the JDK's PKCS#11 wrapper cannot pass, so using it fails.
 */
public class RC5CbcParameters extends RC5Parameters {

  /**
   * Here iv is ignored; IAIK's class stores it.
   */
  public RC5CbcParameters(long wordSize, long rounds, byte[] iv) {
    super(wordSize, rounds);
  }

  public Object getPKCS11ParamsObject() {
    throw new UnsupportedOperationException("CK_RC5_CBC_PARAMS cannot be passed through the JDK's PKCS#11 wrapper.");
  }
}
