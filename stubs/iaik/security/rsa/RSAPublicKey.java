/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.rsa;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.PublicKeyInfo;
import java.math.BigInteger;
import java.security.InvalidKeyException;

/** An RSA public key (modulus, public exponent) kept as its SubjectPublicKeyInfo. */
public class RSAPublicKey extends PublicKeyInfo implements java.security.interfaces.RSAPublicKey {
  private static final long serialVersionUID = 1L;
  private BigInteger modulus;
  private BigInteger publicExponent;

  /** Copies the values of any RSA public key. */
  public RSAPublicKey(java.security.interfaces.RSAPublicKey key) {
    this.modulus = key.getModulus();
    this.publicExponent = key.getPublicExponent();
    public_key_algorithm = AlgorithmID.rsaEncryption;
  }

  /** Reads the key from a SubjectPublicKeyInfo. */
  public RSAPublicKey(ASN1Object publicKeyInfo) throws InvalidKeyException {
    super(publicKeyInfo);
  }

  /** Reads the PKCS#1 RSAPublicKey SEQUENCE { modulus, publicExponent }. */
  public void decode(byte[] keyBits) throws InvalidKeyException {
    try {
      ASN1Object seq = DerCoder.decode(keyBits);
      modulus = (BigInteger) seq.getComponentAt(0).getValue();
      publicExponent = (BigInteger) seq.getComponentAt(1).getValue();
    } catch (CodingException | ClassCastException e) {
      throw new InvalidKeyException("Invalid RSA public key: " + e.getMessage());
    }
  }

  public BigInteger getModulus() { return modulus; }

  public BigInteger getPublicExponent() { return publicExponent; }

  public String getAlgorithm() { return "RSA"; }

  /** The DER encoding of the PKCS#1 RSAPublicKey SEQUENCE { modulus, publicExponent }. */
  public byte[] encode() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(modulus));
    seq.addComponent(new INTEGER(publicExponent));
    return DerCoder.encode(seq);
  }
}
