/*
 * Runs a whole byte array through the cipher prepared by the inherited initCipher in a single
 * doFinal call, and turns padding and block-size failures into CMSCryptoException.
 */
package iaik.cms;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Byte array cipher engine implementation.
 * 
 */
class ByteArrayCipherEngineImpl extends CipherEngineBase implements ByteArrayCipherEngine {


  public ByteArrayCipherEngineImpl() {
    super();
  }


  /* (non-Javadoc)
   * @see iaik.cms.ByteArrayCipherEngine#cipher(byte[])
   */
  public byte[] cipher(byte[] data) throws CMSCryptoException {

    // cipher may only be called after initCipher; otherwise it fails with a NullPointerException
    // rather than a CMS exception.
    if (cipher_ == null) {
      throw new NullPointerException("Cannot create cipher stream. Cipher not initialized!");
    }

    try {
      return cipher_.doFinal(data);
    } catch (BadPaddingException ex) {
      throw new CMSCryptoException("Padding error during cipher operation: " + ex.getMessage());
    } catch (IllegalBlockSizeException ex) {
      throw new CMSCryptoException("Illegal block size: " + ex.getMessage());
    }
  }
}
