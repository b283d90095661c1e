/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.utils;

import java.io.InputStream;
import javax.crypto.Cipher;

/** Runs the read data through an initialized Cipher (the JDK's cipher stream does the work). */
public class CipherInputStream extends javax.crypto.CipherInputStream {
  public CipherInputStream(InputStream in, Cipher cipher) { super(in, cipher); }

  public CipherInputStream(InputStream in, Cipher cipher, int bufferSize) { super(in, cipher); }
}
