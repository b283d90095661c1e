package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * This key factory maps DH keys between Java key specs and PKCS#11 DH key objects. It accepts
 * DHPublicKeySpec or DHPrivateKeySpec and X.509 or PKCS#8 encodings, and it exports to those same
 * four spec classes.
 */
public class DhKeyFactory extends PKCS11KeyFactory {

	private static final boolean DEBUG = false;

	/**
	 * This field is not final, and both getSoftwareDelegateAlgorithm and getAlgorithmName return
	 * it. Reassigning it changes both names together.
	 */
	protected static String KEY_FACTORY_ALGORITHM_NAME = "DH";

	/**
	 * Return the name of the corresponding software key factory in the
	 * fall-back-provider.
	 * 
	 * @return The name of the software provided for DH keys.
	 */
	protected String getSoftwareDelegateAlgorithm() {
		return KEY_FACTORY_ALGORITHM_NAME;
	}

	/**
	 * Return the name of this key factory.
	 * 
	 * @return The algorithm name.
	 */
	protected String getAlgorithmName() {
		return KEY_FACTORY_ALGORITHM_NAME;
	}

	/**
	 * Create a public key from the given PKCS11KeySpec.
	 * 
	 * @param keySpec
	 *            A PKCS11KeySpec containing the java key spec.
	 * @return A PublicKey.
	 * @exception InvalidKeySpecException
	 *                If the key spec could not be converted.
	 * @exception NullPointerException
	 *                If the arugment "keySpec" was null.
	 * @exception IllegalArgumentException
	 *                If the generic KeySpec does not have the expected type.
	 */
	protected PublicKey pkcs11GeneratePublic(KeySpec keySpec)
			throws InvalidKeySpecException {
		// A null or a foreign spec type is a programming error and is reported with unchecked
		// exceptions, not with InvalidKeySpecException.
		if (keySpec == null)
			throw new NullPointerException(
					"Argument \"keySpec\" must not be null.");
		if (!(keySpec instanceof PKCS11KeySpec))
			throw new IllegalArgumentException(
					"Argument \"keySpec\" must be of instance "
							+ PKCS11KeySpec.class.getName() + ".");
		// The spec is stored in an inherited field and not in a local variable. Any later call on
		// the same factory instance replaces it.
		pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;

		KeySpec javaKeySpec = pkcs11KeySpec_.getKeySpec();

		byte[] base;
		byte[] prime;
		byte[] value;
		if (javaKeySpec instanceof DHPublicKeySpec) {
			// Cast it.
			DHPublicKeySpec dhKeySpec = (DHPublicKeySpec) javaKeySpec;
			// Retrieve the parameters.
			base = Util.unsignedBigIntergerToByteArray(dhKeySpec.getG());
			// PKCS#11 big integers are unsigned big-endian byte strings. The reverse path in
			// pkcs11GetKeySpec reads them back with signum 1.
			prime = Util.unsignedBigIntergerToByteArray(dhKeySpec.getP());
			value = Util.unsignedBigIntergerToByteArray(dhKeySpec.getY());
		} else if (javaKeySpec instanceof X509EncodedKeySpec) {
			// The key spec is in ASN.1 encoding. Parse it.
			X509EncodedKeySpec x509KeySpec = (X509EncodedKeySpec) javaKeySpec;
			byte[] encoded = x509KeySpec.getEncoded();
			BigInteger valueNumber;
			BigInteger primeNumber;
			BigInteger baseNumber;
			try {
				// X.509 SubjectPublicKeyInfo is SEQUENCE { AlgorithmIdentifier, BIT STRING }.
				// Component 0 holds the algorithm with p and g, and component 1 holds the DER
				// INTEGER y.
				ASN1 x509ASN1Parser = new ASN1(encoded);
				AlgorithmID algorithmIdentifier = new AlgorithmID(x509ASN1Parser
						.getComponentAt(0));
				// The value of a BIT_STRING component is taken as its raw content bytes.
				byte[] subjectPK = (byte[]) x509ASN1Parser.getComponentAt(1)
						.getValue();
				// The bit string content is itself a DER INTEGER, so it is parsed a second time to
				// get y.
				ASN1 subjectPKParser = new ASN1(subjectPK);
				valueNumber = (BigInteger) subjectPKParser.toASN1Object().getValue();
				// The parameters are p and g.
				ASN1Object pgSpec = algorithmIdentifier.getParameter();
				// PKCS#11 DH key objects need prime and base, so a missing or ASN.1 NULL parameter
				// field cannot produce a key.
				if (pgSpec == null || pgSpec.isA(ASN.NULL))
					throw new InvalidKeySpecException("The public key spec "
							+ "does not contain key parameters, "
							+ "which are required by this key factory.");
				// Decode it.
				if (!pgSpec.isA(ASN.SEQUENCE))
					throw new InvalidKeySpecException("The public key "
							+ "spec could not be parsed. "
							+ "The key parameters are no ASN.1 SEQUENCE.");
				// A PKCS#3 DHParameter may carry a third, optional private value length. Only the
				// first two components are read, and any further ones are ignored.
				if (pgSpec.countComponents() < 2)
					throw new InvalidKeySpecException("The public key "
							+ "spec could not be parsed. "
							+ "The key parameters do not have 2 components.");
				// The order is fixed as prime first, then base. Swapping these two reads would
				// silently build a key with p and g exchanged.
				primeNumber = (BigInteger) pgSpec.getComponentAt(0).getValue();
				baseNumber = (BigInteger) pgSpec.getComponentAt(1).getValue();
			} catch (CodingException ex) {
				throw new InvalidKeySpecException(
						"The public key spec could not be parsed: " + ex);
			}
			// Issue to PKCS#11.
			base = Util.unsignedBigIntergerToByteArray(baseNumber);
			value = Util.unsignedBigIntergerToByteArray(valueNumber);
			prime = Util.unsignedBigIntergerToByteArray(primeNumber);
		} else {
			throw new InvalidKeySpecException("The actual key spec inside the "
					+ "given PKCS11KeySpec must be of type "
					+ "java.security.spec.DHPublicKeySpec.");
		}

		// Generate the PKCS#11 key object.
		DHPublicKey dhPublicKey = new DHPublicKey();
		dhPublicKey.getBase().setByteArrayValue(base);
		dhPublicKey.getPrime().setByteArrayValue(prime);
		dhPublicKey.getValue().setByteArrayValue(value);
		GenericTemplate publicTemplate = new GenericTemplate();
		// Make generic attributes persistent.
		iaik.pkcs.pkcs11.objects.Object templateGenericAttributes = pkcs11KeySpec_
				.getKeyTemplate();
		if (templateGenericAttributes != null)
			publicTemplate
					.addAllPresentAttributes(templateGenericAttributes);
		// The spec's own template is merged before the DH attributes here, which is the reverse of
		// pkcs11GeneratePrivate. If an attribute appears in both, which one ends up in the key
		// depends on how addAllPresentAttributes handles repeats, so keep this order in mind when
		// changing either method.
		publicTemplate.addAllPresentAttributes(dhPublicKey);

		return (PublicKey) createKey(publicTemplate);
	}

