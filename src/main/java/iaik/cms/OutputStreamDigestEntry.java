/*
 * Holds, for one digest algorithm of a SignedDataOutputStream, the hash engine fed by the content
 * stream, the algorithm and the digest value. getDigest reads the hash once from the engine and
 * keeps it. Entries compare equal by the implementation name of their algorithm, both to each
 * other and to a bare AlgorithmID. The enabled flag marks entries whose digest is still to be
 * computed from the stream.
 */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

class OutputStreamDigestEntry {
  
  /**
   * Assigned from outside the class, and it must be set before getDigest. Its stream must exist as
   * well, or getDigest throws.
   */
  OutputStreamHashEngine hashEngine;
  
  AlgorithmID algorithm;

  byte[] digest;
  
  private SignedDataOutputStream signedData;
  
  boolean enabled;

  
  OutputStreamDigestEntry(SignedDataOutputStream signedData) {
    this.signedData = signedData;
    enabled = true;
  }


  OutputStreamDigestEntry(SignedDataOutputStream signedData, AlgorithmID algorithm) {
    this(signedData);
    this.algorithm = algorithm;
  }


  /**
   * An entry built with a ready digest starts disabled, so wrapStream and computeDigests leave its
   * value alone.
   */
  OutputStreamDigestEntry(SignedDataOutputStream signedData, AlgorithmID algorithm, byte[] digest) {
    this(signedData);
    this.algorithm = algorithm;
    this.digest = digest;
    this.enabled = false;
  }


  void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }


  void setDigest(byte[] digest) {
    this.digest = digest;
  }


  boolean isEnabled() {
    return enabled;
  }


  /**
   * Computes the hash on first call and caches it. Later calls return the same array even if more
   * data is written afterwards.
   */
  byte[] getDigest()
    throws CMSRuntimeException
  {
    // Once digest is non-null, the engine and the stream are no longer checked, so a preset digest
    // works even without a hash engine.
    if (digest == null) {
      if (hashEngine == null) {
        throw new CMSRuntimeException("MessageDigest engine not initialized yet!");
      }
      if (hashEngine.getOutputStream() == null) {
        throw new CMSRuntimeException("Cannot calculate message digest value. OututStream not set yet!");
      }
      digest = hashEngine.getHash();
    }
    return digest;
  }


  /**
   * Matches against another entry or a bare AlgorithmID by implementation name. Any exception,
   * such as a null algorithm, gives false.
   */
  public boolean equals(Object obj) {
    try {
      if (obj instanceof OutputStreamDigestEntry) {
        return algorithm.getImplementationName().equals(((OutputStreamDigestEntry) obj).algorithm.getImplementationName());
      } else if (obj instanceof AlgorithmID) {
        return algorithm.getImplementationName().equals(((AlgorithmID) obj).getImplementationName());
      }
    } catch (Exception e) {
    }
    return false;
  }


  /**
   * Hashes the value of algorithm.getAlgorithm(). A null algorithm throws NullPointerException
   * here, while equals gives false for it.
   */
  public int hashCode() {
    return algorithm.getAlgorithm().hashCode();
  }


}
