package iaik.security.dsa;

import java.math.BigInteger;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DSAParameter;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * A DSA public key: the value y and its domain parameters.
 */
public class DSAPublicKey implements java.security.interfaces.DSAPublicKey
{
  private static final long serialVersionUID = 1L;

  private final BigInteger y;
  private final java.security.interfaces.DSAParams params;

  /**
   * Creates a DSA public key.
   *
   * @param y the public value.
   * @param params the domain parameters.
   */
  public DSAPublicKey(BigInteger y, java.security.interfaces.DSAParams params)
  {
    this.y = y;
    this.params = params;
  }

  public BigInteger getY()
  {
    return y;
  }

  public java.security.interfaces.DSAParams getParams()
  {
    return params;
  }

  public String getAlgorithm()
  {
    return "DSA";
  }

  public String getFormat()
  {
    return "X.509";
  }

  /**
   * Returns the DER encoded SubjectPublicKeyInfo of this key.
   */
  public byte[] getEncoded()
  {
    return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa,
        new DSAParameter(params.getP(), params.getQ(), params.getG())), new DERInteger(y)).getDEREncoded();
  }
}
