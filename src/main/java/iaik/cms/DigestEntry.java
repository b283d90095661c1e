package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

/**
 * This class represents an entry in the DigestEngineList.
 *
 */
class DigestEntry
{



  /**
   * The input stream hash engine.
   */
  InputStreamHashEngine hashEngine;
  /**
   * The hash algorithm identifier.
   */
  AlgorithmID algorithm;

  /**
   * The hash of the input data.
   */
  byte[] hash;

  /**
   * Indicates whether the hash for this AlgorithmId is to be calculated
   * when the hashes are updated.
   */
  boolean enabled;
  private SignedDataStream stream;

  /**
   * Creates a new DigestEntry.
   */
  DigestEntry(SignedDataStream sds) {
    this.stream = sds;
    // New entries take part in hashing by default.
    enabled = true;
  }

  /**
   * Creates a new DigestEntry with the given algorithm identifier.
   */
  DigestEntry(SignedDataStream sds, AlgorithmID algId) {
    this(sds);
    algorithm = algId;
  }

  /**
   * Creates a new DigestEntry with the given algorithm identifier and hash.
   */
  DigestEntry(SignedDataStream sds,AlgorithmID algId, byte[] hash) {
    this(sds);
    this.algorithm = algId;
    this.hash = hash;
    // An entry created with a known hash starts disabled, so hashing passes skip it and keep that
    // value.
    enabled   = false;
  }

  /**
   * Set the enabled property to the given value.
   * @param enabled <code>true</code> if setting the digest to enabled
   * otherwise <code>false</code>.
   */
  void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Set the hash value.
   * @param hash the hash value.
   */
  void setHash(byte[] hash) {
    this.hash = hash;
  }

  /**
   * Retrieves the hash value.
   * @return the hash value. If the hash value was not yet calculated,
   * it will be calculated on the fly.
   * @throws CMSRuntimeException If the hash engine wasn't initialized yet 
   *         or has no InputStream set
   */
  byte[] getHash() throws CMSRuntimeException {
    // Once a hash is set, the engine is not asked again until setHash replaces it.
    if (hash != null)
      return hash;

    if (hashEngine == null)
      throw new CMSRuntimeException("MessageDigest engine not initialized yet!");

    if (hashEngine.getInputStream() == null)
      throw new CMSRuntimeException("Cannot calculate message digest value. " +
          "InputStream not set yet!");

    // Read from the engine once and cached for later calls.
    hash = hashEngine.getHash();

    return hash;
  }

  /**
   * Is this DigestEntry enabled.
   * @return the enabled flag
   */
  boolean isEnabled() {
    return enabled;
  }

  /**
   * Compares the AlgorithmID or the DigestEntry for equality.
   * Only the implementation names of the algorithms are compared.
   * @param obj the object to compare <code>this</code> object with.
   * @return true iff the objects are equal, else false.
   */
  public boolean equals(Object obj) {
    try {
      // Only implementation names are compared, so AlgorithmIDs that differ in other respects can
      // still match. Any exception during the comparison yields false.
      if (obj instanceof DigestEntry)
        return algorithm.getImplementationName().equals(
                ((DigestEntry) obj).algorithm.getImplementationName());
      else if (obj instanceof AlgorithmID)
        return algorithm.getImplementationName().equals(
                ((AlgorithmID) obj).getImplementationName());
    } catch (Exception e) {
    }

    return false;
  }

  /**
   * Retrieves the hash code.
   * @return the hash code
   */
  public int hashCode() {
    return algorithm.getAlgorithm().hashCode();
  }
}
