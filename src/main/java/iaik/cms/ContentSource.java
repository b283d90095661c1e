package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.NoSuchAlgorithmException;

/**
 * Source of the content digests a SignerInfo signs or verifies.
 */
public interface ContentSource {

  /**
   * Returns the digest of the content computed with the given algorithm.
   *
   * @param digestAlgorithm the digest algorithm
   * @return the message digest
   * @exception NoSuchAlgorithmException if no digest was computed with this algorithm
   */
  public byte[] getMessageDigest(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException;

}
