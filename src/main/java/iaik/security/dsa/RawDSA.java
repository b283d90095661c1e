/*
 * Signs and verifies with the Bouncy Castle DSASigner, collecting all input in memory and handing
 * it over whole at sign or verify time. Either init method sets up the signer for one direction
 * and empties the buffer. engineSign clears the buffer afterwards, and so does engineVerify once
 * the signature has parsed, so each result covers only the bytes fed since the last init or
 * result. The domain parameters always come from the key, so no algorithm parameters can be set.
 */
package iaik.security.dsa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSASigner;

/**
 * Raw DSA: signs and verifies the data fed in as it is, without hashing it first. The data is
 * normally a message digest computed by the caller. The signature value is the DER encoded
 * SEQUENCE of the INTEGERs r and s.
 *
 * @see DSA
 */
public class RawDSA extends Signature
{

  /**
   * The data to be signed or verified.
   */
  private ByteArrayOutputStream data = new ByteArrayOutputStream();

  /**
   * The DSA engine, initialized for signing or verification.
   */
  private DSASigner signer = new DSASigner();

  /**
   * The random generator used for signing; null for the default one.
   */
  private SecureRandom random;

  /**
   * Creates a raw DSA signature engine.
   */
  public RawDSA()
  {
    super("RawDSA");
  }

  /**
   * Sets the random generator to be used for signing.
   *
   * @param random the random generator.
   */
  public void setRandom(SecureRandom random)
  {
    // The generator is kept across inits: after engineInitSign is called with a random, later
    // inits without one reuse it.
    this.random = random;
  }

  private static DSAParameters getParameters(DSAKey key) throws InvalidKeyException
  {
    java.security.interfaces.DSAParams params = key.getParams();
    // DSASigner needs p, q and g, so a key whose getParams() returns null is refused here for both
    // signing and verifying.
    if (params == null)
      throw new InvalidKeyException("DSA key without domain parameters!");
    return new DSAParameters(params.getP(), params.getQ(), params.getG());
  }

  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
  {
    if (!(privateKey instanceof DSAPrivateKey))
      throw new InvalidKeyException("Not a DSA private key!");
    DSAPrivateKey key = (DSAPrivateKey) privateKey;
    signer.init(true, new ParametersWithRandom(new DSAPrivateKeyParameters(key.getX(),
        getParameters(key)), random != null ? random : new SecureRandom()));
    // Discards bytes fed before this init so they are not signed together with the new data.
    data.reset();
  }

  protected void engineInitSign(PrivateKey privateKey, SecureRandom random)
      throws InvalidKeyException
  {
    setRandom(random);
    engineInitSign(privateKey);
  }

  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
  {
    if (!(publicKey instanceof DSAPublicKey))
      throw new InvalidKeyException("Not a DSA public key!");
    DSAPublicKey key = (DSAPublicKey) publicKey;
    signer.init(false, new DSAPublicKeyParameters(key.getY(), getParameters(key)));
    data.reset();
  }

  protected void engineUpdate(byte b)
  {
    data.write(b);
  }

  protected void engineUpdate(byte[] b, int off, int len)
  {
    data.write(b, off, len);
  }

  protected byte[] engineSign() throws SignatureException
  {
    try {
      // rs[0] is r and rs[1] is s. They are encoded in that order, which is the layout
      // engineVerify reads back.
      BigInteger[] rs = signer.generateSignature(data.toByteArray());
      ASN1EncodableVector v = new ASN1EncodableVector();
      v.add(new DERInteger(rs[0]));
      v.add(new DERInteger(rs[1]));
      return new DERSequence(v).getEncoded();
    } catch (RuntimeException | IOException ex) {
      throw new SignatureException("DSA signing failed: " + ex);
    } finally {
      // This runs even when signing fails, so the next signature starts from empty input.
      data.reset();
    }
  }

  protected boolean engineVerify(byte[] signature) throws SignatureException
  {
    BigInteger r, s;
    try {
      // Input that is not a SEQUENCE starting with two INTEGERs ends in a RuntimeException such as
      // ClassCastException and is reported as a SignatureException. The buffer is cleared only in
      // the finally below, which a parse failure does not reach.
      ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(signature);
      r = ((DERInteger) seq.getObjectAt(0)).getValue();
      s = ((DERInteger) seq.getObjectAt(1)).getValue();
    } catch (RuntimeException | IOException ex) {
      throw new SignatureException("Invalid DSA signature encoding: " + ex);
    }
    try {
      return signer.verifySignature(data.toByteArray(), r, s);
    } finally {
      data.reset();
    }
  }

  protected void engineSetParameter(String param, Object value) throws InvalidParameterException
  {
    throw new InvalidParameterException("RawDSA has no parameter " + param);
  }

  protected void engineSetParameter(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException
  {
    throw new InvalidAlgorithmParameterException("RawDSA takes its parameters from the key.");
  }

  protected Object engineGetParameter(String param) throws InvalidParameterException
  {
    throw new InvalidParameterException("RawDSA has no parameter " + param);
  }

  protected AlgorithmParameters engineGetParameters()
  {
    // There are no parameters to report, since they come with the key.
    return null;
  }
}
