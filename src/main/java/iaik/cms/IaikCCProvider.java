package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.utils.CryptoUtils;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * IaikProvider that calculates and verifies signatures on already computed hash values
 * by means of raw cipher and signature engines.
 */
public class IaikCCProvider extends IaikProvider {

  /**
   * Calculate signature from the given algorithm ID for digest and signature on the provided hash value.
   * @return the calculated signature.
   * @param signatureAlgorithmID the signature algorithm ID for signing the data.
   * @param digestAlgorithmID the digest algorithm ID.
   * @param privateKey the private key to use.
   * @param hash the hash value on the data to be signed.
   * @exception NoSuchAlgorithmException if the specified algorithm is not available.
   * @exception InvalidKeyException if the given key is not valid.
   * @exception SignatureException if the signature could not be calculated due to some reason.
   */
  public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithmID, AlgorithmID digestAlgorithmID,
                                      PrivateKey privateKey, byte[] hash)
    throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    byte[] signature;
    String algorithm = signatureAlgorithmID.getImplementationName();
    // "RSA", or a name ending in "/RSA", takes the PKCS#1 v1.5 path built here; every other
    // algorithm goes to the superclass.
    if (algorithm == "RSA" || algorithm.endsWith("/RSA")) {
      // for RSA mechanism with PKCS#1 v1.5 padding...
      DigestInfo di = new DigestInfo(digestAlgorithmID, hash);
      byte[] value = di.toByteArray();
      try {
        // mode 1: encrypt
        signature = getCipher("RSA/ECB/PKCS1Padding/Sign", 1, (Key)privateKey, (AlgorithmParameters)null).doFinal(value);
      } catch (Exception ex) {
        // Any cipher failure is reported as SignatureException.
        throw new SignatureException("Cannot calculate RSA siganture: " + ex.toString());
      }
    } else {
      signature = super.calculateSignatureFromHash(signatureAlgorithmID, digestAlgorithmID, privateKey, hash);
    }
    return signature;
  }



  /**
   * Verify the given signature on the specified hash value.
   * @param hash   The alreadey calculated hash of the content for which
   *               the given signature value is to be verified.
   * @param signature The signature value to be verified on the given hash.
   * @param publicKey The public key needed for the verification.
   * @param digestAlgorithmID   The Digest algorithm to be used for hashing the content.
   * @param signatureAlgorithmID   The signature algorithm used for signing.
   * @return true if the signature verification succeeded, false otherwise.
   * @exception NoSuchAlgorithmException if it was not possible to find a matching
   *            SignatureSPI implementation to verify the signature.
   * @exception InvalidKeyException If the given key is invalid for verification.
   * @exception SignatureException If the signature verification process could not be performed.
   */
  public boolean verifySignatureFromHash (AlgorithmID signatureAlgorithmID, AlgorithmID digestAlgorithmID,
    PublicKey publicKey, byte[] hash, byte[] signature)
    throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {

    boolean verificationResult;
    String algorithm = signatureAlgorithmID.getImplementationName();

    if (algorithm == "RSA" || algorithm.endsWith("/RSA")) {
      byte[] value;

      // recover the DigestInfo by decrypting the signature with the given public key (mode 2: decrypt)...
      try {
        // Decryption recovers the DigestInfo the signer encoded. Padding or key errors end in
        // SignatureException rather than false.
        value = getCipher("RSA/ECB/PKCS1Padding/Verify", 2, (Key)publicKey,
                                  (AlgorithmParameters)null).doFinal(signature);
      } catch (Exception ex) {
        throw new SignatureException("Cannot verify RSA signature: " + ex.toString());
      }
      // The setting is made on the caller's AlgorithmID object and stays in effect after this
      // call.
      if (digestAlgorithmID.getParameter() == null) {
        // do not encode absent digest parameters as ASN.1 NULL
        digestAlgorithmID.encodeAbsentParametersAsNull(false);
      }
      // The expected DigestInfo is rebuilt from the given hash and compared byte for byte. Any
      // difference, including in the parameter encoding, gives false.
      DigestInfo di = new DigestInfo(digestAlgorithmID, hash);
      // compare the hash value with the decrypted value...
      verificationResult = CryptoUtils.equalsBlock(di.toByteArray(), value);
    } else {
      if (algorithm.equals("RSASSA-PSS")) {
        // Raw engines take the precomputed hash as input instead of hashing the data again; mode 2
        // selects verification.
        Signature verify = getSignature("RawRSASSA-PSS", 2, publicKey);
        try {
          AlgorithmParameterSpec params = getAlgorithmParameterSpec(signatureAlgorithmID);
          if (params != null) {
            verify.setParameter("", params);
          }
        } catch (InvalidParameterSpecException ex) {
          // Unreadable PSS parameters are reported as NoSuchAlgorithmException.
          throw new NoSuchAlgorithmException("Error getting PSS parameters from algorithm ID: "+ex.toString());
        }
        verify.update(hash);
        verificationResult = verify.verify(signature);
      } else if ((algorithm.equals("SHA-1/DSA")) || (algorithm.equals("SHA/DSA")) ||
                (algorithm.equals("DSA"))) {
        // All three DSA names verify the hash with the raw DSA engine.
        Signature verify = getSignature("RawDSA", 2, publicKey);
        verify.update(hash);
        verificationResult = verify.verify(signature);
      } else {
        if (algorithm.equals("ECDSA")) {
          Signature verify = getSignature("RawECDSA", 2, publicKey);
          verify.update(hash);
          verificationResult = verify.verify(signature);
        } else {
          // Any other algorithm is not supported for verification from a hash.
          throw new NoSuchAlgorithmException("Algorithm " + signatureAlgorithmID.getAlgorithm().getName() + " not supported!");
        }
      }
    }
    return verificationResult;
  }
}
