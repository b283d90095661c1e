/*
 * Parses a MIME message from a stream, keeps the given encrypted content alongside it, and
 * rewrites how its Content-Type header is reported.
 */
package iaik.smime;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

class EncryptedMimeMessage extends MimeMessage {
  
  private EncryptedContent content;
  
  public EncryptedMimeMessage(EncryptedContent content, Session session, InputStream in)
    throws MessagingException {

    super(session, in);
    this.content = content;
  }
  
  public String getContentType() throws MessagingException {
    String ct = super.getHeader("Content-Type", null);
    
    // a missing or pkcs7-mime content type is reported as the matching pkcs7-signature type
    if ((ct == null) 
        || ct.equals("application/x-pkcs7-mime")
        || ct.equals("application/pkcs7-mime")) 
    {
      // The null check comes first because ct is null when the header is absent; that case, like
      // application/x-pkcs7-mime, becomes application/x-pkcs7-signature, while values carrying
      // parameters fail the exact match and pass through unchanged.
      if ((ct != null) && ct.equals("application/pkcs7-mime")) {
        ct = "application/pkcs7-signature";
      }
      else {
        ct = "application/x-pkcs7-signature";
      }
    }
      
    return ct;
  }
  
}
