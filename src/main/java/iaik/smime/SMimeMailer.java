package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.SmtpException;
import iaik.utils.SmtpMailer;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * SMimeMailer is an adaption of iaik.utils.SmtpMailer to be able to send S/MIME
 *EMails.
 */
public class SMimeMailer extends SmtpMailer {

    /**
     * Public constant for SMimeMailer instance. 
     * Specifies that EMail will be encrypted with the public keys 
     * of the recipients.
     */
    public static final int ENCRYPTED = 1;

    /**
     * Public constant for SMimeMailer instance. 
     * Specifies that EMail will be signed.
     */
    public static final int SIGNED = 2;

    /**
     * Public constant for SMimeMailer instance. 
     * Specifies that EMail will be signed with the private key of
     * the sender and then encrypted with the public keys 
     * of the recipients.
     */
    public static final int SIGNED_AND_ENCRYPTED = 3;

	private static boolean debugMode = DebugCMS.getDebugMode() && SMimeMailer.debugMode;
    
    // additional header fields added via addAdditionalField
    private Vector additionalFields = new Vector();
	
    // the content encryption algorithm oid
    private AlgorithmID encryptionAlgorithm;

    // the key length in bits of the symmetric key
    private int keyLength;

    // The id which stands for the action which can be performed on a
    // SMimeMailer instance.
    private int mode;
    
    // the recipient infos of those who are allowed to decrypt the mail
    private Vector recipientInfos;
    
    // the secure random generator; taken from the security provider
    // if setSecureRandom has not been called
    private SecureRandom secureRandom;
    
    // the signer info of the sender which will be included in the SMime
    private SignerInfo signerInfo;
    
    // the certificate chain of the signer
    private X509Certificate[] certificates;
    
    /**
     * Initializes this instance of SmtpMailer with the specified hostname and 
     * sets the mode to the specified id.
     * 
     * @param host  host to connect to must provide SMTP-Service.
     * @param mode  the kind of S/MIME message to send. Predefined constants are 
     *              ENCRYPTED, SIGNED and SIGNED_AND_ENCRYPTED. 
     */
    public SMimeMailer(String host, int mode)  {
        // The mode is not checked here. Values other than the three constants are rejected only
        // when sendMail is called.
        super(host);
        this.mode = mode;
        // Collects one RecipientInfo per encrypting addTo, addCc, addBcc or setFrom call, in call
        // order. Duplicates are kept.
        recipientInfos = new Vector();
    }

    /**
     * Gets the contents of the message as a byte array.
     *
     * @return the content bytes of the message.
     */
    private byte[] getContentBytes() {
        // Builds the inner MIME entity: content headers first, then the body written by
        // SmtpMailer. The PrintWriter flushes on each println, so the headers reach the buffer.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintWriter out = new PrintWriter(buffer, true);
        out.println("Content-Type: text/plain;");
        out.println("\tcharset=\"iso-8859-1\"");
        out.println("Content-Transfer-Encoding: 7bit");
        super.writeBody(out);
        return buffer.toByteArray();
    }
    
    /**
     * Adds the given header field to the list of additional fields
     * of this mailer.
     *
     * @param field the header field.
     */
    public void addAdditionalField(String field) {
        additionalFields.addElement(field);
        super.addAdditionalField(field);
    }
    
    /**
     * The name and the Internet address specify the person or system 
     * for whom the body part is intended and the certificate and
     * encryption Algorithm is needed to encrypt content
     * for this recipient.
     * Each address in the Bcc header field contains an Internet address of a
     * mailbox to which the body part is to be sent as a blind carbon copy.
     *
     * @param name  the alias of a person or system to whom responsibility for 
     *              the body part is directed as a blind carbon copy.
     * @param address  the mailbox of a person or system to whom body
     *                 part is directed as a blind carbon copy.
     * @param recipientsCertificate  the certificate of the recipient.
     * @param encryptionAlgorithm  the algorithm used to encrypt the content
     *                             encryption key for this recipient.
     */
    public void addBcc(
        String name,
        String address,
        X509Certificate recipientsCertificate,
        AlgorithmID encryptionAlgorithm) {
    
        // The address header is added as with plain SMTP. The certificate is turned into a
        // KeyTransRecipientInfo so this recipient can decrypt the content key.
        addBcc(name, address);
    
        recipientInfos.addElement(
            new KeyTransRecipientInfo(
                recipientsCertificate,
                encryptionAlgorithm));
    }
    
