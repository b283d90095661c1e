package iaik.smime.ess.utils;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.SignerInfo;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.EquivalentLabels;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.ReceiptRequest;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * Utility class for ESS: certificate, key and GeneralName conversions and
 * retrieval of signed attributes from SignerInfos.
 *
 */
public class ESSUtil {

	private static boolean debug = DebugCMS.getDebugMode() && ESSUtil.debug;

	/**
	 * Default constructor.
	 *
	 */
	private ESSUtil() {} // No need to instantiate me.

	/** 
	 * Compare the specified GeneralName.
	 *
	 * @param name1 the first GeneralName
	 * @param name2 the second GeneralName
	 * @return true if the specified GeneralNames are equal
	 */
	public static boolean compareGeneralName(GeneralName name1, GeneralName name2) {
		// Both names are dereferenced below, so null is rejected up front with an explicit
		// message.
		if (name1 == null || name2 == null) {
			throw new NullPointerException("Cannot compare null names!");
		}
		boolean result;
		// Names of different choice types never compare equal.
		int type = name1.getType();
		if (type != name2.getType()) {
			result = false;
		} else {
			Object name1Value = name1.getName();
			Object name2Value = name2.getName();
			// The case labels are the GeneralName choice tags; any tag outside 0 to 8 throws.
			switch (type) {
				case 1: // rfc822Name
					result = parseAddress((String)name1Value).equals(parseAddress((String)name2Value));
					break;
				case 0: // otherName
				case 3: // x400Address
				case 5: // ediPartyName
					// These choices hold ASN1Object values, so they are compared by their DER
					// encodings byte for byte.
					result = CryptoUtils.equalsBlock(DerCoder.encode((ASN1Object)name1Value), DerCoder.encode(
							(ASN1Object)name2Value));
					break;
				case 2: // dNSName
				case 4: // directoryName
				case 6: // uniformResourceIdentifier
				case 7: // iPAddress
				case 8: // registeredID
					// Equality here rests on the equals of the objects returned by getName.
					result = name1Value.equals(name2Value);
					break;
				default:
					throw new IllegalArgumentException("GeneralName: type " + type + " not implemented yet!");
			}
		}
		return result;
	}

	/** 
	 * Compare the specified GeneralNames.
	 *
	 * @param names1 the first GeneralNames
	 * @param names2 the second GeneralNames
	 * @return true if the specified GeneralNames are equal
	 */
	public static boolean compareGeneralNames(GeneralNames names1, GeneralNames names2) {
		boolean result = false;
		if (names1 == null || names2 == null) {
			throw new NullPointerException("Cannot compare null names!");
		}
		// Elements are compared pairwise in enumeration order with equals, not with
		// compareGeneralName. The same names in a different order, or rfc822Names differing only
		// in their display part, compare unequal.
		Enumeration enumer1 = names1.getNames();
		Enumeration enumer2 = names2.getNames();
		while (enumer1.hasMoreElements()) {
			// Returns false as soon as names2 runs out or a pair differs.
			if (enumer2.hasMoreElements() && enumer1.nextElement().equals(enumer2.nextElement())) {
				continue;
			} else {
				return result;
			}
		}
		result = !enumer2.hasMoreElements();
		return result;
	}

	/** 
	 * Converts the specified java Certificate object to an iaik X509Certificate.
	 *
	 * @param certificate the Certificate object
	 * @return the corresponding iaik X509Certificate
	 * @exception CertificateException if converting fails
	 */
	public static X509Certificate convertCertificate(Certificate certificate)
			throws CertificateException {
		// An IAIK X509Certificate is returned as the same instance; any other Certificate is
		// re-parsed from its encoding. Null yields null.
		if (certificate != null) {
			return ((certificate instanceof X509Certificate) ? (X509Certificate)certificate :
					new X509Certificate(certificate.getEncoded()));
		}
		return null;
	}

