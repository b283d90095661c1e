/*
 * Builds the DER encoding of a PKCS#1 DigestInfo from the AlgorithmID and digest value given to
 * the constructor. toByteArray wraps them as SEQUENCE { algorithm, OCTET STRING } and encodes that
 * with DerCoder.
 */
package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

/**
 * The PKCS#1 DigestInfo: the digest algorithm and the digest value.
 * The AlgorithmID is encoded as it is set up, so absent parameters are
 * only written as NULL if the AlgorithmID says so.
 */
public class DigestInfo {

  /** The digest algorithm. */
  private AlgorithmID digestAlgorithm;

  /** The digest value. */
  private byte[] digest;

  /**
   * Creates a DigestInfo from digest algorithm and digest value.
   *
   * @param digestAlgorithm the digest algorithm
   * @param digest the digest value
   */
  public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
    this.digestAlgorithm = digestAlgorithm;
    // The array reference is stored without copying, so later changes the caller makes to it show
    // up in later encodings.
    this.digest = digest;
  }

  /**
   * Returns the DER encoding of this DigestInfo.
   *
   * @return the DER encoded DigestInfo
   */
  public byte[] toByteArray() {
    SEQUENCE seq = new SEQUENCE();
    // The algorithm comes first, as the DigestInfo structure requires. A null digestAlgorithm
    // throws NullPointerException here.
    seq.addComponent(digestAlgorithm.toASN1Object());
    seq.addComponent(new OCTET_STRING(digest));
    return DerCoder.encode(seq);
  }

}
