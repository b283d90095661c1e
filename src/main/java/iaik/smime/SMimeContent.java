package iaik.smime;

import iaik.DebugCMS;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

/**
 * This abstract class provides some methods common to all
 * S/MIME CryptoContents.
 */
public abstract class SMimeContent
  implements CryptoContent {
  
  
  /////////////
  // fields
  /////////////
  
  
  static boolean debugEnabled = 
    DebugCMS.getDebugMode() && SMimeContent.debugEnabled;
  
  /**
   * Reference for the current message either read form
   * message stream or constructed from a data source.
   */
  MimeMessage message;
  
  /**
   * MIME object's data source.
   */
  DataSource dataSource;
  
  /**
   * MIME object's data handler.
   */
  DataHandler dataHandler;
  
  
  /**
   * MIME object's content.
   */
  CryptoContent content;
  
  /**
   * The content's/data source's content type.
   */
  ContentType contentType;
  
  
  /**
   * Content headers to be applied to the message.
   */
  ContentHeaders headers;
  
  
  
  ///////////////////
  // constructor
  ///////////////////
  
  
  /**
   * Default constructor.
   */ 
  protected SMimeContent() {}
 
  
  ///////////////////////////////
  // package private methods
  ////////////////////////////////
  
  
  /**
   * Applies a DataHandler to this object.
   * If the DataHandler contains a MimeMessage, that message is used;
   * otherwise a new MimeMessage wrapping the DataHandler is created.
   * applyContentHeaders indicates whether the stored content headers
   * are applied to the message.
   */
  private void applyDataHandler(DataHandler dataH, boolean parseContent, 
                                boolean setMessage, boolean applyContentHeaders, 
                                Enumeration oldHeaders) throws MessagingException {
    
    boolean mimeMessage = false;

    this.dataHandler = dataH;

    if (parseContent) {
      // With parseContent, the crypto content is derived from the handler; otherwise the current
      // content is kept.
      this.content = SMimeParameters.getCryptoContent(this.dataHandler);
    }

    // we now have new contents --> backing source no valid anymore
    this.dataSource = null;

    /*
     * Check if we have a MimeMessage.
     */      
    if(this.dataHandler.getContentType().startsWith("message")){ //$NON-NLS-1$
      Object content = null;
      try{
        content = this.dataHandler.getContent();
        if(content instanceof MimeMessage){
          this.message = (MimeMessage)content;
          mimeMessage = true;
        } 
      } catch(IOException e){
        throw new MessagingException(e.getMessage());
      } finally {
        // If getContent() returned a stream instead, it is closed, and a wrapping message is
        // created below.
        if(content != null && content instanceof InputStream){
          try{
            ((InputStream)content).close();
          } catch(IOException x){/* ignore */}
        }
      }
    }
    // Otherwise a session-less MimeMessage is created to wrap the handler.
    if(!mimeMessage) {
      /*
       * Normal Mime object - create a empty MimeMessage.
       */
      this.message = new MimeMessage((Session)null);
      this.message.setDataHandler(this.dataHandler);
    }
    /*
     * copy all headers specified by parameter 
     */
    if (oldHeaders != null) {
      // Old headers are copied first. The content headers and setHeaders() below overwrite any of
      // the same name.
      while (oldHeaders.hasMoreElements()){
        Header header = (Header) oldHeaders.nextElement(); // copy the old
        this.message.setHeader(header.getName(), header.getValue()); // Values
      }
    }
    // copy specified Headers
    if (this.headers != null && applyContentHeaders){
      SMimeUtil.applyHeaders(this.message, this.headers.getHeaders(), false);
    }
    // The content's own headers are applied last, so they take precedence.
    if (this.content != null){
      // build headers specific for this content
      this.content.setHeaders(this.message);
    }
    if (setMessage) {
      // saveChanges() lets JavaMail update headers such as Message-ID and Mime-Version.
      this.message.saveChanges();
    }
    // A wrapping message stands for a body part, not a mail, so the headers added by saveChanges()
    // are removed again.
    if(!mimeMessage){
      this.message.removeHeader("Message-ID");
      this.message.removeHeader("Mime-Version");
    }
  }

 
  ///////////////
  // public methods
  ///////////////
  
  
  /**
   * Get the object mime object's content.
   */
  public Object getContent() throws MessagingException, IOException {
    Object returnType = null;
    // getDataHandler() may build the handler lazily. The result stays null if none can be built.
    if (this.dataHandler == null) getDataHandler();
    if (this.dataHandler != null) returnType = this.dataHandler.getContent();
    return returnType;
  }
  
  
  /**
   * Get the mime object's content-type.
   */
  @Override
  public String getContentType() {
    // Subclass constructors must set contentType, or this call throws.
    return this.contentType.toString();
  }
  
  
  /**
   * Get the mime object's data handler.
   */
  public abstract DataHandler getDataHandler() throws MessagingException;
  
  
  /**
   * Get the object mime object's input stream.
   */
  public InputStream getInputStream() throws MessagingException, IOException {
    InputStream returnValue = null;
    if (this.dataHandler == null) getDataHandler();
    if (this.dataHandler != null) returnValue = this.dataHandler.getInputStream();
    return returnValue;
  }
  
  /**
   * Get the mime object's S/MIME type.
   */
  @Override
  public abstract String getSMimeType();
  
  
  /**
   * Set the mime object's content object.
   * If the content is a Part with a DataHandler, its DataHandler and
   * headers are used; otherwise a new DataHandler is created for the object.
   */
  public void setContent(Object content, String contentType) 
      throws MessagingException {
    boolean done = false;
    if (content instanceof Part) {
      try {
        Part part = (Part) content;
        DataHandler dh = part.getDataHandler();
        if(dh != null){
          // A part without a Content-Type gets the given type before its handler is applied.
          if(part.getContentType() == null){
            part.setHeader("Content-Type", contentType);
          }
          applyDataHandler(dh, true, true, true, ((Part) content).getAllHeaders());
          done = true;
        }
      } catch (Exception e) { /* ignored */
      }
    }
    // A Part without a handler, or any exception on the Part path, falls through to wrapping the
    // object itself in a new DataHandler.
    if(!done) {
      if(content instanceof CryptoContent) {
        // The object is not parsed. It is kept as content only if it already is a CryptoContent.
        this.content = (CryptoContent) content;
      }else {
        this.content = null;
      }
      applyDataHandler(new DataHandler(content, contentType),
                       false, true, true, null);
    }
  }

  
  /**
   * Set the mime object's Multipart content object.
   */
  public void setContent(Multipart multipart) throws MessagingException{
    // A SignedContent is kept as content, so its setHeaders() is applied to the message.
    if(multipart instanceof SignedContent) {
      this.content = (SignedContent)multipart;
    } else {
      this.content = null;
    }
    applyDataHandler(new DataHandler(multipart, multipart.getContentType()),
                     false, true, true, null);
  }
  
  /**
   * Set the headers of the mime object's content.
   */
  public void setContentContentHeaders(
      Header[] headers){
    if (this.headers == null) this.headers = new ContentHeaders();
    // Only an actual change clears the data source and pushes the headers onto an existing
    // message.
    if (this.headers.setHeadersFromArray(headers)){
      this.dataSource = null;
      InternetHeaders ih = this.headers.getHeaders();
      if (ih != null && this.message != null){
          try{
            SMimeUtil.applyHeaders(this.message, ih, true);
          } catch (MessagingException e){
            throw new SMimeRuntimeException("Error setting header: " + e.toString(), e);
          }
      }
     }
  }
  
  
  /**
   * Set the content transfer encoding of the mime object's content.
   */
  public void setContentContentTransferEncoding(String cte) {
    if (this.headers == null) this.headers = new ContentHeaders(); 
    // The data source is cleared only when the encoding actually changes. saveChanges() then
    // refreshes the existing message's headers.
    if (this.headers.setContentTransferEncoding(cte)){
      this.dataSource = null;
      if (this.message != null){
        try{
          this.message.setHeader("Content-Transfer-Encoding", cte);
          this.message.saveChanges();
        } catch (MessagingException e){
          throw new SMimeRuntimeException("Error setting header: " + e.toString(), e);
        }
      }

    }
  }

  
  /**
   * Set the object mime object's DataHandler object.
   */
  public void setDataHandler(DataHandler datahandler) throws MessagingException {
    applyDataHandler(datahandler, true, true, true, null);
  }
    
  
  /**
   * Set the mime object's headers fitting for this object or the
   * mime object.
   */
  @Override
  public abstract void setHeaders(Part part);

  
  /**
   * Set the mime object's String content object.
   */
  public void setText(String text) throws MessagingException {
    setDataHandler(new DataHandler(text, "text/plain")); //$NON-NLS-1$
  }
  
}
