package iaik.smime;

import iaik.DebugCMS;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

/**
 * Class used to hold PKCS#10 certificate requests.
 */
public class PKCS10Content {
  
  
  //////////////
  // fields
  //////////////
  
  
  private static boolean debugEnabled = 
    DebugCMS.getDebugMode() && PKCS10Content.debugEnabled;
  
  private ContentType contentType;
  
  private CertificateRequest certRequest;
  
  
  
  //////////////////////
  // public constructors
  //////////////////////

  
  /**
   * Create an empty PKCS10Content object.
   */
  public PKCS10Content() {
    super();
    // The empty request is labelled application/<pkcs10Type> with the file name smime.p10.
    this.contentType = new ContentType("application", SMimeParameters.pkcs10Type, null); //$NON-NLS-1$        
    this.contentType.setParameter("name", "smime.p10");    //$NON-NLS-1$
  }

  
  /**
   * Create a new PKCS10Content object from a data source.
   * @throws IOException If the certificate request cannot be read or parsed.
   */
  public PKCS10Content(DataSource ds) throws IOException {
    this();
    try {
      // The request is parsed immediately. A parse error is rethrown as an IOException carrying
      // the same message.
      this.certRequest = new CertificateRequest(ds.getInputStream());
      
    } catch (PKCSParsingException pex) {
      throw new IOException(pex.getMessage());
    }
  }
  
  
  ////////////////////
  // public methods
  ////////////////////
  

  /**
   * Get the certificate request.
   */
  public CertificateRequest getCertRequest() {
    // Null on an object built with the empty constructor until setCertRequest() is called.
    return this.certRequest;
  }
  
  
  /**
   * Get the content type of this object.
   * @return The content type string.
   */
  public String getContentType() {
    return this.contentType.toString();
  }
  
  
  /**
   * Set the PKCS10 certificate request.
   */
  public void setCertRequest(CertificateRequest certRequest) {
    this.certRequest = certRequest;
  }
  
  
  /**
   * Set the headers used in the MimePart.
   */
  public void setHeaders(Part part) {
    try {
      part.setDisposition("attachment"); //$NON-NLS-1$
      part.setFileName("smime.p10");    //$NON-NLS-1$
      // The request is binary DER, so the part is sent base64 encoded.
      part.setHeader("Content-Transfer-Encoding", "base64"); //$NON-NLS-1$ //$NON-NLS-2$
    } catch (MessagingException ex) {
      throw new InternalErrorException(ex);
    }
  }

  
  /**
   * Write the data to output stream.
   */
  public void writeTo(OutputStream out) throws MessagingException, IOException {
    // A request must have been set or parsed first; otherwise certRequest is null here.
    this.certRequest.writeTo(out);
  }
  
}
