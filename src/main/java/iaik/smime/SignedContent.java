package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.cms.Utils;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.SecurityLabelException;
import iaik.smime.ess.utils.ESSUtil;
import iaik.smime.ess.utils.SecurityLabelHandler;
import iaik.utils.EOFListener;
import iaik.utils.InternalErrorException;
import iaik.utils.LineInputStream;
import iaik.utils.NotifyEOFInputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimePartDataSource;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * This class implements S/MIME signed content. Signed messages are either created
 * opaque (one application/pkcs7-mime part) or as multipart/signed messages; both
 * formats can be parsed.
 * </p><p>
 * This class extends the {@link javax.mail.internet.MimeMultipart} class.<br>
 * The generated parts are:<pre>
 *
 * opaque: attachment; filename=smime.p7m (smime.p7c for certs-only)
 *         - Content-Type parameter: smime-type=signed-data
 *         - Content-Transfer-Encoding: base64
 * 
 * multipart/signed, second BodyPart: attachment; filename=smime.p7s
 *         - Content-Type parameter: name=smime.p7s
 *         - Content-Transfer-Encoding: base64</pre>
 * </p><p>
 * The signed contents are retrieved by getDataHandler(),<br>
 * getInputStream() or getContentInputStream() method.<br>
 * Throws SecurityLabelException in case ESSSecurityLabel attribute parsing failed.
 * </p>
 */
public class SignedContent extends MimeMultipart implements EOFListener, CryptoContent {
	
	public final static String CERTS_ONLY = "certs-only";
	public final static String SIGNED_DATA = "signed-data";
	
	private final static int DEFAULT_BUFFER_SIZE = 8192;
	
	private static boolean debug = (DebugCMS.getDebugMode() && SignedContent.debug);
	
	private static int lineBufferSize = DEFAULT_BUFFER_SIZE;

	private MimeMessage message;
	private CryptoContent innerContent;
	private DataHandler dataHandler;
	
	private SecurityLabelHandler securityLabelHandler;
	
	private ContentHeaders contentHeaders;

	private boolean opaque = true;
	
	private Canonicalizer canonicalizer;
	private boolean checkSMimeParts;
	
	private LineInputStream lineInput;
	private SMimeSigned signedData;
	
	private String smimeType;
	
	private boolean dirty;
	
	
    /**
     * Creates a new SignedContent object and sets the given content.
     * 
     * @param content the content to be signed
     * @param opaque true if an application/pkcs7-mime type with smime-type 'signed-data'
     * 	should be created; false creates a multipart/signed message.
     * @throws MessagingException if the content cannot be set.
     */
    public SignedContent(CryptoContent content, boolean opaque) throws MessagingException {
        // Opaque content is created as signed-data here; certs-only needs the constructor taking
        // an smimeType.
        this(opaque, opaque ? SIGNED_DATA : null);
        setContent(content, content.getContentType());
    }

    /**
     * This constructor is for parsing S/MIME signed messages.
     * 
     * @param in the input stream containing the mime message.
     * @throws IOException if the input cannot be read or no valid parts exist.
     */
    public SignedContent(InputStream in) throws IOException {
        this(in, null);
    }
	
	/**
     * This constructor is for parsing S/MIME signed messages.
     * 
     * @param in the input stream containing the mime message.
     * @param canonicalizer the Canonicalizer to use in case of multipart/signed messages for canonicalizing the signed data.
     * 			If null the default canonicalizer of SMimeParameters is used.
     * @throws IOException if the input cannot be read or no valid parts exist.
     */
    public SignedContent(InputStream in, Canonicalizer canonicalizer) throws IOException {
    	this(new MimePartDataSource(SMimeUtil.parseMimeMessage(in)), canonicalizer);
    }
    
    /**
     * This constructor is for parsing S/MIME signed messages.
     * 
     * @param ds the datasource containing the mime message.
     * @throws IOException if the input cannot be read or no valid parts exist.
     */
    public SignedContent(DataSource ds) throws IOException {
    	this(ds, null);
    }

    /**
     * This constructor is for parsing multipart/signed or application/pkcs7-mime
     * S/MIME signed messages.
     * 
     * @param ds the datasource containing the mime message.
     * @param canonicalizer the Canonicalizer to use in case of multipart/signed messages for canonicalizing the signed data.
     * 			If null the default canonicalizer of SMimeParameters is used.
     * @throws IOException if the input cannot be read or no valid parts exist.
     */
	public SignedContent(DataSource ds, Canonicalizer canonicalizer) throws IOException {
    	this.canonicalizer = canonicalizer;
		// The global setting is copied at construction. Later changes in SMimeParameters do not
		// affect this object; checkForSMimeParts does.
		checkSMimeParts = SMimeParameters.getCheckForSMimeParts();
    	try {
    		// Keeping the original data source lets writeTo copy the received bytes unchanged as
    		// long as nothing marks this object dirty. A parsed multipart/signed message then
    		// stays byte-identical to what was signed.
    		super.ds = ds;
    		
    		ContentType mimeType = new ContentType(ds.getContentType());
    		contentType = mimeType.toString();
    		
    		if (mimeType.match("multipart/signed")) {
    			opaque = false;
    		
    			String boundary = mimeType.getParameter("boundary");
    			String micl = mimeType.getParameter("micalg");
	    		// micalg must map to at least one digest algorithm, or the message is rejected.
	    		AlgorithmID[] algs = SecurityProvider.getSecurityProvider().getMicAlgs(micl);
	    		if ((algs == null) || (algs.length == 0))
	    			throw new IOException("Unknown MIC algorithm: " + micl);
	    		
	    		lineInput = new BufferedLineInputStream(ds.getInputStream(), lineBufferSize);
	    	
	    		// skip the mail content body part....
	    		SMimeUtil.skipToBoundary(lineInput, boundary);
	
	    		if (this.canonicalizer == null)
	    			this.canonicalizer = SMimeParameters.getCanonicalizer();
	    		
	    		// The canonicalized content stream ends at the next boundary. When it reaches EOF,
	    		// notifyEOF is called on this object and decodes the signature part from the same
	    		// lineInput. Until the content has been read to the end, signedData therefore
	    		// holds no signer infos, certificates or CRLs for multipart/signed input.
	    		NotifyEOFInputStream neofin = new NotifyEOFInputStream(this.canonicalizer.canonicalizeInputStream(lineInput, boundary));
	    		neofin.addEOFListener(this);
	    		signedData = new SMimeSigned(neofin, algs);       	
    		}
    		else if (mimeType.match("application/x-pkcs7-mime") || mimeType.match("application/pkcs7-mime")) {
    			
    			smimeType = mimeType.getParameter("smime-type");
    			// A missing smime-type is treated as signed-data.
    			if (smimeType == null)
    				smimeType = SIGNED_DATA;
    			
                signedData = new SMimeSigned(ds.getInputStream());
    		}
    		else {
    			throw new IOException("Unknown mime type: " + contentType);
    		}

    	}
    	catch(MessagingException ex) {
    		// The MessagingException is converted to an IOException carrying only its text.
    		throw new IOException("Error reading message content: " + ex.toString());
    	}
    }

    
    /**
     * Creates a new SignedContent object for signing.
     * 
     * @param opaque true if an application/pkcs7-mime type should be created;
     *  false creates a multipart/signed message.
     */
    public SignedContent(boolean opaque) {
    	this(opaque, (String) null);
    }

