package iaik.security.digest;

import iaik.utils.CryptoUtils;

/**
 * This is the SHA-1 (FIPS 180-1) message digest algorithm.
 *
 */
public class SHA extends Digest {

  /**
   * The scheduled block, that is used to transform the input.
   */
  private transient int [] schedule;

  /**
   * A block of size 8 bytes needed for the padAndFinish() operation.
   */
  transient byte lengthBlock[];

   /**
    * The current state of the digest.
    */
  private int state[];

  /**
   * Constructs a SHA digest.
   */
  public SHA () {
    // The digest is 20 bytes and the block is 64 bytes.
    super("SHA", 20, 64);
    schedule = new int[80];
    lengthBlock = new byte[8];
    state = new int[5];
    // Must come after the arrays are allocated, because reset writes into them.
    engineReset(); // last call
  }

  /**
   * Pads the input with the needed 0x80, 0x00 ... bytes until the length
   * is a multiple of 512 bits plus the binary representation of the number
   * of bits entered at the beginning is attached.
   */
  @Override
  void padAndFinish () {
    // count is in bytes, so shifting by 3 gives the bit length modulo 2^64. It is captured before
    // any padding is fed in, so it covers the message only.
    long bc = super.count << 3;
    for (int i=0; i<8; i++) {
      lengthBlock[7-i] = (byte) (bc>>>(8*i)); // store byte-wise in big endian order
    }
    int pending = (int) (super.count & 0x3F);
    // Pads so the block ends 8 bytes short of 64, which leaves room for the length. Pending 0
    // gives 56, 55 gives 1, 56 gives 64 (a whole extra block), and 63 gives 57.
    int padLen = (pending < 56) ? (56 - pending) : (120 - pending);
    engineUpdate(padding, 0, padLen);
    engineUpdate(lengthBlock, 0, 8);
  }

