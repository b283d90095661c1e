/*
 * Streaming S/MIME signed-data object built on SignedDataStream. It is either decoded from an
 * encoded stream or created around a content stream that will be signed. The addSigner variants
 * build a SignerInfo, fill missing algorithms with copies of the SHA-256 and rsaEncryption
 * defaults, and attach either the standard S/MIME attributes from SMimeUtil or a caller-supplied
 * set, then append it to the inherited signer list. toASN1Object wraps the inherited signed-data
 * encoding in a content-type/[0] sequence, and writeTo DER-encodes that sequence to a stream.
 * Signers therefore have to be added before writeTo is called. The verify shortcuts always check
 * the signer at index 0.
 */
package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

public class SMimeSigned extends SignedDataStream {

  /**
   * Determines whether or not to sent debug messages to <code>System.out</code>.
   */
  private static boolean debugMode = DebugCMS.getDebugMode() && SMimeSigned.debugMode;

  /**
   * Shared defaults are never handed out directly: every use below clones them, so each SignerInfo
   * gets its own AlgorithmID instance and anything it sets on it cannot leak into the static
   * template.
   */
  private static final AlgorithmID defaultDigestAlgorithm = (iaik.asn1.structures.AlgorithmID) AlgorithmID.sha256.clone();
  private static final AlgorithmID defaultSignatureAlgorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();

  private int blockSize;

  /**
   * Creates a new SMimeSigned data object to read signed data.
   *
   */
  private SMimeSigned() {
  }

  /**
   * Creates a SMimeSigned object from the given InputStream.
   *
   * @param stream the InputStream to read the SMime structure from.
   * @exception IOException may occur when reading from the stream.
   */
  public SMimeSigned(InputStream stream) throws IOException {
    // The private no-argument constructor leaves all inherited state at its defaults, and decode
    // then fills it from the encoding.
    this();
    try {
      decode(stream);
    } catch (CMSException ex) {
      // Only the text of the CMSException is carried over; it is not attached as the cause of the
      // IOException.
      throw new IOException(ex.toString());
    }
  }

  /**
   * Creates a new SMimeSigned and immediately reads in the data
   * to be signed/verified. Can be used to initiate the block size used
   * for the implicit encoding processes of the SMIME protocols.
   *
   * @param stream  the stream containing the data to be signed/verified.
   * @param blockSize the block size to use for the implicit encoding processes. Must be &gt;= 0!
   */
  public SMimeSigned(InputStream stream, int blockSize) {
    // The block size is stored by the superclass and later governs how the content is split when
    // it is encoded implicitly.
    super (stream, blockSize);
  }

  /**
   * Creates a new SMimeSigned object and immediately reads in
   * the data to be signed/verified. Can be used to initiate the
   * block size used for the implicit encoding processes of the
   * SMIME protocols and the String value defining the content OID.
   *
   * @param stream  the stream containing the data to be signed/verified.
   * @param contentOID the oid of the data type of the signed data
   * @param blockSize The block size to use for the implicit encoding processes. Must be &gt;= 0!
   */
  public SMimeSigned (InputStream stream, ObjectID contentOID, int blockSize) {
    super (stream, contentOID, blockSize);
  }

  /**
   * Creates a new <code>SMimeSigned</code> and immediately reads in
   * the data to be signed/verified. Can be used to initiate the
   * digest algorithms used.
   *
   * @param stream  the stream containing the data to be signed/verified.
   * @param digestAlgorithms the hash algorithms as defined by the SMIME specification
   * @exception IOException ma be thrown when reading from the stream.
   */
  public SMimeSigned (InputStream stream, AlgorithmID[] digestAlgorithms)
    throws IOException
  {
    super (stream, digestAlgorithms);
  }