    /**
     * Creates a new SignedContent object for signing.
     * 
     * @param opaque true if an application/pkcs7-mime type should be created;
     *  false creates a multipart/signed message.
     * @param canonicalizer the canonicalizer to use for canonicalizing
     * 	the signed data.
     */
    public SignedContent(boolean opaque, Canonicalizer canonicalizer) {
    	this(opaque, (String) null);
    	this.canonicalizer = canonicalizer;
    }

    /**
     * Creates a new SignedContent object for signing.
     * 
     * @param opaque true if an application/pkcs7-mime type should be created;
     *  false creates a multipart/signed message.
     * @param smimeType the 'smime-type' parameter of an application/pkcs7-mime 
     * 	S/MIME type, e.g. 'signed-data', 'certs-only', etc.
     */
    public SignedContent(boolean opaque, String smimeType) {
    	// MimeMultipart("signed") yields a multipart/signed content type with a generated
    	// boundary. The multipart branch below adds protocol and micalg to that value.
    	super("signed");
    	
    	this.opaque = opaque;
    	dirty = true;
    	
    	checkSMimeParts = SMimeParameters.getCheckForSMimeParts();
    	
    	if (smimeType != null) {
    		this.smimeType = smimeType.trim();
    		// certs-only forces the opaque flag, since that smime-type belongs to
    		// application/pkcs7-mime.
    		if ( (this.smimeType.length() > 0) && CERTS_ONLY.equals(this.smimeType) )
    			this.opaque = true;
    	}
    	
    	if (this.opaque) {
        	signedData = new SMimeSigned(null, 1);
        	
        	ContentType cType = new ContentType("application", SMimeParameters.pkcs7MimeType, null);
        	cType.setParameter("name", "smime.p7m");

        	if ( (this.smimeType != null) && (this.smimeType.length() > 0) ) {
        		cType.setParameter("smime-type", this.smimeType);
        		if (CERTS_ONLY.equals(this.smimeType))
        			cType.setParameter("name", "smime.p7c");
        	}
        	
        	contentType = cType.toString();
    	}
    	else {
        	signedData = new JMailSMimeSigned(null, 2);
        	try {
        		ContentType cType = new ContentType(contentType);
				cType.setParameter("protocol", SMimeParameters.pkcs7SignatureType);
        		// sha1 is only the starting micalg. updateMicAlgorithm replaces it whenever the
        		// signers' digest algorithms are anything other than exactly sha1.
        		cType.setParameter("micalg", "sha1");
    			contentType = cType.toString();
    		}
    		catch (ParseException ex) {
    			// this case should never occur...
    			throw new InternalErrorException(ex);
    		}
    	}
    }

    /**
     * Lazily builds the data handler from the signed content. With applySecurityLabel true, the
     * label handler runs first and can reject access before any content is parsed.
     */
    private DataHandler parseDataHandler(boolean applySecurityLabel) throws SecurityLabelException, MessagingException {
    	if (applySecurityLabel)
        	// first process security label if there is a handler...
    		applySecurityLabel();
    	
    	if ((dataHandler == null) && (signedData != null)) {
    		InputStream is = new BufferedInputStream(signedData.getInputStream());
       		if (SMimeParameters.isTempDirectorySet()) {
    			// we use a file caching mechanism
        		try {
        			is = SMimeUtil.bufferToTempStream(is);
        		}
        		catch(IOException ex) {
        			throw new MessagingException(ex.toString());
        		}
    		}
    		
   			// MimeMessage reads the whole stream while parsing. For multipart/signed input this is
   			// therefore the point where the content hits EOF and the signature part gets decoded.
   			// The result is cached: once dataHandler is set, later calls never parse again.
   			message = new MimeMessage(null, is);
   			dataHandler = message.getDataHandler();

    	}
    	
    	return dataHandler;
    }
    
