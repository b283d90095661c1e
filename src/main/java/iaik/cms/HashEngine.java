/*
 * Declares an engine whose single method returns a hash as bytes.
 */
package iaik.cms;

public interface HashEngine {

  public byte[] getHash();

}