  /**
   * Sets the standard SMIME attributes (content type, signing time,
   * SMIME capabilities and, if a certificate identifier is given, the
   * encryption key preference attributes) as signed attributes of the
   * given SignerInfo.
   *
   * @param add the SignerInfo to add the standard SMIME attributes to.
   * @param certID the identifier of the signer certificate or null.
   * @param msoeCompat add also the MSOE PrefEncCert attribute.
   */
  private static void setStandardAttributes(SignerInfo add, CertificateIdentifier certID, boolean msoeCompat) {
    try {
      // The signer's signed attributes are replaced by the standard set built for content type
      // cms_data, whatever attributes were set before.
      add.setSignedAttributes(SMimeUtil.createStandardAttributes(certID, msoeCompat));
    } catch (Exception ex) {
      // Any failure becomes an unchecked InternalErrorException, which is why the addSigner
      // methods only have to declare NoSuchAlgorithmException.
      throw new InternalErrorException("Error adding attribute: " + ex.getMessage(), ex);
    }
  }

  /**
   * Retrieves the mode in which this <code>SMimeSigned</code>
   * object operates.
   *
   * @return the mode in which this <code>SMimeSigned</code>
   * object operates; 1 means implicit, any other value explicit.
   */
  public int getMode()
  {
    // mode_ is inherited from SignedDataStream; toString below reads the same field and prints
    // "implicit" only for the value 1.
    return mode_;
  } // getMode

  /**
   * Adds a signer to the <code>SignerInfo</code> list using the default
   * digest algorithm and the standard SMIME attributes.
   *
   * @param signer the private key of the signer.
   * @param issuerAndSerialNumber the signers issuer and serial number.
   * @exception NoSuchAlgorithmException if no algorithm parameters can be created
   *      for the signature algorithm.
   */
  public void addSigner(PrivateKey signer,
                               IssuerAndSerialNumber issuerAndSerialNumber)
    throws NoSuchAlgorithmException
  {
    // Same as the four-argument variant with no certificate identifier, so no encryption key
    // preference attributes are added.
    addSigner(signer, issuerAndSerialNumber, null, false);
  }

  /**
   * Adds a signer to the <code>SignerInfo</code> list using the given
   * algorithms and the standard SMIME attributes.
   *
   * @param signer the private key of the signer.
   * @param issuerAndSerialNumber the signers issuer and serial number.
   * @param inputDigestAlgorithm the digest algorithm to compute the message digest; may be null.
   * @param signatureAlgorithm the signature algorithm to sign the data; may be null.
   * @exception NoSuchAlgorithmException if no algorithm parameters can be created
   *      for the signature algorithm.
   */
  public void addSigner(PrivateKey signer,
                               IssuerAndSerialNumber issuerAndSerialNumber,
                               AlgorithmID inputDigestAlgorithm,
                               AlgorithmID signatureAlgorithm)
    throws NoSuchAlgorithmException
  {
    // Delegates with certID null and msoeCompat false, so only content type, signing time and
    // capabilities become signed attributes.
    addSigner(signer, issuerAndSerialNumber, inputDigestAlgorithm, signatureAlgorithm, null, false);
  }

  /**
   * Adds a signer to the <code>SignerInfo</code> list using the given
   * algorithms and the standard SMIME attributes.
   *
   * @param signer the private key of the signer.
   * @param issuerAndSerialNumber the signers issuer and serial number.
   * @param inputDigestAlgorithm the digest algorithm to compute the message digest; may be null.
   * @param signatureAlgorithm the signature algorithm to sign the data; may be null.
   * @param certID the identifier of the signer certificate or null.
   * @param msoeCompat add also the MSOE PrefEncCert attribute.
   * @exception NoSuchAlgorithmException if no algorithm parameters can be created
   *      for the signature algorithm.
   */
  public void addSigner(PrivateKey signer,
                               IssuerAndSerialNumber issuerAndSerialNumber,
                               AlgorithmID inputDigestAlgorithm,
                               AlgorithmID signatureAlgorithm,
                               CertificateIdentifier certID,
                               boolean msoeCompat)
    throws NoSuchAlgorithmException
  {
   // A null algorithm is replaced by a fresh clone of the default, e.g. passing (null, null) signs
   // with SHA-256 and rsaEncryption.
   if (inputDigestAlgorithm == null) {
     inputDigestAlgorithm = (AlgorithmID) defaultDigestAlgorithm.clone();
   }
   if (signatureAlgorithm == null) {
     signatureAlgorithm = (AlgorithmID) defaultSignatureAlgorithm.clone();
   }
   SignerInfo add = new SignerInfo(issuerAndSerialNumber, inputDigestAlgorithm, signatureAlgorithm, signer);
   // Attributes are attached before the SignerInfo is appended, so the signer enters the list
   // already complete.
   setStandardAttributes(add, certID, msoeCompat);
   addSignerInfo(add);
  }

