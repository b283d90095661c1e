package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.KeyAgreeRecipientInfo;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;

import javax.crypto.SecretKey;

/**
 * An EnvelopedDataStream for S/MIME. When encoded, it wraps the EnvelopedData in a ContentInfo,
 * and it maps CMS and key errors to the exception types its callers expect.
 */
public class SMimeEncrypted extends EnvelopedDataStream {

    /**
     * The content encryption algorithm.
     */
    private AlgorithmID encryptionAlgorithm;
    
    /**
     * The AlgorithmParameters for our content encryption algorithm (e.g. the IV)
     */
    private AlgorithmParameters algorithmParameters;

    //===========================================================
    //  Constructors
    //===========================================================

    /**
     * Empty constructor 
     */
    SMimeEncrypted()
    {
    }
    
    
    /**
     * Construct an SMimeEncrypted from an InputStream.
     * The stream must contain the BER encoding of an EnvelopedData.
     *
     * @param in the stream to read the EnvelopedData from.
     * @exception IOException when an error occurs parsing the
     *            stream.
     */
    public SMimeEncrypted(InputStream in)
        throws IOException
    {
        // Parse errors reported as CMSException are rethrown as IOException. Only the exception's
        // toString text is carried over, not the exception itself.
        this();
        try {
            decode(in);
        } catch (CMSException ex) {
            throw new IOException(ex.toString());
        }
    }
    

    /**
     * Constructs and initializes us for encryption. 
     * The stream contains the content to encrypt.
     *
     * @param content the data to encrypt/encode.
     * @param encryptionAlgorithm the content encryption algorithm to use
     * for encryption.
     * @param keyLength the length of the key in bits.
     * @exception NoSuchAlgorithmException if the awaited algorithms
     *            could not be found.
     */
    public SMimeEncrypted(
        InputStream content,
        AlgorithmID encryptionAlgorithm,
      int keyLength)
      throws NoSuchAlgorithmException
    {        
        // Key generation and cipher setup are left to EnvelopedDataStream. The encryptionAlgorithm
        // and algorithmParameters fields of this class are not set on this path.
        super(content, encryptionAlgorithm, keyLength);
    }


    /**
     * Sets up the EnvelopedDataStream for encryption/encoding with a newly
     * generated content encryption key.
     *
     * @param encryptionAlgorithm the content encryption algorithm
     * @param keyLength the length of the generated key in bits.
     * @param securityProvider the security provider to use, or null for the default one.
     * @exception NoSuchAlgorithmException
     *              if the algorithm cannot be initialized.
     */
     void setupWithGeneratedKey(
        AlgorithmID encryptionAlgorithm,
        int keyLength,
        SecurityProvider securityProvider) throws NoSuchAlgorithmException
    {
      // securityProvider_ keeps the caller's value, which may be null. Only the key generation
      // below falls back to the default provider.
      securityProvider_ = securityProvider;
      SecurityProvider provider=securityProvider_;
      if (provider == null) {
        provider=SecurityProvider.getSecurityProvider();
      }
      this.encryptionAlgorithm = encryptionAlgorithm;
      // The key is generated with the chosen algorithm and length in bits. setupWithKey then
      // stores it again and marks the key as changed.
      symmetricKey_ = provider.generateKey(encryptionAlgorithm, keyLength);      
      setupWithKey(encryptionAlgorithm, symmetricKey_, securityProvider);
    }


