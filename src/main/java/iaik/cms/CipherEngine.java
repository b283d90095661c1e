package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Internal interface to generate data encryption and decryption ciphers.
 * The exact implementation class depends on the requested algorithm and
 * the given security provider.
 */
public interface CipherEngine {

  /**
   * This constant means that the cipher is not initialized.
   */
  public static final int CIPHER_NONE = 0; 
  /**
   * This constant means that the cipher is initialized for encryption.
   */
  public static final int CIPHER_ENCRYPT = 1; 
  /**
   * This constant means that the cipher is initialized for decryption.
   */
  public static final int CIPHER_DECRYPT = 2; 
  /**
   * This constant means that the cipher is initialized for encrypting
   * (wrapping) keys.
   */
  public static final int CIPHER_WRAP = 3; 
  /**
   * This constant means that the cipher is initialized for decrypting
   * (unwrapping) keys.
   */
  public static final int CIPHER_UNWRAP = 4; 

  /**
   * Initialize this CipherEngine instance with the given algorithm and
   * parameters.
   * 
   * @param algorithm The algorithm to initialize the cipher for.
   * @param operationMode The operation mode, i.e. CIPHER_ENCRYPT or 
   *                      CIPHER_DECRYPT or CIPHER_WRAP or CIPHER_UNWRAP.
   * @param key The key to use.
   * @param params The algorithm parameters to use. 
   * @exception InvalidAlgorithmParameterException If the algorithm parameter
   *                                               cannot be accepted.
   * @exception InvalidKeyException          If the key cannot be used.
   * @exception NoSuchAlgorithmException     If the requested algorithm is not
   *                                         supported.
   */
  public void initCipher(AlgorithmID algorithm, int operationMode, Key key, AlgorithmParameters params)
    throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException;
    
  /**
   * Initialize this CipherEngine instance with the given algorithm and
   * parameters.
   * 
   * @param algorithm The algorithm to initialize the cipher for.
   * @param operationMode The operation mode, i.e. CIPHER_ENCRYPT or 
   *                      CIPHER_DECRYPT or CIPHER_WRAP or CIPHER_UNWRAP.
   * @param key The key to use.
   * @param params The algorithm parameter specification to use. 
   * @exception InvalidAlgorithmParameterException If the algorithm parameter
   *                                               cannot be accepted.
   * @exception InvalidKeyException          If the key cannot be used.
   * @exception NoSuchAlgorithmException     If the requested algorithm is not
   *                                         supported.
   */
  public void initCipher(AlgorithmID algorithm, int operationMode, Key key, AlgorithmParameterSpec params)
    throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException;
     
  /**
   * Get the algorithm parameters the algorithm was initialized with.
   * @return The algorithm parameters this algorithm was initialized with.
   *         If the parameters could not be determined, then null is returned.
   */
  public AlgorithmParameters getParameters();
  
  /**
   * Set the SecurityProvider to be used.
   */ 
  public void setSecurityProvider(SecurityProvider provider);     

}