    /**
     * Passes the ESSSecurityLabel of the signers to the SecurityLabelHandler, if there is one.
     * 
     * @throws SecurityLabelException thrown if an error occurs while parsing the ESSSecurityLabel attribute
     * 		or if the handler rejects it
     */
    private void applySecurityLabel() throws SecurityLabelException {
    	// Without a handler no label is examined. With no signers the handler is not called. Every
    	// SignerInfo must carry the same label, and a mismatch becomes a SecurityLabelException.
    	if (securityLabelHandler != null) {
    		// getSignerInfos may itself parse the content to reach the signers.
    		SignerInfo[] si = getSignerInfos();
    	
	        if ( si.length > 0 ) {
	        	// check if there is a ESSSecurityLabel attribute in the signerInfos
	        	ESSSecurityLabel eSSSecurityLabel = null;
	                    try {
	                    		eSSSecurityLabel = ESSUtil.getESSSecurityLabel(si);
	                    }
	                    catch(CodingException ex) {
	                        	throw new SecurityLabelException("Error parsing ESSSecurityLabel attribute: " + ex.toString());
	                    }
	                    catch(ESSException ex){
	                    	throw new SecurityLabelException("Not all SignerInfos contain the same ESSSecurityLabel attribute as required.");
	                    }
	                    securityLabelHandler.processESSSecurityLabel(eSSSecurityLabel, si);
	        }
    	}
    }
    


    
    /**
     * Stores the content to be signed and builds the message or body parts from it.
     * 
     * @param dataHandler the content to be signed
     * @param innermostData true if the inner CryptoContent shall be taken from the data handler
     * @param setMessage true if the changes of the created message shall be saved
     * @param setContentHeaders true if the stored content headers shall be applied
     * @param msgHeaders headers to be set on the content part; may be null
     * @throws MessagingException if the content cannot be set
     */
    private void storeContent(DataHandler dataHandler, 
    						  boolean innermostData, 
    						  boolean setMessage, 
    						  boolean setContentHeaders,
    						  Enumeration msgHeaders) throws MessagingException {
    	
    	if (dataHandler == null) {
    		throw new NullPointerException("Cannot set null content!");
    	}
    	
    	// The check throws the unchecked SMimeRuntimeException and runs before any field is
    	// changed, so rejected content leaves this object as it was.
    	if (checkSMimeParts) {
    		// nested multiparts other than multipart/signed must be SMimeMultipart
    		String type = dataHandler.getContentType();
    		if (type.startsWith("multipart")) {
    			if (!type.startsWith("multipart/signed")) {
			    		
		    		Object content = null;
					try {
						content = dataHandler.getContent();
			            if (!(content instanceof SMimeMultipart))
			               	throw new SMimeRuntimeException("Please use SMimeMultipart instead of MimeMultipart!");
					} catch (IOException ex) {
			           throw new SMimeRuntimeException("Error accessing content: " + ex.toString());
					}
	           		finally {
	                	// getContent may return an InputStream; it is only needed for the type
	                	// check and is closed here.
	                	if (content != null) {
	                		// if there is an InputStream, close it...
	                		if (content instanceof InputStream) {
	                			try {
	                				((InputStream)content).close();
	                			}
	                			catch(IOException ex) {/* ignore */}
	                		}
	                	}
	           		}
    			}
    		}
    	}
    	
    	this.dataHandler = dataHandler;
    	// When false, the caller has already set innerContent, as the setContent methods do.
    	if (innermostData)
    		innerContent = SMimeParameters.getCryptoContent(dataHandler);
    	dirty = true;
    	
    	// create the first body part containing the data...
		if (opaque) {
			// smime-type is added to the opaque content type only if none was set; a type given to
			// the constructor is kept.
			if (smimeType == null) {
				smimeType = SIGNED_DATA;
				ContentType cType = new ContentType(contentType);
				cType.setParameter("smime-type", smimeType);
				contentType = cType.toString();
			}
    		
    		// avoid nesting of message objects ...
    		boolean messageSet = false;
			// Content that already is a MimeMessage is signed as is instead of being wrapped in
			// another message. The headers below are then set on that same MimeMessage object.
			if (dataHandler.getContentType().startsWith("message")) {
				Object content = null;
				try {
					content = dataHandler.getContent();
					if ((content instanceof MimeMessage)) {
						message = (MimeMessage) content;
						messageSet = true;
					}
				}
           		catch (IOException ex) {
           			throw new MessagingException(ex.getMessage());
           		}
           		finally {
                	if (content != null) {
                		// if there is an InputStream, close it...
                		if (content instanceof InputStream) {
                			try {
	                			((InputStream)content).close();
	                		}
                			catch(IOException ex) {/* ignore */}
                		}
                	}
           		}
			}
    		if (!messageSet) {
    			message = new MimeMessage((javax.mail.Session) null);
    			message.setDataHandler(dataHandler);
    		}
    		
    		// The caller's headers are copied first, so the stored content headers and the inner
    		// content's headers applied afterwards can overwrite them.
    		if (msgHeaders != null) {
    			while (msgHeaders.hasMoreElements()) {
    				Header h = (Header) msgHeaders.nextElement();
    				message.setHeader(h.getName(), h.getValue());
    			}
			}
			
			if ((contentHeaders != null) && setContentHeaders) {
				// headers not contained in the content headers are kept
				SMimeUtil.applyHeaders(message, contentHeaders.getHeaders(), false);				
			}
			
			// set innermost content data headers ...
			if (innerContent != null)
				innerContent.setHeaders(message);
			
			if (setMessage)
				message.saveChanges();
			
			if (!messageSet) {
				// we have created the message ourselves so we must remove these dummy headers...
				message.removeHeader("Message-ID");
				message.removeHeader("Mime-Version");
			}
		}
		else {

			// The signature part holds signedData itself as its content object.
			BodyPart messagePart = new MimeBodyPart();
			ContentType cType = new ContentType(SMimeParameters.pkcs7SignatureType);
			cType.setParameter("name", "smime.p7s");
			messagePart.setContent(signedData, cType.toString());
			messagePart.setDisposition(Part.ATTACHMENT);
			messagePart.setFileName("smime.p7s");
			messagePart.setHeader("Content-Transfer-Encoding", 
			        "base64");

			// Content part and signedData are linked both ways: the part receives signedData here,
			// and signedData receives the part below.
			SMimeBodyPart bodyPart = new SMimeBodyPart(dataHandler, (JMailSMimeSigned) signedData);
			bodyPart.setCanonicalizer(this.canonicalizer);
    		
    		if (msgHeaders != null) {
    			while (msgHeaders.hasMoreElements()) {
    				Header h = (Header) msgHeaders.nextElement();
    				bodyPart.setHeader(h.getName(), h.getValue());
    			}
			}
			
			if ((contentHeaders != null) && setContentHeaders) {
				// headers not contained in the content headers are kept
				SMimeUtil.applyHeaders(bodyPart, contentHeaders.getHeaders(), false);				
			}
			
			// set innermost content data headers ...
			if (innerContent != null)
				innerContent.setHeaders(bodyPart);

			((JMailSMimeSigned)signedData).setBodyPart(bodyPart);
			// super.addBodyPart is needed because this class's own addBodyPart methods ignore
			// their arguments. The content part comes first and the signature part second, as
			// multipart/signed requires.
			super.addBodyPart(bodyPart, 0);
			super.addBodyPart(messagePart, 1);
    		
			// This class's updateHeaders does nothing, so the inherited version is called
			// explicitly once both parts exist.
			super.updateHeaders();
		}
    }
    
    
    /**
     * Update the MICL algorithm.
     */
    private void updateMicAlgorithm() {
    	// Only multipart/signed carries a micalg parameter. Digest algorithm names are lower-cased
    	// and joined with commas; for example, implementation names "SHA-256" and "SHA-512" give
    	// micalg=sha-256,sha-512. A single sha1 leaves the current value unchanged. An empty array
    	// gives an empty micalg.
    	if (!opaque) {
    		try {
		    	AlgorithmID[] algs = signedData.getDigestAlgorithms();
		    	if ( (algs != null) && 
		    		 ((algs.length != 1) || (!algs[0].equals(AlgorithmID.sha1))) ) {
		    		StringBuffer ret = new StringBuffer();
		    		for (int i=0; i<algs.length; i++) {
		    			if (i > 0)
		    				ret.append(",");
		    			
		    			String name = null;
		    			try {
		    				name = algs[i].getImplementationName();
		    			}
		    			catch(NoSuchAlgorithmException ex) {
		    				name = algs[i].getAlgorithm().getName();
		    			}
		    			if (name != null)
		    				ret.append(name.toLowerCase());
		    		}
		    		ContentType cType = new ContentType(contentType);
		    		cType.setParameter("micalg", ret.toString());
		    		contentType = cType.toString();
		    	}
    		}
    		catch (ParseException ex) {
    			// this case should never occur...
    			throw new InternalErrorException(ex);
    		}
    	}
    }
    
