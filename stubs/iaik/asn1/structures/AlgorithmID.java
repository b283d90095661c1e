/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputException;
import iaik.asn1.DerInputStream;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }.
 * Besides the name, each known algorithm has an implementation name (the names callers compare,
 * e.g. "RSA", "SHA256", "SHA256/RSA") and a JCA name used by the get...Instance methods, which
 * fall back to the dotted OID (JCA providers register OID aliases).
 */
public class AlgorithmID implements ASN1Type, Cloneable {
  /** Known algorithms by name, implementation name, JCA name (also upper case, also without '-') and OID. */
  public static Hashtable<String, AlgorithmID> algorithms = new Hashtable<String, AlgorithmID>();
  private static final Map<String, AlgorithmID> BY_OID = new HashMap<String, AlgorithmID>();

  public static final AlgorithmID rsaEncryption = known("1.2.840.113549.1.1.1", "rsaEncryption", "RSA", "RSA/ECB/PKCS1Padding", true);
  public static final AlgorithmID rsa = known("2.5.8.1.1", "RSA", "RSA", "RSA/ECB/PKCS1Padding", true);
  public static final AlgorithmID md2 = known("1.2.840.113549.2.2", "MD2", "MD2", "MD2", true);
  public static final AlgorithmID md5 = known("1.2.840.113549.2.5", "MD5", "MD5", "MD5", true);
  public static final AlgorithmID sha1 = known("1.3.14.3.2.26", "SHA-1", "SHA", "SHA-1", true);
  public static final AlgorithmID sha = sha1;
  public static final AlgorithmID sha256 = known("2.16.840.1.101.3.4.2.1", "SHA-256", "SHA256", "SHA-256", true);
  public static final AlgorithmID sha384 = known("2.16.840.1.101.3.4.2.2", "SHA-384", "SHA384", "SHA-384", true);
  public static final AlgorithmID sha512 = known("2.16.840.1.101.3.4.2.3", "SHA-512", "SHA512", "SHA-512", true);
  public static final AlgorithmID ripeMd160 = known("1.3.36.3.2.1", "RIPEMD160", "RIPEMD160", "RIPEMD160", true);
  public static final AlgorithmID ripeMd128 = known("1.3.36.3.2.2", "RIPEMD128", "RIPEMD128", "RIPEMD128", true);
  public static final AlgorithmID sha256WithRSAEncryption = known("1.2.840.113549.1.1.11", "sha256WithRSAEncryption", "SHA256/RSA", "SHA256withRSA", true);
  public static final AlgorithmID dsa = known("1.2.840.10040.4.1", "DSA", "DSA", "DSA", false);
  public static final AlgorithmID dsa_With_SHA1 = known("1.2.840.10040.4.3", "dsaWithSHA1", "SHA-1/DSA", "SHA1withDSA", false);
  public static final AlgorithmID dsaWithSHA = dsa_With_SHA1;
  public static final AlgorithmID ecdsa = known("1.2.840.10045.2.1", "ECDSA", "ECDSA", "EC", false);
  public static final AlgorithmID ecdsa_With_SHA1 = known("1.2.840.10045.4.1", "ecdsaWithSHA1", "SHA1/ECDSA", "SHA1withECDSA", false);
  public static final AlgorithmID mgf1 = known("1.2.840.113549.1.1.8", "MGF1", "MGF1", "MGF1", true);
  public static final AlgorithmID hMAC_SHA1 = known("1.3.6.1.5.5.8.1.2", "HMAC-SHA1", "HmacSHA1", "HmacSHA1", true);
  public static final AlgorithmID des_CBC = known("1.3.14.3.2.7", "DES-CBC", "DES/CBC/PKCS5Padding", "DES/CBC/PKCS5Padding", true);
  public static final AlgorithmID des_EDE3_CBC = known("1.2.840.113549.3.7", "DES-EDE3-CBC", "DESede/CBC/PKCS5Padding", "DESede/CBC/PKCS5Padding", true);
  public static final AlgorithmID rc2_CBC = known("1.2.840.113549.3.2", "RC2-CBC", "RC2/CBC/PKCS5Padding", "RC2/CBC/PKCS5Padding", true);
  public static final AlgorithmID aes128_CBC = known("2.16.840.1.101.3.4.1.2", "AES128-CBC", "AES/CBC/PKCS5Padding", "AES/CBC/PKCS5Padding", true);
  public static final AlgorithmID aes192_CBC = known("2.16.840.1.101.3.4.1.22", "AES192-CBC", "AES/CBC/PKCS5Padding", "AES/CBC/PKCS5Padding", true);
  public static final AlgorithmID aes256_CBC = known("2.16.840.1.101.3.4.1.42", "AES256-CBC", "AES/CBC/PKCS5Padding", "AES/CBC/PKCS5Padding", true);
  public static final AlgorithmID cms_3DES_wrap = known("1.2.840.113549.1.9.16.3.6", "CMS3DESwrap", "3DESWrap3DES", "DESedeWrap", true);
  public static final AlgorithmID cms_rc2_wrap = known("1.2.840.113549.1.9.16.3.7", "CMSRC2wrap", "RC2WrapRC2", "RC2Wrap", true);
  public static final AlgorithmID cms_idea_wrap = known("1.3.6.1.4.1.188.7.1.1.6", "CMSIDEAwrap", "IDEAWrapIDEA", "IDEAWrap", true);
  public static final AlgorithmID cms_cast5_wrap = known("1.2.840.113533.7.66.15", "CMSCAST128wrap", "CAST128WrapCAST128", "CAST5Wrap", true);
  public static final AlgorithmID dhKeyAgreement = known("1.2.840.113549.1.3.1", "DH", "DH", "DH", true);
  public static final AlgorithmID esdhKeyAgreement = known("1.2.840.113549.1.9.16.3.5", "ESDH", "ESDH", "ESDH", true);
  public static final AlgorithmID ssdhKeyAgreement = known("1.2.840.113549.1.9.16.3.10", "SSDH", "SSDH", "SSDH", true);
  public static final AlgorithmID esdh = known("1.2.840.10046.2.1", "DHPublicNumber", "ESDH", "DH", true);
  public static final AlgorithmID pbeWithMD5AndDES_CBC = known("1.2.840.113549.1.5.3", "PbeWithMD5AndDES_CBC", "PbeWithMD5AndDES_CBC", "PBEWithMD5AndDES", true);
  public static final AlgorithmID pbeWithSHAAnd3_KeyTripleDES_CBC = known("1.2.840.113549.1.12.1.3", "PbeWithSHAAnd3_KeyTripleDES_CBC", "PbeWithSHAAnd3_KeyTripleDES_CBC", "PBEWithSHAAnd3-KeyTripleDES-CBC", true);
  public static final AlgorithmID pbeWithSHAAnd40BitRC2_CBC = known("1.2.840.113549.1.12.1.6", "PbeWithSHAAnd40BitRC2_CBC", "PbeWithSHAAnd40BitRC2_CBC", "PBEWithSHAAnd40BitRC2-CBC", true);

