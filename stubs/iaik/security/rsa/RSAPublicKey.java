/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.rsa;

import java.math.BigInteger;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/** An RSA public key: modulus and public exponent. */
public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {
  private static final long serialVersionUID = 1L;
  private final BigInteger modulus;
  private final BigInteger publicExponent;

  /** Copies the values of any RSA public key. */
  public RSAPublicKey(java.security.interfaces.RSAPublicKey key) {
    this.modulus = key.getModulus();
    this.publicExponent = key.getPublicExponent();
  }

  public BigInteger getModulus() {
    return modulus;
  }

  public BigInteger getPublicExponent() {
    return publicExponent;
  }

  public String getAlgorithm() {
    return "RSA";
  }

  public String getFormat() {
    return "X.509";
  }

  /** Returns the DER encoding of the PKCS#1 RSAPublicKey SEQUENCE { modulus, publicExponent }. */
  public byte[] encode() {
    return new RSAPublicKeyStructure(modulus, publicExponent).getDEREncoded();
  }

  /** Returns the DER encoded SubjectPublicKeyInfo of this key. */
  public byte[] getEncoded() {
    return new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
        DERNull.INSTANCE), new RSAPublicKeyStructure(modulus, publicExponent)).getDEREncoded();
  }
}