    /**
     * Change the line buffer size used for parsing incoming messages.
     * The default line buffer size is 8k (8192) bytes.
     * Setting the line buffer size to values less or equal to zero sets
     * the line buffer size to the default size.
     * 
     * @param size the new line buffer size
     */
    public static void setLineBufferSize(int size) {
    	// Read when a parsing constructor creates its line stream, so the size affects only
    	// messages parsed after this call. Values of zero or below, such as 0 or -1, restore 8192.
    	lineBufferSize = (size <= 0) ? DEFAULT_BUFFER_SIZE : size;
    }
   
    // *************** overriding/implementing MimeMultipart/CryptoContent methods *********************
    
    /**
     * Does nothing; the body parts are created when the content is set.
     * 
     * @see #setDataHandler(DataHandler)
     */
    @Override
    public void addBodyPart(BodyPart part) throws MessagingException {
    }

    /**
     * Does nothing; the body parts are created when the content is set.
     * 
     * @see #setDataHandler(DataHandler)
     */
    @Override
    public void addBodyPart(BodyPart part, int index) throws MessagingException {
    }
    
    
    /**
     * Add the signer info of a signer.
     *
     * @param signer the SignerInfo of a signer
     * @throws NoSuchAlgorithmException if an unsupported digest or signature algorithm is used.
     */
    public void addSigner(SignerInfo signer) throws NoSuchAlgorithmException {
    	// Each signer change recomputes micalg and marks the content dirty so writeTo rebuilds the
    	// message.
    	signedData.addSignerInfo(signer);
    	updateMicAlgorithm();
    	dirty = true;
    }
    
    /**
     * Adds a signer to the SignedData using
     * the IssuerAndSerialNumber of the certificate as signer identifier.
     *
     * @param key the signer's private key
     * @param cert the signer's certificate
     * @throws NoSuchAlgorithmException if an unsupported digest or signature algorithm is used.
     */
    public void addSigner(PrivateKey key, X509Certificate cert) throws NoSuchAlgorithmException {
    	signedData.addSigner(key, new IssuerAndSerialNumber(cert));
    	updateMicAlgorithm();
    	dirty = true;
    }

    /**
     * Adds a signer to the SignedData using
     * the IssuerAndSerialNumber of the certificate as signer identifier.
     *
     * @param key the signer's private key
     * @param cert the signer's certificate
     * @param digestAlg the digest algorithm to be used for signing
     * @param signatureAlg the signature algorithm to be used for signing
     * @throws NoSuchAlgorithmException if an unsupported digest or signature algorithm is used.
     */
    public void addSigner(PrivateKey key, X509Certificate cert,
    					AlgorithmID digestAlg, AlgorithmID signatureAlg) throws NoSuchAlgorithmException {
    	signedData.addSigner(key, new IssuerAndSerialNumber(cert), digestAlg, signatureAlg);
    	updateMicAlgorithm();
    	dirty = true;
    }

    /**
     * Adds a signer to the SignedData using
     * the IssuerAndSerialNumber of the certificate as signer identifier.
     *
     * @param key the private key of the signer
     * @param cert the certificate of the signer
     * @param digestAlg the digest algorithm to be used for signing
     * @param signatureAlg the signature algorithm to be used for signing
     * @param crlReference an additional certificate identifier passed on with the signer
     * @param addKeyIdentifier flag passed on together with crlReference
     * @throws NoSuchAlgorithmException if an unsupported digest or signature algorithm is used.
     */
    public void addSigner(PrivateKey key, X509Certificate cert, AlgorithmID digestAlg, 
    		AlgorithmID signatureAlg, CertificateIdentifier crlReference, boolean addKeyIdentifier) 
    		throws NoSuchAlgorithmException {
    	signedData.addSigner(key, 
    			new IssuerAndSerialNumber(cert), 
    			digestAlg, 
    			signatureAlg,
    			crlReference,
    			addKeyIdentifier);
    	updateMicAlgorithm();
    	dirty = true;
    }

