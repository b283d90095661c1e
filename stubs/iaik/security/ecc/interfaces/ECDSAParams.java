/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.security.ecc.interfaces;

import iaik.security.ecc.math.ecgroup.ECPoint;

/** Elliptic curve domain parameters. */
public interface ECDSAParams {
  /** Returns the base point; its curve is the curve of these parameters. */
  ECPoint getG();
}
