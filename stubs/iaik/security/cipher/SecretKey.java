/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.cipher;

/** A secret key given by its raw bytes; its algorithm name may be changed later. */
public class SecretKey implements javax.crypto.SecretKey {
  private static final long serialVersionUID = 1L;
  private final byte[] key;
  private String algorithm;

  public SecretKey(byte[] key, String algorithm) {
    this.key = key.clone();
    this.algorithm = algorithm;
  }

  public void setAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public String getFormat() {
    return "RAW";
  }

  public byte[] getEncoded() {
    return key.clone();
  }
}
