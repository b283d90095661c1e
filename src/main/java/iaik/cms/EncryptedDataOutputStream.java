package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

// Writes a CMS EncryptedData structure to an output stream: first the header
// with the version number, then the encrypted content written into this stream,
// and on close the optional unprotected attributes.
public class EncryptedDataOutputStream extends OutputStream { 


  private static boolean debug=DebugCMS.getDebugMode() && EncryptedDataOutputStream.debug;
  // The attributes of the data.
  private Attribute [] unprotectedAttributes;
  // Whether the header (sequence start and version) has already been written.
  private boolean headerWritten;

  // The EncryptedData version. The default is 0, but if unprotected
  // attributes are used, the version is 2.
  private int version = 0;
  // should the stream be closed upon a call to our close()?
  private boolean passThroughClose = true;
  // Needed internally to write them to.
  private OutputStream output;

  // The security provider.
  private SecurityProvider securityProvider;
  // Encrypts the written content into the output stream.
  private EncryptingOutputStream contentStream;
    
  /**
   * Don't allow uninitialized creation.
   */
  private EncryptedDataOutputStream() {

  }

  /**
   * Constructor.
   * 
   * @param contentType The type of content.
   * @param output Where to write the data.
   */
  public EncryptedDataOutputStream(ObjectID contentType,
                                   OutputStream output) {
    this(contentType, output, (SecurityProvider) null);
  }

  /**
   * Constructor.
   * 
   * @param contentType The type of content.
   * @param output Where to write the data.
   * @param securityProvider The security provider, may be null.
   */
  public EncryptedDataOutputStream(ObjectID contentType,
      OutputStream output, SecurityProvider securityProvider) {
      this();
      this.output = output;
      this.securityProvider = securityProvider;
      this.contentStream = 
          new EncryptingOutputStream(contentType, output);
      // The content stream must not close the shared output. close() still writes the attributes
      // and the closing end-of-contents bytes after it.
      this.contentStream.setPassThroughClose(false);
      this.contentStream.setSecurityProvider(securityProvider);
  }

  /**
   * Constructor.
   * 
   * @param output Where to write the data.
   */
  public EncryptedDataOutputStream(OutputStream output) {
      this(ObjectID.cms_data, output);
  }
  
  private AlgorithmParameterSpec createParameterSpec(AlgorithmID algID, int iterationCount) 
  throws InvalidParameterSpecException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    
    SecurityProvider prov = securityProvider != null 
      ? securityProvider
      : SecurityProvider.getSecurityProvider();
    SecureRandom random = prov.getSecureRandom();
    
    // Each call draws a fresh 8-byte salt, so two setups with the same password give different
    // keys.
    byte[] salt = new byte[8];
    random.nextBytes(salt);
  
    PBEParameterSpec pbeParamSpec 
      = new PBEParameterSpec(salt, iterationCount);
  
    // set proper encryption parameters
    ConstructedType asn = new SEQUENCE();
    asn.addComponent(new OCTET_STRING(salt));
    asn.addComponent(new INTEGER(BigInteger.valueOf(iterationCount)));
    // Mutates the caller's AlgorithmID: its parameters become SEQUENCE { salt, iterationCount }.
    // This is how the salt and count reach the encoded output.
    algID.setParameter(asn);
    
