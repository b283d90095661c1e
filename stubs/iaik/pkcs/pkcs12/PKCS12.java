/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.pkcs.pkcs12;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.MacData;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.x509.X509Certificate;

/**
 * A PKCS#12 (PFX) object in password integrity and password privacy mode: one private key and
 * certificates. A parsed object is checked with verify(password) (the MAC) and opened with
 * decrypt(password). A new one is protected with encrypt(password) before writeTo(): the key is
 * shrouded and the certificates are encrypted with pbeWithSHAAnd3-KeyTripleDES-CBC, the MAC is
 * HMAC-SHA1. Reading also accepts the other PKCS#12 PBE algorithms with triple DES or RC2, PBES2
 * with PBKDF2 (HMAC-SHA1 or SHA-2) and AES or triple DES, and SHA-2 MACs.
 */
public class PKCS12 {
  private static final int ITERATIONS = 2048;
  private static final String BAG = "1.2.840.113549.1.12.10.1.";
  private static final DERObjectIdentifier KEY_BAG = new DERObjectIdentifier(BAG + 1),
      SHROUDED_KEY_BAG = new DERObjectIdentifier(BAG + 2), CERT_BAG = new DERObjectIdentifier(BAG + 3),
      X509_CERTIFICATE = new DERObjectIdentifier("1.2.840.113549.1.9.22.1"),
      FRIENDLY_NAME = new DERObjectIdentifier("1.2.840.113549.1.9.20"),
      LOCAL_KEY_ID = new DERObjectIdentifier("1.2.840.113549.1.9.21"),
      DATA = new DERObjectIdentifier("1.2.840.113549.1.7.1"),
      ENCRYPTED_DATA = new DERObjectIdentifier("1.2.840.113549.1.7.6"),
      PBES2 = new DERObjectIdentifier("1.2.840.113549.1.5.13");
  private static final String PBE = "1.2.840.113549.1.12.1.";
  private static final DERObjectIdentifier PBE_3DES = new DERObjectIdentifier(PBE + 3);

  private KeyBag keyBag;
  private CertificateBag[] certificateBags;
  /** The DER encoded AuthenticatedSafe, the input of the MAC. */
  private byte[] authSafe;
  private MacData macData;

  public PKCS12(KeyBag keyBag, CertificateBag[] certificateBags) {
    this.keyBag = keyBag;
    this.certificateBags = certificateBags;
  }

  /** Reads a DER or BER encoded PFX. */
  public PKCS12(InputStream is) throws IOException, PKCSParsingException {
    try {
      Pfx pfx = new Pfx((ASN1Sequence) new ASN1InputStream(is).readObject());
      if (!DATA.equals(pfx.getAuthSafe().getContentType())) {
        throw new PKCSParsingException("Only password integrity mode is supported");
      }
      authSafe = ASN1OctetString.getInstance(pfx.getAuthSafe().getContent()).getOctets();
      ASN1Sequence.getInstance(ASN1Object.fromByteArray(authSafe));
      macData = pfx.getMacData();
    } catch (RuntimeException ex) {
      throw new PKCSParsingException("Invalid PKCS#12 object: " + ex);
    }
  }

  public KeyBag getKeyBag() {
    return keyBag;
  }

  public CertificateBag[] getCertificateBags() {
    return certificateBags;
  }

  /** Checks the MAC with the password; false means a wrong password or altered contents. */
  public boolean verify(char[] password) throws PKCSException {
    if (macData == null) {
      throw new PKCSException("PKCS#12 object without MAC");
    }
    try {
      DigestInfo mac = macData.getMac();
      String digest = mac.getAlgorithmId().getObjectId().getId();
      return Arrays.constantTimeAreEqual(mac.getDigest(),
          mac(digest, password, macData.getSalt(), macData.getIterationCount().intValue(), authSafe));
    } catch (RuntimeException ex) {
      throw new PKCSException("Cannot verify MAC: " + ex);
    }
  }

