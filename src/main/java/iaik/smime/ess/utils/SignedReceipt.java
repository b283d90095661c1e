package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.SignerInfo;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.MLData;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.MLReceiptPolicy;
import iaik.smime.ess.Receipt;
import iaik.smime.ess.ReceiptContent;
import iaik.smime.ess.ReceiptRequest;
import iaik.smime.ess.ReceiptsFrom;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * This class represents a SignedReceipt. It contains a ReceiptRequest to parse
 * the ReceiptRequest attributes sent by the originator. It can create the
 * message for the signed receipt. A signed receipt is returned to a message
 * originator if a recipient of a signed message is named in a message's
 * receiptsFrom list and the message is considered "delivered" to the recipient.
 * Signed message receipts are returned as new outgoing messages from the
 * message recipient to the receiptsTo addresses listed in the signed message.
 */

public class SignedReceipt {

    /**
     * List of email addresses as read from the receiptTo Attribute.
     */
    private GeneralNames[] receiptsTo;

    /**
     * The ReceiptRequest parsed by this SignedReceipt.
     */
    private ReceiptRequest receiptRequest;

    /**
     * The parsed MLExpansionHistory attribute of the ProtectedContent layer.
     */
    private MLExpansionHistory mlExpansionHistory;

    /**
     * The originator SignerInfos.
     */
    private SignerInfo[] originatorSignerInfos;
    
    /**
     * Null means debug() discards its messages. It is set once per construction chain by
     * setDebugStream, and later init steps keep it.
     */
    protected PrintWriter debugWriter_;
    
    /**
     * Becomes the From address of the receipt message. The String constructors set it before
     * initialization; otherwise initFromSignedLayers takes it from the recipient names.
     * buildReceiptMessage refuses to build a message while it is null.
     */
    private String senderAddress;

    /**
     * Constructs a new SignedReceipt. The range of trust of receipts allowed by
     * the policy is derived according to the rules described in Section 3.2 of
     * RFC 2634 unless the MLReceiptPolicy attribute is present in the
     * MLExpansionHistory attribute. If the policy attribute is present in the
     * SignedData layer, values stored in the policy attribute with value of
     * INSTEAD_OF, completely replace the range of trust derived from the rules
     * in RFC 2634. Values stored in the policy attribute with a value of
     * IN_ADDITION_TO expand the range of trust derived by the rules in section
     * 3.2 of RFC 2634.
     * 
     * @param innerContent
     *            The unpacked, signed content of the inner layer.
     * @param outerContent
     *            The unpacked signed content of the outer layer    
     * @param recipientNames
     *            The name of this recipient used in the signer info of a
     *            potential reciept.
     * @exception SignedReceiptException
     *            If no signed receipt may be created.
     */
    public SignedReceipt(SignedContent innerContent, SignedContent outerContent, GeneralNames recipientNames)
            throws SignedReceiptException {
        // No debug output is used here. senderAddress stays null until initFromSignedLayers takes
        // it from the first mail address in recipientNames.
        initFromSignedLayers(innerContent, outerContent, recipientNames, null);
    }
    
    /**
     * Constructs a new SignedReceipt. The range of trust of receipts allowed by
     * the policy is derived according to the rules described in Section 3.2 of
     * RFC 2634 unless the MLReceiptPolicy attribute is present in the
     * MLExpansionHistory attribute. If the policy attribute is present in the
     * SignedData layer, values stored in the policy attribute with value of
     * INSTEAD_OF, completely replace the range of trust derived from the rules
     * in RFC 2634. Values stored in the policy attribute with a value of
     * IN_ADDITION_TO expand the range of trust derived by the rules in section
     * 3.2 of RFC 2634.
     * 
     * @param innerContent
     *            The unpacked, signed content of the inner layer.
     * @param outerContent
     *            The unpacked signed content of the outer layer            
     * @param recipientNames
     *            The name of this recipient used in the signer info of a
     *            potential reciept.
     * @param debugOutput
     *            The stream that used for debug print statements.           
     * @exception SignedReceiptException
     *            If no signed receipt may be created.
     */
    public SignedReceipt(SignedContent innerContent, SignedContent outerContent, GeneralNames recipientNames, OutputStream debugOutput)
            throws SignedReceiptException {
        initFromSignedLayers(innerContent, outerContent, recipientNames, debugOutput);
    }    

    /**
     * Constructs a new SignedReceipt. The range of trust of receipts allowed by
     * the policy is derived according to the rules described in Section 3.2 of
     * RFC 2634 unless the MLReceiptPolicy attribute is present in the
     * MLExpansionHistory attribute. If the policy attribute is present in the
     * SignedData layer, values stored in the policy attribute with value of
     * INSTEAD_OF, completely replace the range of trust derived from the rules
     * in RFC 2634. Values stored in the policy attribute with a value of
     * IN_ADDITION_TO expand the range of trust derived by the rules in section
     * 3.2 of RFC 2634. Note: This constructor uses the recipientAddress
     * parameter as RFC822 (email) address to construct a GeneralNames
     * recipient's name.
     * 
     * @param innerContent
     *            The unpacked, signed content of the inner layer.
     * @param outerContent
     *            The unpacked signed content of the outer layer                 
     * @param recipientAddress
     *            The name (e.g. email address) of the recipient to create the
     *            reciept to. Used to construct a GeneralNames recipient's name
     *            for recipient.
     * @exception SignedReceiptException
     *            If no signed receipt may be created.
     */
    public SignedReceipt(SignedContent innerContent, SignedContent outerContent, String recipientAddress)
            throws SignedReceiptException {
        // This must be assigned before initFromSignedLayers runs, because that method derives a
        // sender only when the field is still null. The raw string becomes the From address, and
        // the parsed address goes into GeneralName tag 1, the rfc822Name choice.
        this.senderAddress = recipientAddress;
        initFromSignedLayers(innerContent,outerContent,new GeneralNames(new GeneralName(1,
                ESSUtil.parseAddress(recipientAddress))), null);
    }
    
