package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An SMimeSigned that, when written, first writes its stored body part. Writing that part computes
 * the message digests and sets them on this signer.
 */
public class JMailSMimeSigned extends SMimeSigned {
  
  
  //////////////
  // fields
  //////////////
  
  
  private SMimeBodyPart bodyPart;
  
  
  
  //////////////////////
  // constructors
  //////////////////////
  
  
  public JMailSMimeSigned(InputStream in) throws IOException {
    super(in);
  }
  
  
  public JMailSMimeSigned(InputStream in, int blockSize) {
    super(in, blockSize);
  }
  
  
  public JMailSMimeSigned(InputStream in, AlgorithmID[] digestAlgorithms)
    throws IOException {
    super(in, digestAlgorithms);
  }
    
  
  //////////////////////////////////////
  // non-public methods and constructors
  //////////////////////////////////////


  void setBodyPart(SMimeBodyPart bodyPart) {
    this.bodyPart = bodyPart;
  }
    
  
  /**
   * Write the data to a byte array.
   */
  public byte[] toByteArray() throws CMSException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      this.writeTo(out);
      return out.toByteArray();
    } catch(Exception ex) {
      throw new CMSException(ex.getMessage());
    }
  }
    
  
  
  /**
   * Write the data to output stream.
   *
   * @param out The output stream to write the data to.
   */
  @Override
  public void writeTo(OutputStream out) throws IOException {
    // The default block size is 2 * 1024 = 2048 bytes.
    this.writeTo(out, 2 * 1024);
  }
  

  /**
   * Write the data to output stream.
   *
   * @param out The output stream to write the data to.
   */
  @Override
  public void writeTo(OutputStream out, int blockSize) throws IOException {
    this.blockSize_ = blockSize;
    
    try {
      // first write the stored SMimeBodyPart, if there is any, to a discarding stream to compute the digests
      if(this.bodyPart != null && !this.bodyPart.isWritten()) {
        this.bodyPart.writeTo(new OutputStream() {
          @Override
          public void write(int b) {
          }

          @Override
          public void write(byte[] b, int off, int len) {
          }
        });
      }
      super.writeTo(out, blockSize);
    } catch(Exception ex) {
      throw new IOException(ex.toString());
    }  
  }
  
}
