package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents a SignedData CMS content.
 */
public class SignedDataStream implements ContentSource, EncodeListener,
    EOFListener, ContentStream {

  /**
   * The certificate set is integrated in the implicit tagged data structure.
   */
  public final static int IMPLICIT = 1;

  /**
   * The certificate set is integrated in an explicitly tagged data structure.
   */
  public final static int EXPLICIT = 2;

  /**
   * Debug flag.
   */
  private static boolean debug = DebugCMS.getDebugMode() && SignedDataStream.debug;

  /**
   * The content version.
   */
  protected int version_ = 1;

  /**
   * Describes the message digest algorithms used.
   */
  DigestEngineList digestManager = new DigestEngineList(this);

  /**
   * A set of signer information. Each signer information corresponds to a
   * signature on type of content.
   */
  protected Vector signerInfos_ = new Vector();

  /**
   * The mode of the content, either IMPLICIT or EXPLICIT.
   */
  protected int mode_ = IMPLICIT;

  /**
   * A collection of certificates of each type which helps the receiver to chain
   * its certificate to the sender's certificate.
   */
  protected CertificateSet certSet_ = new CertificateSet();

  /**
   * A set of X.509 CRLs.
   */
  protected RevocationInfoChoices crls_ = new RevocationInfoChoices();

  /**
   * The recommended size of chunks in which an inputstream is processed.
   */
  protected int blockSize_ = 2048; // default blocksize

  /**
   * The object identifier for the type of a signed content.
   */
  protected ObjectID contentType_;

  /**
   * The input stream of the encapsulated content.
   */
  protected InputStream inputStream_;

  /**
   * The stream containing encapsulated content.
   */
  protected EncapsulatedContentInfoStream encapContentInfo_;

  /**
   * The DerInputStream containing the contents of this class.
   */
  protected DerInputStream thisObject_;

  /**
   * The security provider to be used to create or process this
   * <code>SignedDataStream</code>. Can be <code>null</code>, if default
   * provider is preferred.
   */
  protected SecurityProvider securityProvider_;

  /**
   * The current EncodeListener.
   */
  private SDSEncodeListener encodeListener;

  /**
   * Protected default constructor.
   */
  protected SignedDataStream() {}

  /**
   * Creates an instance of <code>SignedDataStream</code> by decoding the given
   * input stream.
   * 
   * @param in
   *          the input stream with the content of this object.
   * @exc IOException
   */
  public SignedDataStream(InputStream in) throws IOException,
      CMSParsingException {
    this(in, (SecurityProvider) null);
  }

  /**
   * Creates empty instance of <code>SignedDataStream</code> object with a
   * specified content type. The mode is set to EXPLICIT.
   * 
   * @param type
   *          the type of the signed data.
   */
  public SignedDataStream(ObjectID type) {
    // This object has no content stream yet. A content type other than data makes the version 3,
    // and a null type throws NullPointerException at the equals call.
    this();
    mode_ = EXPLICIT;
    contentType_ = type;
    if (!contentType_.equals(ObjectID.cms_data)) {
      // the signature type does not conform with PKCS#7
      version_ = 3;
    }

  }

  /**
   * Creates a new <code>SignedDataStream</code> object to sign the specified
   * data input stream.
   * <p>
   * The content type will be set to "id-data".
   * 
   * @param theInputStream
   *          the stream that contains the data to be signed. If not set, it can
   *          be added using the setInputStream method.
   * @param aMode
   *          IMPLICIT, if the content is included in this SignedDataStream;
   *          EXPLICIT, if it is not included
   * @exc IllegalArgumentException
   *              if the specified value of mode is neither IMPLICIT or EXPLICIT.
   */
  public SignedDataStream(InputStream theInputStream, int aMode) {
    this();
    if (aMode != IMPLICIT && aMode != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: " + aMode + "! Expected " + IMPLICIT + 
        " (implicit) or " + EXPLICIT + " (explicit)");
    }
    // The content type is fixed to data, so the version keeps its default of 1.
    contentType_ = ObjectID.cms_data;
    inputStream_ = theInputStream;
    mode_ = aMode;
  }

  /**
   * Creates a new <code>SignedDataStream</code> object to sign the specified
   * data input stream.
   * <p>
   * The version is set to 3, if the encapsulated content is not "id-data".
   * 
   * @param theInputStream
   *          the stream that contains the data to be signed. If not set, it can
   *          be added using the setInputStream method.
   * @param type
   *          the type of the signed data
   * @param aMode
   *          IMPLICIT, if the content is included in this SignedDataStream;
   *          EXPLICIT, if it is not included
   * @exc IllegalArgumentException
   *              if the specified value of mode is neither IMPLICIT or EXPLICIT.
   */
  public SignedDataStream(InputStream theInputStream, ObjectID type,
      int aMode) {
    this();
    if (aMode != IMPLICIT && aMode != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: " + aMode + "! Expected " + IMPLICIT + 
        " (implicit) or " + EXPLICIT + " (explicit)");
    }
    contentType_ = type;
    inputStream_ = theInputStream;
    mode_ = aMode;
    if (!contentType_.equals(ObjectID.cms_data)) {
      // the signature type does not conform with PKCS#7
      version_ = 3;
    }

  }

  /**
   * Creates an instance of <code>SignedDataStream</code> by decoding the given
   * input stream.
   * 
   * @param in
   *          the input stream with the content of this object.
   * @param aProvider
   *          the security provider which should be used, see {@link SecurityProvider}.
   *          Can be <code>null</code> (then the default provider will be used).
   * @exc IOException
   */
  public SignedDataStream(InputStream in, SecurityProvider aProvider)
      throws IOException, CMSParsingException {
    this();
    securityProvider_ = aProvider;
    decode(in);
  }

  /**
   * Creates empty instance of <code>SignedDataStream</code> object ready to
   * specify data inputstream and digest algorithms.
   * <p>
   * In order to create a SignedDataStream for SignerInfo generation you must
   * specify all digest algorithms used in the signature. The mode is set to
   * EXPLICIT.
   * 
   * @param digestAlgs
   *          the digest algorithms used in this SignedData.
   */
  public SignedDataStream(InputStream inputStream, AlgorithmID[] digestAlgs)
      throws IOException {
    this(inputStream, digestAlgs, null);
  }

  /**
   * Creates empty instance of <code>SignedDataStream</code> object ready to
   * specify data inputstream and digest algorithms.
   * <p>
   * In order to create a SignedDataStream for SignerInfo generation you must
   * specify all digest algorithms used in the signature. The mode is set to
   * EXPLICIT.
   * 
   * @param digestAlgs
   *          the digest algorithms used in this SignedData.
   * @param aProvider
   *          the security provider which should be used, see {@link SecurityProvider}.
   *          Can be <code>null</code> (then the default provider will be used).
   */
  public SignedDataStream(InputStream inputStream, AlgorithmID[] digestAlgs,
      SecurityProvider aProvider) throws IOException {
    this();
    securityProvider_ = aProvider;
    inputStream_ = inputStream;
    mode_ = EXPLICIT;
    // The digest list is replaced before wrapping, so all given algorithms hash the stream from
    // its first byte.
    digestManager = new DigestEngineList(this, digestAlgs);
    try {
      inputStream_ = digestManager.wrapInputStream(inputStream_, true);
    } catch (NoSuchAlgorithmException ex) {
      throw new IOException("No implementation for hash algorithm: " + ex.getMessage());
    }

  }

  /**
   * This method loads the Class specified through <code>className</code>.
   * 
   * @param className
   *          the name of the Class
   */
  static Class classForName(String className) {
    try {
      // A missing class surfaces as an Error rather than a checked exception.
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Adjust version value according to contained optional data.
   */
  private void updateVersion() {
    // The version is recomputed from scratch, so it can also drop, for example after removing
    // signers or certificates. Other certificate or revocation formats give 5. Otherwise an
    // attribute certificate type of 1 gives 3 and 2 gives 4. A version-3 signer or a non-data
    // content type lifts anything below 3 to 3. Examples: data content, one version-1 signer and
    // plain X.509 certificates give 1; the same with another content type gives 3; type 2 with a
    // version-3 signer stays 4.
    version_ = 1; // default SignedData version

    // create extended SignedData if optional content exists
    if (certSet_.containsOtherCertificates()
        || crls_.containsOtherRevocationInfos()) {
      version_ = 5;

    } else {
      int t = certSet_.getAttributeCertificateType();

      if (t == 1) {
        version_ = 3;

      } else if (t == 2) {
        version_ = 4;
      }

      if (version_ < 3) {
        // some signer info object could render version as 3
        Enumeration signerInfos = signerInfos_.elements();
        while (signerInfos.hasMoreElements()) {
          SignerInfo si = (SignerInfo) signerInfos.nextElement();
          if (si.getVersion() == 3) {
            version_ = 3;
            break;
          }
        }
      }

      if (version_ < 3 && !contentType_.equals(ObjectID.cms_data)) {
        version_ = 3;
      }
    }
  }

  /**
   * Adds a collection of CRLs to the Signedata. (This is an optional field).
   */
  public void addCRLs(X509CRL[] crls) {
    // A null or empty array is ignored and the version stays unchanged.
    if (crls != null && crls.length > 0) {
      crls_.addRevocationInfos(crls);
      updateVersion();
    }
  }

  /**
   * Adds a collection of Certificates to the Signedata. (This is an optional
   * field).
   */
  public void addCertificates(Certificate[] certificates) {
    // A null or empty array is ignored and the version stays unchanged.
    if (certificates != null && certificates.length > 0) {
      certSet_.addCertificates(certificates);
      updateVersion();
    }
  }

  /**
   * Adds a signer info to the SignedData. In EXPLICIT mode the input stream
   * will be wrapped for digesting if the SignerInfo has no signature value set
   * and its digest algorithm was newly added.
   * 
   * @see #setInputStream(InputStream)
   */
  public void addSignerInfo(SignerInfo signerInfo)
      throws NoSuchAlgorithmException {
    // The stream is wrapped only when addEntry reports a change and the signer still has no
    // signature value. A signer with a preset signature only registers its algorithm.
    boolean addStream = false;
    signerInfo.setContent(this);
    if (signerInfo.getSecurityProvider() == null) {
      // The provider is inherited only when the signer has none of its own.
      signerInfo.setSecurityProvider(securityProvider_);
    }

    AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
    boolean addDigest = (signerInfo.getSignatureValue() == null);

    if (digestManager.addEntry(digestAlgorithm, addDigest)) {
      addStream = addDigest;
    }

    // In IMPLICIT mode wrapping is left to toASN1Object. Wrapping here as well would add a second
    // digest layer.
    if ((mode_ == EXPLICIT) && addStream) {
      // also wrap with digest input stream
      inputStream_ = digestManager.wrapInputStream(inputStream_, false);
    }

    signerInfos_.addElement(signerInfo);

    // Here the version is only raised, never lowered. updateVersion is not called.
    if (version_ < 3 && signerInfo.getVersion() == 3) {
      version_ = 3;
    }

  }

  /**
   * Clear signatures in <code>SignerInfo</code> objects and optionally
   * delete the "message-digest" attribute in signedAttributes of each cleared
   * SignerInfo object.
   * <p>
   * If <code>fixedOnly==true</code>, all signatures will be cleared. Otherwise
   * SignerInfo objects with a fixed signature keep their signature.
   * 
   * @param fixedOnly
   *          if true, also signers having fixed signatures are cleared.
   * @param clearMessageDigest
   *          is true, if the MessageDigest attribute of each cleared SignerInfo
   *          object should be deleted.
   */
  public void clearSignatures(boolean fixedOnly, boolean clearMessageDigest) {

    Enumeration signerInfos = signerInfos_.elements();
    SignerInfo si;
    while (signerInfos.hasMoreElements()) {
      si = (SignerInfo) signerInfos.nextElement();

      // delete signature
      if (fixedOnly || !si.isSignatureFixed()) {
        si.setSignatureValue(null);
        if (clearMessageDigest) {
          si.removeSignedAttribute(ObjectID.messageDigest);
        }
      }
    }
  }

  /**
   * This method decodes the data contained in the given stream and updates the
   * internal structures. Afterwards, the SignedDataStream can be used to verify
   * its signature.
   * 
   * @param inputStream
   *          an input stream containing the DER encoded signature.
   * @exc CMSParsingException
   *              if the parsed content is not an SignedData.
   * @exc IOException
   *              if the decoding fails.
   */
  @Override
  public void decode(InputStream inputStream) throws CMSParsingException,
      IOException {
    // A DerInputStream passed in is used directly, so this object and the caller share one read
    // position. Any other stream is wrapped.
    DerInputStream theIn = (DerInputStream) ((inputStream 
        instanceof DerInputStream) ? inputStream
        : new DerInputStream(inputStream));

    // The ContentInfo header is optional. If the type OID is present, the SignedData sequence is
    // unwrapped from the context-specific field that follows it. Otherwise the sequence just read
    // is the SignedData itself.
    theIn = theIn.readSequence();
    // tag 6: OBJECT IDENTIFIER of the content type header
    if (theIn.nextTag() == 6) {
      ObjectID type = theIn.readObjectID();
      if (!type.equals(ObjectID.cms_signedData)) {
        throw new CMSParsingException("Content type not SignedData!");
      }

      thisObject_ = theIn.readContextSpecific().readSequence();

    } else {
      // no header found
      thisObject_ = theIn;
    }

    // The version is taken exactly as decoded. updateVersion is not run during decoding.
    version_ = thisObject_.readInteger().intValue();

    try {
      // The digest algorithms must be registered before the content stream is wrapped below, so
      // every listed hash sees every content byte. The AlgorithmID class is looked up once and
      // cached in algorithmIdClass.
      digestManager.addAllEntries((AlgorithmID[]) ASN.parseSequenceOf(
        DerCoder.decode(thisObject_), (algorithmIdClass != null) ? algorithmIdClass
            : (algorithmIdClass = classForName("iaik.asn1.structures.AlgorithmID"))));

    } catch (CodingException ex) {
      throw new IOException("Error parsing digest algorithms: " + ex.toString());
    }

    // the encapsulated content info MUST be in stream mode
    encapContentInfo_ = new EncapsulatedContentInfoStream(thisObject_);
    contentType_ = encapContentInfo_.getContentType();

    // With content present, signer infos are parsed only when the caller reads the returned stream
    // to EOF, which triggers notifyEOF. Before that, getSignerInfos returns an empty array and
    // verify reports a wrong index.
    if (encapContentInfo_.hasContent()) {
      inputStream_ = encapContentInfo_.getContentInputStream();
      try {
        inputStream_ = digestManager.wrapInputStream(inputStream_, true);
      } catch (NoSuchAlgorithmException ex) {
        throw new IOException("No implementation for hash algorithm: " + ex.getMessage());
      }

      // and to be wrapped so that additional parts
      // are read after calculation of the digest
      inputStream_ = new NotifyEOFInputStream(inputStream_);
      ((NotifyEOFInputStream) inputStream_).addEOFListener(this);

    } else {
      // Without encapsulated content, the trailing fields are parsed at once and the mode becomes
      // EXPLICIT. The digests must then come from a stream given to setInputStream or from
      // setMessageDigest.
      mode_ = EXPLICIT;
      notifyEOF();
    }

  }

  /**
   * Invoked by <code>DerEncoder</code> when encoding of the
   * <code>SignedData</code> has been almost finished. This method will then
   * calculate all signature values of all signer infos.
   */
  @Override
  public void encodeCalled(ASN1Object aSequence, int level)
      throws CodingException {
    // This is reached through the listener registered in toASN1Object, after the encapsulated
    // content has been streamed through the digest streams. Only at that point are the hashes
    // final and signing possible.
    try {

      // now we have the message digests so we calulate the signature values
      if (encodeListener != null) {
        // The listener runs before any signer signs and again after all have signed. Certificates
        // and CRLs are appended only after that second call, so changes the listener makes to them
        // are still encoded.
        encodeListener.beforeComputeSignature(this);
      }

      SignerInfo signerInfo;
      Enumeration signerInfos = signerInfos_.elements();
      while (signerInfos.hasMoreElements()) {
        signerInfo = (SignerInfo) signerInfos.nextElement();
        // Every signer info is signed here in list order. A CMSException from any of them aborts
        // the encoding as a CodingException.
        signerInfo.calculateSignature();
      }

      if (encodeListener != null) {
        encodeListener.afterComputeSignature(this);
      }

      if (certSet_ != null && !certSet_.isEmpty()) {
        // Certificates go in implicitly tagged [0] and revocation info in [1]. Each is added only
        // when non-empty, in the field order SignedData requires.
        aSequence.addComponent(new CON_SPEC(0, certSet_.toASN1Object(), true));

      }

      if (crls_ != null && !crls_.isEmpty()) {
        aSequence.addComponent(new CON_SPEC(1, crls_.toASN1Object(), true));
      }

      // The signer info SET is always appended last, even when it is empty.
      aSequence.addComponent(ASN.createSetOf(signerInfos_));

    } catch (CMSException cmsex) {
      throw new CodingException("Error encoding SignedData: " + cmsex.getMessage());
    }

  }

  /**
   * Get the attribute certificates contained in this SignedDataStream object.
   * 
   * @return the attribute certificates contained in this SignedDataStream
   *         object.
   */
  public AttributeCertificate[] getAttributeCertificates() {
    return certSet_.getAttributeCertificates();
  }

  /**
   * Returns the recommended size of byte blocks used while digesting the data
   * to be signed / verified.
   * 
   * @return the size of the byte blocks used while digesting.
   */
  @Override
  public int getBlockSize() {
    return blockSize_;
  }

  /**
   * Get the collection of Certificate Revocation List (CRL) included in this
   * SignedDataStream.
   * 
   * @return the CRL collection included in this SignedDataStream.
   */
  public X509CRL[] getCRLs() {
    return crls_.getX509CRLs();
  }

  /**
   * Get a certificate included in this <code>SignedDataStream</code>. The
   * certificate must be identified using the SignerIdentifier. If no
   * certificate exists in this SignedDataStream matching the signerIdentifier,
   * a CMSException will be thrown.
   * 
   * @return a X.509 certificate matching the given signerIdentifier
   * @param signerIdentifier
   *          the signerIdentifier identifying the certificate.
   * @exc CMSException
   *              if no matching certificate exists in this SignedDataStream.
   */
  public X509Certificate getCertificate(CertificateIdentifier signerIdentifier)
      throws CMSException {
    // The null set is checked before the null identifier, so with no set a null identifier still
    // yields CMSException.
    if (certSet_ == null) {
      throw new CMSException("Certificate not found!");
    }
    if (signerIdentifier == null) {
      throw new NullPointerException("Cannot search certificate for null signerIdentifier!");
    }

    X509Certificate cert = certSet_.getX509Certificate(signerIdentifier);
    if (cert == null) {
      throw new CMSException("Certificate not found!");
    }
    return cert;
  }

  /**
   * Returns the CertificateSet object contained in this SignedDataStream.
   * 
   * @return the CertificateSet of this SignedDataStream object.
   */
  public CertificateSet getCertificateSet() {
    return certSet_;
  }

  /**
   * Get a certificate chain including the certificate of the given signer,
   * beginning with the certificate of the signer. The certificate of the
   * signer must be included in this <code>SignedDataStream</code>.
   * 
   * @return an array of certificates including the certificate of the given
   *         signer and its chain, beginning with the certificate of the signer.
   * @exc CMSException
   *              if no appropriate certificate is contained in this
   *              SignedDataStream object.
   */
  public X509Certificate[] getCertificates(
      CertificateIdentifier signerIdentifier) throws CMSException {
    X509Certificate srcCert = getCertificate(signerIdentifier);
    try {

      // If no chain can be built, only the signer certificate is returned instead of an error.
      return Utils.buildCertificateChain(srcCert, certSet_.getX509Certificates());
    } catch (CertificateException ce) {

      // no chain could be built, return the signer certificate only
      return new X509Certificate[] { srcCert };
    }
  }

  /**
   * Get the certificates contained in this <code>SignedDataStream</code>.
   * 
   * @return the certificate collection included in this SignedDataStream.
   */
  public Certificate[] getCertificates() {
    return certSet_.getCertificates();
  }

  /**
   * Returns the object identifier for the type of this signed content.
   * 
   * @return the object identifier for this signed data object.
   */
  @Override
  public ObjectID getContentType() {
    // This always returns the SignedData type. The signed content's type comes from
    // getEncapsulatedContentType.
    return ObjectID.cms_signedData;
  }

  /**
   * Get the message digest algorithms of this content.
   * 
   * @return an array containing all digest algorithms used in this signedData
   *         object.
   */
  public AlgorithmID[] getDigestAlgorithms() {
    return digestManager.getAlgorithms();
  }

  /**
   * Returns the object identifier for the type of the content that is signed.
   * 
   * @return the object identifier for the signed content.
   */
  public ObjectID getEncapsulatedContentType() {
    return contentType_;
  }

  /**
   * Return input stream containing the encapsulated content
   */
  public InputStream getInputStream() {
    return inputStream_;
  }

  /**
   * Returns the digest value for a specific algorithm.
   * 
   * @param algorithm
   *          the identifier for the digest algorithm.
   * @return the digest value of the content as computed by the specified
   *         algorithm.
   * @exc CMSRuntimeException
   *              if the digest value for the given algorithm could not be
   *              calculated.
   * @exc NoSuchAlgorithmException
   *              if the digest algorithm is not available.
   */
  @Override
  public byte[] getMessageDigest(AlgorithmID algorithm)
      throws CMSRuntimeException, NoSuchAlgorithmException {
    return digestManager.getHash(algorithm);
  }

  /**
   * Returns the mode of this input stream - either IMPLICIT or EXPLICIT.
   * 
   * @return the mode of this SignedDataStream.
   */
  public int getMode() {
    return mode_;
  }

  /**
   * Returns the collection of CRLs and OCSP responses for this SignedData.
   * 
   * @return the collection of CRLs and OCSP responses of this SignedData.
   */
  public RevocationInfoChoices getRevocationInfoChoices() {
    return crls_;
  }

  /**
   * Returns the security provider which is used to create or process this
   * <code>SignedDataStream</code>.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }

  /**
   * Get the signedDigest of the signerInfo specified by signerInfoIndex.
   * 
   * @return the signed digest of the appropriate SignerInfo object.
   * @param signerInfoIndex
   *          the index of the SignerInfo object of this signedData object.
   * @exc CMSException
   *              if the signed digest cannot be obtained.
   * @exc ArrayIndexOutOfBoundsException
   *              if the specified signerInfo does not exist.
   */
  public byte[] getSignedDigest(int signerInfoIndex) throws CMSException {

    SignerInfo signerInfo = (SignerInfo) signerInfos_.elementAt(signerInfoIndex);
    if (signerInfo == null) {
      throw new ArrayIndexOutOfBoundsException("Wrong signerInfoIndex: " + signerInfoIndex);
    }

    return signerInfo.getSignedDigest();
  }

  /**
   * Return the SignerInfo object of this SignedDataStream with the given
   * signerIdentifier field. If no such SignerInfo exists, this method returns
   * null.
   * 
   * @param signerIdentifier
   *          the CertificateIdentifier identifying the SignerInfo object to
   *          retrieve.
   * @return the SignerInfo object of this SignedDataStream with the given
   *         signerIdentifier field, or null, if no such SignerInfo object
   *         exists.
   */
  public SignerInfo getSignerInfo(CertificateIdentifier signerIdentifier) {
    Enumeration signerInfos = signerInfos_.elements();
    if (signerIdentifier != null) {
      SignerInfo signerInfo;
      while (signerInfos.hasMoreElements()) {
        signerInfo = (SignerInfo) signerInfos.nextElement();
        // The first matching signer is returned. A null identifier always yields null.
        if (signerInfo.getSignerIdentifier().equals(signerIdentifier)) {
          return signerInfo;
        }
      }

    }

    return null;
  }

  /**
   * Get the SignerInfo object of this SignedDataStream object with the given
   * certificate. If no such SignerInfo exists, null will be returned.
   * 
   * @param cert
   *          the certificate identifying the SignerInfo to retrieve.
   * @return the SignerInfo object of this SignedDataStream object with the
   *         given certificate, or null, if no such SignerInfo object exists.
   */
  public SignerInfo getSignerInfo(X509Certificate cert) {
    Enumeration signerInfos = signerInfos_.elements();
    if (cert != null) {
      SignerInfo signerInfo;
      while (signerInfos.hasMoreElements()) {
        signerInfo = (SignerInfo) signerInfos.nextElement();
        if (signerInfo.getSignerIdentifier().identifiesCert(cert)) {
          return signerInfo;
        }
      }

    }

    return null;
  }

  /**
   * Get the index of the SignerInfo object of the given certificate contained
   * in this SignedDataStream object. If no such SignerInfo exists, -1 will be
   * returned.
   * 
   * @param cert
   *          the certificate identifying the SignerInfo to retrieve.
   * @return the index of the SignerInfo object of the given certificate
   *         contained in this SignedDataStream object, or -1, if no such
   *         SignerInfo object exists.
   */
  public int getSignerInfoIndex(X509Certificate cert) {
    Enumeration signerInfos = signerInfos_.elements();
    int i = 0;
    while (signerInfos.hasMoreElements()) {
      SignerInfo signerInfo = (SignerInfo) signerInfos.nextElement();
      // The index is the position in signerInfos_, the same one verify(int) and getSignedDigest
      // use. The first match wins.
      if (signerInfo.getSignerIdentifier().identifiesCert(cert)) {
        return i;
      }
      i++;
    }

    return -1;
  }

  /**
   * Returns the SignerInfo objects of this SignedDataStream as a array.
   * 
   * @return an array with all signerInfos of this SignedDataStream.
   */
  public SignerInfo[] getSignerInfos() {

    SignerInfo[] array = new SignerInfo[signerInfos_.size()];
    signerInfos_.copyInto(array);
    return array;

  }

  /**
   * Returns the version of this SignedData object.
   * 
   * @return the version of this SignedData object.
   */
  public int getVersion() {
    return version_;
  }

  /**
   * Get the collection of X509 certificates included in this SignedDataStream.
   * 
   * @return the certificate collection included in this SignedDataStream.
   */
  public X509Certificate[] getX509Certificates() {
    return certSet_.getX509Certificates();
  }

  /**
   * Reads the certificates, CRLs and signer infos following the encapsulated
   * content.
   */
  @Override
  public void notifyEOF() throws IOException {
    try {
      // Context-specific tag 0 holds the certificates and tag 1 the revocation info. Any other tag
      // is rejected. A repeated tag replaces the earlier value.
      while (thisObject_.nextIsContextSpecific()) {
        // 17: implicitly tagged SET
        int implicitTag = thisObject_.readContextSpecific(17);
        switch (implicitTag) {
          case 0:
            certSet_ = new CertificateSet(thisObject_);
            break;
          case 1:
            crls_ = new RevocationInfoChoices(thisObject_);
            break;
          default:
            throw new CMSParsingException("Invalid implicit tag " + implicitTag +
                "!");
        }
      }

      ASN1Object signerInfoSet = DerCoder.decode(thisObject_);
      // This replaces signerInfos_ entirely, so signer infos added before the content reached EOF
      // are discarded.
      signerInfos_ = Util.getVector(ASN.parseSequenceOf(signerInfoSet,
        (signerInfoClass != null) ? signerInfoClass
            : (signerInfoClass = classForName("iaik.cms.SignerInfo"))));

      SignerInfo si;
      Object[] signerInfoArray = Util.toArray(signerInfos_);
      for (int i = 0; i < signerInfoArray.length; i++) {
        si = (SignerInfo) signerInfoArray[i];
        // Each decoded signer is bound to this object so it can fetch digests through
        // getMessageDigest. Its provider is always overwritten here, unlike addSignerInfo and
        // setSecurityProvider, which only fill in a missing one.
        si.setContent(this);
        si.setSecurityProvider(securityProvider_);
      }

      // finish this sequence
      // (double 00 00 for indefinite length sequence)
      if (Utils.getIaikProviderVersion() >= 3.16) {
        // The end-of-contents octets are read only when the provider version check passes.
        // Otherwise they stay in the stream for the caller.
        thisObject_.readEOC();
      }

    } catch (CodingException ex) {
      // Both parse failures are rethrown as IOException, the only checked exception notifyEOF
      // declares.
      throw new IOException("Error parsing Object! " + ex.getMessage());
    } catch (CMSParsingException ex) {
      throw new IOException("Error parsing Object! " + ex.getMessage());
    }
  }

  /**
   * Removes the specified signerInfo from this SignedDataStream. The specified
   * CertificateIdentifier must exactly match the CertificateIdentifier of the
   * SignerInfo that should be removed.
   * 
   * @param signerIdentifier
   *          the CertificateIdentifier of the SignerInfo to be removed.
   * @return true if the specified signerInfo existed and has been removed.
   */
  public boolean removeSignerInfo(CertificateIdentifier signerIdentifier) {
    if (signerIdentifier != null) {
      Enumeration signerInfos = signerInfos_.elements();
      boolean result = false;
      SignerInfo signerInfo;
      while (signerInfos.hasMoreElements()) {
        signerInfo = (SignerInfo) signerInfos.nextElement();
        // Every matching signer is removed, not just the first. The version is recomputed even
        // when nothing matched.
        if (signerInfo.getSignerIdentifier().equals(signerIdentifier)) {
          result = signerInfos_.removeElement(signerInfo);
        }
      }

      updateVersion();

      return result;

    } else {
      return false;
    }
  }

  /**
   * Set the recommended size of byte blocks used while digesting the data to be
   * signed / verified.
   * 
   * @param value
   *          the size in bytes for digesting data. The default value is 2048
   *          bytes (2 KB).
   */
  @Override
  public void setBlockSize(int value) {
    blockSize_ = value;
  }

  /**
   * Replaces the Certificate Revocation List (CRL) collection of this
   * SignedDataStream with the given CRLs. If the given CRLs are null or the
   * CRLs array has length zero, the CRL collection will be removed from the
   * SignedDataStream.
   */
  public void setCRLs(X509CRL[] crls) {
    if (crls == null || crls.length == 0) {
      crls_.removeAllRevocationInfos();

    } else {
      crls_.setRevocationInfos(crls);
    }

    updateVersion();
  }

  /**
   * Sets the whole collection of certificates included in this
   * <code>SignedDataStream</code>. If <code>null</code> is given, all
   * certificates are removed.
   * 
   * @param certificateSet
   *          the certificates to be included in the <code>SignedDataStream</code>.
   */
  public void setCertificateSet(CertificateSet certificateSet) {
    if (certificateSet == null) {
      // A null argument empties the current set in place. Otherwise the given object itself is
      // stored, so later changes to it affect this SignedData.
      certSet_.removeAllCertificates();

    } else {
      certSet_ = certificateSet;
    }

    updateVersion();
  }

  /**
   * Replaces the certificate collection of this SignedDataStream with the given
   * certificates. If the given certificates are null or the certificates array
   * has length zero, the certificate collection will be removed from the
   * SignedData.
   */
  public void setCertificates(Certificate[] certificates) {
    if (certificates == null || certificates.length == 0) {
      certSet_.removeAllCertificates();

    } else {
      certSet_.setCertificates(certificates);
    }

    updateVersion();
  }

  /**
   * Sets the input stream of this SignedDataStream to the given input stream.
   */
  public void setInputStream(InputStream inStream) {
    try {
      // Any exception, not only an unknown algorithm, falls back to the unwrapped stream.
      inputStream_ = digestManager.wrapInputStream(inStream, true);
    } catch (Exception ex) {
      // digests not calculated
      inputStream_ = inStream;
    }
  }

  /**
   * Sets the message digest of a specific algorithm for this SignedDataStream.
   */
  public void setMessageDigest(AlgorithmID digestAlgorithm, byte[] digestValue)
      throws NoSuchAlgorithmException {
    digestManager.setHash(digestAlgorithm, digestValue);
  }

  /**
   * Replaces the collection of CRLs and OCSP responses of this SignedData with
   * the given collection of CRLs and OCSP responses. If the given collection is
   * null, all revocation information will be removed from the SignedData.
   * 
   * @param crls
   *          the revocation info (containing CRLs and OCSP responses) which
   *          replaces the old revocation info of this SignedData
   */
  public void setRevocationInfoChoices(RevocationInfoChoices crls) {
    if (crls == null) {
      // A null argument empties the current collection in place. Otherwise the given object is
      // stored by reference.
      crls_.removeAllRevocationInfos();

    } else {
      crls_ = crls;
    }

    updateVersion();
  }

  /**
   * Set a class which should become informed during encoding of this
   * SignedDataStream object. This class can provide additional data.
   */
  public void setSDSEncodeListener(SDSEncodeListener sdsEncodeListener)
      throws NoSuchAlgorithmException {
    this.encodeListener = sdsEncodeListener;
    if (sdsEncodeListener != null) {
      AlgorithmID[] digestAlgs = sdsEncodeListener.getDigestAlgorithms();
      if (digestAlgs != null) {
        boolean wrapStream = false;
        for (int i = 0; i < digestAlgs.length; i++) {
          // Each algorithm newly added to the list sets wrapStream, so one extra digest layer
          // covers all new algorithms.
          if (digestManager.addEntry(digestAlgs[i])) {
            wrapStream = true;
          }
        }

        if (wrapStream) {
          inputStream_ = digestManager.wrapInputStream(inputStream_, false);
        }
      }

      // copy the content to the listener's output stream while it is read
      OutputStream targetStream = sdsEncodeListener.getOutputStream();
      if (targetStream != null) {
        // The tee is applied after the digest wrapping, so it is the outermost stream and copies
        // bytes as the caller reads them. Each call with a listener adds further wrappers.
        inputStream_ = new TeeInputStream(inputStream_, targetStream);
      }

    }
  }

  /**
   * Set the security provider to be used to process this
   * <code>SignedDataStream</code>.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    securityProvider_ = securityProvider;
    if (signerInfos_ != null) {
      Object[] arr = Util.toArray(signerInfos_);
      for (int i = 0; i < arr.length; i++) {
        SignerInfo signerInfo = (SignerInfo) arr[i];
        // Signers that already have a provider keep it.
        if (signerInfo.getSecurityProvider() == null) {
          signerInfo.setSecurityProvider(securityProvider_);
        }
      }

    }
  }

  /**
   * Remove all SignerInfos from this SignedData and replace them with the
   * SignerInfos specified in the array.
   * 
   * @param signerInfos
   *          an array containing all signerInfos for this SignedData.
   */
  public void setSignerInfos(SignerInfo[] signerInfos)
      throws NoSuchAlgorithmException {
    // Algorithms registered by earlier signers stay in the digest list. Null entries are skipped,
    // and the version is recomputed afterwards.
    signerInfos_.removeAllElements();
    if (signerInfos != null) {
      for (int i = 0; i < signerInfos.length; i++) {
        if (signerInfos[i] != null) {
          addSignerInfo(signerInfos[i]);
        }

      }

    }

    updateVersion();
  }

  /**
   * Returns this SignedDataStream as ASN1Object, using the default block size.
   */
  @Override
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(-1);
  }

  /**
   * Get the encoded SignedData. The encapsulated content is processed in
   * blocks of the given size; a negative value selects the block size of this
   * SignedDataStream.
   * 
   * @exc CMSException
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // A negative size selects blockSize_. Zero and positive values pass through unchanged.
    if (blockSize < 0) {
      blockSize = this.blockSize_;
    }

    // wrap inputstream with digest inputstream
    if (mode_ == IMPLICIT) {
      try {
        inputStream_ = digestManager.wrapInputStream(inputStream_, false);
      } catch (NoSuchAlgorithmException ex) {
        throw new CMSException("No implementation for hash algorithm: " +
            ex.getMessage());
      }

    }

    // IMPLICIT mode with a null stream encodes an encapsulated content info that carries only the
    // content type.
    if (mode_ == IMPLICIT && inputStream_ != null) {
      // only if there's content in the encapsulated content info we should output it
      encapContentInfo_ = new EncapsulatedContentInfoStream(inputStream_,
          contentType_);
      encapContentInfo_.setBlockSize(blockSize);
    } else {
      encapContentInfo_ = new EncapsulatedContentInfoStream(contentType_);
    }

    // The true flag requests the indefinite-length form, which matches the end-of-contents read in
    // notifyEOF.
    ConstructedType sequence = new SEQUENCE(true);
    try {
      sequence.addComponent(new INTEGER(version_));
      sequence.addComponent(ASN.createSetOf(digestManager.getAlgorithms()));
      // Only three components are built here. Certificates, CRLs and signer infos are appended by
      // encodeCalled during encoding, once the content has been digested.
      sequence.addComponent(encapContentInfo_.toASN1Object());

      // if this SignedDataStream is used as toplevel object
      // we have to do the encode callback to retrieve the signer
      // infos
      sequence.addEncodeListener(this, 1, 2);

      // The returned sequence is incomplete until an encoder reaches the registered callback.
      // Signatures exist only after it has been encoded.
      return sequence;
    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }

  }

  /**
   * Get a human readable representation of the infos contained in this data
   * inputstream object.
   */
  @Override
  public String toString() {
    return toString(false);
  }

  /**
   * Get a human readable representation of the infos contained in this data
   * inputstream object.
   */
  @Override
  public String toString(boolean verbose) {

    StringBuffer out = new StringBuffer();
    out.append("Version: " + version_ + "\n");

    AlgorithmID[] algs = digestManager.getAlgorithms();
    if (algs.length > 0) {
      out.append("DigestAlgorithms: ");
      for (int i = 0; i < algs.length; i++) {
        out.append(algs[i].getName() + ",");
      }
      // This drops the trailing comma. It is reached only when at least one algorithm exists.
      out.setLength(out.length() - 1);
      out.append("\n");
    }

    out.append("EncapsulatedContentInfo: {\n");
    if (encapContentInfo_ != null) {
      Utils.printIndented(encapContentInfo_.toString(verbose), true, out);

    }

    out.append("\n}\n");

    if (certSet_ != null && !certSet_.isEmpty()) {
      out.append(certSet_);

    }

    if (crls_ != null && !crls_.isEmpty()) {
      out.append(crls_);
    }

    out.append("SignerInfos: " + signerInfos_.size() + "\n");

    if (verbose) {
      Enumeration enumeration = signerInfos_.elements();
      SignerInfo signerInfo;
      int count = 1;
      while (enumeration.hasMoreElements()) {
        signerInfo = (SignerInfo) enumeration.nextElement();
        out.append("SignerInfo " + count + ": {\n");
        Utils.printIndented(signerInfo.toString(true), true, out);
        out.append("\n}\n");
        count++;
      }

    }

    return out.toString();
  }

  /**
   * Verify this SignedDataStream with the given certificate as verification
   * key. A SignerInfo for the given certificate must be in this
   * SignedDataStream, a CMSSignatureException is thrown otherwise. If the
   * verification was successful the corresponding SignerInfo will be returned.
   * 
   * @return the corresponding SignerInfo which has been used to do this
   *         verification.
   * @param verificationCertificate
   *          the X.509 certificate containing the verification key.
   * @exc CMSSignatureException
   *              if this SignedDataStream has no signer for the given
   *              verification certificate.
   * @exc CMSSignatureException
   *              if the signature is invalid (wrong verification key was used).
   * @see #verify(PublicKey, int)
   */
  public SignerInfo verify(X509Certificate verificationCertificate)
      throws CMSSignatureException {
    // Verification uses the first signer whose identifier matches the certificate.
    int sigIndex = getSignerInfoIndex(verificationCertificate);
    if (sigIndex == -1) {
      throw new CMSSignatureException("Cannot do verification. No signer for this certificate!");
    }

    verify(verificationCertificate.getPublicKey(), sigIndex);
    return (SignerInfo) signerInfos_.elementAt(sigIndex);
  }

  /**
   * Verifies the signature at the indicated SignerInfo index. The appropriate
   * verification certificate is located in the SignedDataStream construct and
   * used to perform the verification.
   * 
   * @return the verification certificate, that was used to verify the signature.
   * @param signerInfoIndex
   *          the index of the SignerInfo to be verified in the array of
   *          SignerInfos of the SignedDataStream.
   * @exc CMSSignatureException
   *              if the specified signerInfoIndex does not exist in this
   *              SignedDataStream.
   * @exc CertificateNotFoundException
   *              if the verification certificate is not contained.
   * @exc InvalidSignatureValueException
   *              if the signature is invalid (wrong verification key was used).
   */
  public X509Certificate verify(int signerInfoIndex) throws CMSSignatureException {
    if ((signerInfoIndex < 0) || (signerInfoIndex >= signerInfos_.size())) {
      throw new CMSSignatureException("SignerInfo does not exist. Wrong index.");
    }

    CertificateIdentifier signerIdentifier = ((SignerInfo) signerInfos_.elementAt(signerInfoIndex)).getSignerIdentifier();

    X509Certificate signingCert;
    try {
      // Any lookup failure, including a null identifier, is reported as
      // CertificateNotFoundException.
      signingCert = getCertificate(signerIdentifier);
    } catch (Exception ex) {
      throw new CertificateNotFoundException("Certificate for verifying the signature not found!",
          signerIdentifier);
    }

    verify(signingCert.getPublicKey(), signerInfoIndex);
    return signingCert;
  }

  /**
   * Verify the signature at the indicated signerInfoIndex by use of the given
   * verification key.
   * 
   * @param key
   *          the key used for verifying this signature.
   * @param signerInfoIndex
   *          the index of the SignerInfo object of this SignedDataStream that
   *          should be verified.
   * 
   * @exc CMSSignatureException
   *              if the specified SignerInfo position does not exist.
   * @exc InvalidSignatureValueException
   *              if the signature is invalid (wrong verification key was used).
   */
  public void verify(PublicKey key, int signerInfoIndex)
      throws CMSSignatureException {
    if ((signerInfoIndex < 0) || (signerInfoIndex >= signerInfos_.size())) {
      throw new CMSSignatureException("SignerInfo does not exist. Wrong index.");
    }

    SignerInfo signerInfo = (SignerInfo) signerInfos_.elementAt(signerInfoIndex);
    if (!signerInfo.verifySignature(key)) {
      throw new InvalidSignatureValueException("Signature verification error: wrong signature value!",
          signerInfo.getSignerIdentifier());
    }
  }

  /**
   * Write DER encoded representation.
   * 
   * @param outStream
   *          the output stream.
   */
  public void writeTo(OutputStream outStream) throws IOException {
    try {
      // Encoding reads the content stream, so a second call encodes from wherever that stream was
      // left.
      DerCoder.encodeTo(toASN1Object(), outStream);
    } catch (CMSException ce) {
      throw new IOException(ce.toString());
    }

  }

  /**
   * Write DER encoded representation, processing the encapsulated content in
   * blocks of the given size.
   * 
   * @param outStream
   *          the output stream.
   * @param blockSize
   *          the block size; a negative value selects the default block size.
   */
  public void writeTo(OutputStream outStream, int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), outStream);
    } catch (CMSException ce) {
      throw new IOException(ce.toString());
    }

  }

  /**
   * Class SignerInfo.
   */
  static Class signerInfoClass;

  /**
   * Class AlgorithmID.
   */
  static Class algorithmIdClass;

}