    /**
     * Constructs a new SignedReceipt. The range of trust of receipts allowed by
     * the policy is derived according to the rules described in Section 3.2 of
     * RFC 2634 unless the MLReceiptPolicy attribute is present in the
     * MLExpansionHistory attribute. If the policy attribute is present in the
     * SignedData layer, values stored in the policy attribute with value of
     * INSTEAD_OF, completely replace the range of trust derived from the rules
     * in RFC 2634. Values stored in the policy attribute with a value of
     * IN_ADDITION_TO expand the range of trust derived by the rules in section
     * 3.2 of RFC 2634. Note: This constructor uses the recipientAddress
     * parameter as RFC822 (email) address to construct a GeneralNames
     * recipient's name.
     * 
     * @param innerContent
     *            The unpacked, signed content of the inner layer.
     * @param outerContent
     *            The unpacked signed content of the outer layer                 
     * @param recipientAddress
     *            The name (e.g. email address) of the recipient to create the
     *            reciept to. Used to construct a GeneralNames recipient's name
     *            for recipient.
     * @param debugOutput
     *            The stream that used for debug print statements.           
     * @exception SignedReceiptException
     *            If no signed receipt may be created.
     */
    public SignedReceipt(SignedContent innerContent, SignedContent outerContent, String recipientAddress, OutputStream debugOutput)
            throws SignedReceiptException {
        // Same order as the other String constructors: the raw address becomes the sender before
        // initialization runs.
        this.senderAddress = recipientAddress;
        initFromSignedLayers(innerContent,outerContent,new GeneralNames(new GeneralName(1,
                ESSUtil.parseAddress(recipientAddress))), debugOutput);
    }    

    /**
     * Constructs a new SignedReceipt. The range of trust of receipts allowed by
     * the policy is derived according to the rules described in Section 3.2 of
     * RFC 2634 unless the MLReceiptPolicy attribute is present in the
     * MLExpansionHistory attribute. If the policy attribute is present in the
     * SignedData layer, values stored in the policy attribute with value of
     * INSTEAD_OF, completely replace the range of trust derived from the rules
     * in RFC 2634. Values stored in the policy attribute with a value of
     * IN_ADDITION_TO expand the range of trust derived by the rules in section
     * 3.2 of RFC 2634.
     * 
     * @param layers
     *            The ESSLayers extracted from the received signed message.
     * @param recipientNames
     *            The name of the recipient used in the signer info of a
     *            potential recipient.
     * @exception ESSLayerException
     *            If the content of a signed layer could not be extracted.
     * @exception SignedReceiptException
     *            If no signed receipt may be created.
     */
    public SignedReceipt(ESSLayers layers, GeneralNames recipientNames) throws ESSLayerException,
            SignedReceiptException {
        initFromLayers(layers, recipientNames, null);
    }
    
    /**
     * Constructs a new SignedReceipt. The range of trust of receipts allowed by
     * the policy is derived according to the rules described in Section 3.2 of
     * RFC 2634 unless the MLReceiptPolicy attribute is present in the
     * MLExpansionHistory attribute. If the policy attribute is present in the
     * SignedData layer, values stored in the policy attribute with value of
     * INSTEAD_OF, completely replace the range of trust derived from the rules
     * in RFC 2634. Values stored in the policy attribute with a value of
     * IN_ADDITION_TO expand the range of trust derived by the rules in section
     * 3.2 of RFC 2634.
     * 
     * @param layers
     *            The ESSLayers extracted from the received signed message.
     * @param recipientNames
     *            The name of the recipient used in the signer info of a
     *            potential recipient.
     * @param debugOutput
     *            The stream that used for debug print statements.           
     * @exception ESSLayerException
     *            If the content of a signed layer could not be extracted.
     * @exception SignedReceiptException
     *            If no signed receipt may be created.
     */
    public SignedReceipt(ESSLayers layers, GeneralNames recipientNames, OutputStream debugOutput) throws ESSLayerException,
            SignedReceiptException {
        initFromLayers(layers, recipientNames, debugOutput);
    }    

    /**
     * Constructs a new SignedReceipt. The range of trust of receipts allowed by
     * the policy is derived according to the rules described in Section 3.2 of
     * RFC 2634 unless the MLReceiptPolicy attribute is present in the
     * MLExpansionHistory attribute. If the policy attribute is present in the
     * SignedData layer, values stored in the policy attribute with value of
     * INSTEAD_OF, completely replace the range of trust derived from the rules
     * in RFC 2634. Values stored in the policy attribute with a value of
     * IN_ADDITION_TO expand the range of trust derived by the rules in section
     * 3.2 of RFC 2634. 
     * 
     * @param layers
     *            The ESSLayers extracted from the received signed message.
     * @param recipientAddress
     *            The name (e.g. RFC822 (email) address) of the recipient used in the signer
     *            info of a potential recipient.
     * @exception ESSLayerException
     *            If the content of a signed layer could not be extracted.
     * @exception SignedReceiptException
     *            If no signed receipt may be created.
     */
    public SignedReceipt(ESSLayers layers, String recipientAddress) throws ESSLayerException,
            SignedReceiptException {
        // Same order as the other String constructors: the raw address becomes the sender before
        // initialization runs.
        this.senderAddress = recipientAddress;
        initFromLayers(layers, new GeneralNames(new GeneralName(1, ESSUtil
                .parseAddress(recipientAddress))), null);
    }
    
