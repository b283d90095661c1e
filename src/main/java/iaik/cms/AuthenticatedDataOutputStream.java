package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.utils.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

public class AuthenticatedDataOutputStream extends OutputStream {

	/**
	 * Mode where content is not encapsulated.
	 */
	public final static int EXPLICIT = 2;

	/**
	 * Mode where content is encapsulated.
	 */
	public final static int IMPLICIT = 1;

	private static boolean debugMode = (DebugCMS.getDebugMode() && AuthenticatedDataOutputStream.debugMode);

	/**
	 * OriginatorInfo.
	 */
	private OriginatorInfo originatorInfo;

	/**
	 * The generated or supplied MAC key.
	 */
	private SecretKey macKey;

	/**
	 * The stream providing MAC computation.
	 */
	private OutputStreamMacEngine macEngine;

	/**
	 * Indicates if the header has already been written.
	 */
	private boolean headerWritten;

	/**
	 * The stream providing digest computation.
	 */
	private OutputStreamHashEngine hashEngine;

	/**
	 * CMS syntax version.
	 */
	private int version = 0;

	/**
	 * RecipientInfos collection.
	 */
	private Vector recipientInfos = new Vector();

	/**
	 * Auth. attributes.
	 */
	private CMSAttributes authenticatedAttributes = new CMSAttributes();

	/**
	 * Unauth. attributes.
	 */
	private CMSAttributes unauthenticatedAttributes = new CMSAttributes();

	/**
	 * Mode specifying are the contents encapsulated (IMPLICIT) or external
	 * (EXPLICIT).
	 */
	private int mode = IMPLICIT;

	/**
	 * Is the Mac supplied by the caller.
	 */
	boolean macSupplied = false;

	/**
	 * Handling of close events. If set, each close event will close also the
	 * underlying outputstream. Default is true.
	 */
	private boolean passThroughClose = true;

	/**
	 * The encapsulated content type.
	 */
	private ObjectID contentType;

	/**
	 * The stream representing the encapsulated content destination.
	 */
	private OutputStream contentStream;

	/**
	 * The Mac algorithm.
	 */
	private AlgorithmID macAlgorithm;

	/**
	 * The Mac key size.
	 */
	private int macKeySize;

	/**
	 * Mac algorithm parameters if any needed.
	 */
	private AlgorithmParameterSpec macParameters;

	/**
	 * The digest algorithm.
	 */
	private AlgorithmID digestAlgorithm;

	/**
	 * The security provider used to create ciphers.
	 */
	private SecurityProvider securityProvider;

	/**
	 * The stream through which the contents are fed to the Mac engine.
	 */
	private OutputStream dataStream;

	/**
	 * Holds the MAC if it is assigned by the caller.
	 */
	private byte[] mac;

	boolean keyGenerated;

	/**
	 * The default constructor
	 */
	private AuthenticatedDataOutputStream() {
	}

	/**
	 * Convenience constructor for using key and parameters generated internally.
	 * @param contentType
	 * @param contentStream
	 * @param macAlgorithm
	 * @param macKeySize
	 * @param macParameters
	 * @param mode
	 * @throws NoSuchAlgorithmException
	 */
	public AuthenticatedDataOutputStream(ObjectID contentType,
			OutputStream contentStream, AlgorithmID macAlgorithm, int macKeySize,
			AlgorithmParameterSpec macParameters, int mode)
			throws NoSuchAlgorithmException {
		this(contentType, contentStream, macAlgorithm, macKeySize, macParameters,
				null, mode, null);
	}

	/**
	 * Convenience constructor for using key and parameters generated internally.
	 * @param contentType
	 * @param contentStream
	 * @param macAlgorithm
	 * @param macKeySize
	 * @param macParameters
	 * @param mode
	 * @param securityProvider
	 * @throws NoSuchAlgorithmException
	 */
	public AuthenticatedDataOutputStream(ObjectID contentType,
			OutputStream contentStream, AlgorithmID macAlgorithm, int macKeySize,
			AlgorithmParameterSpec macParameters, int mode,
			SecurityProvider securityProvider) throws NoSuchAlgorithmException {
		this(contentType, contentStream, macAlgorithm, macKeySize, macParameters,
				null, mode, securityProvider);
	}

