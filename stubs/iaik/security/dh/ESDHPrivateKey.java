/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.dh;

import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.interfaces.DHPrivateKey;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/** An Ephemeral-Static Diffie-Hellman private key. */
public class ESDHPrivateKey implements DHPrivateKey {
  private static final long serialVersionUID = 1L;
  private final BigInteger x;
  private final ESDHParameterSpec params;

  public ESDHPrivateKey(BigInteger x, ESDHParameterSpec params) {
    this.x = x;
    this.params = params;
  }

  /** Reads an X9.42 (dhpublicnumber) PKCS#8 PrivateKeyInfo. */
  public ESDHPrivateKey(byte[] encoded) throws InvalidKeyException {
    try {
      PrivateKeyInfo info = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(encoded));
      if (!info.getAlgorithmId().getObjectId().equals(X9ObjectIdentifiers.dhpublicnumber)) {
        throw new InvalidKeyException("No X9.42 DH private key");
      }
      x = DERInteger.getInstance(info.getPrivateKey()).getValue();
      params = ESDHParameterSpec.of(info.getAlgorithmId().getParameters());
    } catch (java.io.IOException | RuntimeException e) {
      throw new InvalidKeyException("Invalid ESDH private key: " + e);
    }
  }

  public BigInteger getX() {
    return x;
  }

  public ESDHParameterSpec getParams() {
    return params;
  }

  public String getAlgorithm() {
    return "ESDH";
  }

  public String getFormat() {
    return "PKCS#8";
  }

  public byte[] getEncoded() {
    return new PrivateKeyInfo(params.toAlgorithmIdentifier(), new DERInteger(x)).getDEREncoded();
  }
}