    /**
     * Constructs a new SignedReceipt. The range of trust of receipts allowed by
     * the policy is derived according to the rules described in Section 3.2 of
     * RFC 2634 unless the MLReceiptPolicy attribute is present in the
     * MLExpansionHistory attribute. If the policy attribute is present in the
     * SignedData layer, values stored in the policy attribute with value of
     * INSTEAD_OF, completely replace the range of trust derived from the rules
     * in RFC 2634. Values stored in the policy attribute with a value of
     * IN_ADDITION_TO expand the range of trust derived by the rules in section
     * 3.2 of RFC 2634. 
     * 
     * @param layers
     *            The ESSLayers extracted from the received signed message.
     * @param recipientAddress
     *            The name (e.g. RFC822 (email) address) of the recipient used in the signer
     *            info of a potential recipient.
     * @param debugOutput
     *            The stream that used for debug print statements.           
     * @exception ESSLayerException
     *            If the content of a signed layer could not be extracted.
     * @exception SignedReceiptException
     *            If no signed receipt may be created.
     */
    public SignedReceipt(ESSLayers layers, String recipientAddress, OutputStream debugOutput) throws ESSLayerException,
            SignedReceiptException {
        // Same order as the other String constructors: the raw address becomes the sender before
        // initialization runs.
        this.senderAddress = recipientAddress;
        initFromLayers(layers, new GeneralNames(new GeneralName(1, ESSUtil
                .parseAddress(recipientAddress))), debugOutput);
    }    

    /**
     * Constructs a new SignedReceipt. The range of trust of receipts allowed by
     * the policy is derived according to the rules described in Section 3.2 of
     * RFC 2634 unless the MLReceiptPolicy attribute is present in the
     * MLExpansionHistory attribute. If the policy attribute is present in the
     * SignedData layer, values stored in the policy attribute with value of
     * INSTEAD_OF, completely replace the range of trust derived from the rules
     * in RFC 2634. Values stored in the policy attribute with a value of
     * IN_ADDITION_TO expand the range of trust derived by the rules in section
     * 3.2 of RFC 2634.
     * 
     * @param signedMessagePart
     *            The signed content of the mail message.
     * @param recipientNames
     *            The name of the recipient used in the signer info of a
     *            potential recipient.
     * @exception ESSLayerException
     *            If the content of a signed layer could not be extracted.
     * @exception SignedReceiptException
     *            If no signed receipt may be created.
     */
    public SignedReceipt(Part signedMessagePart, GeneralNames recipientNames)
            throws ESSLayerException, SignedReceiptException {
        initFromPart(signedMessagePart, recipientNames, null);
    }
    
    /**
     * Constructs a new SignedReceipt. The range of trust of receipts allowed by
     * the policy is derived according to the rules described in Section 3.2 of
     * RFC 2634 unless the MLReceiptPolicy attribute is present in the
     * MLExpansionHistory attribute. If the policy attribute is present in the
     * SignedData layer, values stored in the policy attribute with value of
     * INSTEAD_OF, completely replace the range of trust derived from the rules
     * in RFC 2634. Values stored in the policy attribute with a value of
     * IN_ADDITION_TO expand the range of trust derived by the rules in section
     * 3.2 of RFC 2634.
     * 
     * @param signedMessagePart
     *            The signed content of the mail message.
     * @param recipientNames
     *            The name of the recipient used in the signer info of a
     *            potential recipient.
     * @param debugOutput
     *            The stream that used for debug print statements.           
     * @exception ESSLayerException
     *            If the content of a signed layer could not be extracted.
     * @exception SignedReceiptException
     *            If no signed receipt may be created.
     */
    public SignedReceipt(Part signedMessagePart, GeneralNames recipientNames, OutputStream debugOutput)
            throws ESSLayerException, SignedReceiptException {
        initFromPart(signedMessagePart, recipientNames, debugOutput);
    }    

    /**
     * Constructs a new SignedReceipt. The range of trust of receipts allowed by
     * the policy is derived according to the rules described in Section 3.2 of
     * RFC 2634 unless that MLReceiptPolicy attribute is present in the
     * MLExpansionHistory attribute. If the policy attribute is present in the
     * SignedData layer, values stored in the policy attribute with value of
     * INSTEAD_OF, completely replace the range of trust derived from the rules
     * in RFC 2634. Values stored in the policy attribute with a value of
     * IN_ADDITION_TO expand the range of trust derived by the rules in section
     * 3.2 of RFC 2634. Note: This constructor uses the recipientAddress
     * parameter as RFC822 (email) address to construct a GeneralNames
     * recipient's name used in the signer info of a potential recipient.
     * 
     * @param signedMessagePart
     *            The signed content of the mail message.
     * @param recipientAddress
     *            The name (e.g. email address) used in the signer info of a
     *            potential recipient.
     * @exception ESSLayerException
     *            If the content of a signed layer could not be extracted.
     * @exception SignedReceiptException
     *            If no signed receipt may be created.
     */
    public SignedReceipt(Part signedMessagePart, String recipientAddress) throws ESSLayerException,
            SignedReceiptException {
        // Same order as the other String constructors: the raw address becomes the sender before
        // initialization runs.
        this.senderAddress = recipientAddress;
        initFromPart(signedMessagePart, new GeneralNames(new GeneralName(1, ESSUtil
                .parseAddress(recipientAddress))), null);
    }
    