    /**
     * Adds a signer to the SignedData using
     * the IssuerAndSerialNumber of the certificate as signer identifier.
     *
     * @param key the private key of the signer
     * @param cert the certificate of the signer
     * @param digestAlg the digest algorithm to be used for signing
     * @param signatureAlg the signature algorithm to be used for signing
     * @param crlReference an additional certificate whose IssuerAndSerialNumber is passed
     * 		on with the signer; may be null
     * @param addKeyIdentifier flag passed on together with crlReference
     * @throws NoSuchAlgorithmException if an unsupported digest or signature algorithm is used.
     */
    public void addSigner(PrivateKey key, X509Certificate cert, AlgorithmID digestAlg, 
    		AlgorithmID signatureAlg, X509Certificate crlReference, boolean addKeyIdentifier) 
    		throws NoSuchAlgorithmException {
    	// Without crlReference the plain variant is used, and addKeyIdentifier has no effect.
    	if (crlReference == null)
	    	signedData.addSigner(key, 
	    			new IssuerAndSerialNumber(cert), 
	    			digestAlg, 
	    			signatureAlg);
    	else
	    	signedData.addSigner(key, 
	    			new IssuerAndSerialNumber(cert), 
	    			digestAlg, 
	    			signatureAlg,
	    			new IssuerAndSerialNumber(crlReference),
	    			addKeyIdentifier);
    	updateMicAlgorithm();
    	dirty = true;
    }

    /**
     * Adds a signer to the SignedData using
     * the IssuerAndSerialNumber of the certificate as signer identifier.
     *
     * @param key the private key of the signer
     * @param cert the certificate of the signer
     * @param digestAlg the digest algorithm to be used for signing
     * @param signatureAlg the signature algorithm to be used for signing
     * @param attributes the attributes to include when generating the SignerInfo
     * @throws NoSuchAlgorithmException if an unsupported digest or signature algorithm is used.
     */
    public void addSigner(PrivateKey key, X509Certificate cert, AlgorithmID digestAlg, 
    		AlgorithmID signatureAlg, Attribute[] attributes) 
    		throws NoSuchAlgorithmException {
    	signedData.addSigner(key, 
    			new IssuerAndSerialNumber(cert), 
    			digestAlg, 
    			signatureAlg,
    			attributes);
    	updateMicAlgorithm();
    	dirty = true;
    }

    /**
     * Adds a signer to the SignedData using
     * the IssuerAndSerialNumber of the certificate as signer identifier.
     *
     * @param key the signer's private key
     * @param cert the signer's certificate
     * @param crlReference an additional certificate whose IssuerAndSerialNumber is passed
     * 		on with the signer; may be null
     * @param addKeyIdentifier flag passed on together with crlReference
     * @throws NoSuchAlgorithmException if an unsupported digest or signature algorithm is used.
     */
    public void addSigner(PrivateKey key, X509Certificate cert, 
    		X509Certificate crlReference, boolean addKeyIdentifier) throws NoSuchAlgorithmException {
    	
    	// Without crlReference the plain variant is used, and addKeyIdentifier has no effect.
    	if (crlReference == null)
	    	signedData.addSigner(key, 
	    			new IssuerAndSerialNumber(cert)
	    			 );
    	else
	    	signedData.addSigner(key, 
	    			new IssuerAndSerialNumber(cert), 
	    			new IssuerAndSerialNumber(crlReference),
	    			addKeyIdentifier);
    	
    	updateMicAlgorithm();
    	dirty = true;
    }

    
    /**
     * Switch on/off checking for S/MIME parts in the content.
     * If the checking is switched on, a nested multipart content other than
     * 'multipart/signed' must be a SMimeMultipart when the content is set.
     *
     * @param checkSMimeParts true if the contents shall be checked for S/MIME parts.
     */
    public void checkForSMimeParts(boolean checkSMimeParts) {
    	this.checkSMimeParts = checkSMimeParts;
    }
    
    /**
     * Removes all currently associated signer infos.
     */
    public void clearAllSigners() {
    	// Any exception from resetting the signers is ignored.
    	try {
    		signedData.setSignerInfos(new SignerInfo[0]);
    	}
    	catch(Exception ex) {
    		// ignore
    	}
    }
    
    public X509CRL[] getCRLs() {
    	X509CRL[] crls = null;
    	// A parse is attempted only when no CRLs are known and the content has not been parsed,
    	// because multipart/signed input decodes its signature part only after the content is
    	// read. Parse errors are swallowed, so the result can still be empty.
    	if (signedData != null) {
    		crls = signedData.getCRLs();
    		if ((crls.length == 0) && (dataHandler == null)) {
    			try {
    				// we parse the content to find any CRL...
    				parseDataHandler(false);
    			}
    			catch(Exception ex) {
    				if (debug) ex.printStackTrace();
    			};
				crls = signedData.getCRLs();
    		}
    	}
    	
    	if (crls == null)
    		return new X509CRL[0];
    	
    	return crls;
    }
    
    public X509Certificate getCertificate(CertificateIdentifier certID) throws CMSException {
    	X509Certificate cert = null;
    	if (signedData != null) {
    		// Same lazy parse as getCRLs, triggered when no certificates are known yet.
    		if ((dataHandler == null) && signedData.getCertificates().length == 0) {
    			try {
    				// we parse the content to find any certificates...
    				parseDataHandler(false);
    			}
    			catch(Exception ex) {
    				if (debug) ex.printStackTrace();
    			};
    		}
    		cert = signedData.getCertificate(certID);
    	}
    	return cert;
    }
    
    public Certificate[] getCertificates() {
    	Certificate[] certs = null;
    	if (signedData != null) {
    		certs = signedData.getCertificates();
    		// Same lazy parse as getCRLs, triggered when no certificates are known yet.
    		if ((certs.length == 0) && (dataHandler == null)) {
    			try {
    				// we parse the content to find any certificates...
    				parseDataHandler(false);
    			}
    			catch(Exception ex) {
    				if (debug) ex.printStackTrace();
    			};
    			certs = signedData.getCertificates();
    		}
    	}
    	
        if (certs == null)
            return new Certificate[0];

        return certs;
    }
    
    /**
     * Get the signed object.
     *
     * @return the object being wrapped by the SignedData.
     * @throws MessagingException parsing the content
     * @throws IOException  parsing the content
     */
    public Object getContent() throws SecurityLabelException, MessagingException, IOException {
    	DataHandler dh = parseDataHandler(true);
    	if (dh != null)
    		return dh.getContent();
    	return null;
    }
    