	/** 
	 * Converts the specified java Certificate object to a java X509Certificate using the
	 * specified provider.
	 *
	 * @param certificate the Certificate object
	 * @param provider the provider to use
	 * @return the corresponding java X509Certificate
	 * @exception NoSuchProviderException - if the provider for the CertificateFactory instance
	 *                                      is not found
	 * @exception CertificateException if converting fails
	 */
	public static java.security.cert.X509Certificate convertCertificate(Certificate certificate,
			String provider) throws NoSuchProviderException, CertificateException {
		if (certificate != null) {
			// The certificate is always re-parsed from its encoding, even when it already is a
			// java X509Certificate.
			CertificateFactory factory = CertificateFactory.getInstance("X.509", provider);
			return (java.security.cert.X509Certificate)(factory.generateCertificate(
					new ByteArrayInputStream(certificate.getEncoded())));
		}
		return null;
	}

	/** 
	 * Converts the specified java Certificate objects to IAIK X509Certificate objects.
	 *
	 * @param chain a certificate chain as Certificate objects
	 * @return the certificate chain as IAIK X509Certificate objects
	 * @exception CertificateException if converting fails
	 */
	public static X509Certificate[] convertCertificateChain(Certificate[] chain)
			throws CertificateException {
		X509Certificate[] newChain = null;
		// A null or empty chain yields null, not an empty array. Null elements stay null, since
		// convertCertificate maps null to null.
		if (chain != null && chain.length > 0) {
			newChain = new X509Certificate[chain.length];
			for (int i = 0; i < chain.length; i++) {
				newChain[i] = convertCertificate(chain[i]);
			}
		}
		return newChain;
	}

	/** 
	 * Converts the specified java Certificate objects to java X509Certificate objects using
	 * the specified provider.
	 *
	 * @param provider the provider to use
	 * @param chain a certificate chain as Certificate objects
	 * @return the certificate chain as java X509Certificate objects
	 * @exception NoSuchProviderException - if the provider for the CertificateFactory instance
	 *                                      is not found
	 * @exception CertificateException if converting fails
	 */
	public static java.security.cert.X509Certificate[] convertCertificateChain(Certificate[] chain,
			String provider) throws NoSuchProviderException, CertificateException {
		java.security.cert.X509Certificate[] newChain = null;
		// Unlike the overload without a provider, an empty chain yields an empty array here; only
		// null yields null.
		if (chain != null) {
			newChain = new java.security.cert.X509Certificate[chain.length];

			// One factory from the named provider is created once and reused for every element.
			CertificateFactory factory = CertificateFactory.getInstance("X.509", provider);
			for (int i = 0; i < chain.length; i++) {
				newChain[i] = (java.security.cert.X509Certificate)factory.generateCertificate(
						new ByteArrayInputStream(chain[i].getEncoded()));
			}
		}
		return newChain;
	}

	/** 
	 * Converts the specified java key to a key of the specified provider.
	 *
	 * @param key the key to translate
	 * @param providername the name of the provider
	 * @return the key for the specified provider
	 * @exception NoSuchAlgorithmException if no Provider supports a SecretKeyFactory
	 *                                     implementing the algorithm
	 * @exception NoSuchProviderException - if the specified provider is not registered
	 *                                      in the security provider list
	 * @exception InvalidKeyException - if the key is improperly encoded, or the translation
	 *                                  fails, or if the key type is not recognized
	 */
	public static Key convertKey(Key key, String providername) throws NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeyException {
		// Secret keys must go through SecretKeyFactory, since KeyFactory translates only public
		// and private keys. Both look up the key's own algorithm name, so the named provider must
		// support that algorithm.
		if (key instanceof SecretKey) {
			SecretKeyFactory translator = SecretKeyFactory.getInstance(key.getAlgorithm(),
					providername);
			return translator.translateKey((SecretKey)key);
		} else {
			KeyFactory translator = KeyFactory.getInstance(key.getAlgorithm(), providername);
			return translator.translateKey(key);
		}
	}

	/** 
	 * Parse the specified mail address and extract the address enclosed in "<>". 
	 *
	 * @param address the mail address
	 * @return the parsed address
	 */
	public static String parseAddress(String address) {
		if (address == null) {
			throw new NullPointerException("Cannot parse null address!");
		}
		int startIndex = address.indexOf('<');
		int endIndex = address.indexOf('>');
		if (endIndex == -1) {
			endIndex = address.length();
		}
		return address.substring(startIndex + 1, endIndex);
	}