  /** Decrypts the contents and reads the key and certificate bags. */
  public void decrypt(char[] password) throws PKCSException {
    if (authSafe == null) {
      throw new PKCSException("Nothing to decrypt");
    }
    keyBag = null;
    List<CertificateBag> certificates = new ArrayList<CertificateBag>();
    try {
      Enumeration<?> contents = ASN1Sequence.getInstance(ASN1Object.fromByteArray(authSafe)).getObjects();
      while (contents.hasMoreElements()) {
        ContentInfo content = ContentInfo.getInstance(contents.nextElement());
        byte[] safeContents;
        if (DATA.equals(content.getContentType())) {
          safeContents = ASN1OctetString.getInstance(content.getContent()).getOctets();
        } else if (ENCRYPTED_DATA.equals(content.getContentType())) {
          EncryptedData encrypted = EncryptedData.getInstance(content.getContent());
          safeContents = crypt(false, encrypted.getEncryptionAlgorithm(), password, encrypted.getContent().getOctets());
        } else {
          continue;
        }
        Enumeration<?> bags = ASN1Sequence.getInstance(ASN1Object.fromByteArray(safeContents)).getObjects();
        while (bags.hasMoreElements()) {
          SafeBag bag = new SafeBag(ASN1Sequence.getInstance(bags.nextElement()));
          String friendlyName = null;
          byte[] localKeyID = null;
          for (int i = 0; bag.getBagAttributes() != null && i < bag.getBagAttributes().size(); i++) {
            Attribute attribute = Attribute.getInstance(bag.getBagAttributes().getObjectAt(i));
            if (FRIENDLY_NAME.equals(attribute.getAttrType())) {
              friendlyName = ((DERString) attribute.getAttrValues().getObjectAt(0)).getString();
            } else if (LOCAL_KEY_ID.equals(attribute.getAttrType())) {
              localKeyID = ASN1OctetString.getInstance(attribute.getAttrValues().getObjectAt(0)).getOctets();
            }
          }
          if (KEY_BAG.equals(bag.getBagId())) {
            keyBag = new KeyBag(PrivateKeyInfo.getPrivateKey(bag.getBagValue().getDEREncoded()), friendlyName, localKeyID);
          } else if (SHROUDED_KEY_BAG.equals(bag.getBagId())) {
            EncryptedPrivateKeyInfo key = EncryptedPrivateKeyInfo.getInstance(bag.getBagValue());
            keyBag = new KeyBag(PrivateKeyInfo.getPrivateKey(
                crypt(false, key.getEncryptionAlgorithm(), password, key.getEncryptedData())), friendlyName, localKeyID);
          } else if (CERT_BAG.equals(bag.getBagId())) {
            CertBag certBag = new CertBag(ASN1Sequence.getInstance(bag.getBagValue()));
            if (X509_CERTIFICATE.equals(certBag.getCertId())) {
              certificates.add(new CertificateBag(new X509Certificate(
                  ASN1OctetString.getInstance(certBag.getCertValue()).getOctets()), friendlyName, localKeyID));
            }
          }
        }
      }
    } catch (Exception ex) {
      throw new PKCSException("Cannot decrypt PKCS#12 object: " + ex);
    }
    certificateBags = certificates.toArray(new CertificateBag[certificates.size()]);
  }

  /** Encrypts key and certificates with the password and computes the MAC. */
  public void encrypt(char[] password) throws PKCSException {
    SecureRandom random = new SecureRandom();
    ASN1EncodableVector contents = new ASN1EncodableVector();
    try {
      if (keyBag != null) {
        AlgorithmIdentifier algorithm = pbeAlgorithm(random);
        EncryptedPrivateKeyInfo key = new EncryptedPrivateKeyInfo(algorithm,
            crypt(true, algorithm, password, keyBag.privateKey.getEncoded()));
        SafeBag bag = new SafeBag(SHROUDED_KEY_BAG, key.getDERObject(), attributes(keyBag.friendlyName, keyBag.localKeyID));
        contents.add(new ContentInfo(DATA, new DEROctetString(new DERSequence(bag).getDEREncoded())));
      }
      if (certificateBags != null && certificateBags.length > 0) {
        ASN1EncodableVector bags = new ASN1EncodableVector();
        for (CertificateBag certificate : certificateBags) {
          CertBag certBag = new CertBag(X509_CERTIFICATE, new DEROctetString(certificate.certificate.getEncoded()));
          bags.add(new SafeBag(CERT_BAG, certBag.getDERObject(),
              attributes(certificate.friendlyName, certificate.localKeyID)));
        }
        AlgorithmIdentifier algorithm = pbeAlgorithm(random);
        contents.add(new ContentInfo(ENCRYPTED_DATA, new EncryptedData(DATA, algorithm,
            new DEROctetString(crypt(true, algorithm, password, new DERSequence(bags).getDEREncoded())))));
      }
      authSafe = new DERSequence(contents).getDEREncoded();
      byte[] salt = new byte[8];
      random.nextBytes(salt);
      String sha1 = OIWObjectIdentifiers.idSHA1.getId();
      macData = new MacData(new DigestInfo(new AlgorithmIdentifier(new DERObjectIdentifier(sha1), DERNull.INSTANCE),
          mac(sha1, password, salt, ITERATIONS, authSafe)), salt, ITERATIONS);
    } catch (Exception ex) {
      throw new PKCSException("Cannot encrypt PKCS#12 object: " + ex);
    }
  }