  /**
   * Adds a signer to the <code>SignerInfo</code> list. Since
   * these attributes are signed when singing this data, you don't need to set them explicitely.
   *
   * @param signer the private key of the signer.
   * @param issuerAndSerialNumber the signers issuer and serial number.
   * @param inputDigestAlgorithm the digest algorithm to compute the message digest. May be null.
   * @param signatureAlgorithm the signature algorithm to sign the data. May be null.
   * @param attributes the attribute set to sign.
   * @exception NoSuchAlgorithmException if no algorithm parameters can be created
   *      for the signature algorithm.
   */
  public void addSigner (PrivateKey signer,
                         IssuerAndSerialNumber issuerAndSerialNumber,
                         AlgorithmID inputDigestAlgorithm,
                         AlgorithmID signatureAlgorithm,
                         Attribute[] attributes)
    throws NoSuchAlgorithmException
  {
    if (inputDigestAlgorithm == null) {
      inputDigestAlgorithm = (AlgorithmID) defaultDigestAlgorithm.clone();
    }
    if (signatureAlgorithm == null) {
      signatureAlgorithm = (AlgorithmID) defaultSignatureAlgorithm.clone();
    }
    SignerInfo add = new SignerInfo(issuerAndSerialNumber, inputDigestAlgorithm, signatureAlgorithm, signer);
    // Unlike the other variants, the caller's attributes are used as given and no standard S/MIME
    // attributes are added.
    add.setSignedAttributes(attributes);
    addSignerInfo(add);
  }

  /**
   * Adds a signer to the <code>SignerInfo</code> list using the default
   * digest algorithm and the standard SMIME attributes.
   *
   * @param signer the private key of the signer.
   * @param issuerAndSerialNumber the signers issuer and serial number.
   * @param certID the identifier of the signer certificate or null.
   * @param msoeCompat add also the MSOE PrefEncCert attribute.
   * @exception NoSuchAlgorithmException if no algorithm parameters can be created
   *      for the signature algorithm.
   */
  public void addSigner(PrivateKey signer,
                               IssuerAndSerialNumber issuerAndSerialNumber,
                               CertificateIdentifier certID,
                               boolean msoeCompat)
    throws NoSuchAlgorithmException
  {
    // This SignerInfo constructor receives no signature algorithm, so defaultSignatureAlgorithm is
    // not applied here; SignerInfo decides that algorithm itself.
    SignerInfo add = new SignerInfo(issuerAndSerialNumber, (iaik.asn1.structures.AlgorithmID) defaultDigestAlgorithm.clone(), signer);
    setStandardAttributes(add, certID, msoeCompat);
    addSignerInfo(add);
  }

