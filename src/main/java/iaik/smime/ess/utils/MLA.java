package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.Attributes;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.SigningTime;
import iaik.smime.CryptoContent;
import iaik.smime.SMimeContent;
import iaik.smime.SMimeUtil;
import iaik.smime.SignedContent;
import iaik.smime.attributes.MSOEEncryptionKeyPreference;
import iaik.smime.attributes.SMIMEEncryptionKeyPreference;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.EntityIdentifier;
import iaik.smime.ess.MLData;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.MLReceiptPolicy;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

/**
 * This class manages, creates and resolves ESSLayers. ESSLayers are the
 * internal representation of the signature and/or encryption layers of a
 * message.
 * <p>
 * An instance of this class can be used to model a mail list agent.
 * </p>
 * 
 */
public class MLA {

	/**
	 * The security label handler of this MLA.
	 */
	private SecurityLabelHandler securityLabelHandler;

	/**
	 * This is the MLReceiptPolicy which will be included in the MLData
	 * of the MLExpansionHistory attribute of the SignerInfo which is
	 * created when signing a message.
	 */
	private MLReceiptPolicy receiptPolicy;

	/**
	 * The {@link EntityIdentifier EntityIdentifier} which identfies this maillist agent.
	 */
	private EntityIdentifier entityIdentifier;

	/**
	 * The key database handed to the resolved ESSLayers.
	 */
	private KeyDatabase keyDatabase;

	/**
	 * The encryption information (originator info, recipient infos, algorithm
	 * and recipient index) used to expand an enveloped layer when signing.
	 */
	private OriginatorAndRecipients encryptionInfo;

	/**
	 * The certificate database handed to the resolved ESSLayers.
	 */
	private CertificateDatabase certificateDatabase;

	/**
	 * The flag used to specify if the strict mode should be used.
	 */
	private boolean stopOnInvalidSignature = true;

	/**
	 * The debugWriter_ is used to include debugging statements into the
	 * execution of your methods. The debugID_ String can be used to
	 * identify the debugging context in case there exist multiple debugging
	 * contexts, per MLA instance or for the same MLA instance.
	 */
	protected PrintWriter debugWriter_;
	protected String debugID_;


	/**
	 * Creates a new <tt>MLA</tt> instance without an entity identifier.
	 */
	public MLA() {
	}

	/**
	 * Creates a new <tt>MLA</tt> instance using the given entity identifier.
	 *
	 * @param entityIdentifier
	 *           the <tt>EntityIdentifier</tt> instance which identifies
	 *           this maillist agent.
	 */
	public MLA(EntityIdentifier entityIdentifier) {
		this();
		this.entityIdentifier = entityIdentifier;
	}

