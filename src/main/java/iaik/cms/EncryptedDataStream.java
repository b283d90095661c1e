package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

/**
 * A stream based CMS EncryptedData structure. It is either parsed from an
 * input stream, or created from a content input stream for encryption and
 * then encoded to an output stream.
 */
public class EncryptedDataStream implements EOFListener, ContentStream  {
  
    private static boolean debug = DebugCMS.getDebugMode() && EncryptedDataStream.debug;
    // For parsing the incoming structure.
    private DerInputStream derInputStream;
  
    // The security provider.
    protected SecurityProvider securityProvider_;
    // The attributes of the data.
    protected Attribute [] unprotectedAttrs_;
  
    // The EncryptedData version. The default is 0, but if unprotected
    // attributes are used, the version is 2.
    protected int version_ = 0;
    // The block size passed to the EncryptedContentInfo.
    protected int blockSize_ = 2048;
    /**
    * The EncryptedContentInfo.
    */
    protected EncryptedContentInfoStream encryptedContentInfo_;

    /**
    * No uninitialized creation.
    */
    protected EncryptedDataStream() {
    
    }

    /**
    * Create a new <code>EncryptedDataStream</code> object. Used for encryption
    * and writing. There must be a <code>setupCipher()</code> call to initialize 
    * encryption.
    *
    * @param contentType The type of content.
    * @param src Where to read the data.
    * @param blockSize the block size
    */
    public EncryptedDataStream (ObjectID contentType,
                            InputStream src, int blockSize) {
        this();
        encryptedContentInfo_ = new EncryptedContentInfoStream(contentType, src);
        encryptedContentInfo_.setBlockSize(blockSize);
        // Kept so that encoding with a non-positive block size reapplies this value.
        blockSize_ = blockSize;
    }


    /**
    * Constructor using a given EncryptedContentInfo.
    *
    * @param cis the EncryptedContentInfo
    */
    public EncryptedDataStream (EncryptedContentInfoStream cis) {
        this();
        encryptedContentInfo_ = cis;
    }


    /**
    * Parse an encrypted data structure from an input stream.
    *
    * @param src The input.
    */
    public EncryptedDataStream (InputStream src) throws CMSParsingException, IOException {
        this();
        decode(src);
    }


    /**
    * Create a new <code>EncryptedDataStream</code> object for content of type
    * data. Used for encryption and writing. There must be a
    * <code>setupCipher()</code> call to initialize encryption.
    *
    * @param src Where to read the data.
    * @param blockSize the block size
    */
    public EncryptedDataStream (InputStream src, int blockSize) {
        this(ObjectID.cms_data, src, blockSize);
    }

    /**
    * Creates PBE parameters with a random 8 byte salt and the given iteration
    * count and sets them as parameters of the given algorithm ID.
    * 
    * @param algID the algorithm ID (its parameters are set)
    * @param iterationCount number of iterations for PBE
    * @return the PBE parameter spec
    * @exception InvalidParameterSpecException if parameters could not be generated
    * @exception InvalidAlgorithmParameterException if wrong parameter spec is returned
    * @exception NoSuchAlgorithmException if algorithm is not known
    *
    */
    AlgorithmParameterSpec createParameterSpec(AlgorithmID algID, int iterationCount) 
    throws InvalidParameterSpecException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    
        // Falls back to the default provider when none is set on this object.
        SecurityProvider prov = securityProvider_ != null 
        ? securityProvider_
        : SecurityProvider.getSecurityProvider();
        SecureRandom random = prov.getSecureRandom();
        
        byte[] salt = new byte[8];
        // Fresh 8-byte salt per call. It is written into algID as SEQUENCE { salt, iterationCount
        // }, and that AlgorithmID is changed in place.
        random.nextBytes(salt);
    
        PBEParameterSpec pbeParamSpec 
            = new PBEParameterSpec(salt, iterationCount);
    
        // set proper encryption parameters
        ConstructedType asn = new SEQUENCE();
        asn.addComponent(new OCTET_STRING(salt));
        asn.addComponent(new INTEGER(BigInteger.valueOf(iterationCount)));
        algID.setParameter(asn);
    
