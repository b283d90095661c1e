/*
 * Static helpers for the S/MIME classes: buffering a content stream in memory or in a temporary
 * file as a JavaMail SharedInputStream, reading MIME text line by line up to a boundary, copying
 * parsed headers onto a part, parsing a MimeMessage, and collecting e-mail addresses from a
 * certificate. The attribute helpers form a chain: createStandardAttributes calls
 * makeStandardAttributes, which builds content type, signing time, the capabilities from
 * makeSMIMECapabilitiesAttribute and, when a certificate identifier is given, the key preference
 * attributes. SMimeSigned uses createStandardAttributes for its signers.
 */
package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.SigningTime;
import iaik.smime.attributes.MSOEEncryptionKeyPreference;
import iaik.smime.attributes.SMIMECapabilities;
import iaik.smime.attributes.SMIMECapability;
import iaik.smime.attributes.SMIMEEncryptionKeyPreference;
import iaik.utils.LineInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectAltName;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

public class SMimeUtil {

  /**
   * Determines whether or not to sent debug messages to <code>System.out</code>.
   */
  private static boolean debugMode = DebugCMS.getDebugMode() && SMimeUtil.debugMode;

  /**
   * Only space and tab count as trailing whitespace; carriage return and line feed are left in
   * place.
   */
  private static final char SPACE = ' ';
  private static final char TAB = '\t';

  private SMimeUtil() {
    // do not use the constructor, nice static util class
  }


  /**
   * The returned stream can be split by JavaMail without reading the source again; the source
   * stream itself is left open in both branches.
   */
  static InputStream bufferToTempStream(InputStream in) throws IOException{
    InputStream result;

    // copy in to byte array buffer
    byte buffer[] = new byte[SMimeParameters.getMaxBufSize() + 1];
    int read = 0;
    int offset = 0;
    // Stops at end of stream or when the buffer is full. The buffer is one byte larger than the
    // maximum, so with a maximum of 4 a 4-byte stream ends with read == -1 and stays in memory,
    // while a 5-byte stream fills the buffer and goes to a file.
    while ((read != -1) && (offset < buffer.length)) {
      read = in.read(buffer, offset, buffer.length - offset);
      if (read > 0) {
        offset += read;
      }
    }

    // read is still not -1 only when the loop ended because the buffer was full, so more data may
    // follow. Otherwise the offset bytes already read are served from memory through a
    // SharedByteArrayInputStream over the same array.
    if (read != -1) {
      // read more data -> stream into temp file
      File tmpFile = SMimeParameters.createTempFile();
      if (debugMode) {
        System.out.println("Write signed content to temp file: " + tmpFile.getPath());
      }
      OutputStream tmpOut = null;
      try {
        tmpOut = new BufferedOutputStream(new FileOutputStream(tmpFile));
        // The buffer is completely full here, so writing all of it stores exactly the bytes read
        // so far; afterwards the array can be reused as copy scratch space.
        tmpOut.write(buffer);
        Util.copyStream(in, tmpOut, buffer);
        // Flushing before the reading stream is opened puts every buffered byte into the file
        // first.
        tmpOut.flush();
        result = new SharedFileInputStream(tmpFile);
        // note: don't close, since this would also close the tmp file
        ((SharedFileInputStream)result).setDeleteOnFinalize(true);
      } catch (IOException ioEx) {
        // The new IOException names the temporary file but keeps only the message of the original
        // error.
        throw new IOException("Error writing to tmp file " + tmpFile.getName() + ": " + ioEx.getMessage());
      } finally {
        // The writer is always closed, but the file is not deleted on failure; deletion happens
        // only through the finalize of the returned SharedFileInputStream.
        if (tmpOut != null) {
          try {
            tmpOut.close();
          } catch (IOException ignore) {}
        }
      }
    } else {
      // only read a few bytes -> buffer && stream from byte array
      result = new SharedByteArrayInputStream(buffer, 0, offset);
    }

    return result;
  } // bufferToTempStream


  /**
   * Trims the given string in such a way, that one line can be compared to another without considering
   * potentially trailing whitespace.
   *
   * @param toTrim the string to trim
   * @return the trimmed string
   */
  static String trimTrailingWhitespace(String toTrim) {
    // A null input is returned unchanged, and an unchanged string is returned as the same
    // instance.
    String result = toTrim;
    if (result != null) {
      char current;

      // trim trailing WHITESPACE characters
      int len = result.length();
      // Walks back from the end until it finds a character that is not a space or tab and then
      // steps forward one place. For example "ab \t" stops at 'b' with len 2, giving "ab"; an
      // all-blank string runs down to len 0 and becomes "".
      while (len > 0) {
        // go backwards
        len--;
        current = result.charAt(len);
        if (current != SPACE && current != TAB) {
          // no need to trim completly -> first non WHTESPACE character found
          len++;
          break;
        }
      }

      if (len != result.length()) {
        // trim
        result = result.substring(0, len);
      }
    }

    return result;
  } // trimTrailingWhitespace

