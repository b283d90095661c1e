/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.dh;

import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.interfaces.DHPublicKey;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/** An Ephemeral-Static Diffie-Hellman public key. */
public class ESDHPublicKey implements DHPublicKey {
  private static final long serialVersionUID = 1L;
  private final BigInteger y;
  private final ESDHParameterSpec params;

  public ESDHPublicKey(BigInteger y, ESDHParameterSpec params) {
    this.y = y;
    this.params = params;
  }

  /** Reads an X9.42 (dhpublicnumber) SubjectPublicKeyInfo; its domain parameters may be absent. */
  public ESDHPublicKey(byte[] encoded) throws InvalidKeyException {
    try {
      SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(encoded));
      if (!info.getAlgorithmId().getObjectId().equals(X9ObjectIdentifiers.dhpublicnumber)) {
        throw new InvalidKeyException("No X9.42 DH public key");
      }
      y = DERInteger.getInstance(info.getPublicKey()).getValue();
      params = ESDHParameterSpec.of(info.getAlgorithmId().getParameters());
    } catch (java.io.IOException | RuntimeException e) {
      throw new InvalidKeyException("Invalid ESDH public key: " + e);
    }
  }

  public BigInteger getY() {
    return y;
  }

  public ESDHParameterSpec getParams() {
    return params;
  }

  public String getAlgorithm() {
    return "ESDH";
  }

  public String getFormat() {
    return "X.509";
  }

  public byte[] getEncoded() {
    return new SubjectPublicKeyInfo(params.toAlgorithmIdentifier(), new DERInteger(y)).getDEREncoded();
  }
}
