/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.dh;

import java.math.BigInteger;
import java.util.Objects;

import javax.crypto.spec.DHParameterSpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.DHParameter;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/** Domain parameters of Ephemeral-Static Diffie-Hellman (RFC 2631): p, g and, if known, q. */
public class ESDHParameterSpec extends DHParameterSpec {
  private final BigInteger q;

  public ESDHParameterSpec(BigInteger p, BigInteger q, BigInteger g) {
    super(p, g);
    this.q = q;
  }

  public BigInteger getQ() {
    return q;
  }

  /** The X9.42 domain parameters SEQUENCE { p, g, q, ... } of a dhpublicnumber key, or null if absent (RFC 3370). */
  static ESDHParameterSpec of(DEREncodable params) {
    if (params == null || params instanceof DERNull) {
      return null;
    }
    ASN1Sequence seq = ASN1Sequence.getInstance(params);
    return new ESDHParameterSpec(DERInteger.getInstance(seq.getObjectAt(0)).getValue(),
        DERInteger.getInstance(seq.getObjectAt(2)).getValue(), DERInteger.getInstance(seq.getObjectAt(1)).getValue());
  }

  /** The key algorithm identifier: X9.42 dhpublicnumber, or PKCS#3 dhKeyAgreement without q. */
  AlgorithmIdentifier toAlgorithmIdentifier() {
    if (q == null) {
      return new AlgorithmIdentifier(PKCSObjectIdentifiers.dhKeyAgreement, new DHParameter(getP(), getG(), 0));
    }
    // X9.42 DomainParameters: SEQUENCE { p, g, q }
    ASN1EncodableVector v = new ASN1EncodableVector();
    v.add(new DERInteger(getP()));
    v.add(new DERInteger(getG()));
    v.add(new DERInteger(q));
    return new AlgorithmIdentifier(X9ObjectIdentifiers.dhpublicnumber, new DERSequence(v));
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof ESDHParameterSpec)) {
      return false;
    }
    ESDHParameterSpec other = (ESDHParameterSpec) obj;
    return getP().equals(other.getP()) && getG().equals(other.getG()) && Objects.equals(q, other.q);
  }

  public int hashCode() {
    return getP().hashCode() ^ getG().hashCode();
  }
}