    /**
     * Get the DataHandler of the signed content. The content is parsed
     * as a MIME message out of the signed data if this has not been done yet.
     *
     * @throws SecurityLabelException if an ESSSecurityLabel is detected that is
     * 		illegal due to the settings of the {@link SecurityLabelHandler} object.
     */
    public DataHandler getDataHandler() throws SecurityLabelException, MessagingException {
    	return parseDataHandler(true);
    }
    
    
    public InputStream getInputStream() throws SecurityLabelException, MessagingException, IOException {
    	DataHandler dh = getDataHandler();
    	if (dh != null)
    		return dh.getInputStream();
    	return null;
    }
    
    
    /**
     * Get the content of this SignedData.
     * 
     * @return the SignedData content as an InputStream.
     * @throws SecurityLabelException if an ESSSecurityLabel is detected that is
     * 		illegal due to the settings of the {@link SecurityLabelHandler} object.
     */
    public InputStream getContentInputStream() throws SecurityLabelException, IOException {
    	applySecurityLabel();
		InputStream is = null;
		// use this to detect exception...
		PartWriterThread writerThread = null;
    	// Before any parse, the raw signed content stream is handed out directly. For
    	// multipart/signed input, reading it to the end is what triggers decoding of the signature
    	// part. Once the content is parsed, the cached message is piped through a writer thread
    	// instead.
    	if (dataHandler == null) {
			is = signedData.getInputStream();
    	}
    	else {
       		// execute content writer thread to send message data
       		if (message == null)
       			throw new NullPointerException("No content to read!");
    		try {
    			PipedOutputStream pout = new PipedOutputStream();
    			is = new PipedInputStream(pout);
           		writerThread = new PartWriterThread(message, pout);
           		writerThread.start();
    		}
    		finally {
    			if (writerThread != null) {
    				// check if we have an error...
    				Throwable th = writerThread.getException();
    				if (th != null)
    					throw new IOException("Error reading content: " + th.toString());
    			}
    		}
    	}
    	return is;
    }
    
    /**
     * Return the S/MIME content type.
     *  
     * @return The S/MIME content type.
     */
    @Override
    public String getSMimeType() {
    	// A missing type defaults to signed-data and is stored.
    	if (smimeType == null)
    		smimeType = SIGNED_DATA;
    	return smimeType;
    }
    
    /**
     * Get the SecurityLabel handler of this instance.
     *
     * @return the SecurityLabelHandler set or null if none is set.
     */
    public SecurityLabelHandler getSecurityLabelHandler() {
    	return securityLabelHandler;
    }

    /**
     * Get the array of SignerInfos of this SignedData.
     *
     * @return the array of signers of this signed data object.
     */
    public SignerInfo[] getSignerInfos() {
    	SignerInfo[] signers = null;
    	if (signedData != null) {
    		signers = signedData.getSignerInfos();
    		// Same lazy parse as getCRLs, triggered when no signers are known yet.
    		if ((signers.length == 0) && (dataHandler == null)) {
    			try {
    				// we parse the content to find any signers...
    				parseDataHandler(false);
    			}
    			catch(Exception ex) {
    				if (debug) ex.printStackTrace();
    			};
    			signers = signedData.getSignerInfos();
    		}
    	}
    	
        if (signers == null)
            return new SignerInfo[0];

        return signers;
    }
    
 
    /**
     * Runs when the content part of a multipart/signed message has been read to EOF, with
     * lineInput positioned at the headers of the signature part. Header lines are read up to the
     * first empty line. Only Content-Transfer-Encoding is looked at and every other header is
     * skipped. Without that header the signature is decoded as 7bit.
     */
    @Override
    public void notifyEOF() throws IOException {
		// read the headers of the signature BodyPart ...
		String encoding = "7bit";
		String header;
		do {
			header = lineInput.readLine();
			if (debug) System.out.println(header);

			// just check for content transfer encoding...
			String lCaseHeader = header.toLowerCase();
			if (lCaseHeader.indexOf("content-transfer-encoding") != -1) {
				// The value is matched by substring on the lower-cased line, in this order, so a
				// line containing both 'binary' and 'base64' counts as binary. An unrecognized
				// value keeps the previous encoding.
				if (lCaseHeader.indexOf("binary") != -1) {
					encoding = "binary";
				}
				else if (lCaseHeader.indexOf("base64") != -1) {
					encoding = "base64";
				}
				else if (lCaseHeader.indexOf("8bit") != -1) {
					encoding = "8bit";
				}
				else if (lCaseHeader.indexOf("quoted-printable") != -1) {
					encoding = "quoted-printable";
				}
			}
		}
		while (header.length() > 0);

		try {
			// Everything left in lineInput after the empty line goes to the decoder, so the
			// signature body must directly follow the headers just read.
			signedData.decode(MimeUtility.decode(lineInput, encoding));
		}
		catch(CMSException ex) {
			throw new IOException("SignedData decoding error: " + ex.toString());
		}
		catch(MessagingException ex) {
			throw new IOException("Error in content transfer encoding: " + ex.toString());
		}
    }
    
    /**
     * Set the (possibly) missing CRLs in the SignedData object.
     *
     * @param crlSet the new set of CRLs.
     */
    public void setCRLs(X509CRL[] crlSet) {
    	signedData.setCRLs(crlSet);
    	dirty = true;
    }
    
    /**
     * Set the (possibly) missing certificates in the SignedData object.
     *
     * @param certificateSet the new set of certificates.
     */
    public void setCertificates(Certificate[] certificateSet) {
    	signedData.setCertificates(certificateSet);
    	dirty = true;
    }
    
    /**
     * Creates mime data out of the given source.
     * 
     * @param content the Object to be set as content. If it is a Part with a DataHandler,
     * 		its DataHandler and headers are used, otherwise a DataHandler is created for the object.
     * @param contentType the content type of the object
     * @throws MessagingException if the content headers cannot be set.
     */
    public void setContent(Object content, String contentType) throws MessagingException {
    	
    	boolean contentSet = false;
    	
    	if (content instanceof Part) {
    		try {
        		Part sDataPart = (Part) content;
				DataHandler handler = sDataPart.getDataHandler();

				if (handler != null) {
					
					if (sDataPart.getContentType() == null)
						sDataPart.setHeader("Content-Type", contentType);					
					// The part's own headers become the headers of the signed content. A part
					// without a Content-Type first gets the given one.
					storeContent(handler, true, true, true, sDataPart.getAllHeaders());					
					contentSet = true;
				}
			} catch (Exception ex) {
				if (debug) {
					System.out.println("Error setting content data handler: ");
					ex.printStackTrace();
				}
			}
    	}
    	
		// innerContent is set before storeContent, which is called with innermostData false and so
		// does not derive it.
		if (!contentSet) {
            if (content instanceof CryptoContent) {
            	innerContent = (CryptoContent) content;
            }
            else {
            	innerContent = null;
            }
            storeContent(new DataHandler(content, contentType), false, true, true, null);
		}
    }
    
