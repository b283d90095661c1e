/*
 * Diffie-Hellman key agreement on a PKCS#11 token using the CKM_DH_PKCS_DERIVE mechanism. The init
 * key must be a DHPrivateKey and the phase key a DHPublicKey. The other party's public value
 * becomes the derive parameters of the mechanism. getMechanism rebuilds that mechanism only after
 * keyAgreementSpecChanged_ is set and otherwise returns the cached one.
 */
package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.parameters.DHPkcsDeriveParameters;

import java.security.InvalidKeyException;

/**
 * Generic SPI implementation for Diffie Hellman key agreement.
 *
 **/
public class DhKeyAgreement extends PKCS11KeyAgreement {

  ////////////////////////////////////////////////////////////
  ///// constants                                        /////
  ////////////////////////////////////////////////////////////

  /**
   * The key agreement algorithm's name.
   */
  protected static String KEY_AGREEEMENT_ALGORITHM_NAME = "DiffieHellman";

  ////////////////////////////////////////////////////////////
  ///// members                                          /////
  ////////////////////////////////////////////////////////////

  /** @see #getMechanism() */
  protected Mechanism mechanism_;

  ////////////////////////////////////////////////////////////
  ///// methods                                          /////
  ////////////////////////////////////////////////////////////

  /**
   * @see PKCS11KeyAgreement#getUsedMechanisms().
   */
  protected Mechanism[] getUsedMechanisms () {
    // Built once on first call and then reused, so repeated support checks share the same
    // parameterless mechanism array.
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] {Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_DH_PKCS_DERIVE)};
    }
    return usedMechanisms_;
  }

  /** @see PKCS11KeyAgreement#getAlgorithmName() */
  protected String getAlgorithmName () {
    return KEY_AGREEEMENT_ALGORITHM_NAME;
  }

  /** @see PKCS11KeyAgreement#checkInitKeyObject(Key) */
  protected void checkInitKeyObject(Key key) throws InvalidKeyException {
    if (key == null) throw new NullPointerException("Argument \"key\" must not be null.");
    // A null key throws NullPointerException before this type check, and any other key type throws
    // InvalidKeyException.
    if (!(key instanceof DHPrivateKey)) throw new InvalidKeyException("key must be of instance DHPrivateKey.");
  }

  /** @see PKCS11KeyAgreement#checkPhaseKeyObject(Key) */
  protected void checkPhaseKeyObject(Key phaseKey) throws InvalidKeyException {
    if (phaseKey == null) throw new NullPointerException("Argument \"key\" must not be null.");
    if (!(phaseKey instanceof DHPublicKey)) throw new InvalidKeyException("key must be of instance DHPublicKey.");
  }

  /**
   * Returns the maximum length of the secret that can be extracted from <code>publicKey</code>.
   */
  protected int getMaxSecretLength (Key publicKey) {
    // The secret can be no longer than the prime's encoding, so a 256-byte prime array gives a
    // limit of 256.
    int result = ((DHPublicKey)publicKey).getPrime().getByteArrayValue().length;
    return result;
  }

  /** 
   * @see PKCS11KeyAgreement#getMechanism() 
   */
  protected Mechanism getMechanism () {
    if (keyAgreementSpecChanged_) {
      // Parameters are set on a clone, so the object returned by Mechanism.get keeps no
      // parameters.
      Mechanism currentMechanism = (Mechanism)Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_DH_PKCS_DERIVE).clone();
      Key otherPhaseKey = phaseKey_.getKeyObject();
      // Without a phase key object, the mechanism is returned with no derive parameters.
      if (otherPhaseKey != null) {
        byte[] publicDhValue = ((DHPublicKey)otherPhaseKey).getValue().getByteArrayValue();
        currentMechanism.setParameters(new DHPkcsDeriveParameters(publicDhValue));
      }
      mechanism_ = currentMechanism;
    }
    // Clearing the flag makes later calls reuse mechanism_ until the spec changes again.
    keyAgreementSpecChanged_ = false;
    return mechanism_;
  }
  
}