    /**
     * The name and the Internet address specify the person or system 
     * for whom the body part is intended and the certificate and
     * encryption Algorithm is needed to encrypt content
     * for this recipient.
     * Each address in the Cc header field contains an Internet address of a
     * mailbox to which the body part is to be sent as a carbon copy.
     *
     * @param name  the alias of a person or system to whom the body part is sent.
     * @param address  the mailbox of a person or system to whom body
     *                 part is directed.
     * @param recipientsCertificate  the certificate of the recipient.
     * @param encryptionAlgorithm  the algorithm used to encrypt the content
     *                             encryption key for this recipient.
     */
    public void addCc(
        String name,
        String address,
        X509Certificate recipientsCertificate,
        AlgorithmID encryptionAlgorithm) {
    
        addCc(name, address);
    
        recipientInfos.addElement(
            new KeyTransRecipientInfo(
                recipientsCertificate,
                encryptionAlgorithm));
    }
    
    /**
     * A convenience method, it simply calls addDate(Date date) with the current
     * date.
     */
    public void addDate() {
      addDate(new Date());
    }
    
    /**
     * Adds a date as e.g. "Date: Fri, 21 Nov 1997 10:01:10 +0100".
     *
     * @param date  the date to add.
     */
    public void addDate(Date date) {
        // Example: a raw offset of one hour is 3600000 ms. 3600000 / 36000 = 100, padded to four
        // digits as "0100", which gives "+0100".
        StringBuffer buffer = new StringBuffer();
        buffer.append("Date: ");
        DateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
        // write the date
        buffer.append(formatter.format(date));
        // write the time zone offset
        buffer.append(" +");
        String offset = String.valueOf(formatter.getTimeZone().getRawOffset() / 36000);
        for (int i = offset.length(); i < 4; i++) {
            buffer.append("0");
        }
        buffer.append(offset);
        addAdditionalField(buffer.toString());
    }
    
    /**
     * The name and the Internet address specify the person or system 
     * for whom the body part is intended and the certificate and
     * encryption Algorithm is needed to encrypt content
     * for this recipient.
     * Each address in the To header field contains an Internet address of a
     * mailbox to which the body part is to be sent.
     *
     * @param name  the alias of a person or system to whom the body part is sent.
     * @param address  the mailbox of a person or system to whom body
     *                 part is directed.
     * @param recipientsCertificate  the certificate of the recipient.
     * @param encryptionAlgorithm  the algorithm used to encrypt the content
     *                             encryption key for this recipient.
     */
    public void addTo(
        String name,
        String address,
        X509Certificate recipientsCertificate,
        AlgorithmID encryptionAlgorithm) {
    
        addTo(name, address);
    
        recipientInfos.addElement(
            new KeyTransRecipientInfo(
                   recipientsCertificate,
                   encryptionAlgorithm));
    }
    
