package iaik.smime.ess.utils;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;
import iaik.smime.EncryptedContent;

import java.security.NoSuchAlgorithmException;

import javax.mail.MessagingException;

/**
 * Class to represent an enveloped layer.
 *
 */
public class EnvelopedESSLayer extends ESSLayer {

	/**
	 * Enveloped layer decrypted?
	 */
	private boolean decrypted;

	/**
	 * Creates an EnvelopedESSLayer for the specified EncryptedContent.
	 *
	 * @param encryptedContent the EncryptedContent
	 */
	public EnvelopedESSLayer(EncryptedContent encryptedContent) {
		super(encryptedContent, 1); // enveloped layer type
	}

	/** 
	 * Sets the value of decrypted.
	 *
	 * @param decrypted true if the layer is decrypted otherwise false 
	 */
	void setDecrypted(boolean decrypted) {
		// Package-private, so only code in this package can mark a layer decrypted.
		this.decrypted = decrypted;
	}
    
    /** 
     * Creates a new EncryptedContent that encrypts the content of this layer using the
     * specified RecipientInfos and AlgorithmID. 
     *
     * @param originatorInfo the originators
     * @param recipients the recipients
     * @param contentEncAlg the content encryption algorithm
     * @param keySize the key size
     * @return the new EncryptedContent
     * @exception NoSuchAlgorithmException the specified content encryption algorithm is
     *                                     unknown
     * @exception MessagingException if creating the new EncryptedContent fails
     */
	public EncryptedContent expand(OriginatorInfo originatorInfo, RecipientInfo[] recipients,
			AlgorithmID contentEncAlg, int keySize)
			throws NoSuchAlgorithmException, MessagingException {
		// An empty recipient list is rejected with the same NullPointerException as a null one.
		if (recipients == null || recipients.length == 0) {
			throw new NullPointerException(
					"Cannot expand enveloped layer. Recipient list is empty.");
		}
		if (contentEncAlg == null) {
			throw new NullPointerException(
					"Cannot expand enveloped layer. No content encryption algorithm specified.");
		}

		EncryptedContent newContent = new EncryptedContent();

		// set up the new EncryptedContent
		newContent.setOriginatorInfo(originatorInfo);
		try {
			// The cast relies on content_ holding an EncryptedContent whose data handler becomes
			// the content to re-encrypt. Any failure, including a failed cast, is rethrown as
			// MessagingException with only the message text.
			newContent.setDataHandler(((EncryptedContent)content_).getDataHandler());
		} catch (Exception ex) {
			throw new MessagingException(
					"Error accessing content to be expanded: " + ex.getMessage());
		}
		newContent.setRecipients(recipients);
		newContent.setEncryptionAlgorithm(contentEncAlg, keySize);
		return newContent;
	}

	/** 
	 * Query if this EnvelopedESSLayer is decrypted.
	 *
	 * @return true if the content of this EnvelopedESSLayer was already decrypted
	 */
	public boolean isDecrypted() {
		return decrypted;
	}

}