	/**
	 * Constructor for using key and parameters generated internally
	 * @param contentType
	 * @param contentStream
	 * @param macAlgorithm
	 * @param macKeySize
	 * @param macParameters
	 * @param digestAlgorithm
	 * @param mode
	 * @throws NoSuchAlgorithmException
	 */
	public AuthenticatedDataOutputStream(ObjectID contentType,
			OutputStream contentStream, AlgorithmID macAlgorithm, int macKeySize,
			AlgorithmParameterSpec macParameters, AlgorithmID digestAlgorithm,
			int mode) throws NoSuchAlgorithmException {
		this(contentType, contentStream, macAlgorithm, macKeySize, macParameters,
				digestAlgorithm, mode, null);
	}

	/**
	 * Constructor for using key and parameters generated internally
	 * @param contentType
	 * @param contentStream
	 * @param macAlgorithm
	 * @param macKeySize
	 * @param macParameters
	 * @param digestAlgorithm
	 * @param mode
	 * @param securityProvider
	 * @throws NoSuchAlgorithmException
	 */
	public AuthenticatedDataOutputStream(ObjectID contentType,
			OutputStream contentStream, AlgorithmID macAlgorithm, int macKeySize,
			AlgorithmParameterSpec macParameters, AlgorithmID digestAlgorithm,
			int mode, SecurityProvider securityProvider)
			throws NoSuchAlgorithmException {
		this();
		if (contentType == null) {
			throw new NullPointerException(
					"Encapsulated content type must not be null!");
		}
		if (macAlgorithm == null) {
			throw new NullPointerException("Mac algorithm must not be null!");
		}

		if ((mode != IMPLICIT) && (mode != EXPLICIT)) {
			throw new IllegalArgumentException("Illegal mode specification: " +
					mode + "! Expected " + IMPLICIT + " (implicit) or " +
					EXPLICIT + " (explicit)");
		}
		this.contentType = contentType;
		this.contentStream = contentStream;
		this.macAlgorithm = macAlgorithm;
		this.macKeySize = macKeySize;
		this.macParameters = macParameters;
		this.digestAlgorithm = digestAlgorithm;
		this.securityProvider=securityProvider;
		this.mode = mode;

		if (this.contentStream != null) {
			// initialize engines right now.
			initEngines(true);
		}
	}

	/**
	 * Constructor for using a MAC value supplied by the caller.
	 * @param contentType
	 * @param contentStream
	 * @param macAlgorithm
	 * @param mac
	 * @param digestAlgorithm
	 * @param mode
	 */
	public AuthenticatedDataOutputStream(ObjectID contentType,
			OutputStream contentStream, AlgorithmID macAlgorithm, byte[] mac,
			AlgorithmID digestAlgorithm, int mode) {
		this();
		if (contentType == null) {
			throw new NullPointerException(
					"Encapsulated content type must not be null!");
		}
		if (macAlgorithm == null) {
			throw new NullPointerException("Mac algorithm must not be null!");
		}

		if ((mode != IMPLICIT) && (mode != EXPLICIT)) {
			throw new IllegalArgumentException("Illegal mode specification: " +
					mode + "! Expected " + IMPLICIT + " (implicit) or " +
					EXPLICIT + " (explicit)");
		}
		this.contentType = contentType;
		this.contentStream = contentStream;
		dataStream = (mode == IMPLICIT) ? (new DataOutputStream(
				this.contentStream, false)) : new NullOutputStream();
		this.macAlgorithm = macAlgorithm;
		this.mac = mac;
		this.digestAlgorithm = digestAlgorithm;
		keyGenerated = false;
		this.mode = mode;
		macSupplied = true;
	}

	private void writeHeader() throws IOException {
		if (headerWritten) {
			return;
		}

		try {

			contentStream.write(new byte[] {});

			// version
			contentStream.write(DerCoder.encode(new INTEGER(version)));

			// originator info
			if ((originatorInfo != null) && (!originatorInfo.isEmpty())) {
				contentStream.write(DerCoder.encode(new CON_SPEC(0, originatorInfo
						.toASN1Object(), true)));
			}

			// encrypt the keys
			if (macKey != null) {
				Enumeration enumeration = recipientInfos.elements();
				while (enumeration.hasMoreElements()) {
					((RecipientInfo) enumeration.nextElement()).encryptKey(macKey);
				}
			}

			// RecipientInfos
			contentStream.write(DerCoder.encode(RecipientInfo
					.createRecipientInfos(recipientInfos)));

			// macAlgorithm
			contentStream.write(DerCoder.encode(macAlgorithm
					.toASN1Object()));

			if (digestAlgorithm != null) {
				contentStream.write(DerCoder
						.encode(new CON_SPEC(1, digestAlgorithm
								.toASN1Object(), true)));
			}

			contentStream.write(new byte[] {});

			// contentType
			contentStream.write(DerCoder.encode(contentType));

			if (mode == IMPLICIT) {
				contentStream.write(new byte[] {});
			}

			headerWritten = true;
		} catch (CMSException e) {
			throw new IOException(e.toString());
		}
	}


