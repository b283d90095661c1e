package iaik.cms;

/**
 * Cipher engine processing a whole byte array at once.
 */
public interface ByteArrayCipherEngine extends CipherEngine {

  /**
   * Encrypts or decrypts the given data, depending on the mode the engine is initialized for.
   *
   * @param data the data to process
   * @return the processed data
   * @exception CMSCryptoException if the data cannot be processed
   */
  public byte[] cipher(byte[] data) throws CMSCryptoException;

}