  static {
    // Signature algorithms met in certificates and signatures; no constants, found by OID.
    String[][] sigs = { { "1.2.840.113549.1.1.2", "MD2" }, { "1.2.840.113549.1.1.4", "MD5" }, { "1.2.840.113549.1.1.5", "SHA1" },
        { "1.2.840.113549.1.1.14", "SHA224" }, { "1.2.840.113549.1.1.12", "SHA384" }, { "1.2.840.113549.1.1.13", "SHA512" } };
    for (String[] s : sigs) known(s[0], s[1].toLowerCase(Locale.US) + "WithRSAEncryption", s[1] + "/RSA", s[1] + "withRSA", true);
    String[][] ec = { { "1", "SHA224" }, { "2", "SHA256" }, { "3", "SHA384" }, { "4", "SHA512" } };
    for (String[] s : ec) known("1.2.840.10045.4.3." + s[0], "ecdsaWith" + s[1], s[1] + "/ECDSA", s[1] + "withECDSA", false);
    known("2.16.840.1.101.3.4.3.2", "dsaWithSHA256", "SHA256/DSA", "SHA256withDSA", false);
    known("2.16.840.1.101.3.4.2.4", "SHA-224", "SHA224", "SHA-224", true);
    known("1.2.840.113549.1.1.10", "RSASSA-PSS", "RSASSA-PSS", "SHA1withRSAandMGF1", false);
    known("1.2.840.113549.1.5.12", "PBKDF2", "PBKDF2", "PBKDF2", false);
  }

  private ObjectID algorithm;
  private ASN1Object parameter;
  private boolean absentAsNull = true;
  private String name, implementationName, jcaName;

  public AlgorithmID() {}

  public AlgorithmID(ObjectID algorithm) {
    this.algorithm = algorithm;
    AlgorithmID k = BY_OID.get(algorithm.getID());
    if (k != null) absentAsNull = k.absentAsNull;
  }

  public AlgorithmID(ObjectID algorithm, ASN1Object parameter) {
    this(algorithm);
    this.parameter = parameter;
  }

  public AlgorithmID(String oid, String name) { this(oid, name, null, true); }

  public AlgorithmID(String oid, String name, String implementationName) { this(oid, name, implementationName, true); }

  /** @param encodeAbsentParametersAsNull whether missing parameters are written as NULL */
  public AlgorithmID(String oid, String name, String implementationName, boolean encodeAbsentParametersAsNull) {
    this.algorithm = new ObjectID(oid, name);
    this.name = name;
    this.implementationName = implementationName;
    this.absentAsNull = encodeAbsentParametersAsNull;
  }

