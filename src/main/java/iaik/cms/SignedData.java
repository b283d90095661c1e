/*
 * Holds a CMS SignedData structure whose content is kept whole in memory as a byte array, building
 * on the streaming base class. Content arrives through a constructor, setContent, setInputStream
 * or decode, and the constructors taking digest algorithms, setContent and decode feed those bytes
 * to the inherited digest manager so each registered algorithm has a hash. addSignerInfo links
 * each signer to this object, registers its digest algorithm and signs when content is present.
 * toASN1Object assembles version, digest algorithm set, encapsulated content info, optional
 * certificates and CRLs, and signer infos, and getEncoded DER-encodes that result.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.InternalErrorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

public class SignedData extends SignedDataStream implements Content {

  /**
   * Rebuilt on every toASN1Object call and set by decode; toString prints it only when it is not
   * null.
   */
  private EncapsulatedContentInfo contentInfo;
  /**
   * Null when decoded data had no embedded content or nothing was set yet; addSignerInfo then
   * skips signing and getInputStream returns null.
   */
  byte[] content;

  protected SignedData() {
    // Because -1 is stored here, toASN1Object falls back to it whenever it is given a negative
    // size, and since it is not positive the outer SEQUENCE is created with false.
    blockSize_ = -1;
  }

  public SignedData(ASN1Object signedData) throws CMSParsingException {
    this(signedData, null);
  }

  public SignedData(ASN1Object signedData, SecurityProvider securityProvider) throws CMSParsingException {
    this();

    this.securityProvider_ = securityProvider;
    decode(signedData);
  }

  /**
   * Only the content type is fixed here; content has to be supplied later through setContent or
   * setInputStream.
   */
  public SignedData(ObjectID contentType) {
    super(contentType);
    blockSize_ = -1;
  }

  public SignedData(InputStream inStream) throws IOException, CMSParsingException {
    this(inStream, null);
  }

  public SignedData(InputStream inStream, SecurityProvider securityProvider) throws IOException, CMSParsingException {
    this();

    this.securityProvider_ = securityProvider;
    decode(inStream);
  }

  public SignedData(byte[] content, int mode) {
    this();

    // Only 1 (implicit) and 2 (explicit) pass; any other value throws before a field is set.
    if (mode != 1 && mode != 2) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected " + 1
          + " (implicit) or " + 2 + " (explicit)");
    }
    this.content = content;
    this.mode_ = mode;
    contentType_ = ObjectID.cms_data;
  }

  public SignedData(byte[] content, ObjectID contentType, int mode) {
    this();

    if (mode != 1 && mode != 2) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected " + 1
          + " (implicit) or " + 2 + " (explicit)");
    }
    this.content = content;
    this.mode_ = mode;
    this.contentType_ = contentType;
    // Any content type other than id-data raises the version to 3; for id-data the version left by
    // the base class stays.
    if (!contentType_.equals(ObjectID.cms_data)) {
      this.version_ = 3;
    }
  }

  public SignedData(byte[] content, AlgorithmID[] digestAlgorithms) throws NoSuchAlgorithmException {
    this(content, digestAlgorithms, null);
  }

  public SignedData(byte[] content, AlgorithmID[] digestAlgorithms, SecurityProvider securityProvider)
      throws NoSuchAlgorithmException {
    this();
    this.securityProvider_ = securityProvider;
    this.content = content;
    // Mode 2, so toASN1Object leaves the content out and it is only hashed.
    this.mode_ = 2;
    // Algorithms are registered before hashing so updateDigests has something to hash; an unknown
    // one makes the constructor throw NoSuchAlgorithmException.
    super.digestManager.addAllEntries(digestAlgorithms);
    updateDigests();
  }

  private void updateDigests() throws NoSuchAlgorithmException {
    super.digestManager.updateHashes(content, true);
  }

  @Override
  public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
    // Linking the signer to this object gives calculateSignature access to this content's digests.
    signerInfo.setContent(this);
    if (signerInfo.getSecurityProvider() == null) {
      signerInfo.setSecurityProvider(securityProvider_);
    }
    AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
    // A second signer with the same digest algorithm finds the entry already present, so the
    // content is not hashed again.
    if (!super.digestManager.containsEntry(digestAlgorithm)) {
      // The algorithm is still registered without a hash when the content is absent or the signer
      // is already signed, so it appears in the digest algorithm set.
      if ((content != null) && (signerInfo.getSignatureValue() == null)) {
        // compute the digest over the content only if no signature value is set yet
        SecurityProvider cProvider = (securityProvider_ == null) ? SecurityProvider.getSecurityProvider()
            : securityProvider_;
        byte[] digest = cProvider.getHash(digestAlgorithm, content);
        super.digestManager.addEntryWithHash(digestAlgorithm, digest);
      } else {
        super.digestManager.addEntry(digestAlgorithm, false);
      }

    }
    // Without content no signature is computed here; a CMSException is rethrown as
    // NoSuchAlgorithmException to fit this method's throws clause.
    if (content != null) {
      try {
        signerInfo.calculateSignature();
      } catch (CMSException ex) {
        throw new NoSuchAlgorithmException("Error computing signature value: " + ex.toString());
      }
    }
    signerInfos_.addElement(signerInfo);

    // The version is only ever raised here, never lowered.
    if ((version_ < 3) && (signerInfo.getVersion() == 3)) {
      version_ = 3;
    }
  }

  @Override
  public void decode(ASN1Object signedData) throws CMSParsingException {
    try {
      // Re-encodes to DER and parses through the stream decoder so both decode forms share one
      // parser.
      decode(new ByteArrayInputStream(DerCoder.encode(signedData)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  @Override
  public void decode(InputStream inStream) throws CMSParsingException, IOException {
    if (!(inStream instanceof DerInputStream)) {
      inStream = new DerInputStream(inStream);
    }
    DerInputStream derInStream = ((DerInputStream) inStream).readSequence();
    // check if we have a content type (OBJECT IDENTIFIER tag)
    if (derInStream.nextTag() == 6) {
      ObjectID contentType = derInStream.readObjectID();
      if (!contentType.equals(ObjectID.cms_signedData)) {
        throw new CMSParsingException("Content type not SignedData!");
      }
      thisObject_ = derInStream.readContextSpecific().readSequence();
    } else {
      thisObject_ = derInStream;
    }

    version_ = thisObject_.readInteger().intValue();
    try {
      // The AlgorithmID class is looked up once and cached in algorithmIdClass.
      super.digestManager.addAllEntries((AlgorithmID[]) ASN.parseSequenceOf(DerCoder.decode(thisObject_),
          (algorithmIdClass != null) ? algorithmIdClass
              : (algorithmIdClass = classForName("iaik.asn1.structures.AlgorithmID"))));
    } catch (CodingException ex) {
      throw new IOException("Error parsing digest algorithms!");
    }
    contentInfo = new EncapsulatedContentInfo(thisObject_);
    contentType_ = contentInfo.getContentType();
    // Without embedded content the mode becomes explicit and the content field keeps its previous
    // value, so digests can only be filled once content is given through setContent.
    if (!contentInfo.hasContent()) {
      this.mode_ = 2;
      notifyEOF();
    } else {
      this.content = contentInfo.getContent();
      try {
        // Gives the digest manager a hash for each algorithm just read from the structure.
        updateDigests();
      } catch (NoSuchAlgorithmException nsae) {
        throw new CMSParsingException(nsae.getMessage());
      }
      // as we have the content, we are now at eof
      notifyEOF();
    }
  }

  public byte[] getContent() {
    return content;
  }

  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream outStream = new ByteArrayOutputStream();
      DerCoder.encodeTo(this.toASN1Object(), outStream);
      return outStream.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  @Override
  public InputStream getInputStream() {
    // A new stream per call, so the content can be read any number of times.
    return (content == null) ? null : new ByteArrayInputStream(content);
  }

  public void setContent(byte[] content) {
    this.content = content;
    try {
      // Rehashes with every registered algorithm; any exception is swallowed, so this method does
      // not throw for an unknown algorithm.
      super.digestManager.updateHashes(content, true);
    } catch (Exception dummy) {
    }
  }

  @Override
  public void setInputStream(InputStream inStream) {
    // The base class stores the stream in inputStream_, which is then drained fully into content;
    // a null stream leaves the previous content in place.
    super.setInputStream(inStream);
    if (inStream != null) {
      try {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        Utils.copyStream(this.inputStream_, byteOut, null);
        this.content = byteOut.toByteArray();
      } catch (Exception ex) {
        throw new InternalErrorException("Error reading from stream!", ex);
      }
    }
  }

  @Override
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    if (blockSize < 0) {
      blockSize = this.blockSize_;
    }
    // Content is embedded only in implicit mode and when present; otherwise the encapsulated info
    // carries just the content type.
    if ((mode_ == 1) && (this.content != null)) {
      this.contentInfo = new EncapsulatedContentInfo(this.content, contentType_);
      contentInfo.setBlockSize(blockSize);
    } else {
      this.contentInfo = new EncapsulatedContentInfo(contentType_);
    }

    ConstructedType sequence = new SEQUENCE(blockSize > 0);
    try {
      sequence.addComponent(new INTEGER(version_));
      // Includes algorithms registered without a hash as well.
      sequence.addComponent(ASN.createSetOf(super.digestManager.getAlgorithms()));
      sequence.addComponent(contentInfo.toASN1Object());
      // Certificates go under context tag 0 and CRLs under tag 1, each left out when empty.
      if ((certSet_ != null) && (!certSet_.isEmpty())) {
        sequence.addComponent(new CON_SPEC(0, certSet_.toASN1Object(), true));
      }
      if ((crls_ != null) && (!crls_.isEmpty())) {
        sequence.addComponent(new CON_SPEC(1, crls_.toASN1Object(), true));
      }
      sequence.addComponent(ASN.createSetOf(signerInfos_));
    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }
    return sequence;
  }

  @Override
  public String toString(boolean verbose) {
    StringBuffer sb = new StringBuffer();
    sb.append("Version: " + version_ + "\n");
    AlgorithmID[] digestAlgorithms = super.digestManager.getAlgorithms();
    if (digestAlgorithms.length > 0) {
      sb.append("DigestAlgorithms: ");
      for (int i = 0; i < digestAlgorithms.length; i++) {
        sb.append(digestAlgorithms[i].getName() + ",");
      }
      // Removes the trailing comma, so "SHA-1,SHA-256," becomes "SHA-1,SHA-256".
      sb.setLength(sb.length() - 1);
      sb.append("\n");
    }

    sb.append("EncapsulatedContentInfo: {\n");
    if (contentInfo != null) {
      Utils.printIndented(contentInfo.toString(verbose), true, sb);
    }
    sb.append("\n}\n");
    if ((certSet_ != null) && (!certSet_.isEmpty())) {
      sb.append(certSet_);
    }
    if ((crls_ != null) && (!crls_.isEmpty())) {
      sb.append(crls_);
    }
    sb.append("SignerInfos: " + signerInfos_.size() + "\n");
    if (verbose) {
      int n = 1;
      for (Enumeration e = signerInfos_.elements(); e.hasMoreElements();) {
        sb.append("SignerInfo " + n + ": {\n");
        Utils.printIndented(((SignerInfo) e.nextElement()).toString(true), true, sb);
        sb.append("\n}\n");
        n++;
      }
    }
    return sb.toString();
  }

}