  /**
   * Processes the actual block of 512 bits.
   *
   * @param block the data bytes to process.
   * @param offset the offset within the byte array where the data starts.
   */
  @Override
  void processBlock (byte[] block, int offset) {
    int i;

    for (i = 0; i < 16; i++) {
      // The top byte needs no 0xff mask because its sign bits are shifted out.
      schedule[i] = (block[offset+3] & 0xff) | ((block[offset+2] & 0xff)<<8) |
                    ((block[offset+1] & 0xff)<<16) | (block[offset]<<24);
      offset += 4;
    }

    // Expand the 16 input words to the 80 words of the message schedule.
    int t0 = schedule[0], t1 = schedule[1], t2 = schedule[2], t3 = schedule[3];
    int t4 = schedule[4], t5 = schedule[5], t6 = schedule[6], t7 = schedule[7];
    int t8 = schedule[8], t9 = schedule[9], t10 = schedule[10], t11 = schedule[11];
    int t12 = schedule[12], t13 = schedule[13], t14 = schedule[14], t15 = schedule[15];

    // t0..t15 act as a 16-word sliding window. Each assignment overwrites the word sixteen
    // positions back, so sixteen words per pass keep the names aligned, and 64 words take four
    // passes.
    for (i = 16; i < 80;) {
      int temp;
      temp = t0 ^ t13 ^ t8 ^ t2;
      schedule[i++] = t0 = temp >>> 31 | temp << 1;

      temp = t1 ^ t14 ^ t9 ^ t3;
      schedule[i++] = t1 = temp >>> 31 | temp << 1;

      temp = t2 ^ t15 ^ t10 ^ t4;
      schedule[i++] = t2 = temp >>> 31 | temp << 1;

      temp = t3 ^ t0 ^ t11 ^ t5;
      schedule[i++] = t3 = temp >>> 31 | temp << 1;

      temp = t4 ^ t1 ^ t12 ^ t6;
      schedule[i++] = t4 = temp >>> 31 | temp << 1;

      temp = t5 ^ t2 ^ t13 ^ t7;
      schedule[i++] = t5 = temp >>> 31 | temp << 1;

      temp = t6 ^ t3 ^ t14 ^ t8;
      schedule[i++] = t6 = temp >>> 31 | temp << 1;

      temp = t7 ^ t4 ^ t15 ^ t9;
      schedule[i++] = t7 = temp >>> 31 | temp << 1;

      temp = t8 ^ t5 ^ t0 ^ t10;
      schedule[i++] = t8 = temp >>> 31 | temp << 1;

      temp = t9 ^ t6 ^ t1 ^ t11;
      schedule[i++] = t9 = temp >>> 31 | temp << 1;

      temp = t10 ^ t7 ^ t2 ^ t12;
      schedule[i++] = t10 = temp >>> 31 | temp << 1;

      temp = t11 ^ t8 ^ t3 ^ t13;
      schedule[i++] = t11 = temp >>> 31 | temp << 1;

      temp = t12 ^ t9 ^ t4 ^ t14;
      schedule[i++] = t12 = temp >>> 31 | temp << 1;

      temp = t13 ^ t10 ^ t5 ^ t15;
      schedule[i++] = t13 = temp >>> 31 | temp << 1;

      temp = t14 ^ t11 ^ t6 ^ t0;
      schedule[i++] = t14 = temp >>> 31 | temp << 1;

      temp = t15 ^ t12 ^ t7 ^ t1;
      schedule[i++] = t15 = temp >>> 31 | temp << 1;
    }

    int A = state[0], B = state[1], C = state[2], D = state[3], E = state[4];

    //
    // Four rounds of 20 steps each. Every loop pass does six steps, so
    // intermediate values are kept in temporaries and the working
    // variables end each pass in the roles they had at its start.
    //
    int j;
    for (j = 0; j < 18; j += 6) {
      // D ^ (B & (C ^ D)) picks C where B has a one bit and D elsewhere, without a NOT.
      int s1 = E + (A << 5 | A >>> 27) + (D ^ (B & (C ^ D))) + schedule[j] + 1518500249;
      int r1 = B << 30 | B >>> 2;

      int s2 = D + (s1 << 5 | s1 >>> 27) + (C ^ (A & (r1 ^ C))) + schedule[j+1] + 1518500249;
      int r2 = A << 30 | A >>> 2;

      int s3 = C + (s2 << 5 | s2 >>> 27) + (r1 ^ (s1 & (r2 ^ r1))) + schedule[j+2] + 1518500249;
      int r3 = s1 << 30 | s1 >>> 2;

      int s4 = r1 + (s3 << 5 | s3 >>> 27) + (r2 ^ (s2 & (r3 ^ r2))) + schedule[j+3] + 1518500249;
      E = s2 << 30 | s2 >>> 2;

      B = r2 + (s4 << 5 | s4 >>> 27) + (r3 ^ (s3 & (E ^ r3))) + schedule[j+4] + 1518500249;
      D = s3 << 30 | s3 >>> 2;

      A = r3 + (B << 5 | B >>> 27) + (E ^ (s4 & (D ^ E))) + schedule[j+5] + 1518500249;
      C = s4 << 30 | s4 >>> 2;
    }
    // Twenty steps per round is not a multiple of six. The loop covers 18 steps, and these two
    // finish the round at schedule[18] and schedule[19].
    E += (A << 5 | A >>>  27) + (D ^ (B & (C ^ D))) +  schedule[j] + 1518500249;
       B = B << 30 | B >>>  2;

    D += (E << 5 | E >>>  27) + (C ^ (A & (B ^ C))) +  schedule[j+1] + 1518500249;
    A = A << 30 | A >>>  2;

    j += 2;
    // The two tail steps shift the roles by two places, so this round treats C as the value being
    // replaced and D as the newest word.
    for (; j < 38; j += 6) {
      int s1 = C + (D << 5 | D >>> 27) + (E ^ A ^ B) + schedule[j] + 1859775393;
      int r1 = E << 30 | E >>> 2;

      int s2 = B + (s1 << 5 | s1 >>> 27) + (D ^ r1 ^ A) + schedule[j+1] + 1859775393;
      int r2 = D << 30 | D >>> 2;

      int s3 = A + (s2 << 5 | s2 >>> 27) + (s1 ^ r2 ^ r1) + schedule[j+2] + 1859775393;
      int r3 = s1 << 30 | s1 >>> 2;

      int s4 = r1 + (s3 << 5 | s3 >>> 27) + (s2 ^ r3 ^ r2) + schedule[j+3] + 1859775393;
      C = s2 << 30 | s2 >>> 2;

      E = r2 + (s4 << 5 | s4 >>> 27) + (s3 ^ C ^ r3) + schedule[j+4] + 1859775393;
      B = s3 << 30 | s3 >>> 2;

      D = r3 + (E << 5 | E >>> 27) + (s4 ^ B ^ C) + schedule[j+5] + 1859775393;
      A = s4 << 30 | s4 >>> 2;
    }
    C += (D << 5 | D >>>  27) + (E ^ A ^ B) +  schedule[j] + 1859775393;
    E = E << 30 | E >>>  2;

    B += (C << 5 | C >>>  27) + (D ^ E ^ A) +  schedule[j+1] + 1859775393;
    D = D << 30 | D >>>  2;

    j += 2;
    for (; j < 58; j += 6) {
      // This round constant and the one in the last round are written as negative ints because
      // their unsigned value exceeds Integer.MAX_VALUE. The 32-bit addition gives the same bits
      // either way.
      int s1 = A + ((B << 5 | B >>> 27)
         + ((C & (D | E)) | (D & E))
         + schedule[j]) - 1894007588;
      int r1 = C << 30 | C >>> 2;

      int s2 = E + ((s1 << 5 | s1 >>> 27)
         + ((B & (r1 | D)) | (r1 & D))
         + schedule[j+1]) - 1894007588;
      int r2 = B << 30 | B >>> 2;

      int s3 = D + ((s2 << 5 | s2 >>> 27)
         + ((s1 & (r2 | r1)) | (r2 & r1))
         + schedule[j+2]) - 1894007588;
      int r3 = s1 << 30 | s1 >>> 2;

      int s4 = r1 + ((s3 << 5 | s3 >>> 27)
         + ((s2 & (r3 | r2)) | (r3 & r2))
         + schedule[j+3]) - 1894007588;
      A = s2 << 30 | s2 >>> 2;

      C = r2 + ((s4 << 5 | s4 >>> 27)
         + ((s3 & (A | r3)) | (A & r3))
         + schedule[j+4]) - 1894007588;
      E = s3 << 30 | s3 >>> 2;

      B = r3 + ((C << 5 | C >>> 27)
         + ((s4 & (E | A)) | (E & A))
         + schedule[j+5]) - 1894007588;
      D = s4 << 30 | s4 >>> 2;
    }
    A += ((B << 5 | B >>>  27)
       + ((C & (D | E)) | (D & E))
       + schedule[j]) - 1894007588;
    C = C << 30 | C >>>  2;

    E += ((A << 5 | A >>>  27)
       + ((D & (B | C)) | (B & C))
       + schedule[j+1]) - 1894007588;
    B = B << 30 | B >>>  2;

    j += 2;
    for (; j < 78; j += 6) {
      int s1 = D + (E << 5 | E >>> 27) + (A ^ B ^ C) + schedule[j] - 899497514;
      int r1 = A >>> 2 | A << 30;

      int s2 = C + (s1 << 5 | s1 >>> 27) + (E ^ r1 ^ B) + schedule[j+1] - 899497514;
      int r2 = E >>> 2 | E << 30;

      int s3 = B + (s2 << 5 | s2 >>> 27) + (s1 ^ r2 ^ r1) + schedule[j+2] - 899497514;
      int r3 = s1 << 30 | s1 >>> 2;

      int s4 = r1 + (s3 << 5 | s3 >>> 27) + (s2 ^ r3 ^ r2) + schedule[j+3] - 899497514;
      D = s2 << 30 | s2 >>> 2;

      A = r2 + (s4 << 5 | s4 >>> 27) + (s3 ^ D ^ r3) + schedule[j+4] - 899497514;
      C = s3 << 30 | s3 >>> 2;

      E = r3 + (A << 5 | A >>> 27) + (s4 ^ C ^ D) + schedule[j+5] - 899497514;
      B = s4 << 30 | s4 >>> 2;
    }
    D += (E << 5 | E >>>  27) + (A ^ B ^ C) +  schedule[j] - 899497514;
    A = A >>> 2 | A << 30;

    C += (D << 5 | D >>>  27) + (E ^ A ^ B) +  schedule[j+1] - 899497514;

    // After the last step the working variables end up in shifted roles, so C holds the newest
    // word and B the oldest. E still needs its deferred 30-bit rotation before it is added.
    state[0] += C;
    state[1] += D;
    state[2] += (E >>> 2 | E << 30);
    state[3] += A;
    state[4] += B;
  }

