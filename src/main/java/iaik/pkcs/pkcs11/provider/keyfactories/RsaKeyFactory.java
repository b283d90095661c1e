/*
 * Converts RSA keys between standard Java key specs and PKCS#11 RSA key objects. The two generate
 * methods unwrap a PKCS11KeySpec that holds raw components or an X.509/PKCS#8 DER encoding. They
 * turn each component into an unsigned byte array, fill an RSA key template, merge in the caller's
 * extra template, and hand the result to the inherited createKey. pkcs11GetKeySpec works the other
 * way: a verify method first checks that every needed attribute of the wrapped key object is
 * present and not sensitive, then the component spec or DER encoding is built from the attribute
 * values. The requested spec class is matched against Class objects that are looked up once and
 * cached in static fields shared by all instances.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.asn1.ASN1;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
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
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA specialisation of PKCS11KeyFactory that supplies the algorithm name and the RSA-specific
 * conversions between key specs and templates; the extractability checks are protected and can be
 * overridden.
 */
public class RsaKeyFactory extends PKCS11KeyFactory {

  private static final boolean DEBUG = false;

  /**
   * The version number written into encoded RSA private keys.
   **/
  public static final int PKCS1_VERSION = 0;

  /**
   * Holds the algorithm name supported by this KeyFactory.
   */
  protected static String KEY_FACTORY_ALGORITHM_NAME = "RSA";

  // --------------------------- utility methods ------------------------------

