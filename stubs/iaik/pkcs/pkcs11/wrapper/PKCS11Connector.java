/* Replacement, written from this project's callers, for a class of the IAIK PKCS#11 wrapper that
   the registry's sunpkcs11-wrapper (org.xipki.iaik) lacks; no registry serves it. */
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.TokenException;

import java.io.File;
import java.io.IOException;

/**
 * Connects to a native PKCS#11 module through the sunpkcs11-wrapper.
 */
public class PKCS11Connector {

  /**
   * Loads the module and initializes it; the JDK's wrapper keeps it loaded and initialized for
   * later users of the same path. A bare library name is looked up in the folders of
   * java.library.path, as System.loadLibrary does.
   *
   * @throws IOException if the module file is not there
   * @throws TokenException if it cannot be loaded or initialized
   */
  public static Module connectToPKCS11Module(String pkcs11ModulePath) throws IOException, TokenException {
    String path = pkcs11ModulePath;
    if (path.indexOf(File.separatorChar) < 0) {
      for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
        File file = new File(dir, pkcs11ModulePath);
        if (file.isFile()) {
          path = file.getAbsolutePath();
          break;
        }
      }
    }
    Module module = Module.getInstance(path);
    // IAIK's connector returns the bare PKCS11 interface without initializing it; this returns a
    // Module that is already initialized.
    module.initialize(null);
    return module;
  }
}
