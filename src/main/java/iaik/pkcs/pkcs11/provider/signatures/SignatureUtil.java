/*
 * Converts between the two signature layouts. RStoASN1 splits the PKCS#11 byte string into equal
 * halves and DER-encodes them as two INTEGERs. ASN1toRS decodes that SEQUENCE and uses put() to
 * write r and then s, each right-aligned in a fixed width.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.SignatureException;

/**
 * Converts DSA and ECDSA signature values between the PKCS#11 form, r and s concatenated as
 * unsigned numbers of equal length, and the DER form SEQUENCE { INTEGER r, INTEGER s } of the JCA.
 */
public class SignatureUtil {

  public static byte[] RStoASN1(byte[] rs) throws SignatureException {
    if (rs == null || rs.length == 0 || rs.length % 2 != 0) {
      throw new SignatureException("The PKCS#11 signature value must consist of two halves of equal length.");
    }
    // For a 64 byte input, r is bytes 0 to 31 and s is bytes 32 to 63. Signum 1 keeps a half that
    // starts with 0x80 positive.
    int half = rs.length / 2;
    byte[] r = new byte[half];
    byte[] s = new byte[half];
    System.arraycopy(rs, 0, r, 0, half);
    System.arraycopy(rs, half, s, 0, half);
    SEQUENCE sequence = new SEQUENCE();
    sequence.addComponent(new INTEGER(new BigInteger(1, r)));
    sequence.addComponent(new INTEGER(new BigInteger(1, s)));
    return DerCoder.encode(sequence);
  }

  /**
   * @param length the length of r and of s in the result; with 0 both get the length of the
   *          longer one.
   */
  public static byte[] ASN1toRS(byte[] der, int length) throws SignatureException {
    BigInteger r, s;
    try {
      ASN1Object sequence = DerCoder.decode(der);
      r = (BigInteger) sequence.getComponentAt(0).getValue();
      s = (BigInteger) sequence.getComponentAt(1).getValue();
    } catch (CodingException ex) {
      throw new SignatureException("Invalid DER signature value: " + ex.getMessage());
    } catch (RuntimeException ex) {
      throw new SignatureException("Invalid DER signature value: " + ex);
    }
    if (length == 0) {
      // Example: r of 255 bits and s of 256 bits give (256 + 7) / 8 = 32, so the result is 64
      // bytes.
      length = (Math.max(r.bitLength(), s.bitLength()) + 7) / 8;
    }
    byte[] rs = new byte[2 * length];
    put(r, rs, 0, length);
    put(s, rs, length, length);
    return rs;
  }

  private static void put(BigInteger value, byte[] dest, int offset, int length) throws SignatureException {
    byte[] bytes = value.toByteArray();
    // toByteArray() is two's complement, so a 256 bit value comes back as 33 bytes with a leading
    // zero. Skipping that byte lets the value fit a 32 byte slot.
    int start = (bytes.length > 1 && bytes[0] == 0) ? 1 : 0;
    int count = bytes.length - start;
    if (value.signum() < 0 || count > length) {
      throw new SignatureException("Signature component does not fit into " + length + " bytes.");
    }
    // A 30 byte value in a 32 byte slot lands at offset + 2, and the two bytes before it stay
    // zero.
    System.arraycopy(bytes, start, dest, offset + length - count, count);
  }
}