    /**
     * Sets up the EnvelopedDataStream for encryption/encoding with a given
     * key.
     *
     * @param encryptionAlgorithm the content encryption algorithm
     * @param symmetricKey the symmetric key for our content encryption.
     * @param securityProvider the security provider to use, or null for the default one.
     * @exception NoSuchAlgorithmException
     *              if the algorithm cannot be initialized.
     */
     void setupWithKey(AlgorithmID encryptionAlgorithm, SecretKey symmetricKey,
       SecurityProvider securityProvider) throws NoSuchAlgorithmException
    {
        securityProvider_ = securityProvider;

        if (securityProvider_ == null) {
          SecurityProvider.getSecurityProvider();
        }
      
        this.encryptionAlgorithm = encryptionAlgorithm;
        symmetricKey_ = symmetricKey;
        // While keyChanged_ is true, resetCipher does nothing, because the cipher has already been
        // set up here.
        keyChanged_ = true;
        
        encryptedContentInfo_ = new EncryptedContentInputStream(ObjectID.cms_data, null);
        encryptedContentInfo_.setSecurityProvider(securityProvider_);
        try {
          encryptedContentInfo_.setupCipher(
            encryptionAlgorithm, symmetricKey_, (AlgorithmParameterSpec) null);
          // in this case we must remember the algorithm parameters
          // since resetCipher is not used to initialize the cipher
          algorithmParameters = ((EncryptedContentInputStream)encryptedContentInfo_).getCipherEngine().getParameters();
        } catch (InvalidKeyException ex) {
          // Both setup failures are reported as NoSuchAlgorithmException, the only checked
          // exception this method declares.
          throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: "+ex.toString());
        } catch (InvalidAlgorithmParameterException ex) {
          throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: "+ex.toString());
        }
    }


    /**
     * Add the next recipient and return the generated senders key pair.
     *
     * @param cert the recipients public key as defined in the
     *       RecipientKeyIdentifier.
     * @param keyEncryptionAlgorithm the algorithm used to generate
     *       the pairwise key.
     * @param keyWrapAlgorithm the algorithm to wrap the encrypted
     *       content key.
     * @param keyLength the keyLength of the used content key in bits. 
     * @return the generated senders key pair.
     * @exception SMimeException
     *              if the recipient cannot be added.
     */
    public KeyPair addRecipient(
        X509Certificate cert,
        AlgorithmID keyEncryptionAlgorithm,
        AlgorithmID keyWrapAlgorithm,
        int keyLength)
             throws SMimeException
    {
        // Looks for existing KeyAgreeRecipientInfos whose key encryption and key wrap algorithms
        // both equal the given ones. RecipientInfos of other types are skipped.
        Enumeration enumeration = recipientInfos_.elements();
        KeyPair senderKey = null;
        RecipientInfo currentInfo;
        KeyAgreeRecipientInfo asRI = null;    
        
        while (enumeration.hasMoreElements()) {
            currentInfo = (RecipientInfo) enumeration.nextElement();
            if (currentInfo.getRecipientInfoType() == RecipientInfo.KEY_AGREE_RECIPIENT_INFO) {
                // A RecipientInfo that throws while checking or adding the certificate is passed
                // over, and the search goes on with the next one.
                try {
                    asRI = (KeyAgreeRecipientInfo) currentInfo;
                    if (asRI.getKeyEncryptionAlgorithm().equals(keyEncryptionAlgorithm)
                         && asRI.getKeyWrapAlgorithm().equals(keyWrapAlgorithm)) {
                        senderKey = asRI.addRecipient(cert, 0);
                    }
                } catch (Exception ex) {
                    // try the next RecipientInfo
                    continue;
                }
            }
        }
        
        // A new KeyAgreeRecipientInfo is created only when no existing one returned a sender key
        // pair. keyLength is used only on this path.
        if (senderKey == null) {
            // no matching KeyAgreeRecipientInfo was found, thus create new one
            asRI = new KeyAgreeRecipientInfo(
                keyEncryptionAlgorithm, keyWrapAlgorithm, keyLength);
            try {
                senderKey = asRI.addRecipient(cert, 0);
            } catch (X509ExtensionException ex) {
                // X509ExtensionException becomes an unchecked InternalErrorException.
                // InvalidKeyException is reported as SMimeException.
                throw new InternalErrorException("Error creating KeyAgreeRecipientInfo: "+ex.toString(), ex);
            } catch (InvalidKeyException ex) {
                throw new SMimeException("Cannot add recipient: "+ex.toString());
            }
            // all is ok, add it to the list of recipients
            addRecipientInfo(asRI);
        }    
    
        return senderKey;
    }

    
    /**
     * Add the next recipient. Besides, this method does nothing.
     *
     * @param cert the recipients public key as defined in the
     *       RecipientKeyIdentifier.
     * @param keyEncryptionAlgorithm the algorithm used to encrypt the
     *       content encryption key for this recipient.
     */
    public void addRecipient(
        X509Certificate cert,
        AlgorithmID keyEncryptionAlgorithm) 
    {
      // The KeyTransRecipientInfo is built from the certificate and the key encryption algorithm
      // and appended to the recipient list.
      addRecipientInfo(
        new KeyTransRecipientInfo(cert, keyEncryptionAlgorithm));
    }

    
    /**
     * Reinitializes the content cipher with the stored key, algorithm and parameters, so the same
     * content encryption key is used again. Each missing piece fails with a NullPointerException
     * naming it, and key or parameter errors are reported as NoSuchAlgorithmException.
     */
    void resetCipher() throws NoSuchAlgorithmException
    {
        // only reset the cipher if the key has not been changed
        if (!keyChanged_) {
          if (symmetricKey_ == null) {
            throw new NullPointerException("Cannot init cipher: Missing content encryption key!");
          }
          if (encryptionAlgorithm == null) {
            throw new NullPointerException("Cannot init cipher: Missing content encryption algorithm id!");
          }
          if (encryptedContentInfo_ == null) {
            throw new NullPointerException("Cannot init cipher: Missing encrypted content info!");
          }
          // do not generate new key, use the old one
          try {
            encryptedContentInfo_.setupCipher(
              encryptionAlgorithm, symmetricKey_, algorithmParameters);      
          } catch (InvalidKeyException ex) {
            throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: "+ex.toString());
          } catch (InvalidAlgorithmParameterException ex) {
            throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: "+ex.toString());
          }
        }
    }