  /** Writes the DER encoded PFX; encrypt() or a parsed object must give its contents. */
  public void writeTo(OutputStream os) throws IOException {
    if (authSafe == null) {
      throw new IOException("PKCS#12 object not encrypted");
    }
    os.write(new Pfx(new ContentInfo(DATA, new DEROctetString(authSafe)), macData).getDEREncoded());
  }

  private static AlgorithmIdentifier pbeAlgorithm(SecureRandom random) {
    byte[] salt = new byte[8];
    random.nextBytes(salt);
    return new AlgorithmIdentifier(PBE_3DES, new PKCS12PBEParams(salt, ITERATIONS));
  }

  private static ASN1Set attributes(String friendlyName, byte[] localKeyID) {
    ASN1EncodableVector attributes = new ASN1EncodableVector();
    if (friendlyName != null) {
      attributes.add(new Attribute(FRIENDLY_NAME, new DERSet(new DERBMPString(friendlyName))));
    }
    if (localKeyID != null) {
      attributes.add(new Attribute(LOCAL_KEY_ID, new DERSet(new DEROctetString(localKeyID))));
    }
    return attributes.size() == 0 ? null : new DERSet(attributes);
  }

  /** The digest named by a hash or (for the PBKDF2 PRF) an HMAC algorithm identifier. */
  private static Digest digest(String oid) {
    String hmac = "1.2.840.113549.2.", sha2 = NISTObjectIdentifiers.nistAlgorithm + ".2.";
    if (oid.equals(OIWObjectIdentifiers.idSHA1.getId()) || oid.equals(hmac + 7)) {
      return new SHA1Digest();
    } else if (oid.equals(sha2 + 4) || oid.equals(hmac + 8)) {
      return new SHA224Digest();
    } else if (oid.equals(sha2 + 1) || oid.equals(hmac + 9)) {
      return new SHA256Digest();
    } else if (oid.equals(sha2 + 2) || oid.equals(hmac + 10)) {
      return new SHA384Digest();
    } else if (oid.equals(sha2 + 3) || oid.equals(hmac + 11)) {
      return new SHA512Digest();
    }
    throw new IllegalArgumentException("Unsupported digest algorithm " + oid);
  }