	private void initEngines(boolean generateKey)
			throws NoSuchAlgorithmException {
		if (macAlgorithm == null) {
			throw new NullPointerException("Cannot init Mac computation "
					+ "with null Mac algorithm!");
		}
		if (contentStream == null) {
			throw new NullPointerException("Cannot init Mac computation "
					+ "for null content data!");
		}

		SecurityProvider securityProvider = this.securityProvider;
		if (securityProvider == null) {
			securityProvider = SecurityProvider.getSecurityProvider();
		}

		if (generateKey) {
			macKey=securityProvider.generateKey(macAlgorithm, macKeySize);
			keyGenerated = true;
		}

		if (dataStream == null) {
			dataStream = (mode == IMPLICIT) ? (new DataOutputStream(contentStream,
					false))
					: new NullOutputStream();
		}

		if (digestAlgorithm != null) {
			hashEngine =
					securityProvider.getOutputStreamHashEngine(digestAlgorithm, dataStream);
			dataStream = hashEngine.getOutputStream();
		}
		else {
			try {
				macEngine = securityProvider.getOutputStreamMacEngine(macAlgorithm, macKey, macParameters, dataStream);
				dataStream = macEngine.getOutputStream();
			} catch (InvalidKeyException e) {
				throw new NoSuchAlgorithmException("Invalid Mac key: " +	e.getMessage());
			} catch (InvalidAlgorithmParameterException e) {
				throw new NoSuchAlgorithmException("Invalid Mac parameters: " + e.getMessage());
			}
		}
	}

	/**
	 * Stores a RecipientInfo
	 * @param recipientInfo
	 */
	public void addRecipientInfo(RecipientInfo recipientInfo) {
		if (recipientInfo.getSecurityProvider() == null) {
			recipientInfo.setSecurityProvider(securityProvider);
		}
		recipientInfos.addElement(recipientInfo);
	}
	public void close() throws IOException {
		writeHeader();
		dataStream.close();

		// terminating the inner OCTET_STRING in implicit mode
		if (mode == IMPLICIT) {
			contentStream.write(new byte[2]);
		}

		// terminating the encapsulated ContentInfo SEQUENCE.
		contentStream.write(new byte[2]);

		try {
			SET aas = null;
			if (authenticatedAttributes.size() > 0) {
				if (digestAlgorithm == null) {
					throw new NullPointerException(
							"Digest algorithm not allowed to be null when auth attributes are present!");
				}

				if (authenticatedAttributes
						.getAttribute(ObjectID.messageDigest) == null) {
					byte[] digest;
					if (hashEngine != null) {
						digest = hashEngine.getHash();
						authenticatedAttributes.addAttribute(new Attribute(
								new CMSMessageDigest(digest)));
					}
					else {
						throw new NullPointerException("Cannot calculate "
								+ "MessageDigest attribute! Digest engine not set!");
					}
				}
				aas = authenticatedAttributes.toAsn1SET(true);
				contentStream.write(DerCoder.encode(new CON_SPEC(2, aas, true)));
			}
			if (this.mac == null) {
				try {
					if ((this.macEngine != null) && (digestAlgorithm == null)) {
						this.mac = this.macEngine.getMac();
					}
					else {
						SecurityProvider securityProvider = this.securityProvider;
						if (securityProvider == null) {
							securityProvider = SecurityProvider.getSecurityProvider();
						}

						if (macKey == null) {
							throw new NullPointerException(
									"Cannot create MAC with null key!");
						}
					
						if (aas==null) {
							throw new NullPointerException(
									"Auth attributes have to be set if digest algorithm is present!");
						}
						byte[] aasToBeEncoded = DerCoder.encode(aas);
						mac= securityProvider.calculateMac(
								macAlgorithm, macKey, null, aasToBeEncoded);
					}
				} catch (Exception ex) {
					throw new CodingException("Mac calculation error: "
							+ ex.toString());
				}
			}

			contentStream.write(DerCoder.encode(new OCTET_STRING(
					this.mac)));

			if ((unauthenticatedAttributes != null)
					&& (unauthenticatedAttributes.size() > 0)) {
				try {
					contentStream.write(DerCoder.encode(new CON_SPEC(3,
							unauthenticatedAttributes.toAsn1SET(), true)));
				} catch (CodingException ex) {
					throw new IOException(ex.toString());
				}
			}

			// closing AuthenticatedData SEQUENCE
			contentStream.write(new byte[2]);

			if (passThroughClose) {
				contentStream.close();
			}
		} catch (CodingException e) {
			throw new IOException(e.toString());
		}
	}

