package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 * This class is used to calculate the hash values for the configured 
 * hash algorithms and to keep them for the SignerInfos.
 *
 */
class DigestEngineList extends Vector
{



  /**
   * Supplies the securityProvider_ used when engines and hashes are created.
   */
  private SignedDataStream stream;

  /**
   * Creates a new list of digest engines.
   */
  DigestEngineList(SignedDataStream sds) {
    this.stream = sds;
  }

  /**
   * Creates a new list of digest engines for the given hash algorithm identifiers.
   */
  DigestEngineList(SignedDataStream sds, AlgorithmID [] algIds) {
    this.stream = sds;

    addAllEntries(algIds);
  }

  /**
   * Find the digest entry for the given hash algorithm identifier.
   * @param algId the hash algorithm identifier.
   * @return the digest entry for the requested hash algorithm identifier.
   * @throws NoSuchAlgorithmException if there is no entry in this list for
   *   the given hash algorithm identifier.
   */
  private DigestEntry findEntry(AlgorithmID algId)
      throws NoSuchAlgorithmException
  {
    // Reads Vector's elementData and elementCount directly. Entries match by DigestEntry.equals,
    // which compares implementation names, and the first match wins.
    for (int i = 0; i < elementCount; i++) {
      DigestEntry de = (DigestEntry) elementData[i];
      if (de.equals(algId))
        return de;
    }

    throw new NoSuchAlgorithmException("No such MessageDigest: "+algId.getName());
  }


  /**
   * Retrieves the index of the entry with the given AlgorithmID identifier.
   * @param algId the hash algorithm identifier.
   * @return the index of the entry with the given AlgorithmID identifier.
   */
  private int indexOfEntry(AlgorithmID algId)
  {
    int i;
    for (i = 0; i < elementCount; i++) {
      if (((DigestEntry) elementData[i]).equals(algId))
        break;
    }
    // -1 means no entry matches algId.
    if (i >= elementCount)
      i = -1;

    return i;
  }

  /**
   * Creates input stream hash engines for all messageDigests in the list and
   * "plugs" them into the corresponding input stream. If there are more than one
   * message digest, the inputstream is plugged inside the previous "inner" stream.
   * @param in the actual input stream.
   * @param recalc if <code>true</code>, engines are also created for entries
   *               that already have one.
   * @return the input stream wrapped with all digests.
   * @exception  NoSuchAlgorithmException if the algorithm is not avaliable
   */
  InputStream wrapInputStream(InputStream in, boolean recalc)
      throws NoSuchAlgorithmException
  {
    if (in == null)
      return in;

    DigestEntry de;
    // Uses the stream's own provider if one is set, otherwise the default.
    SecurityProvider securityProvider = stream.securityProvider_;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }

    for (int i = 0; i < elementCount; i++) {
      de = (DigestEntry) elementData[i];

      // Disabled entries are skipped. Without recalc, an entry that already has an engine keeps
      // it, so the data is not hashed a second time.
      if (!de.isEnabled() || ((!recalc) && (de.hashEngine != null))) {
        continue;
      }
      
      try {
        // Each engine wraps the stream returned by the previous one. For entries A and B, B wraps
        // A's stream, which wraps in, so reading the result feeds every digest.
        de.hashEngine = securityProvider.getInputStreamHashEngine(de.algorithm, in);
        in = de.hashEngine.getInputStream();
      } catch(Exception e) {
        // Engines created before the failure stay attached to their entries.
        throw new NoSuchAlgorithmException(e.toString());
      }

    }

