/*
 * Converts ECDSA keys between their standard encodings and PKCS#11 token objects.
 * pkcs11GeneratePublic and pkcs11GeneratePrivate take a PKCS11KeySpec wrapping an X.509 or PKCS#8
 * encoding, pull out the curve parameters and the point or private value, and fill an ECDSA
 * template, which the inherited createKey writes to the token. pkcs11GetKeySpec runs the other
 * way: it reads those attributes back from a token key, after the verify methods check they are
 * present and not sensitive, and DER-encodes them. Both generate methods store the spec in the
 * shared pkcs11KeySpec_ field before calling createKey, because the base class session setup reads
 * that field.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.wrapper.Functions;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * This is the implementation for a KeyFactory engine for EC_DSA keys.
 */
public class EcDsaKeyFactory extends PKCS11KeyFactory {
  /* switch debug output on/off */
  private static final boolean DEBUG = false;
  
  /*
   * Cached Class objects of the supported encoded key spec classes
   */
  static Class pkcs8EncodedKeySpecClass;
  /**
   * Filled in lazily by pkcs11GetKeySpec the first time a spec class is compared, then reused by
   * every instance.
   */
  static Class x509EncodedKeySpecClass;
  
  /*
   * Returns the Class-object for the corresponding class name
   */
  static Class loadClass(String className){
    try {
      // ClassNotFoundException is checked, so it is rethrown as NoClassDefFoundError, an Error,
      // and callers need not declare it.
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  /**
   * The algorithm name.
   */
  protected static String KEY_FACTORY_ALGORITHM_NAME = "ECDSA";
  
  /**
   * The OID for EC public keys.
   */
  protected static final ObjectID OBJECT_ID_EC_KEY = new ObjectID("1.2.840.10045.2.1");
  
  /**
   * The AlgorithmID instance, initialized with the EC key object ID.
   */
  protected static final AlgorithmID EC_ALGORITHM_ID = new AlgorithmID(OBJECT_ID_EC_KEY);
  
  /**
   * The version number (1) to be used in private key info for the private key
   * value.
   */
  public static final INTEGER EC_PRIVATE_KEY_VERSION = new INTEGER(1);
  
  /**
   * {@inheritDoc}
   */
  protected String getSoftwareDelegateAlgorithm() {
    // The base class asks the delegate provider for a key factory under this name when the spec is
    // not a PKCS11KeySpec.
    return KEY_FACTORY_ALGORITHM_NAME;
  }
  
  /**
   * {@inheritDoc}
   */
  protected String getAlgorithmName() {
    // Passed to the global key handler, which may replace the spec or key before the PKCS#11 or
    // software path is chosen.
    return KEY_FACTORY_ALGORITHM_NAME;
  }
  
  /**
   * {@inheritDoc}
   */
  protected PublicKey pkcs11GeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    if (keySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }
    if (!(keySpec instanceof PKCS11KeySpec)) {
      throw new IllegalArgumentException("Argument \"keySpec\" must be of instance "
          + "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
    }
    // Must be set before createKey runs, since initializeSession throws IAIKPkcs11Exception when
    // this field is null.
    pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;
    
    KeySpec actualKeySpec = pkcs11KeySpec_.getKeySpec();
    if (!(actualKeySpec instanceof X509EncodedKeySpec)) {
      throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec "
          + "must be of type java.security.spec.X509EncodedKeySpec.");
    }

    byte[] asn1Key = ((X509EncodedKeySpec) actualKeySpec).getEncoded();
    // SubjectPublicKeyInfo: the algorithm identifier carries the curve parameters,
    // the subject public key is the EC point as BIT STRING
    byte[] params;
    byte[] point;
    try {
      // Component 0 of the parsed SubjectPublicKeyInfo is the AlgorithmIdentifier and component 1
      // is the BIT STRING holding the point.
      ASN1 asn1KeyObj = new ASN1(asn1Key);
      // The AlgorithmID parameter, such as a named curve OID, is re-encoded as DER bytes, the form
      // stored in the ECDSA params attribute.
      params = DerCoder.encode(new AlgorithmID(asn1KeyObj.getComponentAt(0)).getParameter());
      BIT_STRING bitString = (BIT_STRING) asn1KeyObj.getComponentAt(1);
      // The raw point bytes are wrapped in an OCTET STRING before storing; a 65-byte uncompressed
      // point becomes 67 bytes (tag 04, length 41, then the point). pkcs11GetKeySpec undoes this
      // wrapping.
      point = DerCoder.encode(new OCTET_STRING ((byte[])bitString.getValue()));
    }
    catch (Exception ex) {
      // Any parse failure, including a ClassCastException when component 1 is not a BIT STRING, is
      // reported as InvalidKeySpecException.
      throw new InvalidKeySpecException("The public key spec could not be parsed: " + ex.toString());
    }

    ECDSAPublicKey keyTemplate = new ECDSAPublicKey();
    keyTemplate.getEcdsaParams().setByteArrayValue(params);
    keyTemplate.getEcPoint().setByteArrayValue(point);

    GenericTemplate template = new GenericTemplate();
    iaik.pkcs.pkcs11.objects.Object optionalTemplate =
        pkcs11KeySpec_.getKeyTemplate();
    if (optionalTemplate != null) {
      // Caller attributes are added before the key material here but after it in
      // pkcs11GeneratePrivate. How addAllPresentAttributes handles an attribute present in both
      // decides which value reaches the token.
      template.addAllPresentAttributes(optionalTemplate);
    }
    template.addAllPresentAttributes(keyTemplate);

    // createKey opens a session, creates the object on the token, wraps it, and disposes the
    // session again.
    return (PublicKey) createKey(template);
  }
  
  /**
   * {@inheritDoc}
   */
  protected PrivateKey pkcs11GeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    if (keySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }
    if (!(keySpec instanceof PKCS11KeySpec)) {
      throw new IllegalArgumentException("Argument \"keySpec\" must be of instance "
          + "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
    }
    pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;

    KeySpec actualKeySpec = pkcs11KeySpec_.getKeySpec();
    if (!(actualKeySpec instanceof PKCS8EncodedKeySpec)) {
      throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec "
          + "must be of type java.security.spec.PKCS8EncodedKeySpec.");
    }
    byte[] asn1Key = ((PKCS8EncodedKeySpec) actualKeySpec).getEncoded();
    // ASN.1 syntax for a PKCS#8 private key information object:
    // PrivateKeyInfo ::= SEQUENCE {
    //   version                   Version,
    //   privateKeyAlgorithm       PrivateKeyAlgorithmIdentifier,
    //   privateKey                PrivateKey,
    //   attributes           [0]  IMPLICIT Attributes OPTIONAL }

    // Version ::= INTEGER
    // PrivateKeyAlgorithmIdentifier ::= AlgorithmIdentifier
    // PrivateKey ::= OCTET STRING
    // Attributes ::= SET OF Attribute

    byte[] params;
    byte[] privateValue;
    try {
      ASN1 asn1Sequence = new ASN1(asn1Key);
      // Component 0, the PrivateKeyInfo version, is not checked. Component 1 supplies the curve
      // parameters, and component 2 is the OCTET STRING that wraps the ECPrivateKey.
      params = DerCoder.encode(new AlgorithmID(asn1Sequence.getComponentAt(1)).getParameter());
      OCTET_STRING privateKeyData = (OCTET_STRING) asn1Sequence.getComponentAt(2);

      // the private key is an ECPrivateKey sequence: version, private value, ...
      SEQUENCE rawPrivateKey = (SEQUENCE) DerCoder.decode((byte[]) privateKeyData.getValue());
      INTEGER version = (INTEGER) rawPrivateKey.getComponentAt(0);
      // Only an ECPrivateKey version of 1 is accepted. The INTEGER values are compared, not the
      // INTEGER objects.
      if (!version.getValue().equals(EC_PRIVATE_KEY_VERSION.getValue())) {
        throw new InvalidKeySpecException(
            "The encoded private key has an invalid version field: " + version.toString());
      }
      // Only the private scalar is taken. Any optional parameters or public key fields that follow
      // it in the ECPrivateKey are ignored, so the curve comes from the AlgorithmIdentifier alone.
      privateValue = (byte[]) ((OCTET_STRING) rawPrivateKey.getComponentAt(1)).getValue();
    }
    catch (InvalidKeySpecException ex) {
      // Rethrown as is so the version error keeps its own message instead of being wrapped by the
      // generic handler below.
      throw ex;
    }
    catch (Exception ex) {
      throw new InvalidKeySpecException("The private key spec could not be parsed: "
          + ex.toString());
    }

    ECDSAPrivateKey keyTemplate = new ECDSAPrivateKey();
    keyTemplate.getEcdsaParams().setByteArrayValue(params);
    keyTemplate.getValue().setByteArrayValue(privateValue);

    GenericTemplate template = new GenericTemplate();
    template.addAllPresentAttributes(keyTemplate);
    iaik.pkcs.pkcs11.objects.Object optionalTemplate =
        pkcs11KeySpec_.getKeyTemplate();
    if (optionalTemplate != null) {
      template.addAllPresentAttributes(optionalTemplate);
    }

    return (PrivateKey) createKey(template);
  }
  
