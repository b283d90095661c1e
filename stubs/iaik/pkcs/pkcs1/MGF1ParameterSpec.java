/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.pkcs.pkcs1;

import java.security.MessageDigest;

import iaik.asn1.structures.AlgorithmID;

/** Parameters of the mask generation function MGF1 (PKCS#1): its hash algorithm. */
public class MGF1ParameterSpec extends java.security.spec.MGF1ParameterSpec {
  private MessageDigest hashEngine;

  public MGF1ParameterSpec(AlgorithmID hashAlgorithm) {
    super(hashAlgorithm.getName());
  }

  /** Sets the engine computing the hash. */
  public void setHashEngine(MessageDigest hashEngine) {
    // The engine is only stored and nothing in this stub reads it, whereas IAIK's MGF1 hashes with
    // the engine set here.
    this.hashEngine = hashEngine;
  }
}