  /**
   * Writes the final digest.
   *
   * @param digest the array where to write into.
   * @param offset the offset within digest where to start.
   */
  @Override
  void writeDigest (byte[] digest, int offset){
    // Each state word is written in big-endian order, 5 words to 20 bytes.
    for (int i=0, j=0; i<20; i+=4, j++) {
      digest[offset+i] = (byte) (state[j]>>24);
      digest[offset+i+1] = (byte) (state[j]>>16);
      digest[offset+i+2] = (byte) (state[j]>>8);
      digest[offset+i+3] = (byte) state[j];
    }
  }

   /**
    * Clones this SHA object.
    *
    * @return the clone object.
    * @exception CloneNotSupportedException if the clone fails.
    */
   @Override
   public Object clone () throws CloneNotSupportedException {
     // The arrays are copied so that the clone and the original never share hash state.
     SHA cloned = (SHA) super.clone();
     if (state != null) {
       cloned.state = (int[]) state.clone();
     }
     if (schedule != null) {
       cloned.schedule = (int[]) schedule.clone();
     }
     if (lengthBlock != null) {
       cloned.lengthBlock = (byte []) lengthBlock.clone();
     }
     return cloned;
   }


  /**
   * Resets the current hash engine.
   */
  @Override
  public void engineReset () {
    // SHA-1 initial hash values.
    state[0] = 0x67452301;
    state[1] = 0xEFCDAB89;
    state[2] = 0x98BADCFE;
    state[3] = 0x10325476;
    state[4] = 0xC3D2E1F0;
    // clear all arrays
    CryptoUtils.zeroBlock(buffer);
    CryptoUtils.zeroBlock(lengthBlock);
    CryptoUtils.zeroBlock(schedule);
    // Restarts the byte count so the next padding length starts from zero.
    super.count = 0;
  }

}