    /**
     * Constructs a new SignedReceipt. The range of trust of receipts allowed by
     * the policy is derived according to the rules described in Section 3.2 of
     * RFC 2634 unless that MLReceiptPolicy attribute is present in the
     * MLExpansionHistory attribute. If the policy attribute is present in the
     * SignedData layer, values stored in the policy attribute with value of
     * INSTEAD_OF, completely replace the range of trust derived from the rules
     * in RFC 2634. Values stored in the policy attribute with a value of
     * IN_ADDITION_TO expand the range of trust derived by the rules in section
     * 3.2 of RFC 2634. Note: This constructor uses the recipientAddress
     * parameter as RFC822 (email) address to construct a GeneralNames
     * recipient's name used in the signer info of a potential recipient.
     * 
     * @param signedMessagePart
     *            The signed content of the mail message.
     * @param recipientAddress
     *            The name (e.g. email address) used in the signer info of a
     *            potential recipient.
     * @param debugOutput
     *            The stream that used for debug print statements.           
     * @exception ESSLayerException
     *            If the content of a signed layer could not be extracted.
     * @exception SignedReceiptException
     *            If no signed receipt may be created.
     */
    public SignedReceipt(Part signedMessagePart, String recipientAddress, OutputStream debugOutput)
            throws ESSLayerException, SignedReceiptException {
        // Same order as the other String constructors: the raw address becomes the sender before
        // initialization runs.
        this.senderAddress = recipientAddress;
        initFromPart(signedMessagePart, new GeneralNames(new GeneralName(1, ESSUtil
                .parseAddress(recipientAddress))), debugOutput);
    }    
    
    /**
     * Creates the receipt message. It creates a MimeMessage with the passed Session
     * object, sets the receiptsTo addresses as "to" addresses, sets all MIME
     * headers, and creates and sets the MIME content of the message. The message
     * can be send by a Transport object like this: Transport.send(receipt);
     * 
     * @param content
     *            The ReceiptContent to be set as content of the message.
     * @param session
     *            A Session object.
     * @param subject
     *            The new subject for the Signed Receipt.
     * @exception javax.mail.MessagingException
     *            If an error occured.
     */
    private MimeMessage buildReceiptMessage(ReceiptContent content, Session session, String subject)
            throws MessagingException {

        // This is reached when a GeneralNames constructor was used and the recipient names carried
        // no mail address.
        if (senderAddress == null) {
            throw new MessagingException("Cannot create message; missing sender address!");
        }

        MimeMessage modifiedMessage = new MimeMessage(session);
        modifiedMessage.setFrom(new InternetAddress(senderAddress));
        
        // Add all entries from the receiptTo GeneralNames to the recipients
        String[] toList = ESSUtil.getMailAddresses(receiptsTo);
        // receiptsTo can legitimately be empty after initialization, for example when the request
        // had no receiptsTo or an INSTEAD_OF policy listed nobody. Construction only warned about
        // this; here it stops the message.
        if (toList.length == 0) {
            throw new MessagingException("Cannot create message; no recipients!");
        }
        
        InternetAddress[] recipients = new InternetAddress[toList.length];
        for (int i = 0; i < toList.length; i++) {
            recipients[i] = new InternetAddress(toList[i]);
        }

        modifiedMessage.setRecipients(Message.RecipientType.TO, recipients);
        modifiedMessage.setSentDate(new Date());
        modifiedMessage.setSubject(subject);

        modifiedMessage.setContent(content, content.getContentType());
        content.setHeaders(modifiedMessage);

        // saveChanges makes JavaMail update the headers derived from the content and message
        // state, for example Content-Type and Message-ID. This must happen before the message is
        // sent.
        modifiedMessage.saveChanges();

        return modifiedMessage;
    }

