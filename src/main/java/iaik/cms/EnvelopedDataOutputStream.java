package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * This class implements an OutputStream as a sink for CMS EnvelopedData. This class
 * should be used if you expect large amounts of data to be enveloped, because this
 * class does not handle all data in memory, but rather the data are written directly
 * to the underlying OutputStream as they are enveloped.
 */
public class EnvelopedDataOutputStream extends OutputStream {

  /**
   * the debug switch
   */
  private static boolean debugMode = DebugCMS.getDebugMode() && EnvelopedDataOutputStream.debugMode;

  /**
   * the data used to create the body
   */
  private EncryptingOutputStream contentStream;

  /**
   * RecipientInfo optionally containing originator information.
   */
  private OriginatorInfo originatorInfo;

  /**
   * RecipientInfo elements for each recipient the message to be
   * enveloped for. At least one recipient is required.
   */
  private Vector recipientInfos;

  /**
   * Optional unprotected attributes.
   */
  private Attribute[] unprotectedAttributes;

  /**
   * Symmetric key to encrypt the plain data.
   */
  private SecretKey symmetricKey;

  /**
   * The version of this ContentInfo.
   */
  private int version;

  /**
   * The target for all output.
   */
  private OutputStream out;

  /**
   * Flag indicating whether the according header with the Enveloped-Data's
   * CMSVersion and RecipientInfos etc. has already been written.
   */
  private boolean headerWritten;

  /**
   * Flag telling whether or not to close the wrapped stream.
   */
  private boolean passThroughClose;

  /**
   * The security provider to be used. (No parameter = use defaults)
   */
  private SecurityProvider securityProvider;

  /**
   * Private constructor.
   */
  private EnvelopedDataOutputStream() {
    // Defaults: version 0, no recipients, and the wrapped stream is closed by close().
    this.version = 0;
    this.recipientInfos = new Vector();
    this.passThroughClose = true;
  }

  /**
   * Creates EnvelopedDataOutputStream which will write the EnvelopedData to be wrapped to
   * out. The key used to encrypt the content is set due the content encryption
   * algorithm (cea).
   *
   * @param contentType the content type of the data to be enveloped.
   * @param out the OutputStream to write the envelope to.
   * @param cea the algorithm identifier for encrypting the content.
   * @throws NoSuchAlgorithmException if the requested symmetric encryption algorithm is
   *                                  not supported.
   */
  public EnvelopedDataOutputStream(ObjectID contentType, OutputStream out, AlgorithmID cea)
      throws NoSuchAlgorithmException {
    // Passes a keySize of -1 and no security provider.
    this(contentType, out, cea, -1, null);
  }

  /**
   * Creates EnvelopedDataOutputStream which will write the EnvelopedData to be wrapped to
   * out. The key used to encrypt the content is set due the content encryption algorithm (cea).
   *
   * @param contentType the content type of the data to be enveloped.
   * @param out the OutputStream to write the envelope to.
   * @param cea the algorithm identifier for encrypting the content.
   * @param keySize the key size to be used to create the key.
   * @throws NoSuchAlgorithmException if the requested symmetric encryption algorithm is
   *                                  not supported.
   */
  public EnvelopedDataOutputStream(ObjectID contentType, OutputStream out, AlgorithmID cea, int keySize)
      throws NoSuchAlgorithmException {
    this(contentType, out, cea, keySize, null);
  }

  /**
   * Creates EnvelopedDataOutputStream which will write the EnvelopedData to be wrapped to
   * out. The key used to encrypt the content is set due the content encryption algorithm (cea).
   * The specified security provider will be used.
   *
   * @param contentType the content type of the data to be enveloped.
   * @param out the OutputStream to write the envelope to.
   * @param cea the algorithm identifier for encrypting the content.
   * @param keySize the key size to be used to create the key.
   * @param securityProvider The {@link iaik.cms.SecurityProvider}, if supplied use
   *                         this security provider for init methods instead of defaults.
   * @throws NoSuchAlgorithmException if the requested symmetric encryption algorithm is
   *                                  not supported.
   */
  public EnvelopedDataOutputStream(ObjectID contentType, OutputStream out, AlgorithmID cea,
                                   int keySize, SecurityProvider securityProvider)
      throws NoSuchAlgorithmException {
    this();
    this.out = out;
    this.securityProvider = securityProvider;

    // The content stream writes to the same target as the header, directly after the
    // RecipientInfos.
    contentStream = new EncryptingOutputStream(contentType, out);
    // The content stream must not close out: after it finishes, close() still writes the
    // unprotected attributes and the end-of-contents bytes.
    contentStream.setPassThroughClose(false);
    // The provider is set before setupCipher so the key and cipher are created with it.
    contentStream.setSecurityProvider(securityProvider);
    this.symmetricKey = contentStream.setupCipher(cea, keySize);
  }