	/**
	 * Helper method for creating a new signed outer layer for the given layers.
	 *
	 * @param signerInfo
	 *           the SignerInfo to be used to sign a message. Can be <code>null</code>.
	 * @param signerKey
	 *           the signer's private key.
	 * @param signingTime
	 *           the signing time included as signed attribute.
	 * @param signerCertificate
	 *           the certificate of the signer.
	 * @param otherCertificates
	 *           additional certificates to be included in this SignedData.
	 * @param digestAlgorithm
	 *           the value for the "DigestAlgorithmIdentifiers" field of the SignedData structure.
	 * @param signatureAlgorithm
	 *           the value for the "DigestEncryptionAlgorithmIdentifier" field of the SignedData structure.
	 *           Must be compatible with the signer's key.
	 * @param attributeCertificate
	 *           the certificate referenced by the SMIMEEncryptionKeyPreference attribute. Can be <code>null</code>.
	 * @param msoeCompatible
	 *           if true, a Microsoft Outlook(TM) compatible signature is created.
	 *           In this case, the MSOEEncryptionKeyPreference attribute is added to the signed attributes.
	 * @param opaqueSigning
	 *           build opaque signature structure?
	 * @param existingLayers
	 *           the existing layers to be signed.
	 *
	 * @exception ESSException
	 *               if the signed outer layer cannot be parsed or the content to be signed cannot be set.
	 * @exception SignatureException
	 *               if not all signatures of the signed outer layer are valid.
	 */
	private SignedContent buildSignedContent(SignerInfo signerInfo, PrivateKey signerKey, Date signingTime,
			X509Certificate signerCertificate, X509Certificate[] otherCertificates, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
			X509Certificate attributeCertificate, boolean msoeCompatible, boolean opaqueSigning, ESSLayers existingLayers) throws ESSException,
			CodingException, MessagingException, SignatureException, NoSuchAlgorithmException {
		String debugIDString = debugID_;
		String contextString = null;
		// The layers' context name is used as the debug prefix, qualified by debugID_ when that is
		// set. Without a context name, debugID_ alone is used, possibly null.
		if ((existingLayers != null) && ((contextString = existingLayers.getContextName()) != null)) {
			if (debugIDString != null)
				contextString = debugIDString + "(" + contextString + ")";
		}
		else
			contextString = debugIDString;

		// sanity check 1
		if ((signerInfo == null) && ((signerKey == null) || (signerCertificate == null))) {
			String message = "Cannot create signature. ";
			if (signerKey == null) {
				message = message + "Missing private key of signer!";
				writeDebug(message, contextString, false);
				throw new NullPointerException(message);
			}
			else {
				message = message + "Missing signer certificate!";
				writeDebug(message, contextString, false);
				throw new NullPointerException(message);
			}
		}

		// sanity check 2: are there layers to sign?
		if ((existingLayers == null) || (existingLayers.getNumberOfLayers() == 0)) {
			String message = "Nothing to sign. No layers available.";
			writeDebug(message, contextString, false);
			throw new NullPointerException(message);
		}

		// The content type of each branch below must be set on this object before addSigner is
		// called.
		SignedContent result = new SignedContent(opaqueSigning);
		// avoid check for IAIK-S/MIME parts
		result.checkForSMimeParts(false);

		writeDebug("Prepare for signing...", contextString, false);

		// check for a signed outer layer in order to propagate attributes
		SignedESSLayer signedOuterLayer = null;
		writeDebug("Searching for signed outer layer.", contextString, false);
		// The outer layer's attributes are carried into the new signature, so its signatures are
		// checked first. This check throws regardless of the stopOnInvalidSignature flag.
		if (existingLayers.getIndexOfOuterSignedLayer() != -1) {
			writeDebug("Detected signed outer layer", contextString, false);
			signedOuterLayer = (SignedESSLayer) existingLayers.getLayerAtIndex(existingLayers.getIndexOfOuterSignedLayer());
			writeDebug("Check signatures of signed outer layer", contextString, false);
			if (!signedOuterLayer.allSignaturesValid()) {
				String message = "Signature verfication problem: "
						+ "not all signatures in signed outer layer are valid.";
						writeDebug(message + " Check the corresponding SignerInfoVerificationResult.", contextString, false);
						throw new SignatureException(message);
			}
		}
		else
			writeDebug("No signed outer layer present.", contextString, false);

		writeDebug("Searching for enveloped layer.", contextString, false);
		// An enveloped layer takes precedence as the content to sign. Even so, the signed outer
		// layer found above still supplies the attributes to carry over.
		if (existingLayers.getIndexOfEnvelopedLayer() != -1) {
			// try to expand
			writeDebug("Detected enveloped layer. Trying to expand.", contextString, false);

			// Expansion needs the data set by setEncryptionInfo. Without it, signing any message
			// that has an enveloped layer fails here.
			if (encryptionInfo == null) {
				String message = "Cannot expand enveloped layer. "
						+ "Missing required encryption info.";
						throw new NullPointerException(message);
			}

			// expand the enveloped layer using the stored encryption info
			EnvelopedESSLayer el = (EnvelopedESSLayer) existingLayers.getLayerAtIndex(existingLayers
					.getIndexOfEnvelopedLayer());
			// The index chooses which RecipientInfo of the stored list is used for the expansion.
			SMimeContent newContent = el.expand(encryptionInfo.getOriginatorInfo(), encryptionInfo.getRecipientInfos(), encryptionInfo
					.getAlgorithmID(), encryptionInfo.getIndex());

			result.setContent(newContent, newContent.getContentType());
		}
		else {
			writeDebug("No enveloped layer included.", contextString, false);
			if (signedOuterLayer != null) {
				// if a signed outer layer is available, use its content
				writeDebug("Signing content of original outer layer.", contextString, false);
				// The content under the old outer signature is signed again. Its attributes and
				// history are carried into the new signature by createSignedAttributes, not by
				// wrapping the old signed part.
				DataHandler dh = signedOuterLayer.getDataHandler();
				result.setDataHandler(dh);
			}
			else {
				writeDebug("No signed outer layer, no enveloped layer. " + "Signing outermost layer.", contextString, false);
				// sign the outermost layer
				ESSLayer outermost = existingLayers.getOutermostLayer();
				DataHandler dh = outermost.getDataHandler();
				if (dh != null)
					result.setDataHandler(dh);
				else {
					// Without a DataHandler, the content type must come from the content object
					// itself. It is looked up in the order Part, CryptoContent, Multipart.
					Object o = null;
					try {
						o = outermost.getContent();
					} catch (IOException ioe) {
						throw new MessagingException("Error accessing content of outermost layer: " + ioe.getMessage());
					}
					// could be a Part, CryptoContent or a Multipart
					if (o instanceof Part) {
						Part p = (Part) o;
						result.setContent(o, p.getContentType());
					}
					else if (o instanceof CryptoContent) {
						CryptoContent cc = (CryptoContent) o;
						result.setContent(o, cc.getContentType());
					}
					else if (o instanceof Multipart) {
						Multipart mp = (Multipart) o;
						// A Multipart carries its own content type, so none is passed.
						result.setContent(mp);
					}
					else
						// this should not happen
						throw new ESSException("Cannot set signed content; " + "missing content type information!");
				}
			}
		}

		// A null array is passed through unchanged.
		result.setCertificates(otherCertificates);

		// now sign the *new outer layer*
		writeDebug("Sign new outer layer.", contextString, false);
		// A caller-supplied SignerInfo is added as is. No attributes are built for it, so it gets
		// no MLExpansionHistory or receipt policy from this MLA, and signerKey and the algorithms
		// are not used.
		if (signerInfo == null) {
			try {
				// The receipt policy passed on is the one currently set on this MLA, possibly
				// null.
				Attribute[] signedAttributes = createSignedAttributes(signedOuterLayer, signingTime, receiptPolicy, attributeCertificate,
						msoeCompatible, contextString);
				result.addSigner(signerKey, signerCertificate, digestAlgorithm, signatureAlgorithm, signedAttributes);
			} catch (CodingException ce) {
				writeDebug("Attribute encoding error: " + ce.getMessage(), contextString, false);
				throw ce;
			} catch (NoSuchAlgorithmException nsa) {
				writeDebug("Error creating SignerInfo: Algorithm not supported: " + nsa.toString(), contextString, false);
				throw nsa;
			}
		}
		else
			result.addSigner(signerInfo);

		writeDebug("Done. Message signed.", contextString, false);
		return result;
	}