    /**
     * Applies the receipt rules in a fixed order: mail list history, ReceiptRequest,
     * MLReceiptPolicy NONE, receiptsFrom, and then the receiptsTo expansion or replacement. Each
     * refusal is a SignedReceiptException with a reason code. On success, receiptRequest and
     * originatorSignerInfos are set, and receiptsTo is non-null. A null outerContent means no mail
     * list history is considered.
     */
    private void initFromSignedLayers(SignedContent innerContent, SignedContent outerContent,
            GeneralNames recipient, OutputStream debugOutput) throws SignedReceiptException {
        
        // initFromPart and initFromLayers may already have created a writer for the same stream.
        // This check keeps that writer instead of wrapping the stream again.
        if (debugWriter_==null) {
            setDebugStream(debugOutput);
        }
        
        // if sender address has not been set, we'll try to get it from recipient GeneralNames
        if (senderAddress==null) {
            // Only the first mail address among the recipient names is used as the sender.
            String[] senderNames = ESSUtil.getMailAddresses(recipient);
            if (senderNames!=null && senderNames.length > 0) {
                senderAddress = senderNames[0];
            }
        }

        /*
         * if the mlExpansionHistory attribute is present in the ProtectedContent
         * layer, the message was sent to at least one mail list. In this case we
         * will check if any of the included MLReceiptPolicy values explicitly stated
         * the originator not to send receipts to the recipients in the mlReceiptsTo
         * fields.
         */
        if (outerContent!=null) {
            try {
                // The history is read from the outer layer only. A missing attribute is signalled
                // by ESSException and treated as "not received via a mail list".
                AttributeValue attrValue = ESSUtil.getAttributeValue(outerContent, MLExpansionHistory.oid,
                        false);
                if (attrValue != null) {
                    // The value may already be decoded as MLExpansionHistory, or it may arrive as
                    // a generic value. A generic value is re-parsed from its ASN.1 form, and a
                    // CodingException then means ATTRIBUTE_PARSING_ERROR.
                    mlExpansionHistory = (attrValue instanceof MLExpansionHistory) ? ((MLExpansionHistory) attrValue)
                            : new MLExpansionHistory(attrValue.toASN1Object());
                }
            } catch (CodingException e) {
                String msg = "Error parsing MLExpansionHistory attribute of outer layer: "
                        + e.toString();
                debug(msg);
                throw new SignedReceiptException(SignedReceiptException.ATTRIBUTE_PARSING_ERROR,
                        msg);
            } catch (ESSException e) {
                // Attribute is not present; Not a mail list receiver; continue;
            }
        }
        
        /*
         * #############################################################
         * #############################################################
         * Parse the ReceiptRequest attribute in the inner SignedData layer. If no
         * ReceiptRequest is found, this recipient was not requested to send a receipt.
         * If there is a ReceiptRequest attribute in a SignedData
         * layer, all other SignedData layers must have the EXACT same attribute
         * value.
         * #############################################################
         * #############################################################
         */
        try {
            // These are the SignerInfos of the inner layer that carry a ReceiptRequest. An empty
            // result means the originator asked for no receipt.
            originatorSignerInfos = ESSUtil.getSignerInfosWithAttribute(innerContent,
                    ReceiptRequest.oid, true);
            if (originatorSignerInfos.length == 0) {
                debug("No receipt requested!");
                // Not a critical error; We will silently lean back and quit
                throw new SignedReceiptException(SignedReceiptException.NO_RECEIPT_REQUEST);
            }

            // Only the first originator SignerInfo's ReceiptRequest is parsed. createReceipt and
            // createReceiptContent also build from index 0.
            Attribute rrAttribute = originatorSignerInfos[0]
                    .getSignedAttribute(ReceiptRequest.oid);
            if (rrAttribute != null) {
                AttributeValue attrValue = rrAttribute.getAttributeValue();
                if (attrValue != null) {
                    // Same decoding rule as for MLExpansionHistory: a generic value is re-parsed
                    // from its ASN.1 encoding.
                    this.receiptRequest = (attrValue instanceof ReceiptRequest) ? ((ReceiptRequest) attrValue)
                            : new ReceiptRequest(attrValue.toASN1Object());
                }
            }
        } catch (CodingException e) {
            String msg = "Error parsing ReceiptRequest attribute : " + e.toString();
            debug(msg);
            throw new SignedReceiptException(SignedReceiptException.ATTRIBUTE_PARSING_ERROR, msg);
        } catch (SignedReceiptException e) {
            // SignedReceiptException is a subclass of ESSException. Rethrowing it before the
            // ESSException handler keeps NO_RECEIPT_REQUEST from being reported as a mismatch, so
            // the order of these catch blocks matters.
            throw e;
        } catch (ESSException e) {
            // Every other ESSException from the lookup is reported as
            // RECEIPT_REQUEST_ATTRIBUTES_MISMATCH, carrying that reason's standard message.
            e = new SignedReceiptException(SignedReceiptException.RECEIPT_REQUEST_ATTRIBUTES_MISMATCH);
            debug(e.getMessage());
            throw (SignedReceiptException) e;
        }

        // This is reached when the first originator SignerInfo has no ReceiptRequest attribute or
        // the attribute has no value.
        if (receiptRequest == null) {
            debug("Cannot create SignedReceipt. No receipt request found!");
            // Not a critical error; We will silently lean back and quit
            throw new SignedReceiptException(SignedReceiptException.NO_RECEIPT_REQUEST);
        }

		/*
		 * #############################################################
		 * #############################################################
		 * (Potentially multiple occurrences of) the MLReceiptPolicy attribute
		 * that is present in the MLExpansionHistory attribute. It is possible
		 * that multiple occurrences of the attribute exist. The range of trust
		 * derived from this attribute depends upon whether the value of the
		 * MLReceiptPolicyValue choice is instead_of or in_addition_to. If the
		 * value is instead_of, the only receipts that RMUs MAY be generated are
		 * those receipts identified in the instead_of attributes. If an
		 * in_addition_to value is present, the range of trust MAY be increased
		 * to include the identified RMUs in addition to the receipts otherwise
		 * allowed by this specification (derived by following the rules
		 * detailed below). Results are undefined if an outer layer has a
		 * possible increased range of trust than an inner layer.
		 * #############################################################
		 * #############################################################
         */
		/*
		 * #########################################################################
		 * #########################################################################
		 * If the MLProcessingPolicy attribute is present in the SignedData
		 * layer, values stored in the policy attribute completely replace the
		 * range of trust derived from the rules in Section 3.2. The
		 * MLProcessingPolicy attribute allows a mailing list agent to explicity
		 * state whether the originator should request a signed message receipt
		 * from each recipient. If MLProcessingPolicy is set to none, then
		 * signed message receipts MUST NOT be requested.(3.2)
		 * #########################################################################
		 * #########################################################################
         */
		MLReceiptPolicy policy = null;
		// Only the MLData returned by getLastMLData supplies the policy; earlier history entries
		// are not consulted. The policy is kept for the receiptsTo step below.
		if (this.mlExpansionHistory != null) {
            debug("MLExpansionHistory attribute present in outer layer.");
            
			MLData lastMLData = this.mlExpansionHistory.getLastMLData();
			if (lastMLData == null) {
                debug("No MLData in MLExpansionHistory attribute.");
			} else {
                policy = lastMLData.getMLReceiptPolicy();
                if (policy==null) {
                    debug("No MLReceiptPolicy in MLData.");
                } else {
                    // 0: policy value NONE
                    if (policy.getValue() == 0) {
                        // NONE is checked before receiptsFrom, so it refuses a receipt even for a
                        // recipient named in the receiptList.
                        debug("MLReceiptPolicy value is NONE");
                        // we will silently leaning back now.
                        throw new SignedReceiptException(SignedReceiptException.ML_RECEIPT_POLICY_VALUE_NONE);
                    }
                }
            }
        } else {
            debug("No MLExpansionHistory attribute in outer layer.");
        }

        // #######################################################################################
        // #######################################################################################
        // #######################################################################################
        /*
         * 3.2.2 Applying the receiptsFrom List: If the receiptsFrom field of
         * the ReceiptRequest attribute is present, Signed message receipts
         * MUST NOT be requested from recipients who are not specifically
         * identified in this field. If the value of the ReceiptsFrom choice is
         * the receiptList choice, then only those recipients identified in the
         * list MUST request signed message receipts. This requirement MUST be
         * verified by the recipient through comparison of the name found in any
         * X.400 or X.500 directory access protocol lookups on the name in its
         * own certificate with those names in the receiptList. If the value of
         * the ReceiptsFrom choice is the allOrFirstTier choice, then signed
         * receipts MUST NOT be sent by recipients below the first tier
         * recipients, and they MUST NOT be sent by recipients that are not
         * explicitly listed in a receiptsFrom list. A message originator MAY
         * use the allOrFirstTier choice to request that the signer of a signed
         * message not generate receipts of the signed message. This requirement
         * MUST be verified by the recipient through inspection of the path
         * listed in the MLExpansionHistory attribute, if it exists.
         */
        ReceiptsFrom receiptsFrom = receiptRequest.getReceiptsFrom();
        // A non-empty receiptList decides on its own. A null or empty list falls through to the
        // allOrFirstTier value.
        GeneralNames[] receiptList = receiptsFrom.getReceiptList();
        if (receiptList != null && receiptList.length > 0) {
            debug("ReceitsFrom is a receipt list.");
            // compare this recipient name to the list of authorized names
            boolean found = false;
			for (int index = 0; index < receiptList.length; index++) {
				// The names are compared with the recipient names passed to the constructor, not
				// with names taken from a certificate.
				if (ESSUtil.compareGeneralNames(receiptList[index], recipient)) {
                    debug("Name of recipient included in receiptList; signed receipt may be created.");
                    found = true;
                    break;
                }
            }
            if (found==false) {
                debug("Name of recipient not included in receiptList; no signed receipt will be created.");
                // Not a critical error. Leaning back; not my turn
                throw new SignedReceiptException(SignedReceiptException.NOT_IN_RECEIPTS_FROM_LIST);
            }
        } else {
            // Values other than 0 and 1 raise no exception, so a receipt may be created.
            int tier = receiptsFrom.getAllOrFirstTier();
            // 0: allRecipients, 1: firstTierRecipients
            if (tier==0) {
                debug("AllOrFirstTier value is allRecipients; signed receipt may be created.");
            } else if (tier==1) {
                debug("AllOrFirstTier value is firstTierRecipients.");
                // The mere presence of an MLExpansionHistory in the outer layer counts as
                // "expanded by a mail list", and therefore as below the first tier.
                if (this.mlExpansionHistory != null) {
                    debug("Not a first tier recipient; no signed receipt will be created.");
                    // Not a critical error. Leaning back; not my turn
                    throw new SignedReceiptException(SignedReceiptException.NOT_A_FIRST_TIER_RECIPIENT);
                }
            }
        }

        /*
         * receiptsTo - The third member of the ReceiptRequest attribute is a
         * GeneralNames structure, called the ReceiptTo field, which identifies
         * where the receipts requested by the message originator should be
         * returned.
         */
        this.receiptsTo = receiptRequest.getReceiptsTo();
        if (this.receiptsTo == null) {
            // If receiptsTo is null, we need an empty array so that it is
            // safe to iterate over it
            this.receiptsTo = new GeneralNames[0];
        }

        if (policy != null) {
            // policy can only be IN_ADDITION_TO or INSTEAD_OF here, or some other value, because
            // NONE already threw above.
            GeneralNames[] mlReceiptsTo = policy.getRecipientList();
            if (mlReceiptsTo == null) {
                // set it to empty array if it is null
                mlReceiptsTo = new GeneralNames[0];
            }

            // 2: policy value IN_ADDITION_TO
            if (policy.getValue() == 2) {
                debug("MLReceiptPolicy value is IN_ADDITION_TO; expand receiptTo list");

                // add values from the mlReceiptsTo list to receiptTo list
                if (mlReceiptsTo.length > 0) {
                    // remove all GeneralNames from mlReceiptsTo that are already present in receiptTo
                    Vector uniqueNames = new Vector();
                    // Names already in receiptsTo, compared with GeneralNames.equals, are skipped.
                    // Duplicates inside mlReceiptsTo itself are all kept. Example: receiptsTo [A,
                    // B] with mlReceiptsTo [B, C] gives [A, B, C].
                    for (int i = 0; i < mlReceiptsTo.length; i++) {
                        boolean isUnique = true;
                        for (int j = 0; j < this.receiptsTo.length; j++) {
                            if (mlReceiptsTo[i].equals(this.receiptsTo[j])) {
                                isUnique = false;
                                break;
                            }
                        }

                        if (isUnique) {
                            uniqueNames.addElement(mlReceiptsTo[i]);
                        }
                    }

                    int size = uniqueNames.size();

                    if (size > 0) {
                        // Original entries keep their positions and the new ones follow in
                        // mlReceiptsTo order. Example: 2 original entries plus 1 unique name gives
                        // length 3, with the new name at index 2.
                        GeneralNames[] newReceiptTo = new GeneralNames[this.receiptsTo.length + size];
                        
                        // Copy elements from original receiptTo
                        System.arraycopy(this.receiptsTo, 0, newReceiptTo, 0, this.receiptsTo.length);

                        // Copy remaining elements from vector to extra entries of newly allocated array
                        int i = this.receiptsTo.length;
                        Enumeration enumeration = uniqueNames.elements();
						while (enumeration.hasMoreElements()) {
			                newReceiptTo[i++] = (GeneralNames) enumeration.nextElement();
		                }

                        // Set receiptTo to new array now.
                        this.receiptsTo = newReceiptTo;
                    }
                } else {
                    debug("mlReceiptsTo is empty; nothing to expand");
                }
            // 1: policy value INSTEAD_OF
            } else if (policy.getValue() == 1) {
                debug("MLReceiptPolicy value is INSTEAD_OF; receiptTo list will be adopted from MLReceiptPolicy");

                // Replaces the list even when the policy's list is empty. Policy values other than
                // 1 and 2 leave receiptsTo unchanged.
                this.receiptsTo = mlReceiptsTo;
            }
        }

        // An empty list does not stop construction; buildReceiptMessage rejects it later.
        if (this.receiptsTo.length == 0) {
            debug("Warning: Receipt may be created but receiptsTo list is empty!");
        }
    }