	/** 
	 * Creates a GeneralName using the specified mail address.  
	 *
	 * @param address the mail address
	 * @return the created GeneralName containing the specified address
	 */
	public static GeneralName createGeneralName(String address) {
		// Tag 1 is rfc822Name; the address is stored without any display part.
		return new GeneralName(1, parseAddress(address)); // rfc822Name
	}

	/** 
	 * Creates GeneralNames using the specified mail address.
	 *
	 * @param address the mail address
	 * @return the created GeneralNames containing the specified address
	 */
	public static GeneralNames createGeneralNames(String address) {
		return new GeneralNames(createGeneralName(address));
	}

	/** 
	 * Gets the AttributeValue from the signed attributes of the specified signedContent's
	 * SignerInfos's that are identified by the specified ObjectID.
	 *
	 * @param signedContent the SignedContent
	 * @param oid the ObjectID
	 * @param requiredInAll if true all SignerInfos containing the attribute are required
	 *						to contain the same value
	 * @return the AttributeValue of the SignerInfos identified by the specified ObjectID or
	 *		   null, if the the SignerInfos have no attribute identified by the specified 
	 *		   ObjectID
	 * @exception ESSException if requiredInAll = true and the SignerInfos contain different
	 *						   attributes of the specified type
	 * @exception CodingException if retrieving the signedAttribute from the SignerInfo 
	 *							  fails because of an DER encoding error
	 */
	public static AttributeValue getAttributeValue(SignedContent signedContent, ObjectID oid,
			boolean requiredInAll) throws ESSException, CodingException {
		return getAttributeValue(signedContent.getSignerInfos(), oid, requiredInAll, false);
	}

	/** 
	 * Gets the AttributeValue from the signed attributes of the specified signedContent's
	 * SignerInfos's that are identified by the specified ObjectID.
	 *
	 * @param signedContent the SignedContent
	 * @param oid the ObjectID
	 * @param requiredInAll if true all SignerInfos containing the attribute are required
	 *						to contain the same value
	 * @param requireAtLeastOne if true (and requiredInAll is true) every SignerInfo has to
	 *							contain the attribute
	 * @return the AttributeValue of the SignerInfos identified by the specified ObjectID or
	 *		   null, if the the SignerInfos have no attribute identified by the specified 
	 *		   ObjectID
	 * @exception ESSException if requiredInAll = true and the SignerInfos contain different
	 *						   attributes of the specified type
	 * @exception ESSException if requiredInAll = true, requireAtLeastOne = true and the
	 *						   attribute with the specified ObjectID is not included in 
	 *						   every SignerInfo
	 * @exception CodingException if retrieving the signedAttribute from the SignerInfo 
	 *							  fails because of an DER encoding error
	 */
	public static AttributeValue getAttributeValue(SignedContent signedContent, ObjectID oid,
			boolean requiredInAll, boolean requireAtLeastOne) throws ESSException,
			CodingException {
		return getAttributeValue(signedContent.getSignerInfos(), oid, requiredInAll,
				requireAtLeastOne);
	}

	/**
	 * Gets the AttributeValue from the signed attributes of the specified SignerInfos that is
	 * identified by the specified ObjectID.
	 *
	 * @param signerInfos the SignerInfos
	 * @param oid the ObjectID
	 * @param requiredInAll if true all SignerInfos containing the attribute are required
	 *						to contain the same value
	 * @return the AttributeValue of the SignerInfos identified by the specified ObjectID or null
	 *		   if the the SignerInfos have no attribute identified by the specified ObjectID
	 * @exception ESSException if requiredInAll = true and the SignerInfos contain different
	 *						   attributes of the specified type
	 * @exception CodingException if retrieving the signedAttribute from the SignerInfo 
	 *							  fails because of an DER encoding error
	 */
	public static AttributeValue getAttributeValue(SignerInfo[] signerInfos, ObjectID oid,
			boolean requiredInAll) throws ESSException, CodingException {
		return getAttributeValue(signerInfos, oid, requiredInAll, false);
	}

