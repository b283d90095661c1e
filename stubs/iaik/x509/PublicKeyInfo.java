/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import java.security.InvalidKeyException;
import java.security.PublicKey;

/**
 * A public key kept as SubjectPublicKeyInfo ::= SEQUENCE { algorithm AlgorithmIdentifier,
 * subjectPublicKey BIT STRING }; subclasses read and write the key bits.
 */
public abstract class PublicKeyInfo implements PublicKey {
  protected AlgorithmID public_key_algorithm;
  private ASN1Object publicKeyInfo;

  protected PublicKeyInfo() {}

  protected PublicKeyInfo(ASN1Object obj) throws InvalidKeyException {
    try {
      public_key_algorithm = new AlgorithmID(obj.getComponentAt(0));
      decode((byte[]) obj.getComponentAt(1).getValue());
    } catch (CodingException e) {
      throw new InvalidKeyException("Invalid SubjectPublicKeyInfo: " + e.getMessage());
    } catch (ClassCastException e) {
      throw new InvalidKeyException("Invalid SubjectPublicKeyInfo: " + e.getMessage());
    }
    publicKeyInfo = obj;
  }

  /** Reads the key from the content of the subjectPublicKey BIT STRING. */
  public abstract void decode(byte[] keyBits) throws InvalidKeyException;

  /** The content of the subjectPublicKey BIT STRING. */
  public abstract byte[] encode();

  /** Builds the SubjectPublicKeyInfo from the algorithm and encode(). */
  protected void createPublicKeyInfo() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(public_key_algorithm.toASN1Object());
    seq.addComponent(new BIT_STRING(encode()));
    publicKeyInfo = seq;
  }

  public ASN1Object toASN1Object() {
    if (publicKeyInfo == null) createPublicKeyInfo();
    return publicKeyInfo;
  }

  public byte[] getEncoded() { return DerCoder.encode(toASN1Object()); }

  public String getFormat() { return "X.509"; }

  /** Equal to any public key with the same encoding, as the platform's keys are. */
  public boolean equals(Object o) {
    return o instanceof PublicKey && java.util.Arrays.equals(getEncoded(), ((PublicKey) o).getEncoded());
  }

  public int hashCode() { return java.util.Arrays.hashCode(getEncoded()); }

  /**
   * The key of the given SubjectPublicKeyInfo: an iaik.security.rsa.RSAPublicKey,
   * iaik.security.dsa.DSAPublicKey or (X9.42 DH) iaik.security.dh.ESDHPublicKey for those algorithms, else a PublicKeyInfo keeping the key bits.
   */
  public static PublicKey getPublicKey(ASN1Object obj) throws InvalidKeyException {
    AlgorithmID alg;
    try {
      alg = new AlgorithmID(obj.getComponentAt(0));
    } catch (CodingException | ClassCastException e) {
      throw new InvalidKeyException("Invalid SubjectPublicKeyInfo: " + e.getMessage());
    }
    if (alg.equals(AlgorithmID.rsaEncryption)) return new iaik.security.rsa.RSAPublicKey(obj);
    if (alg.equals(AlgorithmID.dsa)) return new iaik.security.dsa.DSAPublicKey(obj);
    if (alg.equals(AlgorithmID.esdh)) return new iaik.security.dh.ESDHPublicKey(DerCoder.encode(obj));
    return new PublicKeyInfo(obj) {
      private byte[] bits;

      public void decode(byte[] keyBits) { bits = keyBits; }

      public byte[] encode() { return bits; }

      public String getAlgorithm() { return public_key_algorithm.getName(); }
    };
  }
}
