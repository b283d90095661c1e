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
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * A PKCS#11 key factory for DSA.
 */
public class DsaKeyFactory extends PKCS11KeyFactory {

  // - P R I V A T E   V A R I A B L E   D E C L A R A T I O N --------------

  /**
   * Debug constant for this class.
   */
  private final static boolean DEBUG = false;

  /**
   * A cache for the DSAPublicKeySpec java class once it is loaded.
   */
  static Class dsaPublicKeySpecClassCache;

  /**
   * A cache for the DSAPrivateKeySpec java class once it is loaded.
   */
  static Class dsaPrivateKeySpecClassCache;

  /**
   * A cache for the X509EncodedKeySpec java class once it is loaded.
   */
  static Class x509EncodedKeySpecClassCache;

  /**
   * A cache for the PKCS8EncodedKeySpec java class once it is loaded.
   */
  static Class pkcs8EncodedKeySpecClassCache;

  /**
   * The algorithm name of this key factory and of its software delegate.
   */
  protected static String KEY_FACTORY_ALGORITHM_NAME = "DSA";

  /**
   * Loads a class with a given name.
   * 
   * @param className
   *          The class name.
   * @return The loaded class.
   */
  static Class loadClass (String className)
  {
    Class result = null;

    try {
      // This resolves the class through the caller's class loader; a missing class becomes a
      // NoClassDefFoundError, so callers never get null.
      result = Class.forName(className);
    } catch (ClassNotFoundException ex) {
      // Should never happen. The class is built-in and it is provided
      // by the bootstrap class loader.
      throw new NoClassDefFoundError(ex.getMessage());
    }

    return result;
  }

  // - A B S T R A C T   I M P L E M E N T A T I O N ------------------------

  /**
   * @see iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeyFactory#getSoftwareDelegateAlgorithm()
   */
  protected String getSoftwareDelegateAlgorithm ()
  {
    return KEY_FACTORY_ALGORITHM_NAME;
  }

  /**
   * Returns the key factory algorithm name. This name should be the same as for
   * the software delegate.
   * 
   * @return The key factory algorithm name.
   */
  protected String getAlgorithmName ()
  {
    // This returns the same name as the software delegate, so both report "DSA".
    return KEY_FACTORY_ALGORITHM_NAME;
  }