	/** 
	 * Gets the AttributeValue from the signed attributes of the specified SignerInfos that is
	 * identified by the specified ObjectID.
	 *
	 * @param signerInfos the SignerInfos
	 * @param oid the ObjectID
	 * @param requiredInAll if true all SignerInfos containing the attribute are required
	 *						to contain the same value
	 * @param requireAtLeastOne if true (and requiredInAll is true) every SignerInfo has to
	 *                          contain the attribute
	 * @return the AttributeValue of the SignerInfos identified by the specified ObjectID or
	 *		  null if the the SignerInfos have no attribute identified by the specified ObjectID
	 * @exception ESSException if requiredInAll = true and the SignerInfos contain different
	 *						   attributes of the specified type
	 * @exception ESSException if requiredInAll = true, requireAtLeastOne = true and the
	 *						   attribute with the specified ObjectID is not included in 
	 *						   every SignerInfo
	 * @exception CodingException if retrieving the signedAttribute from the SignerInfo 
	 *							  fails because of an DER encoding error
	 */
	public static AttributeValue getAttributeValue(SignerInfo[] signerInfos, ObjectID oid,
			boolean requiredInAll, boolean requireAtLeastOne) throws ESSException,
			CodingException {
		// The first non-null value found wins; with requiredInAll false it is returned without
		// looking at later SignerInfos. An empty array yields null.
		AttributeValue attributeValue = null;
		boolean nullValueSeen = false;
		int index = 0;
		// index survives the loop. It marks the SignerInfo that supplied the value, or equals
		// signerInfos.length if none did.
		for (; index < signerInfos.length; index++) {
			Attribute signedAttribute = signerInfos[index].getSignedAttribute(oid);
			if (signedAttribute != null) {
				attributeValue = signedAttribute.getAttributeValue();
				if (attributeValue != null) {
					break;
				} else {
					// An attribute that is present but has a null value is remembered; with
					// requiredInAll it counts as a conflicting value once a non-null value turns
					// up.
					nullValueSeen = true;
				}
			}
		}
		// If no SignerInfo has a non-null value, null is returned and no requirement is checked,
		// even with requireAtLeastOne.
		if (attributeValue != null && requiredInAll) {
			if (nullValueSeen) {
				throw new ESSException("SignerInfos contain different " + oid.getName() +
						" attributes!");
			}
			// index > 0 means the SignerInfo at position 0 lacked the attribute, because a null
			// value there would already have thrown above. So not every SignerInfo carries it.
			if (requireAtLeastOne && index > 0) {
				throw new ESSException(oid.getName() +
						" attribute not included in all SignerInfos as required!");
			}
			// SignerInfos before index are already settled, so only later ones are checked. An
			// absent attribute is tolerated unless requireAtLeastOne is set; a present one must
			// equal the first value.
			for (int i = index + 1; i < signerInfos.length; i++) {
				Attribute signedAttribute = signerInfos[i].getSignedAttribute(oid);
				if (signedAttribute == null && requireAtLeastOne) {
					throw new ESSException(oid.getName() +
							" attribute not included in all SignerInfos as required!");
				} else if (signedAttribute != null &&
						!attributeValue.equals(signedAttribute.getAttributeValue())) {
					throw new ESSException("SignerInfos contain different " + oid.getName() +
							" attributes!");
				}
			}
		}
		return attributeValue;
	}

	/** 
	 * Gets the ESSSecurityLabel from the specified signedContent.
	 *
	 * @param signedContent the SignedContent
	 * @return the ESSSecurityLabel from the specified signedContent or null if the SignerInfos 
	 *		   of the signedContent have no ESSSecurityLabel
	 * @exception ESSException if the SignerInfos of the specified SignedContent contain 
	 *						   different ESSSecurityLabels
	 * @exception CodingException if retrieving the ESSSecurityLabel from the SignerInfo fails 
	 *							  because of an DER encoding error
	 */
	public static ESSSecurityLabel getESSSecurityLabel(SignedContent signedContent)
			throws ESSException, CodingException {
		return getESSSecurityLabel(signedContent.getSignerInfos());
	}

