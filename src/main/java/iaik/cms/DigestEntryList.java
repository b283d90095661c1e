/*
 * Keeps the OutputStreamDigestEntry objects of a SignedDataOutputStream in a Vector, one per
 * digest algorithm, and uses them to compute message digests. Entries are added by algorithm with
 * an enabled flag, and digests are calculated either by chaining hash engines onto an output
 * stream (wrapStream) or by hashing a complete byte array (computeDigests). Both use the security
 * provider of the owning SignedDataOutputStream, or the default provider when it has none.
 */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

class DigestEntryList extends Vector {

  /**
   * Owner passed to every entry and queried for its security provider.
   */
  private SignedDataOutputStream signedData;
  
  
  DigestEntryList(SignedDataOutputStream signedData) {
    this.signedData = signedData;
  }


  DigestEntryList(SignedDataOutputStream signedData, AlgorithmID[] algorithms) {
    this(signedData);
    addAlgorithms(algorithms);
  }


  /**
   * Match is by OutputStreamDigestEntry.equals, meaning implementation name, and the first match wins.
   */
  private OutputStreamDigestEntry findEntry(AlgorithmID algorithm) 
    throws NoSuchAlgorithmException
  {
    OutputStreamDigestEntry de;
    for (int i=0; i<elementCount; i++) {
      de = (OutputStreamDigestEntry) elementData[i];
      if (de.equals(algorithm)) {
        return de;
      }
    }
    throw new NoSuchAlgorithmException("No such MessageDigest: " + algorithm.getName());
  }


  private int indexOfEntry(AlgorithmID algorithm)
  {
    OutputStreamDigestEntry de;
    for (int i=0; i<elementCount; i++) {
      de = (OutputStreamDigestEntry) elementData[i];
      if (de.equals(algorithm)) {
        return i;
      }
    }
    return -1;
  }


  /**
   * Each selected entry wraps the stream returned by the previous one, so bytes written to the
   * result pass through every engine before reaching out. Without ignoreEnabled only enabled
   * entries lacking an engine are wrapped, so repeated calls don't hash twice; any provider
   * failure becomes NoSuchAlgorithmException. A null stream is returned unchanged.
   */
  OutputStream wrapStream(OutputStream out, boolean ignoreEnabled)    
    throws NoSuchAlgorithmException
  {
    if (out == null) {
      return out;
    }
    OutputStreamDigestEntry de;    
    SecurityProvider prov = SignedDataOutputStream.securityProviderOf(signedData);
    prov = (prov == null) ? SecurityProvider.getSecurityProvider() : prov;
    for (int i=0; i<elementCount; i++) {
      de = (OutputStreamDigestEntry) elementData[i];
      if (de.isEnabled() && (ignoreEnabled || (de.hashEngine == null))) {
        try {
          de.hashEngine = prov.getOutputStreamHashEngine(de.algorithm, out);
          out = de.hashEngine.getOutputStream();
        } catch (Exception e) {
          throw new NoSuchAlgorithmException(e.toString());
        }        
      }
    }
    return out;
  }


  /**
   * If the algorithm is already listed, the new entry is inserted in front of the first match, so
   * findEntry and getDigest return the newly supplied digest from then on.
   */
  void addDigest(AlgorithmID algorithm, byte[] digest) {
    OutputStreamDigestEntry de = new OutputStreamDigestEntry(signedData, algorithm, digest);    
    int i = indexOfEntry(algorithm);
    if (i == -1) {
      addElement(de);
    } else {
      insertElementAt(de, i);
    }
  }


  /**
   * Hashes the whole content in one call, selecting entries the same way as wrapStream; null
   * content leaves all digests unchanged.
   */
  void computeDigests(byte[] content, boolean ignoreEnabled) 
    throws NoSuchAlgorithmException
  {
    if (content == null) {
      return;
    }
    OutputStreamDigestEntry de;    
    SecurityProvider prov = SignedDataOutputStream.securityProviderOf(signedData);
    prov = (prov == null) ? SecurityProvider.getSecurityProvider() : prov;
    for (int i=0; i<elementCount; i++) {
      de = (OutputStreamDigestEntry) elementData[i];
      if (de.isEnabled() && (ignoreEnabled || (de.hashEngine == null))) {
        try {
          de.digest = prov.getHash(de.algorithm, content);
        } catch (Exception e) {
          throw new NoSuchAlgorithmException("No MessageDigest implementation for " + de.algorithm.getAlgorithm().getName());
        }
      }
    }
  }


  void addAlgorithms(AlgorithmID[] algorithms) {
    for (int i=0; i<algorithms.length; i++) {
      addAlgorithm(algorithms[i]);
    }
  }


  boolean addAlgorithm(AlgorithmID algorithm) {
    return addAlgorithm(algorithm, true);
  }

  
  /**
   * Returns true when an entry is added or a disabled one is enabled; false when the algorithm is
   * already enabled, or when a disabled add meets an existing entry.
   */
  boolean addAlgorithm(AlgorithmID algorithm, boolean enabled) {
    OutputStreamDigestEntry de;
    if (!hasAlgorithm(algorithm)) {
      de = new OutputStreamDigestEntry(signedData, algorithm);
      de.setEnabled(enabled);
      addElement(de);
    } else {
      if (enabled) {
        try {
          de = findEntry(algorithm);
          if (!de.isEnabled()) {
            de.setEnabled(enabled);
          } else {
            return false;
          }
        } catch (NoSuchAlgorithmException ignore) { 
          return false;
        }      
      } else {
        return false;
      }
    }
    return true;
  }


  /**
   * Lists algorithms in entry order, disabled ones included.
   */
  AlgorithmID[] getAlgorithms() {
    AlgorithmID[] result = new AlgorithmID[elementCount];
    for (int i=0; i<elementCount; i++) {
      result[i] = ((OutputStreamDigestEntry) elementData[i]).algorithm;
    }
    return result;
  }


  void setDigest(AlgorithmID algorithm, byte[] digest)
    throws NoSuchAlgorithmException
  {
    OutputStreamDigestEntry de = findEntry(algorithm);
    de.setDigest(digest);
  }


  boolean hasAlgorithm(AlgorithmID algorithm) {
    try {
      findEntry(algorithm);
    } catch (Exception e) { 
      return false;
    }
    return true;
  }


  byte[] getDigest(AlgorithmID algorithm)
    throws CMSRuntimeException, NoSuchAlgorithmException
  {
    OutputStreamDigestEntry de = findEntry(algorithm);
    return de.getDigest();
  }

}
