/*
 * Holds the DSA domain parameters p, q and g without checking them, and returns them through the
 * JCA DSAParams getters.
 */
package iaik.security.dsa;

import java.math.BigInteger;

/**
 * The DSA domain parameters p, q and g.
 */
public class DSAParams implements java.security.interfaces.DSAParams
{
  private final BigInteger p, q, g;

  /**
   * Creates DSA parameters.
   *
   * @param p the prime.
   * @param q the subprime.
   * @param g the base.
   */
  public DSAParams(BigInteger p, BigInteger q, BigInteger g)
  {
    this.p = p;
    this.q = q;
    this.g = g;
  }

  public BigInteger getP()
  {
    return p;
  }

  public BigInteger getQ()
  {
    return q;
  }

  public BigInteger getG()
  {
    return g;
  }
}