    /**
     * Verifies the RequestReceipt attribute found in originator SignerInfos and
     * confirms that an MLReceiptPolicy attribute does not contain a "none"
     * policy for this recipient. Extracts parts stored inside the attributes,
     * and performs ESS Approval Rules as defined in RFC 2634.
     * 
     * @param layers
     *            The ESSLayers containing the SignedContent (if present in the
     *            corresponding layer).
     * @exception ESSLayerException
     *            If the content of a signed layer could not be extracted.
     * @exception SignedReceiptException
     *            If no signed receipt was requested from this recipient. This
     *            exeption carries a reason constant stored in the reason_
     *            attribute.
     */
    private void initFromLayers(ESSLayers layers, GeneralNames recipientNames, OutputStream debugOutput)
            throws ESSLayerException, SignedReceiptException {
        SignedESSLayer signedLayer = null;

        SignedContent signedContent = null;
        
        if (debugWriter_==null) {
            setDebugStream(debugOutput);
        }
        
        // A null input is signalled with NullPointerException, not SignedReceiptException, so
        // callers handling only the receipt reasons will not catch it.
        if (layers == null) {
            debug("Cannot create SignedReceipt from null message.");
            throw new NullPointerException("Cannot create SignedReceipt from null message.");
        }

        // -1 means the layers contain no signed layer.
        int signedLayerIndex = layers.getIndexOfInnerSignedLayer();
        if (signedLayerIndex == -1) {
            debug("Cannot create SignedReceipt from null signed layer.");
            throw new NullPointerException("Cannot create SignedReceipt from null signed layer.");
        }

        SignedContent outerContent = null;
        
        try {
            signedLayer = (SignedESSLayer) layers.getLayerAtIndex(signedLayerIndex);
            signedContent = (SignedContent) signedLayer.getContent();
            
            // The outer signed layer is optional. If it is absent, outerContent stays null and no
            // MLExpansionHistory is considered.
            signedLayerIndex = layers.getIndexOfOuterSignedLayer();
            
            if (signedLayerIndex!=-1) {
                signedLayer = (SignedESSLayer)layers.getLayerAtIndex(signedLayerIndex);
                outerContent = (SignedContent) signedLayer.getContent();
            }
        } catch (IOException ioe) {
            // Whether signedContent is already set tells which of the two layers failed to parse.
            String errMsg = signedContent==null? "Error parsing signed inner layer: " : "Error parsing signed outer layer: ";
            debug("Cannot create SignedReceipt! "+errMsg+ioe.toString());
            throw new ESSLayerException(0, errMsg+ioe.toString(), ioe, signedLayer);
        }
        
        initFromSignedLayers(signedContent, outerContent, recipientNames, debugOutput);
    }