    public boolean sendMail() throws SmtpException {
        try {

            // ENCRYPTED needs setEncryption to have been called, since the algorithm and key
            // length come from those fields.
            if(mode == ENCRYPTED) {
                // create an intermediate SMimeEncrypted    
                SMimeEncrypted encryptedData = 
                       new SMimeEncrypted(
                                 new ByteArrayInputStream(getContentBytes()),
                                 encryptionAlgorithm, 
                                 keyLength);
                
                // create the RecipientInfo array            
                RecipientInfo[] recs = new RecipientInfo[recipientInfos.size()];
                // Every RecipientInfo collected so far becomes a recipient of the enveloped data.
                recipientInfos.copyInto(recs);
                encryptedData.setRecipientInfos(recs);
                
                // if no SecureRandom has been set, use the one of the
                // security provider
                if(secureRandom == null) {
                    secureRandom = SecurityProvider.getSecurityProvider().getSecureRandom();
                }
                
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                encryptedData.writeTo(byteArrayOutputStream);            
                byte[] encodedMessage = Util.Base64Encode(byteArrayOutputStream.toByteArray());
                setText(new String(encodedMessage));
                
                // Note: set message id behind declaration of content
                {
                    byte[] tmp = new byte[10];    
                    // Ten random bytes are turned into text by Util.toString and used as the
                    // Message-ID.
                    secureRandom.nextBytes(tmp);
                    String messageId = Util.toString(tmp);

                    // super is called explicitly so these headers go to SmtpMailer, not into this
                    // class's additionalFields vector.
                    super.addAdditionalField("Message-ID: <" + messageId + ">");
                }

                super.addAdditionalField("MIME-Version: 1.0");
                super.addAdditionalField("Content-Type: application/x-pkcs7-mime; smime-type=enveloped-data;");
                super.addAdditionalField("\tname=\"smime.p7m\"");
                super.addAdditionalField("Content-Transfer-Encoding: base64");
                super.addAdditionalField("Content-Disposition: attachment;");
                super.addAdditionalField("\tfilename=\"smime.p7m\"");                    

                return super.sendMail();
            }
            else if(mode == SIGNED) {

                // SIGNED needs the nine-argument setFrom to have been called first, because it
                // supplies certificates and signerInfo.
                SMimeSigned signedData = new SMimeSigned(
                    new ByteArrayInputStream(getContentBytes()),
                    1);
                
                signedData.setCertificates(certificates);
                signedData.addSignerInfo(signerInfo);
 
                // if no SecureRandom has been set, use the one of the
                // security provider
                if(secureRandom == null) {
                    secureRandom = SecurityProvider.getSecurityProvider().getSecureRandom();
                }

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                signedData.writeTo(byteArrayOutputStream);
                byte[] encodedMessage = Util.Base64Encode(byteArrayOutputStream.toByteArray());
                setText(new String(encodedMessage));

                // Note: set message id behind declaration of content
                {
                    byte[] tmp = new byte[10];
                    secureRandom.nextBytes(tmp);
                    String messageId = Util.toString(tmp);

                    super.addAdditionalField("Message-ID: <"+ messageId + ">");
                }

                super.addAdditionalField("MIME-Version: 1.0");
                super.addAdditionalField("Content-Type: application/pkcs7-mime; smime-type=signed-data;");
                super.addAdditionalField("\tname=\"smime.p7m\"");
                super.addAdditionalField("Content-Transfer-Encoding: base64");
                super.addAdditionalField("Content-Disposition: attachment;");
                super.addAdditionalField("\tfilename=\"smime.p7m\"");                    
                
                return super.sendMail();            
            }
            else if(mode == SIGNED_AND_ENCRYPTED) {
                //declaration of variables
                ByteArrayOutputStream byteArrayOutputStream;
                ByteArrayInputStream byteArrayInputStream;
                PrintWriter out;
                SMimeSigned signedData;
                SMimeEncrypted encryptedData;
        
                // Signing happens first. The signed data is then wrapped in its own MIME entity
                // and encrypted as a whole, so after decryption the recipient finds a complete
                // signed part.
                signedData = new SMimeSigned(
                    new ByteArrayInputStream(getContentBytes()),
                    1);
        
                signedData.setCertificates(certificates);
                signedData.addSignerInfo(signerInfo);
        
                // if no SecureRandom has been set, use the one of the
                // security provider
                if(secureRandom == null) {
                    secureRandom = SecurityProvider.getSecurityProvider().getSecureRandom();
                }

                byteArrayOutputStream = new ByteArrayOutputStream();
                signedData.writeTo(byteArrayOutputStream);
                byte[] encodedMessage = Util.Base64Encode(byteArrayOutputStream.toByteArray());
                                
                // encodedMessage already holds a copy of the signed bytes, so the buffer can be
                // reused for the MIME wrapper.
                byteArrayOutputStream.reset();
                // declare the MimeBody for the smime.p7m file
                out = new PrintWriter(byteArrayOutputStream, true);
                out.println("Content-Type: application/pkcs7-mime; smime-type=signed-data;");
                out.println("\tname=\"smime.p7m\"");
                out.println("Content-Transfer-Encoding: base64");
                out.println("Content-Disposition: attachment;");
                out.println("\tfilename=\"smime.p7m\"");
                // The empty line separates the wrapper's headers from its base64 body.
                out.println();
                out.println(new String(encodedMessage)+ "\n");        
                byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        
                encryptedData = new SMimeEncrypted(
                  byteArrayInputStream,
                  encryptionAlgorithm,
                  keyLength);
        
                // create the RecipientInfo array            
                RecipientInfo[] recs = 
                 new RecipientInfo[recipientInfos.size()];
        
                recipientInfos.copyInto(recs);
        
                encryptedData.setRecipientInfos(recs);
        
                // if no SecureRandom has been set, use the one of the
                // security provider
                if(secureRandom == null) {
                    secureRandom = SecurityProvider.getSecurityProvider().getSecureRandom();
                }
        
                // toByteArray returned a copy for the input stream above, so resetting the buffer
                // does not touch the content being encrypted.
                byteArrayOutputStream.reset();
                encryptedData.writeTo(byteArrayOutputStream);                
                encodedMessage 
                  = Util.Base64Encode(byteArrayOutputStream.toByteArray());
        
                // set the byte code of outer file as content of the message
                setText(new String(encodedMessage));

                // Note: set message id behind declaration of content
                {
                    byte[] tmp = new byte[10];
                    secureRandom.nextBytes(tmp);
                    String messageId = Util.toString(tmp);

                    super.addAdditionalField("Message-ID: <" + messageId + ">");
                }

                super.addAdditionalField("MIME-Version: 1.0");
                super.addAdditionalField("Content-Type: application/pkcs7-mime; smime-type=enveloped-data;");
                super.addAdditionalField("\tname=\"smime.p7m\"");
                super.addAdditionalField("Content-Transfer-Encoding: base64");
                super.addAdditionalField("Content-Disposition: attachment;");
                super.addAdditionalField("\tfilename=\"smime.p7m\"");                    

                return super.sendMail();            
            }
            else {
                throw new SmtpException(
                     "Unsupported mode: "+mode);
            }
        } catch(NoSuchAlgorithmException ex) {
            throw new SmtpException(
              "Encryption Error: "+ex.getMessage());
        } catch(Exception ex4) {
            throw new SmtpException(
              "Encryption Error: "+ex4.getMessage());
        }
    }
    