	/**
	 * Create a private key from the given PKCS11KeySpec.
	 * 
	 * @param keySpec
	 *            A PKCS11KeySpec containing the java key spec.
	 * @return A PrivateKey.
	 * @exception InvalidKeySpecException
	 *                If the key spec could not be converted.
	 * @exception NullPointerException
	 *                If the arugment "keySpec" was null.
	 * @exception IllegalArgumentException
	 *                If the generic KeySpec does not have the expected type.
	 */
	protected PrivateKey pkcs11GeneratePrivate(KeySpec keySpec)
			throws InvalidKeySpecException {
		if (keySpec == null)
			throw new NullPointerException(
					"Argument \"keySpec\" must not be null.");
		if (!(keySpec instanceof PKCS11KeySpec))
			throw new IllegalArgumentException(
					"Argument \"keySpec\" must be of instance "
							+ PKCS11KeySpec.class.getName() + ".");
		// As in pkcs11GeneratePublic, the spec is kept in the shared field, so a later call
		// overwrites it.
		pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;

		KeySpec javaKeySpec = pkcs11KeySpec_.getKeySpec();

		byte[] base;
		byte[] prime;
		byte[] value;
		// The private value x takes the place that y has in the public path, while p and g are
		// handled the same way.
		if (javaKeySpec instanceof DHPrivateKeySpec) {
			// Cast it.
			DHPrivateKeySpec dhKeySpec = (DHPrivateKeySpec) javaKeySpec;
			// Retrieve the parameters.
			base = Util.unsignedBigIntergerToByteArray(dhKeySpec.getG());
			prime = Util.unsignedBigIntergerToByteArray(dhKeySpec.getP());
			value = Util.unsignedBigIntergerToByteArray(dhKeySpec.getX());
		} else if (javaKeySpec instanceof PKCS8EncodedKeySpec) {
			// The key spec is in ASN.1 encoding. Parse it.
			PKCS8EncodedKeySpec pkcs8KeySpec = (PKCS8EncodedKeySpec) javaKeySpec;
			byte[] encoded = pkcs8KeySpec.getEncoded();
			BigInteger valueNumber;
			BigInteger primeNumber;
			BigInteger baseNumber;
			try {
				// PKCS#8 PrivateKeyInfo is SEQUENCE { version, AlgorithmIdentifier, OCTET STRING
				// }. The version at index 0 is skipped, index 1 holds p and g, and index 2 wraps
				// the DER INTEGER x.
				ASN1 ASN1Parser = new ASN1(encoded);
				AlgorithmID algorithmIdentifier = new AlgorithmID(ASN1Parser
						.getComponentAt(1));
				byte[] privateKey = (byte[]) ASN1Parser.getComponentAt(2)
						.getValue();
				ASN1 privateKeyParser = new ASN1(privateKey);
				valueNumber = (BigInteger) privateKeyParser.toASN1Object().getValue();
				// The parameters are p and g.
				ASN1Object xSpec = algorithmIdentifier.getParameter();
				// The private key also needs p and g, because PKCS#11 DH private key objects carry
				// prime and base alongside the value.
				if (xSpec == null || xSpec.isA(ASN.NULL))
					throw new InvalidKeySpecException("The private key spec "
							+ "does not contain key parameters, "
							+ "which are required by this key factory.");
				// Decode it.
				if (!xSpec.isA(ASN.SEQUENCE))
					throw new InvalidKeySpecException("The private key "
							+ "spec could not be parsed. "
							+ "The key parameters are no ASN.1 SEQUENCE.");
				// As on the public side, two components are required and any extra ones are
				// ignored.
				if (xSpec.countComponents() < 2)
					throw new InvalidKeySpecException("The private key "
							+ "spec could not be parsed. "
							+ "The key parameters do not have 2 components.");
				primeNumber = (BigInteger) xSpec.getComponentAt(0).getValue();
				baseNumber = (BigInteger) xSpec.getComponentAt(1).getValue();
			} catch (CodingException ex) {
				throw new InvalidKeySpecException(
						"The private key spec could not be parsed: " + ex);
			}
			// Issue to PKCS#11.
			base = Util.unsignedBigIntergerToByteArray(baseNumber);
			value = Util.unsignedBigIntergerToByteArray(valueNumber);
			prime = Util.unsignedBigIntergerToByteArray(primeNumber);
		} else {
			throw new InvalidKeySpecException("The actual key spec inside the "
					+ "given PKCS11KeySpec must be of type "
					+ "java.security.spec.DHPrivateKeySpec.");
		}

		// Generate the PKCS#11 key object.
		DHPrivateKey dhPrivateKey = new DHPrivateKey();
		dhPrivateKey.getBase().setByteArrayValue(base);
		dhPrivateKey.getPrime().setByteArrayValue(prime);
		dhPrivateKey.getValue().setByteArrayValue(value);
		GenericTemplate privateTemplate = new GenericTemplate();
		// The DH attributes go in first and the spec's template after them, the opposite order to
		// pkcs11GeneratePublic.
		privateTemplate.addAllPresentAttributes(dhPrivateKey);
		// Make generic attributes persistent.
		iaik.pkcs.pkcs11.objects.Object templateGenericAttributes = pkcs11KeySpec_
				.getKeyTemplate();
		// The spec's template is optional. With a null template, only the DH attributes are used.
		if (templateGenericAttributes != null)
			privateTemplate
					.addAllPresentAttributes(templateGenericAttributes);

		return (PrivateKey) createKey(privateTemplate);
	}

