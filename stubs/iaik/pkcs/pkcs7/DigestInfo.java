/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.pkcs.pkcs7;

import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

/** The PKCS#1 DigestInfo: digest algorithm and digest value. */
public class DigestInfo {
  private final AlgorithmID digestAlgorithm;
  private final byte[] digest;

  public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
    this.digestAlgorithm = digestAlgorithm;
    this.digest = digest;
  }

  /** The DER encoding; the algorithm's setting decides whether absent parameters become NULL. */
  public byte[] toByteArray() {
    SEQUENCE digestInfo = new SEQUENCE();
    digestInfo.addComponent(digestAlgorithm.toASN1Object());
    digestInfo.addComponent(new OCTET_STRING(digest));
    return DerCoder.encode(digestInfo);
  }
}
