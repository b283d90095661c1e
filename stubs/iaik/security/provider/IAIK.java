/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.provider;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.crypto.agreement.kdf.DHKDFParameters;
import org.bouncycastle.crypto.agreement.kdf.DHKEKGenerator;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S1ParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.JDKPSSSigner;

import iaik.security.dh.ESDHKEKParameterSpec;
import iaik.security.dh.ESDHPrivateKey;
import iaik.security.dh.ESDHPublicKey;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.spec.PBEKeyAndParameterSpec;

/**
 * The JCA provider "IAIK". It serves the algorithms of BouncyCastle under their names, plus the
 * IAIK names and classes the application asks for (SHA, DSA, RawDSA, 3DES, HMAC/SHA, PBKDF2, DH,
 * ESDH, RSASSA-PSS parameters and raw PSS, PBE keyed by PBEKey, key wraps). Cipher "RSA" pads as
 * PKCS#1 v1.5 unless another padding is asked for. BouncyCastle's engines look up their algorithm
 * parameters from provider "BC", so creating this provider also registers BouncyCastle when it is
 * missing.
 */
public final class IAIK extends Provider {
  private static final long serialVersionUID = 1L;
  private static final Provider BC = new BouncyCastleProvider();

  public IAIK() {
    super("IAIK", 5.0, "IAIK-JCE API backed by BouncyCastle");
    // Unlike the real IAIK provider, which is self-contained and installs no other provider,
    // creating this one can install BouncyCastle as a separate provider and copies all of
    // BouncyCastle's service entries into itself.
    if (Security.getProvider(BC.getName()) == null) {
      Security.addProvider(BC);
    }
    putAll(BC);
    // PKCS#12 files are read by the platform's key store, which knows today's PBES2/SHA-2 files.
    remove("KeyStore.PKCS12");
    String p = IAIK.class.getName();
    remove("Alg.Alias.MessageDigest.SHA");
    put("MessageDigest.SHA", "iaik.security.digest.SHA");
    put("KeyPairGenerator.RSA", p + "$RSAKeyPairGenerator");
    put("KeyFactory.RSA", p + "$RSAKeyFactory");
    put("KeyFactory.DH", p + "$DHKeyFactory");
    put("Signature.DSA", "iaik.security.dsa.DSA");
    alias("Signature", "DSA", "SHAwithDSA", "SHA-1/DSA");
    put("Signature.RawDSA", "iaik.security.dsa.RawDSA");
    put("KeyGenerator.DESEDE", p + "$TripleDESKeyGenerator");
    alias("KeyGenerator", "DESEDE", "3DES");
    alias("Cipher", "DESEDE", "3DES");
    put("Cipher.RSA", "org.bouncycastle.jce.provider.JCERSACipher$PKCS1v1_5Padding");
    alias("Mac", "HMACSHA1", "HMAC/SHA", "HmacSHA");
    put("KeyGenerator.PBKDF2", p + "$PBKDF2KeyGenerator");
    put("KeyPairGenerator.DH", "iaik.security.dh.DHKeyPairGenerator");
    put("KeyPairGenerator.ESDH", "iaik.security.dh.ESDHKeyPairGenerator");
    put("KeyAgreement.ESDH", p + "$ESDHKeyAgreement");
    remove("Alg.Alias.AlgorithmParameters.RSASSA-PSS");
    put("AlgorithmParameters.RSASSA-PSS", "iaik.pkcs.pkcs1.RSAPssParameterSpec$Parameters");
    put("Signature.RAWRSASSA-PSS", p + "$RawRSAPSS");
    put("Cipher.DESEDEWRAP", p + "$DESedeWrap");
    put("Cipher.RC2WRAP", p + "$RC2Wrap");
    put("Cipher.AESWRAP", p + "$AESWrap");
    put("Cipher.PBEWITHSHAAND3-KEYTRIPLEDES-CBC", p + "$PBEWithSHAAnd3KeyTripleDES");
    put("Cipher.PBEWITHSHAAND40BITRC2-CBC", p + "$PBEWithSHAAnd40BitRC2");
    put("Cipher.PBEWITHMD5ANDDES", p + "$PBEWithMD5AndDES");
    alias("AlgorithmParameters", "PKCS12PBE", "PBE");
  }

