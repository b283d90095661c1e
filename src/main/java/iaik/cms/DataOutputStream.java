package iaik.cms;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that writes the given data as a series of
 * OCTET STRING segments and end-of-contents octets when closed.
 */
public class DataOutputStream extends OutputStream
{

  private int tag;
  private OutputStream out;
  private boolean headerWritten;
  private boolean closeOut;
  private boolean noEndOfContents;

  /**
   * Creates a new DataOutputStream writing content + end-of-content
   * directly to the given output stream and closing the given
   * output stream after writing end-of-content.
   *
   * @param out The output stream where to write the data to.
   */
  public DataOutputStream(OutputStream out)
  {
    this(out, true, -1, false);
  }

  /**
   * Creates a new DataOutputStream writing content + end-of-content
   * directly to the given output stream.
   *
   * @param out The output stream where to write the data to.
   * @param closeOut Close "out" after finishing writing end-of-content
   * when "out" is closed.
   */
  public DataOutputStream(OutputStream out, boolean closeOut)
  {
    this(out, closeOut, -1, false);
  }

  /**
   * Creates a new DataOutputStream writing content + optional
   * tag header and optional end-of-contents directly to the given output stream.
   *
   * @param out The OutputStream where to write the data to.
   * @param closeOut Close "out" after finishing writing end-of-content
   * when "out" is closed.
   * @param tag If negative then only write encoding of data,
   * else write a context specific, constructed header with the given tag.
   * @param noEndOfContents If true, no additional end-of-contents bytes
   * are written for the tag header when closing.
   */
  DataOutputStream(OutputStream out, boolean closeOut, int tag,
                   boolean noEndOfContents)
  {
    this.out = out;
    this.closeOut = closeOut;
    this.tag = tag;
    this.noEndOfContents = noEndOfContents;
  }

  private static final byte[] ASN1_OCTET_STRING_END = new byte[] { 0x00, 0x00 };

  private void writeHeader()
    throws IOException
  {
    if (!headerWritten) {
      headerWritten = true;
      int firstByte = -1;
      if (tag >= 0) {
        // context specific, constructed
        firstByte = (tag <= 30 ? tag : 31) | 0xa0;
      }

      if (firstByte == -1) {
        // Write nothing.
        out.write(new byte[] {});
      }
      else {
        int itag = tag;
        if (itag > 30) {
          // high tag number form
          out.write(firstByte);
          byte[] b = new byte[5];
          int idx = b.length;
          while (itag != 0) {
            b[--idx] = (byte) ((itag & 127) | 128);
            itag >>>= 7;
          }
          // Clear MSB in last byte.
          b[b.length-1] &= 127;
          out.write(b, idx, b.length - idx);
        }
        else {
          out.write(firstByte);
        }

        if (noEndOfContents) {
          out.write(new byte[] {});
        }
        else {
          out.write(new byte[] {});
        }
      }
    }
  }

  @Override
  public void close() throws IOException {
    writeHeader();
    out.write(ASN1_OCTET_STRING_END);
    if (tag >= 0 && !noEndOfContents) {
      out.write(ASN1_OCTET_STRING_END);
    }
    if (closeOut) {
      out.close();
    }
  }

  @Override
  public void flush() throws IOException {
    writeHeader();
    out.flush();
  }

  @Override
  public void write(int b) throws IOException {
    write(new byte [] { (byte)(b & 0xff) }, 0, 1);
  }

  @Override
  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    writeHeader();
    if (len > 0) {
      // OCTET STRING tag
      out.write(4);
      if (len < 0 || len > 127) {
        // long form length, leading zero bytes skipped
        int idx = 1;
        byte[] b2 = new byte[5];
        for (int i = 3; i >= 0; i--)  {
          byte lenByte = (byte) (len >>> (i * 8));
          if (lenByte == 0 && idx == 1) {
            continue;
          }
          b2[idx++] = lenByte;
        }
        b2[0] = (byte) ((idx - 1) | 0x80);
        out.write(b2, 0, idx);
      }
      else {
        out.write(len);
      }
      out.write(b, off, len);
    }
  }

}