    return pbeParamSpec;
  }

  
    // Internally needed to write parts of the ASN structure.
  private void writeHeader() throws IOException {
      // The header is written only once, by the first write, flush or close. Its version is fixed
      // at that moment, so setUnprotectedAttributes must come before the first write to get
      // version 2 into the header.
      if (headerWritten)
          return;
      // Write an (indefinite) sequence.
      output.write(new byte [] { 0x30, (byte) 0x80});
      // Write version number.
      output.write(DerCoder.encode(new INTEGER(version)));
      headerWritten = true;
  }

  public void close () throws IOException {
      // Order on close: header, then the rest of the encrypted content, then the attributes, then
      // the end-of-contents bytes. Calling writeHeader first means a stream closed without any
      // write still starts with the sequence header.
      writeHeader();
      // Finish the encrypted content.
      contentStream.close();
      // Now write attributes if we have them.
      if ((unprotectedAttributes != null)
          && (unprotectedAttributes.length > 0)) {
          // Only a non-empty array is written, tagged [1]. An empty array writes nothing, yet
          // setUnprotectedAttributes has already set the version to 2.
          try {
              // Create the set.
              ASN1Object encodedSet = ASN.createSetOf(unprotectedAttributes);
              // Tag it as context specific [1].
              encodedSet = new CON_SPEC
                  (1, encodedSet,
                   true);
              // And encode it to the stream.
              output.write(DerCoder.encode(encodedSet));
          } catch (CodingException ce) {
              // Only the message text of the coding error is kept in the IOException.
              throw new IOException(ce.toString());
          }
      }
      // Close indefinite length sequence.
      output.write(new byte [] {0,0});
      // The two zero bytes just written end the indefinite-length sequence opened in writeHeader
      // (0x30 0x80).
      if (passThroughClose)
          output.close();
  } 

    public void flush() throws IOException {
        // Flushing forces the header out before any buffered content.
        writeHeader();
        contentStream.flush();
    }


  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  public int getVersion() {
    return version;
  }

  // Should the stream be closed with the next close()?
  public boolean isPassThroughClose() {
      return passThroughClose;
  }

  /**
   * Should the underlying stream be closed with the next close()?
   * 
   * @param passClose if true, the stream is closed with next close()
   */
  public void setPassThroughClose(boolean passClose) {
      this.passThroughClose = passClose;
  }

  /**
   * Set security provider. 
   * 
   * @param securityProvider the security provider 
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
    // A provider already set on the content stream is kept; only a missing one is filled in.
    if ((contentStream != null)
        && (contentStream.getSecurityProvider() == null))
        contentStream.setSecurityProvider(securityProvider);
  }

  /**
   * Set unprotected attributes.
   *
   * @param attributes the attributes
   */
  public void setUnprotectedAttributes(Attribute [] attributes) {
      // null gives version 0. Any non-null array, even an empty one, gives version 2.
      unprotectedAttributes = attributes;
      // Version 2 if unprotected attributes are present.
      if (unprotectedAttributes != null)
          version = 2;
      else
          version = 0;
  }


  /**
   * Initialize the cipher.
   * 
   * @param algID Algorithm ID
   * @param key the key
   * @param paramSpec the parameters
   * @throws InvalidKeyException If an error occurs during cipher initialization
   * @throws NoSuchAlgorithmException if the algorithm is not known.
   */
  public void setupCipher(AlgorithmID algID, Key key, 
      AlgorithmParameterSpec paramSpec) 
      throws InvalidKeyException, NoSuchAlgorithmException {
      try {
          contentStream.setupCipher(algID, key, paramSpec);
      } catch (InvalidAlgorithmParameterException iape) {
          // Parameter problems are reported to the caller as InvalidKeyException.
          throw new InvalidKeyException(iape.toString());
      }
  }

  /**
   * Initialize the cipher.
   * 
   * @param algID Algorithm ID
   * @param charPwd the key as character array
   * @throws InvalidKeyException If an error occurs during cipher initialization
   * @throws NoSuchAlgorithmException if the algorithm is not known.
   */
  public void setupCipher(AlgorithmID algID, char[] charPwd) 
      throws InvalidKeyException, NoSuchAlgorithmException {
      // Use the default number of iterations.
      setupCipher(algID, charPwd, 2000);
  }

  /**
   * Initialize the cipher.
   * 
   * @param algID id of key encryption algorithm
   * @param charPwd the key as character array
   * @param iterationCount number of iterations of PBE algorithm
   * @throws InvalidKeyException If an error occurs during cipher initialization.
   * @throws NoSuchAlgorithmException if algorithm ID is not known.
   */
  public void setupCipher(AlgorithmID algID, char[] charPwd, int iterationCount) 
  throws InvalidKeyException, NoSuchAlgorithmException {
      
      SecurityProvider prov = securityProvider != null 
        ? securityProvider
        : SecurityProvider.getSecurityProvider();

      try {
          // The parameters are created and stored into algID before the key is derived and the
          // cipher set up.
          AlgorithmParameterSpec pbeParamSpec
              = createParameterSpec(algID, iterationCount);
          Key pbeKey = prov.getPBEKey(charPwd, algID);
          contentStream.setupCipher(algID, pbeKey, pbeParamSpec);
      } catch (Exception ex) {
          // Every failure, including an unknown algorithm, comes back as InvalidKeyException
          // carrying only the message.
          throw new InvalidKeyException("Error creating PBE key: " + ex.getMessage());
      }
  }


  public String toString() {
      return toString(false);
  }

  public String toString(boolean contentOnly) {
    StringBuffer sb = new StringBuffer();
    sb.append("Version: " + version + "\n");
    sb.append("EncryptedContentInfo: {\n");
    Utils.printIndented(contentStream.toString(), true, sb);
    sb.append("\n}");
    if ((unprotectedAttributes != null)
        && (unprotectedAttributes.length > 0)) {
        sb.append("\n" + "Unprotected attributes: " + "{\n");
        for (int i = 0; i < unprotectedAttributes.length; i++) {
            Utils.printIndented(unprotectedAttributes[i].toString(), false, sb);
        }
        sb.append("\n}");
    }


    return sb.toString();
  }

  // Write a single byte of content to be encrypted.
  public void write (int i) throws IOException {
      // Only the low 8 bits are kept, e.g. 0x1FF writes 0xFF.
      write(new byte [] { (byte) (i & 0xFF) }, 0, 1);
  }

  // Write content to be encrypted.
  public void write (byte [] buf) throws IOException {
      write(buf, 0, buf.length);
  }

  public void write (byte [] buf, int offset, int len) throws IOException {
      writeHeader();
      contentStream.write(buf, offset, len);
  }


}