  public AlgorithmID(ASN1Object algorithmID) throws CodingException { decode(algorithmID); }

  /** Reads an AlgorithmIdentifier from the stream. */
  public AlgorithmID(DerInputStream in) throws IOException {
    try {
      decode(DerCoder.decode(in));
    } catch (CodingException e) {
      throw new DerInputException(e.getMessage());
    }
  }

  private static AlgorithmID known(String oid, String name, String impl, String jca, boolean absentAsNull) {
    AlgorithmID a = new AlgorithmID(oid, name, impl, absentAsNull);
    a.jcaName = jca;
    if (!BY_OID.containsKey(oid)) BY_OID.put(oid, a);
    for (String n : new String[] { name, impl, jca, oid })
      for (String k : new String[] { n, n.toUpperCase(Locale.US), n.replace("-", "").toUpperCase(Locale.US) })
        if (!algorithms.containsKey(k)) algorithms.put(k, a);
    return a;
  }

  /** A copy of the known algorithm with this name (as in getName, getImplementationName or JCA), or null. */
  public static AlgorithmID getAlgorithmID(String name) {
    AlgorithmID a = algorithms.get(name);
    if (a == null) a = algorithms.get(name.toUpperCase(Locale.US));
    return a != null ? (AlgorithmID) a.clone() : null;
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1) throw new CodingException("AlgorithmIdentifier expected");
    algorithm = (ObjectID) obj.getComponentAt(0);
    parameter = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
    absentAsNull = false;
  }

  public ASN1Object toASN1Object() { return toASN1Object(absentAsNull); }

  /** @param encodeAbsentParametersAsNull write NULL when there are no parameters */
  public ASN1Object toASN1Object(boolean encodeAbsentParametersAsNull) {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(algorithm);
    if (parameter != null) seq.addComponent(parameter);
    else if (encodeAbsentParametersAsNull) seq.addComponent(new NULL());
    return seq;
  }

  public void encodeAbsentParametersAsNull(boolean encodeAsNull) { this.absentAsNull = encodeAsNull; }

  public ObjectID getAlgorithm() { return algorithm; }

  /** The parameters as read or set (a NULL if so encoded), or null if absent. */
  public ASN1Object getParameter() { return parameter; }

  public void setParameter(ASN1Object parameter) { this.parameter = parameter; }

  private AlgorithmID known() { return BY_OID.get(algorithm.getID()); }

  public String getName() {
    AlgorithmID k = name != null ? this : known();
    return k != null && k.name != null ? k.name : algorithm.getName();
  }

  /** The implementation name, e.g. "RSA", "SHA256", "SHA256/RSA"; unknown algorithms have none. */
  public String getImplementationName() throws NoSuchAlgorithmException {
    AlgorithmID k = implementationName != null ? this : known();
    if (k == null || k.implementationName == null) throw new NoSuchAlgorithmException("No implementation of " + getName());
    return k.implementationName;
  }

  /** The JCA name, else the implementation name, else the dotted OID. */
  private String jca() {
    AlgorithmID k = jcaName != null ? this : known();
    if (k != null && k.jcaName != null) return k.jcaName;
    k = implementationName != null ? this : k;
    return k != null && k.implementationName != null ? k.implementationName : algorithm.getID();
  }

  /**
   * The key algorithm part of the implementation name, e.g. "DESede" for DESede/CBC/PKCS5Padding;
   * key wraps keep the form "kek algWrapkey alg" (e.g. "3DESWrap3DES") that callers cut.
   */
  public String getRawImplementationName() {
    AlgorithmID k = implementationName != null ? this : known();
    String j = k != null && k.implementationName != null && k.implementationName.contains("Wrap") ? k.implementationName : jca();
    int i = j.indexOf('/');
    return i > 0 ? j.substring(0, i) : j;
  }

  /** Parameters as JCA AlgorithmParameters, or null if there are none (or only a NULL). */
  public AlgorithmParameters getAlgorithmParameters() throws NoSuchAlgorithmException {
    return getAlgorithmParameters(null, null);
  }

  /** @param algorithmName name for AlgorithmParameters.getInstance (null: this algorithm's) */
  public AlgorithmParameters getAlgorithmParameters(String algorithmName, String provider) throws NoSuchAlgorithmException {
    if (parameter == null || parameter.isA(ASN.NULL)) return null;
    AlgorithmParameters p = (AlgorithmParameters) instance(AlgorithmParameters.class,
        algorithmName != null ? algorithmName : getRawImplementationName(), provider);
    try {
      p.init(DerCoder.encode(parameter));
      return p;
    } catch (IOException e) {
      throw new NoSuchAlgorithmException("Cannot read parameters of " + getName() + ": " + e);
    }
  }

  public void setAlgorithmParameters(AlgorithmParameters params) {
    try {
      parameter = DerCoder.decode(params.getEncoded());
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot encode parameters: " + e);
    }
  }

  /** Gets an engine by name, then by OID (provider null: any provider). */
  private Object instance(Class<?> engine, String alg, String provider) throws NoSuchAlgorithmException {
    NoSuchAlgorithmException fail = null;
    for (String n : new String[] { alg, algorithm.getID() }) {
      try {
        return provider == null ? engine.getMethod("getInstance", String.class).invoke(null, n)
            : engine.getMethod("getInstance", String.class, String.class).invoke(null, n, provider);
      } catch (InvocationTargetException e) {
        Throwable t = e.getTargetException();
        fail = t instanceof NoSuchAlgorithmException ? (NoSuchAlgorithmException) t : new NoSuchAlgorithmException(t.toString());
      } catch (ReflectiveOperationException e) {
        throw new NoSuchAlgorithmException(e.toString());
      }
    }
    throw fail;
  }

  public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException { return (MessageDigest) instance(MessageDigest.class, jca(), null); }

  public MessageDigest getMessageDigestInstance(String provider) throws NoSuchAlgorithmException {
    return (MessageDigest) instance(MessageDigest.class, jca(), provider);
  }

  public Signature getSignatureInstance() throws NoSuchAlgorithmException { return (Signature) instance(Signature.class, jca(), null); }

  public Signature getSignatureInstance(String provider) throws NoSuchAlgorithmException {
    return (Signature) instance(Signature.class, jca(), provider);
  }

  public Cipher getCipherInstance() throws NoSuchAlgorithmException { return (Cipher) instance(Cipher.class, jca(), null); }

  public Cipher getCipherInstance(String provider) throws NoSuchAlgorithmException {
    return (Cipher) instance(Cipher.class, jca(), provider);
  }

  public Mac getMacInstance() throws NoSuchAlgorithmException { return (Mac) instance(Mac.class, jca(), null); }

  public Mac getMacInstance(String provider) throws NoSuchAlgorithmException {
    return (Mac) instance(Mac.class, jca(), provider);
  }

  public KeyAgreement getKeyAgreementInstance() throws NoSuchAlgorithmException { return (KeyAgreement) instance(KeyAgreement.class, jca(), null); }

  public KeyAgreement getKeyAgreementInstance(String provider) throws NoSuchAlgorithmException {
    return (KeyAgreement) instance(KeyAgreement.class, jca(), provider);
  }

  public SecretKeyFactory getSecretKeyFactoryInstance() throws NoSuchAlgorithmException {
    return (SecretKeyFactory) instance(SecretKeyFactory.class, jca(), null);
  }

  public SecretKeyFactory getSecretKeyFactoryInstance(String provider) throws NoSuchAlgorithmException {
    return (SecretKeyFactory) instance(SecretKeyFactory.class, jca(), provider);
  }

  public KeyGenerator getKeyGeneratorInstance() throws NoSuchAlgorithmException {
    return (KeyGenerator) instance(KeyGenerator.class, getRawImplementationName(), null);
  }

  public KeyGenerator getKeyGeneratorInstance(String provider) throws NoSuchAlgorithmException {
    return (KeyGenerator) instance(KeyGenerator.class, getRawImplementationName(), provider);
  }

  public KeyFactory getKeyFactoryInstance() throws NoSuchAlgorithmException {
    return (KeyFactory) instance(KeyFactory.class, getRawImplementationName(), null);
  }

  public KeyFactory getKeyFactoryInstance(String provider) throws NoSuchAlgorithmException {
    return (KeyFactory) instance(KeyFactory.class, getRawImplementationName(), provider);
  }

  public KeyPairGenerator getKeyPairGeneratorInstance() throws NoSuchAlgorithmException {
    return (KeyPairGenerator) instance(KeyPairGenerator.class, getRawImplementationName(), null);
  }

  public KeyPairGenerator getKeyPairGeneratorInstance(String provider) throws NoSuchAlgorithmException {
    return (KeyPairGenerator) instance(KeyPairGenerator.class, getRawImplementationName(), provider);
  }

  /** The mask generation function of this algorithm (MGF1); the provider name is not needed. */
  public iaik.pkcs.pkcs1.MaskGenerationAlgorithm getMaskGenerationAlgorithmInstance(String provider) throws NoSuchAlgorithmException {
    return iaik.pkcs.pkcs1.MaskGenerationAlgorithm.getInstance(getName());
  }

  /** Equal if the algorithm OIDs are equal (parameters are not compared). */
  public boolean equals(Object o) { return o instanceof AlgorithmID && ((AlgorithmID) o).algorithm.equals(algorithm); }

  public int hashCode() { return algorithm.hashCode(); }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  public String toString() { return getName(); }
}