    /**
     * Passing null turns debug output off. Autoflush makes each println reach the stream
     * immediately.
     */
    private void setDebugStream(OutputStream debugOutput) {
        if (debugOutput==null) {
            debugWriter_=null;
        } else {
            debugWriter_ = new PrintWriter(debugOutput, true);
        }
    }
    
    private void debug(String msg) {
        if (debugWriter_!=null) {
            debugWriter_.println(msg);
        }
    }
    
    /**
     * Verifies the RequestReceipt attribute found in originator SignerInfos and
     * confirms that an MLReceiptPolicy attribute does not contain a "none"
     * policy for this recipient. Extracts layers from the mail and performs ESS
     * Approval Rules as defined in RFC 2634.
     * 
     * @param signedMessagePart
     *            The signed message part.
     * @param recipientName
     *            The name (e.g. RFC822 (email) address) of the recipient the certificate of which is used to verify the signature.
     * @exception SignedReceiptException
     *            If no signed receipt was requested from this recipient. This
     *            exeption carries a reason constant stored in the reason_
     *            attribute.
     * @exception ESSLayerException
     *            If the layers could not be resolved or the content of a
     *            signed layer could not be extracted.
     * 
     */
    private void initFromPart(Part signedMessagePart, GeneralNames recipientName, OutputStream debugOutput)
            throws ESSLayerException, SignedReceiptException {
        // The writer is set unconditionally here. The later init steps see a non-null writer and
        // keep this one.
        setDebugStream(debugOutput);
        
        MLA mla = new MLA();
        mla.setDebugStream(null,debugOutput);
        
        debug("Parsing layers...");
        
        // The resolved layers then go through the same path as the ESSLayers constructors.
        ESSLayers layers = mla.resolve(signedMessagePart, null);

        initFromLayers(layers, recipientName, debugOutput);
    }

    /**
     * Creates a Receipt based on the originator SignerInfo.
     * 
     * @return The created Receipt.
     * @exception ESSException
     *            If no originator SignerInfo is available.
     */
    public Receipt createReceipt() throws ESSException {
        // After a successful construction the array is non-empty. The Receipt is built from the
        // same SignerInfo whose ReceiptRequest was parsed.
        if ((originatorSignerInfos == null) || (originatorSignerInfos.length == 0)) {
            throw new ESSException(
                    "Cannot create Receipt. Missing originator SignerInfo!");
        }
        
        return new Receipt(originatorSignerInfos[0]);
    }
    
