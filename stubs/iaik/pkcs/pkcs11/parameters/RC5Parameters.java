/* Replacement, written from this project's callers, for a class of the IAIK PKCS#11 wrapper that
   the registry's sunpkcs11-wrapper (org.xipki.iaik) lacks; no registry serves it. */
package iaik.pkcs.pkcs11.parameters;

/**
 * CK_RC5_PARAMS: the word size in bytes and the number of rounds.
 */
public class RC5Parameters implements Parameters {

  protected long wordSize_;

  protected long rounds_;

  public RC5Parameters(long wordSize, long rounds) {
    wordSize_ = wordSize;
    rounds_ = rounds;
  }

  public Object getPKCS11ParamsObject() {
    // Gives bytes; IAIK's class gives a CK_RC5_PARAMS object.
    return RC2Parameters.struct(new long[] {wordSize_, rounds_}, new byte[0]);
  }
}
