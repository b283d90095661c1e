package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * The CMS/PKCS#7 ContentInfo type DigestedData.
 * <p>
 * DigestedData ::= <BR>
 *  SEQUENCE {<BR>
 *    version CMSVersion, <BR>
 *    digestAlgorithm DigestAlgorithmIdentifier, <BR>
 *    encapContentInfo EncapsulatedContentInfo, <BR>
 *    digest Digest <BR>
 *  } <BR>
 * Digest ::= OCTET STRING
 * 
 * @see DigestedDataStream
 * @see Content
 * @see EncapsulatedContentInfo
 */
public class DigestedData extends DigestedDataStream
    implements Content {
	private byte[] content;
	
	/**
	 *  The default constructor.
	 */
	protected DigestedData() {
		this.blockSize_ = -1;
	}
	
	/**
	 * Creates a DigestedData object from its ASN.1 encoded representation.
	 * 
	 * @param asn1 The ASN.1 encoded DigestedData object.
	 * @exception CMSParsingException If the given ASN1Object can not be decoded
	 *            succesfully.
	 */
	public DigestedData(ASN1Object asn1) throws CMSParsingException {
		this(asn1, null);
	}
	
	/**
	 * Creates a DigestedData object from its ASN.1 encoded representation.
	 * 
	 * @param asn1 The ASN.1 encoded DigestedData object.
	 * @param securityProvider_ The SecurityProvider to use.
	 * @exception CMSParsingException If the given ASN1Object can not be decoded
	 *            succesfully.
	 */
	public DigestedData(ASN1Object asn1, SecurityProvider securityProvider_)
	    throws CMSParsingException {
		this();
		this.securityProvider_ = securityProvider_;
		decode(asn1);
	}
	
	/**
	 * The explicit constructor. Sets up the <tt>Content </tt> with explicit
	 * mode (2) and the given content type.
	 * 
	 * @param contentType The content type of the digested content.
	 * @param digestAlgorithm_ The digest algorithm used to digest the content.
	 * @param digest The computed digest.
	 */
	public DigestedData(ObjectID contentType, AlgorithmID digestAlgorithm_,
	    byte[] digest) {
		this();
		this.mode_ = 2;
		this.contentType_ = contentType;
		// create a new EncapsulatedContentInfo without content
		this.encapContentInfo_ = new EncapsulatedContentInfo(this.contentType_);
		
		this.digestAlgorithm_ = digestAlgorithm_;
		this.digest = digest;
		if (!this.contentType_.equals(ObjectID.cms_data)) { // version 2
			this.version_ = 2;
		}
	}
	
	/**
	 * The constructor setting up the <tt>Content</tt>.
	 * 
	 * @param contentType The content type of this object.
	 * @param content The content to digest.
	 * @param digestAlgorithm_ The digest algorithm used to digest the content.
	 * @param mode The mode of computing the digest. Either
	 *          1 (implicit) or 2 (explicit).
	 * @exception CMSException If the digest cannot be computed.
	 */
	public DigestedData(ObjectID contentType, byte[] content,
	    AlgorithmID digestAlgorithm_, int mode) throws CMSException {
		this(contentType, content, digestAlgorithm_, mode, null);
	}
	
	/**
	 * The constructor setting up the <tt>Content</tt>.
	 * 
	 * @param contentType_ The content type of this object.
	 * @param content The content to digest.
	 * @param digestAlgorithm_ The digest algorithm used to digest the content.
	 * @param mode The mode of computing the digest. Either
	 *          1 (implicit) or 2 (explicit).
	 * @param securityProvider_ The SecurityProvider to use.
	 * @exception CMSException If the digest cannot be computed.
	 */
	public DigestedData(ObjectID contentType_, byte[] content,
	    AlgorithmID digestAlgorithm_, int mode, SecurityProvider securityProvider_)
	    throws CMSException {
		this();
		
		if (digestAlgorithm_ == null) {
			throw new NullPointerException("No digestAlgorithm specified!");
		}
		if (mode != 1 && mode != 2) {
			throw new IllegalArgumentException(
			    "Illegal mode specification: " + mode + "! Expected "
			        + 1 + " (implicit) or " + 2 + " (explicit)");
		}
		
		this.securityProvider_ = securityProvider_;
		this.contentType_ = contentType_;
		this.mode_ = mode;
		this.content = content;
		
		if (!this.contentType_.equals(ObjectID.cms_data)) {
			// version V2 required
			this.version_ = 2;
		}
		
		if (mode == 1) {
			this.encapContentInfo_ = new EncapsulatedContentInfo(this.content,
			    this.contentType_);
		} else {
			// create a new EncapsulatedContentInfo without content
			this.encapContentInfo_ = new EncapsulatedContentInfo(this.contentType_);
		}
		this.digestAlgorithm_ = (AlgorithmID) digestAlgorithm_.clone();
		// compute the message digest and store it to digest
		try {
			setupMessageDigest(this.digestAlgorithm_, false);
		} catch (NoSuchAlgorithmException ex) {
			throw new CMSException(ex.getMessage());
		}
	}
	
	/**
	 * Creates a DigestedData object from the data supplied by the given input
	 * stream.
	 * 
	 * @param in The input stream.
	 * @exception CMSParsingException If a ASN.1 parsing error occurs.
	 * @exception IOException If an I/O error occurs.
	 */
	public DigestedData(InputStream in) throws CMSParsingException, IOException {
		this(in, null);
	}
	
	/**
	 * Creates a DigestedData object from the data supplied by the given input
	 * stream.
	 * 
	 * @param in The input stream.
	 * @param securityProvider_ The SecurityProvider to use.
	 * @exception CMSParsingException If a ASN.1 parsing error occurs.
	 * @exception IOException If an I/O error occurs.
	 */
	public DigestedData(InputStream in, SecurityProvider securityProvider_)
	    throws CMSParsingException, IOException {
		this();
		this.securityProvider_ = securityProvider_;
		decode(in);
	}
	
	/**
	 * The constructor setting up the <tt>Content</tt> with explicit mode.
	 * 
	 * @param content The content to digest.
	 * @param digestAlgorithm_ The digest algorithm used to digest the content.
	 * @exception NoSuchAlgorithmException If the digest algorithm is not
	 *              supported.
	 */
	public DigestedData(byte[] content, AlgorithmID digestAlgorithm_)
	    throws NoSuchAlgorithmException {
		this(content, digestAlgorithm_, null);
	}
	
	/**
	 * The constructor setting up the <tt>Content</tt> with the
	 * {@link ObjectID#cms_data} as content type.
	 * 
	 * @param content The content to digest.
	 * @param digestAlgorithm_ The digest algorithm used to digest the content.
	 * @param mode The mode of computing the digest. Either
	 *          1 (implicit) or 2 (explicit).
	 * @exception CMSException If the digest cannot be computed.
	 */
	public DigestedData(byte[] content, AlgorithmID digestAlgorithm_, int mode)
	    throws CMSException {
		this(ObjectID.cms_data, content, digestAlgorithm_, mode);
	}
	
	/**
	 * The constructor setting up the <tt>Content</tt> with the explicit mode.
	 * 
	 * @param content The content to digest.
	 * @param digestAlgorithm_ The digest algorithm used to digest the content.
	 * @param securityProvider_ The SecurityProvider to use.
	 * @exception NoSuchAlgorithmException If the digest algorithm is not
	 *              supported.
	 */
	public DigestedData(byte[] content, AlgorithmID digestAlgorithm_,
	    SecurityProvider securityProvider_) throws NoSuchAlgorithmException {
		this();
		this.securityProvider_ = securityProvider_;
		this.content = content;
		this.mode_ = 2;
		this.digestAlgorithm_ = digestAlgorithm_;
		// compute the message digest and store it to computedDigest
		setupMessageDigest(this.digestAlgorithm_, true);
	}
	
	/**
	 * Sets this Content object from an ASN.1 (DER) encoded object.
	 * 
	 * @param der The input ASN.1/DER encoded object.
	 * @exception CMSParsingException If this object is not encoded correctly
	 *              or it cannot be parsed succesfully.
	 * @see DerInputStream
	 */
	public void decode(ASN1Object der) throws CMSParsingException {
		try {
			decode(new ByteArrayInputStream(iaik.asn1.DerCoder.encode(der)));
		} catch (IOException ex) {
			throw new CMSParsingException(ex.getMessage());
		}
	}
	
	/**
	 * Reads and decodes a DigestedData object from the given input
	 * stream.
	 * 
	 * @param in An InputStream containing the DER encoded ASN.1 type.
	 * @exception CMSParsingException If DigestedData object is not encoded
	 *              correctly or it cannot be parsed succesfully.
	 * @exception IOException If an I/O error occurs.
	 */
	public void decode(InputStream in) throws CMSParsingException, IOException {
		DerInputStream din = (!(in instanceof DerInputStream)) ? new DerInputStream(
		    in)
		    : (DerInputStream) in;
		DerInputStream digestedDataSeq = din.readSequence();
		// check, if the optional content type tag (OBJECT IDENTIFIER) is present
		if (digestedDataSeq.nextTag() == 6) {
			if (!digestedDataSeq.readObjectID().equals(ObjectID.cms_digestedData)) {
				throw new CMSParsingException("Content type not DigestedData!");
			}
			// read content [ 0 ]
			digestedDataSeq = digestedDataSeq.readContextSpecific().readSequence();
		}
		
		version_ = digestedDataSeq.readInteger().intValue();
		digestAlgorithm_ = new AlgorithmID(digestedDataSeq);
		encapContentInfo_ = new EncapsulatedContentInfo(digestedDataSeq);
		contentType_ = encapContentInfo_.getContentType();
		
		if (!encapContentInfo_.hasContent()) {
			mode_ = 2;
		} else {
			content = ((EncapsulatedContentInfo) encapContentInfo_).getContent();
			// compute the message digest and store it to computedDigest
			try {
				setupMessageDigest(digestAlgorithm_, true);
			} catch (NoSuchAlgorithmException ex) {
				throw new CMSParsingException(ex.getMessage());
			}
		}
		
		digest = digestedDataSeq.readOctetStringByteArray();
		if (Utils.getIaikProviderVersion() >= 3.16) {
			digestedDataSeq.readEOC();
		}
	}
	
	/**
	 * Returns the content.
	 * 
	 * @return The content.
	 */
	public byte[] getContent() {
		return this.content;
	}
	
	/**
	 * Returns the DER-encoded representation of this object.
	 * 
	 * @return The DER-encoding of this object.
	 * @exception CMSException If the encoding fails.
	 */
	public byte[] getEncoded() throws CMSException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DerCoder.encodeTo(toASN1Object(), out);
			return out.toByteArray();
		} catch (IOException ex) {
			throw new CMSException(ex.getMessage());
		}
	}
	
	/**
	 * @see iaik.cms.Content#getInputStream
	 */
	public InputStream getInputStream() {
		return (this.content == null) ? (InputStream) null
		    : new ByteArrayInputStream(this.content);
	}
	
	/**
	 * Sets the content. If a digest is already present, the digest of the new
	 * content is computed for verification; otherwise the digest is computed
	 * and, in implicit mode, the content is encapsulated.
	 * 
	 * @param content The content.
	 * @exception CMSException If the digest cannot be computed.
	 */
	public void setContent(byte[] content) throws CMSException {
		this.content = content;
		if (content != null) {
			try {
				boolean computed = this.digest == null ? false : true;
				
				setupMessageDigest(this.digestAlgorithm_, computed);
				
				if (!computed && this.mode_ == 1) {
					if (this.encapContentInfo_ == null) {
						this.encapContentInfo_ = new EncapsulatedContentInfo(
						    this.contentType_);
					}
					
					((EncapsulatedContentInfo) this.encapContentInfo_)
					    .setContent(content);
				}
			} catch (NoSuchAlgorithmException ex) {
				throw new CMSException(ex.toString());
			}
		}
	}
	
	/**
	 * Computes the digest of the content with the given digest algorithm.
	 * 
	 * @param digestAlgorithm_ The digest algorithm used to digest the content.
	 * @param setComputed True, if the computed hash should be stored to
	 *          the computed digest. Otherwise, it will be stored to the
	 *          message digest.
	 * @exception NoSuchAlgorithmException If the digest algorithm is not
	 *              supported or there is no content to digest.
	 */
	protected void setupMessageDigest(AlgorithmID digestAlgorithm_,
	    boolean setComputed) throws NoSuchAlgorithmException {
		SecurityProvider sProv = (this.securityProvider_ != null) ? this.securityProvider_
		    : SecurityProvider.getSecurityProvider();
		
		if (this.content == null) {
			throw new NoSuchAlgorithmException("No content to digest!");
		}
		
		if (setComputed) {
			this.computedDigest = sProv.getHash(digestAlgorithm_, this.content);
		} else {
			this.digest = sProv.getHash(digestAlgorithm_, this.content);
		}
	}
	
	/**
	 * @see iaik.cms.DigestedDataStream#toASN1Object
	 */
	protected ASN1Object toASN1Object(int blockSize) throws CMSException {
		if (this.digestAlgorithm_ == null) {
			throw new CMSException("No digest algorithm set!");
		}
		if (this.encapContentInfo_ == null) {
			throw new CMSException("No content info set!");
		}
		
		// if no block size is given, use the default one
		if (blockSize <= 0) {
			blockSize = this.blockSize_;
		}
		this.encapContentInfo_.setBlockSize(blockSize);
		
		// create the wrapping SEQUENCE
		ConstructedType digestedData = new SEQUENCE(blockSize > 0);
		// add version
		digestedData.addComponent(new INTEGER(this.version_));
		// add digest algorithm
		digestedData.addComponent(this.digestAlgorithm_.toASN1Object());
		// add content info
		digestedData.addComponent(this.encapContentInfo_.toASN1Object());
		// add digest bytes
		digestedData.addComponent(new OCTET_STRING(this.digest));
		
		return digestedData;
	}
	
	/**
	 * Returns a string representation of this object.
	 * 
	 * @param verbose If true, the string representation is a verbose
	 *          representation of the object. Else, a compact representation is
	 *          returned.
	 * @return The string. May have newlines.
	 */
	public String toString(boolean verbose) {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("Version: " + this.version_ + "\n");
		
		buffer.append("DigestAlgorithm: ");
		if (this.digestAlgorithm_ != null) {
			buffer.append(this.digestAlgorithm_.getName());
		}
		
		buffer.append("\n");
		
		buffer.append("EncapsulatedContentInfo: {\n");
		if (this.encapContentInfo_ != null) {
			Utils.printIndented(this.encapContentInfo_.toString(verbose), true,
			    buffer);
		}
		buffer.append("\n}\n");
		
		buffer.append("Digest: ");
		if (this.digest != null) {
			buffer.append(Util.toString(this.digest));
		}
		
		return buffer.toString();
	}
	
}
