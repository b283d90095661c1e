/*
 * Handles the buffering of a block digest on top of MessageDigest. engineUpdate fills a one-block
 * buffer and calls processBlock for each complete block, reading whole blocks straight from the
 * caller's array. engineDigest runs padAndFinish, writeDigest and engineReset in that order. The
 * running byte count also tells how much of the buffer is filled.
 */
package iaik.security.digest;

import java.security.MessageDigest;

/**
 * Abstract base of the block oriented message digests of this package. It buffers the input,
 * hands every full block to processBlock(), and on completion calls padAndFinish() and
 * writeDigest() before resetting the engine.
 */
public abstract class Digest extends MessageDigest implements Cloneable {

  /**
   * The number of bytes hashed since the last reset.
   */
  long count;

  /**
   * Holds the bytes of a block not yet complete.
   */
  byte[] buffer;

  /**
   * A block of padding: 0x80 followed by zeros.
   */
  byte[] padding;

  private final int digestLength;
  private final int blockLength;

  /**
   * Creates a digest engine.
   *
   * @param algorithm the name of the digest algorithm.
   * @param digestLength the length of the digest value in bytes.
   * @param blockLength the block length in bytes; a power of two.
   */
  protected Digest(String algorithm, int digestLength, int blockLength) {
    super(algorithm);
    this.digestLength = digestLength;
    this.blockLength = blockLength;
    buffer = new byte[blockLength];
    padding = new byte[blockLength];
    padding[0] = (byte) 0x80;
  }

  /**
   * Pads the input and feeds the length, so that the last block gets processed.
   */
  abstract void padAndFinish();

  /**
   * Processes one block of input starting at offset.
   */
  abstract void processBlock(byte[] block, int offset);

  /**
   * Writes the digest value to digest, starting at offset.
   */
  abstract void writeDigest(byte[] digest, int offset);

  @Override
  protected int engineGetDigestLength() {
    return digestLength;
  }

  @Override
  protected void engineUpdate(byte input) {
    engineUpdate(new byte[] { input }, 0, 1);
  }

  @Override
  protected void engineUpdate(byte[] input, int offset, int len) {
    // The mask works only because blockLength is a power of two. With 64 and a count of 70 it
    // gives 6 buffered bytes.
    int pending = (int) (count & (blockLength - 1));
    count += len;
    // first complete a partly filled block
    if (pending > 0) {
      // Continuing the example: 100 new bytes fill the 58 free slots and the block is processed.
      // The remaining 42 go to buffer[0..41], which matches the new count, since 170 & 63 = 42.
      int n = Math.min(len, blockLength - pending);
      System.arraycopy(input, offset, buffer, pending, n);
      offset += n;
      len -= n;
      // There is too little input to finish the block, so the bytes stay buffered; count already
      // includes them.
      if (pending + n < blockLength) {
        return;
      }
      processBlock(buffer, 0);
    }
    // whole blocks are processed in place
    while (len >= blockLength) {
      processBlock(input, offset);
      offset += blockLength;
      len -= blockLength;
    }
    System.arraycopy(input, offset, buffer, 0, len);
  }

  @Override
  protected byte[] engineDigest() {
    byte[] digest = new byte[digestLength];
    padAndFinish();
    writeDigest(digest, 0);
    // Resetting after the value is written leaves the engine ready for a new message.
    engineReset();
    return digest;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    Digest cloned = (Digest) super.clone();
    // The buffer is copied so that updates on the clone leave this engine's pending bytes alone.
    cloned.buffer = (byte[]) buffer.clone();
    return cloned;
  }
}
