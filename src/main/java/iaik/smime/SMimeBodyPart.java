package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.OutputStreamHashEngine;
import iaik.cms.SecurityProvider;
import iaik.utils.InternalErrorException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * A MimeBodyPart to be used with SMimeMultipart.
 */
public class SMimeBodyPart extends MimeBodyPart {
  
  
  //////////////
  // fields
  //////////////
  
  
  private static boolean debugEnabled = 
    DebugCMS.getDebugMode() && SMimeBodyPart.debugEnabled;
    
  /**
   * Canonicalizes the data written to the output stream.
   */
  private Canonicalizer canonicalizer;
  
  /**
   * Whether the output is canonicalized when written.
   */
  private boolean useCanonicalization = true;
  
  /**
   * Set once this part has been written.
   */
  private boolean written = false;
  
  /**
   * Whether setDataHandler() checks for plain MimeMultipart contents.
   */
  private boolean checkForSMimeParts;
  
  /**
   * When set, writing this part computes the signer's message digests from the bytes written.
   */
  private JMailSMimeSigned signer;
  
  ////////////////////////////////////
  // constructor
  ///////////////////////////////////
  
  
  /**
   * Creates an empty SMimeBodyPart.
   */
  public SMimeBodyPart() {
    super();
    this.checkForSMimeParts = SMimeParameters.getCheckForSMimeParts();
  }
  
  
  /**
   * Non-public constructor creating a body part whose message digests
   * are computed for the given signer when written.
   */
  SMimeBodyPart(DataHandler dh, JMailSMimeSigned signer) {
    this.signer = signer;
    // Assigning dh directly bypasses setDataHandler() and its multipart check.
    this.dh = dh;
    this.checkForSMimeParts = SMimeParameters.getCheckForSMimeParts();
  }
    
  
  /**
   * This constructor constructs a MimeBodyPart from an InternetHeaders object 
   * and a byte array. Note that the byte[] is not copied, but used directly as 
   * the content for this part and the headers are stored internally. As a result,
   * subsequent changes to headers and content affect this body part directly.
   * 
   * @param headers the headers.
   * @param content byte array containing the content
   */
  public SMimeBodyPart(InternetHeaders headers, byte[] content) 
    throws MessagingException {
    super(headers, content);
    this.checkForSMimeParts = SMimeParameters.getCheckForSMimeParts();
  }

  /*
   * Non-public methods
   */
  
  
  void setCanonicalizer(Canonicalizer canonicalizer) {
    this.canonicalizer = canonicalizer;
  }
  
  
  boolean isWritten() { 
    return this.written; 
  }
  
  
  ////////////////////
  // public methods
  ////////////////////
  
  
  /**
   * If set, the setDataHandler() will check the contents of the DataHandler.
   * If the DataHandler of a multipart part returns a plain MimeMultipart
   * an exception will be thrown. 
   */
  public void checkForSMimeParts(boolean checkForSMimeParts) {
    this.checkForSMimeParts = checkForSMimeParts;
  }


  /**
   * Set a new DataHandler object to manage this MimeBodyPart's content.
   * If checkForSMimeParts is true, first perform a check to avoid that
   * a MimeMultipart is added instead of SMimeMultipart. 
   */
  @Override
  public void setDataHandler(DataHandler handler) throws MessagingException {
    if(this.checkForSMimeParts){
      String contenttype = this.getContentType();
      // The check uses this part's current content type. It only applies when that type starts
      // with "multipart".
      if(contenttype != null && contenttype.startsWith("multipart")) { //$NON-NLS-1$
        Object contents = null;
        try {
          contents = handler.getContent();
        } catch(IOException e) {
          throw new MessagingException("Error accessing content of DataHandler: " + e.toString()); //$NON-NLS-1$
        }
        // SignedContent and SMimeMultipart pass; any other MimeMultipart is rejected.
        if((contents instanceof MimeMultipart) && 
            !(contents instanceof SignedContent) &&
            !(contents instanceof SMimeMultipart)){
          throw new MessagingException("Please use SMimeMultipart instead of MimeMultipart!"); //$NON-NLS-1$
        }
      }
    }
    super.setDataHandler(handler);
  }

  
  /**
   * Write the data to output stream.
   * If canonicalization is used, the content is written through
   * the canonicalizer; if a signer is set, its message digests are
   * computed from the written data.
   */
  @Override
  public void writeTo(OutputStream out) throws MessagingException, IOException {
    
    // The flag is set before writing. Even a failed write marks the part as written, so
    // JMailSMimeSigned will not write it again.
    this.written = true;
    
    if (!this.useCanonicalization) {
      super.writeTo(out);
    } else {
      if (this.canonicalizer == null) {
        // The global canonicalizer is taken at the first write if none was set.
        this.canonicalizer = SMimeParameters.getCanonicalizer();
      }
      
      String contentType = this.getContentType();
      
      try {
        if (this.signer != null) {
          // calculate the message digests
          AlgorithmID[] messageDigestAlgorithms=
            this.signer.getDigestAlgorithms();
          
          OutputStreamHashEngine[] engines = 
            new OutputStreamHashEngine[messageDigestAlgorithms.length];
          
          SecurityProvider provider=SecurityProvider.getSecurityProvider(); 
                   
          // Each hash engine wraps the stream of the previous one, so every byte written passes
          // through all digests before reaching out.
          for (int i=0; i<messageDigestAlgorithms.length; i++) {
            // chain a hash engine onto the output stream
            engines[i] = provider.getOutputStreamHashEngine(messageDigestAlgorithms[i],
                                new BufferedOutputStream(out));
            out = engines[i].getOutputStream();
          }
          
          // Multipart content is written without canonicalization. The digests cover exactly the
          // bytes sent.
          if(contentType != null && contentType.startsWith("multipart")) { //$NON-NLS-1$
            // No content transfer encoding has to be used for multipart                        
            super.writeTo(out); 
          } else {
            String encoding =this.getEncoding();          
            out = this.canonicalizer.canonicalizeOutputStream(out, contentType,
                                                              encoding);
            super.writeTo(out);
          }

          // add message-digests to the signatures
          for (int i=0; i<engines.length; i++) {            
             // force creating new digests
             this.signer.clearSignatures(false, true);
             // Digests are set on the signer only after the whole part has been written.
             this.signer.setMessageDigest(messageDigestAlgorithms[i], engines[i].getHash());
          }
          
        } else {
          String encoding =this.getEncoding();
          // Without a signer, the output is only canonicalized, with no digests computed.
          out = this.canonicalizer.canonicalizeOutputStream(
              new BufferedOutputStream(out), contentType, encoding);
          super.writeTo(out);
        }
      } catch(NoSuchAlgorithmException ex) {
        // A digest algorithm named by the signer is expected to be available, so its absence is
        // rethrown unchecked.
        throw new InternalErrorException(ex);
      }
    }
  }

}