	/**
	 * A convenience method for writing single-line debugging statements.
	 *
	 * @param message
	 *           the debug statement as <tt>String</tt>.
	 * @param prefix
	 *           the prefix for the debug statement.
	 */
	private void debug(String message, String prefix) {
		writeDebug(message, prefix, false);
	}

	/**
	 * This is used to write a debugging statement to the debugWriter_.
	 * If multiLine is set, the statement is split at its line breaks and
	 * each line is written separately; all but the first line are indented.
	 * If the debugWriter_ is null, this method performs a NOP.
	 *
	 * @param value
	 *           the debug statement.
	 * @param contextString
	 *           an String for identifying the debugging context.
	 * @param multiLine
	 *           <tt>true</tt> if the debugging statement spans multiple lines.
	 */
	private void writeDebug(String value, String contextString, boolean multiLine) {
		if (debugWriter_ != null) {
			if (multiLine) {
				// With multiLine set, value needs at least one character other than a line break,
				// as the first token is read unconditionally. Blank lines are dropped by the
				// tokenizer.
				StringTokenizer st = new StringTokenizer(value, "\n");
				String first = st.nextToken();
				debugWriter_.println(((contextString == null) ? "" : contextString + ": ") + first);
				// Continuation lines are indented by one extra space after the prefix.
				while (st.hasMoreTokens())
					debugWriter_.println(((contextString == null) ? "" : contextString + ": ") + " " + st.nextToken());
			}
			else
				debugWriter_.println(((contextString == null) ? "" : contextString + ": ") + value);
		}
	}

	/**
	 * Merges the given GeneralNames arrays and removes duplicates.
	 *
	 * @param list1
	 *           the first array.
	 * @param list2
	 *           the second array.
	 *
	 * @return the merges GeneralNames array.
	 */
	private static GeneralNames[] mergeGeneralNames(GeneralNames[] list1, GeneralNames[] list2) {
		// Neither array may be null. Only entries of list2 are checked against what is already
		// collected, using equals. Duplicates inside list1 are kept: {a,a} and {a,b} give {a,a,b}.
		Vector v = new Vector(list1.length + list2.length);
		for (int i = 0; i < list1.length; i++)
			v.addElement(list1[i]);

		for (int i = 0; i < list2.length; i++)
			if (!v.contains(list2[i]))
				v.addElement(list2[i]);

		GeneralNames[] result = new GeneralNames[v.size()];
		v.copyInto(result);
		return result;
	}

