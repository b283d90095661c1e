package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.KeyIdentifier;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.Utils;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.crypto.SecretKey;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePartDataSource;

/**
 * Class used to encrypt/decrypt email contents into/from EnvelopedData
 * objects.
 */
public class EncryptedContent extends SMimeContent {

  
  //////////////
  // fields
  //////////////
  
  
  private static final String ENVELOPED_DATA_TYPE = "enveloped-data";
  
  /**
   * Null until a recipient, algorithm or originator info is set, or until enveloped data is parsed
   * from a data source; methods that need it either throw or return an empty default while it is
   * null.
   */
  private SMimeEncrypted encrypted;
  
  
  
  //////////////////////
  // public constructors
  //////////////////////

  
  /**
   * Create an empty EncryptedContent object.
   */
  public EncryptedContent() {
    super();
    // The content type must exist before setSMimeType() runs, because that call adds the
    // smime-type parameter to it.
    this.contentType = new ContentType("application", SMimeParameters.pkcs7MimeType, null); //$NON-NLS-1$    
    this.contentType.setParameter("name", "smime.p7m"); //$NON-NLS-1$
    this.setSMimeType();
  }

  
  /**
   * Create a new EncryptedContent object from clear text.
   */
  public EncryptedContent(CryptoContent content) throws MessagingException {
    this(); 
    // The clear text's own content type only labels the inner DataHandler; this object's content
    // type stays the one set by the empty constructor.
    this.setContent(content, content.getContentType());
    this.setSMimeType();
  }
  

  /**
   * Create a new EncryptedContent object from input stream.
   */
  public EncryptedContent(InputStream in) throws IOException {
    // The whole stream is parsed as a MIME message, and its body becomes the data source holding
    // the enveloped data.
    this(new MimePartDataSource(SMimeUtil.parseMimeMessage(in)));
  }
  
  
  
  /**
   * Create a new EncryptedContent object from a DataSource.
   */
  public EncryptedContent(DataSource ds) throws IOException {
    this();
    // The enveloped data is parsed right away. The source is also kept so that writeTo() can copy
    // the raw bytes unchanged.
    this.encrypted = new SMimeEncrypted(ds.getInputStream());
    this.dataSource = ds;
    try {
      // If the source's content type cannot be parsed, the default set by this() is kept.
      this.contentType = new ContentType(ds.getContentType());
    } catch (Exception ex) {/* ignored */}
  }
  
  
  
  ////////////////////
  // public methods
  ////////////////////
  

  /**
   * Add and setup a new recipient. This method automatically creates 
   * the EnvelopedData object.
   * 
   * @return The key actually used to encrypt the data for this recipient.
   * @throws SMimeException If the recipient cannot be set up.
   */
  public KeyPair addRecipient(X509Certificate recipient, AlgorithmID keyEncryptionAID,
                              AlgorithmID contentEncryptionAID, 
                              int keyLength) throws SMimeException {
    if(this.encrypted == null) this.encrypted = new SMimeEncrypted();
    // Any change to the envelope clears the data source, so that writeTo() encrypts again instead
    // of copying the old raw bytes.
    this.dataSource = null;
    return this.encrypted.addRecipient(recipient, keyEncryptionAID, contentEncryptionAID, keyLength);
  }
  

  /**
   * Add a new recipient using some RecipientInfo.
   */
  public void addRecipient(RecipientInfo ri) {
    if(this.encrypted == null) this.encrypted = new SMimeEncrypted();
    this.encrypted.addRecipientInfo(ri);
    this.dataSource = null;
  }
  

  /**
   * Add a new recipient to the list of recipients for the email content.
   * 
   * @param recipient The X509Certificate of the recipient.
   * @param keyEncryptionAID The AlgorithmID of the key-encryption algorithm the recipient 
   *   uses to wrap the key. 
   */
  public void addRecipient(X509Certificate recipient, AlgorithmID keyEncryptionAID) {
    if(this.encrypted == null) this.encrypted = new SMimeEncrypted();
    this.encrypted.addRecipient(recipient, keyEncryptionAID);
    this.dataSource = null;
  }