  /**
   * Get the Class instance of a class name.
   *
   * @param className The name of the class.
   * @return The requested Class.
   * @exception NoClassDefFoundError If no Class-Reference exists.
   */
  static Class classForName(String className) {
    // Used by pkcs11GetKeySpec to resolve the standard spec classes by name on first use.
    try {
      Class result = Class.forName(className);

      return result;
    } catch (ClassNotFoundException e) {
      // Turns the checked ClassNotFoundException into an Error, so callers need not declare it,
      // and keeps the original message.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Both this and getAlgorithmName return the same "RSA" name, so any software fallback runs under
   * the same algorithm this factory serves.
   */
  protected String getSoftwareDelegateAlgorithm() {
    return KEY_FACTORY_ALGORITHM_NAME;
  }

  protected String getAlgorithmName() {
    return KEY_FACTORY_ALGORITHM_NAME;
  }

  /**
   * Builds a PKCS#11 public key from an RSAPublicKeySpec or an X509EncodedKeySpec wrapped in a
   * PKCS11KeySpec; any other inner spec raises InvalidKeySpecException.
   */
  protected PublicKey pkcs11GeneratePublic(KeySpec keySpec)
    throws InvalidKeySpecException {
    // A null argument and a spec of the wrong outer type are rejected with runtime exceptions, not
    // with InvalidKeySpecException.
    if (keySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }
    if (!(keySpec instanceof PKCS11KeySpec)) {
      throw new IllegalArgumentException("Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
    }

    // The spec is kept in the inherited field so that the extra key template can be read from it
    // further down.
    this.pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;
    KeySpec keySpecCandidate = this.pkcs11KeySpec_.getKeySpec();
    byte[] modulusValue;
    byte[] publicExponentValue;
    // Raw components are converted straight to unsigned byte arrays, so a modulus whose top bit is
    // set does not carry the leading zero sign byte that BigInteger.toByteArray would add.
    if (keySpecCandidate instanceof RSAPublicKeySpec) {
      RSAPublicKeySpec rsaPublicKeySpec = (RSAPublicKeySpec) keySpecCandidate;

      modulusValue = Util.unsignedBigIntergerToByteArray(rsaPublicKeySpec.getModulus());
      publicExponentValue = Util.unsignedBigIntergerToByteArray(rsaPublicKeySpec.getPublicExponent());
    } else if (keySpecCandidate instanceof X509EncodedKeySpec) {
      X509EncodedKeySpec x509EncodedKeySpec = (X509EncodedKeySpec) keySpecCandidate;
      byte[] encoded = x509EncodedKeySpec.getEncoded();

      byte[] value;
      BigInteger modulus;
      BigInteger publicExponent;
      try {
        // The decoded BIT STRING value is itself the DER of the PKCS#1 RSAPublicKey SEQUENCE, so
        // it is parsed a second time to reach its components.
        ASN1 publicKeyOneAsn1 = new ASN1(encoded);
        // contents of the subjectPublicKey BIT STRING
        value = (byte[]) (publicKeyOneAsn1.getComponentAt(1).getValue());

        // In that inner SEQUENCE the modulus is at index 0 and the public exponent at index 1.
        ASN1 publicKeyTwoAsn1 = new ASN1(value);
        modulus = (BigInteger) (publicKeyTwoAsn1.getComponentAt(0).getValue());
        publicExponent = (BigInteger) (publicKeyTwoAsn1.getComponentAt(1).getValue());
      } catch (CodingException ce) {
        // Parse errors from either level of decoding are reported as InvalidKeySpecException, with
        // the cause's text appended to the message.
        throw new InvalidKeySpecException("The public key spec could not be parsed: " + ce.toString());
      }
      // From here on both input forms have been reduced to the same pair of unsigned byte arrays.
      modulusValue = Util.unsignedBigIntergerToByteArray(modulus);
      publicExponentValue = Util.unsignedBigIntergerToByteArray(publicExponent);
    } else {
      throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec must be of type java.security.spec.RSAPublicKeySpec.");
    }

    // Only the modulus and public exponent are set, so those are the only attributes this template
    // marks as present.
    RSAPublicKey publicKeyTemplate = new RSAPublicKey();
    publicKeyTemplate.getModulus().setByteArrayValue(modulusValue);
    publicKeyTemplate.getPublicExponent().setByteArrayValue(publicExponentValue);

    // The merged template starts with the key material; the caller's template from the
    // PKCS11KeySpec is added after it, if one was given.
    GenericTemplate completeKeyTemplate = new GenericTemplate();
    completeKeyTemplate.addAllPresentAttributes(publicKeyTemplate);
    iaik.pkcs.pkcs11.objects.Object enhancedTemplate = this.pkcs11KeySpec_.getKeyTemplate();
    if (enhancedTemplate != null) {
      completeKeyTemplate.addAllPresentAttributes(enhancedTemplate);
    }

    // createKey receives the merged template, and its result is cast to PublicKey.
    return (PublicKey) createKey(completeKeyTemplate);
  }

  /**
   * Builds a PKCS#11 private key from an RSAPrivateKeySpec, an RSAPrivateCrtKeySpec or a
   * PKCS8EncodedKeySpec wrapped in a PKCS11KeySpec.
   */
  protected PrivateKey pkcs11GeneratePrivate(KeySpec keySpec)
    throws InvalidKeySpecException {
    if (keySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }
    if (!(keySpec instanceof PKCS11KeySpec)) {
      throw new IllegalArgumentException("Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
    }

    // As in pkcs11GeneratePublic, the spec is kept in the inherited field for the template lookup
    // at the end of the method.
    this.pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;
    KeySpec keySpecCandidate = this.pkcs11KeySpec_.getKeySpec();

    // The public exponent and the CRT values start as null and stay null for a plain
    // RSAPrivateKeySpec; the null checks below rely on this to leave those attributes out.
    byte[] publicExponentValue = null;
    byte[] primePValue = null;
    byte[] primeQValue = null;
    byte[] primeExponentPValue = null;
    byte[] primeExponentQValue = null;
    byte[] crtCoefficientValue = null;
    byte[] modulusValue;
    byte[] privateExponentValue;

    // RSAPrivateCrtKeySpec extends RSAPrivateKeySpec, so it is tested inside this branch; testing
    // it after the outer test would never reach it.
    if (keySpecCandidate instanceof RSAPrivateKeySpec) {
      if (keySpecCandidate instanceof RSAPrivateCrtKeySpec) {
        RSAPrivateCrtKeySpec rsaPrivateCrtKeySpec = (RSAPrivateCrtKeySpec) keySpecCandidate;

        modulusValue = Util.unsignedBigIntergerToByteArray(rsaPrivateCrtKeySpec.getModulus());
        privateExponentValue = Util.unsignedBigIntergerToByteArray(rsaPrivateCrtKeySpec.getPrivateExponent());
        publicExponentValue = Util.unsignedBigIntergerToByteArray(rsaPrivateCrtKeySpec.getPublicExponent());
        primePValue = Util.unsignedBigIntergerToByteArray(rsaPrivateCrtKeySpec.getPrimeP());
        primeQValue = Util.unsignedBigIntergerToByteArray(rsaPrivateCrtKeySpec.getPrimeQ());
        primeExponentPValue = Util.unsignedBigIntergerToByteArray(rsaPrivateCrtKeySpec.getPrimeExponentP());
        primeExponentQValue = Util.unsignedBigIntergerToByteArray(rsaPrivateCrtKeySpec.getPrimeExponentQ());
        crtCoefficientValue = Util.unsignedBigIntergerToByteArray(rsaPrivateCrtKeySpec.getCrtCoefficient());
      } else {
        // A plain spec supplies only the modulus and private exponent.
        RSAPrivateKeySpec rsaPrivateKeySpec = (RSAPrivateKeySpec) keySpecCandidate;

        modulusValue = Util.unsignedBigIntergerToByteArray(rsaPrivateKeySpec.getModulus());
        privateExponentValue = Util.unsignedBigIntergerToByteArray(rsaPrivateKeySpec.getPrivateExponent());
      }
    } else if (keySpecCandidate instanceof PKCS8EncodedKeySpec) {
      // The encoding is read as a PKCS#8 PrivateKeyInfo: a SEQUENCE of version,
      // AlgorithmIdentifier and OCTET STRING, of which only the OCTET STRING at index 2 is read.
      PKCS8EncodedKeySpec rsaPrivateKeySpec = (PKCS8EncodedKeySpec) keySpecCandidate;
      byte[] encoded = rsaPrivateKeySpec.getEncoded();

      byte[] value;
      BigInteger modulus;
      BigInteger privateExponent;
      BigInteger publicExponent;
      BigInteger prime1;
      BigInteger prime2;
      BigInteger exponent1;
      BigInteger exponent2;
      BigInteger coefficient;
      try {
        ASN1 privateKeyOneAsn1 = new ASN1(encoded);
        // contents of the privateKey OCTET STRING
        value = (byte[]) (privateKeyOneAsn1.getComponentAt(2).getValue());

        // The OCTET STRING holds the PKCS#1 RSAPrivateKey SEQUENCE. Index 0 is its version and is
        // skipped, so the components run from modulus at index 1 to coefficient at index 8, in the
        // order the standard defines.
        ASN1 privateKeyTwoAsn1 = new ASN1(value);
        modulus = (BigInteger) (privateKeyTwoAsn1.getComponentAt(1).getValue());
        publicExponent = (BigInteger) (privateKeyTwoAsn1.getComponentAt(2).getValue());
        privateExponent = (BigInteger) (privateKeyTwoAsn1.getComponentAt(3).getValue());
        prime1 = (BigInteger) (privateKeyTwoAsn1.getComponentAt(4).getValue());
        prime2 = (BigInteger) (privateKeyTwoAsn1.getComponentAt(5).getValue());
        exponent1 = (BigInteger) (privateKeyTwoAsn1.getComponentAt(6).getValue());
        exponent2 = (BigInteger) (privateKeyTwoAsn1.getComponentAt(7).getValue());
        coefficient = (BigInteger) (privateKeyTwoAsn1.getComponentAt(8).getValue());
      } catch (CodingException ce) {
        // Any decoding error at either level becomes InvalidKeySpecException.
        throw new InvalidKeySpecException("The private key spec could not be parsed: " + ce.toString());
      }
      // The PKCS#8 path always yields all eight components, so the CRT attributes are set just as
      // they are for an RSAPrivateCrtKeySpec.
      modulusValue = Util.unsignedBigIntergerToByteArray(modulus);
      privateExponentValue = Util.unsignedBigIntergerToByteArray(privateExponent);
      publicExponentValue = Util.unsignedBigIntergerToByteArray(publicExponent);
      primePValue = Util.unsignedBigIntergerToByteArray(prime1);
      primeQValue = Util.unsignedBigIntergerToByteArray(prime2);
      primeExponentPValue = Util.unsignedBigIntergerToByteArray(exponent1);
      primeExponentQValue = Util.unsignedBigIntergerToByteArray(exponent2);
      crtCoefficientValue = Util.unsignedBigIntergerToByteArray(coefficient);

    } else {
      throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec must be of type java.security.spec.RSAPrivateKeySpec.");
    }

    // The modulus and private exponent are required in every branch and are set without any check.
    GenericTemplate completeKeyTemplate = new GenericTemplate();
    RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();
    privateKeyTemplate.getModulus().setByteArrayValue(modulusValue);
    privateKeyTemplate.getPrivateExponent().setByteArrayValue(privateExponentValue);
    // The public exponent is set only when the input supplied it, so a plain RSAPrivateKeySpec
    // gives a template without it.
    if (publicExponentValue != null) {
      privateKeyTemplate.getPublicExponent().setByteArrayValue(publicExponentValue);
    }
    // The five CRT values are set as a group, and only when all of them are non-null; if even one
    // is null, none of them is set.
    if ((primePValue != null) && (primeQValue != null) && (primeExponentPValue != null) && (primeExponentQValue != null) && (crtCoefficientValue != null)) {
      privateKeyTemplate.getPrime1().setByteArrayValue(primePValue);
      privateKeyTemplate.getPrime2().setByteArrayValue(primeQValue);
      privateKeyTemplate.getExponent1().setByteArrayValue(primeExponentPValue);
      privateKeyTemplate.getExponent2().setByteArrayValue(primeExponentQValue);
      privateKeyTemplate.getCoefficient().setByteArrayValue(crtCoefficientValue);
    }
    completeKeyTemplate.addAllPresentAttributes(privateKeyTemplate);
    // The caller's extra template is added after the key attributes, as in the public case.
    iaik.pkcs.pkcs11.objects.Object enhancedTemplate = this.pkcs11KeySpec_.getKeyTemplate();
    if (enhancedTemplate != null) {
      completeKeyTemplate.addAllPresentAttributes(enhancedTemplate);
    }

    // createKey receives the merged template, and its result is cast to PrivateKey.
    return (PrivateKey) createKey(completeKeyTemplate);
  }

  /**
   * Lazily filled caches for the spec Class objects compared in pkcs11GetKeySpec. Each cache is
   * written on the first call that reaches its check, and later calls reuse it.
   */
  private static Class cachedRSAPublicKeySpecClass;
  private static Class cachedRSAPrivateKeySpecClass;
  private static Class cachedRSAPrivateCrtKeySpecClass;
  private static Class cachedPKCS8EncodedKeySpecClass;
  private static Class cachedX509EncodedKeySpecClass;

  /**
   * Returns the requested spec for a PKCS#11 RSA key. The requested class is compared with equals
   * against each supported spec class in turn: public, private, private CRT, X.509, PKCS#8.
   */
  protected KeySpec pkcs11GetKeySpec(Key key, Class keySpecClass)
    throws InvalidKeySpecException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (keySpecClass == null) {
      throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
    }

    // check key spec class
    KeySpec keySpec;

    // Each cache is looked up only when the checks before it did not match. For example, asking
    // for PKCS8EncodedKeySpec first resolves and caches the other four classes.
    Class tempLocal;
    if (cachedRSAPublicKeySpecClass != null) {
      tempLocal = cachedRSAPublicKeySpecClass;
    } else {
      tempLocal = classForName("java.security.spec.RSAPublicKeySpec");
      cachedRSAPublicKeySpecClass = tempLocal;
    }
    // Matching is by exact class. Asking for RSAPrivateKeySpec therefore gives only the modulus
    // and private exponent, even when the token key also holds the CRT values.
    if (keySpecClass.equals(tempLocal)) {
      if (!(key instanceof IAIKPKCS11PublicKey)) {
        throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PublicKey to get a RSAPublicKeySpec.");
      }

      iaik.pkcs.pkcs11.objects.Key keyObject = (((IAIKPKCS11PublicKey) key).getKeyObject());
      if (!(keyObject instanceof RSAPublicKey)) {
        throw new InvalidKeySpecException("This factory does only accept RSA keys, but the PKCS#11 key object in the given key is: " + keyObject);
      }
      RSAPublicKey rsaKeyObject = (RSAPublicKey) keyObject;

      // The check throws before any attribute value is read, if the modulus or public exponent is
      // missing or sensitive.
      verifyPublicKeyExtractable(rsaKeyObject);
      ByteArrayAttribute modulusAttribute = rsaKeyObject.getModulus();
      ByteArrayAttribute publicExponentAttribute = rsaKeyObject.getPublicExponent();

      byte[] modulusValue = modulusAttribute.getByteArrayValue();
      byte[] publicExponentValue = publicExponentAttribute.getByteArrayValue();

      // Signum 1 reads the attribute bytes as an unsigned magnitude. For example, the single byte
      // 0x80 yields 128, not -128.
      keySpec = new RSAPublicKeySpec(new BigInteger(1, modulusValue), new BigInteger(1, publicExponentValue));
    } else {
      if (cachedRSAPrivateKeySpecClass != null) {
        tempLocal = cachedRSAPrivateKeySpecClass;
      } else {
        tempLocal = classForName("java.security.spec.RSAPrivateKeySpec");
        cachedRSAPrivateKeySpecClass = tempLocal;
      }
      // A private spec requires the key to wrap an IAIKPKCS11PrivateKey whose object is an
      // RSAPrivateKey; the public branch requires the public counterparts in the same way.
      if (keySpecClass.equals(tempLocal)) {
        if (!(key instanceof IAIKPKCS11PrivateKey)) {
          throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PrivateKey to get a RSAPrivateKeySpec.");
        }

        iaik.pkcs.pkcs11.objects.Key keyObject = (((IAIKPKCS11PrivateKey) key).getKeyObject());
        if (!(keyObject instanceof RSAPrivateKey)) {
          throw new InvalidKeySpecException("This factory does only accept RSA keys, but the PKCS#11 key object in the given key is: " + keyObject);
        }
        RSAPrivateKey rsaKeyObject = (RSAPrivateKey) keyObject;

        verifyPrivateKeyExtractable(rsaKeyObject);
        ByteArrayAttribute modulusAttribute = rsaKeyObject.getModulus();
        ByteArrayAttribute privateExponentAttribute = rsaKeyObject.getPrivateExponent();

        byte[] modulusValue = modulusAttribute.getByteArrayValue();
        byte[] privateExponentValue = privateExponentAttribute.getByteArrayValue();

        // Only the two components checked by verifyPrivateKeyExtractable are used here.
        keySpec = new RSAPrivateKeySpec(new BigInteger(1, modulusValue), new BigInteger(1, privateExponentValue));
      } else {
        if (cachedRSAPrivateCrtKeySpecClass != null) {
          tempLocal = cachedRSAPrivateCrtKeySpecClass;
        } else {
          tempLocal = classForName("java.security.spec.RSAPrivateCrtKeySpec");
          cachedRSAPrivateCrtKeySpecClass = tempLocal;
        }
        // The CRT spec needs all eight attributes, so the stricter CRT check runs before they are
        // read.
        if (keySpecClass.equals(tempLocal)) {
          if (!(key instanceof IAIKPKCS11PrivateKey)) {
            throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PrivateKey to get a RSAPrivateCrtKeySpec.");
          }

          iaik.pkcs.pkcs11.objects.Key keyObject = (((IAIKPKCS11PrivateKey) key).getKeyObject());
          if (!(keyObject instanceof RSAPrivateKey)) {
            throw new InvalidKeySpecException("This factory does only accept RSA keys, but the PKCS#11 key object in the given key is: " + keyObject);
          }
          RSAPrivateKey rsaKeyObject = (RSAPrivateKey) keyObject;

          verifyPrivateCRTKeyExtractable(rsaKeyObject);
          ByteArrayAttribute modulusAttribute = rsaKeyObject.getModulus();
          ByteArrayAttribute privateExponentAttribute = rsaKeyObject.getPrivateExponent();
          ByteArrayAttribute publicExponentAttribute = rsaKeyObject.getPublicExponent();
          ByteArrayAttribute prime1Attribute = rsaKeyObject.getPrime1();
          ByteArrayAttribute prime2Attribute = rsaKeyObject.getPrime2();
          ByteArrayAttribute exponent1Attribute = rsaKeyObject.getExponent1();
          ByteArrayAttribute exponent2Attribute = rsaKeyObject.getExponent2();
          ByteArrayAttribute coefficientAttribute = rsaKeyObject.getCoefficient();

          byte[] modulusValue = modulusAttribute.getByteArrayValue();
          byte[] privateExponentValue = privateExponentAttribute.getByteArrayValue();
          byte[] publicExponentValue = publicExponentAttribute.getByteArrayValue();
          byte[] primeOneValue = prime1Attribute.getByteArrayValue();
          byte[] primeTwoValue = prime2Attribute.getByteArrayValue();
          byte[] exponentOneValue = exponent1Attribute.getByteArrayValue();
          byte[] exponentTwoValue = exponent2Attribute.getByteArrayValue();
          byte[] coefficientValue = coefficientAttribute.getByteArrayValue();

          // The constructor order is modulus, public exponent, private exponent, primes, prime
          // exponents, coefficient. The public exponent comes second, unlike the order in which
          // the attributes were read above.
          keySpec = new RSAPrivateCrtKeySpec(new BigInteger(1, modulusValue), new BigInteger(1, publicExponentValue),
            new BigInteger(1, privateExponentValue), new BigInteger(1, primeOneValue),
            new BigInteger(1, primeTwoValue), new BigInteger(1, exponentOneValue),
            new BigInteger(1, exponentTwoValue), new BigInteger(1, coefficientValue));
        } else {
          if (cachedX509EncodedKeySpecClass != null) {
            tempLocal = cachedX509EncodedKeySpecClass;
          } else {
            tempLocal = classForName("java.security.spec.X509EncodedKeySpec");
            cachedX509EncodedKeySpecClass = tempLocal;
          }
          // An X.509 encoding is built from the same two public attributes as an RSAPublicKeySpec.
          if (keySpecClass.equals(tempLocal)) {
            if (!(key instanceof IAIKPKCS11PublicKey)) {
              throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PublicKey to get a X509EncodedKeySpec.");
            }

            iaik.pkcs.pkcs11.objects.Key keyObject = (((IAIKPKCS11PublicKey) key).getKeyObject());
            if (!(keyObject instanceof RSAPublicKey)) {
              throw new InvalidKeySpecException("This factory does only accept RSA keys, but the PKCS#11 key object in the given key is: " + keyObject);
            }
            RSAPublicKey rsaKeyObject = (RSAPublicKey) keyObject;

            verifyPublicKeyExtractable(rsaKeyObject);
            ByteArrayAttribute modulusAttribute = rsaKeyObject.getModulus();
            ByteArrayAttribute publicExponentAttribute = rsaKeyObject.getPublicExponent();

            byte[] modulusValue = modulusAttribute.getByteArrayValue();
            byte[] publicExponentValue = publicExponentAttribute.getByteArrayValue();

            byte[] encoding;
            try {
              // The code works on a clone of the shared rsaEncryption identifier, not on the
              // static instance itself.
              AlgorithmID publicKeyAlgorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
              // The inner SEQUENCE of modulus and public exponent is the PKCS#1 RSAPublicKey. It
              // is DER-encoded on its own because it is carried as the contents of a BIT STRING.
              ConstructedType publicKeyOneType = new SEQUENCE();
              publicKeyOneType.addComponent(new INTEGER(new BigInteger(1, modulusValue)));
              publicKeyOneType.addComponent(new INTEGER(new BigInteger(1, publicExponentValue)));

              ASN1 publicKeyOne = new ASN1(publicKeyOneType);
              byte[] innerPublicKey = publicKeyOne.toByteArray();

              // The outer SEQUENCE of AlgorithmIdentifier and BIT STRING is the
              // SubjectPublicKeyInfo layout, which pkcs11GeneratePublic parses back at indices 1
              // and then 0 and 1.
              ConstructedType signerInfoType = new SEQUENCE();
              signerInfoType.addComponent(publicKeyAlgorithm.toASN1Object());
              signerInfoType.addComponent(new BIT_STRING(innerPublicKey));

              // Encoding errors are reported as InvalidKeySpecException.
              encoding = DerCoder.encode(signerInfoType);
            } catch (CodingException ce) {
              throw new InvalidKeySpecException("Error during encoding of RSA public key: " + ce.toString());
            }

            keySpec = new X509EncodedKeySpec(encoding);
          } else {
            if (cachedPKCS8EncodedKeySpecClass != null) {
              tempLocal = cachedPKCS8EncodedKeySpecClass;
            } else {
              tempLocal = classForName("java.security.spec.PKCS8EncodedKeySpec");
              cachedPKCS8EncodedKeySpecClass = tempLocal;
            }
            // A PKCS#8 encoding always contains the full CRT form, so a private key without all
            // eight extractable attributes cannot be exported this way.
            if (keySpecClass.equals(tempLocal)) {
              if (!(key instanceof IAIKPKCS11PrivateKey)) {
                throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PrivateKey to get a PKCS8EncodedKeySpec.");
              }

              iaik.pkcs.pkcs11.objects.Key keyObject = (((IAIKPKCS11PrivateKey) key).getKeyObject());
              if (!(keyObject instanceof RSAPrivateKey)) {
                throw new InvalidKeySpecException("This factory does only accept RSA keys, but the PKCS#11 key object in the given key is: " + keyObject);
              }
              RSAPrivateKey rsaKeyObject = (RSAPrivateKey) keyObject;

              // The same all-attribute check as for RSAPrivateCrtKeySpec is applied before the DER
              // structure is built.
              verifyPrivateCRTKeyExtractable(rsaKeyObject);
              ByteArrayAttribute modulusAttribute = rsaKeyObject.getModulus();
              ByteArrayAttribute privateExponentAttribute = rsaKeyObject.getPrivateExponent();
              ByteArrayAttribute publicExponentAttribute = rsaKeyObject.getPublicExponent();
              ByteArrayAttribute prime1Attribute = rsaKeyObject.getPrime1();
              ByteArrayAttribute prime2Attribute = rsaKeyObject.getPrime2();
              ByteArrayAttribute exponent1Attribute = rsaKeyObject.getExponent1();
              ByteArrayAttribute exponent2Attribute = rsaKeyObject.getExponent2();
              ByteArrayAttribute coefficientAttribute = rsaKeyObject.getCoefficient();

              byte[] modulusValue = modulusAttribute.getByteArrayValue();
              byte[] privateExponentValue = privateExponentAttribute.getByteArrayValue();
              byte[] publicExponentValue = publicExponentAttribute.getByteArrayValue();
              byte[] prime1Value = prime1Attribute.getByteArrayValue();
              byte[] prime2Value = prime2Attribute.getByteArrayValue();
              byte[] exponent1Value = exponent1Attribute.getByteArrayValue();
              byte[] exponent2Value = exponent2Attribute.getByteArrayValue();
              byte[] coefficientValue = coefficientAttribute.getByteArrayValue();

              byte[] encoding;
              try {
                AlgorithmID privateKeyAlgorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
                // This builds the PKCS#1 RSAPrivateKey with nine INTEGERs. Their order matches the
                // indices 1 to 8 that pkcs11GeneratePrivate reads back, with the version at index
                // 0.
                SEQUENCE privateKeyOneType = new SEQUENCE();
                privateKeyOneType.addComponent(new INTEGER(PKCS1_VERSION)); // version field in RSAPrivateKey
                privateKeyOneType.addComponent(new INTEGER(new BigInteger(1, modulusValue))); // modulus
                privateKeyOneType.addComponent(new INTEGER(new BigInteger(1, publicExponentValue))); // publicExponent
                privateKeyOneType.addComponent(new INTEGER(new BigInteger(1, privateExponentValue))); // privateExponent
                privateKeyOneType.addComponent(new INTEGER(new BigInteger(1, prime1Value))); // prime1
                privateKeyOneType.addComponent(new INTEGER(new BigInteger(1, prime2Value))); // prime2
                privateKeyOneType.addComponent(new INTEGER(new BigInteger(1, exponent1Value))); // exponent1
                privateKeyOneType.addComponent(new INTEGER(new BigInteger(1, exponent2Value))); // exponent2
                privateKeyOneType.addComponent(new INTEGER(new BigInteger(1, coefficientValue))); // coefficient

                ASN1 privateKeyOne = new ASN1(privateKeyOneType);
                byte[] innerPrivateKey = privateKeyOne.toByteArray();

                // The outer PrivateKeyInfo also takes PKCS1_VERSION as its version, so both
                // version fields are encoded as 0. The inner key goes into an OCTET STRING at
                // index 2.
                ConstructedType privateKeyInfoType = new SEQUENCE();
                privateKeyInfoType.addComponent(new INTEGER(PKCS1_VERSION));
                privateKeyInfoType.addComponent(privateKeyAlgorithm.toASN1Object());
                privateKeyInfoType.addComponent(new OCTET_STRING(innerPrivateKey));

                encoding = DerCoder.encode(privateKeyInfoType);
              } catch (CodingException ce) {
                throw new InvalidKeySpecException("Error during encoding of RSA private key: " + ce.toString());
              }

              keySpec = new PKCS8EncodedKeySpec(encoding);
            } else {
              // Any other requested class is refused, including subclasses of the supported specs,
              // because matching uses equals.
              throw new InvalidKeySpecException("The given key spec class is invalid. It must be of either RSAPublicKeySpec, X509EncodedKeySpec, RSAPrivateKeySpec, RSAPrivateCrtKeySpec or PKCS8EncodedKeySpec.");
            }
          }
        }
      }
    }

    return keySpec;
  }

  /**
   * Checks, for a public key export, that the modulus and public exponent are both present and not
   * sensitive. A missing attribute raises IAIKPkcs11Exception; a sensitive one raises
   * NonExtractableComponentException.
   */
  protected void verifyPublicKeyExtractable(RSAPublicKey rsaKeyObject)
    throws NonExtractableComponentException, IAIKPkcs11Exception {
    ByteArrayAttribute modulusAttribute = rsaKeyObject.getModulus();
    ByteArrayAttribute publicExponentAttribute = rsaKeyObject.getPublicExponent();
    if (!modulusAttribute.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a modulus attribute.");
    }
    if (!publicExponentAttribute.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a public exponent attribute.");
    }
    // Sensitivity is tested only after both presence checks, so a key with a missing exponent and
    // a sensitive modulus reports the missing exponent.
    if (modulusAttribute.isSensitive()) {
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's modulus attribute is sensitive.");
    }
    if (publicExponentAttribute.isSensitive()) {
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's public exponent attribute is sensitive.");
    }
  }

  /**
   * The same two-stage check as for public keys, applied to the modulus and private exponent of a
   * private key.
   */
  protected void verifyPrivateKeyExtractable(RSAPrivateKey rsaKeyObject)
    throws NonExtractableComponentException, IAIKPkcs11Exception {
    ByteArrayAttribute modulusAttribute = rsaKeyObject.getModulus();
    ByteArrayAttribute privateExponentAttribute = rsaKeyObject.getPrivateExponent();
    if (!modulusAttribute.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a modulus attribute.");
    }
    if (!privateExponentAttribute.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a private exponent attribute.");
    }
    if (modulusAttribute.isSensitive()) {
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's modulus attribute is sensitive.");
    }
    if (privateExponentAttribute.isSensitive()) {
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's private exponent attribute is sensitive.");
    }
  }

  /**
   * Checks all eight CRT attributes before an RSAPrivateCrtKeySpec or PKCS#8 export. Each must be
   * present and not sensitive.
   */
  protected void verifyPrivateCRTKeyExtractable(RSAPrivateKey rsaKeyObject)
    throws NonExtractableComponentException, IAIKPkcs11Exception {
    ByteArrayAttribute modulusAttribute = rsaKeyObject.getModulus();
    ByteArrayAttribute privateExponentAttribute = rsaKeyObject.getPrivateExponent();
    ByteArrayAttribute publicExponentAttribute = rsaKeyObject.getPublicExponent();
    ByteArrayAttribute prime1Attribute = rsaKeyObject.getPrime1();
    ByteArrayAttribute prime2Attribute = rsaKeyObject.getPrime2();
    ByteArrayAttribute exponent1Attribute = rsaKeyObject.getExponent1();
    ByteArrayAttribute exponent2Attribute = rsaKeyObject.getExponent2();
    ByteArrayAttribute coefficientAttribute = rsaKeyObject.getCoefficient();
    // All presence checks run before any sensitivity check. For example, a key with no prime 1 and
    // a sensitive modulus fails with IAIKPkcs11Exception about prime 1.
    if (!modulusAttribute.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a modulus attribute.");
    }
    if (!privateExponentAttribute.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a private exponent attribute.");
    }
    if (!publicExponentAttribute.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a public exponent attribute.");
    }
    if (!prime1Attribute.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a prime 1 attribute.");
    }
    if (!prime2Attribute.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a prime 2 attribute.");
    }
    if (!exponent1Attribute.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a exponent 1 attribute.");
    }
    if (!exponent2Attribute.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a exponent 2 attribute.");
    }
    if (!coefficientAttribute.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a CRT coefficent attribute.");
    }
    // The sensitivity checks follow the same attribute order, so the first sensitive attribute in
    // that order decides the message.
    if (modulusAttribute.isSensitive()) {
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's modulus attribute is sensitive.");
    }
    if (privateExponentAttribute.isSensitive()) {
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's private exponent attribute is sensitive.");
    }
    if (publicExponentAttribute.isSensitive()) {
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's public exponent attribute is sensitive.");
    }
    if (prime1Attribute.isSensitive()) {
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's prime 1 attribute is sensitive.");
    }
    if (prime2Attribute.isSensitive()) {
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's prime 2 attribute is sensitive.");
    }
    if (exponent1Attribute.isSensitive()) {
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's exponent 1 attribute is sensitive.");
    }
    if (exponent2Attribute.isSensitive()) {
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's exponent 2 attribute is sensitive.");
    }
    if (coefficientAttribute.isSensitive()) {
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's CRT coefficent attribute is sensitive.");
    }
  }

}