	/**
	 * Cast the given key to a PKCS11Key and get its key object. Get the
	 * parameters of this key object and generate a key spec from them.
	 * 
	 * @param key
	 *            A key of this factory.
	 * @param keySpecClass
	 *            The class of the java key spec to convert to.
	 * @return The KeySpec.
	 * @exception InvalidKeySpecException
	 *                If the provided key could not be converted.
	 * @exception NullPointerException
	 *                If the arguments "key" or "keySpecClass" were null.
	 */
	protected KeySpec pkcs11GetKeySpec(Key key, Class keySpecClass)
			throws InvalidKeySpecException {
		// Check the arguments.
		if (key == null)
			throw new NullPointerException("Argument \"key\" must not be null.");
		if (keySpecClass == null)
			throw new NullPointerException(
					"Argument \"keySpecClass\" must not be null.");

		KeySpec keySpec;

		byte[] base;
		byte[] prime;
		byte[] value;
		// The spec class is matched with equals, so only these exact classes are accepted and
		// subclasses fall through to the final else.
		if (keySpecClass.equals(DHPublicKeySpec.class)) {
			// Check the key.
			if (!(key instanceof IAIKPKCS11PublicKey))
				throw new InvalidKeySpecException(
						"For this factory, the key must be a "
								+ "IAIKPKCS11PublicKey"
								+ " to get a DHPublicKeySpec.");
			// Retrieve the PKCS#11 key object.
			iaik.pkcs.pkcs11.objects.Key keyObject = ((IAIKPKCS11PublicKey) key)
					.getKeyObject();
			if (!(keyObject instanceof DHPublicKey))
				throw new InvalidKeySpecException(
						"This factory does only accept DH keys, "
								+ "but the PKCS#11 key object in the given key is: "
								+ keyObject);
			DHPublicKey dhKeyObject = (DHPublicKey) keyObject;
			// Extractability is checked before any attribute value is read. This method declares
			// only InvalidKeySpecException, so the exceptions thrown by the check must be subtypes
			// of it or unchecked.
			verifyPublicKeyExtractable(dhKeyObject);
			// Retrieve the parameters of the PKCS#11 key object.
			ByteArrayAttribute baseAttribute = dhKeyObject.getBase();
			ByteArrayAttribute primeAttribute = dhKeyObject.getPrime();
			ByteArrayAttribute valueAttribute = dhKeyObject.getValue();
			base = baseAttribute.getByteArrayValue();
			prime = primeAttribute.getByteArrayValue();
			value = valueAttribute.getByteArrayValue();
			// Create the KeySpec object.
			keySpec = new DHPublicKeySpec(new BigInteger(1, value),
					new BigInteger(1, prime), new BigInteger(1, base));
		} else if (keySpecClass.equals(DHPrivateKeySpec.class)) {
			// Check the key.
			if (!(key instanceof IAIKPKCS11PrivateKey))
				throw new InvalidKeySpecException(
						"For this factory, the key must be a "
								+ "IAIKPKCS11PrivateKey"
								+ " to get a DHPrivateKeySpec.");
			// Retrieve the PKCS#11 key object.
			iaik.pkcs.pkcs11.objects.Key keyObject = ((IAIKPKCS11PrivateKey) key)
					.getKeyObject();
			if (!(keyObject instanceof DHPrivateKey))
				throw new InvalidKeySpecException(
						"This factory does only accept DH keys, "
								+ "but the PKCS#11 key object in the given key is: "
								+ keyObject);
			DHPrivateKey dhKeyObject = (DHPrivateKey) keyObject;
			verifyPrivateKeyExtractable(dhKeyObject);
			// Retrieve the parameters of the PKCS#11 key object.
			ByteArrayAttribute baseAttribute = dhKeyObject.getBase();
			ByteArrayAttribute primeAttribute = dhKeyObject.getPrime();
			ByteArrayAttribute valueAttribute = dhKeyObject.getValue();
			base = baseAttribute.getByteArrayValue();
			prime = primeAttribute.getByteArrayValue();
			value = valueAttribute.getByteArrayValue();
			// Create the KeySpec object.
			keySpec = new DHPrivateKeySpec(new BigInteger(1, value),
					new BigInteger(1, prime), new BigInteger(1, base));
		} else if (keySpecClass.equals(X509EncodedKeySpec.class)) {
			// Check the key.
			if (!(key instanceof IAIKPKCS11PublicKey))
				throw new InvalidKeySpecException(
						"For this factory, the key must be a "
								+ "IAIKPKCS11PublicKey"
								+ " to get a X509EncodedKeySpec.");
			// Retrieve the PKCS#11 key object.
			iaik.pkcs.pkcs11.objects.Key keyObject = ((IAIKPKCS11PublicKey) key)
					.getKeyObject();
			if (!(keyObject instanceof DHPublicKey))
				throw new InvalidKeySpecException(
						"This factory does only accept DH keys, "
								+ "but the PKCS#11 key object in the given key is: "
								+ keyObject);
			DHPublicKey dhKeyObject = (DHPublicKey) keyObject;
			verifyPublicKeyExtractable(dhKeyObject);
			// Retrieve the parameters of the PKCS#11 key object.
			ByteArrayAttribute baseAttribute = dhKeyObject.getBase();
			ByteArrayAttribute primeAttribute = dhKeyObject.getPrime();
			ByteArrayAttribute valueAttribute = dhKeyObject.getValue();
			base = baseAttribute.getByteArrayValue();
			prime = primeAttribute.getByteArrayValue();
			value = valueAttribute.getByteArrayValue();
			// Return as an X509 encoded key spec.
			byte[] encoded;
			try {
				// The shared static AlgorithmID is cloned so that setParameter below does not
				// write p and g into the instance every other caller sees.
				AlgorithmID algorithmIdentifier = (AlgorithmID) AlgorithmID.dhKeyAgreement
						.clone();
				BigInteger subjectPK = new BigInteger(1, value);
				// The public value is encoded as a DER INTEGER and then wrapped in the BIT STRING,
				// mirroring how pkcs11GeneratePublic parses it.
				byte[] subjectPKEncoded = (new ASN1(new INTEGER(subjectPK))).toByteArray();
				// Build the parameters.
				BigInteger dhPrimePart = new BigInteger(1, prime);
				BigInteger dhBasePart = new BigInteger(1, base);
				// The parameters are SEQUENCE { prime, base }, in the same order the generate
				// methods expect when reading components 0 and 1.
				SEQUENCE dhParams = new SEQUENCE();
				dhParams.addComponent(new INTEGER(dhPrimePart));
				dhParams.addComponent(new INTEGER(dhBasePart));
				algorithmIdentifier.setParameter(dhParams);
				// Build the descriptor.
				SEQUENCE subjectPublicKeyInfo = new SEQUENCE();
				subjectPublicKeyInfo
						.addComponent(algorithmIdentifier.toASN1Object());
				subjectPublicKeyInfo.addComponent(new BIT_STRING(
						subjectPKEncoded));
				// Encode.
				encoded = DerCoder.encode(subjectPublicKeyInfo);
			} catch (CodingException ex) {
				throw new InvalidKeySpecException(
						"Error during encoding of DH public key: " + ex);
			}
			keySpec = new X509EncodedKeySpec(encoded);
		} else if (keySpecClass.equals(PKCS8EncodedKeySpec.class)) {
			// Check the key.
			if (!(key instanceof IAIKPKCS11PrivateKey))
				throw new InvalidKeySpecException(
						"For this factory, the key must be a "
								+ "IAIKPKCS11PrivateKey"
								+ " to get a PKCS8EncodedKeySpec.");
			// Retrieve the PKCS#11 key object.
			iaik.pkcs.pkcs11.objects.Key keyObject = ((IAIKPKCS11PrivateKey) key)
					.getKeyObject();
			if (!(keyObject instanceof DHPrivateKey))
				throw new InvalidKeySpecException(
						"This factory does only accept DH keys, "
								+ "but the PKCS#11 key object in the given key is: "
								+ keyObject);
			DHPrivateKey dhKeyObject = (DHPrivateKey) keyObject;
			verifyPrivateKeyExtractable(dhKeyObject);
			// Retrieve the parameters of the PKCS#11 key object.
			ByteArrayAttribute baseAttribute = dhKeyObject.getBase();
			ByteArrayAttribute primeAttribute = dhKeyObject.getPrime();
			ByteArrayAttribute valueAttribute = dhKeyObject.getValue();
			base = baseAttribute.getByteArrayValue();
			prime = primeAttribute.getByteArrayValue();
			value = valueAttribute.getByteArrayValue();
			// Return as an PKCS#8 encoded key spec.
			byte[] encoded;
			try {
				AlgorithmID algorithmIdentifier = (AlgorithmID) AlgorithmID.dhKeyAgreement
						.clone();
				BigInteger privateKey = new BigInteger(1, value);
				byte[] privateKeyEncoded = (new ASN1(new INTEGER(privateKey))).toByteArray();
				// Build the parameters.
				BigInteger dhPrimePart = new BigInteger(1, prime);
				BigInteger dhBasePart = new BigInteger(1, base);
				SEQUENCE dhParams = new SEQUENCE();
				dhParams.addComponent(new INTEGER(dhPrimePart));
				dhParams.addComponent(new INTEGER(dhBasePart));
				algorithmIdentifier.setParameter(dhParams);
				// Build the descriptor.
				SEQUENCE privateKeyInfo = new SEQUENCE();
				// The PrivateKeyInfo version is 0. The parser in pkcs11GeneratePrivate skips this
				// component and depends on the algorithm being at index 1.
				privateKeyInfo.addComponent(new INTEGER(0));
				privateKeyInfo.addComponent(algorithmIdentifier.toASN1Object());
				// PKCS#8 wraps the private INTEGER in an OCTET STRING, whereas the public key in
				// X.509 uses a BIT STRING.
				privateKeyInfo.addComponent(new OCTET_STRING(privateKeyEncoded));
				// Encode.
				encoded = DerCoder.encode(privateKeyInfo);
			} catch (CodingException ex) {
				throw new InvalidKeySpecException(
						"Error during encoding of DH private key: " + ex);
			}
			keySpec = new PKCS8EncodedKeySpec(encoded);
		} else
			throw new InvalidKeySpecException("The given key spec class "
					+ "is invalid. It must be of either "
					+ "DHPublicKeySpec, "
					+ "DHPrivateKeySpec, "
					+ "X509EncodedKeySpec or "
					+ "PKCS8EncodedKeySpec.");

		return keySpec;
	}