        return pbeParamSpec;
    }


    static Class pbeParameterSpecClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // Turns a missing class into an unchecked Error, so callers never see a checked
            // exception here.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // Read ASN data from a stream to get a parser that returns the encrypted content.
    public void decode(InputStream src) throws CMSParsingException, IOException {

        DerInputStream in;
        // An existing DerInputStream is used as is, so parsing advances the caller's stream
        // position.
        if (src instanceof DerInputStream) {
            in = (DerInputStream) src;
        } else {
            in = new DerInputStream(src);
        }

        DerInputStream contentInfo = in.readSequence();

        // If the first element is an OBJECT IDENTIFIER (tag 6), the structure is
        // wrapped in a ContentInfo: check the content type and unwrap it.
        if (contentInfo.nextTag() == 6) {
            // A leading OBJECT IDENTIFIER means a ContentInfo wrapper. Any content type other than
            // EncryptedData is rejected.
            if (!contentInfo.readObjectID().equals(ObjectID.cms_encryptedData))
                throw new CMSParsingException("Content type not EncryptedData!");
            // Steps through the context-specific wrapper into the inner EncryptedData sequence.
            derInputStream = contentInfo.readContextSpecific().readSequence();
        } else {
            derInputStream = contentInfo;
        }

        version_ = derInputStream.readInteger().intValue();

        // The content info reads from the same stream as this structure. The EOF listener
        // registered below calls notifyEOF, which parses the trailing attributes, so they are only
        // available after the content has been read completely.
        encryptedContentInfo_ = new EncryptedContentInfoStream(derInputStream);
        // Get notified when the content has been read to parse the trailing attributes.
        encryptedContentInfo_.inputStream = new NotifyEOFInputStream
            (encryptedContentInfo_.inputStream);
        ((NotifyEOFInputStream) encryptedContentInfo_.inputStream).addEOFListener(this);
    }

    public int getBlockSize() {
        return blockSize_;
    }

    /**
     * Always the EncryptedData type, whatever the type of the encrypted content.
     */
    public ObjectID getContentType() {
        return ObjectID.cms_encryptedData;
    }

    public EncryptedContentInfoStream getEncryptedContentInfo() {

        return encryptedContentInfo_;
    }
 
    /**
    * Returns an InputStream which can be used to read the (plain) content. 
    *
    * @return the (plain) content as stream  
    */
    public InputStream getInputStream()
    {
        return encryptedContentInfo_.getInputStream();
    }

    public SecurityProvider getSecurityProvider() {
        return securityProvider_;
    }


    /**
     * Returns the first attribute of the given type, or null when there is none.
     */
    public Attribute getUnprotectedAttribute(ObjectID attrOID) {
  
        if (unprotectedAttrs_ != null) {
            for (int i = 0; i < unprotectedAttrs_.length; i++) {
                if (unprotectedAttrs_[i].getType().equals(attrOID))
                    return unprotectedAttrs_[i];
            }
        }
        return null;
    }


    /**
     * Replaces a null field with an empty array, so later calls never return null. The version is
     * not changed by this.
     */
    public Attribute[] getUnprotectedAttributes() {
        if (unprotectedAttrs_ == null)
            // Return an empty list.
            unprotectedAttrs_ = new Attribute[0];
        return unprotectedAttrs_;
    }


    public int getVersion() {
        return version_;
    }

	// Called when the content has been read; parses the unprotected attributes, if any.
	public void notifyEOF() throws IOException {
        // The unprotected attributes are optional. They are parsed only when a context-specific
        // element follows the content.
        if (derInputStream.nextIsContextSpecific()) {
            try {
                // The element is read with 17, the ASN.1 SET tag, as its underlying type. Any
                // context tag other than 1 is rejected.
                int attrTag = derInputStream.readContextSpecific(17);
                if (attrTag != 1)
                    throw new IOException("Error parsing unprotected attributes. Invalid tag: " + attrTag);
                // The attributes follow the encrypted content in the same DER stream. That is why
                // they can only be parsed here, once the content has been read to its end.
                unprotectedAttrs_ = CMSAttributes.parseAttributes
                    (DerCoder.decode(derInputStream));
            } catch (CodingException ce) {
                throw new IOException("Error parsing unprotected attributes: " + ce.getMessage());
            }
        }
        // The end-of-contents of the sequence is consumed only when the provider version is 3.16
        // or higher.
        if (Utils.getIaikProviderVersion() >= 3.16d)
            derInputStream.readEOC();
    }

    /**
    * Set the block size.
    *
    * @param blockSize the block size
    */
    public void setBlockSize(int blockSize) {
        blockSize_ = blockSize;
    }

    public void setInputStream(InputStream is) {
        // Only the protected no-argument constructor leaves the content info unset.
        if (encryptedContentInfo_ == null)
            throw new NullPointerException("Cannot set content input stream. Internal EncryptedContentInfo not initialized!");
        encryptedContentInfo_.setInputStream(is);
    }

    public void setSecurityProvider(SecurityProvider securityProvider) {
        securityProvider_ = securityProvider;
        // A provider already set on the content info is kept; only a missing one is filled in.
        if ((encryptedContentInfo_ != null)
            && (encryptedContentInfo_.getSecurityProvider() == null))
            encryptedContentInfo_.setSecurityProvider(securityProvider);
    }


    public void setUnprotectedAttributes(Attribute[] attributes) {
        // null gives version 0. Any non-null array, even an empty one, gives version 2.
        unprotectedAttrs_ = attributes;
        // Version 2 if unprotected attributes are present.
        if (unprotectedAttrs_ != null)
            version_ = 2;
        else
            version_ = 0;
    }

    /**
    * Initialize the cipher.
    * 
    * @param algID Algorithm ID
    * @param key the key
    * @param paramSpec the parameters
    * @throws InvalidKeyException If an error occurs during cipher initialization
    * @throws NoSuchAlgorithmException If algorithm ID is not known
    */
    public void setupCipher(AlgorithmID algID, Key key, 
        AlgorithmParameterSpec paramSpec) 
        throws InvalidKeyException, NoSuchAlgorithmException {
        try {
            encryptedContentInfo_.setupCipher(algID, key, paramSpec);
        } catch (InvalidAlgorithmParameterException iape) {
            // Parameter problems are reported to the caller as InvalidKeyException.
            throw new InvalidKeyException(iape.toString());
        }
    }

    /**
    * Generate a key from given password and setup the cipher.
    * 
    * @param algID Algorithm ID
    * @param charPwd the key as character array
    * @throws InvalidKeyException If an error occurs during cipher initialization
    * @throws NoSuchAlgorithmException if the algorithm is not known.
    */
    public void setupCipher(AlgorithmID algID, char[] charPwd) 
        throws InvalidKeyException, NoSuchAlgorithmException {
        // Use the default number of iterations.
        setupCipher(algID, charPwd, 2000);
    }

    /**
    * Generate a PBE key from given password and setup the cipher.
    * 
    * @param algID id of key encryption algorithm
    * @param charPwd the key as character array
    * @param iterationCount number of iterations of PBE algorithm
    * @throws InvalidKeyException If an error occurs during cipher initialization.
    * @throws NoSuchAlgorithmException if algorithm ID is not known.
    */
    public void setupCipher(AlgorithmID algID, char[] charPwd, int iterationCount) 
    throws InvalidKeyException, NoSuchAlgorithmException {
        
        SecurityProvider prov = securityProvider_ != null 
        ? securityProvider_
        : SecurityProvider.getSecurityProvider();

        try {
            AlgorithmParameterSpec pbeParamSpec
                = createParameterSpec(algID, iterationCount);
            Key pbeKey = prov.getPBEKey(charPwd, algID);
            encryptedContentInfo_.setupCipher(algID, pbeKey, pbeParamSpec);
        } catch (Exception ex) {
            // Any failure, even an unknown algorithm, is reported as InvalidKeyException with only
            // the message kept.
            throw new InvalidKeyException("Error creating PBE key: " + ex.getMessage());
        }
    }

    /**
    * Generate a PBE key from given password and setup the cipher. 
    * The content encryption algorithm and its parameters from the
    * existing EncryptedContentInfo are used.
    * 
    * @param charPwd the key as character array
    * @throws InvalidKeyException If an error occurs during cipher initialization.
    * @throws NoSuchAlgorithmException if algorithm ID is not known.
    */
    public void setupCipher(char[] charPwd) throws InvalidKeyException, 
           InvalidParameterSpecException, InvalidAlgorithmParameterException, 
           NoSuchAlgorithmException {
        
        SecurityProvider prov = securityProvider_ != null 
          ? securityProvider_
          : SecurityProvider.getSecurityProvider();
        
        // Used when decrypting: the algorithm and PBE parameters (salt, count) come from the
        // parsed content info, so no new salt is made.
        AlgorithmID algID = encryptedContentInfo_.getContentEncryptionAlgorithm();
        
        AlgorithmParameters ap 
            = prov.getAlgorithmParameters(algID, "PBE");  

        // The PBEParameterSpec class is looked up on first use and cached in a static field.
        AlgorithmParameterSpec pbeParamSpec 
          = (AlgorithmParameterSpec) ap.getParameterSpec(pbeParameterSpecClass != null 
              ? pbeParameterSpecClass 
              : (pbeParameterSpecClass = loadClass("javax.crypto.spec.PBEParameterSpec")));

        try {
            Key pbeKey = prov.getPBEKey(charPwd, algID);
            encryptedContentInfo_.setupCipher(pbeKey, pbeParamSpec);
        } catch (Exception ex) {
            throw new InvalidKeyException("Error creating PBE key: " + ex.getMessage());
        }
    }
    
    /**
    * Initializes the encrypted content info using the supplied key.
    * 
    * @param key the content encryption key
    * @throws InvalidKeyException If an error occurs during cipher initialization.
    * @throws NoSuchAlgorithmException if algorithm ID is not known.
    */
    public void setupCipher(Key key) throws InvalidKeyException, NoSuchAlgorithmException {
        if (securityProvider_ == null)
            SecurityProvider.getSecurityProvider();

        try {
            // InvalidKeyException and NoSuchAlgorithmException pass through unchanged. A
            // CMSException is wrapped as InvalidKeyException.
            encryptedContentInfo_.setupCipher(key);
        } catch (InvalidKeyException ike) {
            throw ike;
        } catch (NoSuchAlgorithmException nsae) {
            throw nsae;
        } catch (CMSException cmse) {
            throw new InvalidKeyException(cmse.toString());
        }
    }


    /**
    * Encode this encrypted data structure as an ASN object that can be encoded.
    *
    * @return The ASN<code>EncryptedData</code> as an ASN1 object.
    */
    public ASN1Object toASN1Object()
    throws CMSException {

        // -1 selects the stored block size.
        return toASN1Object(-1);
    }


    // Used either internally or with a given block size.
    protected ASN1Object toASN1Object(int blockSize)
    throws CMSException {

        // A non-positive size falls back to the stored block size. For example, writeTo(out, 0)
        // uses 2048 unless setBlockSize was called.
        if (blockSize <= 0)
            blockSize = blockSize_;

        // Also changes the block size kept in the content info, so it stays in effect for later
        // encodings.
        encryptedContentInfo_.setBlockSize(blockSize);

        ConstructedType contentInfo = new SEQUENCE(true);
        // Add the version to the sequence.
        contentInfo.addComponent(new INTEGER(version_));
        // Get the encrypted content and add it.
        contentInfo.addComponent(encryptedContentInfo_.toASN1Object());
        // Now write attributes if we have them.
        try {
            // An empty or null array adds no [1] element, though the version may still be 2.
            if ((unprotectedAttrs_ != null)
            && (unprotectedAttrs_.length > 0)) {

                // Create the set.
                ASN1Object encodedSet = ASN.createSetOf(unprotectedAttrs_);
                // Tag it as context specific [1].
                encodedSet = new CON_SPEC
                (1, encodedSet,
                true);
                contentInfo.addComponent(encodedSet);
            }
        } catch (CodingException ce) {
            throw new CMSException("Error encoding unprotetced attributes: " + ce.getMessage());
        }
        return contentInfo;
    }


    public String toString() {
        return toString(false);
    }


    public String toString(boolean contentOnly) {

        StringBuffer sb = new StringBuffer();
        sb.append("Version: " + version_ + "\n");
        sb.append("EncryptedContentInfo: {\n");
        if (encryptedContentInfo_ != null)
            Utils.printIndented(encryptedContentInfo_.toString(), true, sb);
        sb.append("\n}\n");
        if ((unprotectedAttrs_ != null)
        && (unprotectedAttrs_.length > 0)) {
            sb.append("Unprotected Attributes: {\n");
            for (int i = 0; i < unprotectedAttrs_.length; i++) {
                Utils.printIndented(unprotectedAttrs_[i].toString(), false, sb);
            }
        }
        sb.append("\n}\n");

        return sb.toString();
    }


	/**
	 * Writes the <code>EncryptedData</code> structure to given output stream.
	 * 
	 * @param out the output stream
	 * @throws java.io.IOException if error occurs during writing
	 */
	public void writeTo(OutputStream out) throws IOException {
		try {
			// CMSException from encoding is turned into an IOException carrying its text.
			DerCoder.encodeTo(toASN1Object(), out);
		} catch (CMSException ce) {
			throw new IOException(ce.toString());
		}
	}


    /**
    * Writes the <code>EncryptedData</code> structure to given output stream.
    * 
    * @param out the output stream
    * @param blockSize the block size; if not positive, the set block size is used
    * @throws IOException if error occurs during writing
    */
    public void writeTo(OutputStream out, int blockSize) throws java.io.IOException {
        try {
			DerCoder.encodeTo(toASN1Object(blockSize), out);
		} catch (CMSException e) {
			throw new IOException(e.toString());
		}
    }

}
