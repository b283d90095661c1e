/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.dh;

import java.security.spec.AlgorithmParameterSpec;

import iaik.asn1.ObjectID;

/** Input of the RFC 2631 key encryption key derivation: KEK algorithm, KEK size and partyAInfo. */
public class ESDHKEKParameterSpec implements AlgorithmParameterSpec {
  private final ObjectID keyWrapAlgorithm;
  private final int keyLength;
  private byte[] partyAInfo;

  /**
   * @param keyLength the length of the key encryption key in bits.
   */
  public ESDHKEKParameterSpec(ObjectID keyWrapAlgorithm, int keyLength) {
    this.keyWrapAlgorithm = keyWrapAlgorithm;
    this.keyLength = keyLength;
  }

  public void setPartyAInfo(byte[] partyAInfo) {
    this.partyAInfo = partyAInfo;
  }

  public ObjectID getKeyWrapAlgorithm() {
    return keyWrapAlgorithm;
  }

  public int getKeyLength() {
    return keyLength;
  }

  public byte[] getPartyAInfo() {
    return partyAInfo;
  }
}