	/**
	 * Check if all components of the given key object are extractable.
	 * 
	 * @param keyObject
	 *            The key object to verify.
	 * @exception NonExtractableComponentException
	 *                If the key object is not extractable.
	 * @exception IAIKPkcs11Exception
	 *                If the key object does not possess the needed parameters.
	 */
	protected void verifyPublicKeyExtractable(DHPublicKey keyObject)
			throws NonExtractableComponentException, IAIKPkcs11Exception {
		// Retrieve the parameters of the PKCS#11 key object.
		Attribute baseAttribute = keyObject.getBase();
		Attribute primeAttribute = keyObject.getPrime();
		Attribute valueAttribute = keyObject.getValue();

		// Presence is checked before sensitivity. A missing attribute therefore raises
		// IAIKPkcs11Exception even when another attribute is also sensitive.
		if (!baseAttribute.isPresent())
			throw new IAIKPkcs11Exception(
					"The PKCS#11 DH key object does not possess a "
							+ "base attribute.");
		if (!primeAttribute.isPresent())
			throw new IAIKPkcs11Exception(
					"The PKCS#11 DH key object does not possess a "
							+ "prime attribute.");
		if (!valueAttribute.isPresent())
			throw new IAIKPkcs11Exception(
					"The PKCS#11 DH key object does not possess a "
							+ "value attribute.");

		// Check sensivitability.
		if (baseAttribute.isSensitive())
			throw new NonExtractableComponentException(
					"The PKCS#11 DH key object's base attribute "
							+ "is sensitive.");
		if (primeAttribute.isSensitive())
			throw new NonExtractableComponentException(
					"The PKCS#11 DH key object's prime attribute "
							+ "is sensitive.");
		// The public value is checked in the same way as the private value, so a public key object
		// that marks y as sensitive cannot be exported either.
		if (valueAttribute.isSensitive())
			throw new NonExtractableComponentException(
					"The PKCS#11 DH key object's value attribute "
							+ "is sensitive.");
	}