	public void flush() throws IOException {
		writeHeader();
		this.dataStream.flush();
	}

	/**
	 * Retrieves authenticated attributes.
	 * @param oid
	 */
	public Attribute getAuthenticatedAttribute(ObjectID oid) {
		return authenticatedAttributes.getAttribute(oid);
	}

	/**
	 * Retrieves authenticated attributes.
	 * @return the authenticated attributes in a dense array.
	 */
	public Attribute[] getAuthenticatedAttributes() {
		return authenticatedAttributes.toArray();
	}


	/**
	 * Retrieves the message-digest attribute value.
	 * @return the message-digest attribute value.
	 * @exception CMSException if the attribute is absent or cannot be parsed.
	 */
	public byte[] getAuthenticatedDigest() throws CMSException {
		byte[] result = null;
		Attribute att = (Attribute) authenticatedAttributes.
				getAttribute(CMSMessageDigest.oid);
		if (att != null) {
			try {
				AttributeValue attValue = att.getAttributeValue();
				if (attValue != null) {
					CMSMessageDigest md = (attValue instanceof CMSMessageDigest) ? (CMSMessageDigest) attValue
							: new CMSMessageDigest(attValue.toASN1Object());
					result = md.getDigest();
				}
			} catch (CodingException ex) {
				throw new CMSException(
						"Error parsing MessageDigest attribute: "
								+ ex.getMessage());
			}
		}

		if (result == null) {
			throw new CMSException("Message digest not included"
					+ " in signed attributes!");
		}

		return result;
	}

	/**
	 * Retrieve the computed MAC value.
	 * @return the MAC value if the close() method was sucessfully called
	 * otherwise NULL.
	 */
	public byte[] getMac() {
		return this.mac;
	}

	/**
	 * Retrieves the security provider
	 * @return the security provider
	 */
	public SecurityProvider getSecurityProvider() {
		return this.securityProvider;
	}

	/**
	 * Retrieves the unauth. attributes.
	 * @param oid
	 */
	public Attribute getUnauthenticatedAttribute(ObjectID oid) {
		return unauthenticatedAttributes.getAttribute(oid);
	}

	/**
	 * Retrieves unauthenticated attributes.
	 * @return the unauthenticated attributes in a dense array.
	 */
	public Attribute[] getUnauthenticatedAttributes() {
		return unauthenticatedAttributes.toArray();
	}

	/**
	 * @return Returns the version.
	 */
    public int getVersion() {
		return version;
	}

	/**
	 * Returns whether this <code>DataOutputStream</code> will close the
	 * underlying outputstream if a <code> close() </code> is called.
	 * @return <code> true </code> if the underlying stream will be closed
	 * on a <code> close() </code>, <code> false </code> else.
	 */
	public boolean isPassThroughClose() {
		return passThroughClose;
	}


	/**
	 * Sets the authenticated attributes.
	 * @param attributes the authenticated attributes.
	 */
	public void setAuthenticatedAttributes(Attribute[] attributes) {
		if ((attributes != null) && (attributes.length > 0)) {
			if (this.digestAlgorithm == null) {
				throw new NullPointerException("Cannot set "
						+ "authenticated attributes. Digest algorithm is null!");
			}
			this.authenticatedAttributes = new CMSAttributes(attributes);
		}
		else {
			authenticatedAttributes.clearAll();
		}

		// don't remove the previously DER encoded MAC value.
		// it is used as check if the MAC has been set by the caller
		if (!macSupplied) {
			mac = null;
		}
	}

	/**
	 * @param originatorInfo The originatorInfo to set.
	 */
	public void setOriginatorInfo(OriginatorInfo originatorInfo) {
		this.version = 0;
		this.originatorInfo = originatorInfo;
		// set version
		if (this.originatorInfo != null) {

			if (this.originatorInfo.getRevocationInfoChoices()
					.containsOtherRevocationInfos()) {
				version = 3;
			}
			else {
				CertificateSet certificateSet = this.originatorInfo
						.getCertificateSet();
				if (certificateSet.containsOtherCertificates()) {
					version = 3;
				}
				else if (certificateSet.getAttributeCertificateType() == 2) {
					this.version = 1;
				}
			}
		}
	}

