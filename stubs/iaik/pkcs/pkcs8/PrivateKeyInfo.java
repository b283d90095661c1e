/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.pkcs.pkcs8;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/** A private key in its PKCS#8 PrivateKeyInfo encoding. */
public class PrivateKeyInfo implements PrivateKey {
  private static final long serialVersionUID = 1L;
  private final byte[] encoded;
  private final String algorithm;

  /** @exception InvalidKeyException if encoded is no PKCS#8 PrivateKeyInfo of a known algorithm */
  public PrivateKeyInfo(byte[] encoded) throws InvalidKeyException {
    this.algorithm = algorithmOf(encoded);
    this.encoded = encoded.clone();
  }

  /** Decodes a PKCS#8 PrivateKeyInfo into a private key of the installed JCA providers. */
  public static PrivateKey getPrivateKey(byte[] encoded) throws InvalidKeyException {
    try {
      return iaik.security.rsa.RSAPrivateKey.of(
          KeyFactory.getInstance(algorithmOf(encoded)).generatePrivate(new PKCS8EncodedKeySpec(encoded)));
    } catch (GeneralSecurityException ex) {
      throw new InvalidKeyException("Cannot decode private key: " + ex);
    }
  }

  private static String algorithmOf(byte[] encoded) throws InvalidKeyException {
    String oid;
    try {
      oid = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(encoded))
          .getAlgorithmId().getObjectId().getId();
    } catch (Exception ex) {
      throw new InvalidKeyException("Invalid PKCS#8 PrivateKeyInfo: " + ex);
    }
    if (oid.equals(PKCSObjectIdentifiers.rsaEncryption.getId())) {
      return "RSA";
    } else if (oid.equals(X9ObjectIdentifiers.id_dsa.getId())) {
      return "DSA";
    } else if (oid.equals(X9ObjectIdentifiers.id_ecPublicKey.getId())) {
      return "EC";
    } else if (oid.equals(PKCSObjectIdentifiers.dhKeyAgreement.getId())
        || oid.equals(X9ObjectIdentifiers.dhpublicnumber.getId())) {
      return "DH";
    }
    throw new InvalidKeyException("Unsupported private key algorithm " + oid);
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public String getFormat() {
    return "PKCS#8";
  }

  public byte[] getEncoded() {
    return encoded.clone();
  }
}