    /**
      * Decrypts the symmetric key, sets up the internal EncryptedContentInfo
      * and returns the symmetric content encryption key (cek).
      *
      * @param recipientDecryptionKey the private key of the recipient. The caller
      *        must know which of the recipients id's belongs to this private key.
      * @param symAlgorithmKeyLength the key length of the content encryption key
      * @return the decrypted symmetric key of the attached EncryptedContentInfo.
      * @exception InvalidKeyException if decrypting the key failed with an
      *             InvalidKeyException.
      * @exception SMimeException if any other error occured.
      */
      public SecretKey decryptSymmetricKey(
          Key recipientDecryptionKey, int symAlgorithmKeyLength)
          throws InvalidKeyException, SMimeException
    {
        try {
          // InvalidKeyException is passed through unchanged, so callers can tell a wrong private
          // key from other failures. Every other exception becomes an SMimeException holding only
          // its text.
          return super.setupCipher(recipientDecryptionKey, symAlgorithmKeyLength);
        } catch (InvalidKeyException ex) {
          // rethrow Key exception
          throw ex;
        } catch (Exception ex) {
          // convert to SMime exception 
          throw new SMimeException("Key/content decryption error: "+ex.toString());
        }
    }


    /**
      * Decrypts the symmetric key, sets up the internal EncryptedContentInfo
      * and returns the symmetric content encryption key (cek) for the recipient
      * with the given KeyIdentifier.
      *
      * @param recipientDecryptionKey the private key of the recipient. The caller
      *        must know which of the recipients id's belongs to this private key.
      * @param recipientsKeyIdentifier the KeyIdentifier of the recipient
      * @return the decrypted symmetric key of the attached EncryptedContentInfo.
      * @exception InvalidKeyException if decrypting the key failed with an
      *             InvalidKeyException.
      * @exception SMimeException if any other error occured.
      */
      public SecretKey decryptSymmetricKey(
          Key recipientDecryptionKey, KeyIdentifier recipientsKeyIdentifier) 
          throws InvalidKeyException, SMimeException
    {
       try {
          // Same exception mapping as the key-length variant; here the recipient is selected by
          // its KeyIdentifier.
          return super.setupCipher(recipientDecryptionKey, recipientsKeyIdentifier);
        } catch (InvalidKeyException ex) {
          // rethrow Key exception
          throw ex;
        } catch (Exception ex) {
          // convert to SMime exception 
          throw new SMimeException("Key/content decryption error: "+ex.toString());
        }
    }