  /**
   * Reads lines from the InputStream until the MIME boundary line. Assumes that the MIME boundary line is there.
   *
   * @param in the InputStream to read from.
   * @param boundary the boundary as extracted from the header for the MIME structure.
   * @exception IOException thrown during reading from the stream.
   */
  static void skipToBoundary(LineInputStream in, String boundary) throws IOException {
    String line;
    // Both sides are trimmed, so a boundary line "--b  " in the stream matches the boundary "b".
    String checkFor = "--" + trimTrailingWhitespace(boundary);
    // The boundary line itself is consumed, so the next readLine returns the first line after it.
    do {
      line = trimTrailingWhitespace(in.readLine());
    } while ( ! line.equals(checkFor));
  } // skipToBoundary

  /**
   * Nothing happens when the part or the headers are null, or when there are no headers.
   */
  static void applyHeaders(MimePart mimePart, InternetHeaders headers, boolean saveChanges) throws MessagingException {
    if (mimePart != null) {
      if (headers != null) {
        Enumeration allHeaders = headers.getAllHeaders();
        if (allHeaders.hasMoreElements()) {
          // remove the existing headers with the names of the new ones
          for (Enumeration enum_ = allHeaders; enum_.hasMoreElements();) {
            // All old headers with the new names are removed before any header is added; otherwise
            // a second header with the same name would remove the value just added for the first.
            Header header = (Header) enum_.nextElement();
            mimePart.removeHeader(header.getName());
          }

          Header header;
          // A fresh enumeration is needed because the removal loop used up the first one.
          for (Enumeration enum_ = headers.getAllHeaders(); enum_.hasMoreElements();) {
            header = (Header) enum_.nextElement();
            mimePart.addHeader(header.getName(), header.getValue());
          }
          // saveChanges exists only on MimeMessage, so other MimeParts are updated without it.
          if (saveChanges && (mimePart instanceof MimeMessage)) {
            ((MimeMessage)mimePart).saveChanges();
          }
        }
      }
    }
  } // applyHeaders

  static MimeMessage parseMimeMessage(InputStream source) throws IOException{
    try {
      // The message is parsed with a null session; a MessagingException is turned into an
      // IOException that keeps only its text.
      return new MimeMessage(null, source);
    } catch (MessagingException mex) {
      throw new IOException(mex.toString());
    }
  } // parseMimeMessage


  /**
   * Creates a an array of Attribute for the standard SMIME attributes: content type,
   * signing time, SMIME capabilities.
   *
   * @return an Attribute[] containing the standard SMIME attributes.
   */
  public static Attribute[] createStandardAttributes() throws SMimeException {
    // cms_data is the default content type for all shortcut variants.
    return createStandardAttributes(null, false, ObjectID.cms_data);
  }

  public static Attribute[] createStandardAttributes(CertificateIdentifier certID, boolean msoeCompat)
    throws SMimeException
  {
    return createStandardAttributes(certID, msoeCompat, ObjectID.cms_data);
  }

  public static Attribute[] createStandardAttributes(CertificateIdentifier certID, boolean msoeCompat, ObjectID contentType)
    throws SMimeException
  {
    // Builds the Attributes collection and returns its contents as an array, in the same order
    // they were added.
    return makeStandardAttributes(certID, msoeCompat, contentType).toArray();
  }

