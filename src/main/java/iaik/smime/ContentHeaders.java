package iaik.smime;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

class ContentHeaders {

  /**
   * Stores a set of headers for a MIME body part.
   *
   */
  private InternetHeaders headers;

  
  InternetHeaders getHeaders() {
    return headers;
  }

  
  void setHeaders(InternetHeaders headers) {
    this.headers = headers;
  }

  /**
   * Sets the Content-Transfer-Encoding header for this body part.
   *
   * @param encoding the value for the Content-Transfer-Encoding header
   * @return true if the this was changed
   */
  boolean setContentTransferEncoding(String encoding) {
    // Insert CTE header.
    if (headers != null) {
      String[] encs = headers.getHeader("Content-Transfer-Encoding");
      if (encs != null) {
        if (encs.length == 1) {
          if (encoding != null) {
            boolean changed = !encoding.equalsIgnoreCase(encs[0]);
            headers.setHeader("Content-Transfer-Encoding", encoding);
            return changed;
          }
          headers.removeHeader("Content-Transfer-Encoding");
          // Removed existing Content-Transfer-Encoding -> the headers were changed.
          return true;
        }
        if (encoding != null) {
          headers.setHeader("Content-Transfer-Encoding", encoding);
          // If there is a new encoding, we assume that the new encoding is different
          // to the existing encodings -> changed = true
          return true;
        }
        headers.removeHeader("Content-Transfer-Encoding");
        return true;
      }

      if (encoding != null) {
        headers.setHeader("Content-Transfer-Encoding", encoding);
        // changed because we have added a new Content-Transfer-Encoding header
        return true;
      }
    }
    else {
      if (encoding != null) {
        headers = new InternetHeaders();
        headers.setHeader("Content-Transfer-Encoding", encoding);
        // changed because we have added a new Content-Transfer-Encoding header
        return true;
      }
    }
    return false;
  }


  /**
   * Sets the headers of this body part by parsing the given Header array.
   * @param hdrs The headers.
   * @return <code>true</code> if something has changed;<br>
   *         <code>false</code> otherwise (or null has been passed).
   */
  boolean setHeadersFromArray(Header[] hdrs) {
    boolean changed = false;
    if (hdrs != null && hdrs.length > 0) {
      headers = new InternetHeaders();
      for (int i = 0; i < hdrs.length; i++) {
        headers.addHeader(hdrs[i].getName(), hdrs[i].getValue());
      }
      changed = true;
    }
    else {
      if (headers != null) {
        headers = null;
        changed = true;
      }
    }
    return changed;
  } // setHeadersFromArray

}