  /**
   * {@inheritDoc}
   */
  protected KeySpec pkcs11GetKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (keySpecClass == null) {
      throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
    }

    KeySpec result;
    // check if the requested key spec class is a valid one
    if(x509EncodedKeySpecClass==null){
      x509EncodedKeySpecClass = loadClass("java.security.spec.X509EncodedKeySpec");
    }
    // The match uses equals on Class objects, so only X509EncodedKeySpec itself matches. A
    // subclass goes to the PKCS#8 branch and is rejected there.
    if (keySpecClass.equals(x509EncodedKeySpecClass)) {
      if (!(key instanceof IAIKPKCS11PublicKey)) {
        throw new InvalidKeySpecException(
            "For this factory, the key must be a IAIKPKCS11PublicKey to get an X509EncodedKeySpec.");
      }
      iaik.pkcs.pkcs11.objects.Key keyObject = ((IAIKPKCS11PublicKey) key).getKeyObject();
      // The wrapper type alone is not enough; the underlying PKCS#11 object must also be an ECDSA
      // public key.
      if (!(keyObject instanceof ECDSAPublicKey)) {
        throw new InvalidKeySpecException("This factory does only accept ECDSA keys, "
            + "but the PKCS#11 key object in the given key is: " + keyObject);
      }

      ECDSAPublicKey ecdsaPublicKey = (ECDSAPublicKey) keyObject;

      // as specified in PKCS#11, certain attributes might be not extractable
      verifyPublicKeyExtractable(ecdsaPublicKey);

      ByteArrayAttribute pp = ecdsaPublicKey.getEcdsaParams();
      ByteArrayAttribute pv = ecdsaPublicKey.getEcPoint();
      byte[] params = pp.getByteArrayValue();
      byte[] value = pv.getByteArrayValue();
      AlgorithmID algorithmID;
      byte[] encoded;
      
      try {
        // Cloned because setParameter would otherwise change the shared static EC_ALGORITHM_ID for
        // every later caller.
        algorithmID = (AlgorithmID) EC_ALGORITHM_ID.clone();
        algorithmID.setParameter(new ASN1(params).toASN1Object());
        // The point attribute is expected to hold a DER OCTET STRING, the form
        // pkcs11GeneratePublic stores. Its content becomes the BIT STRING of the
        // SubjectPublicKeyInfo.
        ASN1Object asnObj = DerCoder.decode(value);
        if (!asnObj.isA(ASN.OCTET_STRING)) {
          throw new InvalidKeySpecException("The encoded public key value of the PKCS#11 key is "
              + "no OCTET STRING: " + Functions.toHexString(value));
        }
        OCTET_STRING octetString = (OCTET_STRING) asnObj;
        BIT_STRING bitString =  new BIT_STRING((byte[])octetString.getValue());
        // now the sequence of OID for ECC and the point value
        ConstructedType algIdAndValue = new SEQUENCE();
        algIdAndValue.addComponent(algorithmID.toASN1Object());
        algIdAndValue.addComponent(bitString);
        // Combine the sequences of OID and value
        // and build the DER encoding of the sequences
        encoded = DerCoder.encode(algIdAndValue);
      }
      catch (CodingException ex) {
        // Only CodingException is caught here, so the InvalidKeySpecException thrown for a
        // non-OCTET STRING point passes through unchanged.
        throw new InvalidKeySpecException("Error during encoding of ECDSA public key: "
            + ex.toString());
      }
      result = new X509EncodedKeySpec(encoded);
    }
    else {
      // check if the requested key spec class is a valid one
      if(pkcs8EncodedKeySpecClass == null){
        pkcs8EncodedKeySpecClass = loadClass("java.security.spec.PKCS8EncodedKeySpec");
      }
      
      // Any class other than the two supported encoded spec classes ends here.
      if (!keySpecClass.equals(pkcs8EncodedKeySpecClass)) {
        throw new InvalidKeySpecException("The given key spec class is invalid. "
            + "It must be of either X509EncodedKeySpec or PKCS8EncodedKeySpec.");
      }

      if (!(key instanceof IAIKPKCS11PrivateKey)) {
        throw new InvalidKeySpecException(
            "For this factory, the key must be a IAIKPKCS11PrivateKey to get a PKCS8EncodedKeySpec.");
      }
      iaik.pkcs.pkcs11.objects.Key keyObject = ((IAIKPKCS11PrivateKey) key).getKeyObject();
      if (!(keyObject instanceof ECDSAPrivateKey)) {
        throw new InvalidKeySpecException("This factory does only accept ECDSA keys, "
            + "but the PKCS#11 key object in the given key is: " + keyObject);
      }

      ECDSAPrivateKey ecdsaPrivateKey = (ECDSAPrivateKey) keyObject;

      // Fails before any attribute value is read when the parameters or private value are missing
      // or sensitive.
      verifyPrivateKeyExtractable(ecdsaPrivateKey);
      ByteArrayAttribute pp = ecdsaPrivateKey.getEcdsaParams();
      ByteArrayAttribute pv = ecdsaPrivateKey.getValue();
      byte[] params = pp.getByteArrayValue();
      byte[] value = pv.getByteArrayValue();

      byte[] encoded;
      try {
        AlgorithmID algorithmID = (AlgorithmID) EC_ALGORITHM_ID.clone();
        algorithmID.setParameter(new ASN1(params).toASN1Object());

        // Builds a PrivateKeyInfo sequence of version 0, the EC AlgorithmIdentifier carrying the
        // curve, and the private key.
        ConstructedType topSeq = new SEQUENCE();

        // "Version" is 0 in PKCS#8
        topSeq.addComponent(new INTEGER (PKCS8_VERSION));

        topSeq.addComponent(algorithmID.toASN1Object());

        // Constructs the ECPrivateKey
        ConstructedType privKey = new SEQUENCE();
        // The ECPrivateKey holds only version 1 and the private value, with no parameters or
        // public key. This is exactly the part pkcs11GeneratePrivate reads back, so an exported
        // key can be imported again.
        privKey.addComponent(EC_PRIVATE_KEY_VERSION);
        privKey.addComponent(new OCTET_STRING (value));
        // PKCS#8 carries the private key as an OCTET STRING, so the ECPrivateKey is DER-encoded
        // first and then wrapped.
        topSeq.addComponent(new OCTET_STRING (DerCoder.encode(privKey)));

        // Converts the whole Sequence to its encoded form
        encoded = DerCoder.encode(topSeq);
      }
      catch (CodingException ex) {
        throw new InvalidKeySpecException("Error during encoding of ECDSA private key: "
            + ex.toString());
      }

      // Builds the PKCS8EncodedKeySpec object
      result = new PKCS8EncodedKeySpec(encoded);

    }
    return result;
  }
  
  /**
   * Presence is checked before sensitivity, and the parameters before the point. A missing
   * attribute raises the unchecked IAIKPkcs11Exception, while a sensitive one raises
   * NonExtractableComponentException.
   */
  protected void verifyPublicKeyExtractable(ECDSAPublicKey publicKey)
      throws NonExtractableComponentException, IAIKPkcs11Exception {
    Attribute pAttribute = publicKey.getEcdsaParams();
    Attribute vAttribute = publicKey.getEcPoint();
    
    if(!pAttribute.isPresent()){
      throw new IAIKPkcs11Exception("The PKCS#11 EC key object does not possess a parameters attribute.");
    }
      
    if(!vAttribute.isPresent()){
      throw new IAIKPkcs11Exception("The PKCS#11 EC key object does not possess a point attribute.");
    } 
    
    if(pAttribute.isSensitive()){
      throw new NonExtractableComponentException("The PKCS#11 EC key object's parameters attribute is sensitive.");
    }
    
    if(vAttribute.isSensitive()){
      throw new NonExtractableComponentException("The PKCS#11 EC key object's point attribute is sensitive.");
    }
  }
  
  /**
   * Applies the same order as the public check, using the private value attribute in place of the
   * point.
   */
  protected void verifyPrivateKeyExtractable(ECDSAPrivateKey privateKey)
      throws NonExtractableComponentException, IAIKPkcs11Exception {
    Attribute pAttribute = privateKey.getEcdsaParams();
    Attribute vAttribute = privateKey.getValue();
    
    if(!pAttribute.isPresent()){
      throw new IAIKPkcs11Exception("The PKCS#11 EC key object does not possess a parameters attribute.");
    }
      
    if(!vAttribute.isPresent()){
      throw new IAIKPkcs11Exception("The PKCS#11 EC key object does not possess a private value attribute.");
    } 
    
    if(pAttribute.isSensitive()){
      throw new NonExtractableComponentException("The PKCS#11 EC key object's parameters attribute is sensitive.");
    }
    
    if(vAttribute.isSensitive()){
      throw new NonExtractableComponentException("The PKCS#11 EC key object's private value attribute is sensitive.");
    }
  }
  
}
