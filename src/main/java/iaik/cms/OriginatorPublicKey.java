/*
 * Wraps an originator's public key as a key identifier of type 4, and converts it to and from
 * ASN.1 through a SecurityProvider. The provider is the instance one when given, or the global one
 * otherwise. Two instances are equal when their encoded keys match byte for byte; hashCode uses
 * the DH value Y for ESDH keys and a hash of the encoding for others.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.PublicKey;

import javax.crypto.interfaces.DHPublicKey;

public class OriginatorPublicKey implements KeyIdentifier {
  private PublicKey publicKey;
  /**
   * Set only by the two-argument constructor; when it is null, decode and toASN1Object fall back
   * to the global provider.
   */
  private SecurityProvider securityProvider;


  public OriginatorPublicKey() {;}


  public OriginatorPublicKey(ASN1Object asn)
      throws CodingException {
    decode(asn);
  }


  /**
   * The provider is assigned before decode so that decode uses it instead of the global one.
   */
  public OriginatorPublicKey(ASN1Object asn, SecurityProvider provider)
    throws CodingException {
    this.securityProvider = provider;
    decode(asn);
  }


  /**
   * A null key is rejected because equals, hashCode and toString all dereference it.
   */
  public OriginatorPublicKey(PublicKey key) {
    if (key == null) {
      throw new IllegalArgumentException("Cannot create a OriginatorPublicKey. Missing public key!");
    }
    this.publicKey = key;
  }


  public void decode(ASN1Object asn)
      throws CodingException {
    SecurityProvider provider = securityProvider;
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }
    try {
      // A CMSException from the provider is rethrown as a CodingException that keeps only its
      // message.
      this.publicKey = provider.getOriginatorPublicKey(asn);
    } catch (CMSException ex) {
      throw new CodingException(ex.getMessage());
    }
  }


  public int getKeyIdType() {
    // key id type of an OriginatorPublicKey
    return 4;
  }


  //compares the public keys of these OriginatorPublicKeys.
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof OriginatorPublicKey)) {
      return false;
    }
    OriginatorPublicKey other = (OriginatorPublicKey) obj;
    // Encoded forms are compared, so two keys are equal when their encodings match, whatever their
    // implementation classes.
    return CryptoUtils.equalsBlock(publicKey.getEncoded(), other.getPublicKey().getEncoded());
  }


  public PublicKey getPublicKey() {
    return publicKey;
  }


  public int hashCode() {
    // For ESDH the key must be a DHPublicKey, because the cast is unchecked.
    if (publicKey.getAlgorithm().equalsIgnoreCase("ESDH")) {
      return ((DHPublicKey) publicKey).getY().hashCode();
    } else {
      return Util.calculateHashCode(publicKey.getEncoded());
    }
  }


  public String getKeyIdTypeName() {
    return "OriginatorPublicKey";
  }


  /**
   * Creates an ASN.1 representation of the underlying public key.
   *
   * @return The ASN.1 representation of the public key.
   * @exception CodingException If an encoding error occurs.
   */
  public ASN1Object toASN1Object()
      throws CodingException {
    SecurityProvider provider = securityProvider;
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }
    try {
      return provider.getASN1OriginatorPublicKey(publicKey);
    } catch (CMSException ex) {
      throw new CodingException("Cannot get ASN.1 representation of public key: " + ex.toString());
    }
  }


  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(new StringBuffer().append(publicKey.getAlgorithm()).append("key:\n").toString());
    sb.append(publicKey);
    return sb.toString();
  }

}