  /**
   * Gets the email addresses contained in the given certificate, i.e specified in the
   * subject alternative name or as Relative DistinguishedName. If more than one address
   * is specified in this certificate, all addresses are returned. If no email address
   * is specified, an array with zero length is returned. Each email address is
   * converted to lower case.
   *
   * @param cert the certificate to retrieve the email address/es from
   * @return the array that can contain one or more email adresses.
   */
  public static String[] getEmailAddresses(X509Certificate cert) {
    // Addresses are lower-cased but not de-duplicated, so an address that appears both in the
    // subject DN and in the alternative name is returned twice.
    Vector emailAddresses = new Vector();

    // email addresses from RDNs
    Name name = (Name) cert.getSubjectDN();
    // RDN addresses come first in the result, followed by those from the extension.
    if (name != null) {
      String[] emailsRDN = name.getRDNs(ObjectID.emailAddress);

      if (emailsRDN != null) {
        for (int i = 0; i < emailsRDN.length; i++) {
          if ((emailsRDN[i] != null) && (emailsRDN[i].length() > 0)) {
            emailAddresses.addElement(emailsRDN[i].toLowerCase());
          }
        }
      }
    }

    // the email address from the SubjectAltName extension
    try {
      // Any exception while reading the extension is swallowed, and the result then contains only
      // the RDN addresses.
      SubjectAltName san = (SubjectAltName) cert.getExtension(SubjectAltName.oid);
      if (san != null) {
        Enumeration alternativeNames = san.getGeneralNames().getNames();
        GeneralName altname;
        String mail;
        while (alternativeNames.hasMoreElements()) {
          altname = (GeneralName)alternativeNames.nextElement();
          // type 1: rfc822Name
          if (altname.getType() == 1) {
            // Only general names of type 1 are taken; empty names are skipped.
            mail = (String)altname.getName();
            if ((mail != null) && (mail.length() > 0)) {
              emailAddresses.addElement(mail.toLowerCase());
            }
          }
        }
      }
    } catch (Exception ignore) {}

    // With no addresses found, the result is an empty array rather than null.
    String[] result = new String[emailAddresses.size()];
    emailAddresses.copyInto(result);
    return result;
  }

  /**
   * Builds a new five-entry capabilities list on every call, in a fixed order from triple DES down
   * to 40-bit RC2.
   */
  public static SMIMECapabilities makeSMIMECapabilitiesAttribute () {
    SMIMECapability[] result = new SMIMECapability[5];
    result[0] = new SMIMECapability(AlgorithmID.des_EDE3_CBC.getAlgorithm());
    result[1] = new SMIMECapability(AlgorithmID.rc2_CBC.getAlgorithm());
    // The INTEGER parameter on an RC2 entry gives the key length in bits: 128, 64 and 40 for
    // entries 1, 2 and 4.
    result[1].setParameters(new INTEGER(128));
    result[2] = new SMIMECapability(AlgorithmID.rc2_CBC.getAlgorithm());
    result[2].setParameters(new INTEGER(64));
    result[3] = new SMIMECapability(AlgorithmID.des_CBC.getAlgorithm());
    result[4] = new SMIMECapability(AlgorithmID.rc2_CBC.getAlgorithm());
    result[4].setParameters(new INTEGER(40));
    return new SMIMECapabilities(result);
  }


  /**
   * Creates an Attributes object to hold the standard SMIME attributes:
   * content type, signing time and SMIME capabilities.
   *
   * @return an Attributes objects containing the standard SMIME attributes.
   */
  public static Attributes makeStandardAttributes() throws SMimeException {
    return makeStandardAttributes(null, false, ObjectID.cms_data);
  }

  public static Attributes makeStandardAttributes(CertificateIdentifier certID, boolean msoeCompat)
    throws SMimeException
  {
    return makeStandardAttributes(certID, msoeCompat, ObjectID.cms_data);
  }

  public static Attributes makeStandardAttributes(CertificateIdentifier certID, boolean msoeCompat, ObjectID contentType)
    throws SMimeException
  {
      // Attributes are added in a fixed order: content type, signing time, capabilities, then the
      // key preference attributes.
      Attributes attributes = new Attributes();
      try {
        attributes.addAttribute (new Attribute (new CMSContentType(contentType)));
        attributes.addAttribute (new Attribute (new SigningTime()));
        attributes.addAttribute (new Attribute (makeSMIMECapabilitiesAttribute()));

        // Without a certificate identifier, neither key preference attribute is added and
        // msoeCompat has no effect.
        if (certID != null) {
          attributes.addAttribute (new Attribute (new SMIMEEncryptionKeyPreference(certID)));
          // key id type 0: issuer and serial number
          if (msoeCompat && (certID.getKeyIdType() == 0)) {
            // The cast depends on key id type 0 meaning issuer and serial number, so the MSOE
            // attribute is added only for that type.
            attributes.addAttribute (new Attribute (new MSOEEncryptionKeyPreference((IssuerAndSerialNumber) certID)));
          }
        }
      } catch (Exception ex) {
        // Every failure becomes a checked SMimeException that carries only the text of the cause.
        throw new SMimeException("Error adding attribute: " + ex.toString());
      }
      return attributes;
  } // makeStandardAttributes


}