    /**
     * Creates mime data out of the given Multipart.
     * 
     * @param multipart the Multipart to be set as content.
     * @throws MessagingException if the content headers cannot be set.
     */
    public void setContent(Multipart multipart) throws MessagingException {
        // Only a nested SignedContent becomes the inner content whose headers are applied to the
        // content part.
        if (multipart instanceof SignedContent) {
        	innerContent = (SignedContent) multipart;
        }
        else {
        	innerContent = null;
        }
        storeContent(new DataHandler(multipart, multipart.getContentType()), false, true, true, null);
    }
    
    
    /**
     * Set the content headers created while parsing the content.
     * These header lines are added to the MIME headers of the actual content
     * BodyPart.
     *
     * @param newheaders the header data as found in the BodyPart of the content 
     * 		of the parsed signed data.
     */
    public void setContentContentHeaders(Header[] newheaders) {
    	
    	if (contentHeaders == null)
    		contentHeaders = new ContentHeaders();
    	
    	// Nothing changes unless ContentHeaders reports true for the new headers. In opaque mode
    	// the headers go onto the content message. In multipart mode they go onto the content
    	// part, which is used only once both body parts exist.
    	if (contentHeaders.setHeadersFromArray(newheaders)) {
			dirty = true;
    		
	    	InternetHeaders il = contentHeaders.getHeaders();
	    	if (il != null) {
	    		MimePart h = message;
	    		if (!opaque) {
	    			try {
		    			if (super.getCount() == 2)
		    				h = (MimePart) super.getBodyPart(0);
	    			}
	             	catch(Exception ex) {
	                	if (debug) {
	                		System.out.println("Cannot set content content headers: ");
	                		ex.printStackTrace();
	                	}
	            	}
	    		}
	    	
	    		try {
	    			SMimeUtil.applyHeaders(h, il, true);
	    		}
	    		catch(MessagingException ex) {
	                	throw new SMimeRuntimeException("Error setting header: " + ex.toString(), ex);
	        	}
	    	}
    	}
    }
    
    /**
     * Set the 'content-transfer-encoding' of the signed content.
     *
     * @param encoding the new content transfer encoding 
     * 		(e.g. 'quoted-printable', 'binary', etc.).
     */
    public void setContentContentTransferEncoding(String encoding) {
    	if (contentHeaders == null)
    		contentHeaders = new ContentHeaders();
    	// Same rule as for the content headers: only a reported change is applied, either to the
    	// content message or to the first of two body parts.
    	if (contentHeaders.setContentTransferEncoding(encoding)) {
    		dirty = true;
    		
	    	Part h = message;
	    	if (!opaque) {
	    		try {
		    		if (super.getCount() == 2)
		    			h = (MimePart) super.getBodyPart(0); 
		    		}
		             	catch(Exception ex) {
		                	if (debug) {
		                		System.out.println("Cannot set content content transfer encoding: ");
		                		ex.printStackTrace();
		                	}
		            	}
		    }
	    	if (h != null) {
		    	try {
		    		h.setHeader(
		    				"Content-Transfer-Encoding", encoding);
		    		if (h instanceof MimeMessage)
		    			message.saveChanges();
		    	}
		    	catch(MessagingException ex) {
		    			throw new SMimeRuntimeException("Error setting header: " + ex.toString(), ex);
		    	}
	    	}
    	}
    }
    

    /**
     * Set the content to be signed.
     *
     * @param dh handler wrapping the data to be signed.
     * @throws MessagingException if the content headers cannot be set.
     */
    public void setDataHandler(DataHandler dh) throws MessagingException {
    	storeContent(dh, true, true, true, null);
    }
    
    
    /**
     * Sets the 'Content-Disposition', file name and 'Content-Transfer-Encoding'
     * of an opaque signed part.
     * 
     * @param part the MIME body part to add content headers to 
     */
    @Override
    public void setHeaders(Part part) {
    	try {
	    	// For multipart/signed this does nothing.
	    	if (opaque) {
	    		part.setDisposition(Part.ATTACHMENT);
	    		// File name and encoding match the content type built in the constructor:
	    		// smime.p7c for certs-only, smime.p7m otherwise.
	    		if (CERTS_ONLY.equals(smimeType)) {
	    			part.setFileName("smime.p7c");
		    	}
		    	else {
		    		part.setFileName("smime.p7m");
		    	}
	    		part.setHeader("Content-Transfer-Encoding", 
	    			"base64");
	    	}
    	}
		catch(javax.mail.MessagingException ex){
    		// this should never occur...
    		throw new InternalErrorException(ex);
    	}

    }
    
    /**
     * Set the security label handler of a SignedContent object.
     * The <CODE>SecurityLabelHandler</CODE> is called when the
     * content of the SignedContent is accessed. 
     *
     * @param handler the SecurityLabelHandler that handles incoming ESSSecurityLabel attributes.
     */
    public void setSecurityLabelHandler(SecurityLabelHandler handler) {
    	securityLabelHandler = handler;
    }
    
    /**
     * Set the text content of this SignedData object.
     *
     * @param text the data to be signed.
     * @throws MessagingException if the content headers cannot be set.
     */
    public void setText(String text) throws MessagingException {
    	setDataHandler(new DataHandler(text, "text/plain"));
    }
    
    /**
     * Does nothing; the headers are updated when the content is set.
     */
    @Override
    protected void updateHeaders() throws MessagingException {
    }
    