	/**
	 * Creates the set of signed attributes for the new signature.
	 *
	 * @param outerSignedLayer
	 *           the signed ESS layer containing the old attributes, or <code>null</code>
	 *           if there is no signed outer layer.
	 * @param signingTime
	 *           the signing time included as signed attribute.
	 * @param receiptPolicy
	 *           the MLReceiptPolicy used in this MLExpansionHistory
	 *           attribute. Can be null.
	 * @param attrCert
	 *           the certificate referenced by the SMIMEEncryptionKeyPreference attribute.
	 *           Can be null.
	 * @param setMSOECompatibility
	 *           if true, the MSOEEncryptionKeyPreference is also added to
	 *           the attributes.
	 * @param context
	 *           for debugging purposes only.
	 *
	 * @return the created attributes as Attribute array as defined in
	 *         {@link iaik.asn1.structures.Attributes#toArray() Attributes.toArray()}.
	 *
	 * @exception CodingException
	 *               if encoding of the signer info attributes fails.
	 * @exception ESSException
	 *               if the signed outer layer cannot be parsed.
	 */
	protected Attribute[] createSignedAttributes(SignedESSLayer outerSignedLayer, Date signingTime, MLReceiptPolicy receiptPolicy,
			X509Certificate attrCert, boolean setMSOECompatibility, String context) throws CodingException, ESSException {

		Attributes result = new Attributes();
		MLExpansionHistory mleh = null;
		writeDebug("Create set of attributes to be included in signature.", context, false);

		if (outerSignedLayer != null) {
			writeDebug("Signed outer layer is present. Copying attributes.", context, false);
			// copy all attributes except the ones created anew below

			SignerInfo signerInfo = null;
			try {
				// Only the first SignerInfo of the outer layer supplies attributes; any further
				// signers are ignored. Any failure while reading it, including an empty signer
				// array, is reported as an ESSException.
				signerInfo = ((SignedContent) outerSignedLayer.getContent()).getSignerInfos()[0];
			} catch (Exception e) {
				String message = "Error parsing signed outer layer: " + e.toString();
				writeDebug(message, context, false);
				throw new ESSException(message);
			}

			Attribute[] old = signerInfo.getSignedAttributes(); // attributes of the first signer
			if (old != null) {
				for (int i = 0; i < old.length; i++) {
					Attribute attr = old[i];
					ObjectID type = attr.getType();
					// An existing history is reused rather than copied. When the decoded value
					// already is an MLExpansionHistory, the addMLData call below extends that same
					// object held by the outer signer's attribute. Otherwise a new instance is
					// parsed from its ASN.1 form.
					if (type.equals(ObjectID.mlExpandHistory)) { // handle History separately below
						AttributeValue av = attr.getAttributeValue();
						if (av != null) {
							mleh = (av instanceof MLExpansionHistory)
							? (MLExpansionHistory) av
									: new MLExpansionHistory(av.toASN1Object());
						}
					}
					else if (type.equals(ObjectID.messageDigest) ||
							type.equals(ObjectID.signingTime) ||
							type.equals(ObjectID.smimeCapabilities) ||
							type.equals(ObjectID.encrypKeyPref) ||
							type.equals(MSOEEncryptionKeyPreference.oid))
						continue;
					else { // copy the others
						writeDebug("Copy " + type.getName() + " attribute", context, false);
						result.addAttribute(attr);
					}
				}
			}
		}

		writeDebug("Add SigningTime attribute.", context, false);
		// A null signingTime yields the current time.
		SigningTime st = (signingTime == null) ? (new SigningTime()) : (new SigningTime(signingTime));
		result.addAttribute(new Attribute(st));

		writeDebug("Add SMimeCapabilities attribute", context, false);
		result.addAttribute(new Attribute(SMimeUtil.makeSMIMECapabilitiesAttribute()));

		// Key preference attributes are added only with an attribute certificate. The MSOE variant
		// is never added without one, even when setMSOECompatibility is true.
		if (attrCert != null) {
			writeDebug("Add SMIMEEncryptionKeyPreference attribute", context, false);
			IssuerAndSerialNumber attrCertId = new IssuerAndSerialNumber(attrCert);
			Attribute attrForCert = new Attribute(new SMIMEEncryptionKeyPreference(attrCertId));
			result.addAttribute(attrForCert);

			// if user wants Outlook compatibility
			if (setMSOECompatibility) {
				writeDebug("Add MSOEEncryptionKeyPreference attribute", context, false);
				Attribute msoeForCert = new Attribute(new MSOEEncryptionKeyPreference(attrCertId));
				result.addAttribute(msoeForCert);
			}
		}

		// now handle the MLExpansionHistory
		writeDebug("Add MLExpansionHistory attribute", context, false);

		// Signing with a key requires an entity identifier. An MLA built with the no-argument
		// constructor always fails here on that path.
		if (entityIdentifier == null) {
			String message = "Cannot create MLData; " + "missing mail list identifier!";
			writeDebug("Error: " + message, context, false);
			throw new NullPointerException(message);
		}

		// A null signingTime means the current time. The clock is read separately here and for the
		// SigningTime attribute, so the two values may differ slightly.
		MLData mlData = new MLData(entityIdentifier, (signingTime == null) ? (new Date()) : signingTime);

		// if there has been an old MLExpansionHistory found, extend it
		if (mleh != null) {
			writeDebug("Update MLExpansionHistory attribute from outer layer", context, false);
			MLData lastMLData = mleh.getLastMLData();
			MLReceiptPolicy newPolicy = mergeMLReceiptPolicies(lastMLData.getMLReceiptPolicy(), receiptPolicy, context);
			mlData.setMLReceiptPolicy(newPolicy);
			// This appends the new MLData after the previous entries, so the history grows by one
			// entry per expansion. The receipt policy of this entry is derived from the last
			// entry's policy, not from the policies of earlier entries.
			mleh.addMLData(mlData);
		}
		else {
			writeDebug("Create new MLExpansionHistory attribute", context, false);
			// Without an earlier history, the policy is used as given, possibly null, and the
			// history starts with this single MLData.
			mlData.setMLReceiptPolicy(receiptPolicy);
			mleh = new MLExpansionHistory(mlData);
		}

		MLExpansionHistory mleValue = mleh;
		result.addAttribute(new Attribute(mleValue));

		Attribute[] altResult = result.toArray();
		return altResult;
	}


