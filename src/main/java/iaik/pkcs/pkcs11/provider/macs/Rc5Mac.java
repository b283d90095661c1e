package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RC5Parameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.RC5ParameterSpec;

/**
 * RC5 MAC.
 * 
 */
public class Rc5Mac extends PKCS11Mac {

  /**
   * The algorithm name of this MAC.
   */
  protected static String MAC_ALGORITHM_NAME = "MacRC5";

  /**
   * Flag indicating whether the parameter spec changed since the last operation or not.
   */
  protected boolean rc5ParameterSpecChanged_;

  /**
   * The <b>RC5ParameterSpec</b> object to use.
   */
  protected RC5ParameterSpec rc5ParameterSpec_;

  /**
   * The <b>Mechanism</b> object to use for MAC calculations.
   */
  protected Mechanism mechanism_;

  /**
   * Return the array of used mechanisms.
   * 
   * @return The array of used mechanisms.
   */
  public Mechanism[] getUsedMechanisms() {
    // Uses the constant directly instead of going through getMechanism, which returns null before
    // the first token init.
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] { Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC5_MAC) };
    }
    return usedMechanisms_;
  }

  /**
   * Return the algorithm name as specified by the JCA.
   * 
   * @return The algorithm name.
   */
  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }

  /**
   * Get the length of the MAC, taken from the word size of the parameter spec.
   * 
   * @return The length of the MAC, or -1 if no parameter spec is set.
   */
  protected int pkcs11GetMacLength() {
    // The MAC is half a block, i.e. the spec's word size converted from bits to bytes. The result
    // is -1 until a token init has stored a spec.
    return (rc5ParameterSpec_ != null) ? (rc5ParameterSpec_.getWordSize() / 8) : -1;
  }
  
  /**
   * Initialize the MAC.
   * 
   * @param key
   *        The PKCS#11 key object of class <tt>iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey</tt>. All other objects will result in an exception.
   * @param params
   *        The parameters for this MAC. Must be an instance of <b>RC5ParameterSpec</b>.
   * @exception InvalidKeyException
   *            If the <tt>key</tt> is not an instance of <b>IAIKPKCS11SecretKey</b> or if the key object in <b>IAIKPKCS11SecretKey</b> does
   *            not match the type of this MAC.
   * @exception InvalidAlgorithmParameterException
   *            If the parameter set is no instance of <b>RC5ParameterSpec</b>.
   */
  protected void pkcs11Init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
    // A null or foreign spec is rejected before any field changes, so a failed init keeps the
    // earlier spec and length.
    if (!(params instanceof RC5ParameterSpec)) {
      throw new InvalidAlgorithmParameterException("key must be of type javax.crypto.spec.RC5ParameterSpec!");
    }
    
    rc5ParameterSpec_ = (RC5ParameterSpec) params;
    // Marks the cached mechanism as stale, so the next sign start carries the new word size and
    // rounds.
    rc5ParameterSpecChanged_ = true;

    super.pkcs11Init(key, params);
  }

  /**
   * Get the <b>iaik.pkcs.pkcs11.Mechanism</b> object to be used by this MAC.
   * 
   * @return The <b>iaik.pkcs.pkcs11.Mechanism</b> object.
   */
  protected Mechanism getMechanism() {
    // A new mechanism is built only after an init changed the spec; otherwise the cached mechanism
    // is reused across operations.
    if (rc5ParameterSpecChanged_) {
      Mechanism result = (Mechanism) Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC5_MAC).clone();
      if (rc5ParameterSpec_ != null) {
        int wordSizeInBytes = rc5ParameterSpec_.getWordSize() / 8;
        int rounds = rc5ParameterSpec_.getRounds();
        // Both values go into the token parameters, so changing either one takes effect only
        // through a new init.
        result.setParameters(new RC5Parameters(wordSizeInBytes, rounds));
        rc5ParameterSpecChanged_ = false;
      }
      mechanism_ = result;
    }
    return mechanism_;
  }
}