	/**
	 * Sets the handling of close events. If a <code> close() </code> event is
	 * received and <code> passThroughClose </code> is set, the
	 * underlying stream will be closed as well.
	 * @param ptc <code> true </code> if the underlying stream shall be
	 * closed on receiving a close event, <code> false </code> else.
	 * Default is <code> true </code>.
	 */
	public void setPassThroughClose(boolean ptc) {
		passThroughClose = ptc;
	}

	public void setRecipientInfos(RecipientInfo[] recipientInfos) {
		this.recipientInfos.removeAllElements();
		for (int i = 0; i < recipientInfos.length; i++) {
			addRecipientInfo(recipientInfos[i]);
		}
	}

	/**
	 * Sets the security provider.
	 * @param provider the security provider.
	 */
	public void setSecurityProvider(SecurityProvider provider) {
		this.securityProvider=provider;
		if (this.recipientInfos != null) {
			Object[] rinfos = Util.toArray(this.recipientInfos);
			for (int i = 0; i < rinfos.length; i++) {
				RecipientInfo rinfo = (RecipientInfo) rinfos[i];
				if (rinfo.getSecurityProvider() == null) {
					rinfo.setSecurityProvider(this.securityProvider);
				}

			}
		}
	}

	/**
	 * Sets the unauthenticated attributes.
	 * @param attributes the unauthenticated attributes.
	 */
	public void setUnauthenticatedAttributes(Attribute[] attributes) {
		this.unauthenticatedAttributes = new CMSAttributes(attributes);
	}

	public String toString() {
		return toString(false);
	}

	/**
	 * Returns a <code> String </code> representation of this
	 * <code> AuthenticatedData </code> object.
	 * @param extended Indicates if the recipient infos are to be 
	 * included in the result
	 * @return a <code> String </code> representation of this
	 * <code> AuthenticatedData </code> object.
	 */
	public String toString(boolean extended) {
		StringBuffer result = new StringBuffer();
		result.append("Version: " + version + "\n");
		if ((originatorInfo != null) && (!originatorInfo.isEmpty())) {
			result.append("OriginatorInfo: " + originatorInfo + "\n");
		}
		result.append("RecipientInfos: " + recipientInfos.size() + "\n");
		if (extended) {
			for (int i = 0; i < recipientInfos.size(); i++) {
				result.append("RecipientInfo " + (i + 1) + ": {\n");
				Utils.printIndented(
						((RecipientInfo) recipientInfos.elementAt(i)).toString(),
						true, result);
				result.append("\n}\n");
			}
		}
		result.append("MacAlgorithm: " + macAlgorithm + "\n");
		if (digestAlgorithm != null) {
			result.append("DigestAlgorithm: " + digestAlgorithm + "\n");
		}
		result.append("EncapsulatedContentInfo: {\n");
		result.append("EncapsulatedContentInfo: {\n");
		Utils.printIndented("ContentType: " + contentType.getName() +
				((mode == IMPLICIT) ? ", content included\n" : ", no content\n"),
				true, result);
		if (authenticatedAttributes.size() > 0) {
			result.append("Authenticated Attributes: {\n");
			Utils.printIndented(authenticatedAttributes.toString(), true,
					result);
			result.append("\n}\n");
		}
		result.append("Mac: ");
		if (this.mac != null) {
			result.append(this.mac.length + " bytes ["
					+ Util.toString(this.mac, 0, 5) + "...]" + "\n");
		}

		if (unauthenticatedAttributes.size() > 0) {
			result.append("Unauthenticated attributes: {\n");
			Utils.printIndented(unauthenticatedAttributes.toString(), true,
					result);
			result.append("\n}");
		}

		return result.toString();
	}

	/**
	 * Writes a single byte to the underlying output stream.
	 * @param b the byte to be written.
	 * @exception IOException if an I/O error occurs.
	 * @see OutputStream#write(int)
	 */
	public void write(int b) throws IOException {
		write(new byte[] { (byte) (b & 0x00ff) }, 0, 1);
	}

	/**
	 * Writes all bytes in the array to the underlying output stream.
	 * @param data the byte array to be written.
	 * @exception IOException if an I/O error occurs.
	 * @see OutputStream#write(byte[])
	 */
	public void write(byte[] data) throws IOException {
		write(data, 0, data.length);
	}

	/**
	 * Writes <code> length </code> bytes of a byte array starting from offset
	 * <code> offset </code> to the underlying output stream.
	 * @param data the data to be (partly) written.
	 * @param offset offset in the data array where to start writing.
	 * @param length number of bytes to write.
	 * @exception IOException if an I/O error occurs.
	 * @see OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] data, int offset, int length) throws IOException {
		writeHeader();
		dataStream.write(data, offset, length);
	}

}