  /**
   * Creates EnvelopedDataOutputStream which will write the EnvelopedData to be wrapped to
   * out. The key used to encrypt the content is set due the content encryption algorithm (cea).
   * The encrypted content is of type CMS Data.
   *
   * @param out the OutputStream to write the envelope to.
   * @param cea the algorithm identifier for encrypting the content.
   * @throws NoSuchAlgorithmException if the requested symmetric encryption algorithm is
   *                                  not supported.
   */
  public EnvelopedDataOutputStream(OutputStream out, AlgorithmID cea)
      throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, out, cea, -1, null);
  }

  /**
   * Creates EnvelopedDataOutputStream which will write the EnvelopedData to be wrapped to
   * out. The key used to encrypt the content is set due the content encryption algorithm (cea).
   * The encrypted content is of type CMS Data.
   *
   * @param out the OutputStream to write the envelope to.
   * @param cea the algorithm identifier for encrypting the content.
   * @param keySize the key size to be used to create the key.
   * @throws NoSuchAlgorithmException if the requested symmetric encryption algorithm is
   *                                  not supported.
   */
  public EnvelopedDataOutputStream(OutputStream out, AlgorithmID cea, int keySize)
      throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, out, cea, keySize, null);
  }

  /**
   * Compute the version and set the member variable to the right version.
   */
  private void computeVersion() {
    // The version is recomputed from scratch on every setter call and never carries over from
    // earlier settings. Changes made after the header is written do not reach the output.
    version = 0;

    // Any OriginatorInfo gives at least 2. Other revocation infos or other certificates give 4,
    // and attribute certificate type 2 gives 3.
    if (originatorInfo != null) {
      version = 2;

      if (originatorInfo.getRevocationInfoChoices().containsOtherRevocationInfos()) {
        version = 4;
      } else {
        CertificateSet certsAndCrls = originatorInfo.getCertificateSet();
        if (certsAndCrls.containsOtherCertificates()) {
          version = 4;
        } else if (certsAndCrls.getAttributeCertificateType() == 2) {
          version = 3;
        }
      }
    }

    // Recipients are checked only when the version is still below 3, so they can raise it but
    // never lower it. A type above KEK_RECIPIENT_INFO gives 3. A type above
    // KEY_TRANSPORT_RECIPIENT_INFO gives at least 2.
    if (version < 3) {
      Enumeration en = recipientInfos.elements();
      while (en.hasMoreElements()) {
        int rInfoType = ((RecipientInfo) en.nextElement()).getRecipientInfoType();

        if (rInfoType > RecipientInfo.KEK_RECIPIENT_INFO) {
          version = 3;
          break;
        }

        if (rInfoType > RecipientInfo.KEY_TRANSPORT_RECIPIENT_INFO) {
          version = 2;
        }
      }
      // unprotected attributes require at least version 2
      if (version < 2 && (unprotectedAttributes != null && unprotectedAttributes.length > 0)) {
        version = 2;
      }
    }
  }

  /**
   * Writes all headers to out up to the beginning of the ContentStream.
   *
   * @throws IOException if an i/o error occurs while writing
   */
  private void writeHeader() throws IOException {
    // The header is written at most once, triggered by the first write, flush or close.
    if (headerWritten) {
      return;
    }

    try {
      // 0x30 0x80 opens a SEQUENCE with indefinite length. The two zero bytes written in close()
      // end it.
      out.write(new byte[] { (byte) 0x30, (byte) 0x80 });
      // The version is taken as computed at this moment.
      out.write(DerCoder.encode(new INTEGER(version)));
      if ((originatorInfo != null) && (!originatorInfo.isEmpty())) {
        out.write(DerCoder.encode(new CON_SPEC(0, originatorInfo.toASN1Object(), true)));
      }

      // Recipient keys must be encrypted before the RecipientInfos below are encoded. Without a
      // symmetric key, no recipient is touched.
      if (symmetricKey != null) {
        // init all encryptors for the supplied key
        Enumeration en = recipientInfos.elements();
        while (en.hasMoreElements()) {
          ((RecipientInfo) en.nextElement()).encryptKey(symmetricKey);
        }
      }

      out.write(DerCoder.encode(RecipientInfo.createRecipientInfos(recipientInfos)));
      // The flag is set only after everything was written. If a step throws, a later call starts
      // the header again from the beginning.
      headerWritten = true;
    } catch (CMSException ex) {
      // Only the text of the CMSException is kept in the IOException.
      throw new IOException(ex.toString());
    }
  }

  /**
   * Add the recipientInfo to this EnvelopedData structure. The security provider set
   * with {@link #setSecurityProvider(SecurityProvider)} will be set on the recipientInfo
   * if not set, otherwise the set security provider of the recipientInfo will be used.
   *
   * @param recipientInfo the recipient info.
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    // A provider already set on the recipient is kept. Only a missing one is filled in from this
    // stream.
    if (recipientInfo.getSecurityProvider() == null) {
      recipientInfo.setSecurityProvider(this.securityProvider);
    }
    this.recipientInfos.addElement(recipientInfo);
    // Adding a recipient can raise the version, for example to 3 for a type above
    // KEK_RECIPIENT_INFO.
    this.computeVersion();
  }

  /**
   * Closes the EnvelopedDataOutputStream and writes the rest of the EnvelopedData to the
   * OutputStream specified during object creation.
   *
   * @throws IOException if the EnvelopedData cannot be encoded.
   */
  public void close() throws IOException {
    // The header is written even if no content was written, so an empty content still gives a
    // complete structure.
    writeHeader();

    // let the contentStream write rest of data to out
    contentStream.close();
    // Unprotected attributes must follow the content info, as [1]. A null or empty array writes
    // nothing.
    if (unprotectedAttributes != null && unprotectedAttributes.length > 0) {
      try {
        ASN1Object attrs = ASN.createSetOf(unprotectedAttributes);
        out.write(DerCoder.encode(new CON_SPEC(1, attrs, true)));
      } catch (CodingException ex) {
        throw new IOException(ex.toString());
      }
    }

    // End-of-contents, closing the indefinite-length SEQUENCE opened in writeHeader.
    out.write(new byte[2]);

    // Only the wrapped stream is closed here. The content stream was already closed above.
    if (passThroughClose) {
      out.close();
    }
  }

  /**
   * Writes the header if not yet done and flushes the content stream.
   *
   * @throws IOException if an i/o error occurs while writing.
   */
  public void flush() throws IOException {
    // Flushing forces the header out first, so the flushed bytes start with a valid prefix.
    writeHeader();
    contentStream.flush();
  }

  /**
   * Getter method for SecurityProvider.
   *
   * @return the SecurityProvider.
   */
  public SecurityProvider getSecurityProvider() {
    return this.securityProvider;
  }

  /**
   * getVersion.
   *
   * @return int
   */
  public int getVersion() {
    return version;
  }

  /**
   * Getter for passThroughClose. This flag tells whether the wrapped {@code OutputStream} will
   * be closed when the {@code close} method is called.
   *
   * @return the passThroughClose flag value.
   */
  public boolean isPassThroughClose() {
    return passThroughClose;
  }

  /**
   * Set the originator info certificates and CRLs.
   *
   * @param originatorInfo the originator info.
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    this.originatorInfo = originatorInfo;
    this.computeVersion();
  }

  /**
   * Setter for passThroughClose. This flag tells whether the wrapped
   * {@code OutputStream} will be closed when the {@code close} method is called.
   *
   * @param passThroughClose
   *          if {@code true} the wrapped {@code OutputStream} will be
   *          closed when the {@code close} method is called. The default is {@code true}.
   */
  public void setPassThroughClose(boolean passThroughClose) {
    this.passThroughClose = passThroughClose;
  }

  /**
   * Set the RecipientInfo objects for this EnvelopedData. All recipientInfos set so far
   * are replaced; each given one is added with {@link #addRecipientInfo(RecipientInfo)}.
   *
   * @see #addRecipientInfo(iaik.cms.RecipientInfo)
   * @param recipientInfos the recipient info elements.
   */
  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    // The vector is cleared first, and each element then goes through addRecipientInfo for
    // provider defaulting and version update. A null array throws NullPointerException after the
    // clear.
    this.recipientInfos.removeAllElements();
    for (int i = 0; i < recipientInfos.length; i++) {
      this.addRecipientInfo(recipientInfos[i]);
    }
  }

  /**
   * Set the security provider to be used internally. It is also set on every recipient info
   * that has no security provider yet, and on the contentStream if it has none.
   *
   * @param securityProvider the security provider to set.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
    if (this.recipientInfos != null) {
      Object[] recipients = Util.toArray(recipientInfos);
      for (int i = 0; i < recipients.length; i++) {
        RecipientInfo recipient = (RecipientInfo) recipients[i];
        // Only recipients without a provider are updated. Providers set earlier are kept.
        if (recipient.getSecurityProvider() == null) {
          recipient.setSecurityProvider(this.securityProvider);
        }
      }
    }
    // The content stream keeps a provider it already has. It gets the new one only if it has none.
    if ((contentStream != null) && (contentStream.getSecurityProvider() == null)) {
      contentStream.setSecurityProvider(securityProvider);
    }
  }

  /**
   * Set the unprotected attributes for this EnvelopedData.
   *
   * @param unprotectedAttributes the unprotected attributes.
   */
  public void setUnprotectedAttributes(Attribute[] unprotectedAttributes) {
    this.unprotectedAttributes = unprotectedAttributes;
    this.computeVersion();
  }

  /**
   * Return the EnvelopedData in string representation, without detailed information.
   *
   * @return the contents of the EnvelopedData object as string.
   */
  public String toString() {
    return this.toString(false);
  }

  /**
   * Return the EnvelopedData in string representation. The output parameter verbose determines
   * whether detailed information will be returned.
   *
   * @param verbose output detailed information?
   * @return the contents of the EnvelopedData object as string.
   */
  public String toString(boolean verbose) {
    StringBuffer buf = new StringBuffer();

    buf.append("Version: " + version + "\n");

    if (originatorInfo != null && !originatorInfo.isEmpty()) {
      buf.append("originatorInfo: " + originatorInfo + "\n");
    }

    if (verbose) {
      // Recipients are numbered from 1 in verbose output. Otherwise only their count is shown.
      for (int i = 0; i < recipientInfos.size(); i++) {
        buf.append("RecipientInfo ").append(i + 1).append(": {\n");
        Utils.printIndented(((RecipientInfo) recipientInfos.elementAt(i)).toString(), true, buf);
        buf.append("\n}\n");
      }
    } else {
      buf.append("RecipientInfos: " + recipientInfos.size() + "\n");
    }

    buf.append("EncryptedContentInfo: {\n");
    Utils.printIndented(contentStream.toString(), true, buf);
    buf.append("\n}");

    if (unprotectedAttributes != null && unprotectedAttributes.length > 0) {
      buf.append("\nUnprotected attributes: {\n");
      for (int i = 0; i < unprotectedAttributes.length; i++) {
        Utils.printIndented(unprotectedAttributes[i].toString(), false, buf);
      }
      buf.append("\n}");
    }

    return buf.toString();
  }

  /**
   * Write a single byte to this EnvelopedDataOutputStream.
   *
   * @param b the byte to be written.
   * @throws IOException if an I/O error occurs
   */
  public void write(int b) throws IOException {
    // Only the low 8 bits are used. Every write goes through write(byte[], int, int), so the
    // header logic lives in one place.
    write(new byte[] { (byte) (b & 0xFF) }, 0, 1);
  }

  /**
   * Write b.length bytes from the specified byte array to this EnvelopedDataOutputStream.
   *
   * @param b the bytes to be written.
   * @throws IOException if an I/O error occurs
   */
  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  /**
   * Write len bytes from the specified byte array starting at offset off to this
   * EnvelopedDataOutputStream.
   *
   * @param b the buffer where the bytes to be written are stored.
   * @param off the index to the first byte to be written.
   * @param len the number of bytes to be written.
   * @throws IOException if an I/O error occurs
   */
  public void write(byte[] b, int off, int len) throws IOException {
    // The header must come before the first content bytes.
    writeHeader();

    // let the encrypting OutputStream do all work
    contentStream.write(b, off, len);
  }

}
