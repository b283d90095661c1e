/*
 * Represents a DSA public key held as a SubjectPublicKeyInfo. decode reads y from the key bits and
 * p, q and g from the algorithm parameters. encode writes back only y, since the domain parameters
 * sit in the algorithm identifier.
 */
package iaik.security.dsa;

import java.math.BigInteger;
import java.security.InvalidKeyException;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.x509.PublicKeyInfo;

/**
 * A DSA public key: the value y and its domain parameters, kept as its SubjectPublicKeyInfo.
 */
public class DSAPublicKey extends PublicKeyInfo implements java.security.interfaces.DSAPublicKey
{
  private static final long serialVersionUID = 1L;

  private BigInteger y;
  private java.security.interfaces.DSAParams params;

  /**
   * Reads the key from a SubjectPublicKeyInfo whose parameters are SEQUENCE { p, q, g }.
   */
  public DSAPublicKey(ASN1Object publicKeyInfo) throws InvalidKeyException
  {
    super(publicKeyInfo);
  }

  public void decode(byte[] keyBits) throws InvalidKeyException
  {
    try
    {
      y = (BigInteger) DerCoder.decode(keyBits).getValue();
      ASN1Object pqg = public_key_algorithm.getParameter();
      // Without a SEQUENCE of parameters no DSAParams can be built, so such a key is refused
      // rather than left with null params.
      if (pqg == null || !pqg.isA(ASN.SEQUENCE))
        throw new InvalidKeyException("DSA public key without parameters");
      // Components are taken in the order p, q, g. A component that is not an INTEGER fails the
      // cast and becomes an InvalidKeyException below.
      params = new DSAParams((BigInteger) pqg.getComponentAt(0).getValue(),
          (BigInteger) pqg.getComponentAt(1).getValue(), (BigInteger) pqg.getComponentAt(2).getValue());
    }
    catch (CodingException | ClassCastException e)
    {
      throw new InvalidKeyException("Invalid DSA public key: " + e.getMessage());
    }
  }

  /**
   * Returns the DER encoded INTEGER y.
   */
  public byte[] encode()
  {
    return DerCoder.encode(new INTEGER(y));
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
}