  /**
   * See JavaDoc of superclass.
   */
  protected PublicKey pkcs11GeneratePublic (KeySpec keySpec)
      throws InvalidKeySpecException
  {
    if (keySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }

    // A spec that is not a PKCS11KeySpec is treated as a caller error (IllegalArgumentException)
    // rather than an InvalidKeySpecException.
    if (!(keySpec instanceof PKCS11KeySpec)) {
      throw new IllegalArgumentException(
          "Argument \"keySpec\" must be of instance "
              + "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
    }

    // The wrapper is kept in the instance field, and its key template is read from that field
    // after the attributes are filled in.
    pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;

    // Temporary variables.
    byte[] g_ = null, p_ = null, q_ = null, y_ = null;

    keySpec = pkcs11KeySpec_.getKeySpec();
    // Only the inner spec types DSAPublicKeySpec and X509EncodedKeySpec are accepted; any other
    // inner spec ends in the InvalidKeySpecException below.
    if (keySpec instanceof DSAPublicKeySpec) {
      DSAPublicKeySpec dsaPublicKeySpec = (DSAPublicKeySpec) keySpec;
      g_ = Util.unsignedBigIntergerToByteArray(dsaPublicKeySpec.getG());
      p_ = Util.unsignedBigIntergerToByteArray(dsaPublicKeySpec.getP());
      q_ = Util.unsignedBigIntergerToByteArray(dsaPublicKeySpec.getQ());
      y_ = Util.unsignedBigIntergerToByteArray(dsaPublicKeySpec.getY());
    } else if (keySpec instanceof X509EncodedKeySpec) {
      // This key spec is created from a DER encoded real DSA public key spec.
      byte[] encoded = ((X509EncodedKeySpec) keySpec).getEncoded();
      BigInteger y = null;
      BigInteger p = null;
      BigInteger q = null;
      BigInteger g = null;
      try {
        // A SubjectPublicKeyInfo is SEQUENCE { AlgorithmIdentifier, BIT STRING }, so index 0 holds
        // the algorithm with its parameters and index 1 holds the key bits.
        ASN1 sequence = new ASN1(encoded);
        AlgorithmID algorithmId = new AlgorithmID(sequence.getComponentAt(0));
        byte[] bitString = (byte[]) (sequence.getComponentAt(1)).getValue();
        // The BIT STRING content is itself a DER-encoded INTEGER holding y, so it is parsed a
        // second time to get the number.
        y = (BigInteger) (new ASN1(bitString)).toASN1Object().getValue();

        // Read out key parameters from algorithm ID.
        ASN1Object parameters = algorithmId.getParameter();
        // DSA parameters may be absent or NULL in an encoding, but a PKCS#11 DSA key object needs
        // prime, subprime and base, so such input is rejected rather than producing a key without
        // them.
        if (parameters == null || parameters.isA(ASN.NULL)) {
          throw new InvalidKeySpecException("The public key spec does not "
              + "contain key parameters, which are required by this key factory.");
        }

        if (!parameters.isA(ASN.SEQUENCE)) {
          throw new InvalidKeySpecException("The public key spec could not be "
              + "parsed. The key parameters are no ASN.1 SEQUENCE.");
        }

        // Only a lower bound is checked: a sequence with more than three components is accepted
        // and the extra components are ignored.
        if (parameters.countComponents() < 3) {
          throw new InvalidKeySpecException("The public key spec could not be "
              + "parsed. The key parameters do not have 3 components.");
        }

        // The DSA parameter sequence is ordered p, q, g, which differs from the g, p, q order used
        // for the attributes below.
        p = (BigInteger) parameters.getComponentAt(0).getValue();
        q = (BigInteger) parameters.getComponentAt(1).getValue();
        g = (BigInteger) parameters.getComponentAt(2).getValue();
      } catch (CodingException ex) {
        // Malformed DER is reported as InvalidKeySpecException, so callers of the key factory see
        // the checked exception type of the JCA interface.
        throw new InvalidKeySpecException(
            "The public key spec could not be parsed: " + ex.toString());
      }
      g_ = Util.unsignedBigIntergerToByteArray(g);
      p_ = Util.unsignedBigIntergerToByteArray(p);
      q_ = Util.unsignedBigIntergerToByteArray(q);
      y_ = Util.unsignedBigIntergerToByteArray(y);
    } else {
      throw new InvalidKeySpecException(
          "The actual key spec inside the given PKCS11KeySpec must "
              + "be of type java.security.spec.DSAPublicKeySpec.");
    }

    // Assign the public key attributes expected for a DSA public key object.
    DSAPublicKey dsaPublicKey = new DSAPublicKey();
    dsaPublicKey.getBase().setByteArrayValue(g_);
    dsaPublicKey.getPrime().setByteArrayValue(p_);
    dsaPublicKey.getSubprime().setByteArrayValue(q_);
    dsaPublicKey.getValue().setByteArrayValue(y_);

    // Collect the DSA public key attributes into a template.
    GenericTemplate publicKeyTemplate = new GenericTemplate();
    // Order matters: the DSA attributes go in first and the user template second, so any attribute
    // the user also sets (even base, prime, subprime or value) replaces the value taken from the
    // key spec.
    publicKeyTemplate.addAllPresentAttributes(dsaPublicKey);

    // Override template attributes by the user's template attributes.
    iaik.pkcs.pkcs11.objects.Object userTemplate = pkcs11KeySpec_
        .getKeyTemplate();
    // A null user template leaves the key built only from the spec values.
    if (userTemplate != null) {
      publicKeyTemplate.addAllPresentAttributes(userTemplate);
    }

    // Create the PKCS#11 key object.
    return (PublicKey) createKey(publicKeyTemplate);
  }

  /**
   * See JavaDoc of superclass.
   */
  protected PrivateKey pkcs11GeneratePrivate (KeySpec keySpec)
      throws InvalidKeySpecException
  {
    if (keySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }

    // A spec that is not a PKCS11KeySpec is treated as a caller error (IllegalArgumentException)
    // rather than an InvalidKeySpecException.
    if (!(keySpec instanceof PKCS11KeySpec)) {
      throw new IllegalArgumentException(
          "Argument \"keySpec\" must be of instance "
              + "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
    }

    // The wrapper is kept in the instance field, and its key template is read from that field
    // after the attributes are filled in.
    pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;

    // Temporary variables.
    byte[] g_ = null, p_ = null, q_ = null, x_ = null;

    keySpec = pkcs11KeySpec_.getKeySpec();
    // Only the inner spec types DSAPrivateKeySpec and PKCS8EncodedKeySpec are accepted; any other
    // inner spec ends in the InvalidKeySpecException below.
    if (keySpec instanceof DSAPrivateKeySpec) {
      DSAPrivateKeySpec dsaPrivateKeySpec = (DSAPrivateKeySpec) keySpec;
      g_ = Util.unsignedBigIntergerToByteArray(dsaPrivateKeySpec.getG());
      p_ = Util.unsignedBigIntergerToByteArray(dsaPrivateKeySpec.getP());
      q_ = Util.unsignedBigIntergerToByteArray(dsaPrivateKeySpec.getQ());
      x_ = Util.unsignedBigIntergerToByteArray(dsaPrivateKeySpec.getX());
    } else if (keySpec instanceof PKCS8EncodedKeySpec) {
      // This key spec is created from a DER encoded real DSA private key
      // spec.

      // Read out the components required for DSA private key object import.
      byte[] encoded = ((PKCS8EncodedKeySpec) keySpec).getEncoded();
      BigInteger x = null;
      BigInteger p = null;
      BigInteger q = null;
      BigInteger g = null;
      try {
        ASN1 sequence = new ASN1(encoded);
        // A PrivateKeyInfo is SEQUENCE { version, AlgorithmIdentifier, OCTET STRING, [0]
        // attributes OPTIONAL }. Index 0 (version) and any attributes are not read; index 1 gives
        // p, q and g and index 2 gives x.
        AlgorithmID algorithmId = new AlgorithmID(sequence.getComponentAt(1));

        byte[] keyBytes = (byte[]) sequence.getComponentAt(2).getValue();
        // Parse the x component from the encoded ASN.1 INTEGER.
        x = (BigInteger) (new ASN1(keyBytes)).toASN1Object().getValue();

        // Read out key parameters from algorithm ID.
        ASN1Object parameters = algorithmId.getParameter();
        // DSA parameters may be absent or NULL in an encoding, but a PKCS#11 DSA key object needs
        // prime, subprime and base, so such input is rejected rather than producing a key without
        // them.
        if (parameters == null || parameters.isA(ASN.NULL)) {
          throw new InvalidKeySpecException("The private key spec does not "
              + "contain key parameters, which are required by this key factory.");
        }

        if (!parameters.isA(ASN.SEQUENCE)) {
          throw new InvalidKeySpecException("The private key spec could not be "
              + "parsed. The key parameters are no ASN.1 SEQUENCE.");
        }

        // Only a lower bound is checked: a sequence with more than three components is accepted
        // and the extra components are ignored.
        if (parameters.countComponents() < 3) {
          throw new InvalidKeySpecException("The private key spec could not be "
              + "parsed. The key parameters do not have 3 components.");
        }

        p = (BigInteger) parameters.getComponentAt(0).getValue();
        q = (BigInteger) parameters.getComponentAt(1).getValue();
        g = (BigInteger) parameters.getComponentAt(2).getValue();
      } catch (CodingException ex) {
        // Malformed DER is reported as InvalidKeySpecException, so callers of the key factory see
        // the checked exception type of the JCA interface.
        throw new InvalidKeySpecException(
            "The private key spec could not be parsed: " + ex.toString());
      }
      g_ = Util.unsignedBigIntergerToByteArray(g);
      p_ = Util.unsignedBigIntergerToByteArray(p);
      q_ = Util.unsignedBigIntergerToByteArray(q);
      x_ = Util.unsignedBigIntergerToByteArray(x);
    } else {
      throw new InvalidKeySpecException(
          "The actual key spec inside the given PKCS11KeySpec must "
              + "be of type java.security.spec.DSAPrivateKeySpec.");
    }

    // Assign the private key attributes expected for a DSA private key object.
    DSAPrivateKey dsaPrivateKey = new DSAPrivateKey();
    dsaPrivateKey.getBase().setByteArrayValue(g_);
    dsaPrivateKey.getPrime().setByteArrayValue(p_);
    dsaPrivateKey.getSubprime().setByteArrayValue(q_);
    dsaPrivateKey.getValue().setByteArrayValue(x_);

    // Collect the DSA private key attributes into a template.
    GenericTemplate privateKeyTemplate = new GenericTemplate();
    // Order matters: the DSA attributes go in first and the user template second, so any attribute
    // the user also sets (even base, prime, subprime or value) replaces the value taken from the
    // key spec.
    privateKeyTemplate.addAllPresentAttributes(dsaPrivateKey);

    // Override template attributes by the user's template attributes.
    iaik.pkcs.pkcs11.objects.Object userTemplate = pkcs11KeySpec_
        .getKeyTemplate();
    if (userTemplate != null) {
      privateKeyTemplate.addAllPresentAttributes(userTemplate);
    }

    // Create the PKCS#11 key object.
    return (PrivateKey) createKey(privateKeyTemplate);
  }

  /**
   * See JavaDoc of superclass.
   */
  protected KeySpec pkcs11GetKeySpec (Key key, Class keySpecClass)
      throws InvalidKeySpecException
  {

    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }

    if (keySpecClass == null) {
      throw new NullPointerException(
          "Argument \"keySpecClass\" must not be null.");
    }

    // Each spec Class is loaded at most once per cache field and then reused; a null cache only
    // causes another loadClass call of the same built-in class.
    Class dsaPublicKeySpecClass = null;
    if (dsaPublicKeySpecClassCache != null) {
      dsaPublicKeySpecClass = dsaPublicKeySpecClassCache;
    } else {
      dsaPublicKeySpecClass = loadClass("java.security.spec.DSAPublicKeySpec");
      dsaPublicKeySpecClassCache = dsaPublicKeySpecClass;
    }

    KeySpec result = null;

    // Matching uses Class.equals, so only the exact spec classes are served and a subclass of
    // DSAPublicKeySpec or another spec falls through to the next test. The tests run in the order
    // DSAPublicKeySpec, DSAPrivateKeySpec, X509EncodedKeySpec, PKCS8EncodedKeySpec.
    if (keySpecClass.equals(dsaPublicKeySpecClass)) {
      // The key must be a PKCS#11 public key wrapper. A plain software DSA key is rejected here
      // because its attributes are not token objects.
      if (!(key instanceof IAIKPKCS11PublicKey)) {
        throw new InvalidKeySpecException("For this factory, the key must be a "
            + "IAIKPKCS11PublicKey" + "to get a DSAPublicKeySpec.");
      }

      iaik.pkcs.pkcs11.objects.Key wrappedKey = ((IAIKPKCS11PublicKey) key)
          .getKeyObject();

      if (!(wrappedKey instanceof DSAPublicKey)) {
        throw new InvalidKeySpecException(
            "This factory does only accept DSA keys, but the PKCS#11 key object"
                + "in the given key is: " + wrappedKey);
      }

      // Cast to a PKCS#11 DSA public key object.
      DSAPublicKey dsaPublicKey = (DSAPublicKey) wrappedKey;

      // Verify that base, prime, subprime and value are present and not
      // sensitive.
      verifyPublicKeyExtractable(dsaPublicKey);

      ByteArrayAttribute gAttribute = dsaPublicKey.getBase();
      ByteArrayAttribute pAttribute = dsaPublicKey.getPrime();
      ByteArrayAttribute qAttribute = dsaPublicKey.getSubprime();
      ByteArrayAttribute yAttribute = dsaPublicKey.getValue();

      // Get attribute values.
      byte[] g = gAttribute.getByteArrayValue();
      byte[] p = pAttribute.getByteArrayValue();
      byte[] q = qAttribute.getByteArrayValue();
      byte[] y = yAttribute.getByteArrayValue();

      // The PKCS#11 attributes are unsigned big-endian byte strings, so signum 1 is required. For
      // example, bytes {0x80} give 128 here, whereas new BigInteger(new byte[]{(byte) 0x80}) would
      // give -128 and produce a negative DSA component.
      result = new DSAPublicKeySpec(new BigInteger(1, y), // y
          new BigInteger(1, p), // p
          new BigInteger(1, q), // q
          new BigInteger(1, g)); // g

    } else {
      Class dsaPrivateKeySpecClass = null;
      if (dsaPrivateKeySpecClassCache != null) {
        dsaPrivateKeySpecClass = dsaPrivateKeySpecClassCache;
      } else {
        dsaPrivateKeySpecClass = loadClass("java.security.spec.DSAPrivateKeySpec");
        dsaPrivateKeySpecClassCache = dsaPrivateKeySpecClass;
      }

      if (keySpecClass.equals(dsaPrivateKeySpecClass)) {
        // The key must be a PKCS#11 private key wrapper, and the wrapped object must be a DSA
        // private key.
        if (!(key instanceof IAIKPKCS11PrivateKey)) {
          throw new InvalidKeySpecException("For this factory, the key must be "
              + "a IAIKPKCS11PrivateKey" + " to get a DSAPrivateKeySpec.");
        }

        iaik.pkcs.pkcs11.objects.Key wrappedKey = ((IAIKPKCS11PrivateKey) key)
            .getKeyObject();

        if (!(wrappedKey instanceof DSAPrivateKey)) {
          throw new InvalidKeySpecException(
              "This factory does only accept DSA keys, but the PKCS#11 key object "
                  + "in the given key is: " + wrappedKey);
        }

        // Cast to a PKCS#11 DSA private key object.
        DSAPrivateKey dsaPrivateKey = (DSAPrivateKey) wrappedKey;

        // Verify that base, prime, subprime and value are present and not
        // sensitive.
        verifyPrivateKeyExtractable(dsaPrivateKey);

        ByteArrayAttribute gAttribute = dsaPrivateKey.getBase();
        ByteArrayAttribute pAttribute = dsaPrivateKey.getPrime();
        ByteArrayAttribute qAttribute = dsaPrivateKey.getSubprime();
        ByteArrayAttribute yAttribute = dsaPrivateKey.getValue();

        // Get attribute values.
        byte[] g = gAttribute.getByteArrayValue();
        byte[] p = pAttribute.getByteArrayValue();
        byte[] q = qAttribute.getByteArrayValue();
        byte[] y = yAttribute.getByteArrayValue();

        // The value attribute of a PKCS#11 DSA private key object holds the private component x,
        // which is passed here as the first DSAPrivateKeySpec argument.
        result = new DSAPrivateKeySpec(new BigInteger(1, y), // x
            new BigInteger(1, p), // p
            new BigInteger(1, q), // q
            new BigInteger(1, g)); // g

      } else {

        Class x509EncodedKeySpecClass = null;
        if (x509EncodedKeySpecClassCache != null) {
          x509EncodedKeySpecClass = x509EncodedKeySpecClassCache;
        } else {
          x509EncodedKeySpecClass = loadClass("java.security.spec.X509EncodedKeySpec");
          x509EncodedKeySpecClassCache = x509EncodedKeySpecClass;
        }
        if (keySpecClass.equals(x509EncodedKeySpecClass)) {
          if (!(key instanceof IAIKPKCS11PublicKey)) {
            throw new InvalidKeySpecException("For this factory, the key must "
                + "be a IAIKPKCS11PublicKey"
                + " to get a X509EncodedKeySpec.");
          }

          iaik.pkcs.pkcs11.objects.Key wrappedKey = ((IAIKPKCS11PublicKey) key)
              .getKeyObject();

          if (!(wrappedKey instanceof DSAPublicKey)) {
            throw new InvalidKeySpecException(
                "This factory does only accept RSA keys, but the PKCS#11 key object "
                    + "in the given key is: " + wrappedKey);
          }

          // Cast to a PKCS#11 DSA public key object.
          DSAPublicKey dsaPublicKey = (DSAPublicKey) wrappedKey;

          // Verify that base, prime, subprime and value are present and not
          // sensitive.
          verifyPublicKeyExtractable(dsaPublicKey);

          ByteArrayAttribute gAttribute = dsaPublicKey.getBase();
          ByteArrayAttribute pAttribute = dsaPublicKey.getPrime();
          ByteArrayAttribute qAttribute = dsaPublicKey.getSubprime();
          ByteArrayAttribute yAttribute = dsaPublicKey.getValue();

          // Get attribute values.
          byte[] g = gAttribute.getByteArrayValue();
          byte[] p = pAttribute.getByteArrayValue();
          byte[] q = qAttribute.getByteArrayValue();
          byte[] y = yAttribute.getByteArrayValue();

          byte[] encoded = null;
          try {
            // For the DSA public key, the encoding must contain the public
            // component "y" encoded as ASN.1 INTEGER inside an ASN.1 bit
            // string, and the parameters p, q, g in the algorithm ID.

            // Create an algorithm id object with DSA parameters.
            AlgorithmID algorithmId = (AlgorithmID) AlgorithmID.dsa.clone();
            // Encode the public value to an ASN.1 INTEGER.
            ASN1 valueInteger = new ASN1(new INTEGER(new BigInteger(1, y))); // y
            ASN1 valueBitstring = valueInteger;
            // Put components to ASN.1 sequence.
            SEQUENCE dsaParameters = new SEQUENCE();
            // A positive BigInteger is DER-encoded with a leading 0x00 when its top bit is set.
            // For example, 128 encodes as 02 02 00 80, so a modulus beginning with 0x80 gains one
            // byte here.
            dsaParameters.addComponent(new INTEGER(new BigInteger(1, p))); // p
            dsaParameters.addComponent(new INTEGER(new BigInteger(1, q))); // q
            dsaParameters.addComponent(new INTEGER(new BigInteger(1, g))); // g
            // Add algorithm parameters.
            algorithmId.setParameter(dsaParameters);

            // Construct encapsulating ASN.1 sequence.
            SEQUENCE spki = new SEQUENCE();
            spki.addComponent(algorithmId.toASN1Object());
            // The BIT STRING wraps the complete DER encoding of the INTEGER y, which mirrors the
            // second parse in pkcs11GeneratePublic.
            spki.addComponent(new BIT_STRING(valueBitstring.toByteArray()));

            // Finally encode sequence.
            encoded = DerCoder.encode(spki);
          } catch (CodingException ex) {
            throw new InvalidKeySpecException(
                "Error during encoding of RSA public key: " + ex.toString());
          }

          result = new X509EncodedKeySpec(encoded);
        } else {

          // Load PKCS8EncodedKeySpec class.
          Class pkcs8EncodedKeySpecClass = null;
          if (pkcs8EncodedKeySpecClassCache != null) {
            pkcs8EncodedKeySpecClass = pkcs8EncodedKeySpecClassCache;
          } else {
            pkcs8EncodedKeySpecClass = loadClass("java.security.spec.PKCS8EncodedKeySpec");
            pkcs8EncodedKeySpecClassCache = pkcs8EncodedKeySpecClass;
          }
          // This is the end of the dispatch chain: any spec class other than the four supported
          // ones is rejected here.
          if (!keySpecClass.equals(pkcs8EncodedKeySpecClass)) {
            throw new InvalidKeySpecException(
                "The given key spec class is invalid. It must be of"
                    + " either DSAPublicKeySpec, X509EncodedKeySpec, DSAPrivateKeySpec"
                    + " or PKCS8EncodedKeySpec.");
          }

          if (!(key instanceof IAIKPKCS11PrivateKey)) {
            throw new InvalidKeySpecException("For this factory, the key must "
                + "be a IAIKPKCS11PrivateKey"
                + " to get a PKCS8EncodedKeySpec.");
          }

          iaik.pkcs.pkcs11.objects.Key wrappedKey = ((IAIKPKCS11PrivateKey) key)
              .getKeyObject();

          if (!(wrappedKey instanceof DSAPrivateKey)) {
            throw new InvalidKeySpecException(
                "This factory does only accept RSA keys, but the PKCS#11 key object "
                    + "in the given key is: " + wrappedKey);
          }

          // Cast to a PKCS#11 DSA private key object.
          DSAPrivateKey dsaPrivateKey = (DSAPrivateKey) wrappedKey;

          // Verify that base, prime, subprime and value are present and not
          // sensitive.
          verifyPrivateKeyExtractable(dsaPrivateKey);

          ByteArrayAttribute gAttribute = dsaPrivateKey.getBase();
          ByteArrayAttribute pAttribute = dsaPrivateKey.getPrime();
          ByteArrayAttribute qAttribute = dsaPrivateKey.getSubprime();
          ByteArrayAttribute yAttribute = dsaPrivateKey.getValue();

          // Get attribute values.
          byte[] g = gAttribute.getByteArrayValue();
          byte[] p = pAttribute.getByteArrayValue();
          byte[] q = qAttribute.getByteArrayValue();
          byte[] y = yAttribute.getByteArrayValue();

          byte[] encoded = null;
          try {
            // For the DSA private key, the encoding must contain the private
            // component "x" encoded as ASN.1 INTEGER inside an ASN.1 octet
            // string, and the parameters p, q, g in the algorithm ID.

            /*
             * PrivateKeyInfo ::= SEQUENCE { version Version,
             * privateKeyAlgorithm PrivateKeyAlgorithmIdentifier, privateKey
             * PrivateKey, attributes [0] IMPLICIT Attributes OPTIONAL }
             *
             * PrivateKey ::= OCTET STRING
             */

            // Create an algorithm id object with DSA parameters.
            AlgorithmID algorithmId = (AlgorithmID) AlgorithmID.dsa
                .clone();
            // Encode the private value to an ASN.1 INTEGER.
            ASN1 privateKey = new ASN1(new INTEGER(new BigInteger(1, y))); // x
            // Put components to ASN.1 sequence.
            SEQUENCE dsaParameters = new SEQUENCE();
            dsaParameters.addComponent(new INTEGER(new BigInteger(1, p))); // p
            dsaParameters.addComponent(new INTEGER(new BigInteger(1, q))); // q
            dsaParameters.addComponent(new INTEGER(new BigInteger(1, g))); // g
            // Add algorithm parameters.
            algorithmId.setParameter(dsaParameters);

            // Construct encapsulating ASN.1 sequence.
            SEQUENCE spki = new SEQUENCE();
            // The PrivateKeyInfo version is 0, and no optional attributes are written after the
            // key.
            spki.addComponent(new INTEGER(0)); // Version.
            spki.addComponent(algorithmId.toASN1Object());
            // The OCTET STRING wraps the complete DER encoding of the INTEGER x, which is what
            // pkcs11GeneratePrivate expects at index 2.
            spki.addComponent(new OCTET_STRING(privateKey.toByteArray()));

            // Finally encode sequence.
            encoded = DerCoder.encode(spki);
          } catch (CodingException ex) {
            throw new InvalidKeySpecException(
                "Error during encoding of RSA private key: " + ex.toString());
          }

          result = new PKCS8EncodedKeySpec(encoded);
        }
      }
    }
    return result;
  }

  // - P R O T E C T E D   M E T H O D S ------------------------------------

  /**
   * Verifies that the base, prime, subprime and value attributes of given extractable DSA
   * public key object are present in the token and are not sensitive.
   * 
   * @param dsaPublicKey
   *          The extractable public key object to verify.
   * @exception NonExtractableComponentException
   *              If an attribute is marked as sensitive which makes the
   *              component non-extractable.
   * @exception IAIKPkcs11Exception
   *              If an attribute could not be found which makes the component
   *              not accessible.
   */
  protected void verifyPublicKeyExtractable (DSAPublicKey dsaPublicKey)
      throws NonExtractableComponentException, IAIKPkcs11Exception
  {
    // Verify that base, prime, subprime and value are present and not sensitive.
    Attribute base_ = dsaPublicKey.getBase();
    Attribute prime_ = dsaPublicKey.getPrime();
    Attribute subprime_ = dsaPublicKey.getSubprime();
    Attribute value_ = dsaPublicKey.getValue();

    // Verify presence of the attributes.
    if (!base_.isPresent()) {
      throw new IAIKPkcs11Exception(
          "The PKCS#11 DSA key object does not possess a base"
              + " attribute.");
    }
    if (!prime_.isPresent()) {
      throw new IAIKPkcs11Exception(
          "The PKCS#11 DSA key object does not possess a prime"
              + " attribute.");
    }
    if (!subprime_.isPresent()) {
      throw new IAIKPkcs11Exception(
          "The PKCS#11 DSA key object does not possess a subprime"
              + " attribute.");
    }
    if (!value_.isPresent()) {
      throw new IAIKPkcs11Exception(
          "The PKCS#11 DSA key object does not possess a value"
              + " attribute.");
    }

    // All presence checks run before any sensitivity check. A key that lacks one attribute and has
    // another marked sensitive therefore reports the missing one first, and within each group the
    // order base, prime, subprime, value decides which failure is reported.
    if (base_.isSensitive()) {
      throw new NonExtractableComponentException(
          "The PKCS#11 DSA key object's base attribute" + " is sensitive.");
    }
    if (prime_.isSensitive()) {
      throw new NonExtractableComponentException(
          "The PKCS#11 DSA key object's prime attribute"
              + " is sensitive.");
    }
    if (subprime_.isSensitive()) {
      throw new NonExtractableComponentException(
          "The PKCS#11 DSA key object's subprime attribute"
              + " is sensitive.");
    }
    if (value_.isSensitive()) {
      throw new NonExtractableComponentException(
          "The PKCS#11 DSA key object's value attribute"
              + " is sensitive.");
    }
  }

  /**
   * Verifies that the prime, subprime, base, value attributes of given 
   * extractable DSA private key object are present in the token and are not sensitive.
   * 
   * @param dsaPrivateKey
   *          The extractable private key object to verify.
   * @exception NonExtractableComponentException
   *              If an attribute is marked as sensitive which makes the
   *              component non-extractable.
   * @exception IAIKPkcs11Exception
   *              If an attribute could not be found which makes the component
   *              not accessible.
   */
  protected void verifyPrivateKeyExtractable (DSAPrivateKey dsaPrivateKey)
      throws NonExtractableComponentException, IAIKPkcs11Exception
  {
    // Verify that base, prime, subprime and value are present and not sensitive.
    Attribute base_ = dsaPrivateKey.getBase();
    Attribute prime_ = dsaPrivateKey.getPrime();
    Attribute subprime_ = dsaPrivateKey.getSubprime();
    Attribute value_ = dsaPrivateKey.getValue();

    // Verify presence of the attributes.
    if (!base_.isPresent()) {
      throw new IAIKPkcs11Exception(
          "The PKCS#11 DSA key object does not possess a base"
              + " attribute.");
    }
    if (!prime_.isPresent()) {
      throw new IAIKPkcs11Exception(
          "The PKCS#11 DSA key object does not possess a prime"
              + " attribute.");
    }
    if (!subprime_.isPresent()) {
      throw new IAIKPkcs11Exception(
          "The PKCS#11 DSA key object does not possess a subprime"
              + " attribute.");
    }
    if (!value_.isPresent()) {
      throw new IAIKPkcs11Exception(
          "The PKCS#11 DSA key object does not possess a value"
              + " attribute.");
    }

    // All presence checks run before any sensitivity check. A key that lacks one attribute and has
    // another marked sensitive therefore reports the missing one first, and within each group the
    // order base, prime, subprime, value decides which failure is reported.
    if (base_.isSensitive()) {
      throw new NonExtractableComponentException(
          "The PKCS#11 DSA key object's base attribute" + " is sensitive.");
    }
    if (prime_.isSensitive()) {
      throw new NonExtractableComponentException(
          "The PKCS#11 DSA key object's prime attribute"
              + " is sensitive.");
    }
    if (subprime_.isSensitive()) {
      throw new NonExtractableComponentException(
          "The PKCS#11 DSA key object's subprime attribute"
              + " is sensitive.");
    }
    if (value_.isSensitive()) {
      throw new NonExtractableComponentException(
          "The PKCS#11 DSA key object's value attribute"
              + " is sensitive.");
    }
  }

}