    return in;
  }

  /**
   * Add a DigestEntry to the List.
   * The DigestEntry contains the AlgorithmID identifier and the hash value.
   * @param algId the hash algorithm identifier.
   * @param hash the hash value.
   */
  void addEntryWithHash(AlgorithmID algId, byte[] hash) {
    // The constructor with a hash marks the entry disabled, so wrapInputStream and updateHashes
    // leave the given hash alone.
    DigestEntry de = new DigestEntry(stream, algId, hash);
    // If algId is already present, the new entry is inserted in front of it, so findEntry returns
    // the new hash first. The old entry stays in the list.
    int i = indexOfEntry(algId);
    if (i == -1)
      addElement(de);
    else
      insertElementAt(de, i);
  }

  /**
   * Updates all hashes of the input data.
   *
   * @param buf        the input data.
   * @param recalc     indicates if the hashes are to be recalculated.
   *
   * @exception NoSuchAlgorithmException if the algorithm is not available.
   */
  void updateHashes(byte[] buf, boolean recalc) throws NoSuchAlgorithmException {
    if (buf == null)
      return;

    DigestEntry de;
    SecurityProvider securityProvider = stream.securityProvider_;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }

    for (int i = 0; i < elementCount; i++) {
      de = (DigestEntry) elementData[i];
      // The skip test checks hashEngine, not hash: without recalc, an enabled entry with no engine
      // gets its hash recomputed.
      if (!de.isEnabled() || ((!recalc) && (de.hashEngine != null))) {
        continue;
      }

      try {
        // create a new Engine and compute the hash
        de.hash = securityProvider.getHash(de.algorithm, buf);
      } catch ( Exception e ) {
        throw new NoSuchAlgorithmException("No MessageDigest implementation for "
            +de.algorithm.getAlgorithm().getName());
      }
    }
  }

  /**
   * A adds a vector of algorithm identifiers to the List.
   * @param algIds the message digest identifiers.
   */
  void addAllEntries(AlgorithmID [] algIds) {
    // A null array throws a NullPointerException. Duplicate identifiers collapse into one entry
    // through addEntry.
    for (int i = 0; i < algIds.length; i++)
      addEntry(algIds[i]);
  }

  /**
   * Add a non calculated AlgorithmID entry to the List.
   * If there was already an entry, the method returns false.
   * @param algId the hash algorithm identifier.
   * @return true if the AlgorithmID as added to the DigestEngineList.
   *  The result is false if there was already the same algId in the list.
   */
  boolean addEntry(AlgorithmID algId) {
    return addEntry(algId, true);
  }

  /**
   * Add a AlgorithmID entry with the enable status to the List.
   * If enabled equals false the hash 
   * won't be calculated on slow update
   * @param algId AlgorithmID
   * @param enabled Digest is enabled
   * @return true if the algorithm wasn't already in the SignedDataStream  
   */
  boolean addEntry(AlgorithmID algId, boolean enabled) {
    boolean result = true;
    
    if (!containsEntry(algId)) {
       DigestEntry de = new DigestEntry(stream, algId);
       de.setEnabled(enabled);
       addElement(de);
    } else {
       // For an existing entry, only enabling a disabled one counts as added. A request to
       // disable, or to enable one that is already enabled, changes nothing and returns false.
       if (enabled) {
         try {
           DigestEntry de = findEntry(algId);
           if (!de.isEnabled())
             de.setEnabled(enabled);
           else result = false;
         } catch (NoSuchAlgorithmException e) {
           result = false;
         }
       } else
       result = false;
    }
    
    return result;
  }

  /**
   * Returns the message digest identifiers as array.
   * @return the message digest identifiers as array.
   */
  AlgorithmID [] getAlgorithms() {
    // In list order. An algorithm added again through addEntryWithHash appears more than once.
    AlgorithmID [] algs = new AlgorithmID[elementCount];
    for (int i = 0; i < elementCount; i++)
      algs[i] = ((DigestEntry) elementData[i]).algorithm;

    return algs;
  }

  /**
   * Sets the hash for one algorithm
   *
   * @param algId the hash algorithm identifier.
   * @param hash the hash value.
   *
   * @exception NoSuchAlgorithmException if the algorithm is not available.
   */
  void setHash(AlgorithmID algId, byte [] hash) throws NoSuchAlgorithmException  {
    // Only the first matching entry is updated.
    findEntry(algId).setHash(hash);
  }

  /**
   * Looks up if there is a DigestEntry in the List for the given AlgorithmID.
   * @param algId the hash algorithm identifier.
   * @return true iff the List contains a DigestEntry for the given hash algorithm identifier.
   */
  boolean containsEntry(AlgorithmID algId) {
    boolean ok = true;
    try {
      // Any exception from the lookup counts as not contained.
      findEntry(algId);
    } catch (Exception e) {
      ok = false;
    }

    return ok;
  }


  /**
   * Calculates the hash for the given hash algorithm identifier.
   * @param algId the hash algorithm identifier.
   * @return the hash for the given hash algorithm identifier.
   * @exception NoSuchAlgorithmException if there is no entry for the 
   *            given messageDigest algorithm
   */
  byte[] getHash(AlgorithmID algId)
      throws CMSRuntimeException, NoSuchAlgorithmException
  {
    // May compute and cache the hash from the entry's engine on the first call.
    return findEntry(algId).getHash();
  }
}
