/*
 * Walks a MIME part from the outside in, turning each nested S/MIME wrapper into an ESSLayer kept
 * in order, outermost at index 0. searchLayers resets the state and calls processLayer, which
 * reads one level's content, classifies it as enveloped, signed or plain, and recurses into the
 * inner DataHandler. Enveloped layers are decrypted with a key from the KeyDatabase. Signed layers
 * have their signatures verified against an embedded or database certificate and are checked for
 * MLExpansionHistory and ReceiptRequest attributes. The depth counter and the three layer indices
 * are shared across the recursion, so the setters belong before searchLayers and the getters after
 * it. A fatal problem is stored on the affected layer and thrown as an ESSLayerException, which
 * ends the walk while the layers found so far stay readable.
 */
package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.CertificateNotFoundException;
import iaik.cms.KeyIdentifier;
import iaik.cms.RecipientInfo;
import iaik.cms.SignerInfo;
import iaik.smime.EncryptedContent;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.EntityIdentifier;
import iaik.smime.ess.MLData;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.MLExpansionLoopException;
import iaik.smime.ess.ReceiptRequest;
import iaik.smime.ess.SecurityLabelException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

/**
 * This class represents a list of all ESSLayers contained in an ESSMessage. 
 * 
 */
public class ESSLayers
{

    /**
     * Indicates if the strict mode is activated.
     */
    private boolean strictMode;

    /**
     * The securityLabelHandler of the owning ESSMessage.
     */
    private SecurityLabelHandler securityLabelHandler;

    /**
     * Context information for log entries.
     */
    private String logPrefix;
    
    /**
     * The set of layers contained in the original message.
     */
    private Vector layers;

    /**
     * The key database of the owningESSMessage.
     */
    private KeyDatabase keyDatabase;

    /**
     * The index of the outermost signed layer.
     */
    private int outerSignedLayerIndex;

    /**
     * The index of the innermost signed layer.
     */
    private int innerSignedLayerIndex;

    /**
     * The index of the outermost enveloped layer.
     */
    private int envelopedLayerIndex;

    /**
     * The LogWriter.
     */
    private PrintWriter logWriter;

    /**
     * A String which represents the context of this ESSLayers object.
     * (e.g. a recipient address)
     */
    private String contextName;

    /**
     * The current layer depth. 
     */
    private int layerDepth;

    /**
     * The CertificateDatabase of the owning ESSMessage.
     */
    private CertificateDatabase certificateDatabase;

    /**
     * When non-null, a mailing list in the outer layer's MLExpansionHistory that equals this
     * entity raises a loop error; toString also prints it.
     */
    private EntityIdentifier owner;

    /**
     * Starts with an empty layer list, layerDepth at -1 and every layer index at -1.
     */
    ESSLayers()
    {
        reset();
    }
    
    ESSLayers(EntityIdentifier owner)
    {
    	this();
    	this.owner = owner;
    }

