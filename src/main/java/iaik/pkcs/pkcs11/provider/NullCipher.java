/*
 * Provides a Cipher engine that passes data through unchanged: each update and doFinal copies the
 * selected input range into the output. Key, mode, padding and parameters are accepted and
 * ignored, so encryption and decryption behave the same. The two doFinal variants treat null input
 * as empty, while both update variants reject it. Wrapping returns the key's own encoding, and
 * unwrapping turns those bytes back into a raw secret key.
 */
package iaik.pkcs.pkcs11.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class NullCipher extends CipherSpi implements PKCS11EngineClass {

  private static final boolean DEBUG = false;

  /**
   * Returns true whatever token manager is given, so this engine is offered for every token.
   */
  public boolean isSupportedBy(TokenManager tokenManger) {
    return true; // null-cipher is always supported.
  }

  /*
   * Implementation of CipherSpi methods.
   */

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
      byte[] output, int outputOffset) throws ShortBufferException {
    // A null input is replaced by an empty array, so doFinal(null, 0, 0, out, 0) copies nothing
    // and returns 0.
    if (input == null) {
      input = new byte[0];
    }
    if (output == null) {
      throw new NullPointerException("Argument \"output\" must not be null.");
    }

    // With inputOffset 2, inputLen 5 and a 6-byte input, 2 + 5 = 7 exceeds 6 and the call throws
    // before any copy.
    if ((inputOffset + inputLen) > input.length) {
      throw new NullPointerException("Arguments must satisfy "
          +"((inputOffset + inputLength) <= input.length).");
    }

    // With a 10-byte output and outputOffset 4 there is room for 6 bytes, so an inputLen of 8
    // raises ShortBufferException and the output is left untouched.
    if ((output.length - outputOffset) < inputLen) {
      throw new ShortBufferException("Output is "+inputLen
          +"bytes long."
          +"The given buffer has only place for "
          +(output.length - outputOffset)
          +"bytes.");
    }

    System.arraycopy(input, inputOffset, output, outputOffset, inputLen);

    // The output length always equals inputLen, because nothing is added or removed.
    return (inputLen);
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws BadPaddingException, IllegalBlockSizeException {
    if (input == null) {
      input = new byte[0];
    }
    if ((inputOffset + inputLen) > input.length) {
      throw new NullPointerException("Arguments must satisfy "
          +"((inputOffset + inputLength) <= input.length).");
    }

    byte[] result = new byte[inputLen];

    System.arraycopy(input, inputOffset, result, 0, inputLen);

    return (result);
  }

  /**
   * A block size of 1 means any input length is a whole number of blocks.
   */
  protected int engineGetBlockSize() {
    return (1);
  }

  protected byte[] engineGetIV() {
    return (null);
  }

  protected int engineGetKeySize(Key key) {
    return (-1);
  }

  /**
   * Returns -1 for every input length, although the actual output is always exactly inputLen
   * bytes.
   */
  protected int engineGetOutputSize(int inputLen) {
    return (-1);
  }

  protected AlgorithmParameters engineGetParameters() {
    return (null);
  }

  /**
   * All three init variants keep no state, so the opmode has no effect on later calls.
   */
  protected void engineInit(int opmode, Key key, SecureRandom random) {
  }

  protected void engineInit(int opmode, Key key,
      AlgorithmParameters parameters, SecureRandom random)
  {
  }

  protected void engineInit(int opmode, Key key,
      AlgorithmParameterSpec parameters, SecureRandom random)
  {
  }

  protected void engineSetMode(String mode) {
  }

  protected void engineSetPadding(String padding) {
  }

  /**
   * Unlike doFinal, update rejects null data instead of treating it as empty.
   */
  protected byte[] engineUpdate(byte[] data, int offset, int length) {
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if ((offset + length) > data.length) {
      throw new NullPointerException("Arguments must satisfy "
          +"((offset + length) <= data.length).");
    }

    byte[] result = new byte[length];

    System.arraycopy(data, offset, result, 0, length);

    return (result);
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
      byte[] output, int outputOffset) throws ShortBufferException {
    if (input == null) {
      throw new NullPointerException("Argument \"input\" must not be null.");
    }
    if (output == null) {
      throw new NullPointerException("Argument \"output\" must not be null.");
    }

    if ((inputOffset + inputLen) > input.length) {
      throw new NullPointerException("Arguments must satisfy "
          +"((inputOffset + inputLength) <= input.length).");
    }

    if ((output.length - outputOffset) < inputLen) {
      throw new ShortBufferException("Output is "+inputLen
          +"bytes long."
          +"The given buffer has only place for "
          +(output.length - outputOffset)
          +"bytes.");
    }

    System.arraycopy(input, inputOffset, output, outputOffset, inputLen);

    return (inputLen);
  }

  /**
   * The wrapped bytes become the key material of a SecretKeySpec with algorithm "RAW"; the
   * requested algorithm and key type are not used.
   */
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
      int wrappedKeyType) {
    if (wrappedKey == null) {
      throw new NullPointerException("Argument \"wrappedKey\" must not be null.");
    }

    return (new SecretKeySpec(wrappedKey, "RAW"));
  }

  protected byte[] engineWrap(Key key)
      throws InvalidKeyException, IllegalBlockSizeException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }

    // Returns whatever the key encodes to, which is null for keys that support no encoding.
    return (key.getEncoded());
  }

}