  /**
   * Decrypt the encryption key included in the EnvelopedData object using the
   * given recipient information and own private key.
   * 
   * @param key The recipient's PrivateKey.
   * @param recipientSpecifier The index of the recipient information
   *   for which the key shall be decrypted.
   * @return The decrypted encryption key.
   * @throws SMimeException If no EnvelopedData is included.
   */
  public SecretKey decryptSymmetricKey(Key key, int recipientSpecifier)
    throws InvalidKeyException, SMimeException {
    if(this.encrypted == null) {
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included"); //$NON-NLS-1$
    }
    return this.encrypted.decryptSymmetricKey(key, recipientSpecifier);
  }

  
  /**
   * Decrypt the encryption key included in the EnvelopedData object using the
   * given recipient information and own private key.
   * 
   * @param key The recipient's PrivateKey.
   * @param recipientSpecifier The KeyIdentifier of the recipient for whose recipient
   *   information the key shall be decrypted.
   * @return The decrypted encryption key.
   * @throws SMimeException If no EnvelopedData is included.
   */
  public SecretKey decryptSymmetricKey(Key key, KeyIdentifier recipientSpecifier)
    throws InvalidKeyException, SMimeException {
    if(this.encrypted == null) {
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included"); //$NON-NLS-1$
    }
    return this.encrypted.decryptSymmetricKey(key, recipientSpecifier);
  }

  
  /**
   * Decrypt the encryption key included in the EnvelopedData object using the
   * given certificate and own private key.
   * 
   * @param key The recipient's PrivateKey.
   * @param recipientCertificate The X509Certificate of the recipient for whose
   *   recipientInfo the key shall be decrypted.
   * @return The decrypted encryption key.
   * @throws SMimeException If no EnvelopedData is included.
   */
  public SecretKey decryptSymmetricKey(Key key, X509Certificate recipientCertificate)
    throws InvalidKeyException, SMimeException {
    if(this.encrypted == null) {
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included"); //$NON-NLS-1$
    }
    return this.encrypted.decryptSymmetricKey(key, recipientCertificate);
  }

  
  /**
   * Get an input stream containing the contents that have been encrypted.
   * 
   * @return An input stream containing the encrypted data.
   * @exception IOException If an I/O error occurs.
   */
  public InputStream getContentInputStream() throws IOException {
    InputStream in = null;
    PartWriterThread writerThread = null;
    // Without a clear-text DataHandler, the stream comes straight from the parsed envelope.
    if(this.dataHandler == null) {
      in = this.encrypted.getInputStream();
    } else if(super.message == null) {
      // no MimeMessage set for writing the content to the inputStream
      throw new NullPointerException("No message to read!"); //$NON-NLS-1$
    } else {
      try {
        // The clear-text message is written by a separate thread into the pipe. Reading and
        // writing both ends of a pipe in one thread blocks once the pipe buffer fills.
        PipedOutputStream out = new PipedOutputStream();
        in = new PipedInputStream(out);
        writerThread = new PartWriterThread(super.message, out);
        writerThread.start();
      } finally {
        // Only an exception the writer thread has already recorded at this point becomes an
        // IOException here.
        if(writerThread != null) {
          Throwable t = writerThread.getException();
          if(t != null) {
            throw new IOException("Error reading content: " + t.toString()); //$NON-NLS-1$
          }
        }
      } 
    }    
    return in;
  }

  
  /**
   * Get the data handler that was used for encrypting the contents of this
   * EncryptedContent object.
   */
  @Override
  public DataHandler getDataHandler() throws MessagingException {
    // The data handler is built lazily by parsing the decrypted stream as a MIME message. It stays
    // null while there is no envelope or the envelope yields no stream.
    if(this.dataHandler == null && this.encrypted != null) {
      InputStream in = this.encrypted.getInputStream();
      if(in != null) {
        in = new BufferedInputStream(in);
        // When a temp directory is configured, the decrypted content is buffered there, and the
        // MimeMessage reads from that copy.
        if(SMimeParameters.isTempDirectorySet()) {
          try {
            // buffer the decrypted contents in the temp directory
            in = SMimeUtil.bufferToTempStream(in);
          } catch(IOException ex) {
            throw new MessagingException(ex.toString());
          }
        } 
        // The message is kept so that getContentInputStream() and writeTo() can write the clear
        // text out again.
        super.message = new MimeMessage(null, in);
        this.dataHandler = super.message.getDataHandler();
      }
    }
    return this.dataHandler;
  }

  
  /**
   * Get the AlgorithmID of the algorithm used to perform the encryption.
   * 
   * @return The AlgorithmID of the encryption algorithm specified in the
   * EncryptedContentInfo, or null if no EnvelopedData is included.
   * @see EncryptedContentInfoStream
   */
  public AlgorithmID getEncryptionAlgorithm() {
    AlgorithmID aid = null;
    if(this.encrypted != null) {
      EncryptedContentInfoStream eci = this.encrypted.getEncryptedContentInfo();
      if(eci != null) {
        aid = eci.getContentEncryptionAlgorithm();
      }
    }
    return aid;
  }

  
  /**
   * Get the originator information included with this email contents.
   * 
   * @return The OriginatorInfo included in the EnvelopedData object 
   * or null if there's not any.
   */
  public OriginatorInfo getOriginatorInfo() {
    OriginatorInfo oi = null;
    if(this.encrypted != null) oi = this.encrypted.getOriginatorInfo();
    return oi;
  }
  
  
  /**
   * Get the index of the recipient information in the list of recipient information
   * items for the given recipient. 
   * 
   * @return The index of the recipient information, or -1 if no
   * EnvelopedData is included.
   */
  public int getRecipientInfoIndex(X509Certificate recipient) {
    return (this.encrypted != null)
      ? this.encrypted.getRecipientInfoIndex(recipient)
      : -1;
  }

  
  /**
   * Get the list of recipients that have already been set up.
   * 
   * @return An array containing all current recipients, or an empty
   * array if no EnvelopedData is included.
   */
  public RecipientInfo[] getRecipientInfos() {
    RecipientInfo[] ris = null;
    if(this.encrypted == null) ris = new RecipientInfo[0];
    else ris = this.encrypted.getRecipientInfos();

    return ris;    
  }
  
  
  /**
   * Get the S/MIME type of this object.
   * @return Always ENVELOPED_DATA_TYPE.
   * @see #ENVELOPED_DATA_TYPE
   */
  @Override
  public String getSMimeType() {
    return EncryptedContent.ENVELOPED_DATA_TYPE;
  }
  
  
  /**
   * Set the algorithm to be used for encrypting the data.
   */
  public void setEncryptionAlgorithm(AlgorithmID keyEncryptionAID, 
                                     int keyLength) throws NoSuchAlgorithmException {
    if(this.encrypted == null) this.encrypted = new SMimeEncrypted();
    // The envelope is set up with a newly generated key of keyLength for the given algorithm.
    this.encrypted.setupWithGeneratedKey(keyEncryptionAID, keyLength, null);
    this.dataSource = null;
  }
  
  
  /**
   * Set the algorithm and the secret key to be used for encrypting the data.
   */
  public void setEncryptionAlgorithm(AlgorithmID contentEncryptionAID, 
                                     SecretKey key) throws NoSuchAlgorithmException {
    if(this.encrypted == null) this.encrypted = new SMimeEncrypted();
    this.encrypted.setupWithKey(contentEncryptionAID, key, null);
    this.dataSource = null;
  }
  
  
  /**
   * Set the headers used in the MimePart.
   */
  @Override
  public void setHeaders(Part part) {
    try {
      part.setDisposition("attachment"); //$NON-NLS-1$
      part.setFileName("smime.p7m");    //$NON-NLS-1$
      // The enveloped data is binary, so the part is sent base64 encoded.
      part.setHeader("Content-Transfer-Encoding", "base64"); //$NON-NLS-1$ //$NON-NLS-2$
    } catch (MessagingException ex) {
      // setHeaders() declares no checked exception, so the failure is rethrown unchecked.
      throw new InternalErrorException(ex);
    }
  }
  
  
  /**
   * Set the originator information. This method automatically creates 
   * the EnvelopedData object if necessary.
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    if(this.encrypted == null) this.encrypted = new SMimeEncrypted();
    // Unlike the other setters, this one does not clear dataSource. An object read from a data
    // source therefore still writes its original bytes.
    this.encrypted.setOriginatorInfo(originatorInfo);
  }
  
  
  /**
   * Set the recipients list. This method automatically creates 
   * the EnvelopedData object.
   */
  public void setRecipients(RecipientInfo[] recipients) {
    if(this.encrypted == null) this.encrypted = new SMimeEncrypted();
    this.encrypted.setRecipientInfos(recipients);
    this.dataSource = null;
  }
  
  
  /**
   * Set the S/MIME type.
   */
  public void setSMimeType() {
    this.contentType.setParameter("smime-type", EncryptedContent.ENVELOPED_DATA_TYPE); //$NON-NLS-1$
  }
  
  
  /**
   * Setup the cipher used for encryption with the given encryption key.
   * 
   * @throws SMimeException If no EnvelopedData is included or the cipher
   * setup fails.
   */
  public void setupCipher(Key key) throws InvalidKeyException, 
                                          NoSuchAlgorithmException,
                                          SMimeException {
    if(this.encrypted == null) {
      throw new SMimeException("Cannot setup cipher; no EnvelopedData included"); //$NON-NLS-1$
    }
    try {
      this.encrypted.setupCipher(key);
    } catch(InvalidKeyException ex) {
      // InvalidKeyException passes through unchanged; every other failure is reported as an
      // SMimeException.
      throw ex;
    } catch(Exception ex) {
      throw new SMimeException("Cipher setup error: " + ex.toString()); //$NON-NLS-1$
    }
  }

  
  /**
   * Write the data to output stream.
   * If the object was created from a data source, the raw data is simply
   * copied to the output stream. Otherwise the clear text content is
   * encrypted and written out.
   */
  public void writeTo(OutputStream out) throws MessagingException, IOException {
    // Raw copy path: the bytes are written exactly as read from the data source, with no
    // re-encryption.
    if(this.dataSource != null) {
      // data was set/read from data source -> simply copy raw data to the output stream
      InputStream in = this.dataSource.getInputStream();
      // A source that yields no stream falls through to encrypting the clear text.
      if(in != null) {
        try {
          Utils.copyStream(in, out, new byte[8192]);
        } finally {
          if(in != null) {
            try {
              in.close(); 
            } catch (IOException ex) {}
          }
        }
        return;
      }
    }
    
    if(this.dataHandler == null || super.message == null) {
      // not possible to encrypt message -> clear text missing
      throw new NullPointerException("Cannot send message! No content data available!"); //$NON-NLS-1$
    }
    if(this.encrypted == null) {
      // encryption params not set up
      throw new NullPointerException("Cannot encrypt message! Missing encryption information (algorithm, recipientInfo...)"); //$NON-NLS-1$
    }
    
    // The cipher is reset before each write, so a repeated writeTo() starts from a fresh cipher
    // state.
    try { this.encrypted.resetCipher(); } catch(NoSuchAlgorithmException ex) {
      throw new MessagingException("Cannot encrypt message; cipher setup error: " + ex.toString()); //$NON-NLS-1$
    }
  	    
    // The writer thread fills the pipe with the clear-text message while this thread encrypts from
    // the other end.
    PipedOutputStream pipeout = new PipedOutputStream();
    InputStream in = new PipedInputStream(pipeout);
    PartWriterThread writerThread = new PartWriterThread(super.message, pipeout);
    writerThread.start();
    try {
      this.encrypted.setInputStream(in);
      this.encrypted.writeTo(out); 
    } catch (Exception ex) {
      throw new MessagingException(ex.toString());
    } finally {
      if(in != null) {
        try { in.close(); } catch(IOException ex) {}
      }
      if(writerThread != null) {
        // An error recorded by the writer thread is thrown from the finally block, so it replaces
        // any exception from the try block.
        Throwable t = writerThread.getException();
        if(t != null) {
          throw new MessagingException(t.toString());
        }
      }
    }
  }
  
}