	/**
	 * Create signed content for existing layers. This means add another layer using an existing
	 * SignerInfo.
	 *
	 * @param signerInfo
	 *           the signer info to be used.
	 * @param otherCertificates
	 *           the X.509 certificates to include in the signature. Can be <code>null</code>.
	 * @param opaqueSigning
	 *           build opaque signature structure?
	 * @param existingLayers
	 *           the existing layers to be signed.
	 *
	 * @return the SignedContent holding the standard structure of the new SignedData.
	 * @exception ESSException
	 *               if the content to be signed cannot be set.
	 * @exception CodingException
	 *               if an encoding error occurs.
	 * @exception MessagingException
	 *               if the content of the outermost layer cannot be accessed.
	 * @exception SignatureException
	 *               if not all signatures of the signed outer layer are valid.
	 * @exception NoSuchAlgorithmException
	 *               if a requested algorithm is not supported.
	 * @exception NullPointerException
	 *               if required information is missing.
	 */
	public SignedContent createSignedContent(SignerInfo signerInfo, X509Certificate[] otherCertificates, boolean opaqueSigning,
			ESSLayers existingLayers) throws ESSException, CodingException, MessagingException, SignatureException, NoSuchAlgorithmException {
		// Only the SignerInfo path is taken, so all key-related arguments are null.
		return buildSignedContent(signerInfo, null, null, null, otherCertificates, null, null, null, false, opaqueSigning, existingLayers);
	}