    /**
     * Set the symmetric encryption algorithm to use and the length
     * of the symmetric key. 
     *
     * @param encryptionAlgorithm  the Algorithm used to encrypt the content.
     * @param symKeyLength  the length of the symmetric key in bits.
     */
    public void setEncryption(AlgorithmID encryptionAlgorithm, int symKeyLength) {
        // Used only by ENCRYPTED and SIGNED_AND_ENCRYPTED. The key length is in bits.
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.keyLength = symKeyLength;
    }
    
    /**
     * The name and the Internet address specify the person or system 
     * from whom the body part originates and the certificate and
     * encryption Algorithm is needed to encrypt content
     * for this sender.
     * Each address in the From header field contains an Internet address of a
     * mailbox from whom the body part originates.
     *
     * @param name  the alias of a person or system from whom the body part
     *              originates.
     * @param address  the mailbox of a person or system from whom body
     *                 part originates.
     * @param senderCertificate  the certificate for the sender
     * @param encryptionAlgorithm  the algorithm used to encrypt the content
     *                             encryption key for the sender.
     */
    public void setFrom(
        String name,
        String address,
        X509Certificate senderCertificate,
        AlgorithmID encryptionAlgorithm) {
    
        setFrom(name, address);
    
        // The sender is also added as a recipient, so the sender can decrypt the sent mail.
        recipientInfos.addElement(
            new KeyTransRecipientInfo(
                senderCertificate,
                encryptionAlgorithm));
    }

