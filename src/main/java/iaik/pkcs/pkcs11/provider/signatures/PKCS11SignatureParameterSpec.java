/*
 * Wraps a PKCS#11 mechanism Parameters object so it can pass through Signature.setParameter(). The
 * object is stored as given, null included, and handed back unchanged.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.parameters.Parameters;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Carries the PKCS#11 mechanism parameters for a signature, e.g. RSAPkcsPssParameters for
 * RSA-PSS; set with Signature.setParameter().
 */
public class PKCS11SignatureParameterSpec implements AlgorithmParameterSpec {

  protected Parameters parameters_;

  public PKCS11SignatureParameterSpec(Parameters parameters) {
    parameters_ = parameters;
  }

  public Parameters getParameters() {
    return parameters_;
  }
}