	/**
	 * Create signed content for existing layers. This means add another layer signed with the
	 * given key and certificate.
	 *
	 * @param signerKey
	 *           The signer's private key. This is mandatory.
	 * @param signingTime
	 *           The signing time for the new signature. If null, the current time is used.
	 * @param signerCertificate
	 *           The signing certificate for the signature. This is mandatory.
	 * @param otherCertificates
	 *           The X.509 certificates to include in the signature. Can be <code>null</code>.
	 * @param digestAlgorithm
	 * 		value for the DigestAlgorithmIdentifiers field of the SignedData structure.
	 * @param signatureAlgorithm
	 *           The value for the DigestEncryptionAlgorithmIdentifier field of the SignedData
	 * 		      structure. Must be compatible with the signer's key.
	 * @param attributeCertificate
	 * 		the certificate referenced by the SMIMEEncryptionKeyPreference attribute. Can be <code>null</code>.
	 * @param msoeCompatible
	 *           if true, a Microsoft Outlook(TM) compatible signature is created. In this case, the
	 * 		MSOEEncryptionKeyPreference attribute pointing to the attribute certificate is added to
	 * 		the signed attributes.
	 * @param opaqueSigning
	 * 		build opaque signature structure?
	 * @param existingLayers
	 *           the existing layers to be signed.
	 *
	 * @return the SignedContent holding the standard structure of the new SignedData.
	 *
	 * @exception ESSException
	 *               if the signed outer layer cannot be parsed or the content to be signed cannot be set.
	 * @exception CodingException
	 *               if encoding of the signed attributes fails.
	 * @exception MessagingException
	 *               if the content of the outermost layer cannot be accessed.
	 * @exception SignatureException
	 *               if not all signatures of the signed outer layer are valid.
	 * @exception NoSuchAlgorithmException
	 *               if a requested algorithm is not supported.
	 * @exception NullPointerException
	 *               if required information is missing.
	 */
	public SignedContent createSignedContent(PrivateKey signerKey, Date signingTime, X509Certificate signerCertificate,
			X509Certificate[] otherCertificates, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, X509Certificate attributeCertificate,
			boolean msoeCompatible, boolean opaqueSigning, ESSLayers existingLayers) throws ESSException, CodingException, MessagingException,
			SignatureException, NoSuchAlgorithmException {
		// A null SignerInfo selects the path that builds new signed attributes.
		return buildSignedContent(null, signerKey, signingTime, signerCertificate, otherCertificates, digestAlgorithm, signatureAlgorithm,
				attributeCertificate, msoeCompatible, opaqueSigning, existingLayers);
	}

	/**
	 * Getter for the certificate database managed by this <tt>MLA</tt>
	 * instance.
	 *
	 * @return the certificate database managed by this <tt>MLA</tt>
	 *         instance. Can be null.
	 */
	public CertificateDatabase getCertificateDatabase() {
		return certificateDatabase;
	}

	/**
	 * Getter for the key database managed by this <tt>MLA</tt> instance.
	 *
	 * @return the key database managed by this <tt>MLA</tt> instance.
	 *         Can be null.
	 */
	public KeyDatabase getKeyDatabase() {
		return keyDatabase;
	}

	/**
	 * Return the MLReceiptPolicy used to include in this posted message, or
	 * null if there is no one set.
	 *
	 * @return the MLReceiptPolicy used to include in this posted message, or
	 *         null if there is no one set.
	 */
	public MLReceiptPolicy getMLReceiptPolicy() {
		return receiptPolicy;
	}

	/**
	 * Getter for the security handler managed by this MLA.
	 *
	 * @return the security handler managed by this MLA.
	 *         Can be <code>null</code>.
	 */
	public SecurityLabelHandler getSecurityLabelHandler() {
		return securityLabelHandler;
	}

	/**
	 * Getter for the flag specifying if the processing stops in case at least one invalid signature occurs.
	 *
	 * @return true if the strict mode is on, false otherwise.
	 */
	public boolean getStopOnInvalidSignature(){
		return stopOnInvalidSignature;
	}


