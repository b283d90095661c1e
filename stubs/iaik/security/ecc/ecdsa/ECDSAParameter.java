/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.ecc.ecdsa;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.params.ECDomainParameters;

import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.math.ecgroup.ECPoint;

/** Elliptic curve domain parameters: curve, base point, its order and the cofactor. */
public class ECDSAParameter implements ECDSAParams {
  private final ECDomainParameters domain;

  public ECDSAParameter(ECDomainParameters domain) {
    this.domain = domain;
  }

  public ECPoint getG() {
    return new ECPoint(domain.getG());
  }

  public ECDomainParameters getDomainParameters() {
    return domain;
  }

  /** The id-ecPublicKey algorithm identifier with these parameters given explicitly. */
  AlgorithmIdentifier toAlgorithmIdentifier() {
    return new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, new X962Parameters(
        new X9ECParameters(domain.getCurve(), domain.getG(), domain.getN(), domain.getH())));
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof ECDSAParameter)) {
      return false;
    }
    ECDomainParameters other = ((ECDSAParameter) obj).domain;
    return domain.getCurve().equals(other.getCurve()) && domain.getG().equals(other.getG())
        && domain.getN().equals(other.getN()) && domain.getH().equals(other.getH());
  }

  public int hashCode() {
    return domain.getN().hashCode();
  }
}