    /**
      * Decrypts the symmetric key, sets up the internal EncryptedContentInfo
      * and returns the symmetric content encryption key (cek) for the recipient
      * with the given certificate.
      *
      * @param recipientDecryptionKey the private key of the recipient. The caller
      *        must know which of the recipients id's belongs to this private key.
      * @param recipientsCertificate the certificate of the recipient
      * @return the decrypted symmetric key of the attached EncryptedContentInfo.
      * @exception InvalidKeyException if decrypting the key failed with an
      *             InvalidKeyException.
      * @exception SMimeException if any other error occured.
      */
      public SecretKey decryptSymmetricKey(
          Key recipientDecryptionKey, X509Certificate recipientsCertificate)
          throws InvalidKeyException, SMimeException
    {
        try {
          // Same exception mapping as the key-length variant; here the recipient is selected by
          // its certificate.
          return super.setupCipher(recipientDecryptionKey, recipientsCertificate);
       } catch (InvalidKeyException ex) {
          // rethrow Key exception
          throw ex;
        } catch (Exception ex) {
          // convert to SMime exception 
          throw new SMimeException("Key/content decryption error: "+ex.toString());
        }
    }


    /**
     * Returns the encryption Algorithm used for or by this object.
     */
    public AlgorithmID getEncryptionAlgorithm() {
        // Read from the encrypted content info rather than the encryptionAlgorithm field, which is
        // never set when the object was parsed from a stream.
        return encryptedContentInfo_.getContentEncryptionAlgorithm();
    } 


    /**
     * Returns the index of the RecipientInfo belonging to the given
     * certificate, or -1 if there is none.
     *
     * @param cert the certificate of the recipient.
     * @return the index of the matching RecipientInfo, or -1.
     */
    public int getRecipientInfoIndex(X509Certificate cert) {
        Enumeration enumeration = recipientInfos_.elements();
        // index starts at -1 and is raised before each test, so the first RecipientInfo gets index
        // 0. A non-null result of isRecipientInfoFor counts as a match, and the first match wins.
        int index = -1;
        while (enumeration.hasMoreElements()) {
            index++;
            if (((RecipientInfo) enumeration.nextElement()).isRecipientInfoFor(cert) != null) {
                return index;
            }
        }
        return -1;
    }


    /**
     * Returns the ASN.1 content info for this object, which wraps
     * the EnvelopedData. A negative block size is replaced by 2048.
     */
    public ASN1Object toASN1Object(int blockSize) throws CMSException {
    	
    	// A negative size becomes 2048, while zero and positive values are kept as given.
    	// blockSize_ stays changed after the call.
    	this.blockSize_ = blockSize;
    	if(blockSize_ < 0) blockSize_ = 2048;

        /*  ContentInfo:
         *  SEQUENCE {
               contentType        ContentType,
               content            [0] IMPLICIT ANY OPTIONAL
            }
         */
        SEQUENCE contentInfo = new SEQUENCE(true);

        // The content type must come first, as the ContentInfo definition above requires.
        contentInfo.addComponent(getContentType());
        ASN1Object content;

        // The EnvelopedData, encoded with blockSize_, goes into the [0] tagged field, which is
        // marked for indefinite-length encoding.
        content = new CON_SPEC(0, 
        		super.toASN1Object(blockSize_));
        content.setIndefiniteLength(true);

        contentInfo.addComponent(content);
        return contentInfo;
    }


    /**
     * Writes the ASN.1 encoding of this object to an OutputStream
     * using a block size of 2048.
     *
     * @param out the stream to write the encoded object to.
     * @exception IOException if the encoded object cannot be written.
     */
    public void writeTo(OutputStream out)
        throws IOException
    {
		// 2048 is the same default that toASN1Object uses for a negative block size.
		writeTo(out, 2048);
    }


    /**
	 * Writes the ASN.1 encoding of this object to an OutputStream.
	 * 
	 * @param out
	 *            the stream to write the encoded object to.
	 * @param blockSize
	 *            the block size to use for encoding.
	 * @exception IOException
	 *                if the encoded object cannot be written.
	 */
	public void writeTo(OutputStream out, int blockSize) throws IOException
	{
		// The block size is stored in blockSize_ before toASN1Object() is called. Encoding errors
		// surface as IOException with the CMSException's text.
		blockSize_ = blockSize;
		try {
			DerCoder.encodeTo(toASN1Object(), out);
		} catch (CMSException ex) {
			throw new IOException(ex.toString());
		}
	}


} // SMimeEncrypted