	/**
	 * Helper method used to merge the old and new MLReceiptPolicies. This method is used if
	 * a posted message has already been expanded by a maillist.
	 *
	 * @param mlrp1
	 *           MLReceiptPolicy A is the policy from the preceding distribution(s) of the
	 * 		message, taken from the last MLData of the MLExpansionHistory attribute found
	 * 		in the signed outer layer.
	 * @param mlrp2
	 *           MLReceiptPolicy B is the policy from this list's current distribution.
	 * @param context
	 *           for debugging purposes only.
	 *
	 * @return The MLReceiptPolicy for B. If both are given and any of them is NONE, the result
	 *         is NONE. If only one is given, a copy of it is returned; if none is given,
	 *         <tt>null</tt> is returned.
	 */
	protected MLReceiptPolicy mergeMLReceiptPolicies(MLReceiptPolicy mlrp1, MLReceiptPolicy mlrp2, String context) {
		/*---------------------------
		 * These are the combinations (A+B); rightside is the result.
		 * NONE+any            -> NONE
		 * any+NONE            -> NONE
		 * any+INSTEAD         -> INSTEAD_OF with the recipients of B
		 * INSTEAD+IN_ADDI     -> INSTEAD_OF with the recipients of A and B
		 * IN_ADDI+IN_ADDI     -> IN_ADDITION_TO with the recipients of A and B
		 *
		 * Policy values: 0 = NONE, 1 = INSTEAD_OF, 2 = IN_ADDITION_TO
		 *---------------------------
		 */
		MLReceiptPolicy result = null;

		writeDebug("Create new MLReceiptPolicy for B by merging MLReceiptPolicies from A and B.", context, false);

		// avoid original object to be changed somewhere else
		MLReceiptPolicy policyB = null;
		// Both inputs are cloned so that the returned policy never is one of the caller's objects.
		if (mlrp2 != null)
			policyB = (MLReceiptPolicy) mlrp2.clone();

		MLReceiptPolicy policyA = null;
		if (mlrp1 != null)
			policyA = (MLReceiptPolicy) mlrp1.clone();

		// Worked cases: A=IN_ADDITION_TO{x}, B=IN_ADDITION_TO{x,y} gives IN_ADDITION_TO{x,y}.
		// A=INSTEAD_OF{x}, B=IN_ADDITION_TO{y} gives INSTEAD_OF{x,y}. Any non-NONE A with
		// B=INSTEAD_OF{y} gives INSTEAD_OF{y}. Either side NONE gives NONE with no recipient list.
		if ((policyA != null) && (policyB != null)) {
			int typeA = policyA.getValue();
			int typeB = policyB.getValue();
			// Policy values: 0 is NONE, 1 is INSTEAD_OF, 2 is IN_ADDITION_TO.
			if ((typeA == 0) || (typeB == 0)) {
				writeDebug("MLReceiptPolicy will be NONE.", context, false);
				result = new MLReceiptPolicy(0);
			}
			else if (typeB == 1) {
				// B = instead, no matter what A is
				writeDebug("MLReceiptPolicy will be INSTEAD_OF.", context, false);
				result = new MLReceiptPolicy(1);
				result.setRecipientList(policyB.getRecipientList());
			}
			else { // B=IaT
				// Any typeB other than 0 or 1 is handled as IN_ADDITION_TO here. Likewise any
				// typeA other than 0 or 1 is handled as IN_ADDITION_TO.
				if (typeA == 1) {
					writeDebug("MLReceiptPolicy will be INSTEAD_OF(INSTEAD_OF(A) + IN_ADDITION_TO(B)", context, false);
					result = new MLReceiptPolicy(1);
				}
				else { // A=IaT
					writeDebug("MLReceiptPolicy will be IN_ADDITION_TO(IN_ADDITION_TO(A)" + " + IN_ADDITION_TO(B)", context, false);
					result = new MLReceiptPolicy(2);
				}
				// Both recipient lists must be non-null here, because mergeGeneralNames reads
				// their lengths. The entries of A come first, followed by the entries of B that
				// are not already present.
				result.setRecipientList(mergeGeneralNames(policyA.getRecipientList(), policyB.getRecipientList()));
			}
		}
		else if (policyA != null) {
			writeDebug("New MLReceiptPolicy for B adopted from A", context, false);
			// With no policy of its own, this distribution inherits the previous list's policy
			// unchanged, as a copy. A null B therefore never resets an earlier policy.
			result = policyA;
		}
		else {
			writeDebug("MLReceiptPolicy for B not changed", context, false);
			result = policyB; // could be null
		}

		return result; // could be null
	}

	/**
	 * Resolves all ESS layers by this MLA instance from an existing Part.
	 * <p>
	 * This is equivalent to <code>resolve(part, null)</code>.
	 * </p>
	 *
	 * @param part
	 *           the Part instance used as the
	 *           outermost layer.
	 *
	 * @return the ESSLayers instance representing the ESS layers included in the
	 *         given Part.
	 *
	 * @exception ESSLayerException
	 *               if anything goes wrong during parsing of the message.
	 */
	public ESSLayers resolve(Part part) throws ESSLayerException {
		return resolve(part, null);
	}