    /**
     * The name and the Internet address specify the person or system from
     * whom the body part originates. Additionally, the signer info for the
     * given body part is created.
     * Each address in the From header field contains an Internet
     * address of a mailbox from whom the body part originates.
     *
     * @param name
     *            the alias of a person or system from whom the body part
     *            originates.
     * @param address
     *            the mailbox of a person or system from whom the body part
     *            originates.
     * @param certs
     *            the certificate of the signer and all known chain certificates.
     * @param senderCertificate
     *            the certificate for the senders signature.
     * @param recipientsCertificate
     *            the certificate which will be used to encrypt the content for
     *            the sender; it is also announced in the signed attributes.
     * @param keyEnc
     *            the algorithm used to encrypt the content encryption key
     *            with recipientsCertificate.
     * @param senderKey
     *            the private signing key of the sender.
     * @param digestAlgorithm
     *            the digest algorithm to use for signing.
     * @param signatureAlgorithm
     *            the signature algorithm to use for signing.
     * @exception SMimeException
     *                if an error occurs.
     * @exception IllegalArgumentException
     *                if the mode is neither SIGNED nor SIGNED_AND_ENCRYPTED.
     */
    public void setFrom(
        String name,
        String address,
        X509Certificate[] certs,
        X509Certificate senderCertificate,
        X509Certificate recipientsCertificate,
        AlgorithmID keyEnc,
        PrivateKey senderKey,
        AlgorithmID digestAlgorithm,
        AlgorithmID signatureAlgorithm)
      throws SMimeException {

		// The mode is checked before any field is changed, so a rejected call leaves the mailer as
		// it was.
		if(mode!=SIGNED && mode!= SIGNED_AND_ENCRYPTED){
			throw new IllegalArgumentException(
				"Mode has to be SMimeMailer.SIGNED or SMimeMailer.SIGNED_AND_ENCRYPTED!");
		}
		certificates=certs;
        setFrom(name, address);
    
		// With a null recipientsCertificate, no IssuerAndSerialNumber is placed in the standard
		// attributes.
		Attribute[] standardAttributes= 
			SMimeUtil.createStandardAttributes(
				(recipientsCertificate==null)
					? null
					: new IssuerAndSerialNumber(recipientsCertificate),
				true);
	    
		signerInfo
		  = new SignerInfo(
			  new IssuerAndSerialNumber(senderCertificate),
			  digestAlgorithm,
			  signatureAlgorithm,
			  senderKey);

		signerInfo.setSignedAttributes(standardAttributes);

		// The sender becomes a recipient only in SIGNED_AND_ENCRYPTED mode, and only when both
		// recipientsCertificate and keyEnc are given.
		if(mode==SIGNED_AND_ENCRYPTED 
		   && recipientsCertificate!=null
		   && keyEnc!=null) {

		    recipientInfos.addElement(
			  new KeyTransRecipientInfo(
				  recipientsCertificate,
				  keyEnc));
		}
	}
    
    /**
     * Sets the SecureRandom used for creating message ids. If none is set,
     * the one of the security provider is used.
     *
     * @param secureRandom  the SecureRandom to use.
     */
    public void setSecureRandom(SecureRandom secureRandom) {
        this.secureRandom =  secureRandom;
    }
    
    /**
     * Returns all attributes of the new created instance. 
     * That is mainly the type of EMail, the content of EMail.
     *
     * @return string containing all attributes of this instance.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
    
        buffer.append("S/MIME EMail type: ");
        switch (mode) {
            case ENCRYPTED :
                buffer.append("ENCRYPTED\n");
                break;
            case SIGNED :
                buffer.append("SIGNED\n");
                break;
            case SIGNED_AND_ENCRYPTED :
                buffer.append("SIGNED_AND_ENCRYPTED\n");
                break;
            default :
                buffer.append("undefined\n");
         }
         buffer.append("Content encryption algorithm: "+ (encryptionAlgorithm == null ? "none" : encryptionAlgorithm.getName()) + "\n");
         buffer.append("Key length [bits]: "+ keyLength + "\n\n");
         buffer.append(super.toString());
         
         return buffer.toString();
    }
}