	/** 
	 * Gets the ESSSecurityLabel from the specified SignerInfos.
	 *
	 * @param signerInfos the SignerInfos
	 * @return the ESSSecurityLabel of the specified SignerInfos or null, the SignerInfos have no 
	 *		   ESSSecurityLabel
	 * @exception ESSException if the specified SignerInfos contain different ESSSecurityLabels
	 * @exception CodingException if retrieving the ESSSecurityLabel from the SignerInfo fails 
	 *							  because of an DER encoding error
	 */
	public static ESSSecurityLabel getESSSecurityLabel(SignerInfo[] signerInfos)
			throws ESSException, CodingException {
		// Security labels must be carried by every SignerInfo and be identical.
		AttributeValue attributeValue = getAttributeValue(signerInfos, ESSSecurityLabel.oid,
				true, true);
		// A value held only as a generic AttributeValue is re-parsed through its ASN.1 form into
		// the specific type.
		return ((attributeValue != null)
				? ((attributeValue instanceof ESSSecurityLabel)
				? (ESSSecurityLabel)attributeValue : new ESSSecurityLabel(
				attributeValue.toASN1Object())) : null);
	}

	/** 
	 * Gets the EquivalentLabels from the specified signedContent.
	 *
	 * @param signedContent the SignedContent
	 * @return the EquivalentLabels from the specified signedContent or null if the SignerInfos
	 *		   of the signedContent have no EquivalentLabels
	 * @exception ESSException if the SignerInfos of the specified SignedContent contain 
	 *						   different EquivalentLabels
	 * @exception CodingException if retrieving the EquivalentLabels from the SignerInfo fails 
	 *							  because of an DER encoding error
	 */
	public static EquivalentLabels getEquivalentLabels(SignedContent signedContent)
			throws ESSException, CodingException {
		return getEquivalentLabels(signedContent.getSignerInfos());
	}

	/** 
	 * Gets the EquivalentLabels from the specified SignerInfos.
	 *
	 * @param signerInfos the SignerInfos
	 * @return the EquivalentLabels of the specified SignerInfos or null, the SignerInfos have no 
	 *		   EquivalentLabels
	 * @exception ESSException if the specified SignerInfos contain different EquivalentLabels
	 * @exception CodingException if retrieving the EquivalentLabels from the SignerInfo fails 
	 *							  because of an DER encoding error
	 */
	public static EquivalentLabels getEquivalentLabels(SignerInfo[] signerInfos)
			throws ESSException, CodingException {
		// Same requirements as the security label: present in every SignerInfo and identical.
		AttributeValue attributeValue = getAttributeValue(signerInfos, EquivalentLabels.oid,
				true, true);
		return ((attributeValue != null)
				? ((attributeValue instanceof EquivalentLabels)
				? (EquivalentLabels)attributeValue : new EquivalentLabels(
				attributeValue.toASN1Object())) : null);
	}

	/** 
	 * Gets the first SignerInfo from the specified signedContent that contains a signed
	 * attribute with the specified ObjectID.
	 *
	 * @param signedContent the SignedContent
	 * @param oid the ObjectID
	 * @return the first SignerInfo from the specified signedContent that contains a signed
	 *		  attribute with the specified ObjectID or null if the signedContent doesn't
	 *		  contain a signerInfo signed attribute with the specified ObjectID
	 * @exception CodingException if retrieving the signedAttribute from the SignerInfo 
	 *							  fails because of an DER encoding error
	 */
	public static SignerInfo getFirstSignerInfoWithAttribute(SignedContent signedContent,
			ObjectID oid) throws CodingException {
		return getFirstSignerInfoWithAttribute(signedContent.getSignerInfos(), oid);
	}

	/** 
	 * Gets the first SignerInfo from the specified signerInfos that contains a signed
	 * attribute with the specified ObjectID.
	 *
	 * @param signerInfos the SignerInfos
	 * @param oid the ObjectID
	 * @return the first SignerInfo from the specified signerInfos that contains a signed
	 *		  attribute with the specified ObjectID or null if the specified signerInfos
	 *		  don't contain a signerInfo signed attribute with the specified ObjectID
	 * @exception CodingException if retrieving the signedAttribute from the SignerInfo 
	 *							  fails because of an DER encoding error
	 */
	public static SignerInfo getFirstSignerInfoWithAttribute(SignerInfo[] signerInfos,
			ObjectID oid) throws CodingException {
		// Only presence counts; an attribute with a null value still matches.
		for (int i = 0; i < signerInfos.length; i++) {
			if (signerInfos[i].getSignedAttribute(oid) != null) {
				return signerInfos[i];
			}
		}
		return null;
	}