  /** The PKCS#12 MAC: HMAC keyed by the PKCS#12 key derivation (ID 3). */
  private static byte[] mac(String digest, char[] password, byte[] salt, int iterations, byte[] data) {
    PKCS12ParametersGenerator generator = new PKCS12ParametersGenerator(digest(digest));
    generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(password), salt, iterations);
    HMac hmac = new HMac(digest(digest));
    hmac.init(generator.generateDerivedMacParameters(hmac.getMacSize() * 8));
    hmac.update(data, 0, data.length);
    byte[] mac = new byte[hmac.getMacSize()];
    hmac.doFinal(mac, 0);
    return mac;
  }

  /** PBKDF2 (PKCS#5 v2) with HMAC over the given digest. */
  private static byte[] pbkdf2(Digest digest, byte[] password, byte[] salt, int iterations, int length) {
    HMac hmac = new HMac(digest);
    hmac.init(new KeyParameter(password));
    int h = hmac.getMacSize();
    byte[] key = new byte[length], u = new byte[h], t = new byte[h];
    for (int block = 1, offset = 0; offset < length; block++, offset += h) {
      hmac.update(salt, 0, salt.length);
      hmac.update(new byte[] { (byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block }, 0, 4);
      hmac.doFinal(u, 0);
      System.arraycopy(u, 0, t, 0, h);
      for (int i = 1; i < iterations; i++) {
        hmac.update(u, 0, h);
        hmac.doFinal(u, 0);
        for (int j = 0; j < h; j++) {
          t[j] ^= u[j];
        }
      }
      System.arraycopy(t, 0, key, offset, Math.min(h, length - offset));
    }
    return key;
  }

  /** Password based en- or decryption with a PKCS#12 PBE or a PBES2 algorithm. */
  private static byte[] crypt(boolean encrypt, AlgorithmIdentifier algorithm, char[] password, byte[] data)
      throws Exception {
    String oid = algorithm.getObjectId().getId();
    BlockCipher engine;
    CipherParameters parameters;
    if (PBES2.getId().equals(oid)) {
      // PBES2-params: keyDerivationFunc (PBKDF2), encryptionScheme
      ASN1Sequence pbes2 = ASN1Sequence.getInstance(algorithm.getParameters());
      AlgorithmIdentifier encryptionScheme = AlgorithmIdentifier.getInstance(pbes2.getObjectAt(1));
      // PBKDF2-params: salt, iterationCount, keyLength OPTIONAL, prf DEFAULT hmacWithSHA1
      ASN1Sequence kdf = ASN1Sequence.getInstance(AlgorithmIdentifier.getInstance(pbes2.getObjectAt(0)).getParameters());
      Object last = kdf.getObjectAt(kdf.size() - 1);
      String prf = last instanceof ASN1Sequence ? AlgorithmIdentifier.getInstance(last).getObjectId().getId()
          : "1.2.840.113549.2.7";
      String scheme = encryptionScheme.getObjectId().getId();
      int keyLength;
      if (scheme.equals("1.2.840.113549.3.7")) {
        engine = new DESedeEngine();
        keyLength = 24;
      } else if (scheme.equals(NISTObjectIdentifiers.id_aes128_CBC.getId())
          || scheme.equals(NISTObjectIdentifiers.id_aes192_CBC.getId())
          || scheme.equals(NISTObjectIdentifiers.id_aes256_CBC.getId())) {
        engine = new AESEngine();
        keyLength = scheme.equals(NISTObjectIdentifiers.id_aes128_CBC.getId()) ? 16
            : scheme.equals(NISTObjectIdentifiers.id_aes192_CBC.getId()) ? 24 : 32;
      } else {
        throw new IllegalArgumentException("Unsupported PBES2 encryption scheme " + scheme);
      }
      byte[] key = pbkdf2(digest(prf), PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password),
          ASN1OctetString.getInstance(kdf.getObjectAt(0)).getOctets(),
          DERInteger.getInstance(kdf.getObjectAt(1)).getValue().intValue(), keyLength);
      parameters = new ParametersWithIV(new KeyParameter(key),
          ASN1OctetString.getInstance(encryptionScheme.getParameters()).getOctets());
    } else {
      int keyBits;
      if (oid.equals(PBE + 3) || oid.equals(PBE + 4)) {
        engine = new DESedeEngine();
        keyBits = oid.equals(PBE + 3) ? 192 : 128;
      } else if (oid.equals(PBE + 5) || oid.equals(PBE + 6)) {
        engine = new RC2Engine();
        keyBits = oid.equals(PBE + 5) ? 128 : 40;
      } else {
        throw new IllegalArgumentException("Unsupported encryption algorithm " + oid);
      }
      PKCS12PBEParams pbe = PKCS12PBEParams.getInstance(algorithm.getParameters());
      PKCS12ParametersGenerator generator = new PKCS12ParametersGenerator(new SHA1Digest());
      generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(password), pbe.getIV(), pbe.getIterations().intValue());
      parameters = generator.generateDerivedParameters(keyBits, 64);
    }
    PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine));
    cipher.init(encrypt, parameters);
    byte[] out = new byte[cipher.getOutputSize(data.length)];
    int length = cipher.processBytes(data, 0, data.length, out, 0);
    length += cipher.doFinal(out, length);
    return java.util.Arrays.copyOf(out, length);
  }
}