	/**
	 * Resolves all ESS layers by this MLA instance from an existing Part.
	 * <p>
	 * The new ESSLayers instance gets the debug settings, key database, certificate
	 * database and strict mode of this MLA.
	 * </p>
	 *
	 * @param part
	 *           the javax.mail.Part instance used as the
	 *           outermost layer.
	 * @param prefix
	 *           a name identifying the resolved layers in the debug output.
	 *           Can be null.
	 *
	 * @return the ESSLayers instance representing the ESS layers backed by this MLA included in the
	 *         given Part.
	 *
	 * @exception ESSLayerException
	 *               if anything goes wrong during parsing of the message.
	 */
	public ESSLayers resolve(Part part, String prefix) throws ESSLayerException {

		// The resolved layers receive the current settings of this MLA. Later calls to its setters
		// replace the fields only, so layers already returned keep what they were given.
		ESSLayers result = new ESSLayers(entityIdentifier);
		result.setLogContext(debugID_, prefix, debugWriter_);
		result.setKeyDatabase(keyDatabase);
		result.setCertificateDatabase(certificateDatabase);
		result.setStrictMode(stopOnInvalidSignature);

		// Parsing runs last so that it already uses the databases and strict mode set above.
		result.searchLayers(part);

		return result;
	}

	/**
	 * Setter for the certificate database.
	 * <p>
	 * The certificate database is handed to the ESSLayers created by the resolve methods.
	 * </p>
	 *
	 * @param database
	 *           the CertificateDatabase to be used by this <tt>MLA</tt> instance.
	 */
	public void setCertificateDatabase(CertificateDatabase database) {
		certificateDatabase = database;
	}

	/**
	 * Sets the output stream used for log messages.
	 *
	 * @param debugID
	 *           the <tt>String</tt> used for identification of the debugging context.
	 *           Can be null.
	 * @param debugStream
	 *           the <tt>OutputStream</tt> used for writing
	 *           debugging statements.
	 */
	public void setDebugStream(String debugID, OutputStream debugStream) {
		debugID_ = debugID;
		// A null stream switches debug output off. Otherwise every println is flushed at once.
		if (debugStream == null)
			debugWriter_ = null;
		else
			debugWriter_ = new PrintWriter(debugStream, true); // autoflush
	}

	/**
	 * Sets the encryption information used to expand an enveloped layer
	 * when signing.
	 *
	 * @param originatorInfo
	 *           the OriginatorInfo of the encrypted form.
	 * @param recipientInfos
	 *           the list of RecipientInfo objects of the
	 *           encrypted form.
	 * @param algorithmId
	 *           the algorithm ID describing the encryption
	 *           algorithm.
	 * @param index
	 *           the index specifying which RecipientInfo to use.
	 */
	public void setEncryptionInfo(OriginatorInfo originatorInfo, RecipientInfo[] recipientInfos, AlgorithmID algorithmId,
			int index) {
		// Each call replaces the whole encryption info set before.
		encryptionInfo = new OriginatorAndRecipients(originatorInfo, recipientInfos, algorithmId, index);
	}

	/**
	 * Set the key database to use.
	 *
	 * @param database
	 *           the key database to use.
	 */
	public void setKeyDatabase(KeyDatabase database) {
		keyDatabase = database;
	}

	/**
	 * Setter for the MLReceiptPolicy to be included in the MLData
	 * instance generated during signing.
	 *
	 * @param policy
	 *           the MLReceiptPolicy to be used.
	 */
	public void setMLReceiptPolicy(MLReceiptPolicy policy) {
		receiptPolicy = policy;
	}

	/**
	 * Associates the given security label handler with this MLA instance.
	 *
	 * @param securityLabelHandler
	 *           the security label handler to be associated with this MLA instance.
	 */
	public void setSecurityLabelHandler(SecurityLabelHandler securityLabelHandler) {
		this.securityLabelHandler = securityLabelHandler;
	}

	/**
	 * Setter for the flag specifying if the processing stops in case at least one invalid signature occurs.
	 * By default, the processing stops. The flag is handed to the ESSLayers created by the resolve methods.
	 *
	 * @param stopOnError
	 *           if true, then the processing stops in case at least one invalid signature occurs.
	 */
	public void setStopOnInvalidSignature(boolean stopOnError){
		stopOnInvalidSignature = stopOnError;
	}

	/**
	 * This method returns a String representation of this MLA instance; for debugging purposes.
	 * It contains the entity identifier of the owner, if set.
	 *
	 * @return a String representation of this MLA instance.
	 */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		// Without an entity identifier, the result is an empty string.
		if (entityIdentifier != null)
			result.append("Owner: " + entityIdentifier + "\n");
		return result.toString();
	}
}