    /**
     * Counts over a copy from getAllLayers, comparing each layer's getType with the given
     * constant.
     */
    private int countLayersOfType(int layerType)
    {
        ESSLayer[] layers = getAllLayers();
        int count = 0;
        for (int i = 0; i < layers.length; i++)
        {
            if (layers[i].getType() == layerType)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Writes the given logMessage to the log writer, if one is set.
     * @param logMessage
     */
    private void logMessage(String logMessage)
    {
        logMessage(logMessage, false);
    }
    
    /**
     * Writes the given logMessage to the log writer, if one is set.
     * @param logMessage
     * @param logInputData if true, each line of the message is written separately
     */
    private void logMessage(String logMessage, boolean logInputData)
    {
        // Nothing is written without a writer. Each output line is preceded by logPrefix and ": "
        // when a prefix is set.
        if (logWriter != null)
        {
            if (logInputData)
            {
                // With logInputData, lines after the first get an extra leading space, so
                // multi-line values such as a signer identifier stay grouped under one entry;
                // StringTokenizer drops empty lines.
                StringTokenizer st = new StringTokenizer(logMessage, "\n");
                String out = st.nextToken();
                logWriter.println(( (logPrefix == null) ? ""
                    : logPrefix + ": ")
                    + out);
                while (st.hasMoreTokens())
                {
                    logWriter.println(( (logPrefix == null) ? ""
                        : logPrefix + ": ")
                        + " "
                        + st.nextToken());
                }
            }
            else
            {
                logWriter.println( ( (logPrefix == null) ? ""
                    : logPrefix + ": ")
                    + logMessage);

            }
        }
    }

    /**
     * Processes the layer of the given DataHandler.
     * @param dataHandler
     * @throws ESSLayerException
     */
    private void processLayer(DataHandler dataHandler) throws ESSLayerException
    {
        // Kept outside the search loops so the matching identifier can be passed to
        // decryptSymmetricKey and named in the log.
        KeyIdentifier decryptionKeyID = null;
        Object decryptionKeyRecipient = null;
        // A null DataHandler ends the recursion without adding a layer or changing layerDepth.
        if (dataHandler != null)
        {
            // Each call with a non-null handler increments the depth once and appends exactly one
            // layer, so layerDepth always equals the new layer's index in layers. The first layer
            // gets 0 because reset starts at -1.
            ++layerDepth;
            logMessage("Processing layer at level " + layerDepth); 
            Object content = null;
            try {
                content = dataHandler.getContent();
            }catch(IOException ex) {               
                logMessage("Error parsing part content: " + ex.toString());
                // Unreadable content still becomes a layer carrying the error, so callers can see
                // at which depth the walk stopped.
                ESSLayer layer = new ESSLayer();
                layer.setDataHandler(dataHandler);
                ESSLayerException lex = new ESSLayerException(ESSLayerException.CONTENT_PARSING_PROBLEM, ex, layer);
                layer.setException(lex);
                
                layers.addElement(layer);
                throw lex;
            }
            
            // A Part wrapper is unwrapped here without adding a layer. Its own DataHandler and
            // content replace the current ones and are classified below.
            if (content instanceof Part)
            {
                Part part = (Part)content;
                try
                {
                    logMessage("Layer is part with content type " + 
                        ((Part)content).getContentType(), true);
                }
                catch (MessagingException ex)
                {
                    logMessage("Layer is part; error getting content type: " + ex.getMessage());
                }
                try
                {
                    dataHandler = part.getDataHandler();
                    content = part.getContent();
                }
                catch(Exception e)
                {
                    logMessage("Error parsing part content: " + e.toString());
                    ESSLayer layer = new ESSLayer();
                    layer.setDataHandler(dataHandler);
                    ESSLayerException lex = new ESSLayerException(ESSLayerException.CONTENT_PARSING_PROBLEM, e, layer);
                    layer.setException(lex);
                    layers.addElement(layer);
                    throw lex;
                }
            }
           
            
            Exception excpt;          
            if (content instanceof EncryptedContent)
            {
                EncryptedContent encrypted = (EncryptedContent)content;

                EnvelopedESSLayer layer = new EnvelopedESSLayer(encrypted);
                layer.setDataHandler(dataHandler);
                
                layers.addElement(layer);
                
                // Only the first enveloped layer met on the way in is recorded, so the index names
                // the outermost one.
                if (envelopedLayerIndex == -1)
                {
                    envelopedLayerIndex = layerDepth;
                }

                logMessage("Layer is enveloped (content type " +
                    encrypted.getContentType() + "). Searching for decryption key");

                Key decryptionKey = null;

                // Without a KeyDatabase, decryptionKey stays null and the layer fails with
                // NO_DECRYPTION_KEY.
                if (keyDatabase != null)
                {
                    RecipientInfo[] ris = encrypted.getRecipientInfos();

                    // Tries every identifier of every RecipientInfo in order. A database error for
                    // one identifier is logged and the next one is tried. The first non-null key
                    // ends both loops. Example: identifiers A and B where getKey(A) returns null
                    // and getKey(B) a key; B is used.
                    for (int i = 0; i < ris.length; i++)
                    {
                        KeyIdentifier[] kI = ris[i].getRecipientIdentifiers();

                        if (kI != null)
                        {
                            for (int j = 0; j < kI.length; j++)
                            {
                                decryptionKeyRecipient = kI[j];
                                decryptionKeyID = kI[j];
                                try
                                {   
                                    decryptionKey = keyDatabase.getKey( decryptionKeyID);
                                }
                                catch (KeyDatabaseException ex)
                                {
                                    logMessage("Problem to fetch key from database: " + ex.getMessage() + ". Trying next one.");
                                }
                                if (decryptionKey != null)
                                {
                                    break;
                                }
                            }
                        }
                        if (decryptionKey != null)
                        {
                            break;
                        }
                    }
                }

                if (decryptionKey == null)
                {
                    logMessage("Cannot decrypt layer; no key available.");
                    // Thrown before any decryption attempt, so the layer remains marked
                    // undecrypted.
                    excpt = new ESSLayerException(ESSLayerException.NO_DECRYPTION_KEY, layer);
                    layer.setException((ESSLayerException)excpt);
                    throw (ESSLayerException)excpt;
                }
                
                logMessage("Found decryption key for recipient " + decryptionKeyRecipient);

                logMessage("Decrypting content encryption key...");
                try
                {
                    // Decrypts the content-encryption key with the found key and its identifier;
                    // the layer is flagged decrypted only if this returns normally.
                    encrypted.decryptSymmetricKey(decryptionKey, decryptionKeyID);
                    layer.setDecrypted(true);
                }
                catch (Exception ex)
                {
                    logMessage("Error decrypting content encryption key: " + ex.toString());
                    excpt = new ESSLayerException(ESSLayerException.CEK_DECRYPTION_ERROR,
                                                ex, layer);
                    layer.setException((ESSLayerException)excpt);
                    throw (ESSLayerException)excpt;
                }

                try
                {
                    // Any failure deeper down, including an ESSLayerException already raised for
                    // an inner layer, is rewrapped as CONTENT_PARSING_PROBLEM on this enveloped
                    // layer. The inner layer keeps its own exception.
                    processLayer(encrypted.getDataHandler());
                }
                catch (Exception ex)
                {
                    logMessage("Error parsing content: " + ex.toString());
                    excpt = new ESSLayerException(ESSLayerException.CONTENT_PARSING_PROBLEM, ex, layer);
                    layer.setException((ESSLayerException)excpt);
                    throw (ESSLayerException)excpt;
                }
            }
            else if (content instanceof SignedContent)
            {
            	SignedContent signedContent = (SignedContent)content;
            	// Attached before the inner content is read below, where a SecurityLabelException
            	// becomes a SECURITY_LABEL error for this layer.
            	signedContent.setSecurityLabelHandler(securityLabelHandler);
                SignedESSLayer layer = new SignedESSLayer(signedContent);
                layer.setDataHandler(dataHandler);
                layers.addElement(layer);
                
                logMessage("Layer is signed (content type " +
                           ((Multipart)signedContent).getContentType() + ").", true);

                logMessage("Getting layer content");
                try
                {
                    // From here dataHandler and content refer to the signed payload. They drive
                    // the enveloped-content test and the recursion at the end of this branch.
                    dataHandler = signedContent.getDataHandler();
					content = dataHandler.getContent();
                }
				catch (SecurityLabelException ex)
				{
					logMessage("Detected content access restriction by SecurityLabel attribute.");
					excpt = new ESSLayerException(ESSLayerException.SECURITY_LABEL, ex, layer);
					layer.setException((ESSLayerException)excpt);
					throw (ESSLayerException)excpt;
				}
                catch (Exception ex)
                {
                    logMessage("Error parsing content of signed layer: " + ex.toString());
                    excpt = new ESSLayerException(ESSLayerException.CONTENT_PARSING_PROBLEM, ex, layer);
                    layer.setException((ESSLayerException)excpt);
                    throw (ESSLayerException)excpt;
                }
                
                logMessage("Verifying signatures...");
                SignerInfoVerificationResult[] verificationResults = null;
                try
                {
					// In strict mode the first failing signature throws; otherwise each failure is
					// only recorded in its result.
					verificationResults = verifySignatures(signedContent, strictMode);
                }
                catch (CMSSignatureException ex)
                {
                	// verificationResults is still null here because the assignment above never
                	// completed, so the layer receives null results.
                	layer.setVerificationResults(verificationResults);
                	excpt = new ESSLayerException(ESSLayerException.SIGNATURE_VERIFICATION_ERROR, ex, layer);
                    layer.setException((ESSLayerException)excpt);
                    throw (ESSLayerException)excpt;
                }
                
            	layer.setVerificationResults(verificationResults);
				
                // Attribute checks run only when at least one SignerInfo exists. A layer without
                // signers is still recursed into below.
                if (verificationResults.length > 0)
                {
                    // MLExpansionHistory is looked for only until an outer signed layer has been
                    // recorded. As a result, only the outermost signed layer carrying that
                    // attribute sets outerSignedLayerIndex.
                    if (outerSignedLayerIndex == -1)
                    {
                        logMessage("No signed outer layer so far. Search for MLExpansionHistory attribute");
                        SignerInfo[] signerInfosWithMLExpHistory = null;
                        MLExpansionHistory mLExpansionHistory = null;
                        try
                        {
                            signerInfosWithMLExpHistory = ESSUtil.
                                getSignerInfosWithAttribute(signedContent,
                                                            MLExpansionHistory.oid, true);
                        }
                        catch (CodingException ex)
                        {
                            logMessage("Error parsing MLExpansionHistory attribute: " + ex.toString());
                            // Uses the four-argument constructor, so this text is the whole
                            // exception message.
                            excpt = new ESSLayerException(ESSLayerException.ATTRIBUTE_PARSING_ERROR,
                                "Error parsing MLExpansionHistory attribute: " + ex.toString(), ex, layer);
                            layer.setException((ESSLayerException)excpt);
                            throw (ESSLayerException) excpt;
                        }
                        catch (ESSException ex)
                        {
                            logMessage("Error: There are MLExpansionHistory attributes in the SignedData layer that are not identical.");
                            excpt = new ESSLayerException
                                (ESSLayerException.ATTRIBUTE_MISMATCH,
                                 "There are MLExpansionHistory attributes in the SignedData layer that are not identical.",
                                 layer);
                            layer.setException((ESSLayerException)excpt);
                            throw (ESSLayerException) excpt;
                        }

                        // Only the first SignerInfo's attribute value is read. A CMSException
                        // there is only logged and leaves the value null, while the signer infos
                        // are still stored on the layer.
                        if (signerInfosWithMLExpHistory.length > 0)
                        {
                            logMessage("Detected MLExpansionHistory attriute.");
                            try
                            {
                                mLExpansionHistory = (MLExpansionHistory)
                                	signerInfosWithMLExpHistory[0].getSignedAttributeValue(MLExpansionHistory.oid);
                            }
                            catch (CMSException ex)
                            {
                                logMessage("Error getting MLExpansionHistory attribute: " + ex.toString());
                            }

                            layer.setMLExpansionInfo(signerInfosWithMLExpHistory, mLExpansionHistory);

                            layer.setIsOuterLayer(true);

                            outerSignedLayerIndex = layerDepth;
                            
                            // Loop detection runs only for a known owner. If any MLData entry's
                            // mail list identifier equals owner, the message has already been
                            // expanded by this list. Example: a history listing list X and then
                            // owner matches on the second entry and throws
                            // MAIL_LIST_EXPANSION_LOOP.
                            if (owner != null)
                            {
                            	logMessage("Check for mail list expansion loop...");
	                            MLData[] mlDataSequence = mLExpansionHistory.getMLDataList();
	                            for (int i = 0; i < mlDataSequence.length; i++)
	                            {
	                            	if (mlDataSequence[i].getMailListIdentifier().equals(owner))
	                            	{
	                            		logMessage("Error: Detected mail list expandion loop for " + owner);
	                            		excpt = new ESSLayerException(
	                            			ESSLayerException.MAIL_LIST_EXPANSION_LOOP, 
	                            			new MLExpansionLoopException(owner),
	                                		layer);
	                            		layer.setException((ESSLayerException)excpt);
	                            		throw (ESSLayerException) excpt;
	                            	}
	                            }
                            }
                        }
                        else
                        {
                        	logMessage("No MLExpansionHistory found.");
                        }
                    }
                    
                    // A signed layer that directly wraps enveloped content counts as
                    // outer signed layer even without an MLExpansionHistory attribute.
                    if ((outerSignedLayerIndex == -1) && 
                    	(!layer.isOuterLayer()) &&
                        (content instanceof EncryptedContent))
                    {
                        // This marks only the layer and does not set outerSignedLayerIndex, so a
                        // deeper signed layer with an MLExpansionHistory attribute can still claim
                        // that index.
                        layer.setIsOuterLayer(true);
                    }
                    logMessage("Search for ReceiptRequest attribute");
                    SignerInfo[] signerInfosWithRR = null;
                    ReceiptRequest receiptRequest = null;
                    try
                    {
                        signerInfosWithRR = ESSUtil.getSignerInfosWithAttribute
                            (signedContent, ReceiptRequest.oid, true);
                    }
                    catch (CodingException ex)
                    {
                        logMessage("Error parsing ReceiptRequest attribute: " + ex.toString());
                        excpt = new ESSLayerException(ESSLayerException.ATTRIBUTE_PARSING_ERROR,
                                 "Error parsing ReceiptRequest attribute: " + ex.toString(), ex, layer);
                        layer.setException((ESSLayerException)excpt);
                        throw (ESSLayerException) excpt;
                    }
                    catch (ESSException ex)
                    {
                        logMessage("Error: There are ReceiptRequest attributes in the SignedData layer that are not identical.");
                        excpt = new ESSLayerException
                            (ESSLayerException.ATTRIBUTE_MISMATCH,
                             "There are ReceiptRequest attributes in the SignedData layer that are not identical.",
                             layer);
                        layer.setException((ESSLayerException)excpt);
                        throw (ESSLayerException) excpt;
                    }

                    if (signerInfosWithRR.length > 0)
                    {
                        logMessage("Detected ReceiptRequest attribute.");
                        try
                        {
                            receiptRequest = (ReceiptRequest) signerInfosWithRR[0].
                                             getSignedAttributeValue(ReceiptRequest.oid);
                        }
                        catch (CMSException ex)
                        {
                            logMessage("Error getting ReceiptRequest attribute: " + ex.toString());
                        }

                        layer.setReceiptRequestInfo(signerInfosWithRR, receiptRequest);
                        // Overwritten by each signed layer that carries a ReceiptRequest, so after
                        // the walk it holds the deepest such layer.
                        innerSignedLayerIndex = layerDepth;
                        
                        // Receipt info and the index are stored before this check, so a rejected
                        // outer layer still exposes what was found.
                        if (layer.isOuterLayer())
                        {
                        	logMessage("Error: ReceiptRequest attribute not allowed in outer signed layer.");
                            excpt = new ESSLayerException
                                (ESSLayerException.RECEIPT_REQUEST_IN_OUTER_LAYER, 
                                 "ReceiptRequest attribute not allowed in outer signed layer",
                                 layer);
                            layer.setException((ESSLayerException)excpt);
                            throw (ESSLayerException) excpt;
                        }
                    }
                    else
                    {
                    	logMessage("No ReceiptRequest attribute found.");
                    }                    
                }
                // Recursion into the signed payload is not wrapped, so an inner ESSLayerException
                // reaches the caller unchanged.
                processLayer(dataHandler);
            }
            else 
            {
	            logMessage("Layer is neither signed nor encrypted.");
	            // The ESSLayer(Object) constructor sets a type only for SignedContent or
	            // EncryptedContent, so plain content keeps type -1.
	            ESSLayer layer = new ESSLayer(content);
	            layer.setDataHandler(dataHandler);
	            
	            layers.addElement(layer);
	            
	            // A nested Message is recorded as its own layer and then passed again with the
	            // same DataHandler. That call gets the Message as a Part, unwraps it and adds a
	            // further layer for the message body.
	            if (content instanceof Message)
	            {
	            	logMessage("Content is a Nested Message");
	            	processLayer(dataHandler);
	            }
            }
        }
        return;
    }
    
    /**
     * Verifies the signatures contained in the given SignedContent.
     * The return value is an array of SignerInfoVerificationResult
     * objects. This array contains one element for each SignerInfo
     * object included in the given SignedContent, i.e. one element
     * per signature. The length of the returned array is zero, if
     * no SignerInfo objects are included.
     * 
     * @param   signedContent - the SignedContent
     * @param   throwOnFailure - whether a failed verification is rethrown
     * @return  an array of SignerInfoVerificationResult objects indicating
     *          the verification status of the SignerInfo objects. 
     * @throws  CMSSignatureException - if a signature verification fails and
     *          throwOnFailure is set
     */
    private SignerInfoVerificationResult[] verifySignatures(SignedContent signedContent, boolean throwOnFailure)
    throws CMSSignatureException
    {
    	// Starts as an empty array so a SignedContent without SignerInfos yields length 0 rather
    	// than null.
    	SignerInfoVerificationResult[] results = new SignerInfoVerificationResult[0];
		
			SignerInfo[] signerInfos = signedContent.getSignerInfos();
			int no = signerInfos.length;
			
			if (no != 0)
			{
				// One slot per SignerInfo, filled in the same order. In strict mode a throw leaves
				// the remaining slots unfilled.
				results = new SignerInfoVerificationResult[no];
				for (int i = 0; i < signerInfos.length; i++)
				{
					CertificateIdentifier certIdentifier = signerInfos[i].getSignerIdentifier();

					logMessage("Verifying signature of signer:\n" + 
							certIdentifier, true);
					
					SignerInfoVerificationResult svResult =
						new SignerInfoVerificationResult(certIdentifier);
					
					X509Certificate certificate = null;
					try
					{
						// The certificate is taken from the SignedData first. Only if that throws
						// CMSException is the CertificateDatabase asked. A database exception is
						// logged and leaves certificate null.
						certificate = signedContent.getCertificate(certIdentifier);
					}
					catch (CMSException ex)
					{
						if (certificateDatabase != null)
						{
	                        logMessage("Certificate not included in SignedData object; trying to fetch it from certificate database");
	                        try {
	                            certificate = certificateDatabase.getCertificate(certIdentifier);
	                        }catch (CertificateDatabaseException dbex) {
	                            logMessage("Problem to fetch certificate from database: " + dbex.getMessage());
	                        }
	                    }
					}
					
				    // A missing certificate is recorded as a CertificateNotFoundException. In
				    // strict mode it is thrown at once; otherwise the slot is filled and the next
				    // signer is examined.
				    if (certificate == null)
				    {
				    	logMessage("Cannot verify signature. Certificate not available for signer" + "\n:" + certIdentifier);
						svResult.setSignatureException(new CertificateNotFoundException("Certificate not available!", certIdentifier));			  
						if (throwOnFailure)
						{
							throw svResult.getSignatureException();
						}
						results[i] = svResult;
						continue;
				    }
				    
					try
					{
						signedContent.verify(certificate);
						logMessage("Signature successfully verified.");
						// Status 1 is set only after verify returns without an exception.
						svResult.setVerificationStatus(1);
	                }
	                catch (CMSSignatureException ex)
	                {
	                	logMessage("Signature verification failed: " + ex.toString());
	                	svResult.setSignatureException(ex);
	                	Exception cause = ex.getWrappedException();
	                	// Status 2 is set unless the wrapped cause is a NoSuchAlgorithmException
	                	// or CodingException. In those two cases the result keeps its initial
	                	// status and carries only the exception.
	                	if (!(cause instanceof NoSuchAlgorithmException) && !(cause instanceof CodingException))
	                	{
	                		svResult.setVerificationStatus(2);
	                	}
	                	if (throwOnFailure)
	                	{
	                		throw ex;
	                	}
	                }
	                results[i] = svResult;
				}
			}
			else
			{
				logMessage("No SignerInfos included.");
			}
		
    	return results;
    }

    private void reset()
    {
        // layerDepth starts at -1 so the first processed layer gets depth 0; an index of -1 means
        // no such layer was found. A fresh Vector replaces the old one, so arrays returned earlier
        // by getAllLayers are unaffected.
        layerDepth = -1;
        outerSignedLayerIndex = -1;
        innerSignedLayerIndex = -1;
        envelopedLayerIndex = -1;
        layers = new Vector();
    }
    
    CertificateDatabase getCertificateDatabase()
    {
    	return certificateDatabase;
    }
    
    void setCertificateDatabase(CertificateDatabase db)
    {
    	certificateDatabase = db;
    }
    
    void setKeyDatabase(KeyDatabase keyDb)
    {
        keyDatabase = keyDb;
    }

    void setSecurityLabelHandler(SecurityLabelHandler handler)
    {
    	securityLabelHandler = handler;
    }
    
    /**
     * Builds logPrefix from both parts. Example: prefix "ESS" and contextName "inbox" give
     * "ESS(inbox)". A null prefix uses contextName alone, and a non-null prefix with a null
     * contextName leaves the previous logPrefix unchanged.
     */
    void setLogContext(String prefix, String contextName, PrintWriter writer)
    {
        this.contextName = contextName;
        if (prefix == null)
        {
            this.logPrefix = contextName;
        }
        else if (contextName != null)
        {
            this.logPrefix = prefix + "(" + contextName + ")";
        }
        logWriter = writer;
    }

    /**
     * Searches all layers of the given Part for ESSLayers except the
     * Part itself.
     * @param p - the Part of a MIME message. 
     * @throws ESSLayerException - if an error occurs.
     */
    void searchLayers(Part p) throws ESSLayerException
    {
        // Resets first, so indices and layers reflect only this Part even when the object is
        // reused.
        reset();

        logMessage("Searching layers.");
        
        try
        {
        	// processLayer wraps all its own failures in ESSLayerException, so a
        	// MessagingException here comes from p.getDataHandler(). The error layer then wraps p
        	// itself.
        	processLayer(p.getDataHandler());
        }
        catch(MessagingException ex)
        {
        	logMessage("Error parsing part content: " + ex.toString());
            ESSLayer layer = new ESSLayer(p);
            ESSLayerException lex = new ESSLayerException(ESSLayerException.CONTENT_PARSING_PROBLEM, ex, layer);
            layer.setException(lex);
            
            layers.addElement(layer);
            throw lex;
        }
        int size = layers.size();
        ESSLayer[] esslayers = new ESSLayer[size];
        layers.copyInto(esslayers);
        logMessage("Finished. Detected " + size + " layers.");
    }

    /**
     * Controls whether verifySignatures throws on the first failed or unverifiable signature.
     */
    void setStrictMode(boolean mode)
    {
        strictMode = mode;
    }

    String getContextName()
    {
        return contextName;
    }

    KeyDatabase getKeyDatabase()
    {
        return keyDatabase;
    }

    SecurityLabelHandler getSecurityLabelHandler()
    {
        return securityLabelHandler;
    }

    boolean isStrictMode()
    {
        return strictMode;
    }

    /**
     * Returns all ESSLayers which where found by the last call to 
     * searchLayers(Part p).
     * The layers are ordered in the same way as they were contained in
     * original message, i.e. at position 0 (zero) there is the outermost layer.
     * @return an array of ESSLayers, containing all layers in the same hierarchy as they
     * were found.
     */
    public ESSLayer[] getAllLayers()
    {
        // Returns a new array on each call, so changing it does not alter the stored list.
        ESSLayer[] esslayers = new ESSLayer[layers.size()];
        layers.copyInto(esslayers);
        return esslayers;
    }

    /**
     * Returns the hierarchy index of the outermost enveloped layer.
     * @return int the hierarchy index of the outermost enveloped layer. -1 if 
     * no outer enveloped layer is contained.
     */
    public int getIndexOfEnvelopedLayer()
    {
        // Equals the depth, and so the list index, of the first enveloped layer met on the way in.
        return envelopedLayerIndex;
    }

    /**
     * Returns the hierarchy index of the innermost signed layer.
     * @return int the hierarchy index of the innermost signed layer. -1 if 
     * no inner signed layer is contained.
     */
    public int getIndexOfInnerSignedLayer()
    {
        // Set only when a signed layer carries a ReceiptRequest, to the deepest such layer; -1
        // otherwise.
        return innerSignedLayerIndex;
    }

    /**
     * Returns the hierarchy index of the outermost signed layer.
     * @return int the hierarchy index of the outermost signed layer. -1 if 
     * no outer signed layer is contained.
     */
    public int getIndexOfOuterSignedLayer()
    {
        // Set only by a signed layer with an MLExpansionHistory attribute. The enveloped-content
        // rule marks a layer as outer without changing this value.
        return outerSignedLayerIndex;
    }

    /**
     * Returns the innermost layer, i.e. the last layer.
     * @return ESSLayer returns the innermost layer. 
     */
    public ESSLayer getInnermostLayer()
    {
        // On an empty list Vector.lastElement throws NoSuchElementException.
        return (ESSLayer) layers.lastElement();
    }

    /**
     * Returns the layer at the specified heirarchical index.
     * @param index the hierarchical index of the layer to be returned.
     * @return ESSLayer the layer at the specified hierarchical index. 
     */
    public ESSLayer getLayerAtIndex(int index)
    {
        // Indices match the values from the getIndexOf methods. An index outside 0 to size minus 1
        // makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
        return (ESSLayer) layers.elementAt(index);
    }

    /**
     * Returns the number of found layers.
     * @return int the  number if layers. 
     */
    public int getNumberOfLayers()
    {
        return layers.size();
    }

    /**
     * Returns the outermost layer.
     * @return ESSLayer the outer most ESSLayer. 
     */
    public ESSLayer getOutermostLayer()
    {
        // On an empty list Vector.firstElement throws NoSuchElementException.
        return (ESSLayer) layers.firstElement();
    }
    
    /**
     * Returns a string representation of this ESSLayers object.
     */
    @Override
    public String toString()
    {
        // Example: one signed layer wrapping plain content gives "Contains 2 layers( 1 signed, 0
        // encrypted)". Plain layers appear only in the total.
        StringBuffer sb = new StringBuffer();
        if (owner != null)
        {
        	sb.append("Owner: " + owner + "\n");
        }
        int numberOfLayers = getNumberOfLayers();
        sb.append("Contains " + numberOfLayers + " layer");
        if (numberOfLayers != 1)
        {
            sb.append("s");
        }
        int numOfSigned = countLayersOfType(ESSLayer.SIGNED_DATA);
        int numOfEnveloped = countLayersOfType(ESSLayer.ENVELOPED_DATA);
        sb.append("( " + numOfSigned + " signed, " + numOfEnveloped + " encrypted)");
        return sb.toString();
    }
}
