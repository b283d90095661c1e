package iaik.security.dsa;

import iaik.security.digest.SHA;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Class implementing the Digital Signature Algorithm (DSA) as defined in the JCA; DSA is
 * always used with SHA-1. Use the RawDSA class if you want to use another message digest
 * algorithm.
 *
 * @see RawDSA
 *
 */
public final class DSA extends Signature
{

  /**
   * The raw DSA algorithm.
   */
  private RawDSA rawDsa;

  /**
   * The digest algorithm used for the DSA.
   */
  private MessageDigest digest;

  /**
   * Creates and initializes an DSA algorithm object. You must call engineInitSign() or
   * engineInitVerify() to initialize this object before using it.
   */
  public DSA()
  {
    // This name is what getAlgorithm() reports for this object.
    super("SHAwithDSA");
    rawDsa = new RawDSA();
    digest = new SHA();
  }

  /**
   * Gets the value of the specified algorithm parameter from the raw DSA algorithm.
   *
   * @param param
   *          the string name of parameter.
   *
   * @exception InvalidParameterException
   *              Invalid or unknown parameter was specified.
   */
  protected Object engineGetParameter(String param) throws InvalidParameterException
  {
    return rawDsa.getParameter(param);
  }

  /**
   * Gets the AlgorithmParameters of the raw DSA algorithm.
   *
   * @return the AlgorithmParameter object describing this algorithm or null.
   */
  protected AlgorithmParameters engineGetParameters()
  {
    return rawDsa.engineGetParameters();
  }

  /**
   * Initializes this object for signing with a private key.
   *
   * @param privateKey
   *          the private key to use.
   *
   * @exception InvalidKeyException
   *              The key is not accepted by the raw DSA algorithm.
   */
  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
  {
    rawDsa.initSign(privateKey);
    // The reset runs only after RawDSA accepts the key, and discards bytes fed before
    // re-initialization. If initSign throws, earlier input stays in the digest.
    digest.reset();
  }

  /**
   * Initializes this object for signing with a private key. This method allows to set a
   * user defined random generator.
   *
   * @param privateKey
   *          the private key to use.
   * @param random
   *          the user defined random generator.
   *
   * @exception InvalidKeyException
   *              The key is not accepted by the raw DSA algorithm.
   */
  protected void engineInitSign(PrivateKey privateKey, SecureRandom random)
          throws InvalidKeyException
  {
    // The generator is handed over before the key. The one-argument overload then performs the key
    // setup and digest reset, so both signing paths share that logic.
    rawDsa.setRandom(random);
    engineInitSign(privateKey);
  }

  /**
   * Initializes this object for verification of signatures.
   *
   * @param publicKey
   *          the public key to use.
   *
   * @exception InvalidKeyException
   *              The key is not accepted by the raw DSA algorithm.
   */
  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
  {
    rawDsa.initVerify(publicKey);
    // Same ordering as in engineInitSign: a rejected key leaves the digest untouched.
    digest.reset();
  }

  /**
   * Sets the specified parameter to the specified value on the raw DSA algorithm.
   *
   * @param param
   *          the string identifier of the parameter.
   * @param value
   *          the parameter value.
   *
   * @exception InvalidParameterException
   *              Invalid or unknown parameter was specified.
   */
  protected void engineSetParameter(String param, Object value)
          throws InvalidParameterException
  {
    rawDsa.setParameter(param, value);
  }

  /**
   * Sets the specified AlgorithmParameterSpec to be used by the Signature object.
   *
   * @param params
   *          the new parameters to use.
   *
   * @exception InvalidAlgorithmParameterException
   *              The parameters are not accepted by the raw DSA algorithm.
   */
  protected void engineSetParameter(AlgorithmParameterSpec params)
          throws InvalidAlgorithmParameterException
  {
    rawDsa.engineSetParameter(params);
  }

  /**
   * Computes the DSA signature value over the data input thus far.
   *
   * @exception SignatureException
   *              this Signature object is not initialized properly or fails to encode the
   *              signature appropriately.
   */
  protected byte[] engineSign() throws SignatureException
  {
    // digest() finishes the SHA-1 hash and resets the digest, so the next message after signing
    // starts empty. RawDSA receives only this finished hash, never the raw message bytes.
    rawDsa.update(digest.digest());
    return rawDsa.sign();
  }

  /**
   * Updates the data to be signed or verified using the specified byte.
   *
   * @param b
   *          the byte to use for the update.
   *
   * @exception SignatureException
   *              the engine is not properly initialized.
   */
  protected void engineUpdate(byte b) throws SignatureException
  {
    // Input goes only to the digest. RawDSA sees nothing until engineSign or engineVerify.
    digest.update(b);
  }

  /**
   * Updates the data to be signed or verified using the specified byte array.
   *
   * @param b
   *          the byte array to use for the update.
   * @param off
   *          the index of the first byte to use for updating.
   * @param len
   *          the number of bytes to use.
   *
   * @exception SignatureException
   *              the engine is not properly initialized.
   */
  protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
  {
    // MessageDigest.update throws IllegalArgumentException when off and len do not fit within b.
    digest.update(b, off, len);
  }

  /**
   * Verifies the passed signature.
   *
   * @param signature
   *          the signature bytes to be verified.
   *
   * @return true if the signature was verified, false if not.
   *
   * @exception SignatureException
   *              this Signature object is not initialized properly or the passed signature
   *              is not appropriate.
   */
  protected boolean engineVerify(byte[] signature) throws SignatureException
  {
    // As in engineSign, the finished hash is handed to RawDSA and the digest resets, whether or
    // not verification succeeds.
    rawDsa.update(digest.digest());
    return rawDsa.verify(signature);
  }
}