	/** 
	 * Gets the MLExpansionHistory from the specified signedContent.
	 *
	 * @param signedContent the SignedContent
	 * @return the MLExpansionHistory from the specified signedContent or null if the 
	 *		   SignerInfos of the signedContent have no MLExpansionHistory
	 * @exception ESSException if the SignerInfos of the specified SignedContent contain 
	 *						   different MLExpansionHistories
	 * @exception CodingException if retrieving the MLExpansionHistory from the SignerInfo 
	 *							  fails because of an DER encoding error
	 */
	public static MLExpansionHistory getMLExpansionHistory(SignedContent signedContent)
			throws ESSException, CodingException {
		return getMLExpansionHistory(signedContent.getSignerInfos());
	}

	/** 
	 * Gets the MLExpansionHistory from the specified SignerInfos.
	 *
	 * @param signerInfos the SignerInfos
	 * @return the MLExpansionHistory of the specified SignerInfos or null, the SignerInfos 
	 *		   have no MLExpansionHistory
	 * @exception ESSException if the specified SignerInfos contain different 
	 *						   MLExpansionHistories
	 * @exception CodingException if retrieving the MLExpansionHistory from the SignerInfo 
	 *							  fails because of an DER encoding error
	 */
	public static MLExpansionHistory getMLExpansionHistory(SignerInfo[] signerInfos)
			throws ESSException, CodingException {
		// requireAtLeastOne is false, so SignerInfos may omit the history, but those carrying it
		// must agree.
		AttributeValue attributeValue = getAttributeValue(signerInfos, MLExpansionHistory.oid,
				true, false);
		return ((attributeValue != null)
				? ((attributeValue instanceof MLExpansionHistory)
				? (MLExpansionHistory)attributeValue : new MLExpansionHistory(
				attributeValue.toASN1Object())) : null);
	}

	/** 
	 * Gets the mail addresses contained in the specified GeneralNames. Only 
	 * rfc822Names of the specified GeneralNames are returned.
	 *
	 * @param generalNames the GeneralNames to get the mail addresses from
	 * @return an array containing the mail addresses contained in the specified
	 *		   GeneralNames
	 */
	public static String[] getMailAddresses(GeneralNames generalNames) {
		// Never returns null: no rfc822Names gives an empty array. Duplicates are kept in
		// enumeration order.
		Vector mail = new Vector();
		if (generalNames != null) {
			Enumeration names = generalNames.getNames();
			while (names.hasMoreElements()) {
				GeneralName name = (GeneralName)names.nextElement();
				// Other name types are skipped. Addresses are returned as stored, without
				// stripping a display part.
				if (name.getType() == 1) { // rfc822Name
					mail.addElement(name.getName());
				}
			}
		}
		String[] addresses = new String[mail.size()];
		mail.copyInto(addresses);
		return addresses;
	}

	/** 
	 * Gets the mail addresses contained in the specified array of GeneralNames. 
	 * Only rfc822Names of the specified GeneralNames are returned.
	 *
	 * @param generalNamesArray the array of GeneralNames to get the mail addresses from
	 * @return an array containing the mail addresses contained in the specified array of 
	 *		   GeneralNames
	 */
	public static String[] getMailAddresses(GeneralNames[] generalNamesArray) {
		// Addresses from all GeneralNames are concatenated in array order, with duplicates kept.
		Vector mail = new Vector();
		if (generalNamesArray != null) {
			for (int i = 0; i < generalNamesArray.length; i++) {
				Enumeration names = generalNamesArray[i].getNames();
				while (names.hasMoreElements()) {
					GeneralName name = (GeneralName)names.nextElement();
					if (name.getType() == 1) { // rfc822Name
						mail.addElement(name.getName());
					}
				}
			}
		}
		String[] addresses = new String[mail.size()];
		mail.copyInto(addresses);
		return addresses;
	}

