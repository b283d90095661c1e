/*
 * Encrypts written data with a content-encryption cipher and emits it as a BER
 * encrypted-content-info: an indefinite-length SEQUENCE header, the content type and the algorithm
 * identifier, then the ciphertext through a DataOutputStream, then an end-of-contents marker. One
 * of the setupCipher methods must be called before the first write, flush or close, since the
 * header encodes the algorithm they store and the cipher they create does the encryption. The
 * header is deferred to the first of those calls and written once; close finishes the cipher,
 * closes the content stream and terminates the SEQUENCE.
 */
package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

class EncryptingOutputStream
  extends OutputStream
{
  /**
   * Content stream layered over out; ciphertext goes here, while header and terminator bytes go
   * straight to out.
   */
  private OutputStream dataOut;
  private OutputStream out;

  private AlgorithmID contentEncryptionAlgorithm;
  private ObjectID contentType;
  
  private Cipher cipher;
  
  /**
   * Set once the header bytes reach out, so writeHeader emits them only once.
   */
  private boolean headerWritten;
  private boolean passThroughClose = true;

  private SecurityProvider provider;


  static {
    DebugCMS.getDebugMode();
  }


  private EncryptingOutputStream()
  {
    
  }


  public EncryptingOutputStream(ObjectID contentType, OutputStream out)
  {
    this();
    this.contentType = contentType;
    this.out = out;
    dataOut = new DataOutputStream(out, false, 0, true);
  }
  

  /**
   * 0x30 0x80 opens a SEQUENCE with indefinite length, matched by the two zero bytes close writes
   * after the content.
   */
  private void writeHeader()
    throws IOException
  {
    if (!headerWritten) {
      // write encrypted-content-info header
      out.write(new byte[] { 0x30, (byte) 0x80 });
      out.write(DerCoder.encode(contentType));
      out.write(DerCoder.encode(contentEncryptionAlgorithm.toASN1Object()));
      headerWritten = true;
    }
  }


/**
 * If not explicitly set to false (using method setPassThroughClose(false))
 * closing this outputStream will also close the OutputStream containing
 * the result of the encryption operation.
 */
  public void close()
    throws IOException
  {
    writeHeader();
    byte[] finalBytes;
    try {
      // doFinal releases input the cipher still holds plus any padding; failures are rethrown as
      // IOException with the cause's text.
      finalBytes = cipher.doFinal();
    } catch (Exception e) {
      throw new IOException(e.toString());
    }
    if ((finalBytes != null) && (finalBytes.length > 0)) {
      dataOut.write(finalBytes);
    }
    // The content stream is closed before the end-of-contents bytes so that they follow the
    // complete content.
    dataOut.close();
    out.write(new byte[] { 0, 0 });
    if (passThroughClose) {
      out.close();
    }
  }
  
  
  /**
   * Forces the header out even when nothing has been written yet.
   */
  public void flush()
    throws IOException
  {
    writeHeader();
    dataOut.flush();
  }


  public SecurityProvider getSecurityProvider()
  {
    return provider;
  }


  public boolean isPassThroughClose()
  {
    return passThroughClose;
  }

  
  public void setPassThroughClose(boolean passThroughClose)
  {
    this.passThroughClose = passThroughClose;
  }
  
  
  public void setSecurityProvider(SecurityProvider provider)
  {
    this.provider = provider;
  }
  
  
  public SecretKey setupCipher(AlgorithmID contentEncryptionAlgorithm)
    throws NoSuchAlgorithmException
  {
    return setupCipher(contentEncryptionAlgorithm, -1);
  }
  
  
  /**
   * Generates a fresh key through the provider (the -1 from the one-argument form is passed
   * through unchanged) and sets up the cipher with no parameters; init failures surface as
   * NoSuchAlgorithmException. The key is returned because this stream does not keep it apart from
   * the cipher.
   */
  public SecretKey setupCipher(AlgorithmID contentEncryptionAlgorithm, int keyLength)
    throws NoSuchAlgorithmException
  {
    SecurityProvider prov = (provider != null) ? provider : SecurityProvider.getSecurityProvider();
    SecretKey sk = prov.generateKey(contentEncryptionAlgorithm, keyLength);
    try {
      setupCipher(contentEncryptionAlgorithm, sk, (AlgorithmParameterSpec) null);
    } catch (InvalidKeyException ike) {
      // shouldn't happen
      throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: " + ike.toString());
    } catch (InvalidAlgorithmParameterException iape) {
      // shouldn't happen
      throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: " + iape.toString());
    }
    return sk;
  }
  
  
  public void setupCipher(AlgorithmID contentEncryptionAlgorithm, Key key, AlgorithmParameters params)
    throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException
  {
    SecurityProvider prov = (provider != null) ? provider : SecurityProvider.getSecurityProvider();
    // A clone is stored and passed to the provider, so later changes to the caller's AlgorithmID
    // don't alter the header.
    this.contentEncryptionAlgorithm = (AlgorithmID) contentEncryptionAlgorithm.clone();
    cipher = prov.getCipher(this.contentEncryptionAlgorithm, Cipher.ENCRYPT_MODE, key, params);
  }


  public void setupCipher(AlgorithmID contentEncryptionAlgorithm, Key key, AlgorithmParameterSpec params)
    throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException
  {
    SecurityProvider prov = (provider != null) ? provider : SecurityProvider.getSecurityProvider();
    this.contentEncryptionAlgorithm = (AlgorithmID) contentEncryptionAlgorithm.clone();
    cipher = prov.getCipher(this.contentEncryptionAlgorithm, Cipher.ENCRYPT_MODE, key, params);
  }


  public String toString()
  {
    StringBuffer out = new StringBuffer();
    out.append("ContentType: " + contentType.getName() + "\n");
    out.append("ContentEncryptionAlgorithm: " + contentEncryptionAlgorithm + "\n");
    return out.toString();
  }


  /**
   * Only the low 8 bits of b are encrypted.
   */
  public void write(int b)
    throws IOException
  {
    write(new byte[] { (byte) (b & 0xFF) }, 0, 1);
  }
  

  public void write(byte[] b)
    throws IOException
  {
    write(b, 0, b.length);
  }
  

  /**
   * Cipher output may be empty while the cipher holds back input, so only non-empty results are
   * written.
   */
  public void write(byte[] b, int offset, int length)
    throws IOException
  {
    writeHeader();
    byte[] result = cipher.update(b, offset, length);
    if ((result != null) && (result.length > 0)) {
      dataOut.write(result);
    }
  }
  
  
}