	/**
	 * Check if all components of the given key object are extractable.
	 * 
	 * @param keyObject
	 *            The key object to verify.
	 * @exception NonExtractableComponentException
	 *                If the key object is not extractable.
	 * @exception IAIKPkcs11Exception
	 *                If the key object does not possess the needed parameters.
	 */
	protected void verifyPrivateKeyExtractable(DHPrivateKey keyObject)
			throws NonExtractableComponentException, IAIKPkcs11Exception {
		// Retrieve the parameters of the PKCS#11 key object.
		Attribute baseAttribute = keyObject.getBase();
		Attribute primeAttribute = keyObject.getPrime();
		Attribute valueAttribute = keyObject.getValue();

		if (!baseAttribute.isPresent())
			throw new IAIKPkcs11Exception(
					"The PKCS#11 DH key object does not possess a "
							+ "base attribute.");
		if (!primeAttribute.isPresent())
			throw new IAIKPkcs11Exception(
					"The PKCS#11 DH key object does not possess a "
							+ "prime attribute.");
		if (!valueAttribute.isPresent())
			throw new IAIKPkcs11Exception(
					"The PKCS#11 DH key object does not possess a "
							+ "value attribute.");

		// Check sensivitability.
		if (baseAttribute.isSensitive())
			throw new NonExtractableComponentException(
					"The PKCS#11 DH key object's base attribute "
							+ "is sensitive.");
		if (primeAttribute.isSensitive())
			throw new NonExtractableComponentException(
					"The PKCS#11 DH key object's prime attribute "
							+ "is sensitive.");
		// A sensitive x, as well as a sensitive p or g, blocks both the DHPrivateKeySpec export
		// and the PKCS#8 export.
		if (valueAttribute.isSensitive())
			throw new NonExtractableComponentException(
					"The PKCS#11 DH key object's value attribute "
							+ "is sensitive.");
	}

}