	/** 
	 * Gets the ReceiptRequest from the specified signedContent.
	 *
	 * @param signedContent the SignedContent
	 * @return the ReceiptRequest from the specified signedContent or null if the SignerInfos 
	 *		   of the signedContent have no ReceiptRequest
	 * @exception ESSException if the SignerInfos of the specified SignedContent contain 
	 *		   different ReceiptRequests
	 * @exception CodingException if retrieving the ReceiptRequest from the SignerInfo 
	 *			   fails because of an DER encoding error
	 */
	public static ReceiptRequest getReceiptRequest(SignedContent signedContent)
			throws ESSException, CodingException {
		return getReceiptRequest(signedContent.getSignerInfos());
	}

	/** 
	 * Gets the ReceiptRequest from the specified SignerInfos.
	 *
	 * @param signerInfos the SignerInfos
	 * @return the ReceiptRequest of the specified SignerInfos or null, the SignerInfos have 
	 *		   no ReceiptRequest
	 * @exception ESSException if the specified SignerInfos contain different ReceiptRequests
	 * @exception CodingException if retrieving the ReceiptRequest from the SignerInfo fails 
	 *							   because of an DER encoding error
	 */
	public static ReceiptRequest getReceiptRequest(SignerInfo[] signerInfos)
			throws ESSException, CodingException {
		// As with the expansion history, signers may omit the request, but present values must be
		// equal.
		AttributeValue attributeValue = getAttributeValue(signerInfos, ReceiptRequest.oid, true,
				false);
		return ((attributeValue != null)
				? ((attributeValue instanceof ReceiptRequest)
				? (ReceiptRequest)attributeValue : new ReceiptRequest(
				attributeValue.toASN1Object())) : null);
	}

	/** 
	 * Gets the SignerInfos from the specified signedContent's SignerInfos's that are
	 * identified by the specified ObjectID.
	 *
	 * @param signedContent the SignedContent
	 * @param oid the ObjectID
	 * @param requiredInAll if true all SignerInfos containing the attribute are required
	 *						to contain the same value
	 * @return the SignerInfos of the specified SignedContent's SignerInfos's that are 
	 *		   identified by the specified ObjectID
	 * @exception CodingException if retrieving the signedAttribute from the SignerInfo fails 
	 *							  because of an DER encoding error
	 * @exception ESSException if the SignerInfos contain different attributes of the 
	 *						   specified type
	 */
	public static SignerInfo[] getSignerInfosWithAttribute(SignedContent signedContent,
			ObjectID oid, boolean requiredInAll) throws ESSException, CodingException {
		return getSignerInfosWithAttribute(signedContent.getSignerInfos(), oid, requiredInAll);
	}

	/** 
	 * Gets the SignerInfos from the specified signedContent's SignerInfos's that are
	 * identified by the specified ObjectID.
	 *
	 * @param signedContent the SignedContent
	 * @param oid the ObjectID
	 * @param requiredInAll if true all SignerInfos containing the attribute are required
	 *						to contain the same value
	 * @param requireAtLeastOne if true (and requiredInAll is true) every SignerInfo has to
	 *							contain the attribute
	 * @return the SignerInfos of the specified SignedContent's SignerInfos's that are 
	 *		   identified by the specified ObjectID
	 * @exception CodingException if retrieving the signedAttribute from the SignerInfo fails 
	 *							  because of an DER encoding error
	 * @exception ESSException if requiredInAll = true, requireAtLeastOne = true and the
	 *						   attribute with the specified ObjectID is not included in 
	 *						   every SignerInfo
	 * @exception ESSException The SignerInfos contain different attributes of the specified 
	 *						   type
	 */
	public static SignerInfo[] getSignerInfosWithAttribute(SignedContent signedContent,
			ObjectID oid, boolean requiredInAll, boolean requireAtLeastOne)
			throws ESSException, CodingException {
		return getSignerInfosWithAttribute(signedContent.getSignerInfos(), oid, requiredInAll,
				requireAtLeastOne);
	}

	/** 
	 * Gets the SignerInfos from the specified signerInfos that contain the specified ObjectID.
	 *
	 * @param signerInfos the SignerInfos
	 * @param oid the ObjectID
	 * @param requiredInAll if true all SignerInfos containing the attribute are required
	 *						to contain the same value
	 * @return the SignerInfos from the specified signerInfos that contain the specified ObjectID
	 * @exception CodingException if retrieving the signedAttribute from the SignerInfo fails  
	 *							  because of an DER encoding error
	 * @exception ESSException The SignerInfos contain different attributes of the specified 
	 *						   type
	 */
	public static SignerInfo[] getSignerInfosWithAttribute(SignerInfo[] signerInfos,
			ObjectID oid, boolean requiredInAll) throws ESSException, CodingException {
		return getSignerInfosWithAttribute(signerInfos, oid, requiredInAll, false);
	}

