/*
 * Wraps an input stream in a CipherInputStream over the cipher prepared by initCipher, so data is
 * encrypted or decrypted as it is read.
 */
package iaik.cms;

import iaik.utils.CipherInputStream;

import java.io.InputStream;

/**
 * InputStream Cipher engine implementation.
 * 
 */
class InputStreamCipherEngineImpl extends CipherEngineBase implements InputStreamCipherEngine {
  
  public InputStreamCipherEngineImpl() {
    super();
  }


  /* (non-Javadoc)
   * @see iaik.cms.InputStreamCipherEngine#cipher(java.io.InputStream, int)
   */
  public InputStream cipher(InputStream in, int bufferSize) {
    if (cipher_ == null) {
      throw new NullPointerException("Cannot create cipher stream. Cipher not initialized!");
    }
    // A bufferSize of zero or less uses the two-argument constructor and leaves the buffer size to
    // CipherInputStream.
    if (bufferSize > 0) {
      return new CipherInputStream(in, cipher_, bufferSize);
    } else {
      return new CipherInputStream(in, cipher_);
    }
  }
}