  // RSA private keys as iaik.security.rsa.RSAPrivateKey (a PrivateKeyInfo).
  public static final class RSAKeyPairGenerator extends org.bouncycastle.jce.provider.JDKKeyPairGenerator.RSA {
    public KeyPair generateKeyPair() {
      KeyPair pair = super.generateKeyPair();
      try {
        return new KeyPair(pair.getPublic(), RSAPrivateKey.of(pair.getPrivate()));
      } catch (InvalidKeyException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static final class RSAKeyFactory extends org.bouncycastle.jce.provider.JDKKeyFactory.RSA {
    protected PrivateKey engineGeneratePrivate(KeySpec spec)
        throws InvalidKeySpecException {
      try {
        return RSAPrivateKey.of(super.engineGeneratePrivate(spec));
      } catch (InvalidKeyException e) {
        throw new InvalidKeySpecException(e.getMessage());
      }
    }
  }

  // X9.42 (dhpublicnumber) keys as ESDH keys, with or without domain parameters; others as BouncyCastle reads them.
  public static final class DHKeyFactory extends org.bouncycastle.jce.provider.JDKKeyFactory.DH {
    protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
      if (spec instanceof PKCS8EncodedKeySpec) {
        try {
          return new ESDHPrivateKey(((PKCS8EncodedKeySpec) spec).getEncoded());
        } catch (InvalidKeyException e) {
          // no X9.42 key
        }
      }
      return super.engineGeneratePrivate(spec);
    }

    protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
      if (spec instanceof X509EncodedKeySpec) {
        try {
          return new ESDHPublicKey(((X509EncodedKeySpec) spec).getEncoded());
        } catch (InvalidKeyException e) {
          // no X9.42 key
        }
      }
      return super.engineGeneratePublic(spec);
    }
  }

  // Key wraps whose getIV() gives null (BouncyCastle's throws) when no IV was given.
  public static final class DESedeWrap extends org.bouncycastle.jce.provider.WrapCipherSpi.DESEDEWrap {
    protected byte[] engineGetIV() {
      try { return super.engineGetIV(); } catch (NullPointerException e) { return null; }
    }
  }

  public static final class RC2Wrap extends org.bouncycastle.jce.provider.WrapCipherSpi.RC2Wrap {
    protected byte[] engineGetIV() {
      try { return super.engineGetIV(); } catch (NullPointerException e) { return null; }
    }
  }

  public static final class AESWrap extends org.bouncycastle.jce.provider.symmetric.AES.Wrap {
    protected byte[] engineGetIV() {
      try { return super.engineGetIV(); } catch (NullPointerException e) { return null; }
    }
  }

  /**
   * Password based encryption in CBC mode with PKCS#5 padding, keyed by a key whose encoding is the
   * password bytes (PBEKey, PBEKeyBMP) and a PBEParameterSpec: key and IV derived as in PKCS#12
   * (SHA-1) or PKCS#5 v1 (MD5).
   */
  public static class PBECipher extends CipherSpi {
    private final String algorithm;
    private final int keyBits;
    private final boolean pkcs12;
    private Cipher cipher;
    private PBEParameterSpec spec;

    PBECipher(String algorithm, int keyBits, boolean pkcs12) {
      this.algorithm = algorithm;
      this.keyBits = keyBits;
      this.pkcs12 = pkcs12;
    }

    protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (!(params instanceof PBEParameterSpec)) {
        throw new InvalidAlgorithmParameterException("PBEParameterSpec expected");
      }
      spec = (PBEParameterSpec) params;
      PBEParametersGenerator g = pkcs12 ? new PKCS12ParametersGenerator(new SHA1Digest())
          : new PKCS5S1ParametersGenerator(new MD5Digest());
      byte[] password = key.getEncoded();
      if (pkcs12 && !(key instanceof iaik.security.cipher.PBEKey)) {
        // Another provider's key (the platform's PKCS#12 key store: ASCII, a byte a character): PKCS#12
        // takes the password's characters as BMP.
        password = PBEParametersGenerator.PKCS12PasswordToBytes(key instanceof PBEKey
            ? ((PBEKey) key).getPassword() : new String(password, StandardCharsets.ISO_8859_1).toCharArray());
      }
      g.init(password, spec.getSalt(), spec.getIterationCount());
      ParametersWithIV derived = (ParametersWithIV) g.generateDerivedParameters(keyBits, 64);
      byte[] k = ((KeyParameter) derived.getParameters()).getKey();
      try {
        cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding", BC);
        cipher.init(mode, new SecretKeySpec(k, algorithm), algorithm.equals("RC2")
            ? new RC2ParameterSpec(keyBits, derived.getIV()) : new IvParameterSpec(derived.getIV()), random);
      } catch (GeneralSecurityException e) {
        throw new InvalidKeyException(e.toString());
      }
    }

    protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      try {
        engineInit(mode, key, params == null ? null : params.getParameterSpec(PBEParameterSpec.class), random);
      } catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException(e.toString());
      }
    }

    protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
      throw new InvalidKeyException("PBE needs a PBEParameterSpec");
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
      if (!mode.equalsIgnoreCase("CBC")) throw new NoSuchAlgorithmException("Only CBC: " + mode);
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
      if (!padding.equalsIgnoreCase("PKCS5Padding")) throw new NoSuchPaddingException("Only PKCS5Padding: " + padding);
    }

    protected int engineGetBlockSize() { return 8; }

    protected int engineGetOutputSize(int inputLen) { return cipher.getOutputSize(inputLen); }

    protected byte[] engineGetIV() { return cipher == null ? null : cipher.getIV(); }

    protected AlgorithmParameters engineGetParameters() {
      if (spec == null) return null;
      try {
        AlgorithmParameters params = AlgorithmParameters.getInstance("PKCS12PBE", BC);
        params.init(spec);
        return params;
      } catch (GeneralSecurityException e) {
        return null;
      }
    }

    protected byte[] engineUpdate(byte[] in, int off, int len) { return cipher.update(in, off, len); }

    protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) throws ShortBufferException {
      return cipher.update(in, off, len, out, outOff);
    }

    protected byte[] engineDoFinal(byte[] in, int off, int len) throws IllegalBlockSizeException, BadPaddingException {
      return cipher.doFinal(in, off, len);
    }

    protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
      return cipher.doFinal(in, off, len, out, outOff);
    }
  }

  public static final class PBEWithSHAAnd3KeyTripleDES extends PBECipher {
    public PBEWithSHAAnd3KeyTripleDES() { super("DESede", 192, true); }
  }

  public static final class PBEWithSHAAnd40BitRC2 extends PBECipher {
    public PBEWithSHAAnd40BitRC2() { super("RC2", 40, true); }
  }

  public static final class PBEWithMD5AndDES extends PBECipher {
    public PBEWithMD5AndDES() { super("DES", 64, false); }
  }

  private void alias(String type, String algorithm, String... aliases) {
    for (String alias : aliases) {
      put("Alg.Alias." + type + "." + alias, algorithm);
    }
  }

  /** Installs this provider at the first position. */
  public static void addAsProvider() {
    addAsProvider(true);
  }

  /**
   * Installs this provider.
   *
   * @param first true to install it at (or move it to) the first position, false to append it
   *          unless it is installed already
   */
  public static void addAsProvider(boolean first) {
    if (first) {
      Security.removeProvider("IAIK");
      Security.insertProviderAt(new IAIK(), 1);
    } else if (Security.getProvider("IAIK") == null) {
      Security.addProvider(new IAIK());
    }
  }

  /** Installs this provider as addAsProvider(first) does. */
  public static void addAsJDK14Provider(boolean first) {
    addAsProvider(first);
  }

  /**
   * Raw RSASSA-PSS over a given hash. Its parameters may also be set by setParameter(String, spec),
   * and may be set after the key; the engine is then initialized with the key again.
   */
  public static final class RawRSAPSS extends JDKPSSSigner.nonePSS {
    private Key key;

    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
      super.engineInitSign(privateKey);
      key = privateKey;
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
      super.engineInitVerify(publicKey);
      key = publicKey;
    }

    protected void engineSetParameter(String param, Object value) {
      if (!(value instanceof AlgorithmParameterSpec)) {
        throw new InvalidParameterException("PSSParameterSpec expected");
      }
      engineSetParameter((AlgorithmParameterSpec) value);
      try {
        if (key instanceof PrivateKey) {
          engineInitSign((PrivateKey) key);
        } else if (key != null) {
          engineInitVerify((PublicKey) key);
        }
      } catch (InvalidKeyException ex) {
        throw new InvalidParameterException(ex.getMessage());
      }
    }

    protected Object engineGetParameter(String param) {
      return engineGetParameters();
    }
  }

  /** Triple DES keys (24 bytes, odd parity) as iaik.security.cipher.SecretKey. */
  public static final class TripleDESKeyGenerator extends KeyGeneratorSpi {
    private SecureRandom random = new SecureRandom();
    private int length = 24;

    protected void engineInit(SecureRandom random) {
      if (random != null) {
        this.random = random;
      }
    }

    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      throw new InvalidAlgorithmParameterException("3DES key generation takes no parameters");
    }

    /** 112 or 128 bits give two key triple DES (16 bytes), 168 or 192 bits three keys. */
    protected void engineInit(int keysize, SecureRandom random) {
      if (keysize != 112 && keysize != 128 && keysize != 168 && keysize != 192) {
        throw new IllegalArgumentException("Invalid 3DES key size: " + keysize);
      }
      length = keysize <= 128 ? 16 : 24;
      engineInit(random);
    }

    protected SecretKey engineGenerateKey() {
      byte[] key = new byte[length];
      random.nextBytes(key);
      DESParameters.setOddParity(key);
      return new iaik.security.cipher.SecretKey(key, "DESede");
    }
  }

  /** PBKDF2 with HMAC-SHA1 (PKCS#5 v2), initialized with a PBEKeyAndParameterSpec. */
  public static final class PBKDF2KeyGenerator extends KeyGeneratorSpi {
    private PBEKeyAndParameterSpec spec;

    protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("PBKDF2 needs a PBEKeyAndParameterSpec");
    }

    protected void engineInit(int keysize, SecureRandom random) {
      engineInit(random);
    }

    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof PBEKeyAndParameterSpec)) {
        throw new InvalidAlgorithmParameterException("PBEKeyAndParameterSpec expected");
      }
      spec = (PBEKeyAndParameterSpec) params;
    }

    protected SecretKey engineGenerateKey() {
      PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator();
      generator.init(spec.getPassword(), spec.getSalt(), spec.getIterationCount());
      KeyParameter key = (KeyParameter) generator.generateDerivedParameters(spec.getDerivedKeyLength() * 8);
      return new iaik.security.cipher.SecretKey(key.getKey(), "RAW");
    }
  }

  /**
   * Ephemeral-Static Diffie-Hellman (RFC 2631): the shared secret ZZ, and from it with an
   * ESDHKEKParameterSpec the key encryption key.
   */
  public static final class ESDHKeyAgreement extends KeyAgreementSpi {
    private DHPrivateKey privateKey;
    private ESDHKEKParameterSpec kekSpec;
    private byte[] zz;

    protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
      try {
        engineInit(key, null, random);
      } catch (InvalidAlgorithmParameterException ex) {
        throw new InvalidKeyException(ex.getMessage());
      }
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (!(key instanceof DHPrivateKey)) {
        throw new InvalidKeyException("Diffie-Hellman private key expected");
      }
      if (params != null && !(params instanceof ESDHKEKParameterSpec)) {
        throw new InvalidAlgorithmParameterException("ESDHKEKParameterSpec expected");
      }
      privateKey = (DHPrivateKey) key;
      kekSpec = (ESDHKEKParameterSpec) params;
      zz = null;
    }

    protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
      if (!(key instanceof DHPublicKey)) {
        throw new InvalidKeyException("Diffie-Hellman public key expected");
      }
      BigInteger p = privateKey.getParams().getP();
      byte[] z = ((DHPublicKey) key).getY().modPow(privateKey.getX(), p).toByteArray();
      // ZZ has the length of p (RFC 2631, 2.1.2)
      zz = new byte[(p.bitLength() + 7) / 8];
      int n = Math.min(z.length, zz.length);
      System.arraycopy(z, z.length - n, zz, zz.length - n, n);
      return null;
    }

    protected byte[] engineGenerateSecret() {
      if (zz == null) {
        throw new IllegalStateException("Key agreement not completed");
      }
      return zz.clone();
    }

    protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
      byte[] secret = engineGenerateSecret();
      if (sharedSecret.length - offset < secret.length) {
        throw new ShortBufferException("Buffer too short for shared secret");
      }
      System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
      return secret.length;
    }

    protected SecretKey engineGenerateSecret(String algorithm) throws NoSuchAlgorithmException {
      if (kekSpec == null) {
        return new iaik.security.cipher.SecretKey(engineGenerateSecret(), algorithm);
      }
      DHKEKGenerator kdf = new DHKEKGenerator(new SHA1Digest());
      kdf.init(new DHKDFParameters(new DERObjectIdentifier(kekSpec.getKeyWrapAlgorithm().getID()),
          kekSpec.getKeyLength(), engineGenerateSecret(), kekSpec.getPartyAInfo()));
      byte[] kek = new byte[kekSpec.getKeyLength() / 8];
      kdf.generateBytes(kek, 0, kek.length);
      return new iaik.security.cipher.SecretKey(kek, algorithm);
    }
  }
}
