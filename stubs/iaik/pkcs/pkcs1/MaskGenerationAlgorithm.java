/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.pkcs.pkcs1;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/** The PKCS#1 mask generation function MGF1. */
public class MaskGenerationAlgorithm {
  private MGF1ParameterSpec params;

  /** Returns the mask generation function of the given name; only "MGF1" is known. */
  public static MaskGenerationAlgorithm getInstance(String algorithm) throws NoSuchAlgorithmException {
    if (!"MGF1".equalsIgnoreCase(algorithm)) {
      throw new NoSuchAlgorithmException("Unknown mask generation algorithm " + algorithm);
    }
    return new MaskGenerationAlgorithm();
  }

  public void setParameters(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    if (!(params instanceof MGF1ParameterSpec)) {
      throw new InvalidAlgorithmParameterException("MGF1ParameterSpec expected");
    }
    // The spec is only stored; this stub cannot generate a mask, unlike IAIK's
    // MaskGenerationAlgorithm.
    this.params = (MGF1ParameterSpec) params;
  }
}