  /**
   * Get the encoded ASN.1 representation of the object.
   *
   * @param blockSize_ the block size to use for implicitly encoding the object.
   * @return the corresponding ASN1 object.
   * @exception CMSException may occur while encoding the ASN1 object.
   */
  public ASN1Object toASN1Object(int blockSize_)
    throws CMSException
  {
    // The argument overwrites the inherited blockSize_ field, so the chosen size stays in effect
    // after this call; a negative value such as -1 becomes 2048.
    this.blockSize_ = blockSize_;
    if (this.blockSize_ < 0) {
      this.blockSize_ = 2048;
    }

    // The result has the ContentInfo shape: the content type OID followed by the signed data under
    // an explicit [0] tag.
    ConstructedType result = new SEQUENCE(true);
    result.addComponent(getContentType());
    // super.toASN1Object builds the actual signed-data structure with the block size just stored.
    ASN1Object sequence = new CON_SPEC(0, super.toASN1Object(this.blockSize_));
    // The [0] wrapper is marked indefinite-length, so the encoder does not need the total length
    // of streamed content in advance.
    sequence.setIndefiniteLength(true);
    result.addComponent(sequence);
    return result;
  } // toASN1Object


    /**
   * Returns a string representation of this SMimeSigned. Should never be used for
   * encoding, since it may include digests and other information.
   *
   * @return String a string representation of this SMimeSigned.
   */
  public String toString ()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("mode: ");
    if (mode_ == 1) {
      sb.append("implicit\n");
    } else {
      sb.append("explicit\n");
    }
    sb.append(super.toString() + '\n' + '\n');
    return sb.toString();
  } // toString


  /**
   * Verifies the first contained signature.
   * Only the messageDigest parameter is compared, if present. It has to be
   * compared explicitly.
   *
   * @return  the first verifying certificates or null, if no certificate verifies
   *      this first signature.
   * @exception  CMSSignatureException  may occur when verifying the signature.
   */
  public X509Certificate verify() throws CMSSignatureException {
    // Index 0 selects the first SignerInfo; signatures at other indices must be checked through
    // the inherited verify(int).
    return verify(0);
  }

  /**
   * Verifies the first signature contained in this SMimeSigned using the given public key.
   * The public key may be a public key from an X509 certificate or a DSA public key.
   * Only the messageDigest parameter is compared, if present. It has to be
   * compared explicitly.
   *
   * @param publicKey  the public key to verify the signature.
   * @exception  CMSSignatureException  may occur when verifying the signature.
   */
  public void verify(PublicKey publicKey) throws CMSSignatureException {
    // Uses the given key against signer 0 only and returns nothing; a failed check shows up as
    // CMSSignatureException.
    verify(publicKey, 0);
  }

  /**
   * Writes this CMS SignedDataStream to the given <code>OutputStream</code>
   * using a buffer of default size. If the input stream is of
   * unknown length or shall be detached and the mode is explicit a
   * signers message digest must have been explicitly set immediately after creating
   * this SignedDataStream.
   * This call will encode the content stream. The content will not be stored
   * within this object to save memory.
   *
   * @param destination the output stream to write the encoded SignedDataStream to.
   * @exception  IOException may occur while writing to the output stream.
   */
  public void writeTo (OutputStream destination)
    throws IOException
  {
    // 2048 is the same fallback size that toASN1Object(int) uses for negative values.
    writeTo(destination, 2048);
  }

  /**
   * Writes this CMS SignedDataStream to the given <code>OutputStream</code>.
   * If the input stream is of unknown length or shall be detached and the
   * mode is explicit a
   * signers message digest must have been explicitly set immediately after creating
   * this SignedDataStream.
   * This call will encode the content stream. The content will not be stored
   * within this object to save memory.
   *
   * @param destination the output stream to write the encoded SignedDataStream to.
   * @param blockSize  the internal block size to use for encoding.
   * @exception  IOException may occur while writing to the output stream.
   */
  public void writeTo (OutputStream destination, int blockSize)
    throws IOException
  {
    // The size is stored in the inherited field first, because the toASN1Object() called next
    // takes no size argument.
    blockSize_ = blockSize;
    try {
      // Any exception during encoding, including unchecked ones, is rethrown as an IOException
      // that carries only its text.
      DerCoder.encodeTo(toASN1Object(), destination);
    } catch (Exception ex) {
      throw new IOException(ex.toString());
    }
  }


}
