/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

/** A private key of a PKCS#12 object, with its optional friendly name and local key id. */
public class KeyBag {
  final PrivateKey privateKey;
  final String friendlyName;
  final byte[] localKeyID;

  public KeyBag(PrivateKey privateKey) {
    this(privateKey, null, null);
  }

  public KeyBag(PrivateKey privateKey, String friendlyName, byte[] localKeyID) {
    this.privateKey = privateKey;
    this.friendlyName = friendlyName;
    this.localKeyID = localKeyID;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  public String getFriendlyName() {
    return friendlyName;
  }
}