    /**
     * Creates a ReceiptContent based on the originator SignerInfo.
     * 
     * @return The created ReceiptContent.
     * @exception ESSException
     *            If no originator SignerInfo is available.
     */
    public ReceiptContent createReceiptContent() throws ESSException {
        // Uses index 0, matching the SignerInfo whose ReceiptRequest decided whether a receipt is
        // allowed.
        if ((originatorSignerInfos == null) || (originatorSignerInfos.length == 0)) {
            throw new ESSException(
                    "Cannot create ReceiptContent. Missing originator SignerInfo!");
        }

        return new ReceiptContent(originatorSignerInfos[0]);
    }

    /**
     * Creates a MimeMessage object for the receipt based on the originator SignerInfo.
     * 
     * @param signerInfo The SignerInfo to be used to sign the receipt content.
     * @param certificates The certificates to be included in the ReceiptContent.
     * @param session The Session to be used for the MimeMessage.
     * @param subject The subject string to be used for the MimeMessage.              
     * @return The created MimeMessage object.
     * @exception ESSException
     *            If no originator SignerInfo is available or the signer could
     *            not be set.
     * @exception MessagingException
     *            If the message could not be created.
     */
    public MimeMessage createReceiptMessage(SignerInfo signerInfo, X509Certificate[] certificates, Session session, String subject) throws ESSException,MessagingException {
        ReceiptContent content = createReceiptContent();
        
        content.setCertificates(certificates);
        
        try {
            // A NoSuchAlgorithmException from setSigner is rethrown as ESSException carrying its
            // text.
            content.setSigner(signerInfo);
        } catch (NoSuchAlgorithmException nsae) {
            throw new ESSException("Error setting SignerInfo: "+nsae.toString());
        }
        
        return buildReceiptMessage(content, session, subject);
    }

    /**
     * Creates a MimeMessage object for the receipt based on the originator SignerInfo.
     * 
     * @param privateKey The PrivateKey to be used to sign the ReceiptContent.
     * @param certificates The certificates to be included in the ReceiptContent.
     * @param signingCertificate The certificate of the signer to be included in the ReceiptContent.
     * @param digestAlgorithm The digest algoritm to use for the signature in ReceiptContent. 
     * @param signatureAlgorithm The signature algorithm to use for the signature in ReceiptContent.
     * @param certificate The certificate of the signer used in the SignerInfo.
     * @param includeCertificate If true the specified certificate is included in the certificates attribute of the SignerInfo
     * @param session The Session to be used for the MimeMessage.
     * @param subject The subject string to be used for the MimeMessage.                     
     * @return The created MimeMessage object.
     * @exception ESSException
     *            If no originator SignerInfo is available or the signer could
     *            not be set.
     * @exception MessagingException
     *            If the message could not be created.
     */
    public MimeMessage createReceiptMessage(PrivateKey privateKey, X509Certificate[] certificates, X509Certificate signingCertificate, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, X509Certificate certificate, boolean includeCertificate, Session session,String subject) throws ESSException,MessagingException {
        
        ReceiptContent content = createReceiptContent();
        content.setCertificates(certificates);
        
        try {
            // A NoSuchAlgorithmException from setSigner is rethrown as ESSException carrying its
            // text.
            content.setSigner(privateKey, signingCertificate, digestAlgorithm, signatureAlgorithm, certificate, includeCertificate);
        } catch (NoSuchAlgorithmException nsae) {
            throw new ESSException("Error setting SignerInfo: "+nsae.toString());
        }

        return buildReceiptMessage(content, session, subject);
    }
    
    /**
     * Returns the MLExpansionHistory attribute as it was read while parsing
     * the outer layer. May be null if the attribute is absent.
     * 
     * @return the MLExpansionHistory attribute.
     */
    public MLExpansionHistory getMLExpansionHistory() {
        return mlExpansionHistory;
    }

    /**
     * Returns the originator SignerInfos found in the inner SignedData layer.
     * 
     * @return The originator SignerInfos.
     */
    public SignerInfo[] getOriginatorSignerInfos() {
        // The internal array is returned directly. Changing its elements changes what
        // createReceipt and createReceiptContent use.
        return this.originatorSignerInfos;
    }

    /**
     * Returns the ReceiptRequest parsed by this SignedReceipt.
     * 
     * @return The ReceiptRequest.
     */
    public ReceiptRequest getReceiptRequest() {
        return receiptRequest;
    }

    /**
     * Returns the list of GeneralNames found in the receiptTo attributes DER.
     * 
     * @return An array with the recepients.
     */
    public GeneralNames[] getReceiptsTo() {
        // The internal array is returned directly. Changing its elements changes the recipients of
        // later receipt messages.
        return receiptsTo;
    }

    /**
     * Returns the list of mail addresses found in the receiptTo field of the
     * ReceiptRequest attributes encoded as single String. Multiple email
     * addresses are comma separated.
     */
    public String getReceiptsToAddressList() {
        // Returns null when there are no mail addresses. Example: ["A", "B", "C"] gives "A,B,C",
        // with no spaces and no trailing comma.
        String recipientList = null;
            
        String[] addressList = ESSUtil.getMailAddresses(receiptsTo);

        if (addressList.length > 0) {
            recipientList = addressList[0];
        }

        // we start at index 1    
        for (int i = 1; i < addressList.length; i++) {
            recipientList = recipientList.concat(","+addressList[i]);
        }
        
        return recipientList;
    }
    
    /*
     * Returns the list of mail addresses found in the receiptTo field of 
     * the ReceiptRequest attributes as string array.
     */
    public String[] getReceiptsToAddresses() {
        return ESSUtil.getMailAddresses(receiptsTo);
    }
}