	/**
	 * Gets the SignerInfos from the specified signerInfos that contain the specified ObjectID.
	 *
	 * @param signerInfos the SignerInfos
	 * @param oid the ObjectID
	 * @param requiredInAll if true all SignerInfos containing the attribute are required
	 *						to contain the same value
	 * @param requireAtLeastOne if true (and requiredInAll is true) every SignerInfo has to
	 *						    contain the attribute
	 * @return the SignerInfos from the specified signerInfos that contain the specified ObjectID
	 * @exception CodingException if retrieving the signedAttribute from the SignerInfo fails  
	 *							  because of an DER encoding error
	 * @exception ESSException if requiredInAll = true, requireAtLeastOne = true and the
	 *						   attribute with the specified ObjectID is not included in 
	 *						   every SignerInfo
	 * @exception ESSException The SignerInfos contain different attributes of the specified 
	 *						   type
	 */
	public static SignerInfo[] getSignerInfosWithAttribute(SignerInfo[] signerInfos,
			ObjectID oid, boolean requiredInAll, boolean requireAtLeastOne)
			throws ESSException, CodingException {
		// The result keeps array order and includes SignerInfos whose attribute value is null; an
		// empty result means no SignerInfo has the attribute.
		Vector includingSignerInfos = new Vector();
		AttributeValue attributeValue = null;

		boolean nullValueSeen = false;

		// search for the first SignerInfo which contains a value for the attribute
		int i = 0;
		// Every SignerInfo carrying the attribute, up to and including the first one with a
		// non-null value, is collected here. Afterwards i points at that SignerInfo, or equals
		// signerInfos.length if none has a value.
		for (; i < signerInfos.length; i++) {
			Attribute signedAttribute = signerInfos[i].getSignedAttribute(oid);
			if (signedAttribute != null) {
				attributeValue = signedAttribute.getAttributeValue();
				includingSignerInfos.addElement(signerInfos[i]);

				if (attributeValue != null) {
					break;
				} else {
					nullValueSeen = true;
				}
			}
		}
		// i > 0 also holds when the first SignerInfo carries the attribute only with a null value,
		// and when a non-empty array has no non-null value at all. So with both flags set those
		// cases throw here, whereas getAttributeValue returns null for the latter.
		if (requiredInAll && requireAtLeastOne && (i > 0)) {
			// the first SignerInfo didn't include the attribute
			throw new ESSException(
					oid.getName() + " attribute not included in all SignerInfos as required!");
		}

		// now check the rest of the SignerInfos if they contain the same attribute
		for (int j = i + 1; j < signerInfos.length; j++) {
			// If no SignerInfo had a non-null value, i equals the array length and this loop does
			// not run.
			Attribute signedAttribute = signerInfos[j].getSignedAttribute(oid);
			if (signedAttribute != null) {
				// Differing values only throw when requiredInAll is set; otherwise every carrier
				// is collected whatever its value.
				if ((attributeValue != null) && requiredInAll &&
						(!attributeValue.equals(signedAttribute.getAttributeValue()))) {
					throw new ESSException(
							"SignerInfos contain different " + oid.getName() + " attributes!");
				} else if ((attributeValue != null) && nullValueSeen) {
					// A null value seen before the first non-null one throws here regardless of
					// requiredInAll, but only once a later SignerInfo carries the attribute.
					throw new ESSException(
							"SignerInfos contain different " + oid.getName() + " attributes!");
				}
				includingSignerInfos.addElement(signerInfos[j]);
			} else if (requiredInAll && requireAtLeastOne) {
				// A missing attribute throws only when both flags are set; otherwise such
				// SignerInfos are just left out of the result.
				throw new ESSException(
						oid.getName() + " attribute not included in all SignerInfos as required!");
			}
		}

		SignerInfo[] result = new SignerInfo[includingSignerInfos.size()];
		includingSignerInfos.copyInto(result);

		return result;
	}

}
