package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This signature algorithm implements the SHA-512/RSA/PSS signature algorithm with a token that does not support
 * this algorithm, e.g. a PKCS#11 token supporting only the plain RSA PSS mechanism.
 */
public class ExternalSha512RsaPssSignature extends ExternalHashSignature {

  /**
   * The message digest used to create the hash sent to the token.
   */
  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA-512";

  /**
   * The algorithm name of this algorithm.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "SHA512withRSAPSS";

  /**
   * The PKCS#11 mechanism used for this signature.
   */
  protected Mechanism mechanism_;

  /**
   * The currently set parameters.
   */
  protected PKCS11SignatureParameterSpec parametersSpec_;


  /*
   * (non-Javadoc)
   * 
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return SIGNATURE_ALGORITHM_NAME;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#pkcs11SetParameter(java.security.spec.AlgorithmParameterSpec)
   */
  protected void pkcs11SetParameter(AlgorithmParameterSpec parameters) throws InvalidAlgorithmParameterException {
    // Any other spec type is rejected, and the parameters set earlier stay in place.
    if (!(parameters instanceof PKCS11SignatureParameterSpec)) {
      throw new InvalidAlgorithmParameterException(
          "parametersSpec must be of type iaik.pkcs.pkcs11.provider.signautres.PKCS11SignatureParameterSpec!");
    }
    parametersSpec_ = (PKCS11SignatureParameterSpec) parameters;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#getMechanism()
   */
  protected Mechanism getMechanism() {
    // Works on its own clone rather than on the shared constant, because parameters are set on it
    // below.
    if (mechanism_ == null) {
      mechanism_ = (Mechanism) Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_PSS).clone();
    }

    // A set spec is reapplied on every call, so it replaces defaults installed by an earlier call.
    if (parametersSpec_ != null) {
      mechanism_.setParameters(parametersSpec_.getParameters());
    }

    // Defaults apply only when neither a spec nor an earlier call supplied parameters. The salt of
    // 64 bytes is 512 bits / 8, the SHA-512 digest size. The hash parameter must match the
    // external SHA-512 digest that RSA_PKCS_PSS receives.
    if (mechanism_.getParameters() == null) {
      // set the paramters to the corresponding mechanism, if none is set yet
      RSAPkcsPssParameters pssParameters;
      /*
       * Use the same digest algorithm for the MGF as for the hash (MGF1 with SHA-512),
       * salt length 64 bytes.
       */
      pssParameters = new RSAPkcsPssParameters(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_SHA512), 4L, 64L);
      mechanism_.setParameters(pssParameters);
    }

    return mechanism_;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#getMessageDigestName()
   */
  protected String getMessageDigestName() {
    return MESSAGE_DIGEST_ALGORITHM_NAME;
  }
}