    /**
     * Verify the signature of a signed data object.
     * NOTE: The certificate is NOT verified (e.g. by a CertPath builder)
     * 
     * @param cert the certificate of the signer
     * @throws CMSSignatureException on error during signature verification
     * @return the SignerInfo of the matching signature
     */
    public SignerInfo verify(X509Certificate cert) throws CMSSignatureException {

    	// A certs-only message has no signature, so every verify variant rejects it before
    	// touching signedData.
    	if ((smimeType != null) && smimeType.equals(CERTS_ONLY)) {
    		throw new CMSSignatureException("S/MIME message contains only certificates!");
    	}
    	
    	if (signedData == null)
    		throw new NullPointerException("Cannot verify signature; no SignedData parsed!");
    	
    	// The content is parsed first so that, for multipart/signed input, the signature part has
    	// been decoded. A parse failure is swallowed here and not reported separately.
    	if (dataHandler == null) {
	    	try {
				parseDataHandler(false);
			} catch (Exception ex) {
				if (debug)
					ex.printStackTrace();
			}
    	}

    	return signedData.verify(cert);
    }

    
    /**
     * This is a convenience method for verifying the first signer.
     * @see #verify(int)
     */
    public X509Certificate verify() throws CMSSignatureException {
    	// Verifies the first SignerInfo, index 0.
    	return verify(0);
    }

    /**
     * Verify the signature of a signed data object.
     * NOTE: The certificate is NOT verified (e.g. by a CertPath builder)
     * 
     * @param signerIndex the index of the signer to be verified.
     * @throws CMSSignatureException on error during signature verification
     * @return the certificate of the signer whose signature matches
     */
    public X509Certificate verify(int signerIndex) throws CMSSignatureException {

    	if ((smimeType != null) && smimeType.equals(CERTS_ONLY)) {
    		throw new CMSSignatureException("S/MIME message contains only certificates!");
    	}

    	if (signedData == null)
    		throw new NullPointerException("Cannot verify signature; no SignedData set!");
    	
    	if (dataHandler == null) {
	    	try {
				parseDataHandler(false);
			} catch (Exception ex) {
				if (debug)
					ex.printStackTrace();
			}
    	}

    	return signedData.verify(signerIndex);
    }

    /**
     * This is a convenience method for verifying the signature of a signed data
     * object.
     * @see #verify(PublicKey, int)
     */
    public void verify(PublicKey verifyingKey) throws CMSSignatureException {
    	// Uses signer index 0.
    	verify(verifyingKey, 0);
    }
    
    /**
     * Verify the signature of a signed data object delivering only the public
     * key of the signer.
     * 
     * @param verifyingKey the key to verify the signature
     * @param signerIndex the index of the signer to be verified.
     * @throws CMSSignatureException on error during signature verification
     */
    public void verify(PublicKey verifyingKey, int signerIndex) throws CMSSignatureException {
    	
    	if ((smimeType != null) && smimeType.equals(CERTS_ONLY)) {
    		throw new CMSSignatureException("S/MIME message contains only certificates!");
    	}
    	
    	if (signedData == null)
    		throw new NullPointerException("Cannot verify signature; no SignedData set!");
    	
    	if (dataHandler == null) {
    		try {
				parseDataHandler(false);
			} catch (Exception ex) {
				if (debug)
					ex.printStackTrace();
			}
    	}

    	signedData.verify(verifyingKey, signerIndex);
    }
    
    /**
     * @see javax.mail.internet.MimeMultipart#writeTo(OutputStream os)
     */
	@Override
	public void writeTo(OutputStream os) throws MessagingException, IOException {
		

		// use this to detect exception...
		PartWriterThread writerThread = null;
		
		// New content, signers, certificates, CRLs or content headers all set dirty. A stored data
		// source no longer matches such changes and is dropped so the message is rebuilt below.
		if (dirty) {
			// we must remove prebuilt DataSource as our headers changed and
			// the prebuilt DataSource probably does not contain the right
			// headers...
			ds = null;
		}
		
		if (ds != null) {
			InputStream is = ds.getInputStream();
			
			if (is != null) {
				
				// we can simply copy the data source to the output stream...

				try {
					// A clean parsed message is written back verbatim, and nothing below runs.
					Utils.copyStream(is, os, new byte[DEFAULT_BUFFER_SIZE]);
				}
				finally {
					if (is != null) {
						try {
							is.close();
						}
						catch(IOException ex) {/* ignore */}
					}
				}
				return;
			}
			
		}
		
		if (opaque) {
			InputStream signedDataStream = null;
			
			// A certs-only message carries no content, so at least one certificate or CRL is
			// required.
			if (CERTS_ONLY.equals(smimeType)) {
				if (((signedData.getCertificates() == null) || (signedData.getCertificates().length == 0)) &&
					((signedData.getCRLs() == null) || (signedData.getCRLs().length == 0))) {
					// the Signed does not contain either certificates or crls -> we can't send the message...
	            	throw new IOException("Cannot create certs-only message. No certificates or crls are set!");
				}
			}
			else {
				if ((dataHandler == null) || (message == null))
					throw new NullPointerException("Cannot send message! No content data available!");
				if  (signedData == null)
					throw new NullPointerException("Cannot sign message! Missing signer information!");
				
				// execute content writer thread to send message data
				PipedOutputStream pout = new PipedOutputStream();
				signedDataStream = new PipedInputStream(pout);
				writerThread = new PartWriterThread(message, pout);
				writerThread.start();
				
				// we need to clear the signers as we probably use the same Signed object several times 
				signedData.clearSignatures(false, true);
				// set the signed data input stream to be read from the writer thread...
				signedData.setInputStream(signedDataStream);

			}
			
			dirty = false;
			try {
				signedData.writeTo(os);
			}
			catch(Exception ex) {
				throw new MessagingException(ex.toString());
			}
    		finally {
    			// Closing the reading end also makes a writer thread still writing into the pipe
    			// fail instead of waiting.
    			if (signedDataStream != null)
    				signedDataStream.close();
    			// An error from the writer thread is rethrown, so a partly written content is not
    			// passed off as signed.
    			if (writerThread != null) {
    				// check if we have an error...
    				Throwable th = writerThread.getException();
    				if (th != null)
    					throw new MessagingException(th.toString());
    			}
    		}
		}
		else {
			dirty = false;
			// Multipart/signed output is the two body parts built in storeContent, written by
			// MimeMultipart.
			super.writeTo(os);
		}
    }
    
}
