package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 * The CMS DigestedData type.
 * This class writes a DigestedData encoding to an output stream while the
 * content is written to it. If no SecurityProvider is set, one is requested
 * from SecurityProvider.getSecurityProvider().
 */
public class DigestedDataOutputStream extends
    OutputStream
{
    
  /**
   * Specification of a mode in which no encapsulated content is inserted
   * into the DigestedData encoding. The user has to add content separately.
   */
  public final static int EXPLICIT = 2;
    
  /**
   * Specification of a mode in which an encapsulated content is inserted
   * into the DigestedData encoding.
   */
  public final static int IMPLICIT = 1;
    
  private static boolean debug
      = DebugCMS.getDebugMode() && DigestedDataOutputStream.debug;

  /**
   * The digested data version.
   */
  private int version = 0;
    
  /**
   * The mode to be used.
   */
  private int mode = IMPLICIT;
  
  
  private boolean passThroughClose = true;
    
  /**
   * The optional SecurityProvider.
   */
  private SecurityProvider securityProvider;

  /**
   * The type of the encapsulated content.
   */
  private ObjectID contentType;
    
  /**
   * The digest algorithm  
   */
  private AlgorithmID digestAlgorithm;
    
  /**
   * The stream receiving the encapsulated content, wrapped by the hash engine.
   */
  private OutputStream contentOutput;

  /**
   * The hash engine to create the digest
   */
  private OutputStreamHashEngine hashEngine;
  
  /**
   * The digest
   */
  private byte[] digest;
  
  
  private boolean headerWritten;

  /**
   * The stream to which the DigestedData encoding is written.
   */
  private OutputStream output;

  /**
   * Create an empty DigestedDataOutputStream.
   */
  private DigestedDataOutputStream() {
  }


  /**
   * Constructor for creating a DigestedData object with encapsulated content.
   * @param contentType   the type of the encapsulated content.
   * @param output        the output stream to which the digested data (i.e. the
   *                      encapsulated content) will be written.
   * @param digestAlgorithm  the message digest algorithm to use.
   * @param mode          the data creation mode. Either {@link #IMPLICIT} or 
   *                      {@link #EXPLICIT}.
   * @throws CMSException if an exception occurs while initializing the digest 
   *         engine. 
   * @exception NullPointerException if <code>output</code> or 
   *            <code>digestAlgorithm</code> is <code>null</code>.
   * @throws IllegalArgumentException if <code>mode</code> is neither 
   *            {@link #IMPLICIT} nor {@link #EXPLICIT}.
   */
  public DigestedDataOutputStream(ObjectID contentType, OutputStream output,
    AlgorithmID digestAlgorithm, int mode)
  throws CMSException {
    this(contentType, output, digestAlgorithm, mode, null);
  }
        
  /**
   * Constructor for creating a DigestedData object with encapsulated content.
   * @param contentType   the type of the encapsulated content.
   * @param output        the output stream to which the digested data (i.e. the
   *                      encapsulated content) will be written.
   * @param digestAlgorithm  the message digest algorithm to use.
   * @param mode          the data creation mode. Either {@link #IMPLICIT} or 
   *                      {@link #EXPLICIT}.
   * @param securityProvider to be used for cryptographic operations. If
   *                      <code>null</code>,
   *                      {@link SecurityProvider#getSecurityProvider()} is
   *                      used.
   * @throws CMSException if an exception occurs while initializing the digest 
   *         engine. 
   * @exception NullPointerException if <code>output</code> or 
   *            <code>digestAlgorithm</code> is <code>null</code>.
   * @throws IllegalArgumentException if <code>mode</code> is neither 
   *            {@link #IMPLICIT} nor {@link #EXPLICIT}.
   */
  public DigestedDataOutputStream(ObjectID contentType, OutputStream output,
    AlgorithmID digestAlgorithm, int mode, SecurityProvider securityProvider)
  throws CMSException {
    this();
                
    if (digestAlgorithm == null) {
      throw new NullPointerException("No digestAlgorithm specified!");
    }
    if ((mode != IMPLICIT) && (mode != EXPLICIT)) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode +
      "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT + " (explicit)");
    }                        
    if (output == null) {
      throw new NullPointerException("Output stream must not be null!");
    }

    this.securityProvider = securityProvider;
    this.contentType = contentType;
    this.contentOutput = (mode == IMPLICIT) ?  
        new DataOutputStream(output, false) : 
        new NullOutputStream();
    this.mode = mode;
    this.output = output;
    this.digestAlgorithm = (AlgorithmID)digestAlgorithm.clone();

    if (!this.contentType.equals(ObjectID.cms_data)) { 
      version = 2;
    }

    try {
      initHashEngine(this.digestAlgorithm);
    } catch (NoSuchAlgorithmException ex) {
      throw new CMSException(ex.toString());
    }
 }


 
  
  private void writeHeader() throws IOException {
      if (headerWritten) {
          return;
      }
      
      // write fake zero length SEQUENCE
      output.write(new byte[0]);
        
      // version
      output.write(DerCoder.encode(new INTEGER(version)));
      // digestAlgorithm
      output.write(DerCoder.encode(digestAlgorithm.toASN1Object()));
      
      // write fake zero length SEQUENCE
      output.write(new byte[0]);
      
      // write contentType
      output.write(DerCoder.encode(contentType));
      if (mode == IMPLICIT) {
          // write fake zero length CONTEXT-SPECIFIC 0
          output.write(new byte[0]);
      }
      headerWritten = true;
  }
  
  
  /**
   * The constructor for creating a DigestedData object with encapsulated 
   * content.
   * The content type will be set to "id-data"
   * @param output  the output stream to which the digested data (i.e. the
   *                encapsulated content) will be written.
   * @param digestAlgorithm  the message digest algorithm to use.
   * @param mode          the data creation mode. Either {@link #IMPLICIT} or 
   *                      {@link #EXPLICIT}.
   * @throws CMSException if an exception occurs while initializing the digest 
   *         engine. 
   * @exception NullPointerException if <code>output</code> or 
   *            <code>digestAlgorithm</code> is <code>null</code>.
   * @throws IllegalArgumentException if <code>mode</code> is neither 
   *            {@link #IMPLICIT} nor {@link #EXPLICIT}.
   */
  public DigestedDataOutputStream(OutputStream output, AlgorithmID digestAlgorithm, 
    int mode)
  throws CMSException {
      this(ObjectID.cms_data, output, digestAlgorithm, mode, null);
  }


  private void initHashEngine(AlgorithmID digestAlgo) throws NoSuchAlgorithmException {
    SecurityProvider secProv = securityProvider;
    if (secProv == null) {
      secProv = SecurityProvider.getSecurityProvider();
    }
    hashEngine = secProv.getOutputStreamHashEngine(digestAlgo, contentOutput);
    contentOutput = hashEngine.getOutputStream();
  }


  /**
   * Closes the digest calculation and writes the remaining encoding.
   * @throws IOException if an error occurs while writing to the output stream.
   * @throws IOException if the hash engine is not correctly initialized,
   *         and also no digest was set.
   */
  public void close() throws IOException {
      writeHeader();
      
      // close the encapsulated content stream
      contentOutput.close();
 
      if (mode == IMPLICIT) {
          // it is 2 byte
          output.write(new byte[2]);
      } 
      
      // it is 2 byte
      output.write(new byte[2]);
      
      if (digest == null) {
        // calculate the digest
        if (hashEngine == null) {
          throw new IOException("Message Digest not initialized!");
        }
        digest = hashEngine.getHash();
      }
      // write digest
      output.write(DerCoder.encode(new OCTET_STRING(digest)));
      
      // it is 2 byte
      output.write(new byte[2]);
      
      if (passThroughClose) { 
        output.close();
      }
  }
 
  
  /**
   * Writes the header, if not yet done, and flushes the output stream of 
   * the underlying hash engine.
   * @throws IOException on flush error.
   */
  public void flush()
  throws IOException {
      writeHeader();
      contentOutput.flush();
  }
  

  /**
   * Gets the digest value.
   * If the digest was computed on close or set, it is returned.
   * @return the digest value or <code>null</code>, if no digest is associated
   *         with this encapsulated content.
   * @see #setDigest
   */
  public byte[] getDigest () {
      return digest;
  }

  /**
   * Getter for property securityProvider.
   * @return the security provider that is associated with this object. 
   */
  public SecurityProvider getSecurityProvider () {
      return securityProvider;
  }

  /**
   * Getter for property version.
   * @return Value of property version.
   */
  public int getVersion () {
      return version;
  }

  /**
   * Returns <code>true</code>, if the underlying output stream should be closed
   * if a call to <code>close()</code> is done.
   * @return true, if close of this object should be passed to superior object.
   * @see #setPassThroughClose
   * @see #close
   */
  public boolean isPassThroughClose() {
    return passThroughClose;
  }


  /**
   * Set the digest value. 
   * If set, this value is written on <code>close()</code> instead of the
   * computed digest.
   * @param digest  the digest value, if known.
   * @see #getDigest
   */
  public void setDigest (byte[] digest) {
      this.digest = digest;
  }

  /**
   * Sets the flag, whether a call to close should be passed through 
   * ("forwarded") to the underlying output stream.
   * @param value true, if close call should be forwarded; otherwise false.
   * @see #close
   */
  public void setPassThroughClose(boolean value) {
    passThroughClose = value;
  }

  /**
   * Setter for property securityProvider.
   * @param secProv new value of property securityProvider.
   */
  public void setSecurityProvider (SecurityProvider secProv) {
      this.securityProvider = secProv;
  }

  /**
   * Returns a textual representation of this object.
   * @return the textual representation of this object.
   */
  public String toString() {
      return toString(false);
  }


  /**
   * The engine method for {@link #toString() toString}. 
   * @param oneLine print in one line (without CR).
   * @return this object as String.
   */
  public String toString(boolean oneLine) {
          StringBuffer result = new StringBuffer();
      
          result.append("Version: " + version + "\n");
          result.append("DigestAlgorithm: ");
          if (digestAlgorithm != null)
            result.append(digestAlgorithm.getName());
          result.append("\n");
          result.append("EncapsulatedContentInfo: {\n");
          Utils.printIndented("ContentType: " + contentType.getName()
              + (mode == IMPLICIT ? ", content included\n" : ", no content\n"), 
              true, result);
          result.append("}\n");
          result.append("Digest: ");
          if (digest != null) {
              result.append(Util.toString(digest));
          }
          return result.toString();
  }
    

    /**
     * Writes one byte to the hash engine.
     */
    public void write(int aByte)
    throws IOException {
        write(new byte[] {(byte)(aByte & 0xff)}, 0, 1);
    }


    /**
     * Write bytes to the underlying hash engine.
     */
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    /**
     * Write bytes to the underlying hash engine.
     */
    public void write(byte[] buffer, int offset, int length) throws IOException {
    	writeHeader();
        contentOutput.write(buffer, offset, length);
    }
}
